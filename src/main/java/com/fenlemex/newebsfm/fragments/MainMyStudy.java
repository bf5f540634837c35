/*
 * Builds the My Study tab of the main screen: the signed-in user's name and id or a login prompt,
 * a banner area loaded from the server, and a badge shown when one of the user's stored fixed-time
 * windows contains the current moment. onCreateView inflates the layout, binds views in initView
 * and starts getBanner. setUserVisibleHint repeats the badge check and shows a purchase-restore
 * notice until the user opts out through the "restore" flag in TinyDB. One shared click listener
 * routes every button, mostly by starting another fragment on the host's top fragment. Coupon
 * entry takes two server steps: couponCheckTask validates the number and shows the coupon, then
 * couponTask registers it and saves each granted course through Product.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.fenlemex.newebsfm.LoginActivity;
import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.FixedTime;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.EditTextR;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewNotoR;
import com.fenlemex.newebsfm.views.TextViewR;
import com.facebook.login.LoginManager;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ssomai.android.scalablelayout.ScalableLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

import ss.com.bannerslider.Slider;
import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.event.OnSlideClickListener;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

public class MainMyStudy extends Fragment {
    /**
     * Set by getInstance. Each call replaces it with a brand-new fragment, so it only ever refers
     * to the most recently created one.
     */
    private static MainMyStudy instance = null;
    /**
     * Builds a new fragment on every call rather than reusing a stored one. Callers always get
     * fresh state: empty bannerArray and fixedList, and no bound views until onCreateView runs.
     */
    public static MainMyStudy getInstance(){
        return instance = new MainMyStudy();
    }
    private ScalableLayout mLoginLayout, mLogoutLayout;
    private Button mLogin, mLogout, mEditinfo;
    private Button mPurchase, mNewLecture, mBookmark, mCoupon, mFaq, mMail;
    private ImageView mSubscribeImg;
    private TextViewB mSubscribeText, mName;
    private TextViewR mEmail;
    /**
     * Replaced wholesale by each getBanner result. Both the slider adapter and the click listeners
     * read this field when they run, not when they were created, so they always see the latest
     * list.
     */
    private JSONArray bannerArray = new JSONArray();
    private Slider mBanner;
    private ImageView mSingleBanner;
    /**
     * Rows from the local fixedtime table for the current account. It is reset to an empty list
     * when no user is signed in, which keeps the subscription badge hidden.
     */
    private ArrayList<FixedTime.Fixed> fixedList = new ArrayList<>();
    /**
     * Recreated in both onCreateView and setUserVisibleHint. The restore dialog's opt-out button
     * writes through whichever instance was assigned last.
     */
    private TinyDB tinyDB;
    private SliderAdapter mBAdapter;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is returned unattached (attachToRoot false), because the fragment manager adds
        // it to the container itself.
        View v = inflater.inflate(R.layout.frag_main_mystudy, container, false);
        tinyDB = new TinyDB(getActivity());
        // Must run before the badge logic below, which sets the visibility of mSubscribeImg and
        // mSubscribeText and would throw if they were still null.
        initView(v);

        // The banner request starts before the database query runs. Its result arrives later on
        // the UI thread and fills mBanner or mSingleBanner.
        new getBanner(S.getUrl("banner_list")).execute();

        if(S.user == null){
            fixedList = new ArrayList<>();
        }else {
            // Single quotes in the user id are doubled so the SQL string literal stays closed. For
            // example, an id of a'b is sent as 'a''b'.
            fixedList = FixedTime.getInstance(MainActivity.getInstance()).getData("SELECT * FROM fixedtime WHERE account='" + String.valueOf(S.user.getUserId()).replace("'", "''") + "'");
        }

        // Despite its name, this becomes true when a window containing the current moment is
        // found, and that case shows the badge.
        boolean expired = false;
        if(fixedList.size() != 0){
            for(int i = 0; i<fixedList.size(); i++){
                Calendar today, lastday;

                today = Calendar.getInstance();
                lastday = Calendar.getInstance();
                // Both calendars start on day 1 of the start month. The month part is reduced by
                // one because Calendar months are 0-based. Only the year and month parts of
                // startDate are used, and a startDate without a "-" throws here.
                today.set(Integer.parseInt(fixedList.get(i).startDate.split("-")[0]), Integer.parseInt(fixedList.get(i).startDate.split("-")[1]) - 1, 1);
                lastday.set(Integer.parseInt(fixedList.get(i).startDate.split("-")[0]), Integer.parseInt(fixedList.get(i).startDate.split("-")[1]) - 1, 1);
                S.Log("myStudy ... "+fixedList.get(i).range);
                // The window is range months long, as in setUserVisibleHint.
                lastday.add(Calendar.MONTH, Integer.parseInt(fixedList.get(i).range));

                Calendar now = Calendar.getInstance();

                // Both ends are strict. With startDate "Y-03" and range "6", the window runs from
                // March 1 to September 1, and the badge shows only for moments strictly between
                // those two instants.
                if(today.before(now) && lastday.after(now)){
                    expired = true;
                    break;
                }
            }
            // The loop stops at the first matching row, so one active window is enough to show the
            // badge.
            if(expired){
                mSubscribeImg.setVisibility(View.VISIBLE);
                mSubscribeText.setVisibility(View.VISIBLE);
            }else {
                mSubscribeImg.setVisibility(View.GONE);
                mSubscribeText.setVisibility(View.GONE);
            }
        }else {
            mSubscribeImg.setVisibility(View.GONE);
            mSubscribeText.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser){
            S.Log("MainMyStudy UserVisibleHint ... "+isVisibleToUser);
            // The badge refresh is skipped until initView has bound the views. It repeats the
            // onCreateView check so a window that began or ended while the tab was off screen is
            // reflected.
            if(mSubscribeImg != null && mSubscribeText != null) {
                if(S.user == null){
                    fixedList = new ArrayList<>();
                }else {
                    // The same quote-doubling query as in onCreateView, run again on every visible
                    // hint so the badge follows the current S.user.
                    fixedList = FixedTime.getInstance(MainActivity.getInstance()).getData("SELECT * FROM fixedtime WHERE account='" + String.valueOf(S.user.getUserId()).replace("'", "''") + "'");
                }

                S.Log("wwwwwwwwww "+fixedList.size());

                boolean expired = false;
                if(fixedList.size() != 0){
                    for(int i = 0; i<fixedList.size(); i++){
                        Calendar today, lastday;

                        today = Calendar.getInstance();
                        lastday = Calendar.getInstance();
                        today.set(Integer.parseInt(fixedList.get(i).startDate.split("-")[0]), Integer.parseInt(fixedList.get(i).startDate.split("-")[1]) - 1, 1);
                        lastday.set(Integer.parseInt(fixedList.get(i).startDate.split("-")[0]), Integer.parseInt(fixedList.get(i).startDate.split("-")[1]) - 1, 1);
                        // range months, for example range "6" gives a 6-month window.
                        lastday.add(Calendar.MONTH, Integer.parseInt(fixedList.get(i).range));

                        Calendar now = Calendar.getInstance();

                        // The rule is the same as in onCreateView: strictly after the first day of
                        // the start month and strictly before the first day of the month range
                        // months later.
                        if(today.before(now) && lastday.after(now)){
                            expired = true;
                            break;
                        }
                    }
                    if(expired){
                        mSubscribeImg.setVisibility(View.VISIBLE);
                        mSubscribeText.setVisibility(View.VISIBLE);
                    }else {
                        mSubscribeImg.setVisibility(View.GONE);
                        mSubscribeText.setVisibility(View.GONE);
                    }
                }else {
                    mSubscribeImg.setVisibility(View.GONE);
                    mSubscribeText.setVisibility(View.GONE);
                }
            }

            // Built from MainActivity.getInstance() rather than getActivity(), so this works even
            // when the hint arrives before the fragment is attached.
            tinyDB = new TinyDB(MainActivity.getInstance());
            // The notice appears on every visible hint until the flag is stored as true. Only the
            // opt-out button sets it; the confirm button just dismisses the dialog.
            if(!tinyDB.getBoolean("restore", false)){
                final Dialog dialog = new Dialog(MainActivity.getInstance(), android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_alert3);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                SpannableStringBuilder span = new SpannableStringBuilder("'My Study > 나의 구매 강좌'에서\n구매목록복구 버튼을 누르시면\n스토어 계정으로 구매하신\n구매강좌 목록이 들어오게 됩니다.\n(구매목록복구 후 강좌 이용을 부탁드립니다.)");
                // Characters 73 to 98 of the message are drawn at 0.8 of the normal size. These
                // offsets are tied to this exact text, so editing the wording means recounting
                // them.
                span.setSpan(new RelativeSizeSpan(0.8f),73,98, 0);
                ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setText(span);
                ((ButtonEB)dialog.findViewById(R.id.dialog_cancel)).setText("다시보지않기");
                ((ButtonEB)dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Persisting the flag is what stops the dialog from ever being built again
                        // on later visible hints.
                        tinyDB.putBoolean("restore", true);
                        dialog.dismiss();
                    }
                });
                ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Binds every view, routes all button clicks through the shared listener, and picks the login
     * or the logged-in layout from S.user. That choice is made only here, so a change of login
     * state is shown only when the view is rebuilt.
     */
    private void initView(View v) {
        mLoginLayout = (ScalableLayout) v.findViewById(R.id.main_mystudy_login);
        mLogoutLayout = (ScalableLayout) v.findViewById(R.id.main_mystudy_logout);
        mName = (TextViewB) v.findViewById(R.id.main_mystudy_logout_name);
        mEmail = (TextViewR) v.findViewById(R.id.main_mystudy_logout_email);
        mLogin = (Button) v.findViewById(R.id.main_mystudy_login_btn);
        mLogout = (Button) v.findViewById(R.id.main_mystudy_logout_btn);
        mPurchase = (Button) v.findViewById(R.id.main_mystudy_purchase);
        mNewLecture = (Button) v.findViewById(R.id.main_mystudy_newlecture);
        mBookmark = (Button) v.findViewById(R.id.main_mystudy_bookmark);
        mCoupon = (Button) v.findViewById(R.id.main_mystudy_coupon);
        mFaq = (Button) v.findViewById(R.id.main_mystudy_faq);
        mMail = (Button) v.findViewById(R.id.main_mystudy_email);
        mEditinfo = (Button) v.findViewById(R.id.main_mystudy_editinfo);
        mSubscribeImg = (ImageView) v.findViewById(R.id.main_mystudy_subscribe_img);
        mSubscribeText = (TextViewB) v.findViewById(R.id.main_mystudy_subscribe_text);
        mBanner = (Slider) v.findViewById(R.id.main_mystudy_banner);
        mSingleBanner = (ImageView) v.findViewById(R.id.main_mystudy_banner_btn);

        SpannableStringBuilder span = new SpannableStringBuilder("정기권 이용 중 상세보기");
        // Underlines characters 9 to 13, which is the final word of the 13-character label, so
        // only that part looks like a link.
        span.setSpan(new UnderlineSpan(),9,13,0);
        mSubscribeText.setText(span);
        mSubscribeText.setOnClickListener(listener);

        mLogin.setOnClickListener(listener);
        mLogout.setOnClickListener(listener);
        mPurchase.setOnClickListener(listener);
        mNewLecture.setOnClickListener(listener);
        mBookmark.setOnClickListener(listener);
        mCoupon.setOnClickListener(listener);
        mFaq.setOnClickListener(listener);
        mMail.setOnClickListener(listener);
        mLogout.setOnClickListener(listener);
        mEditinfo.setOnClickListener(listener);

        // The name gets a fixed honorific suffix, and the id is shown in the email field.
        if(S.user != null){
            mLoginLayout.setVisibility(View.GONE);
            mLogoutLayout.setVisibility(View.VISIBLE);
            mName.setText(S.user.getUserName()+" 님");
            mEmail.setText(S.user.getUserId());
        }else {
            mLoginLayout.setVisibility(View.VISIBLE);
            mLogoutLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        S.Log("onHiddenChanged .... ");
        // When the tab is shown again, the banners are fetched afresh and the name and id are
        // refreshed. The login and logged-in layouts are not switched here.
        if(!hidden){
            new getBanner(S.getUrl("banner_list")).execute();
            if (S.user != null) {
                mName.setText(S.user.getUserName() + " 님");
                mEmail.setText(S.user.getUserId());
            }
        }
    }

    /**
     * One handler for every button, dispatched on the clicked view's id. Actions that need an
     * account stop with a toast when S.user is null, and actions that need the server stop when
     * S.isNetwork reports no connection.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A dialog is created for every click, but only the coupon case fills and shows it.
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // The host must be MainActivity, a SupportActivity. Disabling its fragment animator
            // before any start call makes the following transitions appear without animation.
            SupportActivity _mActivity = (MainActivity) getActivity();
            _mActivity.setFragmentAnimator(new DefaultNoAnimator());
            final SupportFragment topFragment = (SupportFragment) _mActivity.getTopFragment();
            switch (v.getId()){
                case R.id.main_mystudy_subscribe_text :
                    if(!S.isNetwork(getActivity())){
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // S.user is read without a null check. The text is only visible after a
                    // matching fixedtime row was found, and that can only happen when a user was
                    // signed in.
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("userId",S.user.getUserId());
                    new getSubscribeTask(S.getUrl("commuter_order_list"), hashMap).execute();
                    break;
                case R.id.main_mystudy_login_btn :
                    // The host activity is finished and the transition animation suppressed, so
                    // the login screen replaces the main screen instead of stacking on it.
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);
                    break;
                case R.id.main_mystudy_purchase :
                    if(S.user == null){
                        Toast.makeText(getActivity(), "로그인 후 이용가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Most screens are started with SINGLETASK. FAQ below uses STANDARD instead.
                    topFragment.start(MyStudyPurchase.getInstance(), SupportFragment.SINGLETASK);
                    break;
                case R.id.main_mystudy_newlecture :
                    if(S.user == null){
                        Toast.makeText(getActivity(), "로그인 후 이용가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Reopens the last played lecture from the stored playlist. The item at
                    // loadAudioIndex decides both the target fragment and its arguments.
                    StorageUtil storageUtil = StorageUtil.getInstance(getActivity().getApplicationContext());
                    // A null or empty playlist ends here with a toast, so the get calls below
                    // always have at least one item to index.
                    if(storageUtil.loadAudio() == null || storageUtil.loadAudio().size() == 0){
                        Toast.makeText(getActivity(), "최근 수강한 강좌가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SupportFragment startFragment;
                    // MP3 items open LectureMp3, and all others open Lecture.
                    if(storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).isMp3()){
                        startFragment = LectureMp3.getInstance();
                    }else {
                        startFragment = Lecture.getInstance();
                    }

                    Bundle args = new Bundle();
                    args.putString("pid", storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getPid());
                    args.putString("cid", storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getCid());
                    args.putString("name", storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getTitle());
                    args.putString("date", storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getDate());
                    S.Log("mp3 id "+storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getMp3ids());
                    // Only the MP3 screen receives a "product" argument, filled from the item's
                    // MP3 ids. The other four keys are passed to both screens.
                    if(storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).isMp3()){
                        args.putString("product", storageUtil.loadAudio().get(storageUtil.loadAudioIndex()).getMp3ids());
                    }
                    startFragment.setArguments(args);

                    topFragment.start(startFragment, SupportFragment.SINGLETASK);
                    break;
                case R.id.main_mystudy_bookmark :
                    if(S.user == null){
                        Toast.makeText(getActivity(), "로그인 후 이용가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    topFragment.start(MyStudyBookmark.getInstance(), SupportFragment.SINGLETASK);
                    break;
                case R.id.main_mystudy_coupon :
                    if(S.user == null){
                        Toast.makeText(getActivity(), "로그인 후 이용가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(!S.isNetwork(getActivity())){
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The coupon dialog is the dialog created at the top of onClick. Its views are
                    // looked up only after setContentView has inflated the layout.
                    dialog.setContentView(R.layout.dialog_coupon);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    final EditTextR coupon = (EditTextR) dialog.findViewById(R.id.coupon_edittext);
                    ((ButtonEB)dialog.findViewById(R.id.coupon_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    ((ButtonEB)dialog.findViewById(R.id.coupon_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty entry leaves the dialog open with a toast. A non-empty one
                            // starts the validation step and closes this dialog, and
                            // couponCheckTask takes over from there.
                            if(coupon.getText().toString().length() > 0){
                                HashMap<String, String> hash = new HashMap<>();
                                hash.put("cp_num",coupon.getText().toString());
                                new couponCheckTask(S.getUrl("app_cp_01_pid"), hash, coupon.getText().toString()).execute();
                                dialog.dismiss();
                            }else {
                                Toast.makeText(getActivity(), "쿠폰번호를 확인해주세요.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    // The link text comes from the layout and is underlined over its full length,
                    // so it reads as a link.
                    String linkText = ((TextViewB)dialog.findViewById(R.id.coupon_registview)).getText().toString();
                    SpannableStringBuilder span = new SpannableStringBuilder(linkText);
                    span.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
                    ((TextViewB)dialog.findViewById(R.id.coupon_registview)).setText(span);
                    ((TextViewB)dialog.findViewById(R.id.coupon_registview)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the separate coupon screen and closes the entry dialog.
                            topFragment.start(Coupon.getInstance(), SupportFragment.SINGLETASK);
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    break;
                case R.id.main_mystudy_faq :
                    if(!S.isNetwork(getActivity())){
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    topFragment.start(FAQ.getInstance(), SupportFragment.STANDARD);
                    break;
                case R.id.main_mystudy_email :
                    String deviceModel = android.os.Build.MODEL;
                    // The OS string joins the SDK level and the release name, for example "33 ( 13
                    // ) ".
                    String osVersion = Build.VERSION.SDK_INT+" ( "+android.os.Build.VERSION.RELEASE+" ) ";
                    String appVersion = "";
                    try {
                        // If the package lookup fails, the stack trace is printed and the version
                        // stays empty, so the mail is still sent.
                        appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Pre-fills the recipient and a body listing the device model, OS and app
                    // version, so support receives this data with the user's message.
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{"service@support.example"});
                    email.putExtra(Intent.EXTRA_SUBJECT, "");
                    email.putExtra(Intent.EXTRA_TEXT,"기기명 : "+deviceModel+"\nOS 버전 : "+osVersion+"\napp 버전 : "+appVersion+"\n");
                    // The message/rfc822 type narrows the chooser to apps that handle email.
                    email.setType("message/rfc822");

                    startActivity(Intent.createChooser(email,"문의메일 보내기"));
                    break;
                case R.id.main_mystudy_logout_btn :
                    /**
                     * logout
                     */
                    StorageUtil.getInstance(getActivity().getApplicationContext()).clearCachedAudioPlaylist();
                    // The cached playlist is cleared before this check, so it is cleared even when
                    // nobody is signed in. Everything else runs only for a signed-in user,
                    // starting with releasing the media player if the service exists.
                    if(S.user != null){
                        if(MediaPlayerService.getInstance() != null){
                            MediaPlayerService.getInstance().destroyMediaPlayer();
                        }

                        // The logout path depends on how the account was created. Each branch
                        // clears S.user, removes the stored "user" entry and replaces this
                        // activity with LoginActivity.
                        if(S.user.getJoin_route().equalsIgnoreCase("kakao")){
                            UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
                                @Override
                                public void onCompleteLogout() {
                                    S.user = null;
                                    // Runs from the SDK's logout callback, so the local state is
                                    // cleared only after that logout reports completion.
                                    new TinyDB(getActivity()).remove("user");
                                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                                    startActivity(intent);
                                    getActivity().finish();
                                    getActivity().overridePendingTransition(0, 0);
                                }
                            });
                        } else if(S.user.getJoin_route().equalsIgnoreCase("facebook")) {
                            // The social SDK session and the stored "facebookToken" are both
                            // dropped, so the next launch does not sign in again automatically.
                            LoginManager.getInstance().logOut();
                            S.user = null;
                            new TinyDB(getActivity()).remove("facebookToken");
                            new TinyDB(getActivity()).remove("user");

                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            startActivity(intent);
                            getActivity().finish();
                            getActivity().overridePendingTransition(0, 0);
                        }else {
                            // For other accounts the stored password is removed along with the
                            // user, so those credentials are not reused.
                            S.user = null;
                            TinyDB tinyDB = new TinyDB(getActivity());
                            tinyDB.remove("passwd");
                            tinyDB.remove("user");

                            startActivity(new Intent(getActivity(), LoginActivity.class));
                            getActivity().finish();
                            getActivity().overridePendingTransition(0,0);
                        }
                    }
                    break;
                case R.id.main_mystudy_editinfo :
                    if(!S.isNetwork(getActivity())){
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    topFragment.start(EditInfo.getInstance(), SupportFragment.SINGLETASK);
                    break;
            }
        }
    };

    /**
     * Fetches the banner list, then lays out the banner area. Fewer than two entries use the
     * single image view, and two or more use the auto-scrolling slider. A modal spinner covers the
     * screen while the request runs.
     */
    private class getBanner extends AsyncTask<Void, Void, String> {
        String url;
        KProgressHUD progress;
        HashMap<String, String> hash = new HashMap<>();
        private getBanner(String url){
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner cannot be cancelled, so the user waits for onPostExecute, which
            // dismisses it.
            progress = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait").setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest webRequest = new WebRequest();
            // The request carries no parameters. The second argument is passed through to
            // WebRequest as given.
            return webRequest.makeWebServiceCall(url, 2);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The spinner is dismissed before parsing, so a parse failure still leaves the screen
            // usable.
            progress.dismiss();
            try{
                S.Log(result);
                JSONObject object = new JSONObject(result);
                // The response must hold a "list" array. Any failure in parsing or setup is caught
                // at the end, and the banner area is then left as it was.
                bannerArray = object.getJSONArray("list");
                // With zero entries the single view is shown but gets no image and no listener.
                // With exactly one, it loads that entry's image and handles clicks.
                if(bannerArray.length() < 2){
                    mSingleBanner.setVisibility(View.VISIBLE);
                    mBanner.setVisibility(View.GONE);
                    if(bannerArray.length() == 1){
                        Glide.with(getActivity()).load(bannerArray.getJSONObject(0).getString("sub_image")).into(mSingleBanner);
                        mSingleBanner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!S.isNetwork(getActivity())){
                                    Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                SupportActivity _mActivity = (MainActivity) getActivity();
                                _mActivity.setFragmentAnimator(new DefaultNoAnimator());
                                final SupportFragment topFragment = (SupportFragment) _mActivity.getTopFragment();

                                try{
                                    // For the single banner, "link_flag" is optional. When it is
                                    // missing, the "link" URL opens in a browser. When it is
                                    // present, "p" opens the package screen and "s" opens the
                                    // subscription screen, and any other value does nothing.
                                    if(bannerArray.getJSONObject(0).has("link_flag")){
                                        String linkFlag = bannerArray.getJSONObject(0).getString("link_flag");
                                        if(linkFlag.equals("p")){
                                            topFragment.start(Package.getInstance(), SupportFragment.SINGLETASK);
                                        }else if(linkFlag.equals("s")){
                                            Subscribe subscribe = Subscribe.getInstance();
                                            Bundle args = new Bundle();
                                            subscribe.setArguments(args);
                                            topFragment.start(subscribe, SupportFragment.SINGLETASK);
                                        }
                                    }else {
                                        // The URL is sent as text/html with ACTION_VIEW, so a
                                        // browser-type app handles it.
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.parse(bannerArray.getJSONObject(0).getString("link")), "text/html");
                                        startActivity(intent);
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }else {
                    // The adapter reads bannerArray at bind time. Each image is bound from the
                    // entry's "sub_image" URL, and an entry that fails to parse is skipped with a
                    // printed trace.
                    mBanner.setAdapter(new SliderAdapter() {
                        @Override
                        public int getItemCount() {
                            return bannerArray.length();
                        }

                        @Override
                        public void onBindImageSlide(int position, ImageSlideViewHolder imageSlideViewHolder) {
                            try{
                                S.Log(bannerArray.getJSONObject(position).getString("sub_image"));
                                imageSlideViewHolder.bindImageSlide(bannerArray.getJSONObject(position).getString("sub_image"));
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    // The slides loop and advance every 5000 ms, which is 5 seconds, with the
                    // position indicators hidden.
                    mBanner.setLoopSlides(true);
                    mBanner.setInterval(5000);
                    mBanner.hideIndicators();

                    mBanner.setOnSlideClickListener(new OnSlideClickListener() {
                        @Override
                        public void onSlideClick(int position) {
                            if(!S.isNetwork(getActivity())){
                                Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            SupportActivity _mActivity = (MainActivity) getActivity();
                            _mActivity.setFragmentAnimator(new DefaultNoAnimator());
                            final SupportFragment topFragment = (SupportFragment) _mActivity.getTopFragment();

                            try{
                                // Here "link_flag" is read unconditionally. A missing key throws
                                // and is caught, so nothing opens. A flag other than "p" or "s"
                                // opens the entry's "link" URL.
                                String linkFlag = bannerArray.getJSONObject(position).getString("link_flag");
                                if(linkFlag.equals("p")){
                                    topFragment.start(Package.getInstance(), SupportFragment.SINGLETASK);
                                }else if(linkFlag.equals("s")){
                                    Subscribe subscribe = Subscribe.getInstance();
                                    Bundle args = new Bundle();
                                    subscribe.setArguments(args);
                                    topFragment.start(subscribe, SupportFragment.SINGLETASK);
                                }else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(bannerArray.getJSONObject(position).getString("link")), "text/html");
                                    startActivity(intent);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private class couponTask extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> hashMap = new HashMap<>();
        KProgressHUD progress;

        /**
         * Registers a validated coupon for the signed-in user. It is started only from
         * couponCheckTask's confirm button, with cp_num and userId in the map.
         */
        private couponTask(String url, HashMap<String, String> hash){
            this.url = url;
            hashMap = hash;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait").setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest webRequest = new WebRequest();
            return webRequest.makeWebServiceCall(url, 2, hashMap);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                JSONObject object = new JSONObject(result);
                // A code of "0000" under "Error_code" means success. Any other code shows the
                // server's "Error_msg" as a toast, and nothing is saved.
                if(object.getString("Error_code").equals("0000")){
                    JSONArray array = object.getJSONArray("course_list");
                    for(int i=0; i< array.length(); i++){
                        // Each course in "course_list" is saved as a product row owned by the
                        // current account, so purchase screens reading Product can list it.
                        Product.product product = Product.getInstance(getActivity()).getProduct();
                        product.pid = array.getJSONObject(i).getString("pid");
                        product.cid = array.getJSONObject(i).getString("cid");
                        // When S.printMatches returns 0, the full name is kept. Otherwise the name
                        // is cut at the returned index, keeping only the part before it.
                        product.productname = S.printMatches(array.getJSONObject(i).getString("nm")) == 0? array.getJSONObject(i).getString("nm") : array.getJSONObject(i).getString("nm").substring(0, S.printMatches(array.getJSONObject(i).getString("nm")));
                        product.date = array.getJSONObject(i).getString("date");
                        product.ispdf = array.getJSONObject(i).getString("is_book").toLowerCase();
                        // The row is tagged with the signed-in user's id, which is how rows are
                        // tied to one account.
                        product.account = S.user.getUserId();
                        Product.getInstance(getActivity()).setData(product);
                    }
                    Toast.makeText(getActivity(), "쿠폰등록에 성공하였습니다.", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getActivity(), object.getString("Error_msg"), Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            progress.dismiss();
        }
    }

    /**
     * Loads the user's subscription orders and shows them in a list dialog. Each row shows the
     * product title, a status, the date range and its length in months.
     */
    private class getSubscribeTask extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> hashMap = new HashMap<>();
        KProgressHUD progress;

        private getSubscribeTask(String url, HashMap<String, String> hash){
            this.url = url;
            hashMap = hash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait").setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected String doInBackground(Void... params) {
            WebRequest webRequest = new WebRequest();
            return webRequest.makeWebServiceCall(url, 2, hashMap);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try{
                JSONObject object = new JSONObject(response);
                // A dialog is shown only when "status" equals "success". Any other response just
                // dismisses the spinner and shows nothing.
                if(object.has("status")) {
                    if (object.getString("status").equals("success")) {
                        final JSONArray array = object.getJSONArray("list");

                        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_subscribe_purchase);
                        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        ((ListView) dialog.findViewById(R.id.dialog_list)).setAdapter(new BaseAdapter() {
                            @Override
                            public int getCount() {
                                return array.length();
                            }

                            @Override
                            public Object getItem(int position) {
                                return null;
                            }

                            @Override
                            public long getItemId(int position) {
                                return 0;
                            }

                            // Rows are cached per position and convertView is ignored, so each row
                            // is inflated once and then reused only for that same position. The
                            // holder field is shared and reassigned on each getView call.
                            SparseArray<View> views = new SparseArray<>();
                            ViewHolder holder;

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view;
                                if(views.get(position) == null){
                                    view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_subscribe_purchase_item, parent, false);
                                    holder = new ViewHolder();
                                    holder.title = (TextViewNotoR)view.findViewById(R.id.dialog_subscribe_title);
                                    holder.desc = (TextViewR)view.findViewById(R.id.dialog_subscribe_desc);
                                    view.setTag(holder);
                                    views.put(position, view);
                                }else {
                                    view = views.get(position);
                                    holder = (ViewHolder) view.getTag();
                                }
                                try{
                                    S.Log("MyStudy ================ "+array.getJSONObject(position).getString("is_book"));

                                    String title = array.getJSONObject(position).getString("productName");
                                    // ebook always starts with "+", so its length exceeds 1 only
                                    // when is_book is "y". Only then is "+e-Book" appended in red.
                                    String ebook = "+"+(array.getJSONObject(position).getString("is_book").equalsIgnoreCase("y")? "e-Book" : "");

                                    if(ebook.length() > 1){
                                        SpannableStringBuilder span = new SpannableStringBuilder(title+ebook);
                                        span.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), span.length() - ebook.length(), span.length(), 0);
                                        holder.title.setText(span);
                                    }else {
                                        holder.title.setText(title);
                                    }

                                    Calendar today, lastDay;
                                    today = Calendar.getInstance();
                                    lastDay = Calendar.getInstance();
                                    // Calendar.set(year, month, day) takes the second
                                    // "-"-separated part less 1 (0-based) and forces day 1.
                                    // Hour, minute and second stay at the current time. A date
                                    // without a "-" throws, which the catch below absorbs, leaving
                                    // that row's description unset.
                                    today.set(Integer.parseInt(array.getJSONObject(position).getString("commuter_startdate").split("-")[0]),Integer.parseInt(array.getJSONObject(position).getString("commuter_startdate").split("-")[1]) - 1, 1);
                                    lastDay.set(Integer.parseInt(array.getJSONObject(position).getString("commuter_enddate").split("-")[0]),Integer.parseInt(array.getJSONObject(position).getString("commuter_enddate").split("-")[1]) - 1, 1);

                                    Calendar now = Calendar.getInstance();
                                    String str3 = "";
                                    // Moving the end forward one month makes the end month count
                                    // as included. For start "Y-11" and end "(Y+1)-02", lastDay
                                    // becomes March of Y+1 (index 2) and today is November of Y
                                    // (index 10), so period = 1*12 + 2 - 10 = 4.
                                    lastDay.add(Calendar.MONTH, 1);
                                    // "In use" needs now strictly inside the window, "not yet"
                                    // needs now before its start, and every other case is shown as
                                    // expired.
                                    if(now.after(today) && now.before(lastDay)){
                                        str3 += "이용 중";
                                    }else if(now.before(today)){
                                        str3 += "이용 전";
                                    }else {
                                        str3 += "만료";
                                    }
                                    // Calendar months from the start month to the month after the
                                    // end month (30-day months gave 0 for February alone).
                                    long period = (lastDay.get(Calendar.YEAR) - today.get(Calendar.YEAR)) * 12 + lastDay.get(Calendar.MONTH) - today.get(Calendar.MONTH);
                                    String str4 = array.getJSONObject(position).getString("commuter_startdate")+" ~ "+array.getJSONObject(position).getString("commuter_enddate")+" ("+period+"개월)";
                                    SpannableStringBuilder span = new SpannableStringBuilder(str3+" | "+str4);
                                    // Only the status prefix gets the theme text color. The " | "
                                    // separator and the date range keep the view's default color.
                                    span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.textColor)), 0,str3.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                    holder.desc.setText(span);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                return view;
                            }

                            class ViewHolder{
                                TextViewNotoR title;
                                TextViewR desc;
                            }
                        });

                        ((ButtonEB)dialog.findViewById(R.id.dialog_close)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        // The list dialog can only be closed with its close button, because back
                        // presses and outside touches are ignored.
                        dialog.setCancelable(false);

                        dialog.show();

                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            progress.dismiss();
        }
    }

    /**
     * First coupon step: validates the entered number on the server and shows the coupon's name,
     * validity range and course names. Registration, through couponTask, happens only if the user
     * confirms.
     */
    private class couponCheckTask extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> hashMap = new HashMap<>();
        KProgressHUD progress;
        String cp_num;

        private couponCheckTask(String url, HashMap<String, String> hash, String cp_num){
            this.url = url;
            hashMap = hash;
            this.cp_num = cp_num;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait").setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest webRequest = new WebRequest();
            return webRequest.makeWebServiceCall(url, 2, hashMap);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try{
                JSONObject object = new JSONObject(result);
                // This step checks the key "Error_Code". On failure it shows the server message
                // and reopens the entry dialog through mCoupon.performClick(), so the user can
                // type the number again.
                if(object.getString("Error_Code").equals("0000")){
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_coupon_insert);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    try {
                        ((TextViewR)dialog.findViewById(R.id.dialog_coupon_title)).setText(object.getJSONObject("cp_info").getString("Cp_name"));
                        ((TextViewR)dialog.findViewById(R.id.dialog_coupon_range)).setText(object.getJSONObject("cp_info").getString("CP_sDate")+"~"+object.getJSONObject("cp_info").getString("Cp_eDate"));
                        // Course names are joined with line breaks and no trailing break. For
                        // example, two courses A and B give "A\nB". An empty list leaves the text
                        // empty.
                        JSONArray array  = object.getJSONArray("course_list");
                        String courseNames = "";
                        for(int i=0; i<array.length(); i++){
                            courseNames += array.getJSONObject(i).getString("nm");
                            if(i < array.length() - 1){
                                courseNames += "\n";
                            }
                        }
                        ((TextViewR)dialog.findViewById(R.id.dialog_coupon_desc)).setText(courseNames);
                    }catch (Exception e ){
                        e.printStackTrace();
                    }
                    ((ButtonEB)dialog.findViewById(R.id.coupon_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    ((ButtonEB)dialog.findViewById(R.id.coupon_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The coupon number kept from the entry dialog is sent with the
                            // signed-in user's id. S.user is read without a null check here, since
                            // the coupon button already required a user.
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("cp_num", cp_num);
                            hashMap.put("userId", S.user.getUserId());
                            new couponTask(S.getUrl("app_cp_register"), hashMap).execute();
                            dialog.dismiss();
                        }
                    });
                    // The details dialog cannot be dismissed by back or outside touch, so the user
                    // must explicitly cancel or confirm.
                    dialog.setCancelable(false);
                    dialog.show();
                }else {
                    Toast.makeText(getActivity(), object.getString("Error_msg"), Toast.LENGTH_SHORT).show();
                    mCoupon.performClick();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            progress.dismiss();
        }
    }
}
