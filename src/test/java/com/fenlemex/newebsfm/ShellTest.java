/*
 * Exercises MainActivity's shell under Robolectric on a fixed 360x640dp xhdpi screen. It covers
 * the toolbar tabs and pager, the drawer and every screen it opens, the notice badge, signing in
 * and out, the double-back exit, the sleep timer, coupons, account editing, help mail, settings,
 * offline behaviour and the bottom player. toMain passes the entry gate as a guest or a new
 * member, and menu opens the drawer and taps an item. top() reads MainActivity's top fragment, and
 * db() reads stored values through TinyDB. Tests that depend on stored preferences or a playlist
 * seed them before toMain, since the app reads them on start.
 */
package com.fenlemex.newebsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.fragments.Coupon;
import com.fenlemex.newebsfm.fragments.EditInfo;
import com.fenlemex.newebsfm.fragments.EditInfoUser;
import com.fenlemex.newebsfm.fragments.FAQ;
import com.fenlemex.newebsfm.fragments.Help;
import com.fenlemex.newebsfm.fragments.How;
import com.fenlemex.newebsfm.fragments.Main;
import com.fenlemex.newebsfm.fragments.Notice;
import com.fenlemex.newebsfm.fragments.Search;
import com.fenlemex.newebsfm.fragments.Setting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 10, 32-34: the main screen, its drawer and the drawer's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShellTest {
    /**
     * The member toMain(true) and the sign-in test create and sign in with; the coupon is
     * registered under this id.
     */
    private static final String USER = "shell@test.kr";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    // the singletons keep an earlier test's context and data

    /** Through the entry gate to the main screen, as a guest or signed in with a new member. */
    private void toMain(boolean signedIn) throws Exception {
        // The first confirm clears the entry dialog; the test goes on once LoginActivity is
        // current with no dialog over it.
        host.click("확인").until(() -> host.dialog() == null && host.current() instanceof LoginActivity);
        if (signedIn) {
            host.call("app_member_insert", "userId", USER, "userName", "홍길동", "passwd", "pw1234", "join_route", "dong-a", "mobile_no", "01012345678");
            host.click("이메일 로그인").type("signin_email", USER).type("signin_pwd", "pw1234").click("로그인");
        } else {
            host.click("로그인 없이 둘러보기");
        }
        // Main is ready when its fragment is on top and no dialog is showing.
        host.until(() -> host.current() instanceof MainActivity && top() instanceof Main && host.dialog() == null);
    }

    /** Opens the drawer from the toolbar and taps one of its items. */
    private void menu(String item) throws Exception {
        // The pauses give the drawer time to open before the item is tapped, and the item's screen
        // time to appear.
        host.click("toolbar_menu").pass(500).click(item).pass(500);
    }

    private Object top() {
        return ((MainActivity) host.current()).getTopFragment();
    }

    private String toast() {
        // String.valueOf turns a missing toast into the text "null", so the assertion fails with a
        // message instead of a NullPointerException.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private ViewPager pager() {
        return (ViewPager) host.view("main_viewpager");
    }

    @Test
    public void mainToolbarTabsAndDrawer() throws Exception {
        toMain(false);
        assertEquals(0, pager().getCurrentItem());
        host.click("My Study");
        assertEquals(1, pager().getCurrentItem());
        pager().beginFakeDrag();
        // A 300px fake drag to the right moves the pager from My Study, page 1, back to the store,
        // page 0.
        pager().fakeDragBy(300);
        pager().endFakeDrag();
        host.settle(200);
        assertEquals("swiped back to the store", 0, pager().getCurrentItem());

        DrawerLayout drawer = ((MainActivity) host.current()).getDrawer();
        host.click("toolbar_menu").pass(500);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, back only closes it and Main stays on top.
        host.back().pass(500);
        assertFalse("back closes the drawer first", drawer.isDrawerVisible(Gravity.START));
        host.click("toolbar_search");
        assertTrue(top() instanceof Search);
        host.back();
        assertTrue(top() instanceof Main);

        // The two arrays run in step: the drawer item at index i must open the screen class at the
        // same index.
        Class<?>[] screens = {Notice.class, How.class, Help.class, Setting.class};
        String[] items = {"main_menu_notice", "main_menu_howto", "main_menu_help", "main_menu_setting"};
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            host.until(() -> host.dialog() == null);
            assertTrue(items[i], screens[i].isInstance(top()));
            // The toolbar's back returns each of these screens to Main.
            host.click("toolbar_back").until(() -> host.dialog() == null);
            assertTrue(top() instanceof Main);
        }
        menu("main_menu_mystudy");
        assertEquals(1, pager().getCurrentItem());
        // My Study shows a notice dialog when it first appears, and it must be confirmed before
        // the next tap.
        host.until(() -> host.dialog() != null).click("dialog_confirm"); // My Study's restore notice
        menu("main_menu_coupon");
        // A guest gets the sign-in toast for coupons, and an empty playlist gives a toast for the
        // player; in both cases Main stays on top.
        assertEquals("로그인 후 이용 가능합니다.", toast());
        menu("main_menu_player");
        assertEquals("재생목록이 없습니다.", toast());
        assertTrue(top() instanceof Main);
    }

    private TinyDB db() {
        // A new TinyDB on each call reads whatever is stored at that moment.
        return new TinyDB(host.app);
    }

    @Test
    public void noticeBadgeAndReadMarks() throws Exception {
        // notices 1 and 2 were seen on an earlier run; notice 3 is new
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("notice_first", true).putBoolean("notice_1", true).putBoolean("notice_2", true).commit();
        toMain(false);
        host.until(() -> host.view("toolbar_badgecount").isShown());
        assertEquals("1", host.text("toolbar_badgecount"));
        assertEquals("1", host.text("main_menu_badgecount"));

        menu("main_menu_notice");
        ExpandableListView list = (ExpandableListView) host.view("notice_list");
        host.until(() -> list.getExpandableListAdapter().getGroupCount() == 3).pass(100);
        assertEquals("4월호 강의가 열렸습니다", host.text("notice_group_title"));
        // Drawing the list is enough to mark notice 3 as read; this is why both badges are hidden
        // after going back.
        assertTrue("drawn titles are marked read", db().getBoolean("notice_3"));
        list.expandGroup(0);
        host.pass(100);
        // Expanding a group shows the notice body in a web view.
        assertTrue(host.view("notice_webview").isShown());

        host.back().until(() -> top() instanceof Main && host.dialog() == null);
        assertFalse(host.view("main_menu_badgecount").isShown());
        assertFalse(host.view("toolbar_badgecount").isShown());
    }

    @Test
    public void signInAndOutFromTheDrawer() throws Exception {
        toMain(false);
        assertEquals("로그인해 주세요", host.text("main_menu_name"));
        host.click("toolbar_menu").pass(500).click("main_menu_login");
        host.until(() -> host.current() instanceof LoginActivity);
        host.call("app_member_insert", "userId", USER, "userName", "홍길동", "passwd", "pw1234", "join_route", "dong-a", "mobile_no", "01012345678");
        host.click("이메일 로그인").type("signin_email", USER).type("signin_pwd", "pw1234").click("로그인");
        host.until(() -> host.current() instanceof MainActivity && host.dialog() == null);
        assertEquals("홍길동 님", host.text("main_menu_name"));
        assertTrue(db().getString("user").contains(USER));

        // While signed in, the drawer's login item signs out: S.user is cleared, the stored user
        // and password are emptied, and the login screen opens.
        host.click("toolbar_menu").pass(500).click("main_menu_login");
        host.until(() -> host.current() instanceof LoginActivity);
        assertNull(S.user);
        assertEquals("", db().getString("user"));
        assertEquals("", db().getString("passwd"));
    }

    @Test
    public void backTwiceExits() throws Exception {
        toMain(false);
        menu("main_menu_setting");
        host.back();
        assertTrue("back first leaves the drawer's screen", top() instanceof Main);
        host.back();
        // The second back only shows the exit toast and leaves the activity running; the third
        // back closes the app, which Host reports as AppClosed.
        assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", toast());
        assertFalse(host.current().isFinishing());
        try {
            host.back();
            throw new AssertionError("the app is still open");
        } catch (Host.AppClosed e) {
            // closed
        }
    }

    @Test
    public void sleepTimerStopsAndClosesTheScreens() throws Exception {
        toMain(false);
        menu("main_menu_setting");
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        // Setting 2 minutes schedules a repeating alarm that first fires a minute from now and
        // then every 60000 ms.
        host.seek("setting_seek", 2);
        assertEquals("종료 설정이 완료되었습니다. 2 분 후 재생이 종료됩니다.", toast());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("the first alarm is a minute away", SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);
        assertEquals(60000, alarm.interval);

        host.pass(60000);
        assertEquals("1분 후 꺼짐", host.text("setting_seek_time"));
        // After one minute the label reads 1 minute left, and "finish" holds the 1 remaining
        // minute.
        assertEquals(1, db().getInt("finish", 0));
        try {
            host.pass(60000);
            throw new AssertionError("the screen is still open");
        } catch (Host.AppClosed e) {
            // the FinishEvent closed MainActivity
        }
        // After the second minute the screen is closed, no alarm stays scheduled, and "finish" is
        // back to 0.
        assertNull("nothing plays: the timer stops", alarms.peekNextScheduledAlarm());
        assertEquals(0, db().getInt("finish", 0));
    }

    @Test
    public void couponListOrEmptyPanel() throws Exception {
        toMain(true);
        menu("main_menu_coupon");
        host.until(() -> top() instanceof Coupon && host.dialog() == null);
        assertEquals("등록 쿠폰 보기", host.text("toolbar_text"));
        assertTrue("no coupon yet", host.view("coupon_none").isShown());
        host.back();

        // The coupon is added on the host's server and registered to USER, so reopening the screen
        // lists exactly one row with its name and number.
        host.server.addCoupon("CP-1234", "봄맞이 쿠폰", "2020-01-01", "2099-12-31", "1011");
        host.call("app_cp_register", "cp_num", "CP-1234", "userId", USER);
        menu("main_menu_coupon");
        AdapterView<?> list = (AdapterView<?>) host.view("coupon_list");
        host.until(() -> list.getCount() == 1 && host.dialog() == null).pass(100);
        assertFalse(host.view("coupon_none").isShown());
        assertEquals("봄맞이 쿠폰", host.text("frag_coupon_name"));
        assertEquals("CP-1234", host.text("frag_coupon_num"));
    }

    @Test
    public void editInfoTwoTabs() throws Exception {
        toMain(true);
        // My Study's notice dialog is confirmed before its edit-info button is tapped.
        host.click("My Study").until(() -> host.dialog() != null).click("dialog_confirm");
        host.click("main_mystudy_editinfo");
        assertTrue(top() instanceof EditInfo);
        assertEquals("정보수정", host.text("toolbar_text"));
        assertEquals(USER, host.text("edit_info_user_id"));
        assertEquals("홍길동", host.text("edit_info_user_name"));
        assertEquals("01012345678", host.text("edit_info_user_phone"));
        assertEquals("이메일", host.text("edit_info_user_route"));
        host.click("기기 등록 관리");
        // Tapping the second tab moves the pager to page 1, which shows the platform release as
        // the device OS.
        assertEquals(1, ((ViewPager) host.view("editinfo_viewpager")).getCurrentItem());
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, host.text("edit_info_device_os"));
        host.back();
        assertTrue(top() instanceof Main);
        // Going back removes EditInfo along with its page fragments.
        assertTrue("the pages leave with the screen",
                ((MainActivity) host.current()).getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof EditInfoUser));
    }

    @Test
    public void helpFaqAndInquiryMail() throws Exception {
        toMain(false);
        menu("main_menu_help");
        assertEquals(2, ((AdapterView<?>) host.view("help_list")).getCount());
        host.item("help_list", 1);
        // host.outside holds the intent sent outside the app; the mail intent is read from its
        // EXTRA_INTENT, as a chooser carries it.
        Intent mail = host.outside.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body carries the device model and the app version.
        assertTrue(body, body.contains("기기명 : " + android.os.Build.MODEL) && body.contains("app 버전 : 2.2.23"));

        host.item("help_list", 0);
        // The first help item opens the FAQ, whose groups expand into the same web view the
        // notices use.
        assertTrue(top() instanceof FAQ);
        ExpandableListView faq = (ExpandableListView) host.view("faq_list");
        host.until(() -> faq.getExpandableListAdapter().getGroupCount() == 3 && host.dialog() == null);
        faq.expandGroup(1);
        host.pass(100);
        assertTrue(host.view("notice_webview").isShown());
        host.back();
        assertTrue(top() instanceof Help);
    }

    @Test
    public void howHasSixPages() throws Exception {
        toMain(false);
        menu("main_menu_howto");
        ViewPager pages = (ViewPager) host.view("frag_howto_pager");
        // The how-to pager has six pages, and the last one shows its description view.
        assertEquals(6, pages.getAdapter().getCount());
        pages.setCurrentItem(5);
        host.pass(100);
        assertTrue(host.view("how_desc").isShown());
    }

    @Test
    public void settingPushStorageAndVersion() throws Exception {
        toMain(false);
        menu("main_menu_setting");
        assertEquals("2.2.23", host.text("setting_version"));
        // Free space is rounded down to a whole 4096-byte block before formatting; for example,
        // 10000 usable bytes give 8192.
        long free = android.os.Environment.getExternalStorageDirectory().getUsableSpace() / 4096 * 4096;
        assertEquals(S.formatSize(free) + " 남음", host.text("setting_storage"));
        // Each tap flips the stored "push" flag: on, then off again.
        host.click("setting_push");
        assertTrue(db().getBoolean("push"));
        host.click("setting_push");
        assertFalse(db().getBoolean("push"));

        // a timer set back to 0 is cleared
        host.seek("setting_seek", 3).seek("setting_seek", 0);
        assertEquals("종료 설정이 해제되었습니다.", toast());
        assertNull(shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(0, db().getInt("finish", 0));
    }

    @Test
    public void offlineTheStorePageAndOnlineScreensStayShut() throws Exception {
        toMain(false);
        host.click("My Study").until(() -> host.dialog() != null).click("dialog_confirm");
        // With no active network info, the device counts as offline for the rest of the test.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.click("본문 듣기");
        // Listening offline opens a network dialog; confirming it keeps the pager on My Study.
        assertEquals("네트워크를 확인해주세요", host.text("dialog_edit"));
        host.click("dialog_confirm");
        assertEquals("the dialog goes back to My Study", 1, pager().getCurrentItem());
        host.click("toolbar_search");
        assertEquals("네트워크를 확인해주세요", toast());
        // The toast is reset so that each later assertion sees only the toast from its own tap.
        ShadowToast.reset();
        menu("main_menu_notice");
        assertEquals("네트워크를 확인해주세요", toast());
        assertTrue(top() instanceof Main);
        ShadowToast.reset();
        menu("main_menu_help");
        host.item("help_list", 0);
        assertEquals("네트워크를 확인해주세요", toast());
        // The help screen itself still opens offline, and only its FAQ entry is refused.
        assertTrue(top() instanceof Help);
    }

    @Test
    public void playerFromTheDrawer() throws Exception {
        // a lesson played on an earlier run is still the playlist
        java.util.ArrayList<Audio> list = new java.util.ArrayList<>();
        // The playlist is stored before toMain, so Main's bottom bar picks it up on start and
        // shows the "2026-04" month as a year and month title.
        list.add(new Audio("/nofile", "기초 영어 회화", "1강", "1011", "101", "1", "1", "/nopdf", "2026-04", "1", false, ""));
        StorageUtil.getInstance(host.app).storeAudio(list);
        StorageUtil.getInstance(host.app).storeAudioIndex(0);
        toMain(false);
        assertEquals("기초 영어 회화 2026년 04월호", host.text("main_bottom_title"));
        menu("main_menu_player");
        assertTrue(host.current() instanceof PlayerActivity);
        // The player is opened without the "pdf" extra set to true, so it shows no PDF.
        assertFalse("no PDF without the course", host.current().getIntent().getBooleanExtra("pdf", false));
    }
}
