/*
 * Collects name, phone, email and, for the "dong-a" route only, a password, plus four consent
 * checkboxes, then posts them as a sign-up form from a background task. The "route" intent extra
 * drives the screen: it decides which fields show, whether a password or the passed "token" is
 * sent, and which social session onDestroy signs out when no sign-up succeeded. Checkbox state
 * lives in boolean flags mirrored by on/off drawables, and the individual toggles keep the "all"
 * flag in step. Consent texts open in TermsPrivacyActivity with a numeric "type" extra, and a
 * FinishEvent on the EventBus closes the screen.
 */
package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.EditTextR;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewR;
import com.facebook.login.LoginManager;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ssomai.android.scalablelayout.ScalableLayout;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {
    private TextViewR mTerms;
    private TextViewB mPrivacy;
    private ImageView mCheckAll;
    private ImageView mCheckTerms;
    private ImageView mCheckPrivacy;
    private ImageView mCheckAdult;
    private ImageView mCheckPrivate;
    private TextViewR mPrivate;
    private Button mTermsView;
    private Button mPrivacyView;
    private Button mPrivateView;

    /**
     * Consent flags. Each toggle handler flips one flag and repaints its ImageView. SignUp
     * requires terms, privacy and adult before posting, while bCheckPrivate only feeds the
     * all-checked test.
     */
    private boolean bCheckAll = false;
    private boolean bCheckTerms = false;
    private boolean bCheckPrivacy = false;
    private boolean bCheckAdult = false;
    private boolean bCheckPrivate = false;
    private EditTextR mName;
    private EditTextR mPhone;
    private EditTextR mEmail;
    private EditTextR mPassword;
    private EditTextR mPasswordConfirm;
    private ScalableLayout mPwdLayout;
    private ScalableLayout mPwdConfirmLayout;
    /**
     * Set only after the server reports SUCCESS; onDestroy reads it to decide whether to sign the
     * social account back out.
     */
    private boolean isSignUp = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup);
        FindViews();
    }

    @Override
    protected void onDestroy() {
        // Leaving without a completed sign-up undoes the social login that brought the user here.
        // Any route other than kakao or facebook, including dong-a, clears nothing.
        if(!isSignUp){
            if(getIntent().getStringExtra("route").equals("kakao")){
                // Kakao clears the cached user only inside the completion callback, once logout
                // completes. The facebook branch below clears right after calling logOut and also
                // drops the stored token.
                UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
                    public void onCompleteLogout() {
                        S.user = null;
                        TinyDB tinyDB = new TinyDB(SignUpActivity.this);
                        tinyDB.remove("user");
                    }
                });
            } else if(getIntent().getStringExtra("route").equals("facebook")){
                LoginManager.getInstance().logOut();
                S.user = null;
                TinyDB tinyDB = new TinyDB(SignUpActivity.this);
                tinyDB.remove("facebookToken");
                tinyDB.remove("user");
            }
        }
        super.onDestroy();
    }

    /**
     * Lets another screen close this one by posting a FinishEvent, delivered on the main thread
     * and only while registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(S.FinishEvent finishEvent) {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each register here is paired with the unregister in onStop, so a stopped screen receives
        // no FinishEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Passing 0, 0 suppresses the exit animation; SignUpTask also calls this to close the
        // screen after success.
        finish();
        overridePendingTransition(0, 0);
    }
    /**
     * Binds views and prepares labels. It must run after setContentView, and every field the click
     * handlers use is assigned here.
     */
    private void FindViews () {
        mCheckAll = (ImageView) findViewById(R.id.signup_check_all);
        mCheckTerms = (ImageView) findViewById(R.id.signup_check_terms);
        mCheckPrivacy = (ImageView) findViewById(R.id.signup_check_privacy);
        mCheckAdult = (ImageView) findViewById(R.id.signup_check_adult);
        mCheckPrivate = (ImageView) findViewById(R.id.signup_check_private);
        mTerms = (TextViewR) findViewById(R.id.signup_terms);
        mPrivacy = (TextViewB) findViewById(R.id.signup_privacy);
        mPrivate = (TextViewR) findViewById(R.id.signup_private);

        String temp = getString(R.string.signup_terms);
        SpannableStringBuilder ssb = new SpannableStringBuilder(temp);
        mTerms.setText(ssb);
        // The span runs from the end of the base string to the end of temp, so only the appended
        // suffix is coloured; with a 10-char base and the 5-char suffix it covers 10 to 15.
        temp = getString(R.string.signup_privacy) + " (필수)";
        ssb = new SpannableStringBuilder(temp);
        ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.baseColor)), getString(R.string.signup_privacy).length(), temp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivacy.setText(ssb);

        ssb = new SpannableStringBuilder("(전문보기)");
        // The span ends are fixed counts matching the literal lengths, 6 here and 4 below; a
        // shorter text would make setSpan throw.
        ssb.setSpan(new UnderlineSpan(), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTermsView = (Button) findViewById(R.id.signup_terms_view);
        mTermsView.setText(ssb);
        ssb = new SpannableStringBuilder("내용보기");
        ssb.setSpan(new UnderlineSpan(), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPrivacyView = (Button) findViewById(R.id.signup_privacy_view);
        mPrivacyView.setText(ssb);

        mName = (EditTextR)findViewById(R.id.signup_name);
        mPhone = (EditTextR)findViewById(R.id.signup_phone);
        mEmail = (EditTextR)findViewById(R.id.signup_email);
        mPassword = (EditTextR)findViewById(R.id.signup_pwd);
        mPasswordConfirm = (EditTextR)findViewById(R.id.signup_pwd_confirm);

        // Both password fields display every typed character as '*' through the inner class below.
        mPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        mPasswordConfirm.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        mPwdLayout = (ScalableLayout)findViewById(R.id.signup_pwd_layout);
        mPwdConfirmLayout = (ScalableLayout)findViewById(R.id.signup_pwd_confirm_layout);
        // Only the dong-a route takes a password. Social routes hide both password rows and
        // prefill name and email from the extras the caller passed.
        if(!getIntent().getStringExtra("route").equals("dong-a")){
            mPwdLayout.setVisibility(View.GONE);
            mPwdConfirmLayout.setVisibility(View.GONE);
            mName.setText(getIntent().getStringExtra("name"));
            mEmail.setText(getIntent().getStringExtra("email"));
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure with a toast: name, then email
     * presence and format, then the dong-a password checks, then the three required consents.
     * bCheckPrivate is never tested, so that box is optional.
     */
    public void SignUp(View view){
        if(mName.getText().length() == 0){
            Toast.makeText(this, "이름을 입력해주세요", Toast.LENGTH_SHORT).show();
            return;
        }
        if(mEmail.getText().length() == 0){
            Toast.makeText(this, "메일주소를 입력해주세요", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!S.isEmailValid(mEmail.getText().toString())){
            Toast.makeText(this, "메일주소를 정확하게 입력해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The password must be present in both fields, pass S.isPasswordValid and match exactly.
        // The format test runs before the match test, so a matching but badly formed pair is
        // rejected for format.
        if(getIntent().getStringExtra("route").equals("dong-a")){
            if(mPassword.getText().length() == 0){
                Toast.makeText(this, "비밀번호를 입력해주세요", Toast.LENGTH_SHORT).show();
                return;
            }
            if(mPasswordConfirm.getText().length() == 0){
                Toast.makeText(this, "확인 비밀번호를 입력해주세요", Toast.LENGTH_SHORT).show();
                return;
            }
            if(!S.isPasswordValid(mPassword.getText().toString())){
                Toast.makeText(this, "비밀번호 형식이 맞지않습니다.\n※ 6자 이상의 영문+숫자 조합", Toast.LENGTH_SHORT).show();
                return;
            }
            if(!mPassword.getText().toString().equals(mPasswordConfirm.getText().toString())){
                Toast.makeText(this, "비밀번호가 일치하지 않습니다. 비밀번호를 동일하게 입력하세요.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if(!bCheckTerms){
            Toast.makeText(this, "이용약관 내용을 확인 후 동의해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!bCheckPrivacy){
            Toast.makeText(this, "개인정보 처리방침 내용을 확인 후 동의해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!bCheckAdult){
            Toast.makeText(this, "만 14세 이상 사용자 여부를 동의해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The email doubles as the user id. Phone is sent even when empty because it is never
        // validated.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("userId", mEmail.getText().toString());
        hashMap.put("userName", mName.getText().toString());
        hashMap.put("join_route", getIntent().getStringExtra("route"));
        hashMap.put("mobile_no", mPhone.getText().toString());
        // dong-a accounts send the typed password; social accounts send the provider token from
        // the intent instead, never both.
        if(getIntent().getStringExtra("route").equals("dong-a")){
            hashMap.put("passwd", mPassword.getText().toString());
        } else {
            hashMap.put("tokenId", getIntent().getStringExtra("token"));
        }
        // Runs off the UI thread; the reply is handled in SignUpTask.onPostExecute, which sets
        // isSignUp.
        SignUpTask signUpTask = new SignUpTask(hashMap, S.getUrl("app_member_insert"));
        signUpTask.execute();
    }
    public void Back(View view){
        onBackPressed();
    }

    /**
     * Flips the master flag and forces all four boxes to the new value whatever their previous
     * state. For example, with only terms on, one tap turns everything on and a second tap turns
     * everything off.
     */
    public void CheckAll(View view){
        bCheckAll = !bCheckAll;
        bCheckTerms = bCheckAll;
        bCheckPrivacy = bCheckAll;
        bCheckAdult = bCheckAll;
        bCheckPrivate = bCheckAll;
        if(bCheckAll){
            mCheckAll.setBackgroundResource(R.drawable.signup_check_on);
            mCheckTerms.setBackgroundResource(R.drawable.signup_check_on);
            mCheckPrivacy.setBackgroundResource(R.drawable.signup_check_on);
            mCheckAdult.setBackgroundResource(R.drawable.signup_check_on);
            mCheckPrivate.setBackgroundResource(R.drawable.signup_check_on);
        } else {
            mCheckAll.setBackgroundResource(R.drawable.signup_check_off);
            mCheckTerms.setBackgroundResource(R.drawable.signup_check_off);
            mCheckPrivacy.setBackgroundResource(R.drawable.signup_check_off);
            mCheckAdult.setBackgroundResource(R.drawable.signup_check_off);
            mCheckPrivate.setBackgroundResource(R.drawable.signup_check_off);
        }
    }

    /**
     * The type extra selects the content in TermsPrivacyActivity: 0 for terms here, 3 and 1 from
     * the privacy dialog, and 2 for the private item.
     */
    public void TermsView(View view){
        Intent intent = new Intent(SignUpActivity.this, TermsPrivacyActivity.class);
        intent.putExtra("type", 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Shows a cancelable, untitled dialog with two entries instead of opening a page directly.
     * Each entry opens TermsPrivacyActivity with its own type, and neither handler dismisses the
     * dialog.
     */
    public void PrivacyView(View view){
        final Dialog mDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_privacy);
        // A full-width, content-height window with a transparent background, so the layout's own
        // drawing forms the visible dialog.
        mDialog.getWindow().setLayout(ScalableLayout.LayoutParams.MATCH_PARENT, ScalableLayout.LayoutParams.WRAP_CONTENT);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(true);
        ImageButton button = (ImageButton)mDialog.findViewById(R.id.dialog_privacy_list1);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpActivity.this, TermsPrivacyActivity.class);
                intent.putExtra("type", 3);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        button = (ImageButton)mDialog.findViewById(R.id.dialog_privacy_list2);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignUpActivity.this, TermsPrivacyActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
        mDialog.show();
    }

    public void PrivateView(View view){
        Intent intent = new Intent(SignUpActivity.this, TermsPrivacyActivity.class);
        intent.putExtra("type", 2);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Each single toggle follows the same rule: turning a box on sets the master flag only when
     * all four are now on, and turning one off always clears it. The three handlers below repeat
     * this for their own flag.
     */
    public void CheckTerms(View view){
        bCheckTerms = !bCheckTerms;
        if(bCheckTerms){
            mCheckTerms.setBackgroundResource(R.drawable.signup_check_on);
            if(bCheckPrivacy && bCheckPrivate && bCheckTerms && bCheckAdult){
                bCheckAll = true;
                mCheckAll.setBackgroundResource(R.drawable.signup_check_on);
            }
        } else {
            mCheckTerms.setBackgroundResource(R.drawable.signup_check_off);
            bCheckAll = false;
            mCheckAll.setBackgroundResource(R.drawable.signup_check_off);
        }
    }

    /**
     * Same rule as CheckTerms, applied to the age consent.
     */
    public void CheckAdult(View view){
        bCheckAdult = !bCheckAdult;
        if(bCheckAdult){
            mCheckAdult.setBackgroundResource(R.drawable.signup_check_on);
            if(bCheckPrivacy && bCheckPrivate && bCheckTerms && bCheckAdult){
                bCheckAll = true;
                mCheckAll.setBackgroundResource(R.drawable.signup_check_on);
            }
        } else {
            mCheckAdult.setBackgroundResource(R.drawable.signup_check_off);
            bCheckAll = false;
            mCheckAll.setBackgroundResource(R.drawable.signup_check_off);
        }
    }

    /**
     * Same rule as CheckTerms, applied to the privacy consent.
     */
    public void CheckPrivacy(View view){
        bCheckPrivacy = !bCheckPrivacy;
        if(bCheckPrivacy){
            mCheckPrivacy.setBackgroundResource(R.drawable.signup_check_on);
            if(bCheckPrivacy && bCheckPrivate && bCheckTerms && bCheckAdult){
                bCheckAll = true;
                mCheckAll.setBackgroundResource(R.drawable.signup_check_on);
            }
        } else {
            mCheckPrivacy.setBackgroundResource(R.drawable.signup_check_off);
            bCheckAll = false;
            mCheckAll.setBackgroundResource(R.drawable.signup_check_off);
        }
    }

    /**
     * Same rule as CheckTerms; this box is not required by SignUp.
     */
    public void CheckPrivate(View view) {
        bCheckPrivate = !bCheckPrivate;
        if(bCheckPrivate){
            mCheckPrivate.setBackgroundResource(R.drawable.signup_check_on);
            if(bCheckPrivacy && bCheckPrivate && bCheckTerms && bCheckAdult){
                bCheckAll = true;
                mCheckAll.setBackgroundResource(R.drawable.signup_check_on);
            }
        } else {
            mCheckPrivate.setBackgroundResource(R.drawable.signup_check_off);
            bCheckAll = false;
            mCheckAll.setBackgroundResource(R.drawable.signup_check_off);
        }
    }

    /**
     * Masks password input with a wrapper whose characters all read as '*'. Its length follows the
     * real text, so cursor and selection positions still line up.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return new PasswordCharSequence(source);
        }
        private class PasswordCharSequence implements CharSequence {
            private CharSequence mSource;
            public PasswordCharSequence(CharSequence source) {
                mSource = source; // Store char sequence
            }
            public char charAt(int index) {
                return '*'; // Every character is shown as an asterisk
            }
            public int length() {
                return mSource.length(); // Return default
            }
            public CharSequence subSequence(int start, int end) {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }

    /**
     * One-shot sign-up request. It shows a blocking spinner, posts the form from a worker thread
     * and handles the JSON reply on the UI thread.
     */
    private class SignUpTask extends AsyncTask<Void, Void, String> {
        /**
         * The constructor replaces this initial empty map, so the caller's map is the one sent.
         */
        private HashMap<String, String> hashMap = new HashMap<>();
        private String url;

        KProgressHUD progress;
        SignUpTask(HashMap<String, String> _hashMap, String _url) {
            hashMap = _hashMap;
            url = _url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setCancellable(false) keeps the spinner up until onPostExecute dismisses it.
            progress = KProgressHUD.create(SignUpActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // A null or malformed reply, or a missing status key, lands in the catch, which only
            // prints the trace; no toast is shown then.
            try {
                JSONObject json = new JSONObject(result);
                if(json.getString("status").equals("SUCCESS")){
                    // Set before onBackPressed finishes the activity, so onDestroy sees success
                    // and keeps the social session.
                    isSignUp = true;
                    Toast.makeText(SignUpActivity.this, "회원가입에 성공하였습니다.", Toast.LENGTH_SHORT).show();
                    onBackPressed();
                } else {
                    Toast.makeText(SignUpActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Placed after the try so the spinner is dismissed on success, on server failure and
            // on parse errors alike.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {
            WebRequest webreq = new WebRequest();
            // The 2 and the map are passed to WebRequest as given, and its return value reaches
            // onPostExecute as result.
            return webreq.makeWebServiceCall(url, 2, hashMap);
        }
    }
}
