/*
 * Lists the lessons of one course, identified by the pid and cid arguments, and lets the user
 * select lessons to download, play, delete or bookmark, and fetch, view or remove a companion PDF.
 * onCreateView reads the arguments, decides isFirst from the product table, calls initView, and
 * then fills lectureArray and downloadObject in one of two ways: online, through getLectureList;
 * offline, by rebuilding the same JSON shape from rows in the buy table. lectureAdapter keeps one
 * row view per position, and each row's ViewHolder carries the isChecked flag, so every selection
 * loop in the shared click listener reads selection through mAdapter.getItem(i). All downloads go
 * through one ThinDownloadManager. Their ids are collected in downloadArray and read together with
 * isDownloading by the two back handlers, which warn before cancelAll and pop.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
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
import android.widget.ListView;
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
import com.fenlemex.newebsfm.database.Book;
import com.fenlemex.newebsfm.database.BookFolder;
import com.fenlemex.newebsfm.database.Buy;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import spencerstudios.com.bungeelib.Bungee;

public class Lecture extends SupportFragment {

    private Toolbar mToolbar;
    private ExpandableHeightListView mListView;
    private TextViewNotoR mTitle;
    private ScalableLayout mControl, mBottom;
    private Button moreInfo, selectAll, viewPDF, downloadPDF, mDownload, mListen, mDelete, mBookmark;
    /**
     * Holds the lesson rows shown by the list; every row is read for lesson_no, origin_nm,
     * lesson_date, UPDATE_YN and PAGE_NUM. Its length is the adapter count and the bound of every
     * selection loop. Both getLectureList and the offline branch of onCreateView replace the whole
     * array rather than merging into it.
     */
    private JSONArray lectureArray = new JSONArray();
    private lectureAdapter mAdapter;
    private bookAdapter mBookAdapter;
    private ThinDownloadManager downloadManager;

    /**
     * Set once in initView to "<files dir>/pdf/<pid>_<cid>.pdf". Whether that file exists decides
     * the layout of the PDF buttons, whether the PDF button downloads or deletes, and whether play
     * intents get the "pdf" extra and an Audio gets a PDF path.
     */
    private String filePDFPath = "";
    private boolean isAllSelect = false;
    /**
     * Set to true each time a request is queued. Only the back checks in onBackPressedSupport and
     * the toolbar back button set it to false, and only when every tracked id queries as
     * STATUS_NOT_FOUND.
     */
    private boolean isDownloading = false;
    /**
     * True when no user is logged in, or when the product table has no row for this pid, cid and
     * account. While true, select-all is refused and every row except position 0 gets its blank
     * overlay.
     */
    private boolean isFirst = false;
    /**
     * Mirrors IS_BOOK == "Y" from downloadObject. Its only reader is the bookmark writer, which
     * stores it as "y" or "n" in bookData.ispdf.
     */
    private boolean isPDF = false;
    private String pid, cid, courseName, date;
    private JSONObject product;
    /**
     * Parsed from the "json" argument; when present it supplies cid (Course_id) and, if no "name"
     * argument was given, the course name (Course_nm).
     */
    private JSONObject jsonObject;
    /**
     * The first entry of down_list. DOWNLOAD_URL plus the lesson file name forms every lesson
     * download URL, and BOOK_PATH is the PDF source. It is null until a list has loaded, so
     * downloads started before then fail in their catch blocks.
     */
    private JSONObject downloadObject;

    /**
     * Reloaded from BookFolder each time the bookmark dialog opens; bookAdapter reads its size,
     * names and keys by position.
     */
    private ArrayList<BookFolder.BookFolderData> bookFolders = new ArrayList<>();

    /**
     * Ids returned by downloadManager.add, for PDF and lesson downloads alike. onCreateView and
     * onHiddenChanged(false) replace it with an empty list.
     */
    private ArrayList<Integer> downloadArray = new ArrayList<>();

    // listener
    private View.OnClickListener listener = new View.OnClickListener() {

        // Lives on the listener object, so it survives between clicks, but the bulk download press
        // resets it to 0 before counting. It ends up holding the number of checked lessons whose
        // file was already on disk.
        private int downloadedCount = 0;

        @Override
        public void onClick(View v) {
            // The same listener serves select-all, more info, the two PDF buttons and the four
            // bottom-bar buttons, all wired in initView; dispatch is by view id.
            switch (v.getId()) {
                case R.id.lecture_selectall:
                    if (isFirst) {
                        Toast.makeText(getActivity(), "첫강 무료듣기에서는 사용할 수 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // If any row is already checked, the press clears the whole selection. An
                    // empty selection selects all. Example: one row checked, press once, and
                    // every row is cleared.
                    boolean isSelect = false;
                    for (int i = 0; i < lectureArray.length(); i++)
                        if (mAdapter.getItem(i).isChecked)
                            isSelect = true;
                    if (isSelect) {
                        isAllSelect = false;
                        selectAll.setBackgroundResource(R.drawable.comm_selectall);
                    } else {
                        isAllSelect = true;
                        selectAll.setBackgroundResource(R.drawable.comm_deselectall);
                    }
                    // Rows whose UPDATE_YN is "n" in any case are skipped, so select-all never
                    // checks them; the offline branch assigns "N" to lessons dated today or later.
                    // If reading the field throws, the catch lets the row be set like any other.
                    for (int i = 0; i < lectureArray.length(); i++) {
                        try {
                            if (lectureArray.getJSONObject(i).getString("UPDATE_YN").equalsIgnoreCase("n"))
                                continue;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mAdapter.getItem(i).isChecked = isAllSelect;
                    }
                    mAdapter.notifyDataSetChanged();
                    // The bottom bar appears only after a select-all. setPlayerState receives the
                    // inverse, so it is false while a selection is active and true again once it
                    // is cleared.
                    mBottom.setVisibility(isAllSelect ? View.VISIBLE : View.GONE);
                    ((MainActivity) getActivity()).setPlayerState(!isAllSelect);
                    break;

                // Needs a network connection. It posts product_id to the fix_product_info URL, and
                // getProductInfo builds the detail dialog from the reply.
                case R.id.lecture_moreinfo:
                    if (!S.isNetwork(getActivity())) {
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    HashMap<String, String> hash = new HashMap<>();
                    hash.put("product_id", pid);
                    new getProductInfo(S.getUrl("fix_product_info"), hash).execute();
                    break;

                // Acts as a toggle on the local PDF. When the file is absent it downloads
                // BOOK_PATH into filePDFPath with a progress dialog. When the file is present it
                // asks for confirmation and then deletes it.
                case R.id.lecture_pdf_download:
                    // Declared final because the delete confirmation callback below captures it.
                    final File pdfFile = new File(filePDFPath);
                    if (!pdfFile.exists()) {
                        if (!S.isNetwork(getActivity())) {
                            Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        final Dialog dialog = new Dialog(getActivity(),
                                android.R.style.Theme_DeviceDefault_Dialog);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_pdfdownload);
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                                Color.TRANSPARENT));
                        // Not cancelable, so only the complete or failed callback, or the catch
                        // below, closes it. The dialog is passed as the download context so the
                        // callbacks can reach its progress views.
                        dialog.setCancelable(false);
                        dialog.show();

                        try {
                            // If downloadObject is still null or lacks BOOK_PATH, the exception
                            // lands in the catch at the end of this block, which closes the
                            // progress dialog. Nothing is queued in that case.
                            DownloadRequest downloadRequest = new DownloadRequest(
                                    Uri.parse(downloadObject.getString("BOOK_PATH")))
                                    .setRetryPolicy(new DefaultRetryPolicy())
                                    .setDestinationURI(Uri.parse(filePDFPath))
                                    .setDownloadContext(dialog)
                                    .setStatusListener(new DownloadStatusListenerV1() {
                                        @Override
                                        public void onDownloadComplete(DownloadRequest downloadRequest) {
                                            S.Log("download compelete");

                                            ((Dialog) downloadRequest.getDownloadContext()).dismiss();
                                            // The file's existence is checked again rather than
                                            // assumed, so the icon matches what is really on disk
                                            // after the request completes.
                                            if (new File(filePDFPath).exists()) {
                                                downloadPDF.setBackgroundResource(R.drawable.comm_pdf_delete);
                                            } else {
                                                downloadPDF.setBackgroundResource(R.drawable.comm_pdf_download);
                                            }
                                            viewPDF.setVisibility(View.VISIBLE);
                                            downloadPDF.setVisibility(View.VISIBLE);
                                            // These are the same positions initView uses when the
                                            // PDF already exists, so the control row ends up
                                            // looking as it would after reopening the screen.
                                            mControl.moveChildView(moreInfo, 310, 0, 156, 80);
                                            mControl.moveChildView(viewPDF, 460, 0, 152, 80);
                                            mControl.moveChildView(downloadPDF, 610, 0, 174, 80);
                                        }

                                        @Override
                                        public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                            S.Log("Download Failed...");
                                            ((Dialog) downloadRequest.getDownloadContext()).dismiss();
                                        }

                                        @Override
                                        public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                                            // The maximum is set to 100 on every tick, so the
                                            // circular bar and the percent text both read the
                                            // library's progress value as a percentage.
                                            S.Log("download progress .." + progress);
                                            ((CircularProgressBar) ((Dialog) downloadRequest.getDownloadContext()).findViewById(R.id.dialog_pdf_progress)).setProgressMax(100f);
                                            ((CircularProgressBar) ((Dialog) downloadRequest.getDownloadContext()).findViewById(R.id.dialog_pdf_progress)).setProgress(progress);
                                            ((TextViewB) ((Dialog) downloadRequest.getDownloadContext()).findViewById(R.id.dialog_pdf_percent)).setText(progress + "%");
                                        }
                                    });

                            // The id is tracked so the back checks can query it; isDownloading
                            // stays true until those checks find every id gone.
                            int downloadId = downloadManager.add(downloadRequest);
                            downloadArray.add(downloadId);

                            S.Log("Download .... " + downloadId);
                            isDownloading = true;

                        } catch (Exception e) {
                            e.printStackTrace();
                            dialog.dismiss();
                        }
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("정말 삭제 하시겠습니까?");
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The return value of delete is ignored. The existence check that
                                // follows chooses the icon, so a failed delete leaves the delete
                                // icon in place.
                                pdfFile.delete();
                                if (new File(filePDFPath).exists()) {
                                    downloadPDF.setBackgroundResource(R.drawable.comm_pdf_delete);
                                } else {
                                    downloadPDF.setBackgroundResource(R.drawable.comm_pdf_download);
                                }

                                viewPDF.setVisibility(View.GONE);
                                downloadPDF.setVisibility(View.VISIBLE);
                                // These match initView's layout for a missing PDF: the view button
                                // is hidden and more info shifts toward the download button.
                                mControl.moveChildView(moreInfo, 450, 0, 156, 80);
                                mControl.moveChildView(viewPDF, 480, 0, 152, 80);
                                mControl.moveChildView(downloadPDF, 610, 0, 192, 80);

                                Toast.makeText(getActivity(), "삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                            }
                        });
                        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                        builder.show();
                    }
                    break;

                case R.id.lecture_pdf_view:

                    // Opens PlayerActivity in PDF-only mode with no playlist. The course
                    // identifiers are passed so the player can relate the document to this course.
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtra("pdf", true);
                    intent.putExtra("onlyPDF", true);
                    intent.putExtra("pdfpath", filePDFPath);
                    // The date is split on "-": a date "A-B" gives the name courseName + " A년
                    // B월호". A date without "-" makes index 1 throw here, and the click fails.
                    intent.putExtra("pdfname", courseName + " " + date.split("-")[0]
                            + "년 " + date.split("-")[1] + "월호");
                    intent.putExtra("pid", String.valueOf(pid));
                    intent.putExtra("cid", cid);
                    intent.putExtra("name", courseName);
                    intent.putExtra("date", date);
                    startActivity(intent);
                    Bungee.slideUp(getActivity());
                    break;

                // Bulk download first counts the checked rows and refuses an empty selection. It
                // then queues one request per checked lesson whose file is missing, and finally
                // clears the selection whatever happened.
                case R.id.lecture_bottom_download:

                    int downCount = 0;
                    for (int i = 0; i < lectureArray.length(); i++)
                        if (mAdapter.getItem(i).isChecked)
                            downCount++;

                    // Counts checked rows, not rows needing download; the check against
                    // downloadedCount further down tells the two apart.
                    if (downCount == 0) {
                        Toast.makeText(_mActivity, "강의를 선택해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    downloadedCount = 0;

                    for (int i = 0; i < lectureArray.length(); i++) {
                        if (mAdapter.getItem(i).isChecked) {
                            try {
                                // 파일 만들기
                                File file = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));

                                // download 로직
                                if (file.exists()) {
                                    // Lessons already on disk are skipped but counted, so
                                    // downloadedCount == downCount means nothing new was queued.
                                    downloadedCount++;
                                } else {
                                    // The row's progress bar is shown before the request is built.
                                    // If building the request throws, the catch only shows a
                                    // toast.
                                    mAdapter.getItem(i).progressBar.setVisibility(View.VISIBLE);

                                    // The holder is passed as the download context, so each
                                    // callback updates the row that started it, even though the
                                    // listener object is shared.
                                    final ViewHolder holder = mAdapter.getItem(i);

                                    // The URL is DOWNLOAD_URL followed by the lesson file name.
                                    // The destination is the same directory with a "tmp_" prefix,
                                    // so a partial download never sits under the final name that
                                    // every file.exists() check in this class looks for.
                                    DownloadRequest downloadRequest = new DownloadRequest(
                                            Uri.parse(downloadObject.getString("DOWNLOAD_URL")
                                                    + S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no"))))
                                            .setRetryPolicy(new DefaultRetryPolicy())
                                            .setDestinationURI(Uri.parse(new File(S.getAudioPath(getActivity(), cid).getPath(), "tmp_" + S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no"))).getPath()))
                                            .setDownloadContext(holder)
                                            .setStatusListener(new DownloadStatusListenerV1() {
                                                @Override
                                                public void onDownloadComplete(DownloadRequest downloadRequest) {
                                                    // Completion renames the temporary file to its final
                                                    // name by stripping every "tmp_" from the full path.
                                                    // It then calls acquireLicense on that final path,
                                                    // which is why the rename comes first. View updates
                                                    // are posted with runOnUiThread, and
                                                    // notifyDataSetChanged rebinds the row so it shows
                                                    // play instead of download.
                                                    File oldFile = new File(downloadRequest.getDestinationURI().getPath());
                                                    File newFile = new File(downloadRequest.getDestinationURI().getPath().replaceAll("tmp_", ""));
                                                    oldFile.renameTo(newFile);

                                                    // acquire
                                                    Ncg2SdkWrapper.getInstance().acquireLicense(getActivity(), downloadRequest.getDestinationURI().getPath().replaceAll("tmp_", ""), "ncg_sample", "", true);
                                                    // ui 변경
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ((ViewHolder) downloadRequest.getDownloadContext()).download.setEnabled(true);
                                                            ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setVisibility(View.GONE);

                                                            // notify data set changed
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {

                                                    // A failure re-enables the row's button and resets
                                                    // and hides its bar. The temporary file is left as
                                                    // it is, and the id stays in downloadArray.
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

                                    // The button stays disabled until onDownloadComplete or
                                    // onDownloadFailed re-enables it.
                                    holder.download.setEnabled(false);
                                    int downloadId = downloadManager.add(downloadRequest);
                                    downloadArray.add(downloadId);
                                    S.Log("Download .... " + downloadId);
                                    isDownloading = true;
                                }

                            } catch (Exception e) {
                                Toast.makeText(_mActivity, "Error  " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }


                    // The selection is cleared after queuing, even when nothing was queued, so the
                    // bottom bar closes and setPlayerState(true) restores the player.
                    selectAll.setBackgroundResource(R.drawable.comm_selectall);
                    for (int i = 0; i < lectureArray.length(); i++)
                        mAdapter.getItem(i).isChecked = false;
                    isAllSelect = false;
                    mAdapter.notifyDataSetChanged();
                    mBottom.setVisibility(View.GONE);
                    ((MainActivity) getActivity()).setPlayerState(true);

                    S.Log("Download item count = " + downloadedCount + " / " + downCount);
                    // Example: three rows checked, all three files already present, so
                    // downloadedCount 3 == downCount 3 and the toast says nothing was left to
                    // download. With two present and one queued, the counts are 2 and 3 and no
                    // toast appears.
                    if (downloadedCount == downCount) {
                        Toast.makeText(getActivity(), "다운받을 강의가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;

                // Builds the playlist from checked rows whose file exists; rows not yet downloaded
                // are left out without notice. An empty result shows a toast and keeps the
                // selection.
                case R.id.lecture_bottom_listen:
                    ArrayList<Audio> playList = new ArrayList<>();
                    for (int i = 0; i < lectureArray.length(); i++) {
                        if (mAdapter.getItem(i).isChecked) {
                            try {
                                File file = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                                if (file.exists()) {
                                    // Each Audio gets the row's 1-based position as a string, for
                                    // example row 0 → "1". It gets the PDF path only if that file
                                    // exists, and null otherwise.
                                    Audio audio = new Audio(file.getPath(), courseName, lectureArray.getJSONObject(i).getString("origin_nm"), cid, pid, lectureArray.getJSONObject(i).getString("lesson_no"), lectureArray.getJSONObject(i).getString("PAGE_NUM"), new File(filePDFPath).exists() ? filePDFPath : null, date, String.valueOf(i+1), false, null);
                                    playList.add(audio);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (playList.size() == 0) {
                        Toast.makeText(_mActivity, "다운로드 후 재생가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Any running MediaPlayerService is stopped and the cached playlist is cleared
                    // before the player starts with the new list, so the old queue cannot mix into
                    // it.
                    if (MediaPlayerService.getInstance() != null)
                        MediaPlayerService.getInstance().stopSelf();
                    StorageUtil.getInstance(getActivity().getApplicationContext()).clearCachedAudioPlaylist();
                    Intent listenIntent = new Intent(getActivity(), PlayerActivity.class);
                    listenIntent.putParcelableArrayListExtra("playList", playList);
                    if (new File(filePDFPath).exists()) {
                        listenIntent.putExtra("pdf", true);
                    }
                    startActivity(listenIntent);

                    Bungee.slideUp(getActivity());

                    // init 하기
                    selectAll.setBackgroundResource(R.drawable.comm_selectall);
                    for (int i = 0; i < lectureArray.length(); i++)
                        mAdapter.getItem(i).isChecked = false;
                    isAllSelect = false;
                    mAdapter.notifyDataSetChanged();
                    mBottom.setVisibility(View.GONE);
                    ((MainActivity) getActivity()).setPlayerState(true);
                    break;

                // Deletion is offered only when at least one checked lesson has a file. The work
                // itself runs in the confirm handler of a custom alert dialog.
                case R.id.lecture_bottom_delete:

                    int deleteCount = 0;
                    for (int i = 0; i < lectureArray.length(); i++) {
                        if (mAdapter.getItem(i).isChecked) {
                            try {
                                File file = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                                if (file.exists()) {
                                    deleteCount++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (deleteCount == 0) {
                        Toast.makeText(_mActivity, "삭제할 강의가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final Dialog dialog = new Dialog(getActivity(),
                            android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_alert);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                            Color.TRANSPARENT));

                    ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                    ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setText("선택하신 항목을 정말 삭제하시겠습니까?");

                    dialog.findViewById(R.id.dialog_cancel).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    dialog.dismiss();

                                }
                            });
                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Set to true when a checked row was not part of the cached
                                    // playlist. That way the completion toast appears only if at
                                    // least one deleted row was not the one in the player.
                                    boolean isFinished = false;
                                    for (int i = 0; i < lectureArray.length(); i++) {
                                        if (mAdapter.getItem(i).isChecked) {
                                            try {
                                                // 파일 만들기
                                                File file = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));

                                                // storage util delete item 체크
                                                StorageUtil storageUtil = StorageUtil.getInstance(getActivity().getApplicationContext());

                                                // playlist audio
                                                ArrayList<Audio> audioArrayList = storageUtil.loadAudio();
                                                // If the cached playlist holds an entry with this
                                                // cid and lesson, the entire cached playlist is
                                                // cleared, not just that entry, and the row counts
                                                // as current.
                                                boolean isCurrent = false;
                                                if (audioArrayList != null) {
                                                    for (int k = 0; k < audioArrayList.size(); k++) {
                                                        if (audioArrayList.get(k).getCid().equals(cid)
                                                                && audioArrayList.get(k).getLessonId().equals(lectureArray.getJSONObject(i).getString("lesson_no"))) {

                                                            storageUtil.clearCachedAudioPlaylist();

                                                            isCurrent = true;
                                                        }
                                                    }
                                                }

                                                // delete
                                                if (file.exists()) {
                                                    // The file is deleted only if it exists, but the
                                                    // bookmark removal below runs for every checked row,
                                                    // so a checked lesson without a file still loses its
                                                    // bookmarks.
                                                    file.delete();
                                                }

                                                // bookmark까지 삭제
                                                ArrayList<Book.BookData> bookDataArrayList = Book.getInstance(getActivity()).getData(pid, cid);
                                                // getData is keyed only by pid and cid, so each
                                                // bookmark is matched to this row's lesson first.
                                                for (int k = 0; k < bookDataArrayList.size(); k++)
                                                    if (lectureArray.getJSONObject(i).getString("lesson_no").equals(bookDataArrayList.get(k).lessonId))
                                                        Book.getInstance(getActivity()).deleteBookmark(bookDataArrayList.get(k).key);

                                                // Example: two checked rows, one of them in the
                                                // cached playlist. That row clears the playlist and
                                                // calls setBottomPlayerStatus, the other sets
                                                // isFinished, and the toast is shown.
                                                if (isCurrent) {
                                                    // reset main player bot
                                                    ((MainActivity) getActivity()).setBottomPlayerStatus();
                                                } else {
                                                    isFinished = true;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    if (isFinished)
                                        Toast.makeText(getActivity(), "삭제가 완료되었습니다.", Toast.LENGTH_SHORT).show();


                                    // init 하기
                                    selectAll.setBackgroundResource(R.drawable.comm_selectall);
                                    for (int i = 0; i < lectureArray.length(); i++)
                                        mAdapter.getItem(i).isChecked = false;
                                    isAllSelect = false;
                                    mAdapter.notifyDataSetChanged();
                                    mBottom.setVisibility(View.GONE);
                                    ((MainActivity) getActivity()).setPlayerState(true);

                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                    break;

                // Bookmarking needs at least one checked lesson with a file; only those rows are
                // written when the user confirms.
                case R.id.lecture_bottom_bookmark:
                    int bookmarkCount = 0;
                    for (int i = 0; i < lectureArray.length(); i++) {
                        if (mAdapter.getItem(i).isChecked) {
                            try {
                                // 파일 만들기
                                File file = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));

                                if (file.exists()) {
                                    bookmarkCount++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if (bookmarkCount == 0) {
                        Toast.makeText(getActivity(), "강의를 다운로드후 북마크 설정이 가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final Dialog dialogBookmark = new Dialog(getActivity(),
                            android.R.style.Theme_DeviceDefault_Dialog);
                    dialogBookmark.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogBookmark.setContentView(R.layout.dialog_bookmark_multi);
                    dialogBookmark.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialogBookmark.getWindow().setBackgroundDrawable(new ColorDrawable(
                            Color.TRANSPARENT));

                    // Folders are re-read and a new bookAdapter is made each time, so the dialog
                    // always opens with no folder selected (index -1).
                    bookFolders = BookFolder.getInstance(getActivity()).getData();
                    mBookAdapter = new bookAdapter();
                    ((ListView) dialogBookmark.findViewById(R.id.dialog_book_list)).setAdapter(mBookAdapter);
                    ((ListView) dialogBookmark.findViewById(R.id.dialog_book_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Single selection: tapping a folder replaces the previous choice, and
                            // the rebind moves the highlight to it.
                            mBookAdapter.setSelectIndex(i);
                            mBookAdapter.notifyDataSetChanged();
                        }
                    });

                    dialogBookmark.findViewById(R.id.dialog_close).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    dialogBookmark.dismiss();

                                }
                            });
                    StorageUtil.getInstance(getActivity().getApplicationContext());
                    dialogBookmark.findViewById(R.id.dialog_confirm).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // getFolderKey indexes bookFolders with the selection, so the
                                    // confirm handler must refuse -1 before calling it.
                                    if (mBookAdapter.getSelectindex() == -1) {
                                        Toast.makeText(getActivity(), "폴더를 선택해주세요.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    // All bookmarks saved by one press share a single timestamp,
                                    // formatted as "yyyy-MM-dd HH:mm".
                                    Calendar mCalendar = Calendar.getInstance();
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                                    for (int i = 0; i < lectureArray.length(); i++) {
                                        if (mAdapter.getItem(i).isChecked) {
                                            try {

                                                // 파일 만들기
                                                File file = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                                                // Rows without a file are skipped even when checked,
                                                // which matches the earlier count that allowed the
                                                // dialog to open.
                                                if (file.exists()) {
                                                    Book.BookData bookData = Book.getInstance(getActivity()).getBookData();
                                                    bookData.folder_key = mBookAdapter.getFolderKey();
                                                    bookData.pid = pid;
                                                    bookData.cid = cid;
                                                    bookData.lessonId = lectureArray.getJSONObject(i).getString("lesson_no");

                                                    bookData.name = courseName;
                                                    bookData.subname = lectureArray.getJSONObject(i).getString("origin_nm");
                                                    bookData.title = courseName;
                                                    // The playback position starts at "0", and
                                                    // lessonindex is the 1-based row position, the same
                                                    // numbering used for Audio objects.
                                                    bookData.time = "0";
                                                    bookData.ispdf = isPDF ? "y" : "n";
                                                    bookData.page = lectureArray.getJSONObject(i).getString("PAGE_NUM");
                                                    bookData.date = lectureArray.getJSONObject(i).getString("lesson_date");
                                                    bookData.savedate = format.format(mCalendar.getTime());
                                                    bookData.lessonindex = String.valueOf(i+1);
                                                    bookData.account = S.user.userId;

                                                    Book.getInstance(getActivity()).setData(bookData);

                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // The success toast is shown after the loop even if a row's
                                    // write threw, because each row's exception is caught and only
                                    // logged.
                                    Toast.makeText(getActivity(), "북마크가 설정되었습니다.", Toast.LENGTH_SHORT).show();

                                    // 선택된 아이템 초기화
                                    selectAll.setBackgroundResource(R.drawable.comm_selectall);
                                    for (int i = 0; i < lectureArray.length(); i++)
                                        mAdapter.getItem(i).isChecked = false;
                                    isAllSelect = false;
                                    mAdapter.notifyDataSetChanged();
                                    mBottom.setVisibility(View.GONE);
                                    ((MainActivity) getActivity()).setPlayerState(true);

                                    dialogBookmark.dismiss();
                                }
                            });
                    dialogBookmark.setCancelable(false);
                    dialogBookmark.show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns a bare fragment with no arguments. onCreateView reads "json", "product", "pid",
     * "cid", "date" and "name" from getArguments(), so the caller must attach a Bundle before
     * showing it.
     */
    public static Lecture getInstance() {
        return new Lecture();
    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: O'Brien becomes O''Brien, and a null value stays null. Every SQL string built
        // in onCreateView passes pid, cid and the account through this.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Handles the system back press. It asks for confirmation before leaving while downloads may
     * still be running, and it always returns true, so the press counts as consumed and pop() or
     * the dialog decides what happens.
     */
    @Override
    public boolean onBackPressedSupport() {

        // downloading counts as finished only when every tracked request reports status 64
        int i = 0;
        // Example: ids [3, 4] where 3 is not found and 4 is still known. The loop stops at i = 1
        // and the flag stays true. With an empty list the loop never runs and isDownloading keeps
        // its old value.
        while (i < downloadArray.size() && downloadManager.query(downloadArray.get(i)) == ThinDownloadManager.STATUS_NOT_FOUND) {
            i++;

            if (i == downloadArray.size())
                isDownloading = false;
        }

        if (isDownloading) {
            // alert dialog
            final Dialog dialog = new Dialog(getActivity(),
                    android.R.style.Theme_DeviceDefault_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_alert);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));

            ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
            ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setText("다른 화면으로 이동하면 진행중인 다운로드가 중지됩니다.\n그래도 이동하시겠습니까?");

            dialog.findViewById(R.id.dialog_cancel).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();

                        }
                    });
            dialog.findViewById(R.id.dialog_confirm).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // cancelAll stops every request of this manager before the fragment is
                            // popped, so no callback is left updating a row of a closed screen.
                            downloadManager.cancelAll();
                            pop();

                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else {
            pop();
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The download manager and a fresh id list are created before any argument parsing. That
        // order keeps both usable even if the parsing below throws into the outer catch.
        View v = inflater.inflate(R.layout.frag_lecture, container, false);

        downloadManager = new ThinDownloadManager();

        Bundle bundle = getArguments();

        new TinyDB(getActivity());

        downloadArray = new ArrayList<>();

        // A missing "json" or "product" argument defaults to "", and the length check turns that
        // into a null object.
        try {
            if (bundle.getString("json", "").length() > 0)
                jsonObject = new JSONObject(bundle.getString("json", ""));

            if (bundle.getString("product", "").length() > 0)
                product = new JSONObject(bundle.getString("product", ""));

            // pid comes from the product JSON when one was passed, and cid from the course JSON;
            // otherwise both are read as plain string arguments.
            if (product != null) {
                pid = product.getString("product_id");
            } else {
                pid = bundle.getString("pid");
            }

            if (jsonObject != null) {
                cid = jsonObject.getString("Course_id");
            } else {
                cid = bundle.getString("cid");
            }

            date = bundle.getString("date");
            // The "name" argument wins. Course_nm is only the fallback, so this line needs
            // jsonObject when no name was passed.
            if ((courseName = bundle.getString("name", null)) == null)
                courseName = jsonObject.getString("Course_nm");
            SpannableStringBuilder builder = new SpannableStringBuilder(courseName);
            // A "+교재" suffix is replaced with "+e-book", and in either case the last 7 characters
            // are coloured red. "+e-book" has exactly 7 characters, so when it ends the name the
            // span covers just that suffix.
            if (courseName.contains("+교재")) {
                courseName = courseName.replace("+교재", "+e-book");
                builder = new SpannableStringBuilder(courseName);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), courseName.length() - 7, courseName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (courseName.contains("+e-book")) {
                builder = new SpannableStringBuilder(courseName);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), courseName.length() - 7, courseName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A null user makes isFirst true without running the query; otherwise isFirst is true
            // exactly when getSingleData returns null for this pid, cid and account.
            isFirst = S.user != null ? null == Product.getInstance(getActivity()).getSingleData("SELECT * FROM product WHERE pid='" + escapeSql(pid) + "' AND cid='" + escapeSql(cid) + "' AND account='" + escapeSql(S.user.getUserId()) + "'") : true;
            S.Log("WWWWWWWWWWWWHAT " + courseName + " / " + pid + " / " + cid + " / " + isFirst);
            // initView must run before the title is set and before the offline branch, because
            // both use mTitle, viewPDF, downloadPDF, mControl and mAdapter.
            initView(v);

            // The builder's spans are lost here, because concatenating with + turns it into a
            // plain String. For a date "A-B" the title reads builder + " A년 B월".
            mTitle.setText(builder + " " + date.split("-")[0] + "년 " + date.split("-")[1] + "월");

            // With a network the list is fetched asynchronously. Without one, it is rebuilt from
            // the buy table rows that getLectureList stored on an earlier online visit.
            if (S.isNetwork(getActivity())) {
                HashMap<String, String> hash = new HashMap<>();
                hash.put("courseID", cid);

                new getLectureList(S.getUrl("lesson_list"), hash).execute();
            } else {
                ArrayList<Buy.Lecture> lectures = Buy.getInstance(getActivity()).getData("SELECT * FROM buy WHERE pid='" + escapeSql(pid) + "' AND cid='" + escapeSql(cid) + "' AND account='" + escapeSql(S.user.userId) + "'");

                // An empty result shows a toast and calls pop(), but the code below still runs and
                // calls lectures.get(0); that exception is caught by the outer catch.
                if (lectures.size() == 0) {
                    Toast.makeText(getActivity(), "목록을 불러오는데 실패하였습니다.\n최초 1회 네트워크가 연결된 상태에서 시도해주세요.", Toast.LENGTH_SHORT).show();
                    pop();
                }

                // The offline JSON copies the server's reply: a down_list holding one object and a
                // lecture_list. The adapter and the click listener therefore read the same keys in
                // both modes.
                JSONObject offlineJson = new JSONObject();

                JSONArray downArray = new JSONArray();
                JSONObject downObj = new JSONObject();
                // The download URL, IS_BOOK flag and PDF path come from the first stored row only;
                // getLectureList writes the same three values into every row.
                downObj.put("DOWNLOAD_URL", lectures.get(0).download_url);
                downObj.put("IS_BOOK", lectures.get(0).ispdf);
                downObj.put("BOOK_PATH", lectures.get(0).download_pdf);
                downArray.put(downObj);
                offlineJson.put("down_list", downArray);

                JSONArray jsonArray = new JSONArray();
                Calendar today = Calendar.getInstance();
                for (Buy.Lecture lecture : lectures) {
                    JSONObject lessonJson = new JSONObject();
                    lessonJson.put("lesson_no", lecture.lessonid);
                    lessonJson.put("lesson_nm", lecture.title);
                    lessonJson.put("origin_nm", lecture.subtitle);
                    lessonJson.put("lesson_time", lecture.lessontime);
                    lessonJson.put("lesson_date", lecture.date);

                    Calendar itemDate = Calendar.getInstance();
                    // lesson_date is parsed as year-month-day, and the month is reduced by 1
                    // because Calendar months are zero-based. itemDate keeps the current time of
                    // day, so a lesson dated today is not before now and counts as upcoming.
                    itemDate.set(Integer.parseInt(lecture.date.split("-")[0]), Integer.parseInt(lecture.date.split("-")[1]) - 1, Integer.parseInt(lecture.date.split("-")[2]));
                    // Lessons dated today or later get "N", which the adapter shows as waiting and
                    // the selection code refuses; earlier lessons get "Y".
                    if (!itemDate.before(today))
                        lessonJson.put("UPDATE_YN", "N");
                    else
                        lessonJson.put("UPDATE_YN", "Y");
                    lessonJson.put("PAGE_NUM", lecture.pagenum);
                    jsonArray.put(lessonJson);
                }
                offlineJson.put("lecture_list", jsonArray);
                try {
                    lectureArray = offlineJson.getJSONArray("lecture_list");
                    downloadObject = offlineJson.getJSONArray("down_list").getJSONObject(0);
                    // When there is no book, both PDF buttons are hidden and more info moves to
                    // the position that getLectureList also uses in this case.
                    if (downloadObject.getString("IS_BOOK").equals("Y")) {
                        isPDF = true;
                    } else {
                        isPDF = false;
                        viewPDF.setVisibility(View.GONE);
                        downloadPDF.setVisibility(View.GONE);
                        mControl.moveChildView(moreInfo, 640, 0, 156, 80);
                    }
                    mAdapter.notifyDataSetChanged();

                    // 오디오 파일 구 버전에 있는지 체크 setting
                    boolean checkArchive = false;
                    // Checks whether any lesson file exists only under S.getAudioPathOld and not
                    // under S.getAudioPath. If so, MainActivity.checkAfterStorage receives cid and
                    // the adapter. Unlike the online version, this loop does not stop at the first
                    // hit, but the outcome is the same.
                    for (int i = 0; i < lectureArray.length(); i++) {
                        // 파일 만들기
                        File audioFile = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                        File oldAudioFile = new File(S.getAudioPathOld(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));

                        S.Log(audioFile.getPath());
                        S.Log(oldAudioFile.getPath());
                        S.Log(audioFile.exists() + " / " + oldAudioFile.exists());
                        if (oldAudioFile.exists() && !audioFile.exists()) {
                            checkArchive = true;
                        }
                    }
                    if (checkArchive) {
                        ((MainActivity) getActivity()).checkAfterStorage(cid, mAdapter);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Rebinding on resume lets the play/download buttons and the bookmark marker follow file and
     * last-audio changes made while another screen was in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * When the fragment is shown again, it clears the tracked ids and fetches the list again.
     * isDownloading is not reset here, so it stays true until a back check clears it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            downloadArray = new ArrayList<>();

            try {
                HashMap<String, String> hash = new HashMap<>();
                hash.put("courseID", cid);
                // The request runs without the network check that onCreateView makes. If it fails,
                // the exception is caught in onPostExecute and the old list stays.
                new getLectureList(S.getUrl("lesson_list"), hash).execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores the player state that row selection may have turned off, so leaving with rows still
     * checked does not leave the player disabled.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).setPlayerState(true);
    }

    /**
     * Sets up the toolbar, the lesson list with its adapter and row-click selection, filePDFPath,
     * the PDF button layout, and the listener wiring for every button. onCreateView relies on it
     * having run before it touches any of these views.
     */
    private void initView(View v) {
        mToolbar = v.findViewById(R.id.toolbar);
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
        ((TextViewB) mToolbar.findViewById(R.id.toolbar_text)).setText("강의 리스트");
        // The toolbar back button repeats onBackPressedSupport step for step: the same id check,
        // the same warning dialog, cancelAll and then pop.
        mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // downloading counts as finished only when every tracked request reports status 64
                        int i = 0;
                        // Same scan as in onBackPressedSupport: the flag is cleared only when the
                        // loop gets through every id, each one querying as STATUS_NOT_FOUND.
                        while (i < downloadArray.size() && downloadManager.query(downloadArray.get(i)) == ThinDownloadManager.STATUS_NOT_FOUND) {
                            i++;

                            if (i == downloadArray.size())
                                isDownloading = false;
                        }

                        if (isDownloading) {
                            // alert dialog
                            final Dialog dialog = new Dialog(getActivity(),
                                    android.R.style.Theme_DeviceDefault_Dialog);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_alert);
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                                    Color.TRANSPARENT));

                            ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                            ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setText("다른 화면으로 이동하면 진행중인 다운로드가 중지됩니다.\n그래도 이동하시겠습니까?");

                            dialog.findViewById(R.id.dialog_cancel).setOnClickListener(
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {

                                            dialog.dismiss();

                                        }
                                    });
                            dialog.findViewById(R.id.dialog_confirm).setOnClickListener(
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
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
        mListView = v.findViewById(R.id.frag_lecture_list);
        // setExpanded is called before the adapter is attached and is part of the list's setup for
        // this screen.
        mListView.setExpanded(true);
        mAdapter = new lectureAdapter();
        mListView.setAdapter(mAdapter);
        // A row tap toggles that row's isChecked, unless its UPDATE_YN is "n". It then recounts
        // the selection to set the select-all icon, the bottom bar and the player state.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    // Returning here keeps waiting rows unselectable; if the field cannot be read,
                    // the tap falls through and toggles the row.
                    if (lectureArray.getJSONObject(i).getString("UPDATE_YN").equalsIgnoreCase("n"))
                        return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mAdapter.getItem(i).isChecked = !mAdapter.getItem(i).isChecked;
                mAdapter.notifyDataSetChanged();
                boolean isSelect = false;
                // Any "n" row is forced unchecked, and isSelect becomes true if any row remains
                // checked. The bottom bar tracks isSelect.
                for (int j = 0; j < lectureArray.length(); j++) {
                    try {
                        if (lectureArray.getJSONObject(j).getString("UPDATE_YN").equalsIgnoreCase("n"))
                            mAdapter.getItem(j).isChecked = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (mAdapter.getItem(j).isChecked)
                        isSelect = true;
                }
                // The icon shows deselect-all while anything is checked, matching select-all's
                // rule that a press with any row checked clears them all.
                if (isSelect) {
                    selectAll.setBackgroundResource(R.drawable.comm_deselectall);
                } else if (!isSelect) {
                    selectAll.setBackgroundResource(R.drawable.comm_selectall);
                }
                mBottom.setVisibility(isSelect ? View.VISIBLE : View.GONE);
                ((MainActivity) getActivity()).setPlayerState(!isSelect);
            }
        });

        try {
            // The path is computed before the existence check below and before any listener can
            // run. Example: pid 12 and cid 34 give "<files dir>/pdf/12_34.pdf".
            filePDFPath = getActivity().getFilesDir() + "/pdf/" + pid + "_" + cid + ".pdf";
        } catch (Exception e) {
            e.printStackTrace();
        }

        moreInfo = v.findViewById(R.id.lecture_moreinfo);
        moreInfo.setOnClickListener(listener);
        selectAll = v.findViewById(R.id.lecture_selectall);
        selectAll.setOnClickListener(listener);
        mControl = v.findViewById(R.id.lecture_control_layout);
        viewPDF = v.findViewById(R.id.lecture_pdf_view);
        viewPDF.setOnClickListener(listener);
        mTitle = v.findViewById(R.id.frag_lecture_title);

        downloadPDF = v.findViewById(R.id.lecture_pdf_download);
        // With the PDF on disk, both view and delete are shown. Without it, only download is shown
        // and the buttons use the layout the delete handler also restores.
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
        downloadPDF.setOnClickListener(listener);

        // The bottom bar and its four actions all share the click listener; the bar stays hidden
        // until a row is selected.
        mBottom = v.findViewById(R.id.frag_lecture_bottom);
        mDownload = v.findViewById(R.id.lecture_bottom_download);
        mListen = v.findViewById(R.id.lecture_bottom_listen);
        mDelete = v.findViewById(R.id.lecture_bottom_delete);
        mBookmark = v.findViewById(R.id.lecture_bottom_bookmark);
        mDownload.setOnClickListener(listener);
        mListen.setOnClickListener(listener);
        mDelete.setOnClickListener(listener);
        mBookmark.setOnClickListener(listener);
    }

    /**
     * Per-row state for the lesson list. Besides the view references it carries isChecked, which
     * is the only record of selection and lasts as long as the adapter caches the row's view.
     */
    public class ViewHolder {
        ImageView check, bookmark;
        TextViewNotoR title;
        TextViewR date, wait;
        ProgressBar progressBar;
        ImageButton play, download;
        ScalableLayout layout;
        Button blank;
        boolean isChecked = false;
    }

    /**
     * Keeps one inflated view per position in sparseArray and never reuses the convertView handed
     * in by the list. getItem(i) returns the ViewHolder tagged on the cached view, so it only
     * works for positions whose getView has already run.
     */
    private class lectureAdapter extends BaseAdapter {

        SparseArray<View> sparseArray;
        LayoutInflater inflater;
        /**
         * A single field reused by every getView call; click handlers copy the holder they need
         * into locals before using it.
         */
        ViewHolder holder;

        lectureAdapter() {
            sparseArray = new SparseArray<>();
        }

        @Override
        public int getCount() {
            // Follows lectureArray's current length. After a reload, cached views for old
            // positions are reused and rebound, but their isChecked flags are kept.
            return lectureArray.length();
        }

        @Override
        public ViewHolder getItem(int i) {
            return ((ViewHolder) sparseArray.get(i).getTag());
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; nothing in this class reads item ids.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A view is created only the first time a position is requested. After that, the same
            // view and holder come back for that position, whatever view the list passes in.
            if (sparseArray.get(i) == null) {
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.frag_lecture_item, viewGroup, false);

                holder = new ViewHolder();
                holder.check = (ImageView) view.findViewById(R.id.lecture_item_check);
                holder.title = (TextViewNotoR) view.findViewById(R.id.lecture_item_title);
                holder.date = (TextViewR) view.findViewById(R.id.lecture_item_date);
                holder.bookmark = view.findViewById(R.id.lecture_item_bookmark);
                holder.download = (ImageButton) view.findViewById(R.id.lecture_item_download);
                holder.play = (ImageButton) view.findViewById(R.id.lecture_item_play);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.lecture_item_progress);
                holder.wait = (TextViewR) view.findViewById(R.id.lecture_item_wait);
                holder.layout = view.findViewById(R.id.layout);
                holder.blank = view.findViewById(R.id.lecture_item_blank);

                // The play and download buttons get the row position as their view id, which is
                // how their click handlers find the row through view.getId().
                holder.download.setId(i);
                holder.play.setId(i);

                view.setTag(holder);
                sparseArray.put(i, view);
            } else {
                view = sparseArray.get(i);
                holder = (ViewHolder) view.getTag();
            }
            // Non-focusable child buttons leave the row itself clickable, so the list's
            // OnItemClickListener still receives row taps.
            holder.check.setFocusable(false);
            holder.play.setFocusable(false);
            holder.download.setFocusable(false);

            if (holder.isChecked) {
                holder.check.setBackgroundResource(R.drawable.comm_check_on);
            } else {
                holder.check.setBackgroundResource(R.drawable.comm_check_off);
            }

            // The blank overlay covers every row except the first while isFirst is true.
            if (isFirst && (i != 0)) {
                holder.blank.setVisibility(View.VISIBLE);
            } else  {
                holder.blank.setVisibility(View.GONE);
            }

            try {
                holder.title.setText(lectureArray.getJSONObject(i).getString("origin_nm"));
                holder.date.setText(lectureArray.getJSONObject(i).getString("lesson_date"));
                holder.title.setSelected(true);

                // A waiting ("n") row without a file shows the wait label and hides play,
                // download, check and bookmark. With the file present it shows play only. Any
                // other row shows play or download depending on whether the file exists.
                if (lectureArray.getJSONObject(i).getString("UPDATE_YN").equalsIgnoreCase("n")) {
                    File file = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                    if (!file.exists()) {
                        holder.wait.setVisibility(View.VISIBLE);
                        holder.play.setVisibility(View.GONE);
                        holder.download.setVisibility(View.GONE);

                        holder.bookmark.setVisibility(View.GONE);
                        holder.check.setVisibility(View.GONE);
                    } else {
                        holder.wait.setVisibility(View.GONE);
                        holder.play.setVisibility(View.VISIBLE);
                        holder.download.setVisibility(View.GONE);
                        StorageUtil storageUtil = StorageUtil.getInstance(getActivity().getApplicationContext());

                        // The bookmark marker appears on the row whose lesson_no equals the last
                        // audio stored for this pid and cid.
                        String lastRestoreAudio = storageUtil.loadLastAudio(pid, cid);
                        if (lastRestoreAudio.equals(lectureArray.getJSONObject(i).getString("lesson_no"))) {
                            holder.bookmark.setVisibility(View.VISIBLE);
                        } else {
                            holder.bookmark.setVisibility(View.GONE);
                        }
                    }
                } else {
                    File file = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                    holder.wait.setVisibility(View.GONE);
                    if (file.exists()) {
                        holder.play.setVisibility(View.VISIBLE);
                        holder.download.setVisibility(View.GONE);
                    } else {
                        holder.play.setVisibility(View.GONE);
                        holder.download.setVisibility(View.VISIBLE);
                    }
                    StorageUtil storageUtil = StorageUtil.getInstance(getActivity().getApplicationContext());

                    String lastRestoreAudio = storageUtil.loadLastAudio(pid, cid);
                    if (lastRestoreAudio.equals(lectureArray.getJSONObject(i).getString("lesson_no"))) {
                        holder.bookmark.setVisibility(View.VISIBLE);
                    } else {
                        holder.bookmark.setVisibility(View.GONE);
                    }
                }

                // play button listener
                holder.play.setOnClickListener(new View.OnClickListener() {
                    // Plays a single lesson: builds a one-item playlist for the row named by the
                    // button id, stops any running service, clears the cached playlist and opens
                    // the player.
                    @Override
                    public void onClick(View view) {
                        try {

                            int pos = view.getId();

                            ArrayList<Audio> playList = new ArrayList<>();

                            String path = S.getAudioPath(getActivity(), cid).getPath() + File.separator
                                    + S.getNCGFilePath(lectureArray.getJSONObject(pos).getString("lesson_no"));
                            Audio audio = new Audio(path, courseName, lectureArray.getJSONObject(pos).getString("origin_nm"), cid, pid, lectureArray.getJSONObject(pos).getString("lesson_no"), lectureArray.getJSONObject(pos).getString("PAGE_NUM"), new File(filePDFPath).exists() ? filePDFPath : null, date, String.valueOf(pos+1), false, null);

                            S.Log(lectureArray.getJSONObject(pos).toString());
                            S.Log("play ............... audio info = " + courseName + " / " + lectureArray.getJSONObject(pos).getString("origin_nm"));
                            playList.add(audio);

                            if (MediaPlayerService.getInstance() != null)
                                MediaPlayerService.getInstance().stopSelf();

                            StorageUtil.getInstance(getActivity().getApplicationContext()).clearCachedAudioPlaylist();

                            Intent intent = new Intent(getActivity(), PlayerActivity.class);
                            intent.putParcelableArrayListExtra("playList", playList);
                            if (new File(filePDFPath).exists()) {
                                intent.putExtra("pdf", true);
                            }
                            startActivity(intent);

                            Bungee.slideUp(getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

                // download button listener
                holder.download.setOnClickListener(new View.OnClickListener() {
                    // Queues a single lesson the same way the bulk download does: temporary "tmp_"
                    // destination, rename and license on completion, and the row holder as context
                    // so its own bar and button are updated.
                    @Override
                    public void onClick(View view) {
                        if (!S.isNetwork(getActivity())) {
                            Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            // The position comes from the button id set in getView; it selects
                            // both the holder and the lectureArray row used to build the URL.
                            int pos = view.getId();

                            getItem(pos).progressBar.setVisibility(View.VISIBLE);
                            final ViewHolder holder = getItem(pos);

                            DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(
                                    downloadObject.getString("DOWNLOAD_URL") + S.getNCGFilePath(lectureArray.getJSONObject(view.getId()).getString("lesson_no"))))
                                    .setRetryPolicy(new DefaultRetryPolicy())
                                    .setDestinationURI(Uri.parse(new File(S.getAudioPath(getActivity(), cid).getPath(), "tmp_" + S.getNCGFilePath(lectureArray.getJSONObject(view.getId()).getString("lesson_no"))).getPath()))
                                    .setDownloadContext(holder)
                                    .setStatusListener(new DownloadStatusListenerV1() {
                                        @Override
                                        public void onDownloadComplete(DownloadRequest downloadRequest) {
                                            File oldFile = new File(downloadRequest.getDestinationURI().getPath());
                                            File newFile = new File(downloadRequest.getDestinationURI().getPath().replaceAll("tmp_", ""));
                                            oldFile.renameTo(newFile);

                                            // acquire
                                            Ncg2SdkWrapper.getInstance().acquireLicense(getActivity(), downloadRequest.getDestinationURI().getPath().replaceAll("tmp_", ""), "ncg_sample", "", true);
                                            // ui 변경
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ((ViewHolder) downloadRequest.getDownloadContext()).download.setEnabled(true);
                                                    ((ViewHolder) downloadRequest.getDownloadContext()).progressBar.setVisibility(View.GONE);

                                                    // notify data set changed
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });

                                        }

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

                            // The button stays disabled until a completion or failure callback
                            // enables it again, which stops a second tap from queuing the same
                            // lesson twice.
                            holder.download.setEnabled(false);
                            int downloadId = downloadManager.add(downloadRequest);
                            S.Log("Download .... " + downloadId);

                            downloadArray.add(downloadId);
                            isDownloading = true;

                        } catch (Exception e) {
                            Toast.makeText(_mActivity, "Error  " + e.getMessage(), Toast.LENGTH_SHORT).show();

                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // This catch covers binding as well as wiring; for an unreadable row it shows a
                // toast and returns the view as it is.
                Toast.makeText(_mActivity, "Error  " + e.getMessage(), Toast.LENGTH_SHORT).show();

                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Backs the folder list in the bookmark dialog. It caches one view per position like
     * lectureAdapter and keeps a single selected index that drives the highlight and getFolderKey.
     */
    private class bookAdapter extends BaseAdapter {

        SparseArray<View> sparseArray;
        ViewHolder holder;
        /**
         * -1 means no folder is chosen; the confirm handler tests for this value before calling
         * getFolderKey.
         */
        int selectindex = -1;

        bookAdapter() {
            sparseArray = new SparseArray<>();
        }

        public void setSelectIndex(int i) {
            selectindex = i;
        }

        public int getSelectindex() {
            return selectindex;
        }

        /**
         * Looks the selection up in bookFolders, so it needs a valid index, which the confirm
         * handler checks first.
         */
        public int getFolderKey() {
            return bookFolders.get(selectindex).key;
        }

        @Override
        public int getCount() {
            return bookFolders.size();
        }

        @Override
        public ViewHolder getItem(int i) {
            return ((ViewHolder) sparseArray.get(i).getTag());
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (sparseArray.get(i) == null) {
                view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.dialog_bookmark_item, viewGroup, false);

                holder = new ViewHolder();
                holder.layout = view.findViewById(R.id.dialog_book_item_bg);
                holder.title = (TextViewNotoR) view.findViewById(R.id.dialog_book_item_title);

                view.setTag(holder);
                sparseArray.put(i, view);
            } else {
                view = sparseArray.get(i);
                holder = (ViewHolder) view.getTag();
            }

            // The selected row is painted greenColor and every other row white, so each rebind
            // after a tap moves the highlight.
            if (selectindex == i) {
                holder.layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.greenColor));
            } else {
                holder.layout.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            }

            holder.title.setText(bookFolders.get(i).name);

            return view;
        }

        /**
         * Shadows the outer ViewHolder and holds just the folder row's background and title.
         */
        class ViewHolder {
            ScalableLayout layout;
            TextViewNotoR title;
        }
    }

    /**
     * Fetches the lesson list for a course behind a non-cancellable progress HUD. It parses
     * lecture_list and down_list into the fragment's shared fields and updates the PDF buttons. It
     * then writes one buy row per lesson, which the offline branch of onCreateView reads back
     * later.
     */
    private class getLectureList extends AsyncTask<Void, Void, String> {

        String url;
        KProgressHUD progress;
        HashMap<String, String> hash = new HashMap<>();

        getLectureList(String url, HashMap<String, String> hash) {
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
                    .setDimAmount(0.5f).show();

        }

        @Override
        protected String doInBackground(Void... voids) {

            // makeWebServiceCall receives the URL, the literal 2 and the parameter map, here just
            // courseID; its reply string goes straight to onPostExecute.
            WebRequest request = new WebRequest();
            return request.makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The HUD is dismissed before parsing, so a malformed reply still closes it and only
            // logs the exception.
            progress.dismiss();

            try {
                JSONObject jsonObject = new JSONObject(result);
                lectureArray = jsonObject.getJSONArray("lecture_list");
                downloadObject = jsonObject.getJSONArray("down_list").getJSONObject(0);
                // A book-less course hides both PDF buttons and moves more info, the same layout
                // the offline branch applies.
                if (downloadObject.getString("IS_BOOK").equals("Y")) {
                    isPDF = true;
                } else {
                    isPDF = false;
                    viewPDF.setVisibility(View.GONE);
                    downloadPDF.setVisibility(View.GONE);
                    mControl.moveChildView(moreInfo, 640, 0, 156, 80);
                }
                mAdapter.notifyDataSetChanged();

                // These three values are the same for every lesson and are copied into each stored
                // row, which is why the offline branch can read them from row 0.
                String downloadURL = downloadObject.getString("DOWNLOAD_URL");
                String bookPath = downloadObject.getString("BOOK_PATH");
                String isBook = downloadObject.getString("IS_BOOK");

                for (int i = 0; i < lectureArray.length(); i++) {
                    // date is overwritten on each pass with lesson_date cut at its last "-", so
                    // "A-B-C" becomes "A-B". It ends up holding the last lesson's value, which the
                    // PDF name and the Audio objects later use.
                    date = lectureArray.getJSONObject(i).getString("lesson_date").substring(0, lectureArray.getJSONObject(i).getString("lesson_date").lastIndexOf("-"));

                    Buy.Lecture lecture = Buy.getInstance(getActivity()).getLecture();
                    lecture.lectureindex = i + 1;
                    lecture.pid = pid;
                    lecture.cid = cid;
                    lecture.lessonid = lectureArray.getJSONObject(i).getString("lesson_no");
                    lecture.lessontime = lectureArray.getJSONObject(i).getString("lesson_time");
                    // The stored title is courseName cut at the index S.printMatches returns, or
                    // the whole name when that index is 0.
                    lecture.title = S.printMatches(courseName) == 0 ? courseName : courseName.substring(0, S.printMatches(courseName));
                    lecture.subtitle = lectureArray.getJSONObject(i).getString("origin_nm");
                    lecture.date = lectureArray.getJSONObject(i).getString("lesson_date");
                    lecture.ispdf = isBook;
                    lecture.pagenum = lectureArray.getJSONObject(i).getString("PAGE_NUM");
                    lecture.download_url = downloadURL;
                    lecture.download_pdf = bookPath;
                    lecture.account = S.user.userId;

                    // One row per lesson, with its 1-based lectureindex and the account, is handed
                    // to Buy.setData; offline loading later selects these rows by pid, cid and
                    // account.
                    Buy.getInstance(getActivity()).setData(lecture);
                }

                // 오디오 파일 구 버전에 있는지 체크 setting
                boolean checkArchive = false;
                // Stops at the first lesson found only in the old location and hands cid and the
                // adapter to MainActivity.checkAfterStorage.
                for (int i = 0; i < lectureArray.length(); i++) {
                    // 파일 만들기
                    File audioFile = new File(S.getAudioPath(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));
                    File oldAudioFile = new File(S.getAudioPathOld(getActivity(), cid).getPath(), S.getNCGFilePath(lectureArray.getJSONObject(i).getString("lesson_no")));

                    if (oldAudioFile.exists() && !audioFile.exists()) {
                        checkArchive = true;
                        break;
                    }
                }
                if (checkArchive) {
                    ((MainActivity) getActivity()).checkAfterStorage(cid, mAdapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches product details and shows them in a dialog: a Glide-loaded image, title, lecturer,
     * send time and a description with clickable links. The HUD closes only after the dialog is
     * shown or parsing fails.
     */
    private class getProductInfo extends AsyncTask<Void, Void, String> {

        String url;
        KProgressHUD progress;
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
                    .setDimAmount(0.5f).show();

        }

        @Override
        protected String doInBackground(Void... voids) {

            WebRequest request = new WebRequest();
            return request.makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                JSONObject jsonObject = new JSONObject(result);
                // dialog 띄우기
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_product);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                        Color.TRANSPARENT));

                try {

                    final ImageView imageView = dialog.findViewById(R.id.dialog_info_img);

                    // The image is loaded as a bitmap with a full disk cache. When ready it is set
                    // on the dialog's image view and passed to S.saveImage under the product_id
                    // from the reply.
                    Glide.with(getActivity())
                            .asBitmap()
                            .load(jsonObject.getString("main_an_img"))
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource,
                                                            Transition<? super Bitmap> transition) {
                                    imageView.setImageBitmap(resource);

                                    try {
                                        S.saveImage(getActivity(), resource, jsonObject.getString("product_id"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                    ((TextViewB) dialog.findViewById(R.id.dialog_title)).setText("상세보기");
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setText(jsonObject.getString("product_title"));
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setSingleLine(true);
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setSelected(true);
                    ((TextViewR) dialog.findViewById(R.id.dialog_info_teacher)).setText(jsonObject.getString("lecturer_nm"));
                    ((TextViewR) dialog.findViewById(R.id.dialog_info_time)).setText(jsonObject.getString("send_time"));
                    ((TextViewR) dialog.findViewById(R.id.dialog_info_time)).setSingleLine(true);
                    ((TextViewR) dialog.findViewById(R.id.dialog_info_time)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    ((TextViewR) dialog.findViewById(R.id.dialog_info_time)).setSelected(true);
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_desc)).setText(jsonObject.getString("description"));
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_desc)).setMovementMethod(LinkMovementMethod.getInstance());

                    dialog.findViewById(R.id.dialog_close).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    dialog.dismiss();

                                }
                            });

                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                }
                            });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dialog is shown even if filling one of its fields throws, because the inner
                // catch only logs; a failure to parse the reply skips the dialog completely.
                dialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dismissed last, after both catches, so the HUD closes whether or not the dialog
            // could be built.
            progress.dismiss();
        }
    }
}
