/*
 * Shows the purchased-course list for the account in S.user, read from the local product table,
 * and lets the user search it, check rows to delete them, restore purchases, log in or out and
 * open a course. onCreateView and onHiddenChanged both reload the list and decide whether the
 * subscription banner shows by testing the current moment against each fixedtime window. The today
 * button starts todayTask, which may start getLectureList tasks that store lessons into the buy
 * table and then run todayTask again. That second run opens a dialog that downloads lesson files
 * not yet on disk through the shared ThinDownloadManager and then offers to play the first one.
 * Row check state lives in each row's ViewHolder. While any row is checked the fragment passes
 * false to MainActivity.setPlayerState, and it passes true once none are checked or the view is
 * destroyed.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenlemex.newebsfm.LoginActivity;
import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.PlayerActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.Book;
import com.fenlemex.newebsfm.database.Buy;
import com.fenlemex.newebsfm.database.FixedTime;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.ButtonR;
import com.fenlemex.newebsfm.views.EditTextR;
import com.fenlemex.newebsfm.views.ExpandableHeightListView;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewNotoR;
import com.fenlemex.newebsfm.views.TextViewR;
import com.facebook.login.LoginManager;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ssomai.android.scalablelayout.ScalableLayout;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

import spencerstudios.com.bungeelib.Bungee;

/**
 * Expects MainActivity as its host. The click listener, checkItems, onDestroyView and the delete
 * flow all cast getActivity() to it, so any other host would throw ClassCastException.
 */
public class MyStudyPurchase extends SupportFragment {

    /**
     * Overwritten by every getInstance call, so it refers only to the most recently created
     * fragment.
     */
    private static MyStudyPurchase instance = null;

    private Toolbar mToolbar;

    private Button mSearch, mSelectAll, mToday, mRestore;
    private ButtonEB mDelete;
    private ImageView mSubscribeImg;
    private TextViewB mSubscribeText;
    private Button mEditinfo, mLogin, mLogout;
    private ScalableLayout mLoginLayout, mLogoutLayout, mDeleteLayout;
    private TextViewB mName;
    private TextViewR mEmail;

    private LinearLayout mSearchLayout;
    private EditTextR mSearchText;
    private ButtonR mSearchBtn;
    private ExpandableHeightListView mListView, mSearchList;
    /**
     * mAdapter feeds mListView from array, and mSAdapter feeds mSearchList from sarray. Both read
     * their list field on every call, so the code refreshes a list by assigning a new one and
     * calling notifyDataSetChanged.
     */
    private purchaseAdapter mAdapter;
    private searchAdapter mSAdapter;

    private KProgressHUD progress;

    private JSONArray jsonArray = new JSONArray();
    /**
     * Rows of the main list. They are reloaded from the product table in onCreateView, in
     * onHiddenChanged and after a delete, and are sorted with DateCompare each time before the
     * adapter is notified.
     */
    private ArrayList<Product.product> array = new ArrayList<>();
    /**
     * Search results, filled only by the search button; an empty query resets this to an empty
     * list.
     */
    private ArrayList<Product.product> sarray = new ArrayList<>();

    /**
     * isSearchMode is flipped by setSearchMode. isAllSelect records what the last select-all tap
     * set every row to.
     */
    private boolean isSearchMode = false, isAllSelect = false;

    /**
     * Returns a new fragment on every call rather than a shared one, and also stores it in
     * instance.
     */
    public static MyStudyPurchase getInstance() {
        instance = new MyStudyPurchase();
        return instance;
    }

    /**
     * Pops this fragment and returns true, so the back press is consumed here and goes no further.
     */
    @Override
    public boolean onBackPressedSupport() {

        pop();

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_mystudy_purchase, container, false);

        // Created before anything else, so the download dialog opened from the today flow always
        // finds a manager; that dialog's close button calls cancelAll on this same instance.
        downloadManager = new ThinDownloadManager();

        initView(view);

        // With no S.user both lists become empty, which leaves the main list blank and hides the
        // subscription banner below.
        if (S.user == null) {
            array = new ArrayList<>();
            fixedList = new ArrayList<>();
        } else {
            // The user id passes through sqlValue, so it is quoted and escaped inside the
            // statement. GROUP BY pid, ispdf, date folds rows that share all three values into
            // one, so one course bought with and without the e-book on the same date gives two
            // rows, one per ispdf.
            array = Product.getInstance(getActivity()).getData("SELECT * FROM product WHERE account=" + sqlValue(S.user.userId) + " GROUP BY pid, ispdf, date");
            fixedList = FixedTime.getInstance(getActivity()).getData("SELECT * FROM fixedtime WHERE account=" + sqlValue(S.user.userId));
        }

        // The banner shows when at least one fixedtime window contains the current moment. The
        // loop stops at the first such window, and an empty fixedList hides the banner without
        // looping.
        if (fixedList.size() != 0) {
            boolean isuse = false;
            for (int i = 0; i < fixedList.size(); i++) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // start is day 1 of the year and month parsed from startDate. end starts there and
                // moves range months later. For example, range "2" puts end 2 months after start.
                start.set(Integer.parseInt(fixedList.get(i).startDate.split("-")[0]), Integer.parseInt(fixedList.get(i).startDate.split("-")[1]) - 1, 1);
                end.set(Integer.parseInt(fixedList.get(i).startDate.split("-")[0]), Integer.parseInt(fixedList.get(i).startDate.split("-")[1]) - 1, 1);
                // range is parsed as a whole number of months; a non-numeric range throws
                // NumberFormatException out of onCreateView.
                end.add(Calendar.MONTH ,Integer.parseInt(fixedList.get(i).range));

                Calendar today = Calendar.getInstance();
                String todayDate = new SimpleDateFormat("yyyy-MM-dd").format(today.getTime());

                // Both tests are strict, so a moment equal to start or end counts as outside. With
                // range 1 the window runs from day 1 of the start month to day 1 of the next
                // month.
                if(today.after(start) && today.before(end)) {
                    isuse = true;
                    break;
                }
            }

            if(isuse) {
                mSubscribeImg.setVisibility(View.VISIBLE);
                mSubscribeText.setVisibility(View.VISIBLE);
            } else {
                mSubscribeImg.setVisibility(View.GONE);
                mSubscribeText.setVisibility(View.GONE);
            }
        } else {
            mSubscribeImg.setVisibility(View.GONE);
            mSubscribeText.setVisibility(View.GONE);
        }

        // initView always sets mAdapter, so here the fresh array is always sorted with DateCompare
        // before the list redraws.
        if(mAdapter != null) {
            Collections.sort(array, DateCompare);
            mAdapter.notifyDataSetChanged();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Passing true here undoes a false left behind by rows that were still checked, because
        // checkItems and select-all pass false while anything is checked.
        super.onDestroyView();

        ((MainActivity) getActivity()).setPlayerState(true);
    }

    /**
     * Runs the same reload as onCreateView each time the fragment is shown again. A hidden
     * fragment keeps its view, so onCreateView does not run when it is shown again. Hiding does
     * nothing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if(S.user == null) {
                array = new ArrayList<>();
                fixedList = new ArrayList<>();
            } else {
                array = Product.getInstance(getActivity()).getData("SELECT * FROM product WHERE account=" + sqlValue(S.user.userId) + " GROUP BY pid, ispdf, date");
                fixedList = FixedTime.getInstance(getActivity()).getData("SELECT * FROM fixedtime WHERE account=" + sqlValue(S.user.userId));
            }
            // Same window test as onCreateView: the banner shows when any fixedtime window holds
            // the current moment.
            if (fixedList.size() != 0) {
                boolean isuse = false;
                for (int i = 0; i < fixedList.size(); i++) {
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    start.set(Integer.parseInt(fixedList.get(i).startDate.split("-")[0]), Integer.parseInt(fixedList.get(i).startDate.split("-")[1]) - 1, 1);
                    end.set(Integer.parseInt(fixedList.get(i).startDate.split("-")[0]), Integer.parseInt(fixedList.get(i).startDate.split("-")[1]) - 1, 1);
                    end.add(Calendar.MONTH ,Integer.parseInt(fixedList.get(i).range));

                    Calendar today = Calendar.getInstance();
                    if(today.after(start) && today.before(end)) {
                        isuse = true;
                        break;
                    }
                }

                if(isuse) {
                    mSubscribeImg.setVisibility(View.VISIBLE);
                    mSubscribeText.setVisibility(View.VISIBLE);
                } else {
                    mSubscribeImg.setVisibility(View.GONE);
                    mSubscribeText.setVisibility(View.GONE);
                }
            } else {
                mSubscribeImg.setVisibility(View.GONE);
                mSubscribeText.setVisibility(View.GONE);
            }

            if(mAdapter != null) {
                Collections.sort(array, DateCompare);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles every button this fragment wires up, keyed by view id. Before dispatching it
     * switches MainActivity to DefaultNoAnimator, so fragment starts made from here, such as
     * EditInfo, run without a transition animation.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setFragmentAnimator(new DefaultNoAnimator());
            // topFragment is used only by the edit-info case, which starts EditInfo from whichever
            // fragment is currently on top rather than from this one.
            SupportFragment topFragment = (SupportFragment) mainActivity.getTopFragment();

            switch (v.getId()) {
                case R.id.mystudy_purchase_login_btn:

                    // Opens the login screen and finishes the hosting activity;
                    // overridePendingTransition(0, 0) turns off the switch animation.
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, 0);

                    break;

                case R.id.mystudy_purchase_logout_btn:

                    // The cached audio playlist is cleared first, even when S.user is already null
                    // and nothing else happens.
                    StorageUtil storage = StorageUtil.getInstance(getActivity().getApplicationContext());
                    storage.clearCachedAudioPlaylist();

                    if (S.user != null) {

                        // The media player is destroyed before any account data is removed.
                        if (MediaPlayerService.getInstance() != null) {
                            MediaPlayerService.getInstance().destroyMediaPlayer();
                        }

                        // The join route decides how to sign out. For kakao, S.user is reset only
                        // inside the asynchronous onCompleteLogout callback, so it stays set until
                        // that reply arrives. For facebook and any other route the reset happens
                        // at once. Every route removes the stored user key, plus facebookToken for
                        // facebook or passwd for the rest, then reopens the login screen.
                        if (S.user.getJoin_route().equalsIgnoreCase("kakao")) {
                            UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
                                @Override
                                public void onCompleteLogout() {

                                    S.user = null;

                                    TinyDB tinyDB = new TinyDB(getActivity());
                                    tinyDB.remove("user");

                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                    getActivity().overridePendingTransition(0,0);
                                }
                            });
                        } else if (S.user.getJoin_route().equalsIgnoreCase("facebook")) {
                            LoginManager.getInstance().logOut();

                            S.user = null;

                            TinyDB tinyDB = new TinyDB(getActivity());
                            tinyDB.remove("facebookToken");
                            tinyDB.remove("user");

                            startActivity(new Intent(getActivity(), LoginActivity.class));
                            getActivity().finish();
                            getActivity().overridePendingTransition(0,0);
                        } else {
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

                // The banner text is visible only while a fixedtime window is active, and
                // fixedList is empty whenever S.user is null, so S.user is set when this runs. The
                // network check comes first because the list is fetched from the server.
                case R.id.mystudy_purchase_subscribe_text:

                    if(!S.isNetwork(getActivity())) {
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    HashMap<String, String> parma = new HashMap<>();
                    parma.put("userId", S.user.getUserId());
                    // getSubscribeTask posts userId and shows the returned subscriptions in a
                    // dialog.
                    new getSubscribeTask(S.getUrl("commuter_order_list"), parma).execute();
                    break;

                case R.id.mystudy_purchase_subsscribe_editinfo:

                    if(!S.isNetwork(getActivity())) {
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Started with SINGLETASK, the fragmentation library's launch mode that reuses
                    // an instance already on the stack instead of adding another.
                    topFragment.start(EditInfo.getInstance(), SupportFragment.SINGLETASK);

                    break;
                case R.id.purchase_search:  // 검색
                    // The same button opens and closes the search panel; setSearchMode swaps its
                    // icon each time.
                    setSearchMode();
                    break;

                case R.id.purchase_selectall:

                    // If any row is checked, this clears every row. When none are checked it
                    // checks all. For example, with two rows checked one tap unchecks all, and a
                    // second tap checks all.
                    boolean isChecking = false;
                    for (int i = 0; i < array.size(); i++) {
                        if (mAdapter.getItem(i).isChecked) {
                            isChecking = true;
                        }
                    }

                    if (isChecking) {
                        isAllSelect = false;
                    } else {
                        isAllSelect = true;
                    }

                    for (int i = 0; i < array.size(); i++) {
                        mAdapter.getItem(i).isChecked = isAllSelect;
                    }

                    mAdapter.notifyDataSetChanged();
                    // When every row is checked, the delete bar shows and false goes to
                    // setPlayerState. When every row is cleared, the bar hides and true goes to
                    // setPlayerState. This is the same pairing that checkItems uses.
                    mDeleteLayout.setVisibility(isAllSelect ? View.VISIBLE : View.GONE);
                    ((MainActivity)getActivity()).setPlayerState(!isAllSelect);

                    break;

                case R.id.purchase_today:

                    // Needs both S.user and a network, because todayTask queries the server and
                    // then reads the product and buy tables by user id.
                    if(S.user == null) {
                        Toast.makeText(getActivity(), "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(!S.isNetwork(getActivity())) {
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Setting lecCount to 0 and emptying lec lets the first todayTask run take the
                    // fetch branch; getLectureList then raises lecCount so the rerun reaches the
                    // dialog. Example: two courses without buy rows start two fetches, lecCount
                    // reaches 2 and todayTask runs again.
                    lecCount = 0;
                    lec = new ArrayList<>();
                    new todayTask(S.getUrl("today_swink")).execute();

                    break;

                case R.id.purchase_restore:

                    if(S.user == null) {
                        Toast.makeText(getActivity(), "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if(!S.isNetwork(getActivity())) {
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Asks for confirmation before a restore, using the shared alert layout with
                    // centered text. Cancel only dismisses the dialog.
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_alert);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                    ((TextViewR) dialog.findViewById(R.id.dialog_edit)).setText("구입한 전체 리스트가 다시 복구됩니다.\n정말 복구하시겠습니까?");

                    ((ButtonEB) dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    ((ButtonEB) dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The HUD cannot be cancelled. It is handed to
                            // MainActivity.startRestore, this code never dismisses it itself, and
                            // the confirmation dialog closes right after the call.
                            KProgressHUD hud = KProgressHUD.create(getActivity())
                                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                    .setLabel("Please wait")
                                    .setCancellable(false)
                                    .setAnimationSpeed(2)
                                    .setDimAmount(0.5f)
                                    .show();

                            MainActivity.getInstance().startRestore(hud);


                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                    break;

                case R.id.purchase_search_btn:
                    // A non-empty query searches productname with LIKE. Apostrophes are doubled,
                    // so a query such as it's becomes it''s inside the quoted pattern. An empty
                    // query shows a toast and clears the results instead.
                    if (mSearchText.getText().toString().length() > 0) {
                        if(S.user == null) {
                            sarray = new ArrayList<>();
                        } else {
                            sarray = Product.getInstance(getActivity()).getData("SELECT * FROM product WHERE productname like '%" + mSearchText.getText().toString().replace("'", "''") + "%' AND account=" + sqlValue(S.user.userId) + " GROUP BY pid, ispdf, date");
                        }
                        hideKeyboard(mSearchText);
                    } else {
                        Toast.makeText(getActivity(), "검색어를 입력해주세요.", Toast.LENGTH_SHORT).show();
                        sarray = new ArrayList<>();
                    }
                    // Both branches end here, so the results are always sorted with DateCompare
                    // and the search list redraws, even when the list was just emptied.
                    Collections.sort(sarray, DateCompare);
                    mSAdapter.notifyDataSetChanged();

                    break;
                case R.id.purchase_delete:

                    // Confirmation dialog for deleting every checked row of the main list.
                    final Dialog deleteDialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deleteDialog.setContentView(R.layout.dialog_alert);
                    deleteDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    deleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    SpannableStringBuilder ssb = new SpannableStringBuilder("해당 강좌를 정말 삭제하시겠습니까?\n\n단, 삭제한 후 '구매목록복구'를\n선택하면 다시 복구가 가능합니다.");
                    // The span starts at index 19, the length of the first sentence up to and
                    // including its question mark. Everything after it, the note on undoing the
                    // delete through the restore button, is drawn at 90 percent size.
                    ssb.setSpan(new RelativeSizeSpan(0.9f), 19, ssb.length(), 0);

                    ((TextViewR) deleteDialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                    ((TextViewR) deleteDialog.findViewById(R.id.dialog_edit)).setText(ssb);

                    ((ButtonEB) deleteDialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDialog.dismiss();
                        }
                    });

                    ((ButtonEB) deleteDialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Loads the cached playlist once; every checked row is then compared
                            // against it.
                            StorageUtil storage = StorageUtil.getInstance(getActivity().getApplicationContext());
                            ArrayList<Audio> list = storage.loadAudio();

                            boolean isPlaying = false;
                            // Walks adapter positions. getItem reads the holder cached for
                            // position i, and array.get(i) at the same index supplies the product
                            // to remove by pid, date, ispdf and account.
                            for (int i = 0; i < mAdapter.getCount(); i++) {
                                if (mAdapter.getItem(i).isChecked) {
                                    Product.getInstance(getActivity()).deleteData(array.get(i).pid, array.get(i).date, array.get(i).ispdf, S.user.userId);

                                    if(list != null) {
                                        for (int j = 0; j < list.size(); j++) {
                                            // A cached playlist entry with the same pid and cid
                                            // clears the whole cached playlist and sets isPlaying,
                                            // so MainActivity refreshes its bottom player once
                                            // after the loop. The inner loop keeps scanning after
                                            // a match.
                                            if (list.get(j).getPid().equals(array.get(i).pid) && list.get(j).getCid().equals(array.get(i).cid)) {
                                                storage.clearCachedAudioPlaylist();
                                                isPlaying = true;
                                            }
                                        }
                                    }

                                    // Bookmarks are looked up by pid and cid and then removed one
                                    // at a time by key.
                                    ArrayList<Book.BookData> bookmarks = Book.getInstance(getActivity()).getData(array.get(i).pid, array.get(i).cid);

                                    for(int j = 0 ; j < bookmarks.size(); j++) {
                                        Book.getInstance(getActivity()).deleteBookmark(bookmarks.get(j).key);
                                    }
                                }
                            }

                            if (isPlaying) {
                                ((MainActivity)getActivity()).setBottomPlayerStatus();
                            }

                            // Reloads and re-sorts the table, then builds a new purchaseAdapter,
                            // because the old one cached row views and check flags by position for
                            // the longer list. The delete bar hides and setPlayerState(true) runs
                            // because no row is checked any more.
                            array = Product.getInstance(getActivity()).getData("SELECT * FROM product WHERE account=" + sqlValue(S.user.userId) + " GROUP BY pid, ispdf, date");
                            Collections.sort(array, DateCompare);
                            mAdapter = new purchaseAdapter();
                            mListView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                            ((MainActivity) getActivity()).setPlayerState(true);
                            mDeleteLayout.setVisibility(View.GONE);

                            // This toast says that subscription courses are not deleted. It shows
                            // after every confirmed delete, whether or not such a course was among
                            // the checked rows.
                            Toast.makeText(getActivity(), "정기권 강좌는 삭제되지 않습니다.", Toast.LENGTH_SHORT).show();
                            deleteDialog.dismiss();
                        }
                    });

                    deleteDialog.show();
                    break;
            }
        }
    };

    /**
     * Looks up every view, hides the toolbar parts this screen does not use and attaches listener
     * to each button. The choice between the login panel and the account panel is made from S.user
     * once, here.
     */
    private void initView(View view) {
        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);

        ((TextViewB) mToolbar.findViewById(R.id.toolbar_text)).setText("나의 구매 강좌");

        ((Button)mToolbar.findViewById(R.id.toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop();
            }
        });

        mSubscribeImg = view.findViewById(R.id.mystudy_purchase_subscribe_img);
        mSubscribeText = view.findViewById(R.id.mystudy_purchase_subscribe_text);

        SpannableStringBuilder ssb = new SpannableStringBuilder("정기권 이용 중 상세보기");
        // Indices 9 to 13 cover the last four characters of the banner text, so only the
        // view-details word is underlined.
        ssb.setSpan( new UnderlineSpan(), 9, 13, 0 );

        mSubscribeText.setText(ssb);
        mSubscribeText.setOnClickListener(listener);

        mLoginLayout = view.findViewById(R.id.mystudy_purchase_login);
        mLogoutLayout = view.findViewById(R.id.mystudy_purchase_logout);
        mDeleteLayout = view.findViewById(R.id.purchase_delete_layout);

        mListView = view.findViewById(R.id.mystudy_purchase_list);
        mListView.setExpanded(true);
        // The adapter is created here, so onCreateView and onHiddenChanged can always sort the
        // list and notify it.
        mAdapter = new purchaseAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // A tap flips the row holder's isChecked and redraws the list; checkItems then
                // shows or hides the delete bar. getItem needs the view for row i to exist, and it
                // does, because the row was tapped.
                mAdapter.getItem(i).isChecked = !mAdapter.getItem(i).isChecked;
                mAdapter.notifyDataSetChanged();
                checkItems();
            }
        });

        mEditinfo = view.findViewById(R.id.mystudy_purchase_subsscribe_editinfo);
        mEditinfo.setOnClickListener(listener);
        mName = view.findViewById(R.id.mystudy_purchase_name);
        mEmail = view.findViewById(R.id.mystudy_purchase_email);
        mLogin = view.findViewById(R.id.mystudy_purchase_login_btn);
        mLogout = view.findViewById(R.id.mystudy_purchase_logout_btn);

        mSelectAll = view.findViewById(R.id.purchase_selectall);
        mToday = view.findViewById(R.id.purchase_today);
        mRestore = view.findViewById(R.id.purchase_restore);
        mSearch = view.findViewById(R.id.purchase_search);
        mSearchLayout = view.findViewById(R.id.purchase_search_layout);
        mSearchLayout.setOnClickListener(listener);
        mSearchText = view.findViewById(R.id.purchase_search_text);
        mSearchBtn = view.findViewById(R.id.purchase_search_btn);
        mSearchList = view.findViewById(R.id.purchase_search_list);
        mSAdapter = new searchAdapter();
        mSearchList.setAdapter(mSAdapter);

        mDelete = view.findViewById(R.id.purchase_delete);

        // Name and id are filled in only when S.user is set; otherwise the login panel replaces
        // the account panel.
        if (S.user != null) {
            mLoginLayout.setVisibility(View.GONE);
            mLogoutLayout.setVisibility(View.VISIBLE);
            mName.setText(S.user.userName + " 님");
            mEmail.setText(S.user.userId);
        }
        else {
            mLoginLayout.setVisibility(View.VISIBLE);
            mLogoutLayout.setVisibility(View.GONE);
        }

        mLogin.setOnClickListener(listener);
        mLogout.setOnClickListener(listener);
        mSelectAll.setOnClickListener(listener);
        mToday.setOnClickListener(listener);
        mRestore.setOnClickListener(listener);
        mSearch.setOnClickListener(listener);
        mSearchBtn.setOnClickListener(listener);
        mDelete.setOnClickListener(listener);
    }

    /**
     * Orders rows by their date string in descending Collator order, because product2 is compared
     * first. Rows with equal dates are ordered by productname ascending. Example: two rows with
     * the same date named B and A come out as A then B. Rows with unequal dates never reach the
     * name test.
     */
    private Comparator<Product.product> DateCompare = new Comparator<Product.product>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(Product.product product1, Product.product product2) {

            int result = collator.compare(product2.date, product1.date);
            if(result == 0) {
                result = collator.compare(product1.productname, product2.productname);
            }
            return result;
        }
    };

    /**
     * Focus is requested before showSoftInput because the input method attaches to the focused
     * view; a null InputMethodManager skips both steps.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            mSearchText.requestFocus();
            imm.showSoftInput(mSearchText, 0);
        }
    }

    /**
     * Quotes and escapes a value for direct use in SQL text by doubling single quotes, so it's
     * becomes 'it''s'. String.valueOf turns null into the text null, so a null id is compared with
     * the string 'null' rather than SQL NULL.
     */
    private static String sqlValue(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Hides the keyboard using the given field's window token; a null InputMethodManager does
     * nothing.
     */
    private void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Stops at the first checked row. If any row is checked, false goes to setPlayerState and the
     * delete bar shows. If none is checked, true goes to it and the bar hides.
     */
    private void checkItems() {
        boolean isItemChecked = false;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).isChecked) {
                isItemChecked = true;
                break;
            }
        }

        if (isItemChecked) {
            ((MainActivity) getActivity()).setPlayerState(false);
            mDeleteLayout.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity) getActivity()).setPlayerState(true);
            mDeleteLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Each call flips isSearchMode. Opening shows the panel, swaps the button to the close icon
     * and raises the keyboard; closing reverses all three. Results in sarray are kept across
     * toggles.
     */
    private void setSearchMode() {
        isSearchMode = !isSearchMode;

        if (isSearchMode) {
            mSearchLayout.setVisibility(View.VISIBLE);
            mSearch.setBackgroundResource(R.drawable.purchase_close);
            showKeyboard();
        } else {
            mSearchLayout.setVisibility(View.GONE);
            mSearch.setBackgroundResource(R.drawable.comm_msearch);
            hideKeyboard(mSearchText);
        }
    }

    /**
     * Row holder shared by both list adapters. isChecked holds the row's selection and is stored
     * here rather than in Product.product, so it stays with the cached view for that position.
     */
    private class ViewHolder {
        ImageView check;
        TextViewNotoR title;
        TextViewR sub;
        ImageView btn;

        boolean isChecked = false;
    }


    /**
     * Caches one View per position in sparseArray and never moves a view to another position, so
     * each row's holder, including isChecked, persists for as long as this adapter lives.
     */
    private class purchaseAdapter extends BaseAdapter {
        private ViewHolder holder;
        private SparseArray<View> sparseArray = new SparseArray<>();

        @Override
        public int getCount() {
            return array.size();
        }

        @Override
        public ViewHolder getItem(int i) {
            // Returns the holder of the view built for position i; for a position whose view has
            // not been built yet, sparseArray.get returns null and this throws
            // NullPointerException.
            return (ViewHolder) sparseArray.get(i).getTag();
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;

            // convertView is ignored. The first getView for a position inflates and caches its
            // row, and later calls return that same view.
            if (sparseArray.get(i) == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.frag_mystudy_purchase_item, viewGroup, false);

                holder = new ViewHolder();

                holder.check = v.findViewById(R.id.purchase_item_check);
                holder.title = v.findViewById(R.id.purchase_item_title);
                holder.sub = v.findViewById(R.id.purchase_item_sub);
                holder.btn = v.findViewById(R.id.purchase_item_btn);

                // The button id is set to the position, and the click handler reads it back with
                // v.getId() to index array. Views never change position, so the id stays valid.
                holder.btn.setId(i);

                v.setTag(holder);

                sparseArray.put(i, v);
            } else {
                v = sparseArray.get(i);
                holder = (ViewHolder) v.getTag();
            }

            try {
                // The check icon is redrawn from isChecked on every call, which is how
                // notifyDataSetChanged shows a toggle.
                if (holder.isChecked) {
                    holder.check.setBackgroundResource(R.drawable.comm_check_on);
                } else {
                    holder.check.setBackgroundResource(R.drawable.comm_check_off);
                }

                String title = array.get(i).productname;
                SpannableStringBuilder ssb = null;
                // When ispdf is y in any case, +e-book is appended unless the name already
                // contains it, and the last seven characters, the length of +e-book, turn red.
                // Example: a 10-character name becomes 17 characters long, and characters 10 to 17
                // are colored.
                if (array.get(i).ispdf.equalsIgnoreCase("y")) {
                    title = title.contains("+e-book") ? array.get(i).productname : title + "+e-book";
                    ssb = new SpannableStringBuilder(title);
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ssb = new SpannableStringBuilder(title);
                }

                holder.title.setText(ssb);
                holder.sub.setText(array.get(i).date);

                // Opens Lecture with the row's pid, cid, name and date as arguments, started with
                // SINGLETASK from this fragment. An exception while building the arguments is
                // printed and the tap does nothing.
                holder.btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SupportFragment fragment = Lecture.getInstance();

                        Bundle bundle = new Bundle();

                        try {
                            bundle.putString("pid", array.get(v.getId()).pid);
                            bundle.putString("cid", array.get(v.getId()).cid);
                            bundle.putString("name", array.get(v.getId()).productname);
                            bundle.putString("date", array.get(v.getId()).date);

                            fragment.setArguments(bundle);

                            MyStudyPurchase.this.start(fragment, SINGLETASK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.title.setSelected(true);

            return v;
        }
    }

    /**
     * Same caching scheme as purchaseAdapter, but over sarray with a search-row layout. Its
     * holders get no check view and isChecked is never read, so search rows cannot be selected for
     * deletion.
     */
    private class searchAdapter extends BaseAdapter {
        private ViewHolder holder;
        private SparseArray<View> sparseArray = new SparseArray<>();

        @Override
        public int getCount() {
            return sarray.size();
        }

        @Override
        public ViewHolder getItem(int i) {
            return (ViewHolder) sparseArray.get(i).getTag();
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;

            if (sparseArray.get(i) == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.frag_mystudy_purchase_search_item, viewGroup, false);

                holder = new ViewHolder();

                holder.title = v.findViewById(R.id.purchase_item_title);
                holder.sub = v.findViewById(R.id.purchase_item_sub);
                holder.btn = v.findViewById(R.id.purchase_item_btn);

                // The position is stored as the button id, and the click handler reads it back to
                // index sarray.
                holder.btn.setId(i);

                v.setTag(holder);

                sparseArray.put(i, v);
            } else {
                v = sparseArray.get(i);
                holder = (ViewHolder) v.getTag();
            }

            try {
                String title = sarray.get(i).productname;
                SpannableStringBuilder ssb = null;
                // Same +e-book suffix and red last seven characters as in the main list.
                if (sarray.get(i).ispdf.equalsIgnoreCase("y")) {
                    title = title.contains("+e-book") ? sarray.get(i).productname : title + "+e-book";
                    ssb = new SpannableStringBuilder(title);
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    ssb = new SpannableStringBuilder(title);
                }

                holder.title.setText(ssb);
                holder.sub.setText(sarray.get(i).date);

                holder.btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        SupportFragment fragment = Lecture.getInstance();

                        Bundle bundle = new Bundle();

                        try {
                            bundle.putString("pid", sarray.get(v.getId()).pid);
                            bundle.putString("cid", sarray.get(v.getId()).cid);
                            bundle.putString("name", sarray.get(v.getId()).productname);
                            bundle.putString("date", sarray.get(v.getId()).date);

                            fragment.setArguments(bundle);

                            MyStudyPurchase.this.start(fragment, SINGLETASK);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            return v;
        }
    }

    private class purchaseListTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;

        String url;
        HashMap<String, String> hashMap = new HashMap<>();

        purchaseListTask(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Please wait").setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                jsonArray = new JSONArray(s);

                mAdapter.notifyDataSetChanged();

                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest service = new WebRequest();
            return service.makeWebServiceCall(url, 2, hashMap);
        }
    }


    /**
     * Count of finished downloads in the open today dialog. onShow resets it to 0, and each
     * completion callback compares it with the list size.
     */
    private int todayCount = 0;
    /**
     * Created in onCreateView and shared by every download request and by the today dialog's close
     * button.
     */
    private ThinDownloadManager downloadManager;


    /**
     * Fetches today's lessons and either starts lesson-list fetches for courses with no stored
     * lessons or opens the download dialog. It runs again after those fetches complete, and that
     * second run fetches no list again (lecCount is no longer 0).
     */
    private class todayTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;

        ArrayList<String> lessonArray = new ArrayList<>();

        String url;

        todayTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Please wait").setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // A status of fail ends the flow with a no-lectures toast. A reply without a
                // status gives an empty string from optString, and the flow continues.
                final JSONObject object = new JSONObject(s);
                if(object.optString("status").equals("fail")) {
                    progress.dismiss();
                    Toast.makeText(getActivity(), "다운로드할 강의가 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Lessons the server lists for today. This local jsonArray hides the field of the
                // same name.
                JSONArray jsonArray = object.getJSONArray("LessonList");

                // Both lists are rebuilt on each run, so the run after getLectureList starts from
                // fresh matches.
                lec = new ArrayList<>();

                todayLecture = new ArrayList<>();

                // Every stored product is matched against every lesson by Course_id against cid,
                // ignoring case. For each match the buy table is queried for that pid, cid, lesson
                // number and account. No row puts the product in lec, and a found row goes into
                // todayLecture. A product that matches two lessons without rows lands in lec
                // twice.
                ArrayList<Product.product> buylist = Product.getInstance(getActivity()).getData("SELECT * FROM product WHERE account=" + sqlValue(S.user.getUserId()) + " GROUP BY pid, ispdf, date");
                for(int i = 0 ; i < buylist.size() ; i++) {
                    for(int j = 0 ; j < jsonArray.length() ; j++) {
                        if(jsonArray.getJSONObject(j).getString("Course_id").equalsIgnoreCase(buylist.get(i).cid)) {

                            Buy.Lecture tmp = Buy.getInstance(getActivity()).getSingleData("SELECT * FROM buy WHERE pid=" + sqlValue(buylist.get(i).pid) + " AND cid=" + sqlValue(buylist.get(i).cid) + " AND lessonid=" + sqlValue(jsonArray.getJSONObject(j).getString("Lesson_no")) + " AND account=" + sqlValue(S.user.getUserId()));

                            if(tmp == null) {
                                lec.add(buylist.get(i));
                            } else {
                                todayLecture.add(tmp);
                            }

                        }
                    }
                }

                // Fetches run only while lecCount is 0, that is, on the first run after the today
                // button. One getLectureList starts per lec entry, duplicates included, and this
                // HUD closes because those tasks show the fragment's own. On the rerun lecCount is
                // above 0, so lec entries that remain are not fetched again.
                if(lec.size() > 0 && lecCount == 0) {
                    for(int i = 0 ; i < lec.size() ; i++) {

                        HashMap<String, String> hash = new HashMap<>();
                        hash.put("courseID", lec.get(i).cid);

                        new getLectureList(S.getUrl("lesson_list"), hash, lec.get(i).pid, lec.get(i).cid, lec.get(i).productname).execute();
                    }

                    progress.dismiss();
                } else {
                    // todayIndex and todayList stay parallel: entry k of todayIndex is the
                    // lectureindex of entry k of todayList.
                    final ArrayList<Integer> todayIndex = new ArrayList<>();
                    final ArrayList<Buy.Lecture> todayList = new ArrayList<>();

                    if(todayLecture.size() == 0) {
                        progress.dismiss();
                        Toast.makeText(getActivity(), "다운로드할 강의가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Keeps only lessons whose final audio file is not yet on disk under
                    // getAudioPath(cid). If todayLecture is empty, or every file already exists, a
                    // no-lectures toast ends the flow.
                    for(int i = 0 ; i < todayLecture.size() ; i++) {
                        if(!new File(S.getAudioPath(getActivity(), todayLecture.get(i).cid).getPath(), S.getNCGFilePath(todayLecture.get(i).lessonid)).exists()) {
                            todayIndex.add(todayLecture.get(i).lectureindex);
                            todayList.add(todayLecture.get(i));
                        }
                    }

                    if(todayList.size() == 0) {
                        progress.dismiss();
                        Toast.makeText(getActivity(), "다운로드할 강의가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Dialog listing the lessons to download, each row with its own progress bar;
                    // the downloads begin from its show listener.
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_today);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    ((TextViewB) dialog.findViewById(R.id.dialog_title)).setText("오늘의 강의 다운로드");
                    S.Log("MyStudyPurchase .. today List size = " + todayList.size());
                    // Same per-position view caching as the list adapters, over todayList. getItem
                    // returns the row's TodayViewHolder, which the download requests carry as
                    // their context.
                    final BaseAdapter adapter = new BaseAdapter() {
                        TodayViewHolder holder;
                        SparseArray<View> sparseArray = new SparseArray<>();

                        @Override
                        public int getCount() {
                            return todayList.size();
                        }

                        @Override
                        public TodayViewHolder getItem(int position) {
                            return (TodayViewHolder) sparseArray.get(position).getTag();
                        }

                        @Override
                        public long getItemId(int position) {
                            return 0;
                        }

                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {

                            View v;

                            if (sparseArray.get(position) == null) {
                                v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_today_item, parent, false);
                                holder = new TodayViewHolder();

                                holder.title = v.findViewById(R.id.dialog_item_title);
                                holder.date = v.findViewById(R.id.dialog_item_date);
                                holder.progress = v.findViewById(R.id.dialog_item_progress);

                                v.setTag(holder);

                                sparseArray.put(position, v);
                            } else {
                                v = sparseArray.get(position);
                                holder = (TodayViewHolder) v.getTag();
                            }

                            try {
                                holder.title.setText(todayList.get(position).title);
                                holder.date.setText(todayList.get(position).date);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return v;
                        }
                    };

                    ((ExpandableHeightListView) dialog.findViewById(R.id.dialog_list)).setExpanded(true);
                    ((ExpandableHeightListView) dialog.findViewById(R.id.dialog_list)).setAdapter(adapter);

                    ((ButtonEB) dialog.findViewById(R.id.dialog_close)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing the dialog calls cancelAll on the shared downloadManager
                            // before dismissing.
                            if(downloadManager != null) {
                                downloadManager.cancelAll();
                            }

                            dialog.dismiss();
                        }
                    });

                    // Downloads start once the dialog is shown. Each request takes
                    // adapter.getItem(i) as its context, and that reads the view built for row i.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {

                            S.Log("onShowListener ...... ");

                            // Reset before anything is queued, so the count matches this dialog's
                            // list.
                            todayCount = 0;

                            for(int i = 0 ; i < todayList.size() ; i++) {
                                // The source is download_url with the lesson's file path appended.
                                // The destination is a tmp_-prefixed name in the course's audio
                                // folder, so a partly written file never carries the final name
                                // that the existence check tests.
                                final Uri filePath = Uri.parse(todayList.get(i).download_url + S.getNCGFilePath(todayList.get(i).lessonid));
                                final Uri tmpPath = Uri.parse(new File(S.getAudioPath(getActivity(), todayList.get(i).cid).getPath(), "tmp_" + S.getNCGFilePath(todayList.get(i).lessonid)).getPath());
                                ((TodayViewHolder) adapter.getItem(i)).progress.setVisibility(View.VISIBLE);

                                S.Log(filePath.toString() + " / " + tmpPath.toString());

                                // Each request carries its row's holder as the download context,
                                // so the callbacks can update that row's progress bar without
                                // looking up positions.
                                DownloadRequest request = new DownloadRequest(filePath)
                                        .setRetryPolicy(new DefaultRetryPolicy())
                                        .setDestinationURI(tmpPath)
                                        .setDownloadContext(adapter.getItem(i))
                                        .setStatusListener(new DownloadStatusListenerV1() {
                                            @Override
                                            public void onDownloadComplete(DownloadRequest downloadRequest) {

                                                // move the finished temp file to its final name
                                                File sFile = new File(downloadRequest.getDestinationURI().getPath());
                                                // Removes every tmp_ from the destination path to
                                                // get the final name, then renames the downloaded
                                                // file to it.
                                                File dFile = new File(downloadRequest.getDestinationURI().getPath().replaceAll("tmp_", ""));

                                                sFile.renameTo(dFile);

                                                // View changes go through runOnUiThread: the row's
                                                // bar hides and the main list redraws.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        ((TodayViewHolder) downloadRequest.getDownloadContext()).progress.setVisibility(View.GONE);

                                                        mAdapter.notifyDataSetChanged();

                                                    }
                                                });




                                                // Only successful downloads raise todayCount, so the
                                                // play dialog opens only after every file in
                                                // todayList has completed. A single failure leaves
                                                // the download dialog open.
                                                todayCount++;

                                                if (todayList.size() == todayCount) {
                                                    dialog.dismiss();

                                                    // Second dialog offering to play the downloaded
                                                    // lesson; cancel just dismisses it.
                                                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                    dialog.setContentView(R.layout.dialog_todayplay);
                                                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                                    ((ButtonEB) dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            dialog.dismiss();
                                                        }
                                                    });
                                                    ((ButtonEB) dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // Plays only the first lesson of todayList. Its PDF
                                                            // path is filesDir/pdf/pid_cid.pdf, and it is passed
                                                            // on only if that file exists.
                                                            String pdfPath = getActivity().getFilesDir() + "/pdf/" + todayList.get(0).pid + "_" + todayList.get(0).cid + ".pdf";

                                                            ArrayList<Audio> playlist = new ArrayList<>();

                                                            String audiopath = S.getAudioPath(getActivity(), todayList.get(0).cid).getPath() + File.separator + S.getNCGFilePath(todayList.get(0).lessonid);
                                                            // The date argument keeps the text before the last
                                                            // hyphen, so x-y-z becomes x-y. The index comes from
                                                            // todayIndex.get(0), which is parallel to todayList.
                                                            playlist.add(new Audio(audiopath, todayList.get(0).title, todayList.get(0).subtitle, todayList.get(0).cid, todayList.get(0).pid, todayList.get(0).lessonid, todayList.get(0).pagenum, new File(pdfPath).exists() ? pdfPath : null, todayList.get(0).date.substring(0, todayList.get(0).date.lastIndexOf("-")), String.valueOf(todayIndex.get(0)), false, null));

                                                            // Any running MediaPlayerService is stopped and the
                                                            // cached playlist cleared. PlayerActivity then
                                                            // receives the one-item playlist under playList,
                                                            // with pdf set to true only when the PDF exists.
                                                            if(MediaPlayerService.getInstance() != null) {
                                                                MediaPlayerService.getInstance().stopSelf();
                                                            }

                                                            StorageUtil storage = StorageUtil.getInstance(getActivity().getApplicationContext());
                                                            storage.clearCachedAudioPlaylist();

                                                            Intent intent = new Intent(getActivity(), PlayerActivity.class);
                                                            intent.putParcelableArrayListExtra("playList", playlist);

                                                            if(new File(pdfPath).exists()) {
                                                                intent.putExtra("pdf", true);
                                                            }

                                                            startActivity(intent);
                                                            Bungee.slideUp(getActivity());

                                                            dialog.dismiss();
                                                        }
                                                    });

                                                    dialog.show();
                                                }


                                            }

                                            @Override
                                            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                                                // A failure is logged, and the row's bar is reset
                                                // and hidden. todayCount does not rise, so the play
                                                // dialog does not open for this list.
                                                S.Log("Download failed ... " + errorCode + " / " + errorMessage);

                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {

                                                        ((TodayViewHolder) downloadRequest.getDownloadContext()).progress.setProgress(0);
                                                        ((TodayViewHolder) downloadRequest.getDownloadContext()).progress.setVisibility(View.GONE);
                                                    }
                                                });
                                            }

                                            // Sets the row's bar to the progress value the
                                            // download library reports.
                                            @Override
                                            public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                                                ((TodayViewHolder) downloadRequest.getDownloadContext()).progress.setProgress(progress);
                                            }
                                        });

                                // Queues the request on the shared manager, which runs it and
                                // calls back into the listener above.
                                downloadManager.add(request);
                            }
                        }
                    });

                    dialog.show();

                    progress.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
                progress.dismiss();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest service = new WebRequest();
            // Posts without a parameter map, passing the same 2 as the other requests in this
            // class.
            return service.makeWebServiceCall(url, 2);
        }
    }
    /**
     * Holder for a today-dialog row; the download callbacks cast each request's context back to
     * this type.
     */
    public class TodayViewHolder {
        TextViewNotoR title;
        TextViewR date;
        ProgressBar progress;
    }

    /**
     * Number of getLectureList responses received since the today button was pressed (it resets
     * it).
     */
    private int lecCount = 0;
    /**
     * fixedtime rows for the account, read alongside array. Each one's startDate is split on
     * hyphens with year first, then month, and its range is a number of months.
     */
    private ArrayList<FixedTime.Fixed> fixedList = new ArrayList<>();
    /**
     * Products that have a lesson today but no buy row. Its size is the number of getLectureList
     * tasks started, and the value lecCount must reach before todayTask runs again.
     */
    private ArrayList<Product.product> lec = new ArrayList<>();
    /**
     * buy rows found for today's lessons; the dialog branch filters them down to those whose audio
     * file is not yet on disk.
     */
    private ArrayList<Buy.Lecture> todayLecture = new ArrayList<>();

    /**
     * Fetches one course's lesson list and stores each lesson as a buy row, so the next todayTask
     * run finds them. Several of these tasks run at once, one per lec entry.
     */
    private class getLectureList extends AsyncTask<Void, Void, String> {
        String url;
        HashMap<String, String> hash = new HashMap<>();

        String pid;
        String cid;
        String lectureName;

        getLectureList(String url, HashMap<String, String> hash, String pid, String cid, String lectureName) {
            this.url = url;
            this.hash = hash;

            this.pid = pid;
            this.cid = cid;
            this.lectureName = lectureName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // progress here is the fragment's field, because this class declares none. The first
            // task to start creates the HUD, and the others see it is set and skip, so parallel
            // fetches share one spinner.
            if(progress == null) {
                progress = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Please wait")
                        .setCancellable(false)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // Counted before parsing, so a failed or malformed response still advances
                // lecCount and todayTask still runs again.
                lecCount++;
                JSONObject object = new JSONObject(s);

                // The download URL, book path and book flag come from the first down_list entry
                // and are copied into every lesson of this course.
                String download_url = object.getJSONArray("down_list").getJSONObject(0).getString("DOWNLOAD_URL");
                String download_pdf = object.getJSONArray("down_list").getJSONObject(0).getString("BOOK_PATH");
                String ispdf = object.getJSONArray("down_list").getJSONObject(0).getString("IS_BOOK");
                JSONArray jsonArray = object.getJSONArray("lecture_list");

                for(int i = 0; i < jsonArray.length(); i++) {

                    String date = jsonArray.getJSONObject(i).getString("lesson_date").substring(0, jsonArray.getJSONObject(i).getString("lesson_date").lastIndexOf("-"));

                    Buy.Lecture lecture = Buy.getInstance(getActivity()).getLecture();
                    // lectureindex is one-based: the first entry of lecture_list gets 1.
                    lecture.lectureindex = i + 1;
                    lecture.pid = pid;
                    // cid comes from the courseID sent with the request, which the caller filled
                    // from the same product as the cid constructor argument.
                    lecture.cid = hash.get("courseID");
                    lecture.lessonid = jsonArray.getJSONObject(i).getString("lesson_no");
                    lecture.lessontime = jsonArray.getJSONObject(i).getString("lesson_time");
                    // When printMatches returns 0 the full course name is kept; any other value n
                    // keeps only the first n characters.
                    lecture.title = S.printMatches(lectureName) == 0 ? lectureName : lectureName.substring(0, S.printMatches(lectureName));
                    // Apostrophes in origin_nm are doubled before the lecture goes to Buy.setData.
                    lecture.subtitle = jsonArray.getJSONObject(i).getString("origin_nm").replaceAll("'", "''");
                    lecture.date = jsonArray.getJSONObject(i).getString("lesson_date");
                    lecture.ispdf = ispdf;
                    lecture.pagenum = jsonArray.getJSONObject(i).getString("PAGE_NUM");
                    lecture.download_url = download_url;
                    lecture.download_pdf = download_pdf;
                    lecture.account = S.user.userId;

                    Buy.getInstance(getActivity()).setData(lecture);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            S.Log("Today .................... " + lec.size() + " / " + lecCount);
            // The last response to arrive brings lecCount up to lec.size(). It then dismisses and
            // clears the shared HUD and runs todayTask again, and that run sees lecCount above 0
            // and opens the download dialog instead of fetching. Example: when lec has 3 entries,
            // the third response starts the rerun.
            if(lec.size() == lecCount) {
                if(progress != null) {
                    progress.dismiss();

                    progress = null;
                }

                new todayTask(S.getUrl("today_swink")).execute();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest service = new WebRequest();
            return service.makeWebServiceCall(url, 2, hash);
        }
    }

    /**
     * Posts userId to the subscription list endpoint and, on success, shows each subscription with
     * its status and length in a dialog that cannot be cancelled.
     */
    private class getSubscribeTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;

        HashMap<String, String> hashMap = new HashMap<>();

        String url;

        getSubscribeTask(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed before parsing, so the HUD goes away even when the reply is not valid JSON
            // or does not report success.
            progress.dismiss();

            try {
                JSONObject object = new JSONObject(s);
                // Any status other than success shows nothing.
                if(object.getString("status").equals("success")) {

                    final JSONArray array = object.getJSONArray("list");

                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_subscribe_purchase);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    // Rows are cached by position as in the other adapters; getItem returns null.
                    BaseAdapter subscribeAdapter = new BaseAdapter() {
                        ViewHolder holder;
                        SparseArray<View> sparseArray = new SparseArray<>();

                        @Override
                        public int getCount() {
                            return array.length();
                        }

                        @Override
                        public Object getItem(int i) {
                            return null;
                        }

                        @Override
                        public long getItemId(int i) {
                            return 0;
                        }

                        @Override
                        public View getView(int i, View view, ViewGroup viewGroup) {

                            View v;

                            if (sparseArray.get(i) == null) {
                                v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_subscribe_purchase_item, viewGroup, false);
                                holder = new ViewHolder();

                                holder.title = v.findViewById(R.id.dialog_subscribe_title);
                                holder.desc = v.findViewById(R.id.dialog_subscribe_desc);

                                v.setTag(holder);

                                sparseArray.put(i, v);
                            } else {
                                v = sparseArray.get(i);
                                holder = (ViewHolder) v.getTag();
                            }

                            try {
                                String title = array.getJSONObject(i).getString("productName");
                                // ebook is a lone + when is_book is not y, so a length above 1
                                // means the e-book suffix applies. In that case the seven
                                // characters of +e-Book at the end turn red.
                                String ebook = "+" + (array.getJSONObject(i).getString("is_book").equalsIgnoreCase("y") ? "e-Book" : "");

                                if(ebook.length() > 1) {
                                    SpannableStringBuilder ssb = new SpannableStringBuilder(title + ebook);
                                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), ssb.length() - ebook.length(), ssb.length(), 0);
                                    holder.title.setText(ssb);
                                } else {
                                    holder.title.setText(title);
                                }

                                Calendar start = Calendar.getInstance();
                                Calendar end = Calendar.getInstance();

                                // Both dates are reduced to day 1 of their month, with one
                                // subtracted because Calendar months start at 0; the day part of
                                // the server dates is ignored.
                                start.set(Integer.parseInt(array.getJSONObject(i).getString("commuter_startdate").split("-")[0]), Integer.parseInt(array.getJSONObject(i).getString("commuter_startdate").split("-")[1]) - 1, 1);
                                end.set(Integer.parseInt(array.getJSONObject(i).getString("commuter_enddate").split("-")[0]), Integer.parseInt(array.getJSONObject(i).getString("commuter_enddate").split("-")[1]) - 1, 1);

                                Calendar now = Calendar.getInstance();

                                // Moving end to day 1 of the following month keeps the whole end
                                // month inside the window for the status test.
                                end.add(Calendar.MONTH, 1);

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                S.Log("wwwwwwwwwwwwwww " + sdf.format(start.getTime()) + " / " + sdf.format(end.getTime()) + " / " + sdf.format(now.getTime()));
                                S.Log("wwwwwwwwwwwwwww " + start.after(now) + " / " + end.before(now));
                                S.Log("wwwwwwwwwwwwwww " + now.after(start) + " / " + now.before(end));

                                String status = "";
                                // Strictly between start and end counts as in use, and before
                                // start counts as not yet started. Anything else counts as
                                // expired, including a moment exactly at either edge.
                                if(now.after(start) && now.before(end)) {
                                    status = status + "이용 중";
                                } else if(now.before(start)) {
                                    status = status + "이용 전";
                                } else {
                                    status = status + "만료";
                                }

                                // Calendar months from the start month to the month after the
                                // end month (30-day months gave 0 for February alone).
                                long sec = (end.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
                                // Example: with a start month of March and an end month of May in
                                // the same year, end becomes June, so sec = 0 * 12 + 5 - 2 = 3 and
                                // the text ends with (3개월). From November to January of the next
                                // year, end becomes February, so sec = 12 + 1 - 10 = 3.
                                String date = array.getJSONObject(i).getString("commuter_startdate") + " ~ " + array.getJSONObject(i).getString("commuter_enddate") + " (" + sec + "개월)";
                                SpannableStringBuilder ssb = new SpannableStringBuilder(status + " | " + date);
                                // Only the status text, from 0 to its length, takes
                                // R.color.textColor; the date range after the separator keeps the
                                // default color.
                                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.textColor)), 0, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                holder.desc.setText(ssb);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return v;
                        }

                        class ViewHolder {
                            TextViewNotoR title;
                            TextViewR desc;
                        }
                    };

                    ((ListView)dialog.findViewById(R.id.dialog_list)).setAdapter(subscribeAdapter);
                    ((ButtonEB)dialog.findViewById(R.id.dialog_close)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // Not cancellable, so the back key and taps outside the dialog are ignored and
                    // only the close button dismisses it.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest service = new WebRequest();
            return service.makeWebServiceCall(url, 2, hashMap);
        }
    }
}
