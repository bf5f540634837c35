/*
 * Exercises the audio player end to end: PlayerActivity, the mini player on MainActivity,
 * MediaPlayerService with its foreground notification, and the PDF reader shown beside the audio.
 * Playback runs on Robolectric's ShadowMediaPlayer: the service creates its MediaPlayer but leaves
 * it idle with no source, and play() feeds it a registered source and prepares it. So every step
 * that starts a lesson has to be followed by play before playback can be asserted. The current
 * index and saved positions live in StorageUtil, and most assertions read them from there.
 */
package com.fenlemex.newebsfm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.database.Product;

import java.io.File;
import java.net.URL;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // Only a service still registered on the default EventBus is destroyed. The static player
        // is nulled first so it does not carry over into the next test.
        MediaPlayerService service = MediaPlayerService.getInstance();
        if (service != null && EventBus.getDefault().isRegistered(service)) {
            MediaPlayerService.mediaPlayer = null;
            service.onDestroy(); // the process ends with the test
        }
        host.close();
    }

    @Test
    public void playerPlaysTheListThroughTheService() throws Exception {
        openPlayer(false);
        MediaPlayerService service = MediaPlayerService.getInstance();
        // Opening the player binds the service.
        assertTrue(S.serviceBound);
        assertEquals("기초 영어 회화 2026년 03월호", host.text("player_title"));
        // the DRM stand-in refuses the licence: the player gets no source and nothing plays
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(service.getMediaPlayer()).getState());
        // The lessons are given 180000 ms, that is 3:00.
        MediaPlayer mp = play(180000);
        assertTrue(mp.isPlaying());
        host.until(() -> ((ImageView) host.view("player_cover")).getDrawable() != null); // player_info's cover
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("기초 영어 회화 2026년 03월호", n.extras.getString(Notification.EXTRA_TITLE));
        // From 30000 ms, +10s gives 40000 and -10s returns to 30000; the 500 ms delta allows for
        // timing drift.
        shadowOf(mp).setCurrentPosition(30000);
        host.click("+10초");
        assertEquals(40000, mp.getCurrentPosition(), 500);
        host.click("-10초");
        assertEquals(30000, mp.getCurrentPosition(), 500);
        SeekBar seek = (SeekBar) host.view("player_seek");
        // Setting the progress alone does not seek. The seek happens in onStopTrackingTouch, which
        // is called directly in place of a touch.
        seek.setProgress(90000);
        host.current(PlayerActivity.class).onStopTrackingTouch(seek);
        host.settle(100);
        assertEquals(90000, mp.getCurrentPosition(), 500);
        // Pausing stores the position keyed by product, course and lesson id.
        host.click("player_play");
        assertFalse(mp.isPlaying());
        assertEquals(90000, StorageUtil.getInstance(host.app).loadPosition("101", "1012", "10121"), 500);
        host.click("player_play"); // plays on from the saved position
        // The fresh prepare plays on from the saved 90000 ms.
        play(180000);
        assertEquals(90000, mp.getCurrentPosition(), 500);
        // the notification's next button
        host.app.startService(shadowOf(n.actions[2].actionIntent).getSavedIntent());
        host.settle(300);
        assertEquals(1, StorageUtil.getInstance(host.app).loadAudioIndex());
        play(200000);
        // Waits until the subtitle shows the second lesson.
        host.until(() -> host.text("player_sub").equals("2강 날씨 이야기"));
        host.click("이전");
        assertEquals(0, StorageUtil.getInstance(host.app).loadAudioIndex());
        // the player screen's new lesson for the bound service is taken on the main thread, at once
        MediaPlayer playing = play(180000);
        // Checked with no settle in between: the event stops the current player synchronously on
        // the main thread.
        EventBus.getDefault().post(new MediaPlayerService.PlayNewAudioEvent());
        assertFalse(playing.isPlaying());
    }

    @Test
    public void serviceStartedWithNoEntryStops() throws Exception {
        // Index -1 means there is no current entry, so the started service stops itself.
        StorageUtil.getInstance(host.app).storeAudioIndex(-1);
        host.app.startService(new android.content.Intent(host.app, MediaPlayerService.class));
        host.settle(100);
        assertTrue(shadowOf(MediaPlayerService.getInstance()).isStoppedBySelf());
    }

    @Test
    public void repeatModesAndABRepeat() throws Exception {
        openPlayer(false);
        MediaPlayer mp = play(180000);
        // Each tap cycles the mode: current lesson, whole list, then off.
        host.click("player_repeat");
        assertEquals("현재 강의를 반복합니다.", ShadowToast.getTextOfLatestToast());
        host.click("player_repeat");
        assertEquals("전체 강의를 반복합니다.", ShadowToast.getTextOfLatestToast());
        // Two next taps reach the third and last lesson. With whole-list repeat, its completion
        // wraps to index 0.
        host.click("다음").click("다음");
        play(180000);
        shadowOf(mp).invokeCompletionListener(); // the last lesson ends: the whole list repeats
        host.settle(200);
        assertEquals(0, StorageUtil.getInstance(host.app).loadAudioIndex());
        host.click("player_repeat");
        assertEquals("반복을 사용하지 않습니다.", ShadowToast.getTextOfLatestToast());
        // With repeat off at index 0, previous has nothing to go to and only toasts.
        host.click("이전");
        assertEquals("재생할 강의가 없습니다", ShadowToast.getTextOfLatestToast());

        play(180000);
        // A is marked at 10000 ms and B at 20000 ms.
        shadowOf(mp).setCurrentPosition(10000);
        host.click("player_ab");
        shadowOf(mp).setCurrentPosition(20000);
        host.click("player_ab");
        ((SeekBar) host.view("player_seek")).setProgress(20500); // the bar passes B
        host.settle(100);
        assertEquals(10200, mp.getCurrentPosition(), 500);
        // A third tap clears the A-B loop.
        host.click("player_ab");
        assertFalse(MediaPlayerService.getInstance().isToggle);
    }

    @Test
    public void volumeKeysShowTheBarAndSetTheVolume() throws Exception {
        openPlayer(false);
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Volume up raises the music stream by one step and shows the volume bar.
        host.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        host.settle(100);
        assertEquals(View.VISIBLE, host.view("player_sound_layout").getVisibility());
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After 2 seconds of idle time the bar hides again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, host.view("player_sound_layout").getVisibility());
    }

    @Test
    public void miniPlayerNotificationAndResumePrompt() throws Exception {
        openPlayer(false);
        MediaPlayer mp = play(180000);
        // Closing the player returns to the main screen, where the mini player shows the first
        // lesson's subtitle.
        host.click("toolbar_close");
        host.until(() -> host.current() instanceof MainActivity && host.text("main_bottom_desc").equals("1강 자기소개"));
        // The mini player's play button toggles the same service player.
        host.click("main_bottom_play");
        assertFalse(mp.isPlaying());
        host.click("main_bottom_play");
        assertTrue(mp.isPlaying());
        host.click("main_bottom_next");
        assertEquals(1, StorageUtil.getInstance(host.app).loadAudioIndex());
        host.click("main_bottom_prev");
        assertEquals(0, StorageUtil.getInstance(host.app).loadAudioIndex());
        // Tapping the mini player opens the full player.
        host.click("main_player").until(() -> host.current() instanceof PlayerActivity && host.dialog() == null);
        host.back().until(() -> host.current() instanceof MainActivity);
        // the notification's tap opens the player
        Notification n = shadowOf(MediaPlayerService.getInstance()).getLastForegroundNotification();
        // The notification's content intent also opens the player.
        host.current().startActivity(shadowOf(n.contentIntent).getSavedIntent());
        host.until(() -> host.current() instanceof PlayerActivity && host.dialog() == null);
        host.back().until(() -> host.current() instanceof MainActivity);

        mp = play(180000);
        shadowOf(mp).setCurrentPosition(75000);
        // actions[3] is close; it clears the static player.
        host.app.startService(shadowOf(n.actions[3].actionIntent).getSavedIntent()); // close
        host.settle(300);
        assertNull(MediaPlayerService.mediaPlayer);
        // A headphones-out broadcast with nothing playing.
        host.app.sendBroadcast(new android.content.Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); // headphones out
        host.settle(100);
        host.click("main_bottom_play").until(() -> host.current() instanceof PlayerActivity);
        Dialog prompt = null;
        // Keeps the last showing dialog that has the continue text, because several shown dialogs
        // may be recorded.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            prompt = d.isShowing() && d.findViewById(R.id.dialog_continue_text) != null ? d : prompt;
        }
        // The saved 75000 ms is shown as 1:15 in the resume prompt.
        assertEquals("1:15 까지 들으셨습니다.\n이어서 들으시겠습니까?", ((TextView) prompt.findViewById(R.id.dialog_continue_text)).getText().toString());
        prompt.findViewById(R.id.dialog_confirm).performClick();
        host.until(() -> MediaPlayerService.mediaPlayer != null);
        mp = play(180000);
        // Confirming resumes at the saved 75000 ms.
        assertEquals(75000, mp.getCurrentPosition(), 500);
        // closed from the notification on lesson 2, the mini player still steps back
        host.click("toolbar_close").until(() -> host.current() instanceof MainActivity);
        host.click("main_bottom_next");
        play(180000);
        host.app.startService(shadowOf(n.actions[3].actionIntent).getSavedIntent());
        host.settle(300).click("main_bottom_prev");
        assertEquals(0, StorageUtil.getInstance(host.app).loadAudioIndex());
    }

    @Test
    public void audioBookmarkIntoAFolderAndPlayFromIt() throws Exception {
        openPlayer(true);
        MediaPlayer mp = play(180000);
        ((MuPDFReaderView) ((ViewGroup) host.view("player_pdf_layout")).getChildAt(0)).setDisplayedViewIndex(2);
        shadowOf(mp).setCurrentPosition(42000);
        // Confirming without picking a folder only toasts.
        host.click("player_bookmark").click("dialog_confirm");
        assertEquals("폴더를 선택해주세요", ShadowToast.getTextOfLatestToast());
        host.item("dialog_book_list", 0).type("dialog_bookname", "복습").click("dialog_confirm");
        assertEquals("북마크 저장이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        // Closes the PDF, goes back twice to the main tab, opens bookmarks, then the first folder
        // and its first bookmark.
        host.click("toolbar_pdf_close").until(() -> host.current() instanceof MainActivity);
        host.back().back().click("main_mystudy_bookmark");
        host.item("frag_mystudy_bookmark_list", 0).item("frag_mystudy_bookmark_list", 0);
        host.until(() -> host.current() instanceof PlayerActivity);
        // The bookmark extra carries the saved milliseconds as a string.
        assertEquals(42000, Integer.parseInt(host.current().getIntent().getStringExtra("bookmark")), 500);
        mp = play(180000);
        assertEquals(42000, mp.getCurrentPosition(), 500);
        // the page the bookmark saved is the page it reopens
        assertEquals("3 / 3", host.text("player_pdf_page"));
    }

    @Test
    public void pdfFollowsTheAudioWithSearchBookmarksAndHighlighter() throws Exception {
        openPlayer(true);
        // The PDF page follows the lesson: lesson 2 shows page 2 of 3.
        assertEquals("1 / 3", host.text("player_pdf_page"));
        play(180000);
        host.click("다음");
        assertEquals("2 / 3", host.text("player_pdf_page"));
        host.click("toolbar_pdf_search").type("toolbar_pdf_search_text", "weather").click("toolbar_pdf_search_next");
        // The search finds no match, so the page stays put.
        assertEquals("2 / 3", host.text("player_pdf_page")); // the stand-in finds nothing
        host.click("toolbar_pdf_search_close");
        // The bookmark button toggles the current page in a TinyDB list keyed by product and
        // course id.
        host.click("toolbar_pdf_bookmark");
        assertEquals(1, new TinyDB(host.app).getListString("bookmark_101_1012").size());
        MuPDFReaderView reader = (MuPDFReaderView) ((ViewGroup) host.view("player_pdf_layout")).getChildAt(0);
        // the page shows over the whole PDF area, not wrapped in its top-left corner
        int areaHeight = host.view("player_pdf_layout").getHeight();
        // The page view must be exactly as tall as the PDF area.
        assertTrue(areaHeight > 0 && reader.getDisplayedView().getHeight() == areaHeight);
        // After moving to the first page, choosing the saved bookmark in BookmarkPDF reopens page
        // 2.
        reader.setDisplayedViewIndex(0);
        host.click("toolbar_pdf_bookmark_list").until(() -> host.current() instanceof BookmarkPDF);
        host.item("bookmark_pdf_list", 0).until(() -> host.current() instanceof PlayerActivity);
        assertEquals("2 / 3", host.text("player_pdf_page"));
        // A second tap on the same page removes the bookmark.
        host.click("toolbar_pdf_bookmark");
        assertEquals(0, new TinyDB(host.app).getListString("bookmark_101_1012").size());
        // The marker button toggles the reader between Selecting and Viewing.
        host.click("toolbar_pdf_marker");
        assertEquals(MuPDFReaderView.Mode.Selecting, reader.getMode());
        host.click("toolbar_pdf_marker");
        assertEquals(MuPDFReaderView.Mode.Viewing, reader.getMode());
        // the PDF-only viewer from the lesson list
        host.click("toolbar_pdf_close").until(() -> host.current() instanceof MainActivity);
        // Opened from the lesson list, the player shows only the PDF, with the bottom controls
        // hidden.
        host.click("lecture_pdf_view").until(() -> host.current() instanceof PlayerActivity);
        assertEquals("1 / 3", host.text("player_pdf_page"));
        assertEquals(View.GONE, host.view("player_bottom_layout").getVisibility());
        assertTrue(host.view("player_pdf_page_layout").getTop() >= host.view("toolbar").getBottom()); // the page bar drops to the bottom
        // the lessons playing on do not turn the pages of the PDF-only viewer
        Notification n = shadowOf(MediaPlayerService.getInstance()).getLastForegroundNotification();
        // A next command from the notification must leave the PDF-only viewer's page unchanged.
        host.app.startService(shadowOf(n.actions[2].actionIntent).getSavedIntent());
        host.settle(300);
        assertEquals("1 / 3", host.text("player_pdf_page"));
    }

    @Test
    public void miniPlayerWithoutAPlaylist() throws Exception {
        // A guest with no stored playlist gets the same toast from both mini-player controls.
        host.click("확인").click("로그인 없이 둘러보기").until(() -> host.current() instanceof MainActivity);
        host.click("main_player");
        assertEquals("재생목록이 없습니다.", ShadowToast.getTextOfLatestToast());
        host.click("main_bottom_play");
        assertEquals("재생목록이 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerFromTheDrawerBeforeTheService() throws Exception {
        // an owned lesson played on an earlier run is still the playlist; its PDF is gone
        File pdf = new File(host.app.getFilesDir(), "pdf/101_1011.pdf");
        java.util.ArrayList<Audio> list = new java.util.ArrayList<>();
        // The stored entry names a PDF path that does not exist yet.
        list.add(new Audio("/nofile", "기초 영어 회화", "1강", "1011", "101", "1", "1", pdf.getPath(), "2026-04", "1", false, ""));
        StorageUtil.getInstance(host.app).storeAudio(list);
        signInOwning("1011");
        // Opens the drawer menu and its player item before any service exists.
        host.click("toolbar_menu").pass(500).click("main_menu_player");
        host.current(PlayerActivity.class);
        // With no service yet, marking A-B and seeking do nothing.
        host.click("player_ab").seek("player_seek", 1000); // no service yet: nothing to mark or seek
        host.click("toolbar_close").until(() -> host.current() instanceof MainActivity);
        pdf.getParentFile().mkdirs();
        // Fetches the PDF from the test server into the path the playlist names.
        java.nio.file.Files.copy(new URL(host.server.baseUrl() + "files/pdf/1011.pdf").openStream(), pdf.toPath());
        host.click("toolbar_menu").pass(500).click("main_menu_player");
        // Exactly one reader must remain in the area after the rebuild.
        host.click("다음"); // starts the service and rebuilds the reader in place of the first
        ViewGroup area = (ViewGroup) host.view("player_pdf_layout");
        assertTrue(area.getChildCount() == 1 && area.getChildAt(0) instanceof MuPDFReaderView);
    }

    /** The host's media player: gives the service's player the lesson (what the DRM's playback URL would serve) and prepares it. */
    private MediaPlayer play(int duration) throws Exception {
        // Waits for the service's player to exist and be idle, then settles 200 ms.
        host.until(() -> MediaPlayerService.mediaPlayer != null
                && shadowOf(MediaPlayerService.mediaPlayer).getState() == ShadowMediaPlayer.State.IDLE).settle(200);
        MediaPlayer mp = MediaPlayerService.mediaPlayer;
        // ShadowMediaPlayer can only prepare a source whose media info is registered, here with
        // the given duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("lesson"), new ShadowMediaPlayer.MediaInfo(duration, 0));
        mp.setDataSource("lesson");
        mp.prepare();
        // Waits until the app itself has started playback after prepare.
        host.until(mp::isPlaying).settle(600);
        return mp;
    }

    /** Signs up and in and owns the course (the product row the app's purchase writes). */
    private void signInOwning(String cid) throws Exception {
        // Registers and signs in a separate account, then writes a product row for the given
        // course with a PDF.
        host.call("app_member_insert", "userId", "a@b.c", "userName", "kim", "join_route", "dong-a", "passwd", "pw1234", "mobile_no", "01012345678");
        host.click("확인").click("이메일 로그인").type("signin_email", "a@b.c").type("signin_pwd", "pw1234").click("로그인");
        host.until(() -> host.current() instanceof MainActivity && S.user != null);
        Product.product p = Product.getInstance(host.app).getProduct();
        p.pid = "101";
        p.cid = cid;
        p.productname = "기초 영어 회화";
        p.ispdf = "Y";
        p.account = "a@b.c";
        p.date = "2026-03";
        Product.getInstance(host.app).setData(p);
    }

    /** Signs up and in, owns course 1012, opens it from My Study, downloads its lessons and listens to them all. */
    private void openPlayer(boolean withPdf) throws Exception {
        signInOwning("1012");
        // The restore notice may or may not be showing, so it is closed only when present.
        host.click("My Study").click("main_mystudy_purchase");
        if (host.dialog() != null) {
            host.click("dialog_confirm");
        }
        ((ListView) host.view("mystudy_purchase_list")).getChildAt(0).findViewById(0).performClick();
        // Waits until the course's three lessons are listed.
        host.until(() -> ((ListView) host.view("frag_lecture_list")).getChildCount() == 3);
        if (withPdf) {
            // Waits for the PDF file to exist and its progress dialog to close.
            host.click("lecture_pdf_download").until(() -> new File(host.app.getFilesDir(), "pdf/101_1012.pdf").exists() && host.dialog() == null);
        }
        host.click("lecture_selectall").click("lecture_bottom_download");
        // The third lesson's file is written last, so its existence means all three are
        // downloaded.
        host.until(() -> new File(host.app.getExternalFilesDir(null), "audio/1012/10123_005.m4a.ncg").exists());
        host.click("lecture_selectall").click("lecture_bottom_listen");
        host.until(() -> host.current() instanceof PlayerActivity && host.dialog() == null);
    }
}
