/*
 * Runs the login screen. On create it restores a User saved in TinyDB and, if the device is
 * online, logs in again without user input according to the user's join route: a Kakao session
 * reopen, the stored Facebook id, or the stored userId and passwd. If the device is offline it
 * goes straight to MainActivity. Manual logins go through the Facebook and Kakao SDK buttons,
 * whose callbacks fill the shared token, name, email and route fields, resolve a device name, and
 * post a map of fields to a URL from S.getUrl in one of two AsyncTasks. On success those tasks
 * store the returned User in S.user and TinyDB and open MainActivity. An EventBus FinishEvent
 * received while the screen is started closes it.
 */
package com.fenlemex.newebsfm;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.User;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.TextViewR;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.jaredrummler.android.device.DeviceName;
import com.kakao.auth.AccessTokenCallback;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.auth.authorization.accesstoken.AccessToken;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.UserAccount;
import com.kakao.util.exception.KakaoException;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Persistent store. The keys used here are user (a User object), facebookToken, userId and
     * passwd.
     */
    private TinyDB tinyDB ;

    private LoginButton facebook;
    /**
     * Gets Facebook login results only because onActivityResult forwards them to it. It is created
     * in FindViews, before any Facebook login can return.
     */
    private CallbackManager callbackManager;

    private com.kakao.usermgmt.LoginButton kakao;

    private TextViewR mTerms, mPrivacy;

    /**
     * Spinner used by SNSLogin. It is built in onCreate, before any task can run, and dismissed in
     * onDestroy. loginTask builds its own separate spinner.
     */
    private KProgressHUD progress;

    /**
     * Set by the Facebook callback, by requestMe, or from the saved user. SNSLogin.onPostExecute
     * reads them to decide on a Facebook logout and to prefill SignUpActivity.
     */
    private String token, route, name, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);


        tinyDB = new TinyDB(this);

        // Only built here, not shown. SNSLogin.onPreExecute shows it. setCancellable(false) stops
        // the user from dismissing it while a request runs.
        progress = KProgressHUD.create(LoginActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Please wait")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);



        /*- 카카오 세션 콜백 -*/
        sessionCallback = new ISessionCallback() {
            // Runs when a Kakao session opens, either from checkAndImplicitOpen for a saved kakao
            // user or after the Kakao button flow. requestMe then fetches the profile and
            // continues the login.
            @Override
            public void onSessionOpened() {

                S.Log("Session Opend ...");
                requestMe(); // 유저의 정보를 받아오는 함수
            }

            // Only logs. No server request follows, and the screen stays up.
            @Override
            public void onSessionOpenFailed(KakaoException e) {
                S.Log("Session Failed ... " + e.getErrorType());
            }
        };
        // 세션 콜백 붙이기
        Session.getCurrentSession().addCallback(sessionCallback);


        // Auto-login runs only when a User was saved by an earlier successful login. Otherwise the
        // screen waits for a button press.
        if (tinyDB.getObject("user", User.class) != null) {

            S.user = tinyDB.getObject("user", User.class);

            // A saved user without userId or join_route is treated like no saved user, and control
            // falls through to FindViews.
            if (null != S.user && null != S.user.userId && null != S.user.join_route){

                S.Log("" + S.user.userId + " / " + S.user.mobile_no + " / " + S.user.join_route);



                // When offline, the cached S.user is used as is and MainActivity opens without a
                // server check. The early return also skips FindViews, because Test finishes this
                // activity.
                if (!S.isNetwork(LoginActivity.this))
                {
                    Test(null);
                    return;
                }



                // join_route is compared without regard to case. For kakao, the current Kakao
                // session is asked to reopen, and if it opens, onSessionOpened runs requestMe.
                if (S.user.getJoin_route().equalsIgnoreCase("kakao")) {
                    Session.getCurrentSession().checkAndImplicitOpen();
                }
                else if (S.user.getJoin_route().equalsIgnoreCase("facebook")) {

                    // The Facebook user id saved by the Facebook onSuccess callback is reused as
                    // tokenId. name, email and route are copied from the saved user so that
                    // SNSLogin can prefill SignUpActivity if the server answers fail. Note that
                    // email takes the saved userId.
                    token = tinyDB.getString("facebookToken");
                    name = S.user.getUserName();
                    email = S.user.getUserId();
                    route = S.user.getJoin_route();

                    // DeviceName resolves the device's market name asynchronously, so the server
                    // request is built and sent only inside onFinished.
                    DeviceName.with(this).request(new DeviceName.Callback() {
                        @Override public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                            S.Log(info.marketName + " / " + info.model);



                            if (error != null)
                            {
                                S.Log("login device name error none ... ");
                            }
                            else
                            {
                                S.Log("login device name error ... ");
                            }

                            // ANDROID_ID is sent as deviceInfo, which identifies this device to
                            // the server.
                            String deviceInfo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                            HashMap<String, String> hash = new HashMap<>();
                            hash.put("tokenId", token);
                            hash.put("deviceInfo", deviceInfo);



                            // Falls back to Build.MODEL when no market name is known. For example,
                            // a marketName of null or "" sends the raw model string as
                            // userPhoneName.
                            if (null != info.marketName && !info.marketName.equals(""))
                            {
                                hash.put("userPhoneName", info.marketName);
                            }
                            else {
                                hash.put("userPhoneName", Build.MODEL);
                            }


                            // 페이스북 자동 로그인 할 때
                            SNSLogin login = new SNSLogin(S.getUrl("sns_member_login_proc"), hash);
                            // execute runs doInBackground off the main thread, and onPostExecute
                            // then handles the server reply on the main thread.
                            login.execute();
                        }
                    });
                }
                else {

                    /* 일반 로그인 할 때 */
                    DeviceName.with(this).request(new DeviceName.Callback() {
                        @Override public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                            S.Log(info.marketName + " / " + info.model);



                            // Any route other than kakao or facebook resends the userId and passwd
                            // kept in TinyDB to app_member_login_proc.
                            String deviceInfo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                            HashMap<String, String> hash = new HashMap<String, String>();
                            hash.put("userId", tinyDB.getString("userId"));
                            hash.put("passwd", tinyDB.getString("passwd"));
                            hash.put("deviceInfo", deviceInfo);


                            if (null != info.marketName && !info.marketName.equals(""))
                            {
                                hash.put("userPhoneName", info.marketName);
                            }
                            else {
                                hash.put("userPhoneName", Build.MODEL);
                            }



                            // This reply is handled by loginTask, not SNSLogin. loginTask shows
                            // its own spinner and treats del member as a separate case.
                            loginTask login = new loginTask(S.getUrl("app_member_login_proc"), hash);
                            login.execute();
                        }
                    });



                }
            }


        }



        // Wires up the views even while an auto-login request is still pending, so the buttons
        // stay usable.
        FindViews();
    }

    /**
     * Closes this screen when any component posts S.FinishEvent. ThreadMode.MAIN delivers the
     * event on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(S.FinishEvent event) {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so this screen does not receive a
        // FinishEvent posted while it is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Must run after setContentView. callbackManager is created here, and onActivityResult relies
     * on it for Facebook results.
     */
    private void FindViews() {

        mTerms = (TextViewR) findViewById(R.id.login_terms);
        mPrivacy = (TextViewR) findViewById(R.id.login_privacy);

        // OR-ing in UNDERLINE_TEXT_FLAG underlines the link text while keeping the existing paint
        // flags.
        mTerms.setPaintFlags(mTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mPrivacy.setPaintFlags(mPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        mTerms.setOnClickListener(listener);
        mPrivacy.setOnClickListener(listener);


        facebook = (LoginButton) findViewById(R.id.login_facebook);
        // These permissions are requested at Facebook login. Granting email is what lets the email
        // field be filled later.
        facebook.setReadPermissions(Arrays.asList(new String[] {"public_profile", "email", "user_birthday", "user_friends"}));
        callbackManager = CallbackManager.Factory.create();
        facebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {

                S.Log("login Success " + result.getAccessToken().getUserId());

                // The Facebook user id, not the access token string, becomes token. It is kept in
                // memory and also saved under facebookToken for later automatic logins.
                token = String.valueOf(result.getAccessToken().getUserId());
                tinyDB.putString("facebookToken", String.valueOf(result.getAccessToken().getUserId()));


                // The me request runs asynchronously with the fields set below. The server login
                // starts only in onCompleted.
                GraphRequest request = GraphRequest.newMeRequest(
                        result.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.i("LoginActivity", response.toString());

                                // Repackages the Graph JSON into a Bundle that holds only the keys
                                // present in the response.
                                Bundle bFacebookData = getFacebookData(object);

                                try {
                                    S.Log(bFacebookData.getString("idFacebook"));
                                    S.Log(bFacebookData.getString("email"));
                                    S.Log(bFacebookData.getString("first_name"));
                                    S.Log(bFacebookData.getString("last_name"));

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The name is last name then first name with no separator. For
                                // example, last_name Kim and first_name Minsu give KimMinsu. A
                                // missing part becomes the text null, because Bundle.getString
                                // returns null for absent keys.
                                name = bFacebookData.getString("last_name") + bFacebookData.getString("first_name");
                                // email stays null if the profile has none, and SNSLogin then
                                // leaves the email extra out.
                                email = bFacebookData.getString("email");

                                route = "facebook";


                                DeviceName.with(LoginActivity.this).request(new DeviceName.Callback() {
                                    @Override public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                                        S.Log(info.marketName + " / " + info.model);



                                        if (error != null)
                                        {
                                            S.Log("login device name error none ... ");
                                        }
                                        else
                                        {
                                            S.Log("login device name error ... ");
                                        }

                                        // Same device lookup and request body as the automatic
                                        // Facebook login, so both paths send identical fields.
                                        String deviceInfo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                                        HashMap<String, String> hash = new HashMap<>();
                                        hash.put("tokenId", String.valueOf(token));
                                        hash.put("deviceInfo", deviceInfo);



                                        if (null != info.marketName && !info.marketName.equals(""))
                                        {
                                            hash.put("userPhoneName", info.marketName);
                                        }
                                        else {
                                            hash.put("userPhoneName", Build.MODEL);
                                        }



                                        // 페이스북 로그인 할 때
                                        SNSLogin login = new SNSLogin(S.getUrl("sns_member_login_proc"), hash);
                                        login.execute();
                                    }
                                });
                            }
                        });
                // The fields parameter limits which profile fields the Graph response contains. It
                // is set before executeAsync so the request carries it.
                Bundle parameters = new Bundle();
                String fields = "id, first_name, last_name, email, gender, birthday, location";
                parameters.putString("fields", fields);


                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                // Cancel and error only log, which leaves the user on this screen.
                S.Log("login cancel ");
            }

            @Override
            public void onError(FacebookException error) {
                S.Log("login error.. " + error.toString());
            }
        });

        // The Kakao SDK button is clicked programmatically by Kakao(). Its result comes back
        // through sessionCallback.
        kakao = (com.kakao.usermgmt.LoginButton) findViewById(R.id.login_kakao);
    }

    /**
     * Handles the terms and privacy links. Both open TermsPrivacyActivity with a type extra: 0 for
     * the terms link and 3 for the privacy link.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Without network, a toast is shown and nothing opens.
            if (!S.isNetwork(LoginActivity.this))
            {
                Toast.makeText(LoginActivity.this, "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent _intent = new Intent(LoginActivity.this, TermsPrivacyActivity.class);



            switch (view.getId())
            {
                case R.id.login_terms:

                    _intent.putExtra("type", 0);
                    startActivity(_intent);
                    // overridePendingTransition(0, 0) turns off the transition animation between
                    // screens.
                    overridePendingTransition(0, 0);

                    break;

                case R.id.login_privacy:

                    _intent.putExtra("type", 3);
                    startActivity(_intent);
                    overridePendingTransition(0, 0);

                    break;

                default:
                    break;
            }
        }
    };





    /**
     * Kept as a field so that onDestroy removes the same instance that onCreate registered.
     */
    private ISessionCallback sessionCallback;
    /**
     * Asks Kakao for the nickname, profile image and account email. Like the Facebook path, it
     * then resolves the device name and posts the Kakao user id as tokenId to
     * sns_member_login_proc.
     */
    private void requestMe() { // 유저의 정보를 받아오는 함수
        List<String> keys = new ArrayList<>();
        keys.add("properties.nickname");
        keys.add("properties.profile_image");
        keys.add("kakao_account.email");

        UserManagement.getInstance().me(keys, new MeV2ResponseCallback() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                // Failure only logs, and no server login follows.
                S.Log("failed to get user info. msg=" + errorResult);
            }

            // Nothing happens if the session closes during the request.
            @Override
            public void onSessionClosed(ErrorResult errorResult) {
            }

            @Override
            public void onSuccess(final MeV2Response response) {
                try {

                    S.Log(String.valueOf(response.getId()));
                    S.Log(String.valueOf(response.getNickname()));

                    // The numeric Kakao id becomes the token as text. For example, id 12345
                    // becomes "12345".
                    token = String.valueOf(response.getId());

                    name = response.getNickname();
                    // Any exception in this block, such as a missing Kakao account, is caught
                    // below and ends the login with only a stack trace.
                    email = response.getKakaoAccount().getEmail();

                    route = "kakao";


                    DeviceName.with(LoginActivity.this).request(new DeviceName.Callback() {
                        @Override public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                            S.Log(info.marketName + " / " + info.model);



                            if (error != null)
                            {
                                S.Log("login device name error none ... ");
                            }
                            else
                            {
                                S.Log("login device name error ... ");
                            }

                            String deviceInfo = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                            HashMap<String, String> hash = new HashMap<String, String>();
                            // tokenId is read again from the final response rather than from the
                            // shared token field.
                            hash.put("tokenId", String.valueOf(response.getId()));
                            hash.put("deviceInfo", deviceInfo);



                            if (null != info.marketName && !info.marketName.equals(""))
                            {
                                hash.put("userPhoneName", info.marketName);
                            }
                            else {
                                hash.put("userPhoneName", Build.MODEL);
                            }



                            // 카카오 로그인 할 때
                            SNSLogin login = new SNSLogin(S.getUrl("sns_member_login_proc"), hash);
                            login.execute();
                        }
                    });

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }

        });
    }
    private void handleScopeError(UserAccount userAccount) {
        ArrayList<String> requiredScopes = new ArrayList<>();
        if (userAccount.needsScopeAccountEmail()) {
            requiredScopes.add("account_email");
        }
        Session.getCurrentSession().updateScopes(this, requiredScopes, new AccessTokenCallback() {
            @Override
            public void onAccessTokenReceived(AccessToken accessToken) {
            }

            @Override
            public void onAccessTokenFailure(ErrorResult errorResult) {

            }
        });
    }





    /**
     * Adds a profile picture URL built from the id, plus each optional field only if its key
     * exists. It returns null when id is absent, when a JSON read fails, or when the URL is
     * malformed.
     */
    private Bundle getFacebookData(JSONObject object) {

        try {

            Bundle bundle = new Bundle();

            String id = object.getString("id");


            try {
                // The picture URL requests a 200 by 150 pixel image for this id.
                URL profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?width=200&height=150");
                Log.i("profile_pic", profile_pic + "");
                bundle.putString("profile_pic", profile_pic.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            bundle.putString("idFacebook", id);
            if (object.has("first_name"))
                bundle.putString("first_name", object.getString("first_name"));
            if (object.has("last_name"))
                bundle.putString("last_name", object.getString("last_name"));
            if (object.has("email"))
                bundle.putString("email", object.getString("email"));
            if (object.has("gender"))
                bundle.putString("gender", object.getString("gender"));
            // location is a nested object, and only its name string is kept.
            if (object.has("location"))
                bundle.putString("location", object.getJSONObject("location").getString("name"));



            return bundle;
        }
        catch(JSONException e) {
        }
        // Reached only after a JSONException, which is swallowed here.
        return null;
    }





    @Override
    protected void onDestroy() {
        // Dismisses the shared spinner before the activity goes away. The Kakao callback is
        // removed so it no longer points at this destroyed activity.
        progress.dismiss();

        // 세션 연결 콜백 삭제
        Session.getCurrentSession().removeCallback(sessionCallback);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kakao sees every activity result first. If it consumes the result, neither Facebook nor
        // super sees it. Otherwise callbackManager passes it to the Facebook callback registered
        // in FindViews.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }






    /**
     * Layout click handler. After a network check it clicks the SDK button, so all login logic
     * stays in the Facebook callback.
     */
    public void Facebook(View view) {

        if (!S.isNetwork(LoginActivity.this))
        {
            Toast.makeText(LoginActivity.this, "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
            return;
        }

        facebook.performClick();
    }

    /**
     * Same pattern for Kakao: the session result arrives through sessionCallback and requestMe.
     */
    public void Kakao(View view) {

        if (!S.isNetwork(LoginActivity.this))
        {
            Toast.makeText(LoginActivity.this, "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
            return;
        }

        kakao.performClick();
    }

    public void Email(View view) {

        if (!S.isNetwork(LoginActivity.this))
        {
            Toast.makeText(LoginActivity.this, "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
            return;
        }

        // Opens SignInActivity and then finishes this screen, so Back does not return here.
        startActivity(new Intent(LoginActivity.this, SignInActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Unlike the other handlers, this one has no network check. It passes the route extra dong-a
     * as is, while SNS signups pass facebook or kakao.
     */
    public void SignUp(View view) {

        Intent _intent = new Intent(LoginActivity.this, SignUpActivity.class);

        /*
        동아로그인 변수
         */
        _intent.putExtra("route", "dong-a");

        startActivity(_intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Opens MainActivity with no server check. The offline auto-login path calls it with a null
     * view.
     */
    public void Test(View view) {

        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }


    /**
     * Posts the SNS fields and acts on the reply's status. success saves the user and opens
     * MainActivity. fail opens SignUpActivity with the collected data. not email auth and any
     * other status show a toast. Every non-success answer logs out of Facebook when route is
     * facebook, so the next button press starts a fresh Facebook login.
     */
    private class SNSLogin extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> hashMap = new HashMap<>();

        SNSLogin(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Uses the activity's shared spinner built in onCreate.
            progress.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try
            {
                // A reply that is not JSON throws into the catch below, which only dismisses the
                // spinner and prints the stack trace, so the user sees no message.
                JSONObject object = new JSONObject(s);

                if (object.getString("status").equalsIgnoreCase("success")){

                    /*- 회원 정보 저장 -*/
                    User mUser = new User();

                    // Each getString throws if its key is missing, so a success reply missing any
                    // of these fields ends in the catch with nothing saved.
                    mUser.setUserIdx(object.getString("userIdx"));
                    mUser.setUserId(object.getString("userId"));
                    mUser.setUserName(object.getString("userName"));
                    mUser.setJoin_route(object.getString("join_route"));
                    mUser.setMobile_no(object.getString("mobile_no"));
                    mUser.setRegdate(object.getString("regdate"));

                    S.user = mUser;
                    // Saved under user so that the next onCreate can log in automatically.
                    tinyDB.putObject("user", mUser);


                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            progress.dismiss();
                        }
                    });
                    thread.start();





                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // finish removes this screen from the back stack, so Back from MainActivity
                    // does not return to login.
                    finish();
                    overridePendingTransition(0, 0);


                }
                else if (object.getString("status").equalsIgnoreCase("fail")){

                    Toast.makeText(LoginActivity.this, "서비스를 이용하시려면 추가정보가 필요합니다.", Toast.LENGTH_SHORT).show();



                    if (route.equalsIgnoreCase("facebook")){
                        LoginManager.getInstance().logOut();
                    }




                    // Prefills SignUpActivity with the SNS token, name, optional email and route.
                    // This activity stays open beneath it.
                    Intent _intent = new Intent(LoginActivity.this, SignUpActivity.class);


                    /*
                    SNS 로그인 변수
                     */
                    _intent.putExtra("token", token);
                    _intent.putExtra("name", name);

                    if (null != email)
                    {
                        _intent.putExtra("email", email);
                    }


                    _intent.putExtra("route", route);

                    startActivity(_intent);
                    overridePendingTransition(0, 0);


                }

                else if (object.getString("status").equalsIgnoreCase("not email auth")){

                    Toast.makeText(LoginActivity.this, "이메일 인증 후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();



                    if (route.equalsIgnoreCase("facebook"))
                    {
                        LoginManager.getInstance().logOut();
                    }

                }

                else {
                    // Any other status shows the server's msg text. A reply with no msg field
                    // falls into the catch.
                    Toast.makeText(LoginActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();

                    if (route.equalsIgnoreCase("facebook"))
                    {
                        LoginManager.getInstance().logOut();
                    }
                }



                // Runs for every status that parsed without an exception.
                progress.dismiss();
            }
            catch (Exception e) {

                progress.dismiss();

                e.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(Void... voids) {

            // A blocking network call made on the background thread. Its String result is passed
            // to onPostExecute.
            return new WebRequest().makeWebServiceCall(url, 2, hashMap);
        }
    }

    /**
     * Sends the stored credentials for email auto-login. Unlike SNSLogin it builds its own
     * spinner, which hides the activity's progress field inside this class.
     */
    private class loginTask extends AsyncTask<Void, Void, String> {

        String url;
        HashMap<String, String> hash = new HashMap<>();
        KProgressHUD progress;

        loginTask(String url, HashMap<String, String> hash) {
            this.url = url;
            this.hash = hash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Built and shown in one chain, then dismissed at the end of onPostExecute.
            progress = KProgressHUD.create(LoginActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try
            {
                JSONObject object = new JSONObject(s);

                if (object.getString("status").equalsIgnoreCase("success")){

                    // Writes userId and passwd back with the values already stored, so the saved
                    // credentials stay as they were.
                    tinyDB.putString("userId", tinyDB.getString("userId"));
                    tinyDB.putString("passwd", tinyDB.getString("passwd"));

                    /*- 회원 정보 저장 -*/
                    User mUser = new User();

                    mUser.setUserIdx(object.getString("userIdx"));
                    mUser.setUserId(object.getString("userId"));
                    mUser.setUserName(object.getString("userName"));
                    mUser.setJoin_route(object.getString("join_route"));
                    mUser.setMobile_no(object.getString("mobile_no"));
                    mUser.setRegdate(object.getString("regdate"));

                    S.user = mUser;
                    tinyDB.putObject("user", mUser);


                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                    overridePendingTransition(0, 0);


                }
                else if (object.getString("status").equalsIgnoreCase("del member")){

                    // A deleted member only sees a toast. The screen stays open so another login
                    // can be chosen.
                    Toast.makeText(LoginActivity.this, "탈퇴된 회원입니다.", Toast.LENGTH_SHORT).show();

                }

                else {
                    Toast.makeText(LoginActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Dismissed whatever the outcome, including after an exception while parsing.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {

            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }
    }
}
