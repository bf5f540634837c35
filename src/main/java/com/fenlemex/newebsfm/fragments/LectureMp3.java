/*
 * Shows the lessons of one audio course for one month, and lets the user download, play and delete
 * lesson files and the course's PDF. onCreateView reads the arguments and builds the views in
 * initView. It then fills lectureArray in one of two ways: when S.isNetwork returns true, from the
 * server through getLectureList, which also writes each lesson to the local Mp3 table; otherwise,
 * from those stored rows. lectureAdapter draws each row from lectureArray and keeps one ViewHolder
 * per position, and that holder's isChecked flag is the selection state that the item-click
 * handler and the shared listener read and write. Every download is queued on the one
 * ThinDownloadManager, and the ids kept in downloadArray decide whether leaving the screen first
 * asks the user to cancel.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.PlayerActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.Ncg2SdkWrapper;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.BookFolder;
import com.fenlemex.newebsfm.database.Mp3;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.views.ExpandableHeightListView;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewNotoR;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.ssomai.android.scalablelayout.ScalableLayout;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import spencerstudios.com.bungeelib.Bungee;

public class LectureMp3 extends SupportFragment {
    private static final int INDEX_TAG = 1;

    private Toolbar mToolbar;
    /**
     * Set from the "json" argument only when that string is non-empty; otherwise it stays null.
     */
    private JSONObject jsonObject;
    private ExpandableHeightListView mListView;
    private lectureAdapter mAdapter;
    private bookAdapter mBookAdapter;
    /**
     * The rows the list shows, one JSON object per lesson carrying lesson_no, origin_nm,
     * lesson_date, page_num and, when present, update_yn. Each load replaces the whole array. The
     * adapter, the selection loops and every click handler index into it by the same position the
     * adapter uses, so array order and row order must stay the same.
     */
    private JSONArray lectureArray = new JSONArray();
    /**
     * Holds download_url, the prefix that each lesson file name is appended to, and book_path, the
     * PDF address. Both the online and the offline load set it, and every download handler reads
     * it.
     */
    private JSONObject downloadObject;
    /**
     * mp3idx comes from the "product" argument and keys both the lesson request and the stored Mp3
     * rows. date is split on "-" into year and month, so it is expected as year-month-day.
     */
    private String mp3idx, pid, cid, courseName, date;
    /**
     * Set once in initView from pid and cid. The PDF view, delete and download actions, and the
     * pdf extra passed to the player, all test this one path.
     */
    private String filePDFPath = "";
    private Button moreInfo, selectAll, downloadPDF, viewPDF;
    private Button mDownload, mListen, mDelete;
    private ScalableLayout mControl;
    private TextViewNotoR mTitle;
    private ScalableLayout mBottom;
    private JSONObject product;
    /**
     * True when a local product row exists for the current account, pid and cid. Play actions pass
     * the "pdf" extra only when this is true and the PDF file also exists.
     */
    private boolean isPDF = false;
    /**
     * Written by select-all and reset by the bottom-bar actions. It is the value that select-all
     * copies into every available row's isChecked.
     */
    private boolean isAllSelect = false;
    /**
     * Set true each time a request is queued. Only the back checks clear it, and only after every
     * id in downloadArray has been asked about.
     */
    private boolean isDownloading = false;

    /**
     * A new manager is made in each onCreateView. Ids in downloadArray have meaning only to the
     * instance that issued them.
     */
    private ThinDownloadManager downloadManager;
    private ArrayList<BookFolder.BookFolderData> bookFolders = new ArrayList<>();
    /**
     * Ids returned by downloadManager.add for lesson and PDF requests. The back checks query each
     * one to learn whether anything is still running.
     */
    private ArrayList<Integer> downloadArray = new ArrayList<>();

    /**
     * Returns a fragment with no arguments. onCreateView only loads a list when the caller has set
     * a bundle with the keys it reads before the fragment is shown.
     */
    public static LectureMp3 getInstance() {
        return new LectureMp3();
    }

    // escapes single quotes for values placed inside SQL string literals
    private static String escapeSql(String value) {
        // Each quote is doubled so the value stays inside its literal, for example it's becomes
        // it''s. A null value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Handles the system back key. If a queued download is still known to the manager, a confirm
     * dialog offers to cancel all downloads and leave. Otherwise the fragment pops right away.
     */
    @Override
    public boolean onBackPressedSupport() {
        // The loop stops at the first id the manager still knows, which leaves isDownloading
        // unchanged. Example: ids [3, 7] where 3 is not found and 7 is queued: pos goes to 1, the
        // loop breaks, and the dialog shows. If both are not found, pos reaches 2 and
        // isDownloading is cleared.
        int pos = 0;
        while (pos < downloadArray.size()) {
            if (downloadManager.query(downloadArray.get(pos)) != ThinDownloadManager.STATUS_NOT_FOUND) {
                break;
            }

            pos++;
            if (pos == downloadArray.size()) {
                isDownloading = false;
            }
        }

        // 다운로드 진행중
        if (isDownloading) {
            // 경고창 띄우기
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
            ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setText("다른 화면으로 이동하면 진행중인 다운로드가 중지됩니다.\n그래도 이동하시겠습니까?");
            // 취소
            dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only closes the dialog, so the downloads keep running and the
                    // fragment stays.
                    dialog.dismiss();
                }
            });
            // 확인
            dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 다운로드 중단 및 백
                    downloadManager.cancelAll();
                    // cancelAll runs before pop, so every request in this manager is stopped,
                    // including any whose id is no longer in downloadArray.
                    pop();
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            pop();
        }

        // Returning true marks the back press as handled in every branch. The fragment then leaves
        // only through pop() here or after the user confirms.
        return true;
    }

    /**
     * Builds the view, then loads the list. With the network check true it starts the server
     * request; with it false it rebuilds lectureArray and downloadObject from stored Mp3 rows and
     * decides on the PDF buttons. The whole body runs inside one try, so a missing argument stops
     * the load but the view is still returned.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.frag_lecturemp3, container, false);

        // The manager is replaced here and downloadArray is reset just below, so ids from an
        // earlier view are never queried against the new manager.
        downloadManager = new ThinDownloadManager();

        Bundle bundle = getArguments();
        new TinyDB(getActivity());
        downloadArray = new ArrayList<>();
        try {
            // The json argument is optional. An empty or absent value leaves jsonObject null.
            if (bundle.getString("json", "").length() > 0) {
                jsonObject = new JSONObject(bundle.getString("json", ""));
            }
            mp3idx = bundle.getString("product", "");
            pid = bundle.getString("pid");
            cid = bundle.getString("cid");
            date = bundle.getString("date");
            courseName = bundle.getString("name", null);

            // init view
            initView(fragmentView);

            // With date "2021-04-10" the title becomes courseName followed by " 2021년 04월 본문". A
            // date with fewer than two "-" parts throws here, and the outer catch then skips the
            // whole load.
            mTitle.setText(courseName + " " + date.split("-")[0] + "년 " + date.split("-")[1] + "월 본문");

            // The source is chosen once for each view creation. A true result requests the server
            // list, which is also stored locally. A false result reads the rows an earlier online
            // load stored.
            if (S.isNetwork(getActivity())) {
                HashMap<String, String> hash = new HashMap<>();
                hash.put("product_mp3_idx", mp3idx);

                // The request runs off the main thread. The list stays empty until onPostExecute
                // fills lectureArray and notifies the adapter.
                new getLectureList(S.getUrl("mp3_lesson_list"), hash).execute();
            } else {
                // Rows are matched on both mp3_idx and account, so only lessons stored under the
                // current account are loaded.
                ArrayList<Mp3.mp3> list = Mp3.getInstance(getActivity()).getData("SELECT * FROM mp3 WHERE mp3_idx='" + escapeSql(mp3idx) + "' AND account='" + escapeSql(S.user.userId) + "'");
                if (list.size() == 0) {
                    Toast.makeText(getActivity(), "목록을 불러오는데 실패하였습니다.\n최초 1회 네트워크가 연결된 상태에서 시도해주세요.", Toast.LENGTH_SHORT).show();
                    pop();
                }

                // Rebuilds the data in the JSON shape the adapter reads: lecture_list items with
                // lesson_no, lesson_nm, origin_nm, lesson_date, page_num and update_yn, plus a down_list
                // entry holding the shared URLs.
                JSONObject offlineJson = new JSONObject();
                JSONArray jsonDown = new JSONArray();
                JSONObject jsonDownObj = new JSONObject();
                // download_url and book_path are taken from the first row. The online load writes
                // the same pair into every row it stores for a course.
                jsonDownObj.put("download_url", list.get(0).download_url);
                jsonDownObj.put("book_path", list.get(0).book_path);
                jsonDown.put(jsonDownObj);

                // Wrapping the single entry in a down_list array mirrors a response shape, and the
                // getJSONArray("down_list").getJSONObject(0) read below depends on it.
                offlineJson.put("down_list", jsonDown);

                JSONArray jsonMp3List = new JSONArray();

                Calendar today = Calendar.getInstance();

                // Each stored row becomes one lesson object, in the order the query returned the
                // rows.
                for (Mp3.mp3 mp3 : list) {
                    JSONObject lessonJson = new JSONObject();
                    lessonJson.put("lesson_no", mp3.lesson_no);
                    // lesson_nm and origin_nm undo the online mapping: the stored name is the
                    // shortened course name, and lesson_name holds the server's origin_nm, which
                    // is what rows display.
                    lessonJson.put("lesson_nm", mp3.name);
                    lessonJson.put("origin_nm", mp3.lesson_name);
                    lessonJson.put("page_num", mp3.book_page);
                    lessonJson.put("lesson_date", mp3.date);

                    // Each row gets its own Calendar so that setting the date does not disturb
                    // today, the shared "now" reference.
                    Calendar itemDate = Calendar.getInstance();

                    // Calendar months start at 0, so "2021-04-10" becomes set(2021, 3, 10), that
                    // is 10 April. The hour, minute and second keep the values from getInstance.
                    itemDate.set(Integer.parseInt(mp3.date.split("-")[0]), Integer.parseInt(mp3.date.split("-")[1]) - 1, Integer.parseInt(mp3.date.split("-")[2]));

                    // itemDate takes the current time of day and is created after today, so a
                    // lesson dated today is not before today and gets "N". Only lessons dated on an
                    // earlier day get "Y".
                    lessonJson.put("update_yn", (itemDate.before(today)) ? "Y" : "N");

                    jsonMp3List.put(lessonJson);
                }

                // The finished object carries lecture_list and down_list, the two keys read just
                // below.
                offlineJson.put("lecture_list", jsonMp3List);

                try {
                    // lectureArray and downloadObject are read back from the built object, so they
                    // end up in the same form the later reads expect.
                    lectureArray = offlineJson.getJSONArray("lecture_list");

                    downloadObject = offlineJson.getJSONArray("down_list").getJSONObject(0);

                    // The adapter was created in initView, so it exists here and only needs to
                    // redraw for the new array.
                    mAdapter.notifyDataSetChanged();

                    // Builds the lookup for a stored product row matching this account, pid and
                    // cid. When S.user is null, an empty account is used.
                    StringBuilder selectQueryB = new StringBuilder();
                    selectQueryB.append("SELECT * FROM product WHERE account='");
                    selectQueryB.append(escapeSql((S.user != null) ? S.user.getUserId() : ""));
                    selectQueryB.append("' AND pid='");
                    selectQueryB.append(escapeSql(pid));
                    selectQueryB.append("' AND cid='");
                    selectQueryB.append(escapeSql(cid));
                    selectQueryB.append("'");

                    // With no product row, both PDF buttons are hidden and moreInfo is moved alone
                    // to x 640. The online path runs the same check and uses the same layout after
                    // it loads.
                    if (Product.getInstance(getActivity()).getSingleData(selectQueryB.toString()) == null) {
                        isPDF = false;
                        viewPDF.setVisibility(View.GONE);
                        downloadPDF.setVisibility(View.GONE);
                        mControl.moveChildView(moreInfo, 640, 0, 156, 80);
                    } else {
                        isPDF = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Any failure above, such as a missing argument or a malformed date, is only printed.
            // The view is still returned with whatever was set up before the failure.
            e.printStackTrace();
        }

        return fragmentView;
    }

    /**
     * Redraws every row so that the play/download buttons and the bookmark match the current files
     * and the value loadLastAudio returns, both of which may change while another screen is on
     * top.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When the fragment becomes visible again, the download ids are forgotten and the list is
     * requested from the server again, with no network check here. Rows keep their cached views
     * and checked state, because lectureAdapter holds them per position.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            downloadArray = new ArrayList<>();

            try {
                HashMap<String, String> hash = new HashMap<>();
                hash.put("product_mp3_idx", mp3idx);
                new getLectureList(S.getUrl("mp3_lesson_list"), hash).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A public entry that performs the same reload as onHiddenChanged, resetting downloadArray
     * first.
     */
    public void refreshMp3List() {
        downloadArray = new ArrayList<>();

        try {
            HashMap<String, String> hash = new HashMap<>();
            hash.put("product_mp3_idx", mp3idx);
            new getLectureList(S.getUrl("mp3_lesson_list"), hash).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes true to MainActivity.setPlayerState when the view goes away, the same value the
     * bottom-bar actions pass after clearing a selection.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ((MainActivity)getActivity()).setPlayerState(true);
    }

    /**
     * Finds and wires every view the rest of the fragment uses. It must run before either load
     * path, since both call notifyDataSetChanged on mAdapter and move buttons inside mControl. The
     * toolbar is reduced to a back button and a title.
     */
    private void initView(View v) {
        mToolbar = (Toolbar)v.findViewById(R.id.toolbar);
        // Only the title part of the shared toolbar stays visible. The logo, player, search and
        // PDF parts are hidden.
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
        ((TextViewB)mToolbar.findViewById(R.id.toolbar_text)).setText("본문 리스트");
        mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check as onBackPressedSupport: the first id the manager still knows keeps
                // isDownloading true and brings up the same warning dialog before leaving.
                int pos = 0;
                while(pos < downloadArray.size()) {
                    if (downloadManager.query(downloadArray.get(pos)) != ThinDownloadManager.STATUS_NOT_FOUND) {
                        break;
                    }

                    pos++;
                    if (pos == downloadArray.size()) {
                        isDownloading = false;
                    }
                }

                // 다운로드 진행중
                if (isDownloading) {
                    // 경고창 띄우기
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_alert);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                    ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setText("다른 화면으로 이동하면 진행중인 다운로드가 중지됩니다.\n그래도 이동하시겠습니까?");
                    // 취소
                    dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // 확인
                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 다운로드 중단 및 백
                            downloadManager.cancelAll();
                            pop();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    pop();
                }
            }
        });

        mListView = (ExpandableHeightListView)v.findViewById(R.id.frag_lecturemp3_list);
        mListView.setExpanded(true);
        mAdapter = new lectureAdapter();
        mListView.setAdapter(mAdapter);
        // Toggles a row's selection. Rows whose update_yn is "n" ignore the click. For the others
        // the check flips, then one pass over all rows clears any "n" row and finds out whether
        // anything is still checked, which drives the select-all icon, the bottom bar and the
        // player state.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // If the row has no update_yn, getString throws, the catch prints it, and the
                    // row is treated as selectable.
                    if (lectureArray.getJSONObject(position).getString("update_yn").equalsIgnoreCase("n")) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // getItem returns the row's ViewHolder, not its JSON, so the flag lives on the
                // cached row view and survives notifyDataSetChanged.
                mAdapter.getItem(position).isChecked = !mAdapter.getItem(position).isChecked;
                mAdapter.notifyDataSetChanged();
                boolean isSelect = false;
                // The pass reads every holder, so each position must already have been drawn once
                // by getView.
                for (int i = 0; i < lectureArray.length(); i ++) {
                    try {
                        if (lectureArray.getJSONObject(i).getString("update_yn").equalsIgnoreCase("n")) {
                            mAdapter.getItem(i).isChecked = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (mAdapter.getItem(i).isChecked) {
                        isSelect = true;
                    }
                }

                if (isSelect) {
                    selectAll.setBackgroundResource(R.drawable.comm_deselectall);
                } else {
                    if (!isSelect) {
                        selectAll.setBackgroundResource(R.drawable.comm_selectall);
                    }
                }

                // Example: checking one row when nothing was selected makes isSelect true,
                // switches the icon to deselect-all, shows the bottom bar and passes false to
                // setPlayerState. Unchecking it reverses all four.
                mBottom.setVisibility((isSelect) ? View.VISIBLE : View.GONE);

                ((MainActivity)getActivity()).setPlayerState(!isSelect);
            }
        });

        // pdf setting
        try {
            // The path depends only on pid and cid, for example pid 12 and cid 3 give <files
            // dir>/pdf/12_3.pdf.
            filePDFPath = getActivity().getFilesDir() + "/pdf/" + pid + "_" + cid + ".pdf";
        } catch (Exception e) {
            e.printStackTrace();
        }

        moreInfo = (Button)v.findViewById(R.id.lecturemp3_moreinfo);
        moreInfo.setOnClickListener(listener);
        selectAll = (Button)v.findViewById(R.id.lecturemp3_selectall);
        selectAll.setOnClickListener(listener);
        mControl = (ScalableLayout)v.findViewById(R.id.lecturemp3_control_layout);
        viewPDF = (Button)v.findViewById(R.id.lecturemp3_pdf_view);
        viewPDF.setOnClickListener(listener);
        mTitle = (TextViewNotoR)v.findViewById(R.id.frag_lecturemp3_title);

        downloadPDF = (Button)v.findViewById(R.id.lecturemp3_pdf_download);
        // The layout follows the file on disk. With a saved PDF, three buttons sit at x 310, 460
        // and 610 and the download button shows the delete icon. Without one, the view button is
        // hidden and moreInfo moves to 450. Positions are in mControl's scaled units.
        if (new File(filePDFPath).exists()) {
            downloadPDF.setBackgroundResource(R.drawable.comm_pdf_delete);
            viewPDF.setVisibility(View.VISIBLE);
            downloadPDF.setVisibility(View.VISIBLE);
            mControl.moveChildView(moreInfo, 310, 0, 156, 80);
            mControl.moveChildView(viewPDF, 460, 0, 152, 80);
            mControl.moveChildView(downloadPDF, 610, 0, 174, 80);
        } else {
            downloadPDF.setBackgroundResource(R.drawable.comm_pdf_download);
            viewPDF.setVisibility(View.GONE);
            downloadPDF.setVisibility(View.VISIBLE);
            mControl.moveChildView(moreInfo, 450, 0, 156, 80);
            mControl.moveChildView(viewPDF, 480, 0, 152, 80);
            mControl.moveChildView(downloadPDF, 610, 0, 192, 80);
        }
        // downloadPDF is wired after its layout is chosen. Its click toggles between deleting the
        // saved file and downloading it.
        downloadPDF.setOnClickListener(listener);

        // The bottom bar holding download, listen and delete is shown only while at least one row
        // is checked.
        mBottom = (ScalableLayout)v.findViewById(R.id.frag_lecturemp3_bottom);
        mDownload = (Button)v.findViewById(R.id.lecturemp3_bottom_download);
        mListen = (Button)v.findViewById(R.id.lecturemp3_bottom_listen);
        mDelete = (Button)v.findViewById(R.id.lecturemp3_bottom_delete);
        mDownload.setOnClickListener(listener);
        mListen.setOnClickListener(listener);
        mDelete.setOnClickListener(listener);
    }

    /**
     * Fetches one course's lesson list in the background under a spinner the user cannot cancel.
     * On the main thread it then replaces lectureArray and downloadObject, stores each lesson in
     * the local Mp3 table for later offline use, and decides whether the PDF controls stay.
     */
    private class getLectureList extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        String url = "";
        HashMap<String, String> hash = new HashMap<>();

        getLectureList(String url, HashMap<String, String> hash) {
            this.url = url;
            this.hash = hash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // setCancellable(false) keeps the spinner up until onPostExecute dismisses it.
            progress = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected String doInBackground(Void... params) {
            WebRequest web = new WebRequest();
            // The url and parameters passed to the constructor are sent through WebRequest, and
            // the returned string is handed unchanged to onPostExecute.
            return web.makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The spinner is dismissed before parsing, so a response that fails to parse still
            // leaves the screen usable with the old list.
            progress.dismiss();

            try {
                JSONObject json = new JSONObject(result);
                lectureArray = json.getJSONArray("list");

                // info holds the same download_url and book_path pair the offline path rebuilds
                // from the first stored row.
                downloadObject = json.getJSONObject("info");

                mAdapter.notifyDataSetChanged();

                // The two URLs are read once and copied into every stored lesson row.
                String downloadURL = downloadObject.getString("download_url");
                String bookPath = downloadObject.getString("book_path");
                for (int i = 0; i < lectureArray.length(); i ++) {
                    // Each lesson is written as an Mp3 row with mp3idx, lesson_no, origin_nm,
                    // lesson_date, page_num, the shared URLs and the current account. These are
                    // the fields the offline branch of onCreateView reads back.
                    Mp3.mp3 mp3 = Mp3.getInstance(getActivity()).getMp3();
                    mp3.mp3_idx = mp3idx;
                    mp3.lesson_no = lectureArray.getJSONObject(i).getString("lesson_no");
                    // When S.printMatches returns 0 the whole course name is stored. Any other
                    // value n keeps the first n characters, for example 6 keeps the first six
                    // characters of a ten-character name.
                    mp3.name = (S.printMatches(courseName) == 0) ? courseName : courseName.substring(0, S.printMatches(courseName));
                    mp3.lesson_name = lectureArray.getJSONObject(i).getString("origin_nm");
                    mp3.date = lectureArray.getJSONObject(i).getString("lesson_date");
                    mp3.download_url = downloadURL;
                    mp3.book_path = bookPath;
                    mp3.book_page = lectureArray.getJSONObject(i).getString("page_num");
                    mp3.account = S.user.userId;

                    Mp3.getInstance(getActivity()).setData(mp3);
                }

                StringBuilder selectQueryB = new StringBuilder();
                selectQueryB.append("SELECT * FROM product WHERE account='");
                selectQueryB.append(escapeSql((S.user == null) ? "" : S.user.getUserId()));
                selectQueryB.append("' AND pid='");
                selectQueryB.append(escapeSql(pid));
                selectQueryB.append("' AND cid='");
                selectQueryB.append(escapeSql(cid));
                selectQueryB.append("'");

                // Same product lookup as the offline branch. With no row, the PDF buttons are
                // hidden and moreInfo is moved to x 640.
                if (Product.getInstance(getActivity()).getSingleData(selectQueryB.toString()) == null) {
                    isPDF = false;
                    viewPDF.setVisibility(View.GONE);
                    downloadPDF.setVisibility(View.GONE);
                    mControl.moveChildView(moreInfo, 640, 0, 156, 80);
                } else {
                    isPDF = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one row view per position the first time that position is asked for and keeps it in
     * sparseArray, ignoring convertView. A row's ViewHolder, including isChecked, therefore lasts
     * as long as the adapter, and getItem can hand it back to the handlers.
     */
    private class lectureAdapter extends BaseAdapter {

        LayoutInflater inflater;
        ViewHolder holder;

        SparseArray<View> sparseArray = new SparseArray<>();

        @Override
        public int getCount() {
            // The count follows lectureArray directly, so replacing the array and notifying is
            // enough to change the row count.
            return lectureArray.length();
        }

        @Override
        public ViewHolder getItem(int position) {
            // Returns the cached row's holder. A position that getView has not built yet has no
            // entry, so callers depend on every row having been drawn.
            return (ViewHolder)sparseArray.get(position).getTag();
        }

        @Override
        public long getItemId(int position) {
            // Row ids are not used; every row reports 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (sparseArray.get(position) == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_lecture_item, parent, false);
                holder = new ViewHolder();
                holder.check = (ImageView)convertView.findViewById(R.id.lecture_item_check);
                holder.title = (TextViewNotoR)convertView.findViewById(R.id.lecture_item_title);
                holder.date = (TextViewR)convertView.findViewById(R.id.lecture_item_date);
                holder.bookmark = (ImageView)convertView.findViewById(R.id.lecture_item_bookmark);
                holder.download = (ImageButton)convertView.findViewById(R.id.lecture_item_download);
                holder.play = (ImageButton)convertView.findViewById(R.id.lecture_item_play);
                holder.progressBar = (ProgressBar)convertView.findViewById(R.id.lecture_item_progress);
                holder.wait = (TextViewR)convertView.findViewById(R.id.lecture_item_wait);
                holder.layout = (ScalableLayout)convertView.findViewById(R.id.layout);
                holder.blank = (Button)convertView.findViewById(R.id.lecture_item_blank);
                // The play and download buttons carry their row position as their view id. Their
                // click handlers read it back with getId to find the lesson.
                holder.download.setId(position);
                holder.play.setId(position);

                convertView.setTag(holder);
                sparseArray.put(position, convertView);
            } else {
                convertView = sparseArray.get(position);
                holder = (ViewHolder)convertView.getTag();
            }

            // Keeping the child views non-focusable lets the row itself receive the list's item
            // clicks.
            holder.check.setFocusable(false);
            holder.play.setFocusable(false);
            holder.download.setFocusable(false);
            holder.blank.setVisibility(View.GONE);

            // The check icon is taken from the holder's flag on every redraw, so changing
            // isChecked and notifying is enough to update it.
            if (holder.isChecked) {
                holder.check.setBackgroundResource(R.drawable.comm_check_on);
            } else {
                holder.check.setBackgroundResource(R.drawable.comm_check_off);
            }

            try {
                holder.title.setText(lectureArray.getJSONObject(position).getString("origin_nm"));
                holder.date.setText(lectureArray.getJSONObject(position).getString("lesson_date"));

                holder.title.setSelected(true);

                // file is the finished lesson file. While a download runs only the tmp_ version
                // exists, so the row keeps its download button until the rename.
                File file = new File(S.getMp3Path(getActivity(), mp3idx).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(position).getString("lesson_no")));

                // A row marked "n" shows only its wait label, with no play, download, bookmark or
                // check. Rows marked otherwise, or with no update_yn, show play when the file
                // exists and download when it does not.
                if (lectureArray.getJSONObject(position).has("update_yn")) {
                    if (lectureArray.getJSONObject(position).getString("update_yn").equalsIgnoreCase("n")) {
                        holder.wait.setVisibility(View.VISIBLE);
                        holder.play.setVisibility(View.GONE);
                        holder.download.setVisibility(View.GONE);
                        holder.bookmark.setVisibility(View.GONE);
                        holder.check.setVisibility(View.GONE);
                    } else {
                        holder.wait.setVisibility(View.GONE);
                        if (file.exists()) {
                            holder.play.setVisibility(View.VISIBLE);
                            holder.download.setVisibility(View.GONE);
                        } else {
                            holder.play.setVisibility(View.GONE);
                            holder.download.setVisibility(View.VISIBLE);
                        }

                        // The bookmark is shown on the lesson whose lesson_no equals the value
                        // loadLastAudio returns for this pid and cid.
                        if (StorageUtil.getInstance(getActivity().getApplicationContext()).loadLastAudio(pid, cid).equals(lectureArray.getJSONObject(position).getString("lesson_no"))) {
                            holder.bookmark.setVisibility(View.VISIBLE);
                        } else {
                            holder.bookmark.setVisibility(View.GONE);
                        }
                    }
                } else {
                    holder.wait.setVisibility(View.GONE);
                    if (file.exists()) {
                        holder.play.setVisibility(View.VISIBLE);
                        holder.download.setVisibility(View.GONE);
                    } else {
                        holder.play.setVisibility(View.GONE);
                        holder.download.setVisibility(View.VISIBLE);
                    }

                    if (StorageUtil.getInstance(getActivity().getApplicationContext()).loadLastAudio(pid, cid).equals(lectureArray.getJSONObject(position).getString("lesson_no"))) {
                        holder.bookmark.setVisibility(View.VISIBLE);
                    } else {
                        holder.bookmark.setVisibility(View.GONE);
                    }
                }

                // Plays this one lesson. It builds a one-item playlist, stops any running
                // MediaPlayerService and clears the cached playlist, then starts PlayerActivity
                // with the list and slides it up.
                holder.play.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int pos = v.getId();

                            ArrayList<Audio> playList = new ArrayList<>();
                            String mp3Path = S.getMp3Path(getActivity(), mp3idx).getPath() + File.separator + S.getNCGFilePath(lectureArray.getJSONObject(pos).getString("lesson_no"));

                            // The track number is the row position plus one as a string, so the
                            // third row gives "3". The PDF path is passed only when the file
                            // exists, otherwise null.
                            Audio newAudio = new Audio(mp3Path, courseName, lectureArray.getJSONObject(pos).getString("origin_nm"), cid, pid, lectureArray.getJSONObject(pos).getString("lesson_no"), lectureArray.getJSONObject(pos).getString("page_num"), (new File(filePDFPath).exists()) ? filePDFPath : null, date, String.valueOf(pos + 1), true, mp3idx);

                            playList.add(newAudio);

                            // The old service is stopped and the cached playlist cleared before
                            // the new activity starts with its own list.
                            if (MediaPlayerService.getInstance() != null) {
                                MediaPlayerService.getInstance().stopSelf();
                            }

                            StorageUtil.getInstance(getActivity().getApplicationContext()).clearCachedAudioPlaylist();

                            Intent intent = new Intent(getActivity(), PlayerActivity.class);
                            intent.putParcelableArrayListExtra("playList", playList);
                            // The "pdf" extra needs both a saved file and a local product row.
                            if (new File(filePDFPath).exists() && isPDF) {
                                intent.putExtra("pdf", true);
                            }
                            intent.putExtra("ismp3", true);
                            startActivity(intent);
                            Bungee.slideUp(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Queues the download of one lesson. The row's spinner shows and its button is
                // disabled; the file is written under a tmp_ name and renamed when complete.
                holder.download.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When S.isNetwork returns false, a toast is shown and nothing is queued.
                        if (!S.isNetwork(getActivity())) {
                            Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            int pos = v.getId();

                            getItem(pos).progressBar.setVisibility(View.VISIBLE);
                            final ViewHolder holder = getItem(pos);
                            // The lesson URL is download_url with the name S.getNCGFilePath builds
                            // from lesson_no appended. The destination is the same name with a
                            // tmp_ prefix, in the folder S.getMp3Path gives for mp3idx.
                            Uri downloadUri = Uri.parse(downloadObject.getString("download_url") + S.getNCGFilePath(lectureArray.getJSONObject(v.getId()).getString("lesson_no")));
                            Uri destinationUri = Uri.parse(new File(S.getMp3Path(getActivity(), mp3idx).getPath(), "tmp_" + S.getNCGFilePath(lectureArray.getJSONObject(v.getId()).getString("lesson_no"))).getPath());

                            S.Log(downloadUri.toString());
                            S.Log(destinationUri.toString());

                            // The holder is set as the download context, so each callback reaches
                            // this row's views without looking the position up again.
                            DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                                    .setRetryPolicy(new DefaultRetryPolicy())
                                    .setDestinationURI(destinationUri).setDownloadContext(holder)
                                    .setStatusListener(new DownloadStatusListenerV1() {
                                        @Override
                                        public void onDownloadComplete(DownloadRequest downloadRequest) {
                                            File oldFile = new File(downloadRequest.getDestinationURI().getPath());
                                            // replaceAll removes every match of tmp_ in the path,
                                            // turning .../tmp_<name> into .../<name>, the path the
                                            // row's exists check and the play handler use.
                                            File newFile = new File(downloadRequest.getDestinationURI().getPath().replaceAll("tmp_", ""));
                                            oldFile.renameTo(newFile);

                                            // The license call is given the renamed path, so the
                                            // rename has to happen first.
                                            Ncg2SdkWrapper.getInstance().acquireLicense(getActivity(), downloadRequest.getDestinationURI().getPath().replaceAll("tmp_", ""), "ncg_sample", "", true);

                                            // View changes are posted to the main thread.
                                            // notifyDataSetChanged then redraws the row, which now
                                            // finds the file and shows play.
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((ViewHolder) downloadRequest.getDownloadContext()).download.setEnabled(true);
                                                    ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setVisibility(View.GONE);
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }

                                        // On failure the button is enabled again, the bar is reset
                                        // to 0 and hidden, and the tmp_ file is left as it is.
                                        @Override
                                        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                            try {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((ViewHolder) downloadRequest.getDownloadContext()).download.setEnabled(true);
                                                        ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setProgress(0);
                                                        ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setVisibility(View.GONE);
                                                    }
                                                });

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                                            ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setProgress(progress);
                                        }
                                    });

                            // The button stays disabled while the request runs; the completion and
                            // failure callbacks both enable it again.
                            holder.download.setEnabled(false);
                            int id = downloadManager.add(downloadRequest);

                            S.Log("Download .... " + id);
                            // The id lets the back checks ask the manager whether this request is
                            // still queued.
                            downloadArray.add(id);
                            isDownloading = true;
                        } catch (Exception e) {
                            Toast.makeText(_mActivity, "Error  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // If a key the row reads is missing from its lesson object, a toast shows the
                // message and the row is returned partly filled.
                Toast.makeText(_mActivity, "Error  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Per-row view references plus isChecked, the row's selection flag that the item-click,
     * select-all and bottom-bar handlers read and write.
     */
    public class ViewHolder {
        ImageView check, bookmark;
        ScalableLayout layout;
        TextViewNotoR title;
        TextViewR date;
        ImageButton download, play;
        ProgressBar progressBar;
        TextViewR wait;
        Button blank;

        boolean isChecked = false;
    }

    /**
     * Fetches the product details for moreInfo and shows them in a dialog. The image is loaded
     * with Glide and passed to S.saveImage with product_id. The title and time become single
     * marquee lines, and the description text gets link movement.
     */
    private class getProductInfo extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        String url = "";
        HashMap<String, String> hash = new HashMap<>();

        getProductInfo(String url, HashMap<String, String> hash) {
            this.url = url;
            this.hash = hash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected String doInBackground(Void... params) {
            WebRequest web = new WebRequest();
            return web.makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // If the response does not parse, no dialog is shown. If a field is missing, the
                // inner catch lets the dialog open with whatever was filled before the failure.
                final JSONObject json = new JSONObject(result);
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_product);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                try {
                    final ImageView imageView = (ImageView)dialog.findViewById(R.id.dialog_info_img);
                    // The bitmap arrives asynchronously with disk caching of all versions, so the
                    // dialog may already be showing when onResourceReady sets it.
                    Glide.with(getActivity()).asBitmap().load(json.getString("main_an_img")).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            imageView.setImageBitmap(resource);

                            try {
                                S.saveImage(getActivity(), resource, json.getString("product_id"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ((TextViewB)dialog.findViewById(R.id.dialog_title)).setText("상세보기");
                    ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setText(json.getString("product_title"));
                    ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSingleLine(true);
                    ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSelected(true);
                    ((TextViewR)dialog.findViewById(R.id.dialog_info_teacher)).setText(json.getString("lecturer_nm"));
                    ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setText(json.getString("send_time"));
                    ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setSingleLine(true);
                    ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setSelected(true);
                    ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setText(json.getString("description"));
                    ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setMovementMethod(LinkMovementMethod.getInstance());
                    // Only the close button dismisses the dialog.
                    dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The spinner is dismissed last, after the dialog is shown or after parsing fails.
            progress.dismiss();

        }
    }

    /**
     * A single click listener shared by the control-row and bottom-bar buttons, dispatched on view
     * id. deleteCount lives on this listener object and is recounted each time delete is pressed.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        private int deleteCount = 0;

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.lecturemp3_moreinfo :
                    // When S.isNetwork returns false, a toast is shown and no request starts.
                    if (!S.isNetwork(getActivity())) {
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    HashMap<String, String> hash = new HashMap<>();
                    hash.put("product_id", pid);
                    new getProductInfo(S.getUrl("fix_product_info"), hash).execute();
                    break;
                case R.id.lecturemp3_selectall :
                    boolean isSelect = false;
                    // If any row is checked, this button clears everything. If none is checked, it
                    // sets isAllSelect and applies it to every available row.
                    for (int i = 0; i < lectureArray.length(); i ++) {
                        if (mAdapter.getItem(i).isChecked) {
                            isSelect = true;
                        }
                    }

                    if (isSelect) {
                        isAllSelect = false;
                        selectAll.setBackgroundResource(R.drawable.comm_selectall);
                    } else {
                        isAllSelect = true;
                        selectAll.setBackgroundResource(R.drawable.comm_deselectall);
                    }

                    // Example: five rows, two of them marked "n" and none checked: isAllSelect
                    // becomes true and the three other rows are checked, while the two "n" rows
                    // are skipped. With any row checked, the same loop clears the other rows
                    // instead.
                    for (int i = 0; i < lectureArray.length(); i ++) {
                        try {
                            if (lectureArray.getJSONObject(i).getString("update_yn").equalsIgnoreCase("n")) {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mAdapter.getItem(i).isChecked = isAllSelect;
                    }
                    mAdapter.notifyDataSetChanged();

                    // The bottom bar and the player state follow isAllSelect rather than a
                    // recount, which matches because every selectable row was just set to that
                    // value.
                    mBottom.setVisibility((isAllSelect) ? View.VISIBLE : View.GONE);

                    ((MainActivity)getActivity()).setPlayerState(!isAllSelect);
                    break;
                // Opens PlayerActivity in PDF-only mode with the saved path, a name built like the
                // list title but ending in 월호, and the course keys.
                case R.id.lecturemp3_pdf_view :
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtra("pdf", true);
                    intent.putExtra("onlyPDF", true);
                    intent.putExtra("pdfpath", filePDFPath);
                    intent.putExtra("pdfname", courseName + " " + date.split("-")[0]
                            + "년 " + date.split("-")[1] + "월호");
                    intent.putExtra("pid", pid);
                    intent.putExtra("cid", cid);
                    intent.putExtra("name", courseName);
                    intent.putExtra("date", date);
                    intent.putExtra("ismp3", true);
                    startActivity(intent);
                    Bungee.slideUp(getActivity());
                    break;
                case R.id.lecturemp3_pdf_download :
                    // pdf 설치되있으면 삭제하기
                    final File pdfFile = new File(filePDFPath);
                    // An existing file is removed after confirmation. The icon then follows
                    // whether the file is really gone, the view button is hidden, and moreInfo and
                    // download move back to the no-PDF positions.
                    if (pdfFile.exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("정말 삭제 하시겠습니까?");
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete result is not checked here; the exists test just
                                // below decides the icon.
                                pdfFile.delete();
                                if (new File(filePDFPath).exists()) {
                                    downloadPDF.setBackgroundResource(R.drawable.comm_pdf_delete);
                                } else {
                                    downloadPDF.setBackgroundResource(R.drawable.comm_pdf_download);
                                }
                                viewPDF.setVisibility(View.GONE);
                                downloadPDF.setVisibility(View.VISIBLE);
                                mControl.moveChildView(moreInfo, 450, 0, 156, 80);
                                mControl.moveChildView(viewPDF, 480, 0, 152, 80);
                                mControl.moveChildView(downloadPDF, 610, 0, 192, 80);

                                Toast.makeText(getActivity(), "삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        builder.show();
                    } else {
                        // pdf 다운로드
                        if (!S.isNetwork(getActivity())) {
                            Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The progress dialog uses the dialog_pdfdownload layout, whose ring and
                        // percent text the progress callback updates.
                        final Dialog pdfdialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                        pdfdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        pdfdialog.setContentView(R.layout.dialog_pdfdownload);
                        pdfdialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        pdfdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // The progress dialog cannot be dismissed by the user. Only the completion
                        // or failure callback, or the catch below, closes it.
                        pdfdialog.setCancelable(false);
                        pdfdialog.show();
                        try {
                            // The PDF is fetched from book_path straight to filePDFPath, with no
                            // temporary name. The dialog is the download context, so the callbacks
                            // can update and close it.
                            DownloadRequest pdfRequest = new DownloadRequest(Uri.parse(downloadObject.getString("book_path")))
                                    .setRetryPolicy(new DefaultRetryPolicy())
                                    .setDestinationURI(Uri.parse(filePDFPath)).setDownloadContext(pdfdialog)
                                    .setStatusListener(new DownloadStatusListenerV1() {
                                        @Override
                                        public void onDownloadComplete(DownloadRequest downloadRequest) {
                                            // On completion the dialog closes and the three-button
                                            // layout is restored with the view button visible,
                                            // matching what initView shows when the file already
                                            // exists.
                                            S.Log("download compelete");
                                            ((Dialog) downloadRequest.getDownloadContext()).dismiss();
                                            if (new File(filePDFPath).exists()) {
                                                downloadPDF.setBackgroundResource(R.drawable.comm_pdf_delete);
                                            } else {
                                                downloadPDF.setBackgroundResource(R.drawable.comm_pdf_download);
                                            }
                                            viewPDF.setVisibility(View.VISIBLE);
                                            downloadPDF.setVisibility(View.VISIBLE);
                                            mControl.moveChildView(moreInfo, 310, 0, 156, 80);
                                            mControl.moveChildView(viewPDF, 460, 0, 152, 80);
                                            mControl.moveChildView(downloadPDF, 610, 0, 174, 80);
                                        }

                                        @Override
                                        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                            // On failure only the dialog is closed; the buttons
                                            // keep their no-PDF layout.
                                            S.Log("Download Failed...");
                                            ((Dialog) downloadRequest.getDownloadContext()).dismiss();
                                        }

                                        @Override
                                        public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                                            // Each update sets the ring maximum to 100 and shows
                                            // the same progress as both the ring value and the
                                            // percent text.
                                            S.Log("download progress .." + progress);

                                            ((CircularProgressBar)((Dialog)downloadRequest.getDownloadContext()).findViewById(R.id.dialog_pdf_progress)).setProgressMax(100f);
                                            ((CircularProgressBar)((Dialog)downloadRequest.getDownloadContext()).findViewById(R.id.dialog_pdf_progress)).setProgress(progress);
                                            ((TextViewB)((Dialog)downloadRequest.getDownloadContext()).findViewById(R.id.dialog_pdf_percent)).setText(progress + "%");
                                        }
                                    });

                            int id = downloadManager.add(pdfRequest);

                            S.Log("Download .... " + id);
                            // The PDF id joins the lesson ids, so a running PDF download also
                            // triggers the warning on back.
                            downloadArray.add(id);
                            isDownloading = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If the request cannot be built, for example because downloadObject
                            // is null or lacks book_path, no callback will run, so the dialog is
                            // closed here.
                            pdfdialog.dismiss();
                        }
                    }
                    break;
                case R.id.lecturemp3_bottom_download :
                    // Queues a download for every checked lesson not yet on disk, using the same
                    // tmp_ naming and callbacks as the row download button, then clears the
                    // selection.
                    int downCount = 0;
                    int downloadedCount = 0;
                    for (int i = 0; i < lectureArray.length(); i ++) {
                        if (mAdapter.getItem(i).isChecked) {
                            downCount ++;
                        }
                    }

                    // With nothing checked, a toast is shown and the selection state is left
                    // untouched.
                    if (downCount == 0) {
                        Toast.makeText(_mActivity, "강의를 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    for (int i = 0; i < lectureArray.length(); i ++) {
                        if (mAdapter.getItem(i).isChecked) {
                            try {
                                File file = new File(S.getMp3Path(getActivity(), mp3idx).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                                // Lessons already on disk are counted in downloadedCount and
                                // skipped. Only missing files get a request.
                                if (file.exists()) {
                                    downloadedCount ++;
                                    continue;
                                }

                                mAdapter.getItem(i).progressBar.setVisibility(View.VISIBLE);
                                final ViewHolder holder = mAdapter.getItem(i);
                                // The URL and the tmp_ destination are built exactly as in the row
                                // download handler, so the completion rename gives the path the
                                // rows check.
                                Uri downloadUri = Uri.parse(downloadObject.getString("download_url") + S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                                Uri destinationUri = Uri.parse(new File(S.getMp3Path(getActivity(), mp3idx).getPath(), "tmp_" + S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no"))).getPath());
                                DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                                        .setRetryPolicy(new DefaultRetryPolicy())
                                        .setDestinationURI(destinationUri).setDownloadContext(holder)
                                        .setStatusListener(new DownloadStatusListenerV1() {
                                            @Override
                                            public void onDownloadComplete(DownloadRequest downloadRequest) {
                                                // After the rename and license call, the row redraw
                                                // switches it from download to play.
                                                File oldFile = new File(downloadRequest.getDestinationURI().getPath());
                                                File newFile = new File(downloadRequest.getDestinationURI().getPath().replaceAll("tmp_", ""));
                                                oldFile.renameTo(newFile);

                                                Ncg2SdkWrapper.getInstance().acquireLicense(getActivity(), downloadRequest.getDestinationURI().getPath().replaceAll("tmp_", ""), "ncg_sample", "", true);

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((ViewHolder) downloadRequest.getDownloadContext()).download.setEnabled(true);
                                                        ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setVisibility(View.GONE);
                                                        mAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                                _mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((ViewHolder) downloadRequest.getDownloadContext()).download.setEnabled(true);
                                                        ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setProgress(0);
                                                        ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setVisibility(View.GONE);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                                                ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setProgress(progress);
                                            }
                                        });

                                // The row's download button stays disabled while its request runs.
                                // The completion or failure callback enables it again.
                                holder.download.setEnabled(false);
                                int id = downloadManager.add(downloadRequest);

                                downloadArray.add(id);
                                S.Log("Download .... " + id);
                                isDownloading = true;
                            } catch (Exception e) {
                                Toast.makeText(_mActivity, "Error  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }

                    // Selection is cleared whether or not any request was queued, and
                    // setPlayerState gets true again.
                    selectAll.setBackgroundResource(R.drawable.comm_selectall);
                    for (int i = 0; i < lectureArray.length(); i ++) {
                        mAdapter.getItem(i).isChecked = false;
                    }
                    isAllSelect = false;
                    mAdapter.notifyDataSetChanged();
                    mBottom.setVisibility(View.GONE);
                    ((MainActivity)getActivity()).setPlayerState(true);

                    S.Log("Download item count = " + downloadedCount + " / " + downCount);

                    // Example: 3 rows checked and 2 already on disk gives downloadedCount 2 and
                    // downCount 3, so one request starts and no toast is shown. The toast appears
                    // only when every checked lesson was already on disk. Selection has already
                    // been reset by this point either way.
                    if (downloadedCount == downCount) {
                        Toast.makeText(getActivity(), "다운받을 강의가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                case R.id.lecturemp3_bottom_listen :
                    // Builds one playlist from the checked lessons whose files exist, in list
                    // order. Checked lessons without a file are skipped.
                    ArrayList<Audio> playList = new ArrayList<>();
                    for (int i = 0; i < lectureArray.length(); i ++) {
                        if (mAdapter.getItem(i).isChecked) {
                            try {
                                String mp3Path;
                                File file = new File(S.getMp3Path(getActivity(), mp3idx).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                                if (file.exists()) {
                                    mp3Path = file.getPath();
                                } else {
                                    continue;
                                }
                                // The track number is the row position plus one, not the playlist
                                // index. Example: checked rows at positions 1 and 4 with files
                                // give "2" and "5".
                                Audio newAudio = new Audio(mp3Path, courseName, lectureArray.getJSONObject(i).getString("origin_nm"), cid, pid, lectureArray.getJSONObject(i).getString("lesson_no"), lectureArray.getJSONObject(i).getString("page_num"), (new File(filePDFPath).exists()) ? filePDFPath : null, date, String.valueOf(i + 1), true, mp3idx);
                                playList.add(newAudio);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // If no checked lesson has a file, only a toast is shown and the selection
                    // stays.
                    if (playList.size() == 0) {
                        Toast.makeText(_mActivity, "다운로드 후 재생가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // As with single-row play, the running service is stopped and the cached
                    // playlist cleared before the player starts.
                    if (MediaPlayerService.getInstance() != null) {
                        MediaPlayerService.getInstance().stopSelf();
                    }

                    StorageUtil.getInstance(getActivity().getApplicationContext()).clearCachedAudioPlaylist();

                    Intent listenIntent = new Intent(getActivity(), PlayerActivity.class);
                    listenIntent.putParcelableArrayListExtra("playList", playList);
                    // The "pdf" extra again needs both the saved file and isPDF.
                    if (new File(filePDFPath).exists() && isPDF) {
                        listenIntent.putExtra("pdf", true);
                    }
                    listenIntent.putExtra("ismp3", true);
                    startActivity(listenIntent);
                    Bungee.slideUp(getActivity());
                    // After the player starts, the selection is cleared and the bottom bar hidden,
                    // the same reset download and delete perform.
                    selectAll.setBackgroundResource(R.drawable.comm_selectall);
                    for (int i = 0; i < lectureArray.length(); i ++) {
                        mAdapter.getItem(i).isChecked = false;
                    }
                    isAllSelect = false;
                    mAdapter.notifyDataSetChanged();
                    mBottom.setVisibility(View.GONE);
                    ((MainActivity)getActivity()).setPlayerState(true);
                    break;
                case R.id.lecturemp3_bottom_delete :
                    // Counts the checked lessons that have a file; the dialog appears only when
                    // there is at least one.
                    deleteCount = 0;
                    for (int i = 0; i < lectureArray.length(); i ++) {
                        if (mAdapter.getItem(i).isChecked) {
                            try {
                                File file = new File(S.getMp3Path(getActivity(), mp3idx).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                                if (file.exists()) {
                                    deleteCount ++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // deleteCount counts only checked lessons that have a file on disk. The confirm
                    // dialog is shown only when there is at least one.
                    if (deleteCount == 0) {
                        Toast.makeText(_mActivity, "삭제할 강의가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_alert);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                    ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setText("선택하신 항목을 정말 삭제하시겠습니까?");
                    dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Deletes the files of all checked rows that exist, shows a completion toast,
                    // then clears the selection and closes the dialog.
                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Becomes true once any checked row gets through the try without an
                            // exception, whether or not its file existed.
                            boolean mp3DeletePass = false;

                            for (int i = 0; i < lectureArray.length(); i ++) {
                                if (mAdapter.getItem(i).isChecked) {
                                    try {
                                        File file = new File(S.getMp3Path(getActivity(), mp3idx).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                                        StorageUtil.getInstance(getActivity().getApplicationContext()).loadAudio();
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        mp3DeletePass = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (mp3DeletePass) {
                                Toast.makeText(getActivity(), "삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                            }

                            // The reset matches the other bottom-bar actions: select-all icon
                            // back, every isChecked false, bottom bar hidden, and true passed to
                            // setPlayerState.
                            selectAll.setBackgroundResource(R.drawable.comm_selectall);
                            for (int i = 0; i < lectureArray.length(); i ++) {
                                mAdapter.getItem(i).isChecked = false;
                            }
                            isAllSelect = false;
                            mAdapter.notifyDataSetChanged();
                            mBottom.setVisibility(View.GONE);
                            ((MainActivity)getActivity()).setPlayerState(true);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    break;
            }
        }
    };

    /**
     * Lists bookFolders by name and paints the row at selectindex in greenColor and the others
     * white. Like lectureAdapter, it keeps one row view per position.
     */
    private class bookAdapter extends BaseAdapter {
        ViewHolder holder;
        SparseArray<View> sparseArray = new SparseArray<>();

        /**
         * -1 highlights no row. getFolderKey needs a valid index first, since bookFolders.get(-1)
         * throws.
         */
        int selectindex = -1;
        public void setSelectIndex(int index) {
            selectindex = index;
        }
        public int getSelectindex() {
            return selectindex;
        }
        public int getFolderKey() {
            return bookFolders.get(selectindex).key;
        }

        @Override
        public int getCount() {
            return bookFolders.size();
        }

        @Override
        public ViewHolder getItem(int position) {
            return (ViewHolder)sparseArray.get(position).getTag();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (sparseArray.get(position) == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_bookmark_item, parent, false);
                holder = new ViewHolder();
                holder.layout = (ScalableLayout)convertView.findViewById(R.id.dialog_book_item_bg);
                holder.title = (TextViewNotoR)convertView.findViewById(R.id.dialog_book_item_title);

                convertView.setTag(holder);
                sparseArray.put(position, convertView);
            } else {
                convertView = sparseArray.get(position);
                holder = (ViewHolder)convertView.getTag();
            }

            if (selectindex == position) {
                holder.layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.greenColor));
            } else {
                holder.layout.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            }

            holder.title.setText(bookFolders.get(position).name);

            return convertView;
        }

        /**
         * A separate holder type from the outer ViewHolder, carrying only the folder title and row
         * background.
         */
        class ViewHolder {
            TextViewNotoR title;
            ScalableLayout layout;
        }
    }
}
