/*
 * Runs the lesson screen, which either plays a course's audio or shows its PDF, with or without
 * audio alongside, depending on the intent extras read in onCreate. Playback itself lives in
 * MediaPlayerService. playAudio starts and binds it or posts a PlayNewAudioEvent, and the screen's
 * progress bar, time labels, play button, titles and PDF reader are handed to the service
 * singleton on connect and on resume, then taken back in onDestroy. StorageUtil holds the shared
 * playlist and current index, which many handlers read back. The PDF side wraps a MuPDFCore in a
 * rebuilt MuPDFReaderView that drives the page labels, the page seek bar, page bookmarks in
 * TinyDB, highlighting and search. initView must run before initPdf or initPlayer, and when
 * isFirst is set most PDF and bookmark features refuse to work.
 */
package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.artifex.mupdfdemo.Annotation;
import com.artifex.mupdfdemo.AsyncTask;
import com.artifex.mupdfdemo.Hit;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.MuPDFView;
import com.artifex.mupdfdemo.OutlineActivityData;
import com.artifex.mupdfdemo.SearchTask;
import com.artifex.mupdfdemo.SearchTaskResult;
import com.bumptech.glide.Glide;
import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.Book;
import com.fenlemex.newebsfm.database.BookFolder;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.EditTextR;
import com.fenlemex.newebsfm.views.TextViewNotoB;
import com.fenlemex.newebsfm.views.TextViewNotoR;
import com.fenlemex.newebsfm.views.TextViewR;
import com.fenlemex.newebsfm.views.VerticalSeekBar;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ssomai.android.scalablelayout.ScalableLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import spencerstudios.com.bungeelib.Bungee;

/**
 * The activity is its own SeekBar listener, so it receives the audio progress bar's events; the
 * volume and page bars get separate anonymous listeners. Two layouts share this one screen: the
 * audio player and the PDF viewer, picked by isPDFViewer and onlyPDF.
 */
public class PlayerActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {
    // 강좌 정보
    private String pid, cid, name, date;
    // 재생 목록
    private ArrayList<Audio> playList = new ArrayList<>();
    /**
     * Set from the binder in onServiceConnected; the rest of the class reaches the service through
     * MediaPlayerService.getInstance() instead.
     */
    private MediaPlayerService player;
    // MP3 재생 화면
    private ImageView mCover;
    private TextViewR mCurrent, mDuration;
    private SeekBar mProgress;
    private Button mPlay;
    private TextViewNotoB mTitle;
    private TextViewNotoR mDesc;
    private Button mToggle, mRepeat;
    private Button mBookmark;
    public static final String Broadcast_PLAY_NEW_AUDIO = "com.fenlemex.newebsfm.PlayNewAudio";

    // PDF 재생 화면
    private boolean isPDFViewer = false;
    private MuPDFCore pdfCore;
    private RelativeLayout pdfLayout;
    private MuPDFReaderView pdfReader;
    private TextViewR mPage, mSearchPage;
    private SeekBar pSeekBar;
    /**
     * Seek bar units per PDF page, fixed in initPdf when the document opens. The page bar runs
     * from 0 to (pages - 1) * pSeekRes, and its progress is rounded to the nearest multiple to
     * pick a page.
     */
    private int pSeekRes;
    private Button mSearchNext, mSearchPrev;
    private Button mHighlight, mPDFBookmark, mPDFBookmarkList;
    /**
     * True while the search bar or highlight mode is in use; a tap on the page then leaves the
     * toolbars shown instead of hiding them.
     */
    private boolean isPDFMode = false;
    /**
     * Built by initPdf for the current core; search() feeds it the query, the direction and the
     * page positions.
     */
    private SearchTask mSearchTask;
    private EditTextR mSearchText;
    /**
     * Folder list for the audio bookmark dialog, reloaded from BookFolder each time the dialog
     * opens and read by position in bookAdapter.
     */
    private ArrayList<BookFolder.BookFolderData> bookFolders = new ArrayList<>();

    // 공통 화면
    private Toolbar mToolbar;
    private LinearLayout mMediaController;
    private LinearLayout playerLayout;
    private ScalableLayout mPDFController, mSoundLayout, mPDFInfoLayout;
    private bookAdapter mAdapter;

    /**
     * JSON strings, each with page and title fields, one per bookmarked page of the current PDF;
     * getBookmark reloads them from TinyDB and setBookmark rewrites them.
     */
    private ArrayList<String> bookmarkArray = new ArrayList<>();
    private TextViewNotoR mPDFTitle;
    /**
     * Set on resume and on configuration change; while true, showUI restores the toolbar alone and
     * leaves the page and media controls hidden.
     */
    private boolean isLandscape = false;
    /**
     * True when the user has no matching product row or no user is signed in. It blocks search,
     * page and audio bookmarks, highlighting and page jumps, locks the reader, and adds the tap
     * layer in onCreate.
     */
    private boolean isFirst = false;
    /**
     * Set when the intent opens a PDF with no audio. The document path then comes from pdfpath,
     * bookmark keys use the intent's pid and cid, and the media, volume and bookmark controls stay
     * hidden.
     */
    private boolean onlyPDF = false;
    private String pdfPath = "";
    private String pdfName = "";
    private TinyDB tinyDB;
    private VerticalSeekBar mSoundSeek;
    /**
     * Created at the end of initView and used only to hide the volume panel after a key press.
     */
    Handler mHandler;
    /**
     * Tracks whether the toolbars are shown, so hideUI can return early and taps can toggle
     * between the two states.
     */
    private boolean isVisibilityUI = true;

    /**
     * Reads every extra before initView, because initView picks the toolbar and layout from
     * isPDFViewer and onlyPDF; initPdf and the tap layer then rely on the views initView found.
     * The cover request, the ownership check and the PDF setup all take pid and cid from the
     * intent, falling back to the first playlist item when the intent carries none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);

        tinyDB = new TinyDB(this);
        isPDFViewer = getIntent().getBooleanExtra("pdf", false); // PDF 일 경우 돌려주는 플래그.
        onlyPDF = getIntent().getBooleanExtra("onlyPDF", false);
        pdfPath = getIntent().getStringExtra("pdfpath");
        pdfName = getIntent().getStringExtra("pdfname");
        pid = getIntent().getStringExtra("pid");
        cid = getIntent().getStringExtra("cid");
        name = getIntent().getStringExtra("name");
        date = getIntent().getStringExtra("date");
        // Null when the intent carries no playlist; the branch below then falls back to the stored
        // one.
        playList = getIntent().getParcelableArrayListExtra("playList");
        initView(); // 레이아웃과 버튼을 초기화
        // With a fresh playlist, playback starts (or the resume dialog appears) right away.
        // Without one, the list StorageUtil kept from earlier playback is reused and no playback
        // request is sent.
        if(playList != null && playList.size() > 0) {
            S.Log("################# PlayerActivity === List 1 ");
            initPlayer(); // 음성 데이터를 호출
        } else {
            S.Log("################# PlayerActivity === List 2 ");
            StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
            playList = storage.loadAudio();
        }

        // Parameters for the player_info request, which replies with the cover image URL.
        HashMap<String, String> hash = new HashMap<>();
        hash.put("product_id", pid == null ? playList.get(0).getPid() : pid);
        S.Log("aaaaaaaa " + (pid == null ? playList.get(0).getPid() : pid));
        new getCover(S.getUrl("player_info"), hash).execute();

        // 첫강 어플에서의 사용여부
        if(S.user != null) {
            // A null row means this account holds no product entry for the course and lesson, and
            // isFirst then puts the screen in the restricted first-lesson mode named by the
            // toasts. pid and cid go through sqlEscape because they are spliced into SQL string
            // literals.
            isFirst = Product.getInstance(this).getSingleData("SELECT * FROM product WHERE pid='" + sqlEscape(pid == null ? playList.get(0).getPid() : pid) + "' AND cid='" + sqlEscape(cid == null ? playList.get(0).getCid() : cid) + "' AND account='" + S.user.getUserId() + "'") == null;
        }
        else {
            // With nobody signed in the same restrictions apply, which also keeps the audio
            // bookmark handler from reaching S.user while it is null.
            isFirst = true;
        }

        S.Log(pid + " / " + cid + " / " + onlyPDF + " / " + isFirst + " / " + isPDFViewer);

        // initPdf runs before the tap layer is added, so the reader it places at index 0 stays
        // beneath that layer.
        if(isPDFViewer) {
            initPdf();
        }
        else {
            // The audio-only screen is held in portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // In restricted mode a transparent, clickable view is laid over the whole PDF area.
        // Because it sits above the reader and handles clicks, taps land on it rather than on the
        // page, and its listener repeats the show/hide toggle of onTapMainDocArea.
        if(isFirst) {
            ImageView touchLayer = new ImageView(this);
            touchLayer.setBackgroundColor(Color.TRANSPARENT);
            touchLayer.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            pdfLayout.addView(touchLayer);

            touchLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    S.Log("touch is click");
                    // Outside the PDF viewer a tap on the layer does nothing.
                    if(!isPDFViewer) return;

                    // A hidden UI is shown again; a shown UI is hidden unless search or highlight
                    // mode is active.
                    if(!isVisibilityUI) showUI();
                    else if(!isPDFMode) hideUI();
                }
            });
        }
    }

    // SQL 문자열 리터럴에 넣을 값의 작은따옴표를 이스케이프
    private static String sqlEscape(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Any FinishEvent posted on the EventBus closes this screen. It is delivered on the main
     * thread, and only while the screen is registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(S.FinishEvent event){
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop, so events are received only while the screen is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-down transition runs after the default back handling finishes the activity.
        Bungee.slideDown(this);
    }

    @Override
    public void onDestroy() {
        // Undoes the keep-screen-on flag that initPdf sets.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The service singleton outlives this screen, so every view reference handed to it is
        // cleared; otherwise it would keep updating views of a destroyed activity.
        if(MediaPlayerService.getInstance() != null) {
            MediaPlayerService.getInstance().setPlayerProgress(null);
            MediaPlayerService.getInstance().setCurrentTimeText(null);
            MediaPlayerService.getInstance().setDurationTimeText(null);
            MediaPlayerService.getInstance().setPlayerPlay(null);
            MediaPlayerService.getInstance().setPlayerTitle(null);
            MediaPlayerService.getInstance().setPlayerSubTitle(null);
            MediaPlayerService.getInstance().setRepeat(null);
            MediaPlayerService.getInstance().setPDF(null);
            MediaPlayerService.getInstance().setPDFTitle(null);
        }

        // The core is saved once, as the screen goes away, after any highlights were added or
        // erased during the session.
        if(pdfCore != null) {
            pdfCore.save();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        S.Log("PlayerActivity onRessume ... " + isPDFViewer);

        // The views are re-attached on every resume because onDestroy of any instance clears them
        // on the shared service. The PDF reader and title are passed only in PDF mode with audio.
        if(MediaPlayerService.getInstance() != null) {
            MediaPlayerService.getInstance().setPlayerProgress(mProgress);
            MediaPlayerService.getInstance().setCurrentTimeText(mCurrent);
            MediaPlayerService.getInstance().setDurationTimeText(mDuration);
            MediaPlayerService.getInstance().setPlayerPlay(mPlay);
            MediaPlayerService.getInstance().setPlayerTitle(mTitle);
            MediaPlayerService.getInstance().setPlayerSubTitle(mDesc);
            MediaPlayerService.getInstance().setRepeat(mRepeat);

            if(isPDFViewer && !onlyPDF) {
                MediaPlayerService.getInstance().setPDF(pdfReader);
                MediaPlayerService.getInstance().setPDFTitle(mPDFTitle);
            }
        }

        // Same orientation handling as onConfigurationChanged, applied on each resume. Landscape
        // goes full screen with the toolbars hidden; portrait clears full screen and calls showUI.
        if(isPDFViewer) {
            if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setLanscapeUI(false);
                showUI();
                isLandscape = false;
            }
            else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setLanscapeUI(true);
                hideUI();
                isLandscape = true;
            }
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // mediaPlayerMonitor reads the current playlist item, which a PDF-only screen does not
        // have.
        if(!onlyPDF) {
            mediaPlayerMonitor();
        }
    }

    /**
     * Refreshes the player's labels and buttons from the playlist item at the index StorageUtil
     * holds, reading the repeat mode from TinyDB. It runs on every resume and after each Repeat
     * press.
     */
    private void mediaPlayerMonitor() {
        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

        if(mPlay != null) mPlay.setBackgroundResource(R.drawable.player_play);
        if(mTitle != null) {
            String msg = playList.get(storage.loadAudioIndex()).isMp3() ? " 본문" : "";
            // The title is the item's title, then the date split on '-', with its first field
            // followed by 년 and its second by 월호, then the 본문 suffix for mp3 items.
            mTitle.setText(playList.get(storage.loadAudioIndex()).getTitle() + " " + playList.get(storage.loadAudioIndex()).getDate().split("-")[0] + "년 " + playList.get(storage.loadAudioIndex()).getDate().split("-")[1] + "월호" + msg);
        }
        // The subtitle reads as the lesson index, then 강, then the item's subtitle.
        if(mDesc != null) mDesc.setText(playList.get(storage.loadAudioIndex()).getLessonIndex() + "강 " + playList.get(storage.loadAudioIndex()).getSubTitle());
        if(mRepeat != null) {
            // The repeat mode is 0, 1 or 2, stored in TinyDB under repeat and cycled by Repeat();
            // any value other than 0 or 1 shows the repeat-all icon.
            int repeat = tinyDB.getInt("repeat", 0);

            // 반복을 사용하지 않음.
            if(repeat == 0) mRepeat.setBackgroundResource(R.drawable.player_repeat_off);
            // 현재 강의를 반복함.
            else if(repeat == 1) mRepeat.setBackgroundResource(R.drawable.player_repeat_1);
                // 강좌 전체를 반복함.
            else mRepeat.setBackgroundResource(R.drawable.player_repeat_on);
        }

        // Only hidden here; showUI makes the button visible again and then re-applies the same mp3
        // check.
        if(playList.get(storage.loadAudioIndex()).isMp3()) {
            mBookmark.setVisibility(View.GONE);
        }
    }

    /**
     * Redoes the full-screen and toolbar state for the new orientation; in the audio-only screen
     * it just re-requests portrait. super is called last, after the window flags and layout have
     * been changed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reset first, so only the landscape branch leaves it true.
        isLandscape = false;
        if(isPDFViewer) {
            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setLanscapeUI(false);
                showUI();
            }
            else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setLanscapeUI(true);
                hideUI();
                isLandscape = true;
            }
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Repositions the PDF toolbar and search bar inside their ScalableLayouts, which place
     * children in virtual units rather than pixels. Landscape uses a 1280 x 80 grid and portrait
     * an 800 x 120 grid; each moveChildView gives left, top, width and height in those units. The
     * close button, for example, is 78 x 72 at (0, 4) in landscape and 118 x 112 at (0, 4) in
     * portrait. The search text and page label get text sizes 28 and 24 in landscape, and 32 and
     * 28 in portrait.
     */
    private void setLanscapeUI(boolean landscape) {
        // Both branches touch the same children in the same order, so a button added to either
        // toolbar needs a position in both.
        if(landscape) {
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).setScaleWidth(1280);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).setScaleHeight(80);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_close), 0, 4, 78, 72);

            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search), 926, 4, 64, 72);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_bookmark), 996, 4, 64, 72);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_bookmark_list), 1066, 4, 64, 72);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_marker), 1136, 4, 64, 72);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).
                    moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_list), 1204, 4, 78, 72);
            // 검색
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).setScaleWidth(1280);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).setScaleHeight(80);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_close), 0, 4, 60, 72);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_text), 80, 0, 500, 66);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_page), 590, 0, 200, 80);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_prev), 1130, 4, 78, 72);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_next), 1204, 4, 78, 72);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).setScale_TextSize((EditTextR)mToolbar.findViewById(R.id.toolbar_pdf_search_text), 28);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).setScale_TextSize((TextViewR)mToolbar.findViewById(R.id.toolbar_pdf_search_page), 24);
        }
        else {
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).setScaleWidth(800);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).setScaleHeight(120);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_close), 0, 4, 118, 112);

            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search), 314, 4, 94, 112);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_bookmark), 408, 4, 94, 112);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_bookmark_list), 502, 4, 94, 112);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_marker), 596, 4, 94, 112);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf)).
                    moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_list), 690, 4, 118, 112);
            // 검색
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).setScaleWidth(800);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).setScaleHeight(120);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_close), 0, 4, 100, 112);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_text), 126, 0, 300, 66);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_page), 432, 0, 150, 120);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_prev), 572, 4, 118, 112);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).moveChildView(mToolbar.findViewById(R.id.toolbar_pdf_search_next), 690, 4, 118, 112);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).setScale_TextSize((EditTextR)mToolbar.findViewById(R.id.toolbar_pdf_search_text), 32);
            ((ScalableLayout) mToolbar.findViewById(R.id.toolbar_pdf_search_layout)).setScale_TextSize((TextViewR)mToolbar.findViewById(R.id.toolbar_pdf_search_page), 28);
        }
    }

    /**
     * Finds the views, shows the toolbar and bottom layouts that match the screen kind, and wires
     * every button. It reads isPDFViewer and onlyPDF, so onCreate sets them first, and initPdf and
     * initPlayer depend on the fields it fills.
     */
    private void initView() {
        S.Log("PlayerActivity initView  ... ");
        mToolbar = findViewById(R.id.toolbar);
        ((Toolbar)findViewById(R.id.toolbar)).findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        // The toolbar layout holds other screens' parts too: its logo, title and general search
        // are hidden here, and the PDF search bar starts hidden until the search button opens it.
        findViewById(R.id.toolbar).findViewById(R.id.toolbar_title).setVisibility(View.GONE);
        findViewById(R.id.toolbar).findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
        playerLayout = findViewById(R.id.player_layout);
        mPDFController = findViewById(R.id.player_pdf_page_layout);
        mPDFInfoLayout = findViewById(R.id.player_pdf_info_layout);
        mSoundLayout = findViewById(R.id.player_sound_layout);
        mMediaController = findViewById(R.id.player_bottom_layout);
        // The player layout is made INVISIBLE rather than GONE, so it keeps its place in the
        // layout while the PDF controls are shown.
        if(isPDFViewer) {
            ((Toolbar)findViewById(R.id.toolbar)).findViewById(R.id.toolbar_player).setVisibility(View.GONE);
            ((Toolbar)findViewById(R.id.toolbar)).findViewById(R.id.toolbar_pdf).setVisibility(View.VISIBLE);
            mPDFController.setVisibility(View.VISIBLE);
            playerLayout.setVisibility(View.INVISIBLE);
            mPDFInfoLayout.setVisibility(View.VISIBLE);
        }
        else {
            ((Toolbar)findViewById(R.id.toolbar)).findViewById(R.id.toolbar_player).setVisibility(View.VISIBLE);
            ((Toolbar)findViewById(R.id.toolbar)).findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
            mPDFController.setVisibility(View.GONE);
            playerLayout.setVisibility(View.VISIBLE);
            mPDFInfoLayout.setVisibility(View.GONE);
        }

        // The search field, its page label and its arrows live inside the toolbar, so they are
        // looked up through it.
        mSearchText = findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_search_text);
        mSearchPage = findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_search_page);
        mSearchPrev = findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_search_prev);
        mSearchNext = findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_search_next);
        mHighlight = findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_marker);
        mPDFBookmark = findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_bookmark);
        mPDFBookmarkList = findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_bookmark_list);

        // Both close buttons finish the activity and play the slide-down transition, like the back
        // key.
        findViewById(R.id.toolbar_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Bungee.slideDown(PlayerActivity.this);
            }
        });

        // 전자수첩 UI
        findViewById(R.id.toolbar_pdf_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Bungee.slideDown(PlayerActivity.this);
            }
        });
        // Opening search swaps the PDF toolbar for the search bar, empties the query, and sets
        // isPDFMode so that taps on the page no longer hide the toolbar.
        findViewById(R.id.toolbar_pdf_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In first-lesson mode, each restricted feature shows the same toast and returns.
                if(isFirst) {
                    Toast.makeText(PlayerActivity.this, "첫강 무료듣기에서는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                isPDFMode = true;
                mSearchText.setText("");
                findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
                findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.toolbar_pdf_bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFirst) {
                    Toast.makeText(PlayerActivity.this, "첫강 무료듣기에서는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Page bookmarks are stored 1-based, while the reader's displayed index is
                // 0-based, so index 0 is page 1.
                setBookmark(pdfReader.getDisplayedViewIndex() + 1);
            }
        });
        findViewById(R.id.toolbar_pdf_bookmark_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFirst) {
                    Toast.makeText(PlayerActivity.this, "첫강 무료듣기에서는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The bookmark list is opened for a result; onActivityResult moves the reader to
                // the page it returns.
                StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

                Intent intent = new Intent(PlayerActivity.this, BookmarkPDF.class);

                // A PDF-only screen has no playlist item, so it passes the intent's pid and cid.
                if(onlyPDF) {
                    intent.putExtra("pid", pid);
                    intent.putExtra("cid", cid);
                }
                else {
                    intent.putExtra("pid", playList.get(storage.loadAudioIndex()).getPid());
                    intent.putExtra("cid", playList.get(storage.loadAudioIndex()).getCid());
                }

                startActivityForResult(intent, BookmarkPDF.BOOKMARK_REQUESTCODE);
            }
        });

        // Toggles between Viewing and Selecting. In Selecting mode a drag selects text and
        // onDocMotion shows the color popup; turning the mode off first deselects any text, so no
        // selection is left on the page.
        findViewById(R.id.toolbar_pdf_marker).setOnClickListener(new View.OnClickListener() {// 형광펜
            @Override
            public void onClick(View v) {
                if(isFirst) {
                    Toast.makeText(PlayerActivity.this, "첫강 무료듣기에서는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                isPDFMode = true;
                if (pdfReader.getMode() == MuPDFReaderView.Mode.Viewing) {
                    pdfReader.setMode(MuPDFReaderView.Mode.Selecting);
                    mHighlight.setBackgroundResource(R.drawable.player_pdf_marker_on);
                } else {
                    ((MuPDFView) pdfReader.getDisplayedView()).deselectText();
                    pdfReader.setMode(MuPDFReaderView.Mode.Viewing);
                    mHighlight.setBackgroundResource(R.drawable.player_pdf_marker_off);
                }
            }
        });
        // The search arrows go backwards (-1) or forwards (1) from the current position; search()
        // supplies the pages.
        findViewById(R.id.toolbar_pdf_search_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(-1);
            }
        });
        findViewById(R.id.toolbar_pdf_search_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(1);
            }
        });
        // When a playlist is stored, MainActivity can show it without arguments; otherwise the
        // course is identified by the intent's pid, cid, name and date. onBackPressed then closes
        // this screen with the slide-down animation.
        findViewById(R.id.toolbar).findViewById(R.id.toolbar_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

                if(storage.loadAudio() != null) {
                    MainActivity.getInstance().goList();
                }
                else {
                    MainActivity.getInstance().goList(pid, cid, name, date);
                }
                onBackPressed();
            }
        });
        // Like the player's list button, except that an mp3 item also passes its mp3 ids to
        // goList.
        findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

                if(storage.loadAudio() != null) {
                    if(storage.loadAudio().get(storage.loadAudioIndex()).isMp3()) {
                        MainActivity.getInstance().goList(pid, cid, name, date, storage.loadAudio().get(storage.loadAudioIndex()).getMp3ids());
                    }
                    else {
                        MainActivity.getInstance().goList();
                    }
                }
                else {
                    MainActivity.getInstance().goList(pid, cid, name, date);
                }
                onBackPressed();
            }
        });
        // Closing search restores the PDF toolbar and clears isPDFMode, so taps hide the toolbars
        // again.
        findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPDFMode = false;
                findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf).setVisibility(View.VISIBLE);
                findViewById(R.id.toolbar).findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
            }
        });

        // Only the key-down of Enter starts a forward search; returning false lets the key event
        // continue to the field's own handling.
        mSearchText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        search(1);
                    }
                }
                return false;
            }
        });
        // The keyboard's action button also searches forward, whatever action id it sends;
        // returning false leaves the default editor action in place.
        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                search(1);
                return false;
            }

        });

        mCover = findViewById(R.id.player_cover);
        pdfLayout = findViewById(R.id.player_pdf_layout);
        // Emptied first, so the PDF area holds only what initPdf and onCreate add: the reader at
        // index 0 and, in restricted mode, the tap layer above it.
        pdfLayout.removeAllViews();
        mPlay = findViewById(R.id.player_play);
        mProgress = findViewById(R.id.player_seek);
        // The activity itself handles this bar; onProgressChanged and onStopTrackingTouch do the
        // A-B repeat and the seeking.
        mProgress.setOnSeekBarChangeListener(this);

        mCurrent = findViewById(R.id.player_current_text);
        mDuration = findViewById(R.id.player_duration_text);

        mPage = findViewById(R.id.player_pdf_page);
        pSeekBar = findViewById(R.id.player_pdf_pageseek);

        mTitle = findViewById(R.id.player_title);
        mDesc = findViewById(R.id.player_sub);
        mToggle = findViewById(R.id.player_ab);
        mRepeat = findViewById(R.id.player_repeat);
        mSoundSeek = findViewById(R.id.player_sound_seek);

        mPDFTitle = findViewById(R.id.player_pdf_title);

        mBookmark = findViewById(R.id.player_bookmark);
        // Saves an audio bookmark into a chosen folder. It needs a running service for the
        // playback position and refuses first-lesson mode, which also guarantees S.user is set
        // below; the folder is picked in a dialog.
        mBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MediaPlayerService.getInstance() == null) {
                    Toast.makeText(PlayerActivity.this, "재생중에 북마크 할 수 있습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(isFirst) {
                    Toast.makeText(PlayerActivity.this, "첫강 무료듣기에서는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                final StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
                // The dialog uses the device default dialog theme with no title and a transparent
                // window background, stretched to full width.
                Dialog dialog = new Dialog(PlayerActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_bookmark);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Folders are read fresh on every open, and a new adapter starts with nothing
                // selected.
                bookFolders = BookFolder.getInstance(PlayerActivity.this).getData();
                mAdapter = new bookAdapter();
                ((ListView)dialog.findViewById(R.id.dialog_book_list)).setAdapter(mAdapter);
                ((ListView)dialog.findViewById(R.id.dialog_book_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The selection is kept in the adapter and the list is redrawn, so the
                        // chosen row is highlighted.
                        mAdapter.setSelectIndex(position);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                ((ButtonEB)dialog.findViewById(R.id.dialog_close)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                ((EditTextR)dialog.findViewById(R.id.dialog_bookname)).setHint(storage.loadAudio().get(storage.loadAudioIndex()).getTitle());

                ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                    // Confirm requires a folder; selectindex stays -1 until a row is tapped.
                    @Override
                    public void onClick(View v) {
                        if(mAdapter.selectindex == -1) {
                            Toast.makeText(PlayerActivity.this, "폴더를 선택해주세요", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // savedate is the local time of saving, to the minute.
                        Calendar mcurrentTime = Calendar.getInstance();

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        String savedate = sdf.format(mcurrentTime.getTime());

                        String title = ((EditTextR)dialog.findViewById(R.id.dialog_bookname)).getText().toString();
                        // Every course field is taken from the stored playlist at the stored
                        // index, the same store playAudio writes before playback starts.
                        Book.BookData bookData = Book.getInstance(PlayerActivity.this).getBookData();
                        bookData.folder_key = mAdapter.getFolderKey();
                        bookData.pid = storage.loadAudio().get(storage.loadAudioIndex()).getPid();
                        bookData.cid = storage.loadAudio().get(storage.loadAudioIndex()).getCid();
                        bookData.lessonId = storage.loadAudio().get(storage.loadAudioIndex()).getLessonId();
                        bookData.name = storage.loadAudio().get(storage.loadAudioIndex()).getTitle();
                        bookData.subname = storage.loadAudio().get(storage.loadAudioIndex()).getSubTitle();
                        // An empty name field falls back to the item's title, which is also the
                        // field's hint.
                        bookData.title = title.length() > 0 ? title : storage.loadAudio().get(storage.loadAudioIndex()).getTitle();
                        // time is the playback position in milliseconds from MediaPlayer. page is
                        // the 1-based page shown, as the reopened entry's pageNum is read, and it
                        // is 0 outside the PDF viewer.
                        bookData.time = String.valueOf(MediaPlayerService.getInstance().getMediaPlayer().getCurrentPosition());
                        // ispdf records, as y or n, whether the bookmark was saved from the PDF
                        // viewer.
                        bookData.ispdf = isPDFViewer ? "y" : "n";
                        bookData.page = isPDFViewer ? String.valueOf(pdfReader.getDisplayedViewIndex() + 1) : "0";
                        bookData.date = storage.loadAudio().get(storage.loadAudioIndex()).getDate();
                        bookData.savedate = savedate;
                        bookData.lessonindex = storage.loadAudio().get(storage.loadAudioIndex()).getLessonIndex();
                        // S.user is non-null here, because a null user sets isFirst and the
                        // handler has already returned in that case.
                        bookData.account = S.user.userId;
                        Book.getInstance(PlayerActivity.this).setData(bookData);

                        Toast.makeText(PlayerActivity.this, "북마크 저장이 완료되었습니다.", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });

                // Not cancelable, so the back key and outside taps do not close it; only close and
                // confirm dismiss it.
                dialog.setCancelable(false);
                dialog.show();
            }
        });


        // The volume bar maps directly onto the music stream. Its max is the stream's max index,
        // and each change sets that index with no flags, so no system volume UI is shown.
        if(!onlyPDF) {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mSoundSeek.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mSoundSeek.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            mSoundSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        else {
            // A PDF-only screen hides every audio control, including the volume panel.
            mPDFInfoLayout.setVisibility(View.GONE);
            mMediaController.setVisibility(View.GONE);
            mBookmark.setVisibility(View.GONE);
            mSoundLayout.setVisibility(View.GONE);
        }
        mHandler = new Handler();
    }

    /**
     * Volume keys are taken over. Each press shows the volume panel and moves the volume bar one
     * step, and the bar's listener applies the new level. Returning true consumes the key, so the
     * system does not change the volume a second time. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Posted runnables are messages with what 0, so this drops the pending hide and the
            // panel stays up for 2000 ms after the last press.
            mHandler.removeMessages(0);
            mSoundLayout.setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSoundLayout.setVisibility(View.GONE);
                }
            }, 2000);
        }

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if(mSoundSeek != null) {
                // SeekBar clamps setProgress to 0..max, so pressing past either end leaves the
                // level unchanged.
                mSoundSeek.setProgress(mSoundSeek.getProgress() + 1);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if(mSoundSeek != null) {
                mSoundSeek.setProgress(mSoundSeek.getProgress() - 1);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns at once when already hidden. In PDF-only mode the media controller is not touched,
     * because initView already hid it.
     */
    public void hideUI() {
        if(!isVisibilityUI) return;
        isVisibilityUI = false;
        mToolbar.setVisibility(View.GONE);
        if(!onlyPDF) mMediaController.setVisibility(View.GONE);
        mPDFController.setVisibility(View.GONE);
        mPDFInfoLayout.setVisibility(View.GONE);
        mBookmark.setVisibility(View.GONE);
    }
    /**
     * The toolbar is shown in every case, but in landscape nothing else is, so the page stays full
     * screen. In portrait the page controls return, and with audio so do the media controller and
     * bookmark button, except that the bookmark is hidden again for mp3 items.
     */
    public void showUI() {
        mToolbar.setVisibility(View.VISIBLE);

        if(!isVisibilityUI) isVisibilityUI = true;

        if(isLandscape) return;

        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

        if(!onlyPDF) {
            mMediaController.setVisibility(View.VISIBLE);
            mBookmark.setVisibility(View.VISIBLE);

            if(playList.get(storage.loadAudioIndex()).isMp3()) {
                mBookmark.setVisibility(View.GONE);
            }
        }
        mPDFController.setVisibility(View.VISIBLE);
        mPDFInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the document and builds a fresh reader on it, hooking page changes, text selection,
     * annotation taps and search into the toolbar state. It runs from onCreate, and again from
     * Play, Next and the other transport buttons when no service exists.
     */
    private void initPdf() {
        // The screen stays on while a PDF is open; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        String book = "";
        if(onlyPDF) {
            book = pdfPath;
        }
        else {
            // With audio, the PDF comes from the app's files directory, named pid_cid.pdf after
            // the first playlist item.
            book = getBaseContext().getFilesDir() + "/pdf/" + playList.get(0).getPid() + "_" + playList.get(0).getCid() + ".pdf";
        }

        // The core and the page bar listener are created only once, but the reader below is
        // rebuilt on every call and takes the place of the previous one.
        if(pdfCore == null) {
            S.Log("pdf .. " + book);
            pdfCore = openFile(book);
            // A document that is missing or fails to open leaves nothing to show: the screen closes.
            if(pdfCore == null) {
                finish();
                return;
            }
            // pSeekRes = ceil(10 / max) * 2, with max = pages - 1 (at least 1), so short documents
            // get several units per page and long ones get two. A 5-page file gives max 4,
            // ceil(10/4) = 3 and pSeekRes 6; an 11-page or larger file gives pSeekRes 2; a 1- or
            // 2-page file gives 20.
            int max = Math.max(pdfCore.countPages()-1, 1);
            pSeekRes = ((max+10-1)/max) * 2;

            pSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Rounds the bar position to the nearest page: with pSeekRes 6, progress 14
                    // gives (14 + 3) / 6 = 2, shown as page 3. Only the labels change while
                    // dragging; the reader moves on release.
                    int p = (progress+pSeekRes/2)/pSeekRes;
                    mPage.setText(String.format("%d / %d", p+1, pdfCore.countPages()));
                    mSearchPage.setText(String.format("%d of %d", p+1, pdfCore.countPages()));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // In restricted mode, releasing the bar leaves the reader where it was,
                    // although the labels already show the dragged page.
                    if(isFirst) {
                        Toast.makeText(PlayerActivity.this, "첫강 무료듣기에서는 사용할 수 없습니다", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    int p = (seekBar.getProgress()+pSeekRes/2)/pSeekRes;
                    pdfReader.setDisplayedViewIndex(p);
                }
            });
        }

        // The previous reader, if any, is taken out, so only one sits in pdfLayout.
        if(pdfReader != null) pdfLayout.removeView(pdfReader);
        pdfReader = new MuPDFReaderView(this) {
            @Override
            protected void onMoveToChild(int viewIndex) {
                if (pdfCore == null)
                    return;
                mPage.setText(String.format("%d / %d", viewIndex+1, pdfCore.countPages()));
                mSearchPage.setText(String.format("%d of %d", viewIndex+1, pdfCore.countPages()));

                pSeekBar.setMax((pdfCore.countPages() - 1) * pSeekRes);

                getBookmark(viewIndex + 1);
                super.onMoveToChild(viewIndex);
            }

            @Override
            protected void onDocMotion() {
                // In Selecting mode, a drag ends by showing a popup of three color swatches at the
                // position the reader stores in elements 2 and 3 of getLastTouchPosition. Each
                // swatch marks the selection with its own three values, returns to Viewing, resets
                // the marker icon and clears isPDFMode. Outside Selecting mode, moving the page
                // hides the toolbars in the PDF viewer.
                if(pdfReader.getMode() == MuPDFReaderView.Mode.Selecting) {
                    int[] pos = pdfReader.getLastTouchPosition();

                    final PopupWindow popup = new PopupWindow(pdfReader);
                    LinearLayout layout = new LinearLayout(PlayerActivity.this);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setBackgroundResource(R.drawable.player_pdf_colorbox);

                    ImageView yellow = new ImageView(PlayerActivity.this);
                    yellow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    yellow.setImageResource(R.drawable.player_pdf_btn_yellow);
                    yellow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MuPDFView) pdfReader.getDisplayedView()).markupSelection(Annotation.Type.HIGHLIGHT, 1f, 0.99f, 0.22f);
                            pdfReader.setMode(MuPDFReaderView.Mode.Viewing);
                            mHighlight.setBackgroundResource(R.drawable.player_pdf_marker_off);
                            isPDFMode = false;
                            popup.dismiss();
                        }
                    });
                    ImageView green = new ImageView(PlayerActivity.this);
                    green.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    green.setImageResource(R.drawable.player_pdf_btn_green);
                    green.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MuPDFView) pdfReader.getDisplayedView()).markupSelection(Annotation.Type.HIGHLIGHT, 0.8f, 0.99f, 0.44f);
                            pdfReader.setMode(MuPDFReaderView.Mode.Viewing);
                            mHighlight.setBackgroundResource(R.drawable.player_pdf_marker_off);
                            isPDFMode = false;
                            popup.dismiss();
                        }
                    });
                    ImageView blue = new ImageView(PlayerActivity.this);
                    blue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    blue.setImageResource(R.drawable.player_pdf_btn_blue);
                    blue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MuPDFView) pdfReader.getDisplayedView()).markupSelection(Annotation.Type.HIGHLIGHT, 0.6f, 0.8f, 0.99f);
                            pdfReader.setMode(MuPDFReaderView.Mode.Viewing);
                            mHighlight.setBackgroundResource(R.drawable.player_pdf_marker_off);
                            isPDFMode = false;
                            popup.dismiss();
                        }
                    });
                    layout.addView(yellow);
                    layout.addView(green);
                    layout.addView(blue);
                    popup.setContentView(layout);
                    popup.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Outside touches plus a set background let a tap elsewhere dismiss the popup
                    // without marking anything.
                    popup.setOutsideTouchable(true);
                    popup.setTouchable(true);
                    popup.setFocusable(true);
                    popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popup.showAtLocation(pdfReader, Gravity.TOP|Gravity.LEFT, pos[2], pos[3]);
                    return;
                }

                if(isPDFViewer) hideUI();
            }

            @Override
            protected void onTapMainDocArea() {
                if(!isPDFViewer) return;

                if(!isVisibilityUI) showUI();
                else if(!isPDFMode) hideUI();
            }

            @Override
            protected void onHit(Hit item) {
                RectF selectedRect = ((MuPDFView)pdfReader.getDisplayedView()).getItemSelectBox();
                int[] pos = pdfReader.getLastTouchPosition();

                if(selectedRect != null) {
                    final PopupWindow popup = new PopupWindow(pdfReader);
                    FrameLayout layout = new FrameLayout(PlayerActivity.this);

                    Button erase = new Button(PlayerActivity.this);
                    erase.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                    erase.setBackgroundResource(R.drawable.player_pdf_btn_erase);
                    erase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MuPDFView pageView = (MuPDFView)pdfReader.getDisplayedView();
                            if (pageView != null)
                                pageView.deleteSelectedAnnotation();

                            // After the delete, the reader is pointed at the same page again and
                            // its bookmark icon is reloaded, then highlight mode is turned off.
                            pdfReader.setDisplayedViewIndex(pdfReader.getDisplayedViewIndex());
                            getBookmark(pdfReader.getDisplayedViewIndex() + 1);
                            pdfReader.setMode(MuPDFReaderView.Mode.Viewing);
                            mHighlight.setBackgroundResource(R.drawable.player_pdf_marker_off);
                            popup.dismiss();
                        }
                    });
                    layout.addView(erase);
                    popup.setContentView(layout);
                    popup.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    popup.setOutsideTouchable(true);
                    popup.setTouchable(true);
                    popup.setFocusable(true);
                    popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popup.showAtLocation(pdfReader, Gravity.TOP|Gravity.LEFT, pos[0], pos[1]);
                }
            }
        };

        // The adapter draws pages from the shared core; the reader starts at index 0 before the
        // saved page is applied.
        pdfReader.setAdapter(new MuPDFPageAdapter(this, null, pdfCore));
        pdfReader.setDisplayedViewIndex(0);
        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

        // With audio, the reader opens at the playlist item's pageNum, which is stored 1-based:
        // pageNum 12 opens index 11.
        if(!onlyPDF && playList.size() != 0) pdfReader.setDisplayedViewIndex(Integer.parseInt(playList.get(storage.loadAudioIndex()).getPageNum()) - 1);
        else pdfReader.setDisplayedViewIndex(0);

        // The page bar is synced to the opening page: with pSeekRes 6, index 11 gives progress 66.
        pSeekBar.setMax((pdfCore.countPages() - 1) * pSeekRes);
        pSeekBar.setProgress(pdfReader.getDisplayedViewIndex() * pSeekRes);

        // onTextFound keeps the hit in SearchTaskResult, where search() reads its page back on the
        // next call.
        mSearchTask = new SearchTask(this, pdfCore) {
            @Override
            protected void onTextFound(SearchTaskResult result) {
                SearchTaskResult.set(result);
                // Ask the ReaderView to move to the resulting page
                pdfReader.setDisplayedViewIndex(result.pageNumber);
                // Make the ReaderView act on the change to SearchTaskResult
                // via overridden onChildSetup method.
                pdfReader.resetupChildren();
            }
        };

        // The lock follows isFirst, the same flag that blocks the restricted toolbar features.
        pdfReader.setLockPDF(isFirst);

        // Added at index 0, so views added later, such as the restricted-mode tap layer, stay
        // above the reader.
        pdfLayout.addView(pdfReader, 0);
    }

    /**
     * Toggles the bookmark for a 1-based page: an entry for that page is removed; otherwise a new
     * one with the page and the PDF or lesson title is appended. The list is written back to
     * TinyDB under bookmark_<pid>_<cid>, and getBookmark reloads it and updates the icon. It edits
     * bookmarkArray as getBookmark last loaded it, which onMoveToChild does on every page change.
     * JSON errors are printed and swallowed.
     */
    private void setBookmark(int pageNum){
        try {
            StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("page", pageNum);

            if(onlyPDF) jsonObject.put("title", pdfName);
            else jsonObject.put("title", storage.loadAudio().get(storage.loadAudioIndex()).getTitle());

            for (int i = 0; i < bookmarkArray.size(); i++) {
                if(pageNum == new JSONObject(bookmarkArray.get(i)).getInt("page")) {
                    bookmarkArray.remove(i);

                    // Writing the whole list replaces the stored one; getBookmark builds the key
                    // the same way.
                    if(onlyPDF) tinyDB.putListString("bookmark_" + pid + "_" + cid, bookmarkArray);
                    else tinyDB.putListString("bookmark_" + storage.loadAudio().get(storage.loadAudioIndex()).getPid() + "_" + storage.loadAudio().get(storage.loadAudioIndex()).getCid(), bookmarkArray);

                    getBookmark(pageNum);
                    return;
                }
            }

            // Only reached when no entry matched, so each page appears at most once.
            bookmarkArray.add(jsonObject.toString());

            if(onlyPDF) tinyDB.putListString("bookmark_" + pid + "_" + cid, bookmarkArray);
            else tinyDB.putListString("bookmark_" + storage.loadAudio().get(storage.loadAudioIndex()).getPid() + "_" + storage.loadAudio().get(storage.loadAudioIndex()).getCid(), bookmarkArray);

            getBookmark(pageNum);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void getBookmark(int pageNum) {
        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
        // Reloads the list before checking, so changes made from the bookmark list screen are
        // seen. With audio, the key comes from the current playlist item, as in setBookmark.
        if(onlyPDF) bookmarkArray = tinyDB.getListString("bookmark_" + pid + "_" + cid);
        else bookmarkArray = tinyDB.getListString("bookmark_" + playList.get(storage.loadAudioIndex()).getPid() + "_" + playList.get(storage.loadAudioIndex()).getCid());

        try {
            for(int i = 0; i < bookmarkArray.size(); i++) {
                // The icon turns on as soon as any stored entry names this page.
                if(pageNum == new JSONObject(bookmarkArray.get(i)).getInt("page")) {
                    mPDFBookmark.setBackgroundResource(R.drawable.player_pdf_bookmark_on);
                    return;
                }
            }

            mPDFBookmark.setBackgroundResource(R.drawable.player_pdf_bookmark_off);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 검색
    private void search(int direction) {
        hideKeyboard();
        int displayPage = pdfReader.getDisplayedViewIndex();
        SearchTaskResult r = SearchTaskResult.get();
        int searchPage = r != null ? r.pageNumber : -1;
        mSearchTask.go(mSearchText.getText().toString(), direction, displayPage, searchPage);
    }
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            mSearchText.requestFocus();
            imm.showSoftInput(mSearchText, 0);
        }
    }
    /**
     * Hides the soft keyboard opened for the search field; a null InputMethodManager is skipped.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
    }

    /**
     * Opens the file into a new MuPDFCore, storing it in pdfCore as well as returning it, and
     * resets the outline data held by OutlineActivityData. Any exception or out-of-memory error is
     * printed and gives null, and initPdf then closes the screen.
     */
    private MuPDFCore openFile(String path) {
        int lastSlashPos = path.lastIndexOf('/');
        String fileName = lastSlashPos == -1
                ? path
                : path.substring(lastSlashPos+1);

        S.Log("Trying to open "+path + " / " + new File(path).exists());
        try {
            pdfCore = new MuPDFCore(this, path);
            OutlineActivityData.set(null);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        S.Log("pdfCore success ");
        return pdfCore;
    }

    private MuPDFCore openBuffer(byte buffer[], String magic) {
        System.out.println("Trying to open byte buffer");


        try {
            pdfCore = new MuPDFCore(this, buffer, magic);
            OutlineActivityData.set(null);
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }

        return pdfCore;
    }




    /**
     * Hands a playlist position to the service in one of two ways. Both first store the playlist
     * and index in StorageUtil, the same store the rest of this screen reads the current item
     * from. Without a bound service, the service is started and then bound through the application
     * context; starting it lets it keep running after unbinding. Otherwise a PlayNewAudioEvent
     * goes out on the EventBus. In both cases pos travels as bookmark when isBookmark is set, and
     * as continue otherwise.
     */
    private void playAudio(int index, int pos, boolean isBookmark){

        S.Log("play Audio .. "+ S.serviceBound);
        if (!S.serviceBound) {
            StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

            storage.storeAudio(playList);
            storage.storeAudioIndex(index);

            Intent playerIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
            if(isBookmark) playerIntent.putExtra("bookmark", pos);
            else playerIntent.putExtra("continue", pos);

            startService(playerIntent);

            // S.serviceBound holds bindService's result; onServiceDisconnected sets it back to
            // false.
            S.serviceBound = getApplicationContext().bindService(playerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            S.Log("############ NEXT PLAY LIST ITEM = " + playList.get(0).getSubTitle());

            // 서비스가 이미 실행 중이면 이벤트로 새 오디오 재생을 요청
            StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

            storage.storeAudio(playList);
            storage.storeAudioIndex(index);

            MediaPlayerService.PlayNewAudioEvent mp = new MediaPlayerService.PlayNewAudioEvent();
            if(isBookmark) mp._bookmark = pos;
            else mp._continue = pos;
            EventBus.getDefault().post(mp);
        }
    }

    /**
     * The five transport buttons share a fallback: with no service instance they run initPlayer,
     * which may show the resume dialog, and rebuild the PDF reader. Otherwise this one pauses a
     * playing player, or resumes the current item.
     */
    public void Play(View view) {
        if(MediaPlayerService.getInstance() == null) {
            initPlayer();
            if(isPDFViewer) initPdf();

            return;
        }

        if(MediaPlayerService.getInstance().getMediaPlayer() != null && MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
            S.Log("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA Play Button ... pause");

            MediaPlayerService.getInstance().pauseMedia();
        } else {
            S.Log("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA Play Button ... play");

            StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
            Audio as = playList.get(storage.loadAudioIndex());

            // Resuming sends the item's saved position as continue, so playback picks up where
            // StorageUtil last recorded it.
            playAudio(storage.loadAudioIndex(), storage.loadPosition(as.getPid(), as.getCid(), as.getLessonId()), false);
        }
    }
    /**
     * Same fallback as Play; with a service, the skip is done entirely by the service.
     */
    public void Next(View view) {
        if(MediaPlayerService.getInstance() == null) {
            initPlayer();
            if(isPDFViewer) initPdf();

            return;
        }

        MediaPlayerService.getInstance().skipToNext();
    }
    public void Prev(View view) {
        if(MediaPlayerService.getInstance() == null) {
            initPlayer();
            if(isPDFViewer) initPdf();

            return;
        }

        MediaPlayerService.getInstance().skipToPrevious();
    }
    public void Next10(View view) {
        if(MediaPlayerService.getInstance() == null) {
            initPlayer();
            if(isPDFViewer) initPdf();

            return;
        }
        MediaPlayerService.getInstance().skipToNext10();
    }
    public void Prev10(View view) {
        if(MediaPlayerService.getInstance() == null) {
            initPlayer();
            if(isPDFViewer) initPdf();

            return;
        }
        MediaPlayerService.getInstance().skipToPrevious10();
    }
    public void Toggle(View view) {
        // A-B repeat advances one step on each press. The first press records A from the current
        // position, the second records B, and the third clears both marks and turns repeat off. A
        // mark of zero counts as unset. With no player there is nothing to mark.
        if(MediaPlayerService.getInstance() == null || MediaPlayerService.getInstance().getMediaPlayer() == null) return;
        if(!MediaPlayerService.getInstance().isToggle) {
            // Marks are MediaPlayer positions in milliseconds, the same units onProgressChanged
            // compares the progress bar against.
            MediaPlayerService.getInstance().toggle_a = MediaPlayerService.getInstance().getMediaPlayer().getCurrentPosition();
            mToggle.setBackgroundResource(R.drawable.player_ab_a);
            MediaPlayerService.getInstance().isToggle = true;
        }
        else if(MediaPlayerService.getInstance().toggle_a != 0 && MediaPlayerService.getInstance().toggle_b == 0) {
            MediaPlayerService.getInstance().toggle_b = MediaPlayerService.getInstance().getMediaPlayer().getCurrentPosition();
            mToggle.setBackgroundResource(R.drawable.player_ab_on);
        }
        else if(MediaPlayerService.getInstance().toggle_a != 0 && MediaPlayerService.getInstance().toggle_b != 0) {
            MediaPlayerService.getInstance().toggle_a = 0;
            MediaPlayerService.getInstance().toggle_b = 0;
            MediaPlayerService.getInstance().isToggle = false;
            mToggle.setBackgroundResource(R.drawable.player_ab_off);
        }
    }
    /**
     * Cycles the repeat mode 0, 1, 2 and back to 0: a stored 2 becomes 3 and wraps to 0. The new
     * mode is stored before mediaPlayerMonitor redraws the icon from TinyDB.
     */
    public void Repeat(View view) {
        int repeat = tinyDB.getInt("repeat", 0);

        repeat++;

        if(repeat >= 3) repeat = 0;

        String msg = "";
        // 반복을 사용하지 않음.
        if(repeat == 0) msg = "반복을 사용하지 않습니다.";
        // 현재 강의를 반복함.
        else if(repeat == 1) msg = "현재 강의를 반복합니다.";
        // 강좌 전체를 반복함.
        else msg = "전체 강의를 반복합니다.";

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

        tinyDB.putInt("repeat", repeat);
        mediaPlayerMonitor();
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    /**
     * Keeps playback inside an active A-B range once B is set. Any progress at or before A, or at
     * or after B, seeks to A + 200 ms. fromUser is not checked, so programmatic changes count too.
     * With A = 10000 and B = 20000, progress 20000 jumps back to 10200.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(MediaPlayerService.getInstance() == null || MediaPlayerService.getInstance().getMediaPlayer() == null) return;
        if(MediaPlayerService.getInstance().isToggle) {
            if(progress <= MediaPlayerService.getInstance().toggle_a && MediaPlayerService.getInstance().toggle_b != 0) {
                MediaPlayerService.getInstance().getMediaPlayer().seekTo(MediaPlayerService.getInstance().toggle_a + 200);
            }
            else if(progress >= MediaPlayerService.getInstance().toggle_b && MediaPlayerService.getInstance().toggle_b != 0) {
                MediaPlayerService.getInstance().getMediaPlayer().seekTo(MediaPlayerService.getInstance().toggle_a + 200);
            }
        }
    }

    /**
     * Seeks to where the drag ended, in milliseconds. Dropping exactly at the duration seeks 5000
     * ms earlier instead: with a 180000 ms track, that is 175000.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(MediaPlayerService.getInstance() == null || MediaPlayerService.getInstance().getMediaPlayer() == null) return;
        if(seekBar.getProgress() == MediaPlayerService.getInstance().getDuration()) {
            MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekBar.getProgress() - 5000);
        }
        else {
            MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekBar.getProgress());
        }
    }

    private void updatePlayer(int res) {

    }


    // 플레이어 ------------------------------------------------------------------------------------
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder service){
            S.Log("Service Connected");
            MediaPlayerService.LocalBinder binder = (MediaPlayerService.LocalBinder) service;
            player = binder.getService();
            S.connection = this;

            MediaPlayerService.getInstance().setPlayerProgress(mProgress);
            MediaPlayerService.getInstance().setCurrentTimeText(mCurrent);
            MediaPlayerService.getInstance().setDurationTimeText(mDuration);
            MediaPlayerService.getInstance().setPlayerPlay(mPlay);
            MediaPlayerService.getInstance().setPlayerTitle(mTitle);
            MediaPlayerService.getInstance().setPlayerSubTitle(mDesc);
            MediaPlayerService.getInstance().setRepeat(mRepeat);
            if(isPDFViewer) {
                MediaPlayerService.getInstance().setPDF(pdfReader);
                MediaPlayerService.getInstance().setPDFTitle(mPDFTitle);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            S.Log("Service Disconnected ");
            S.serviceBound = false;
        }
    };

    // 플레이어 사용
    private void initPlayer() {
        StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
        final Audio as = playList.get(storage.loadAudioIndex());

        if(getIntent().getStringExtra("bookmark") != null && getIntent().getStringExtra("bookmark").length() != 0) {
            playAudio(0, Integer.parseInt(getIntent().getStringExtra("bookmark")), true);
        }
        else if(storage.loadPosition(as.getPid(), as.getCid(), as.getLessonId()) > 0) {
            // The dialog forces portrait while shown; on dismiss, the PDF viewer may rotate again
            // and the audio screen returns to portrait.
            final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_continue);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ((TextViewR)dialog.findViewById(R.id.dialog_continue_text)).setText(S.milliSecondsToTimer(storage.loadPosition(as.getPid(), as.getCid(), as.getLessonId())) + " 까지 들으셨습니다.\n이어서 들으시겠습니까?");
            ((ButtonEB)dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio(storage.loadAudioIndex(), 0, false);
                    dialog.dismiss();
                }
            });
            ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio(storage.loadAudioIndex(), storage.loadPosition(as.getPid(), as.getCid(), as.getLessonId()), false);
                    dialog.dismiss();
                }
            });
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    S.Log("onShowListener portrait ");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    S.Log("onDismissListener orientation ");
                    if(isPDFViewer) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            });
            dialog.show();
        }
        else {
            // Stored before playAudio reads it back, so the index passed is 0.
            storage.storeAudioIndex(0);
            playAudio(storage.loadAudioIndex(), 0, false);
        }

        S.Log("initplayer ... is mp3??????? " + as.isMp3());
    }

    /**
     * Single-choice folder list for the bookmark dialog. selectindex is -1 until a row is tapped,
     * and getFolderKey needs it to be a valid position, which the confirm handler checks first.
     * Rows are cached per position in sparseArray and convertView is not reused, so each position
     * keeps its own inflated view for the adapter's lifetime.
     */
    private class bookAdapter extends BaseAdapter {
        class ViewHolder{
            TextViewNotoR title;
            ScalableLayout layout;
        }

        ViewHolder holder;
        SparseArray<View> sparseArray = new SparseArray<>();
        int selectindex = -1;

        public void setSelectIndex(int i) {
            selectindex = i;
        }

        public int getSelectindex() {
            return selectindex;
        }

        /**
         * Key of the selected folder as stored in BookFolder; it becomes the new bookmark's
         * folder_key.
         */
        public int getFolderKey(){
            return bookFolders.get(selectindex).key;
        }

        @Override
        public int getCount() {
            return bookFolders.size();
        }

        @Override
        public ViewHolder getItem(int position) {
            // Reads the holder from the cached row, so it works only for positions getView has
            // already built.
            return (ViewHolder) sparseArray.get(position).getTag();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View v = convertView;

            // A position seen before gets back its own cached view. The holder field is reset on
            // each call, so the lines below style the right row.
            if (sparseArray.get(position) == null){
                v = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.dialog_bookmark_item, parent, false);

                holder = new ViewHolder();
                holder.layout = v.findViewById(R.id.dialog_book_item_bg);

                holder.title = v.findViewById(R.id.dialog_book_item_title);

                v.setTag(holder);
                sparseArray.put(position, v);
            }
            else {
                v = sparseArray.get(position);
                holder = (ViewHolder) v.getTag();
            }

            // Only the selected row gets the green background; every other row is reset to white,
            // because cached rows keep their last color.
            if(selectindex == position){
                holder.layout.setBackgroundColor(ContextCompat.getColor(PlayerActivity.this, R.color.greenColor));
            }
            else {
                holder.layout.setBackgroundColor(ContextCompat.getColor(PlayerActivity.this, android.R.color.white));
            }

            holder.title.setText(bookFolders.get(position).name);

            return v;
        }
    }


    // 이미지 가져오는 부분.
    private class getCover extends AsyncTask<Void, Void, String>{
        String url;
        HashMap<String, String> hash = new HashMap<>();
        KProgressHUD progress;

        getCover(String url, HashMap<String, String> hash){
            this.hash = hash;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = KProgressHUD.create(PlayerActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Sends the product_id map to the player_info URL and returns the raw reply text.
            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            // The HUD is dismissed before parsing, so a bad reply does not leave it on screen.
            progress.dismiss();
            try {
                S.Log("cover == " + string);
                // A reply that is not JSON or has no image field is printed and leaves the cover
                // unchanged.
                JSONObject json = new JSONObject(string);

                Glide.with(PlayerActivity.this).load(json.getString("image")).into(mCover);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 인터넷 연결이 끊어져 있는지 체크.
            if(!S.isNetwork(PlayerActivity.this)) Glide.with(PlayerActivity.this).load(getResources().getIdentifier("cover_" + (pid != null ? pid : playList.get(0).getPid()), "drawable", getPackageName())).into(mCover);
        }
    }



    /**
     * Handles the page picked in the bookmark list, which is 1-based: page 5 moves the reader to
     * index 4. Other results and cancellations are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == BookmarkPDF.BOOKMARK_REQUESTCODE) {
                int page = data.getIntExtra("page", pdfReader.getDisplayedViewIndex());
                pdfReader.setDisplayedViewIndex(page - 1);
            }
        }
    }
}
