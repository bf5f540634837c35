/*
 * Drives the app in Robolectric through the Host helper: each test registers a member on the test
 * server, signs in through the e-mail screen, and usually writes a Product row so a course counts
 * as owned. It then opens a course or MP3 series lesson list and checks rows, toasts, dialogs,
 * files on disk and database rows. Connectivity is switched through the ConnectivityManager
 * shadow, and `host.server` is stopped or locked to make downloads fail or stall. A fresh Host is
 * built before every test and closed after it, so no screen, file or row carries from one test to
 * the next.
 */
package com.fenlemex.newebsfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.database.Book;
import com.fenlemex.newebsfm.database.BookFolder;
import com.fenlemex.newebsfm.database.Buy;
import com.fenlemex.newebsfm.database.Mp3;
import com.fenlemex.newebsfm.database.Product;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18-23: the lesson lists of a course and of an MP3 series, downloads, play, delete, bookmarks, the PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LectureTest {
    /**
     * Per-test driver; tests reach the application, the test server and the current activity
     * through it.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host for every test keeps app state and server data from leaking between tests.
        host = new Host();
    }

    @After
    public void tearDown() {
        // Calls the billing hook with null after each test; only the MP3 test arms it with a
        // purchase token.
        BillingClient.succeedNextPurchase(null);
        host.close();
    }

    /** Signs up (server) and signs in through the e-mail screen. */
    private void signIn() throws Exception {
        // Registers the member on the server; the e-mail and password typed below must match these
        // values.
        host.call("app_member_insert", "userId", "a@b.c", "userName", "kim", "join_route", "dong-a", "passwd", "pw1234", "mobile_no", "01012345678");
        // Each step returns the host, so the clicks and typing run in this exact order on the
        // current screen.
        host.click("확인").click("이메일 로그인").type("signin_email", "a@b.c").type("signin_pwd", "pw1234").click("로그인");
        // Later steps assume the main screen and a signed-in user, so nothing proceeds until both
        // hold.
        host.until(() -> host.current() instanceof MainActivity && S.user != null);
    }

    /** The product row the app's purchase code writes once a course is bought. */
    private void own(String cid, String date) {
        // Reads the shared product object, fills it, and writes it back with setData. pid 101 and
        // cid feed later checks such as the bookmark lookup `getData("101", "1012")` and the PDF
        // name `101_1012.pdf`.
        Product.product p = Product.getInstance(host.app).getProduct();
        p.pid = "101";
        p.cid = cid;
        p.productname = "기초 영어 회화";
        // Every caller gets "Y" here, so the missing PDF buttons for course 1013 are decided by
        // something other than this row.
        p.ispdf = "Y";
        p.account = "a@b.c";
        p.date = date;
        Product.getInstance(host.app).setData(p);
    }

    /** My Study > my courses > the first course's open button; waits for its lesson rows. */
    private ListView openCourse() throws Exception {
        host.click("My Study").click("main_mystudy_purchase");
        // A dialog may or may not follow the tab click, so it is confirmed only when present and
        // the helper works either way.
        if (host.dialog() != null) {
            host.click("dialog_confirm");
        }
        courseButton().performClick();
        return rows("frag_lecture_list");
    }

    private View courseButton() {
        // Reads the first visible row of the purchase list and returns the view found with id 0
        // inside it.
        return ((ListView) host.view("mystudy_purchase_list")).getChildAt(0).findViewById(0);
    }

    private ListView rows(String listId) throws Exception {
        // Every course and series here has three lessons, so the wait ends only once exactly three
        // rows are laid out; any other count never satisfies it.
        host.until(() -> ((ListView) host.view(listId)).getChildCount() == 3);
        return (ListView) host.view(listId);
    }

    private static View row(ListView list, int i) {
        return list.getChildAt(i);
    }

    /** The row's visible action button: download or play. */
    private static ImageButton action(ListView list, int i) {
        // Scans only the row's direct children and returns the first visible ImageButton, so the
        // result changes from the download button to the play button once a lesson is on disk.
        ViewGroup row = (ViewGroup) list.getChildAt(i);
        for (int k = 0; k < row.getChildCount(); k++) {
            if (row.getChildAt(k) instanceof ImageButton && row.getChildAt(k).getVisibility() == View.VISIBLE) {
                return (ImageButton) row.getChildAt(k);
            }
        }
        // Null when no button is visible, as for a lesson not yet released.
        return null;
    }

    private File lesson(String dir, String lessonNo) {
        // For dir "audio/1012" and lesson "10121" this gives `<external
        // files>/audio/1012/10121_005.m4a.ncg`; MP3 lessons use "mp3/<series>".
        return new File(host.app.getExternalFilesDir(null), dir + "/" + lessonNo + "_005.m4a.ncg");
    }

    private static boolean shows(View row, int id) {
        // The row must contain the id; a missing view would throw rather than return false.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The visible view showing this text inside root. */
    private static View find(View v, String text) {
        // An invisible view prunes its whole subtree, so hidden views carrying the same text are
        // never matched.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) {
            return v;
        }
        // Depth-first in child order; the first matching TextView wins, and a non-group leaf ends
        // the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private String toast() {
        // valueOf turns a missing toast into the text "null", so equals and startsWith fail
        // cleanly instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private void network(boolean on) {
        // true installs a connected Wi-Fi NetworkInfo; false sets none, so the app sees no active
        // network.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    private String title(ListView list, int i) {
        return ((android.widget.TextView) row(list, i).findViewById(R.id.lecture_item_title)).getText().toString();
    }

    private java.util.ArrayList<Audio> playList() {
        // Reads the list the app put into the "playList" extra when it started the player.
        return host.current(PlayerActivity.class).getIntent().getParcelableArrayListExtra("playList");
    }

    @Test
    public void lessonListOnlineAndFromTheCacheOffline() throws Exception {
        signIn();
        own("1012", "2026-03");
        // The network is off before the first open, so the lesson list has no server and no cache
        // to load from.
        network(false);
        // A dialog is expected on this path, so it is confirmed without the check openCourse
        // makes.
        host.click("My Study").click("main_mystudy_purchase").click("dialog_confirm");
        courseButton().performClick();
        // The failure toast and the stay on the purchase list are checked only after the UI has
        // had time to settle.
        host.settle(300);
        assertTrue(toast().startsWith("목록을 불러오는데 실패하였습니다."));
        assertEquals(View.VISIBLE, host.view("mystudy_purchase_list").getVisibility());

        network(true);
        courseButton().performClick();
        ListView list = rows("frag_lecture_list");
        // The heading joins the product name from own with the year and month of its date.
        assertEquals("기초 영어 회화 2026년 03월", host.text("frag_lecture_title"));
        assertEquals("자기소개", title(list, 0));
        assertFalse(shows(row(list, 1), R.id.lecture_item_blank));
        assertTrue(shows(host.view("lecture_control_layout"), R.id.lecture_pdf_download));
        // Loading online stores one Buy row per lesson for this course and account; these rows
        // feed the offline open below.
        assertEquals(3, Buy.getInstance(host.app).getData("SELECT * FROM buy WHERE cid='1012' AND account='a@b.c'").size());

        host.back();
        network(false);
        // Offline again, the three rows now come from the stored Buy rows, and each still shows an
        // action button.
        courseButton().performClick();
        list = rows("frag_lecture_list");
        assertEquals("약속 잡기", title(list, 2));
        assertTrue(action(list, 2) != null);
    }

    @Test
    public void firstLessonModeForACourseNotOwned() throws Exception {
        signIn();
        // a lesson played earlier, of a course whose purchase this phone does not hold
        java.util.ArrayList<Audio> played = new java.util.ArrayList<>();
        // A played lesson of course 1012 is stored while own was never called, so no Product row
        // marks the course as bought.
        played.add(new Audio(lesson("audio/1012", "10121").getPath(), "기초 영어 회화", "1강 자기소개", "1012", "101", "10121", "1", null, "2026-03", "1", false, null));
        StorageUtil.getInstance(host.app).storeAudio(played);
        host.click("My Study").click("main_mystudy_newlecture");
        ListView list = rows("frag_lecture_list");
        // In this mode only the first lesson is uncovered; rows 1 and 2 show the blank cover.
        assertFalse(shows(row(list, 0), R.id.lecture_item_blank));
        assertTrue(shows(row(list, 1), R.id.lecture_item_blank));
        assertTrue(shows(row(list, 2), R.id.lecture_item_blank));
        // Select-all is refused with a toast, and the bottom bar stays hidden.
        host.click("lecture_selectall");
        assertEquals("첫강 무료듣기에서는 사용할 수 없습니다.", toast());
        assertEquals(View.GONE, host.view("frag_lecture_bottom").getVisibility());
    }

    @Test
    public void lessonNotYetOutWaitsAndACourseWithoutBookHasNoPdf() throws Exception {
        signIn();
        own("1013", "2026-04");
        ListView list = openCourse();
        // Lesson 2 of course 1013 shows the wait marker, has no visible button, and a tap on it
        // does not open the bottom bar.
        assertTrue(shows(row(list, 2), R.id.lecture_item_wait));
        assertTrue(action(list, 2) == null);
        host.item("frag_lecture_list", 2);
        assertEquals(View.GONE, host.view("frag_lecture_bottom").getVisibility());
        assertFalse(shows(host.view("lecture_control_layout"), R.id.lecture_pdf_download));
        assertFalse(shows(host.view("lecture_control_layout"), R.id.lecture_pdf_view));
    }

    @Test
    public void downloadOneLessonThenTheLicenceIsRefused() throws Exception {
        signIn();
        own("1012", "2026-03");
        ListView list = openCourse();
        ImageButton download = action(list, 0);
        download.performClick();
        // The file appearing is not enough; the short settle lets the row update before its
        // buttons are read.
        host.until(() -> lesson("audio/1012", "10121").exists()).settle(200);
        assertEquals(View.GONE, download.getVisibility());
        // The download button was hidden and another visible button, the play one, now leads the
        // row.
        assertTrue(action(list, 0) != download);
        assertFalse(shows(row(list, 0), R.id.lecture_item_progress));
        // The progress bar is hidden yet keeps its final value of 100.
        assertEquals(100, ((android.widget.ProgressBar) row(list, 0).findViewById(R.id.lecture_item_progress)).getProgress());
        // No `tmp_` copy of the lesson is left in its folder once the download ends.
        assertFalse(new File(lesson("audio/1012", "10121").getParent(), "tmp_10121_005.m4a.ncg").exists());
        String refused = "licence server refused the licence: " + lesson("audio/1012", "10121").getPath();
        // The lesson file stays on disk even though this log line records the licence refusal.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> refused.equals(l.msg)));
    }

    @Test
    public void downloadSelectedLessonsThenLeavingCancels() throws Exception {
        signIn();
        own("1012", "2026-03");
        ListView list = openCourse();
        // Selecting rows 1 and 2 brings up the bottom bar; starting the download hides it again.
        host.item("frag_lecture_list", 1).item("frag_lecture_list", 2);
        assertEquals(View.VISIBLE, host.view("frag_lecture_bottom").getVisibility());
        host.click("lecture_bottom_download");
        assertEquals(View.GONE, host.view("frag_lecture_bottom").getVisibility());
        host.until(() -> lesson("audio/1012", "10122").exists() && lesson("audio/1012", "10123").exists());
        // Row 2 is already on disk, so a download of that selection alone finds nothing to fetch.
        host.item("frag_lecture_list", 2).click("lecture_bottom_download");
        assertEquals("다운받을 강의가 없습니다.", toast());

        // leaving at once, while the downloads of the selected lessons still run
        host.item("frag_lecture_list", 0).item("frag_lecture_list", 1);
        // The click, the back press and the confirm all run before the lock is released, so the
        // downloads are still pending when leaving is confirmed.
        synchronized (host.server) { // the server holds the files back until the screen is left
            host.view("lecture_bottom_download").performClick();
            host.current().onBackPressed();
            assertEquals("다른 화면으로 이동하면 진행중인 다운로드가 중지됩니다.\n그래도 이동하시겠습니까?", host.text("dialog_edit"));
            host.view("dialog_confirm").performClick();
        }
        // Gives the stopped downloads time to wind down before checking that no temporary file of
        // lesson 10121 is left.
        host.settle(1000);
        assertEquals(View.VISIBLE, host.view("mystudy_purchase_list").getVisibility());
        assertFalse(new File(lesson("audio/1012", "10121").getParent(), "tmp_10121_005.m4a.ncg").exists());
    }

    @Test
    public void playOneLessonAndTheSelectedLessons() throws Exception {
        signIn();
        own("1012", "2026-03");
        ListView list = openCourse();
        // Listening to lessons that are not on disk is refused with a toast; the same selection is
        // then downloaded.
        host.item("frag_lecture_list", 0).item("frag_lecture_list", 1).click("lecture_bottom_listen");
        assertEquals("다운로드 후 재생가능합니다.", toast());
        host.click("lecture_bottom_download");
        host.until(() -> lesson("audio/1012", "10121").exists() && lesson("audio/1012", "10122").exists()).settle(200);

        // Row 0 now shows its play button, which opens the player with only that lesson.
        action(list, 0).performClick();
        host.until(() -> host.current() instanceof PlayerActivity);
        assertEquals(1, playList().size());
        assertEquals("10121", playList().get(0).getLessonId());
        host.back();
        host.until(() -> host.current() instanceof MainActivity);

        // All three rows are selected but only the first two are on disk, so the list holds two
        // lessons, the second being 10122 with index "2".
        host.item("frag_lecture_list", 0).item("frag_lecture_list", 1).item("frag_lecture_list", 2).click("lecture_bottom_listen");
        host.until(() -> host.current() instanceof PlayerActivity);
        assertEquals(2, playList().size());
        assertEquals("10122", playList().get(1).getLessonId());
        assertEquals("2", playList().get(1).getLessonIndex());
    }

    @Test
    public void failedDownloadsCanBeRetriedAndThePdfWaitCloses() throws Exception {
        signIn();
        own("1012", "2026-03");
        ListView list = openCourse();
        // The network drops after the list has loaded, so both the single and the selected
        // download fail.
        host.server.stop(); // the network drops
        action(list, 0).performClick();
        host.item("frag_lecture_list", 1).click("lecture_bottom_download");
        host.until(() -> !shows(row(list, 0), R.id.lecture_item_progress) && !shows(row(list, 1), R.id.lecture_item_progress));
        // After a failure each row's button is enabled again, so the download can be retried.
        assertTrue("single", action(list, 0).isEnabled());
        assertTrue("selected", action(list, 1).isEnabled());

        // the lesson list fails to load, so there is nothing to download the PDF from
        host.back();
        courseButton().performClick();
        // The course reopens without a lesson list, and a click on the PDF button leaves no dialog
        // open.
        host.settle(300).view("lecture_pdf_download").performClick();
        assertTrue(host.settle(200).dialog() == null);
    }

    @Test
    public void bookmarkAndDeleteTheSelectedLessons() throws Exception {
        signIn();
        own("1012", "2026-03");
        ListView list = openCourse();
        // Row 0 stays selected after the refused bookmark and delete, so adding row 1 downloads
        // lessons 10121 and 10122.
        host.item("frag_lecture_list", 0).click("lecture_bottom_bookmark");
        assertEquals("강의를 다운로드후 북마크 설정이 가능합니다.", toast());
        host.click("lecture_bottom_delete");
        assertEquals("삭제할 강의가 없습니다.", toast());
        host.item("frag_lecture_list", 1).click("lecture_bottom_download");
        host.until(() -> lesson("audio/1012", "10121").exists() && lesson("audio/1012", "10122").exists()).settle(200);

        // Starting the download cleared the selection, so both rows are selected again for
        // bookmarking.
        host.item("frag_lecture_list", 0).item("frag_lecture_list", 1).click("lecture_bottom_bookmark");
        // Confirming before choosing a folder is refused; choosing the first folder then saves the
        // bookmarks.
        host.click("dialog_confirm");
        assertEquals("폴더를 선택해주세요.", toast());
        host.item("dialog_book_list", 0).click("dialog_confirm");
        assertEquals("북마크가 설정되었습니다.", toast());
        java.util.ArrayList<Book.BookData> marks = Book.getInstance(host.app).getData("101", "1012");
        assertEquals(2, marks.size());
        // Both bookmarks are filed under the first bookmark folder's key.
        assertEquals(BookFolder.getInstance(host.app).getData().get(0).key, marks.get(0).folder_key);

        // Playing lesson 10121 first makes it the stored playing audio, so deleting it must also
        // stop playback.
        action(list, 0).performClick();
        host.until(() -> host.current() instanceof PlayerActivity);
        host.back();
        host.until(() -> host.current() instanceof MainActivity);
        host.item("frag_lecture_list", 0).click("lecture_bottom_delete");
        assertEquals("선택하신 항목을 정말 삭제하시겠습니까?", host.text("dialog_edit"));
        host.click("dialog_confirm");
        // Only the selected lesson is deleted; the stored audio, its bookmark and the bottom bar
        // are all cleared, and the other lesson's bookmark remains.
        assertFalse(lesson("audio/1012", "10121").exists());
        assertTrue(lesson("audio/1012", "10122").exists());
        assertTrue(StorageUtil.getInstance(host.app).loadAudio() == null);
        assertEquals("재생중이던 음원이 삭제되어 재생을 중지합니다.", toast());
        assertTrue(Book.getInstance(host.app).getData("101", "1012").stream().noneMatch(b -> b.lessonId.equals("10121")));
        assertEquals(1, Book.getInstance(host.app).getData("101", "1012").size());
        assertEquals(View.GONE, host.view("frag_lecture_bottom").getVisibility());
    }

    @Test
    public void coursePdfDownloadViewDeleteAndProductDetails() throws Exception {
        signIn();
        own("1012", "2026-03");
        openCourse();
        // The PDF is saved under the internal files dir as `pdf/<pid>_<cid>.pdf`.
        File pdf = new File(host.app.getFilesDir(), "pdf/101_1012.pdf");
        host.view("lecture_pdf_download").performClick();
        // The progress dialog is kept so its percent text can still be read after it has closed.
        android.app.Dialog progress = host.dialog();
        host.until(() -> pdf.exists() && host.dialog() == null);
        assertEquals("100%", ((android.widget.TextView) progress.findViewById(R.id.dialog_pdf_percent)).getText().toString());
        assertEquals(View.VISIBLE, host.view("lecture_pdf_view").getVisibility());
        host.click("lecture_pdf_view");
        host.until(() -> host.current() instanceof PlayerActivity);
        // Viewing the PDF opens the player with the onlyPDF flag and the file path instead of a
        // playlist.
        assertTrue(host.current().getIntent().getBooleanExtra("onlyPDF", false));
        assertEquals(pdf.getPath(), host.current().getIntent().getStringExtra("pdfpath"));
        host.back();
        host.until(() -> host.current() instanceof MainActivity);

        // With the file present, the same button opens a dialog whose positive button deletes it
        // and hides the view button.
        host.click("lecture_pdf_download").button("pos");
        assertFalse(pdf.exists());
        assertEquals(View.GONE, host.view("lecture_pdf_view").getVisibility());
        assertEquals("삭제가 완료되었습니다.", toast());

        host.click("lecture_moreinfo");
        host.until(() -> host.dialog() != null);
        assertEquals("상세보기", host.text("dialog_title"));
        assertEquals("기초 영어 회화", host.text("dialog_info_title"));
        // The detail dialog shows the product name and the teacher name supplied by the server.
        assertEquals("김하늘", host.text("dialog_info_teacher"));
        host.click("dialog_close");
        assertTrue(host.dialog() == null);
    }

    /** Store > the first product > its MP3 tab > the owned series' open button. */
    private ListView openSeries() throws Exception {
        // Opens the first store product only if the purchase pager is not already on screen.
        if (!(host.view("main_container").findViewById(R.id.purchase_viewpager) != null)) {
            host.item("main_store_lecture_list", 0);
        }
        // Clicks the visible text view showing this label in the first MP3 row.
        find(mp3Rows().getChildAt(0), "강의 보기").performClick();
        return rows("frag_lecturemp3_list");
    }

    private ListView mp3Rows() throws Exception {
        // The pager's pages are built later, so the wait lasts until page 0 exists and its product
        // list has rows.
        host.until(() -> {
            androidx.viewpager.widget.ViewPager pager = host.current().findViewById(R.id.purchase_viewpager);
            return pager != null && pager.getChildCount() > 0
                    && ((ListView) pager.getChildAt(0).findViewById(R.id.frag_product_list)).getChildCount() > 0;
        });
        ViewGroup page = (ViewGroup) ((androidx.viewpager.widget.ViewPager) host.view("purchase_viewpager")).getChildAt(0);
        return (ListView) page.findViewById(R.id.frag_product_list);
    }

    @Test
    public void mp3SeriesDownloadPlayLastPlayedOfflineAndDelete() throws Exception {
        signIn();
        host.item("main_store_lecture_list", 0);
        // Arms the billing hook so the next purchase succeeds with this token.
        BillingClient.succeedNextPurchase("GPA.1");
        find(mp3Rows().getChildAt(0), "구매").performClick();
        host.click("구매하기").click("dialog_confirm");
        // Waits until the server records an MP3 order for this account flagged "y"; the settle
        // lets the app store the purchase.
        host.until(() -> host.server.mp3Orders("a@b.c").stream().anyMatch(o -> o.get("order_flag").getAsString().equals("y")));
        host.settle(500);
        ListView list = openSeries();
        assertEquals("기초 영어 회화 2026년 03월 본문", host.text("frag_lecturemp3_title"));
        assertEquals("본문 2", title(list, 1));
        // MP3 series here show no PDF download button.
        assertFalse(shows(host.view("lecturemp3_control_layout"), R.id.lecturemp3_pdf_download));
        action(list, 0).performClick();
        host.until(() -> lesson("mp3/9001", "90011").exists()).settle(200);
        String refused = "licence server refused the licence: " + lesson("mp3/9001", "90011").getPath();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> refused.equals(l.msg)));
        // Loading the series stores one Mp3 row per lesson for this series and account, used later
        // when offline.
        assertEquals(3, Mp3.getInstance(host.app).getData("SELECT * FROM mp3 WHERE mp3_idx='9001' AND account='a@b.c'").size());

        action(list, 0).performClick();
        host.until(() -> host.current() instanceof PlayerActivity);
        // The player receives an MP3 entry carrying the series id 9001.
        assertTrue(playList().get(0).isMp3());
        assertEquals("9001", playList().get(0).getMp3ids());
        host.back();
        host.until(() -> host.current() instanceof MainActivity);

        // what the player stores for the lesson it plays
        StorageUtil.getInstance(host.app).storeLastAudio("101", "1012", "90011");
        host.back();
        list = openSeries();
        // Only the row of the last-played lesson shows the bookmark marker.
        assertTrue(shows(row(list, 0), R.id.lecture_item_bookmark));
        assertFalse(shows(row(list, 1), R.id.lecture_item_bookmark));

        host.back();
        network(false);
        // Offline, the series list is rebuilt from the stored Mp3 rows and the downloaded lesson
        // still plays.
        list = openSeries();
        assertEquals("본문 1", title(list, 0));
        assertEquals("본문 3", title(list, 2));
        action(list, 0).performClick();
        host.until(() -> host.current() instanceof PlayerActivity);
        assertEquals("1", playList().get(0).getPageNum());
        host.back();
        host.until(() -> host.current() instanceof MainActivity);

        // Deleting the selected lesson removes its file and confirms with a toast.
        host.item("frag_lecturemp3_list", 0).click("lecturemp3_bottom_delete").click("dialog_confirm");
        assertFalse(lesson("mp3/9001", "90011").exists());
        assertEquals("삭제가 완료되었습니다.", toast());
    }
}
