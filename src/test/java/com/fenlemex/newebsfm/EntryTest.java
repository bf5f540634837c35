/*
 * Drives the app's entry screens under Robolectric through Host and checks what a person would see
 * (dialog texts, toasts, field contents, the screen reached) together with what StubServer and
 * S.user hold afterwards. Each test builds its own Host, usually through toLogin, and tearDown
 * closes it so screens, the player's service and the server don't carry into the next test. S.user
 * and the Kakao and Facebook sessions are static, so both setUp and tearDown clear them; a sign-in
 * left over from one test would otherwise send the next launch straight to the main screen. The
 * helpers wait with host.until rather than a fixed pause because server answers and screen changes
 * come from background work.
 */
package com.fenlemex.newebsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.facebook.login.LoginManager;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.kakao.auth.Session;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1-7: the entry gate and version check, sign-in at launch, e-mail sign-in, find ID and reset
 * password, sign-up and the terms texts, Kakao and Facebook sign-in, going on as a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    /**
     * The Host of the running test; it stays null when a test fails before building one, which is
     * why tearDown checks it.
     */
    private Host host;

    @Before
    public void setUp() {
        S.user = null;
        Session.getCurrentSession().close();
        LoginManager.getInstance().logOut();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.close();
        }
        Session.getCurrentSession().close();
        LoginManager.getInstance().logOut();
        S.user = null;
    }

    /** The app from its start to the login screen. */
    private void toLogin() throws Exception {
        // The Host constructor has already built PermissionActivity and settled, so only the
        // gate's confirm remains; the login screen appears after the version check's server
        // answer, hence the wait.
        host = new Host();
        host.click("확인");
        host.until(() -> host.current() instanceof LoginActivity);
    }

    /** A member signed up through the server's sign-up endpoint. */
    private void member(String email, String passwd, String name, String phone) {
        // Goes through the app's own WebRequest to the sign-up endpoint, so the account exists on
        // the server before the UI signs in; join_route is the value the e-mail test later reads
        // back from S.user.
        HashMap<String, String> p = new HashMap<>();
        p.put("userId", email);
        p.put("passwd", passwd);
        p.put("userName", name);
        p.put("mobile_no", phone);
        p.put("join_route", "dong-a");
        // A failed insert, such as an address already taken, stops the test here rather than at a
        // later, less clear step.
        assertTrue(new WebRequest().makeWebServiceCall(S.getUrl("app_member_insert"), 2, p).contains("SUCCESS"));
    }

    private void signIn(String email, String passwd) throws Exception {
        // From the login screen the e-mail form must be opened first; after a failed try the test
        // is already on SignInActivity and types over the fields directly.
        if (host.current() instanceof LoginActivity) {
            host.click("이메일 로그인");
        }
        host.type("signin_email", email).type("signin_pwd", passwd).click("로그인");
    }

    private void toast(String text) throws Exception {
        // Matches the whole toast text, and reset makes the next call wait for a new toast. In
        // wrongPasswordOrEmptyFieldsStayOnSignIn the same message is expected twice; without the
        // reset the second wait would pass on the first toast.
        host.until(() -> ShadowToast.getTextOfLatestToast() != null && text.equals(ShadowToast.getTextOfLatestToast().toString()));
        ShadowToast.reset();
    }

    private String dialogText() throws Exception {
        // The dialog's views are inflated after it shows, so the wait covers both the dialog and
        // its dialog_edit field; text() then finds that field in the dialog before the screen.
        host.until(() -> host.dialog() != null && host.dialog().findViewById(R.id.dialog_edit) != null);
        return host.text("dialog_edit");
    }

    private void toMain() throws Exception {
        host.until(() -> host.current() instanceof MainActivity);
    }

    // job 1

    @Test
    public void gateAsksForPermissionsThenOpensLogin() throws Exception {
        // Passing the gate with grantPermissions left true makes Host grant every permission asked
        // for, so the check reads PERMISSION_GRANTED, which is 0.
        toLogin();
        assertEquals(0, host.app.checkCallingOrSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    @Test
    public void otherServerVersionAsksForUpdate() throws Exception {
        host = new Host();
        // The version is set before the confirm click because the gate reads it from the server
        // only then; with "n" the dialog offers a later button and the app goes on to login.
        host.server.setVersion("google", "2.3.0", "n");
        host.click("확인");
        assertEquals("업데이트된 버전이 있습니다.\n설치하시겠습니까?", dialogText());
        host.click("다음에하기");
        host.until(() -> host.current() instanceof LoginActivity);

        // With "Y" the dialog has no cancel button, and its update button leaves the app: Host
        // records the market intent in outside and then throws AppClosed once the last screen has
        // finished.
        host.server.setVersion("google", "2.3.0", "Y");
        host.restart().click("확인");
        assertEquals("최신버전이 출시되었습니다.\n업데이트후 이용하시기 바랍니다.", dialogText());
        assertNull(host.dialog().findViewById(R.id.dialog_cancel));
        assertThrows(Host.AppClosed.class, () -> host.click("업데이트"));
        assertEquals("market://details?id=com.fenlemex.newebsfm", host.outside.getDataString());
    }

    @Test
    public void deniedPermissionClosesTheApp() throws Exception {
        host = new Host();
        // Set before the click, so Host answers the gate's request with PERMISSION_DENIED for
        // every permission and the gate closes its only screen.
        host.grantPermissions = false;
        assertThrows(Host.AppClosed.class, () -> host.click("확인"));
        assertEquals("권한 허용이 필수로 필요합니다!", ShadowToast.getTextOfLatestToast().toString());
    }

    // jobs 2, 3

    @Test
    public void emailSignInRemembersEmailAndSignsInAtLaunch() throws Exception {
        toLogin();
        member("hong@test.kr", "abc123", "홍길동", "01012345678");
        // The save-e-mail box is ticked on the e-mail form; signIn then skips opening the form
        // because the current screen is no longer LoginActivity.
        host.click("이메일 로그인").click("이메일 저장");
        signIn("hong@test.kr", "abc123");
        toMain();
        assertEquals("hong@test.kr", S.user.userId);
        assertEquals("dong-a", S.user.join_route);

        // Clearing S.user before the restart shows that the launch signs in again from saved data
        // rather than keeping the user held in memory.
        S.user = null;
        host.restart().click("확인");
        toMain();
        assertEquals("홍길동", S.user.userName);

        // Back on the login screen, the e-mail form comes up already filled with the saved
        // address.
        host.click("main_menu_login");
        host.until(() -> host.current() instanceof LoginActivity);
        host.click("이메일 로그인");
        assertEquals("hong@test.kr", host.text("signin_email"));
    }

    @Test
    public void offlineLaunchGoesStraightToMain() throws Exception {
        toLogin();
        member("hong@test.kr", "abc123", "홍길동", "01012345678");
        signIn("hong@test.kr", "abc123");
        toMain();

        host.restart();
        // The network is removed after restart but before the confirm click, so the gate sees no
        // active connection when it decides where to go.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.click("확인");
        toMain();
        // The extra second gives any delayed second sign-in time to open another main screen;
        // finishing this one must then leave no screen at all, which Host reports as AppClosed.
        host.settle(1000);
        host.current().finish();
        assertThrows(Host.AppClosed.class, () -> host.settle(100)); // no second sign-in opened another main screen
    }

    @Test
    public void wrongPasswordOrEmptyFieldsStayOnSignIn() throws Exception {
        toLogin();
        member("hong@test.kr", "abc123", "홍길동", "01012345678");
        signIn("hong@test.kr", "wrong1");
        toast("아이디 또는 비밀번호가 일치하지 않습니다.");
        // Empty fields get the same message as a wrong password, and nothing is saved under
        // userId.
        signIn("", "");
        toast("아이디 또는 비밀번호가 일치하지 않습니다.");
        host.current(SignInActivity.class);
        assertEquals("", new TinyDB(host.app).getString("userId"));
    }

    // job 4

    @Test
    public void findIdResetPasswordAndSupportMail() throws Exception {
        toLogin();
        member("hong@test.kr", "abc123", "홍길동", "01012345678");
        host.click("이메일 로그인").click("아이디 찾기");
        // performClick is called on the view directly instead of through host.click because click
        // settles, and Host's step would take the started chooser off the queue before it can be
        // peeked; the chooser's EXTRA_INTENT carries the mail intent.
        host.view("findemail_service").performClick();
        Intent mail = shadowOf(host.current()).peekNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@shopa.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The ID is found from name and phone; confirming the result dialog puts that ID into the
        // sign-in e-mail field.
        host.type("findemail_name", "홍길동").type("findemail_phone", "01012345678").click("확인");
        assertEquals("사용하시는 아이디는 'hong@test.kr' 입니다.", dialogText());
        host.click("dialog_confirm");
        assertEquals("hong@test.kr", host.text("signin_email"));

        host.click("비밀번호 찾기").type("findpwd_id", "hong@test.kr").click("확인");
        toast("고객님의 이메일 주소로 임시 비밀번호가 전송되었습니다.");
        // The temporary password is read from StubServer's stored member, so signing in with it
        // shows the server really changed the password.
        String temporary = host.server.member("hong@test.kr").get("passwd").getAsString();
        signIn("hong@test.kr", temporary);
        toMain();
    }

    @Test
    public void findIdAndResetPasswordCheckTheirFields() throws Exception {
        toLogin();
        // The find-ID checks run in a fixed order (name, then phone, then an unknown member), each
        // shown as a toast until the fields are corrected.
        host.click("이메일 로그인").click("아이디 찾기").click("확인");
        toast("이름을 입력해주세요.");
        host.type("findemail_name", "홍길동").click("확인");
        toast("휴대폰 번호를 입력해주세요.");
        host.type("findemail_phone", "01000000000").click("확인");
        toast("입력하신 정보가 없습니다. 다시 확인해주세요.");

        host.click("비밀번호 찾기").click("확인");
        toast("메일주소를 입력해주세요.");
        host.type("findpwd_id", "nobody@test.kr").click("확인");
        toast("입력하신 정보가 없습니다. 다시 확인해주세요.");
    }

    // job 5

    @Test
    public void emailSignUp() throws Exception {
        toLogin();
        host.click("회원가입");
        // Agreeing to all terms ticks every consent box; the server then holds the password and
        // phone exactly as typed.
        host.type("signup_name", "홍길동").type("signup_phone", "01012345678").type("signup_email", "hong@test.kr")
                .type("signup_pwd", "abc123").type("signup_pwd_confirm", "abc123").click("전체 동의").click("가입하기");
        toast("회원가입에 성공하였습니다.");
        host.until(() -> host.current() instanceof LoginActivity);
        assertEquals("abc123", host.server.member("hong@test.kr").get("passwd").getAsString());
        assertEquals("01012345678", host.server.member("hong@test.kr").get("mobile_no").getAsString());
    }

    @Test
    public void signUpChecksFieldsAndConsents() throws Exception {
        toLogin();
        member("hong@test.kr", "abc123", "홍길동", "01012345678");
        // Sign-up reports one problem at a time in this order: missing name, malformed address,
        // password without both letters and digits, mismatched confirmation, missing age consent,
        // and finally the already registered address from member() above. The agree-all click
        // followed by unticking signup_check_adult shows that the age consent is checked on its
        // own.
        host.click("회원가입").click("가입하기");
        toast("이름을 입력해주세요");
        host.type("signup_name", "김철수").type("signup_email", "kim@").click("가입하기");
        toast("메일주소를 정확하게 입력해주세요.");
        host.type("signup_email", "hong@test.kr").type("signup_pwd", "abcdef").type("signup_pwd_confirm", "abcdef").click("가입하기");
        toast("비밀번호 형식이 맞지않습니다.\n※ 6자 이상의 영문+숫자 조합");
        host.type("signup_pwd", "abc123").type("signup_pwd_confirm", "abc124").click("가입하기");
        toast("비밀번호가 일치하지 않습니다. 비밀번호를 동일하게 입력하세요.");
        host.type("signup_pwd_confirm", "abc123").click("전체 동의").click("signup_check_adult").click("가입하기");
        toast("만 14세 이상 사용자 여부를 동의해주세요.");
        host.click("signup_check_adult").click("가입하기");
        toast("이미 가입된 이메일입니다.");
        host.current(SignUpActivity.class);
    }

    @Test
    public void termsAndPrivacyTexts() throws Exception {
        toLogin();
        host.click("login_terms");
        // The terms text loads after the screen opens, so the wait is on the start of the text
        // rather than on the screen.
        host.until(() -> host.text("termsprivacy_desc").startsWith("제1조 (목적)"));
        assertEquals("이용약관", host.text("termsprivacy_title"));
        host.click("뒤로").click("login_privacy");
        host.until(() -> host.text("termsprivacy_desc").startsWith("개인정보 수집 및 이용 동의"));
        // The privacy screen is also reached from sign-up, through the privacy view dialog's
        // second list entry.
        host.click("뒤로").click("회원가입").click("signup_privacy_view").click("dialog_privacy_list2");
        host.until(() -> host.current() instanceof TermsPrivacyActivity && host.text("termsprivacy_desc").startsWith("개인정보 처리방침"));
        assertEquals("개인정보 처리방침", host.text("termsprivacy_title"));
    }

    // job 6 (and job 2 for the SNS accounts)

    @Test
    public void kakaoSignInSignsUpNewAccountThenSignsIn() throws Exception {
        toLogin();
        // The Kakao account is set before the click; an account unknown to the server gets a toast
        // and a sign-up screen filled from the account, with the password fields hidden.
        Session.setTestAccount(77L, "kim@kakao.kr", "김카카오");
        host.click("카카오 로그인");
        toast("서비스를 이용하시려면 추가정보가 필요합니다.");
        host.until(() -> host.current() instanceof SignUpActivity);
        assertEquals("김카카오", host.text("signup_name"));
        assertEquals("kim@kakao.kr", host.text("signup_email"));
        assertEquals(View.GONE, host.view("signup_pwd_layout").getVisibility());
        host.type("signup_phone", "01055556666").click("전체 동의").click("가입하기");
        host.until(() -> host.current() instanceof LoginActivity);
        // The Kakao account id 77 is what the server stores as tokenId for the new member.
        assertEquals("77", host.server.member("kim@kakao.kr").get("tokenId").getAsString());

        // Once the member exists, the same Kakao click signs straight in, and the later restart
        // signs in at launch with join_route kakao.
        host.click("카카오 로그인");
        toMain();
        assertEquals("kakao", S.user.join_route);
        S.user = null;
        host.restart().click("확인");
        toMain();
        assertEquals("kim@kakao.kr", S.user.userId);
    }

    @Test
    public void facebookSignInSignsUpNewAccountThenSignsIn() throws Exception {
        toLogin();
        // As with Kakao, an unknown Facebook account is sent to a prefilled sign-up, and after
        // sign-up the same account signs in with join_route facebook.
        LoginManager.setTestAccount("fb501", "lee@fb.kr", "이페북");
        host.click("페이스북 로그인");
        host.until(() -> host.current() instanceof SignUpActivity);
        assertEquals("이페북", host.text("signup_name"));
        host.type("signup_phone", "01077778888").click("전체 동의").click("가입하기");
        host.until(() -> host.current() instanceof LoginActivity);

        LoginManager.setTestAccount("fb501", "lee@fb.kr", "이페북");
        host.click("페이스북 로그인");
        toMain();
        assertEquals("facebook", S.user.join_route);
        S.user = null;
        host.restart().click("확인");
        toMain();
        assertEquals("lee@fb.kr", S.user.userId);
    }

    @Test
    public void leavingSnsSignUpSignsOut() throws Exception {
        toLogin();
        Session.setTestAccount(78L, "park@kakao.kr", "박카카오");
        host.click("카카오 로그인");
        host.until(() -> host.current() instanceof SignUpActivity);
        // Leaving the SNS sign-up by its back button returns to login; a second Kakao click then
        // stays on LoginActivity, and the server never gets a member for the account.
        host.click("뒤로");
        host.until(() -> host.current() instanceof LoginActivity);
        host.click("카카오 로그인").settle(500);
        host.current(LoginActivity.class);
        assertNull(host.server.member("park@kakao.kr"));
    }

    // job 7

    @Test
    public void guestGoesOnWithoutSignIn() throws Exception {
        toLogin();
        // Browsing as a guest reaches the main screen with S.user still null.
        host.click("로그인 없이 둘러보기");
        toMain();
        assertNull(S.user);
    }
}
