/*
 * Drives the app end to end under Robolectric through Host and covers the My Study tab: account
 * and subscription display, sign-out, coupons, shortcuts, bookmark folders and bookmarks, and the
 * purchase list. Each test gets a fresh Host in setUp, which is closed in tearDown. Helpers seed
 * the backend through host.call, or write rows straight into the Book, BookFolder and Product
 * singletons. Then toMyStudy, toBookmarks or toPurchases sign in and navigate, so seeding has to
 * happen before the screen that reads it opens. Assertions read view text, the latest toast,
 * TinyDB preferences and database rows.
 */
package com.fenlemex.newebsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.database.Book;
import com.fenlemex.newebsfm.database.BookFolder;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.fragments.Lecture;
import com.fenlemex.newebsfm.fragments.MyStudyBookmark;
import com.fenlemex.newebsfm.fragments.MyStudyPurchase;
import com.fenlemex.newebsfm.fragments.Package;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** My Study: the tab (account, subscription, notice, coupon, shortcuts), bookmarks and purchases. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MyStudyTest {
    /**
     * Account for every signed-in test; products() counts only rows stored under it.
     */
    private static final String USER = "study@test.kr";
    /**
     * Recreated for each test; JUnit runs tearDown, and so its close, even when a test fails.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A paid subscription of product 101 starting `shift` months from now, for `range` months. */
    private void subscription(int shift, int range) throws Exception {
        // The member is registered on every call, so a test that calls subscription twice also
        // registers the same member twice.
        member();
        Calendar c = Calendar.getInstance();
        // The start month is the current month moved by shift: shift 1 is next month; shift -3
        // with range 2 covers the third and second months back, so it has ended before the current
        // month.
        c.add(Calendar.MONTH, shift);
        // Only year and month are sent, so the day of the month the test runs on has no effect.
        host.call("app_member_order_result", "userId", USER, "commuter_YN", "Y", "product_id", "101", "product_name", "기초 영어 회화",
                "lecture_start_date", new SimpleDateFormat("yyyy-MM").format(c.getTime()), "commuter_range", String.valueOf(range), "is_book", "Y");
    }

    private void member() throws Exception {
        host.call("app_member_insert", "userId", USER, "userName", "홍길동", "passwd", "pw1234", "join_route", "dong-a", "mobile_no", "01012345678");
    }

    /** Signs in (or goes on as a guest) and opens the My Study tab; the restore notice is left showing. */
    private void toMyStudy(boolean signedIn) throws Exception {
        // The first dialog is dismissed before the login screen appears.
        host.click("확인").until(() -> host.current() instanceof LoginActivity);
        if (signedIn) {
            member();
            host.click("이메일 로그인").type("signin_email", USER).type("signin_pwd", "pw1234").click("로그인");
        } else {
            host.click("로그인 없이 둘러보기");
        }
        // Waits for the main screen with no dialog left, then settles 500 ms before the tab is
        // tapped.
        host.until(() -> host.current() instanceof MainActivity && host.dialog() == null).settle(500);
        // Opening the tab always raises the purchase-restore notice, so every caller must close it
        // with dialog_confirm or dialog_cancel before touching the tab.
        host.click("My Study").until(() -> host.dialog() != null);
    }

    private Object top() {
        // The cast holds only while MainActivity is the current activity.
        return ((MainActivity) host.current()).getTopFragment();
    }

    private String toast() {
        // String.valueOf turns a missing toast into the text null, so equals checks inside until
        // never throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private void product(String pid, String cid, String name, String ispdf, String date) {
        Product.product p = Product.getInstance(host.app).getProduct();
        p.pid = pid; p.cid = cid; p.productname = name; p.ispdf = ispdf; p.date = date; p.account = USER;
        // Stores the row locally under USER without going through the backend.
        Product.getInstance(host.app).setData(p);
    }

    private List<Product.product> products() {
        return Product.getInstance(host.app).getData("SELECT * FROM product WHERE account='" + USER + "'");
    }

    /** Taps the check icon of row `pos` of a My Study list (its id is the row's position). */
    private void check(String list, int pos) throws Exception {
        ListView l = (ListView) host.view(list);
        // getChildAt counts only rows that are laid out, so pos must be on screen; the icon is
        // found by an id equal to its row position.
        l.getChildAt(pos).findViewById(pos).performClick();
        host.settle(200);
    }

    private List<String> titles(int folderKey) {
        List<String> t = new ArrayList<>();
        // Returns only the bookmarks of the given folder key; callers compare titles alone.
        for (Book.BookData b : Book.getInstance(host.app).getData(folderKey)) {
            t.add(b.title);
        }
        return t;
    }

    @Test
    public void tabShowsAccountNoticeSubscriptionAndSignsOut() throws Exception {
        // Three months starting this month, so the subscription is active now and its label ends
        // in the 3-month range.
        subscription(0, 3);
        toMyStudy(true);
        assertTrue(host.text("dialog_edit").contains("구매목록복구"));
        // Cancel on the notice stores restore=true, while the other tests press confirm, which
        // leaves it false.
        host.click("dialog_cancel");
        assertTrue(new TinyDB(host.app).getBoolean("restore", false));
        assertEquals("홍길동 님", host.text("main_mystudy_logout_name"));
        assertEquals(USER, host.text("main_mystudy_logout_email"));
        assertEquals(View.VISIBLE, host.view("main_mystudy_subscribe_text").getVisibility());

        host.click("main_mystudy_subscribe_text").until(() -> host.dialog() != null);
        String desc = host.text("dialog_subscribe_desc");
        // The description must begin with the in-use prefix and end with the range in months.
        assertTrue(desc, desc.startsWith("이용 중 | ") && desc.endsWith("(3개월)"));
        host.click("dialog_close");
        assertNull(host.dialog());

        // Signing out must clear both the in-memory S.user and the saved user string.
        host.click("main_mystudy_logout_btn").until(() -> host.current() instanceof LoginActivity);
        assertNull(S.user);
        assertNull(new TinyDB(host.app).getString("user", null));
    }

    @Test
    public void subscriptionsNotStartedOrEndedShowNoBadge() throws Exception {
        // One subscription starts next month and one ran for two months starting three months
        // back; neither covers this month, so no badge is shown.
        subscription(1, 2);
        subscription(-3, 2);
        toMyStudy(true);
        host.click("dialog_confirm");
        assertEquals(View.GONE, host.view("main_mystudy_subscribe_text").getVisibility());
        // the tab shows the notice again until "다시보지않기"
        assertFalse(new TinyDB(host.app).getBoolean("restore", false));
    }

    @Test
    public void couponCheckedThenRegistered() throws Exception {
        // The coupon's validity window spans any run date and covers courses 1012 and 1013, which
        // gives the two description lines.
        host.server.addCoupon("CP-2026", "봄 쿠폰", "2000-01-01", "2099-12-31", "1012", "1013");
        toMyStudy(true);
        host.click("dialog_confirm").click("main_mystudy_coupon").type("coupon_edittext", "CP-2026").click("coupon_confirm");
        // Waits for the coupon detail dialog itself, because the entry dialog also counts as a
        // dialog.
        host.until(() -> host.dialog() != null && host.dialog().findViewById(R.id.dialog_coupon_title) != null);
        assertEquals("봄 쿠폰", host.text("dialog_coupon_title"));
        assertEquals("기초 영어 회화 2026년 3월호\n기초 영어 회화 2026년 4월호", host.text("dialog_coupon_desc"));
        // Registration writes one product row per covered course, so the test waits for two rows.
        host.click("coupon_confirm").until(() -> products().size() == 2);
        assertEquals("쿠폰등록에 성공하였습니다.", toast());
    }

    @Test
    public void couponCodeEmptyOrUnknown() throws Exception {
        toMyStudy(true);
        // Confirming with an empty field is rejected with a toast.
        host.click("dialog_confirm").click("main_mystudy_coupon").click("coupon_confirm");
        assertEquals("쿠폰번호를 확인해주세요.", toast());
        host.type("coupon_edittext", "NOPE").click("coupon_confirm");
        // An unknown code toasts and then reopens the entry dialog, so the test waits for both.
        host.until(() -> toast().equals("유효하지 않은 쿠폰 번호입니다.") && host.dialog() != null);
        // the entry dialog is offered again, empty
        assertEquals("", host.text("coupon_edittext"));
        assertTrue(products().isEmpty());
    }

    @Test
    public void shortcutsBannerAndMail() throws Exception {
        toMyStudy(true);
        // With no playlist stored, the recent-lecture shortcut only toasts.
        host.click("dialog_confirm").click("main_mystudy_newlecture");
        assertEquals("최근 수강한 강좌가 없습니다.", toast());
        ArrayList<Audio> list = new ArrayList<>();
        // A one-entry playlist at index 0 gives the shortcut a last lesson, whose course id
        // becomes the cid argument of Lecture.
        list.add(new Audio("/x", "기초 영어 회화", "1강", "1012", "101", "10121", "1", null, "2026-03", "1", false, null));
        StorageUtil.getInstance(host.app).storeAudio(list);
        StorageUtil.getInstance(host.app).storeAudioIndex(0);
        host.click("main_mystudy_newlecture").until(() -> top() instanceof Lecture);
        assertEquals("1012", ((Lecture) top()).getArguments().getString("cid"));
        host.back().until(() -> !(top() instanceof Lecture));

        // The first banner item opens Package.
        host.item("main_mystudy_banner", 0).until(() -> top() instanceof Package);
        host.back().until(() -> !(top() instanceof Package));

        host.click("main_mystudy_email");
        // host.outside holds the launched chooser intent; the mail intent is carried inside it as
        // EXTRA_INTENT.
        Intent mail = host.outside.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("service@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

    }

    @Test
    public void guestIsAskedToSignIn() throws Exception {
        toMyStudy(false);
        host.click("dialog_confirm");
        // All three account-only shortcuts answer a guest with the same toast.
        for (String b : new String[] {"main_mystudy_purchase", "main_mystudy_bookmark", "main_mystudy_coupon"}) {
            host.click(b);
            assertEquals("로그인 후 이용가능합니다.", toast());
        }
        host.click("main_mystudy_login_btn").until(() -> host.current() instanceof LoginActivity);
    }

    private void toBookmarks() throws Exception {
        toMyStudy(true);
        // Four bookmarks, A to D, on the same lesson in folder key 1. They are inserted after
        // sign-in and before the bookmark screen reads them.
        for (String t : new String[] {"A", "B", "C", "D"}) {
            Book.BookData b = Book.getInstance(host.app).getBookData();
            b.folder_key = 1; b.title = t; b.cid = "1012"; b.pid = "101"; b.lessonId = "10121"; b.name = "기초 영어 회화";
            b.subname = "1강 자기소개"; b.time = "65000"; b.ispdf = "y"; b.page = "1"; b.date = "2026-03"; b.savedate = "2026-03-02";
            b.lessonindex = "1"; b.account = USER;
            Book.getInstance(host.app).setData(b);
        }
        host.click("dialog_confirm").click("main_mystudy_bookmark").until(() -> top() instanceof MyStudyBookmark);
    }

    @Test
    public void bookmarkFoldersAndBookmarks() throws Exception {
        toBookmarks();
        // The new folder takes row 1, after folder 1 in row 0.
        host.click("frag_mystudy_bookmark_addfolder").type("dialog_edit", "영어").click("dialog_confirm");
        check("frag_mystudy_bookmark_list", 1);
        // With row 1 checked, bottom_1 renames the folder and bottom_3 marks it as favourite.
        host.click("bookmark_bottom_1").type("dialog_edit", "단어장").click("dialog_confirm");
        host.click("bookmark_bottom_3");
        List<BookFolder.BookFolderData> folders = BookFolder.getInstance(host.app).getData();
        assertEquals("단어장", folders.get(1).name);
        assertEquals("y", folders.get(1).favorite);
        assertEquals("n", folders.get(0).favorite);

        // open 기본 폴더, move A to 단어장, delete B and C
        host.item("frag_mystudy_bookmark_list", 0);
        assertEquals("전체목록 > 기본 폴더", host.text("frag_mystudy_bookmark_folder"));
        check("frag_mystudy_bookmark_list", 0);
        // Inside a folder, bottom_3 moves the checked bookmark; dialog_list row 1 is the second
        // folder.
        host.click("bookmark_bottom_3").item("dialog_list", 1).click("dialog_confirm");
        assertEquals(List.of("A"), titles(folders.get(1).key));
        // the moved row's check does not pass to B; B and C are checked
        check("frag_mystudy_bookmark_list", 0);
        check("frag_mystudy_bookmark_list", 1);
        host.click("bookmark_bottom_2").click("dialog_confirm");
        assertEquals("북마크가 삭제되었습니다.", toast());
        // Only D is left in folder 1, and the list shows that one row.
        assertEquals(List.of("D"), titles(1));
        assertEquals(1, ((ListView) host.view("frag_mystudy_bookmark_list")).getAdapter().getCount());

        // back to the folders: deleting both keeps folder 1 and drops 단어장 with its bookmark
        host.back();
        // Select-all checks both folders before the delete.
        host.click("frag_mystudy_bookmark_selectall").click("bookmark_bottom_2").click("dialog_confirm");
        assertEquals("폴더가 삭제되었습니다.", toast());
        assertEquals(1, BookFolder.getInstance(host.app).getData().size());
        assertTrue(titles(folders.get(1).key).isEmpty());
        // The main screen's mini player stays hidden while the bookmark screen is open and comes
        // back when it closes.
        check("frag_mystudy_bookmark_list", 0);
        assertEquals(View.GONE, host.view("main_player").getVisibility());
        host.back().until(() -> !(top() instanceof MyStudyBookmark));
        assertEquals(View.VISIBLE, host.view("main_player").getVisibility());
    }

    @Test
    public void bookmarkFolderRules() throws Exception {
        toBookmarks();
        // Confirming an empty name uses today's date, formatted yyyy-MM-dd, as the folder name.
        host.click("frag_mystudy_bookmark_addfolder").click("dialog_confirm");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()),
                BookFolder.getInstance(host.app).getData().get(1).name);
        // Rename needs exactly one folder, so with both selected it only toasts.
        host.click("frag_mystudy_bookmark_selectall").click("bookmark_bottom_1");
        assertEquals("폴더 한개만 선택해 주세요.", toast());
        // A second select-all tap clears the selection.
        host.click("frag_mystudy_bookmark_selectall");
        check("frag_mystudy_bookmark_list", 1);
        // Cancel in the confirm dialog leaves both folders in place.
        host.click("bookmark_bottom_2").click("dialog_cancel");
        assertEquals(2, BookFolder.getInstance(host.app).getData().size());
        // folder 1 alone is kept
        check("frag_mystudy_bookmark_list", 1);
        check("frag_mystudy_bookmark_list", 0);
        host.click("bookmark_bottom_2").click("dialog_confirm");
        assertEquals("최소 한개이상의 폴더가 필요합니다.", toast());
        assertEquals(2, BookFolder.getInstance(host.app).getData().size());
    }

    @Test
    public void bookmarkPlays() throws Exception {
        toBookmarks();
        // Opens folder 1, then taps its third bookmark, C, which launches the player.
        host.item("frag_mystudy_bookmark_list", 0).item("frag_mystudy_bookmark_list", 2);
        host.until(() -> host.current() instanceof PlayerActivity);
        Intent i = host.current().getIntent();
        // The bookmark's saved time string is passed unchanged as the bookmark extra.
        assertEquals("65000", i.getStringExtra("bookmark"));
        Audio a = i.<Audio>getParcelableArrayListExtra("playList").get(0);
        assertEquals("10121", a.getLessonId());
        // The lesson path is built from the course id and the lesson id under audio.
        assertTrue(a.getPath().endsWith("/audio/1012/10121_005.m4a.ncg"));
    }

    private void toPurchases(String... cids) throws Exception {
        toMyStudy(true);
        for (String cid : cids) {
            // Ids starting with 101 map to product 101, the rest to 102. Only 1013 has no PDF, and
            // each id gets its own month, which sets the list order.
            boolean en = cid.startsWith("101");
            product(en ? "101" : "102", cid, en ? "기초 영어 회화" : "초급 일본어", cid.equals("1013") ? "n" : "y",
                    cid.equals("1012") ? "2026-03" : cid.equals("1013") ? "2026-04" : "2025-04");
        }
        host.click("dialog_confirm").click("main_mystudy_purchase").until(() -> top() instanceof MyStudyPurchase);
    }

    @Test
    public void purchasesListSearchAndDelete() throws Exception {
        toPurchases("1012", "1013", "1021");
        // The 1013 row, with the latest month, comes first, so purchases are listed newest first.
        assertEquals("2026-04", host.text("purchase_item_sub"));
        ListView list = (ListView) host.view("mystudy_purchase_list");
        assertEquals(3, list.getAdapter().getCount());

        // Searching matches the single product 102 row.
        host.click("purchase_search").type("purchase_search_text", "일본어").click("purchase_search_btn");
        assertEquals(1, ((ListView) host.view("purchase_search_list")).getAdapter().getCount());
        // An empty query is rejected with a toast.
        host.type("purchase_search_text", "").click("purchase_search_btn");
        assertEquals("검색어를 입력해주세요.", toast());
        // Tapping the search button again leaves search mode.
        host.click("purchase_search");

        // A row tap shows the delete bar. Deleting removes the first row, 1013, from both the
        // database and the list, leaving 1012 on top.
        host.item("mystudy_purchase_list", 0);
        assertEquals(View.VISIBLE, host.view("purchase_delete_layout").getVisibility());
        host.click("purchase_delete").click("dialog_confirm");
        assertEquals(2, products().size());
        assertEquals(2, ((ListView) host.view("mystudy_purchase_list")).getAdapter().getCount());
        assertEquals("2026-03", host.text("purchase_item_sub"));
    }

    @Test
    public void todaysLessonDownloadsAndPlays() throws Exception {
        toPurchases("1013");
        // Waits for the confirm dialog that follows the download, so the file is already written
        // when it is checked.
        host.click("purchase_today").until(() -> host.dialog() != null && host.dialog().findViewById(R.id.dialog_confirm) != null);
        // Today's lesson for 1013 is lesson 2, saved under the external files directory.
        File file = new File(host.app.getExternalFilesDir(null), "audio/1013/10132_005.m4a.ncg");
        assertTrue(file.length() > 0);
        host.click("dialog_confirm").until(() -> host.current() instanceof PlayerActivity);
        Audio a = host.current().getIntent().<Audio>getParcelableArrayListExtra("playList").get(0);
        assertEquals(file.getPath(), a.getPath());
        assertEquals("2", a.getLessonIndex());
        assertEquals("2026-04", a.getDate());
    }

    @Test
    public void todayWithoutServerAnswerClosesTheWait() throws Exception {
        toPurchases("1013");
        // With the server stopped, the waiting dialog still closes.
        host.server.stop();
        host.click("purchase_today").settle(300);
        assertNull(host.dialog());
    }

    @Test
    public void todayWithoutOwnedCourseAndRestore() throws Exception {
        toPurchases("1021");
        // Product 102 has no lesson to fetch, so tapping today's lesson only toasts.
        host.click("purchase_today").until(() -> toast().equals("다운로드할 강의가 없습니다."));
        // Confirming restore sets the restore flag.
        host.click("purchase_restore").click("dialog_confirm").settle(1000);
        assertTrue(new TinyDB(host.app).getBoolean("restore", false));
    }
}
