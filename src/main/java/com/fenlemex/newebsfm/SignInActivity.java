/*
 * Drives the sign-in screen. It reads the email and password fields, waits for a device name, and
 * sends them to a login endpoint on a background task. The JSON reply either stores the user and
 * opens the main screen or shows the server's message. Two dialogs look up a forgotten ID by name
 * and phone, or request a temporary password by ID and phone; each uses its own task that shows a
 * blocking spinner during the call. TinyDB keeps the remember-email flag, the last user ID and the
 * signed-in user between launches, and a FinishEvent on the event bus closes the screen while it
 * is started.
 */
package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.User;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.EditTextR;
import com.fenlemex.newebsfm.views.TextViewR;
import com.jaredrummler.android.device.DeviceName;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The public button handlers take a View argument, the form the platform requires for onClick
 * attributes declared in a layout.
 */
public class SignInActivity extends AppCompatActivity {
    private TinyDB tinyDB;
    /**
     * Starts false and is flipped only by Save, so after onCreate it matches what is stored under
     * "saveemail", or false when nothing was stored.
     */
    private boolean bSave = false;
    private EditTextR mEmail, mPassword;
    private ImageView mSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin);

        FindViews();

        // TinyDB must exist before Save runs, because Save writes the flag through it.
        tinyDB = new TinyDB(this);
        // Restores the remember-email state. Calling Save once flips bSave from false to true,
        // rewrites true and shows the checked image, then the last stored user ID is filled in.
        // When the flag is false nothing is toggled and the field stays empty.
        if(tinyDB.getBoolean("saveemail")) {
            Save(null);
            mEmail.setText(tinyDB.getString("userId"));
        }
    }

    /**
     * Delivered on the main thread, and only between onStart and onStop, because registration is
     * tied to those callbacks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(S.FinishEvent event) {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop; EventBus throws if the same subscriber is
        // registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not just pop the stack. It starts LoginActivity and finishes this one, and the
        // 0, 0 transition turns off the animation.
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(0, 0);
    }

    private void FindViews() {
        mSave = findViewById(R.id.signin_save);
        mEmail = findViewById(R.id.signin_email);
        mPassword = findViewById(R.id.signin_pwd);
        // Masks the password with asterisks instead of the default dots; see the inner class at
        // the end.
        mPassword.setTransformationMethod(new AsteriskPasswordTransformationMethod());
    }

    public void Back(View v) {
        onBackPressed();
    }

    /**
     * Toggles the flag, saves it at once and swaps the checkbox background. The View argument is
     * not read, so onCreate can pass null.
     */
    public void Save(View v) {
        bSave = !bSave;
        tinyDB.putBoolean("saveemail", bSave);
        if(bSave)
            mSave.setBackgroundResource(R.drawable.signup_check_on);
        else
            mSave.setBackgroundResource(R.drawable.signup_check_off);
    }

    /**
     * The request waits until DeviceName answers asynchronously. The email and password fields are
     * therefore read when the callback fires, not at the tap.
     */
    public void SignIn(View v) {
        DeviceName.with(this).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                S.Log(info.marketName + " / " + info.model);
                // The platform's ANDROID_ID value is sent as deviceInfo.
                String deviceInfo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("userId", mEmail.getText().toString());
                hashMap.put("passwd", mPassword.getText().toString());
                hashMap.put("deviceInfo", deviceInfo);
                // Prefers the market name from the callback. A null or empty name falls back to
                // Build.MODEL, so userPhoneName is always set.
                if(info.marketName != null && !info.marketName.equals(""))
                    hashMap.put("userPhoneName", info.marketName);
                else
                    hashMap.put("userPhoneName", Build.MODEL);
                // The task shows the spinner, makes the call off the UI thread, then handles the
                // reply back on the main thread.
                new loginTask(S.getUrl("app_member_login_proc"), hashMap).execute();
            }
        });
    }

    public void SignUp(View v) {
        Intent i = new Intent(this, SignUpActivity.class);
        // Passes a fixed route value to the sign-up screen.
        i.putExtra("route", "dong-a");
        startActivity(i);
        overridePendingTransition(0, 0);
    }

    /**
     * Held in fields so the lookup tasks can close whichever dialog started them once the reply
     * arrives. Each Find call replaces the previous reference.
     */
    private Dialog emailDialog = null, pwdDialog = null;

    public void FindEmail(View v) {
        emailDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        emailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        emailDialog.setContentView(R.layout.dialog_findemail);
        emailDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The span offsets depend on this exact 33-character literal. Red covers 0 to 33, and 12
        // to 30, the 18-character contact address, is drawn blue and underlined on top. Editing
        // the text means recomputing all three offsets.
        SpannableString ss = new SpannableString("* 번호가 없는 경우 help@shopa.example 문의");
        ss.setSpan(new ForegroundColorSpan(Color.RED), 0, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.BLUE), 12, 30, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new UnderlineSpan(), 12, 30, 0);
        ((TextViewR)emailDialog.findViewById(R.id.findemail_service)).setText(ss);
        ((TextViewR)emailDialog.findViewById(R.id.findemail_service)).setOnClickListener(new View.OnClickListener() {
            // Opens a mail chooser with a fixed recipient. The body carries the device model, the
            // SDK level with the release name, and the app version.
            @Override
            public void onClick(View view) {
                String device_model, os_version, app_version = "";
                device_model = android.os.Build.MODEL;
                os_version = String.valueOf(Build.VERSION.SDK_INT) + " ( " + Build.VERSION.RELEASE + " ) ";
                // If the package lookup fails, the stack trace is printed and the version line is
                // sent empty, so the mail still opens.
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    app_version = pInfo.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Intent Email = new Intent(Intent.ACTION_SEND);
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@shopa.example"});
                Email.putExtra(Intent.EXTRA_SUBJECT, "");
                Email.putExtra(Intent.EXTRA_TEXT,
                        "기기명 : " + device_model + "\n" +
                                "OS 버전 : " + os_version + "\n" +
                                "app 버전 : " + app_version + "\n");
                // The message/rfc822 type steers the chooser toward email apps.
                Email.setType("message/rfc822");

                startActivity(Intent.createChooser(Email, "문의메일 보내기"));
            }
        });
        ((ButtonEB)emailDialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailDialog.dismiss();
            }
        });
        ((ButtonEB)emailDialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Name and phone must both be non-empty before any request goes out. Each empty
                // field shows its own toast and leaves the dialog open.
                if(((EditTextR)emailDialog.findViewById(R.id.findemail_name)).getText().toString().length() == 0) {
                    Toast.makeText(SignInActivity.this, "이름을 입력해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(((EditTextR)emailDialog.findViewById(R.id.findemail_phone)).getText().toString().length() == 0) {
                    Toast.makeText(SignInActivity.this, "휴대폰 번호를 입력해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("userName", ((EditTextR)emailDialog.findViewById(R.id.findemail_name)).getText().toString());
                hashMap.put("mobile_no", ((EditTextR)emailDialog.findViewById(R.id.findemail_phone)).getText().toString());

                // emailTask closes this dialog itself when the reply arrives.
                new emailTask(S.getUrl("id_find"), hashMap).execute();
            }
        });

        emailDialog.show();
    }

    /**
     * Builds a fresh dialog on every call. Unlike the ID lookup, it has no support-mail link.
     */
    public void FindPwd(View v) {
        pwdDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        pwdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pwdDialog.setContentView(R.layout.dialog_findpwd);
        pwdDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pwdDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((ButtonEB)pwdDialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pwdDialog.dismiss();
            }
        });
        ((ButtonEB)pwdDialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the ID field is checked, so an empty phone is sent as an empty mobile_no.
                if(((EditTextR)pwdDialog.findViewById(R.id.findpwd_id)).getText().toString().length() == 0) {
                    Toast.makeText(SignInActivity.this, "메일주소를 입력해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("userId", ((EditTextR)pwdDialog.findViewById(R.id.findpwd_id)).getText().toString());
                hashMap.put("mobile_no", ((EditTextR)pwdDialog.findViewById(R.id.findpwd_phone)).getText().toString());

                new pwdTask(S.getUrl("pass_change"), hashMap).execute();
            }
        });

        pwdDialog.show();
    }

    /**
     * Runs the ID lookup. The spinner is shown on the UI thread and the web call runs off it. Back
     * on the UI thread, the task closes the lookup dialog and shows either the found ID or a
     * toast.
     */
    private class emailTask extends AsyncTask<Void, Void, String> {

        String url;
        /**
         * This initial map is replaced by the constructor argument, so the map sent is always the
         * caller's.
         */
        HashMap<String, String> hashMap = new HashMap<>();
        KProgressHUD progress;

        emailTask(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = KProgressHUD.create(SignInActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest webreq = new WebRequest();
            // The 2 is passed to WebRequest unchanged, and the returned string is parsed as JSON
            // in onPostExecute.
            return webreq.makeWebServiceCall(url, 2, hashMap);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The dialog closes before parsing, so it goes away even when the reply is empty
                // or malformed.
                if(emailDialog != null)
                    emailDialog.dismiss();

                // A null or non-JSON result throws here. The catch below swallows it, no message
                // is shown, and the spinner is still dismissed.
                final JSONObject jsonObject = new JSONObject(result);
                // Only a status of "success", in any letter case, counts. Any other status shows
                // the not-found toast.
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    final Dialog successDialog = new Dialog(SignInActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
                    successDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    successDialog.setContentView(R.layout.dialog_alert2);
                    successDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ((TextViewR)successDialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                    ((TextViewR)successDialog.findViewById(R.id.dialog_edit)).setText("사용하시는 아이디는 '" + jsonObject.getString("userId") + "' 입니다.");
                    ((ButtonEB)successDialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Confirming copies the found ID into the email field for the next
                                // sign-in. jsonObject is final so this later click can still read
                                // it.
                                mEmail.setText(jsonObject.getString("userId"));
                            } catch (Exception e) { e.printStackTrace(); }
                            successDialog.dismiss();
                        }
                    });

                    successDialog.show();
                }
                else
                    Toast.makeText(SignInActivity.this, "입력하신 정보가 없습니다. 다시 확인해주세요.", Toast.LENGTH_SHORT).show();

            } catch (Exception e) { e.printStackTrace(); }
            // Sits outside the try, so the spinner always closes whatever happened above.
            progress.dismiss();
        }
    }

    /**
     * Follows the same pattern as emailTask, but for the temporary-password request.
     */
    private class pwdTask extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> hashMap = new HashMap<>();
        KProgressHUD progress;

        pwdTask(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = KProgressHUD.create(SignInActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest webreq = new WebRequest();
            return webreq.makeWebServiceCall(url, 2, hashMap);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equalsIgnoreCase("success"))
                    Toast.makeText(SignInActivity.this, "고객님의 이메일 주소로 임시 비밀번호가 전송되었습니다.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(SignInActivity.this, "입력하신 정보가 없습니다. 다시 확인해주세요.", Toast.LENGTH_SHORT).show();

                // Unlike emailTask, the dialog is closed only after a reply parses. On a failed or
                // malformed reply it stays open for another try.
                if(pwdDialog != null)
                    pwdDialog.dismiss();
            } catch (Exception e) { e.printStackTrace(); }
            progress.dismiss();
        }
    }

    /**
     * Sends the login map. On success it stores the credentials and the user, then moves on to
     * MainActivity.
     */
    private class loginTask extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> hash = new HashMap<>();
        KProgressHUD progress;

        loginTask(String url, HashMap<String, String> aHash) {
            this.url = url;
            this.hash = aHash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = KProgressHUD.create(SignInActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest webreq = new WebRequest();
            return webreq.makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // On any status other than "success", the server's msg text is shown as-is.
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                    // The stored ID and password come from the input fields, not the reply. A key
                    // missing from the reply throws after these two writes but before the user is
                    // stored or the screen changes.
                    tinyDB.putString("userId", mEmail.getText().toString());
                    tinyDB.putString("passwd", mPassword.getText().toString());

                    // Every User field is copied from the reply, not from the form.
                    User user = new User();
                    user.setUserIdx(jsonObject.getString("userIdx"));
                    user.setUserId(jsonObject.getString("userId"));
                    user.setUserName(jsonObject.getString("userName"));
                    user.setJoin_route(jsonObject.getString("join_route"));
                    user.setMobile_no(jsonObject.getString("mobile_no"));
                    user.setRegdate(jsonObject.getString("regdate"));
                    // The user is kept both in memory on S and in TinyDB, so later screens can
                    // read it either way.
                    S.user = user;
                    tinyDB.putObject("user", user);

                    // Finishing after the start means Back from the main screen will not return to
                    // sign-in.
                    Intent i = new Intent(SignInActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                    overridePendingTransition(0, 0);
                }
                else
                    Toast.makeText(SignInActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            } catch (Exception e) { e.printStackTrace(); }
            // Always reached, so the spinner closes even after a parse failure.
            progress.dismiss();
        }
    }

    /**
     * Replaces each character with '*' only when it is displayed; the field's text still holds the
     * real password.
     */
    public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
        @Override
        public CharSequence getTransformation(CharSequence source, View view)
        {
            // Returns a new wrapper on each call that reads the live source, so every displayed
            // character is masked.
            return new PasswordCharSequence(source);
        }

        private class PasswordCharSequence implements CharSequence
        {
            private CharSequence mSource;
            public PasswordCharSequence(CharSequence source)
            {
                mSource = source; // Store char sequence

            }
            public char charAt(int index)
            {
                return '*'; // Every character is shown as an asterisk
            }

            public int length()
            {
                // Length mirrors the source, so cursor and selection positions line up with the
                // real text.
                return mSource.length(); // Return default
            }

            public CharSequence subSequence(int start, int end)
            {
                return mSource.subSequence(start, end); // Return default
            }
        }
    }
}
