/*
 * Shows bookmark folders and, once one is opened, the bookmarks inside it, and lets the user add,
 * rename, delete, favorite and move entries through dialogs. One list view switches between a
 * folder adapter and a bookmark adapter, the isFolder flag records which one is attached, and each
 * bottom button branches on that flag. Both adapters read the fragment's data and bookmark lists
 * directly, so each edit writes through BookFolder or Book, reassigns the list from storage, then
 * notifies the adapter. Check marks live in row holders cached by position, not in the records,
 * and whether any row is checked decides whether the bottom bar is shown. Tapping a bookmark
 * builds a one-item playlist and starts PlayerActivity, passing the bookmark's stored time.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.PlayerActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.database.Book;
import com.fenlemex.newebsfm.database.BookFolder;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.EditTextR;
import com.fenlemex.newebsfm.views.ExpandableHeightListView;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewNotoR;
import com.fenlemex.newebsfm.views.TextViewR;
import com.ssomai.android.scalablelayout.ScalableLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import me.yokeyword.fragmentation.SupportFragment;

import spencerstudios.com.bungeelib.Bungee;

public class MyStudyBookmark extends SupportFragment {
    private static MyStudyBookmark instance = null;
    private ExpandableHeightListView mList;
    private bookAdapter mAdapter;
    private Button mButton1, mButton2, mButton3, mAddFolder, mSelectAll;
    private TextViewR folderName;
    /**
     * Folder records loaded from BookFolder. After each write this field is reassigned from
     * storage, not patched in place, so the folder adapter and the move adapter, whose counts read
     * this field, show what storage returns.
     */
    private ArrayList<BookFolder.BookFolderData> data = new ArrayList<BookFolder.BookFolderData>();
    /**
     * Bookmarks of the folder that is open, loaded from Book by folder key and reloaded after each
     * rename, delete or move.
     */
    private ArrayList<Book.BookData> bookmark = new ArrayList<Book.BookData>();
    /**
     * isFolder is true while folders are listed and false while an opened folder's bookmarks are
     * listed. The two select flags hold the last select-all result for each mode and are reset
     * when going back to the folder list.
     */
    private boolean isFolder = true, isFolderAllSelect = false, isAllSelect = false;
    private bookfolderAdapter mFolderAdapter;
    private Toolbar mToolbar;
    private ScalableLayout mBottomLayout;
    /**
     * Key of the folder whose bookmarks are shown, or -1 until a folder is opened; the delete and
     * move handlers reload bookmark from this key.
     */
    private int lastFolderKey = -1;
    /**
     * Built anew for each move dialog, so a target chosen in an earlier dialog is not kept.
     */
    private moveAdaper mMoveAdapter;

    /**
     * Each call builds a new fragment and stores it in instance; an earlier fragment is never
     * returned.
     */
    public static MyStudyBookmark getInstance() {
        return instance=new MyStudyBookmark();
    }

    @Override
    public boolean onBackPressedSupport() {
        // Always consumes back; backPressed decides between leaving the fragment and returning
        // from a folder to the folder list.
        backPressed();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_mystudy_bookmark, container, false);
        initView(v);
        return v;
    }


    private void initView(View v) {
        // The shared toolbar layout is cut down to a back button and a title by hiding its logo,
        // player, search and PDF views.
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
        ((TextViewB) mToolbar.findViewById(R.id.toolbar_text)).setText("북마크");
        ((Button)mToolbar.findViewById(R.id.toolbar_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backPressed();
            }
        });
        // Adds a folder through a name dialog; the button is hidden while a folder's bookmarks are
        // shown.
        mAddFolder = (Button) v.findViewById(R.id.frag_mystudy_bookmark_addfolder);
        mAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every dialog here uses the device default theme with no title bar, fills the
                // screen width, and gets a transparent window background so the layout's own
                // background shows.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_addfolder);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The date is read once when the dialog opens and serves as both the hint and the
                // default name, so the two always match.
                final Calendar c = Calendar.getInstance();
                final SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
                ((EditTextR)dialog.findViewById(R.id.dialog_edit)).setHint(sdf.format(c.getTime()));
                ((ButtonEB)dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A record from getFolderData is filled in and saved with setData; an
                        // empty field falls back to the date shown as the hint.
                        BookFolder.BookFolderData folder=BookFolder.getInstance(getActivity()).getFolderData();
                        String name=((EditTextR)dialog.findViewById(R.id.dialog_edit)).getText().toString();
                        folder.name=(name.length()==0) ? sdf.format(c.getTime()) : name;
                        folder.favorite="n";
                        folder.account= S.user.userId;
                        BookFolder.getInstance(getActivity()).setData(folder);
                        // data is reloaded instead of appended to, so the new folder appears where
                        // storage puts it. The adapter reads the field, so notifyDataSetChanged
                        // alone redraws.
                        data = BookFolder.getInstance(getActivity()).getData();
                        mFolderAdapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        // Rename button in both modes: it renames a folder in the folder list and a bookmark
        // inside a folder.
        mButton1 = (Button) v.findViewById(R.id.bookmark_bottom_1);
        mButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFolder) {
                    // Counts the checked rows and keeps the index of the last one. More than one
                    // checked row stops with a toast, so the rename always targets a single row.
                    int check = 0, position = 0;
                    for (int i = 0; i < mFolderAdapter.getCount(); i++) {
                        if (mFolderAdapter.getItem(i).isChecked) {
                            check++;
                            position = i;
                        }
                    }
                    if (check > 1) {
                        Toast.makeText(getActivity(), "폴더 한개만 선택해 주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_addfolder);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ((TextViewB)dialog.findViewById(R.id.dialog_title)).setText("이름 수정");
                    ((EditTextR)dialog.findViewById(R.id.dialog_edit)).setHint(data.get(position).name);
                    ((ButtonEB)dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Copied into a final local because position is reassigned in the loop, and
                    // the anonymous listener can only capture effectively final values.
                    final int checkedPosition=position;
                    ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The record held in data is changed in place and written back; data
                            // is then reloaded so the list matches storage.
                            BookFolder.BookFolderData folder=data.get(checkedPosition);
                            folder.name=((EditTextR)dialog.findViewById(R.id.dialog_edit)).getText().toString();
                            BookFolder.getInstance(getActivity()).setData(folder);
                            data = BookFolder.getInstance(getActivity()).getData();
                            mFolderAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // Same single-selection check as the folder branch, run over the bookmark
                    // rows.
                    int check = 0, position = 0;
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        if (mAdapter.getItem(i).isChecked) {
                            check++;
                            position = i;
                        }
                    }
                    if (check > 1) {
                        Toast.makeText(getActivity(), "북마크 한개만 선택해 주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_addfolder);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ((TextViewB)dialog.findViewById(R.id.dialog_title)).setText("이름 수정");
                    ((EditTextR)dialog.findViewById(R.id.dialog_edit)).setHint(bookmark.get(position).name);
                    ((ButtonEB)dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    final int checkedPosition=position;
                    ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new text goes into the bookmark's title. The list reloads from
                            // the bookmark's own folder_key, which is the folder that is open.
                            Book.BookData bd=bookmark.get(checkedPosition);
                            bd.title=((EditTextR)dialog.findViewById(R.id.dialog_edit)).getText().toString();
                            Book.getInstance(getActivity()).setData(bd);
                            bookmark = Book.getInstance(getActivity()).getData(bd.folder_key);
                            mAdapter.notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        // Delete button in both modes; each branch asks for confirmation in an alert dialog first.
        mButton2 = (Button) v.findViewById(R.id.bookmark_bottom_2);
        mButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFolder) {
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_alert);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                    ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setText("폴더를 정말 삭제하시겠습니까?");
                    ((ButtonEB)dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Rows map to data by index, which holds because the folder adapter's
                            // count is data's size.
                            int deleteCount=0;
                            for (int i = 0; i < mFolderAdapter.getCount(); i++) {
                                S.Log("delete key ... "+data.get(i).key+" / "+mFolderAdapter.getItem(i).isChecked);
                                // the folder with key 1 can never be deleted
                                if (data.get(i).key == 1 && mFolderAdapter.getItem(i).isChecked) {
                                    Toast.makeText(getActivity(), "최소 한개이상의 폴더가 필요합니다.", Toast.LENGTH_SHORT).show();
                                }
                                if (data.get(i).key != 1 && mFolderAdapter.getItem(i).isChecked) {
                                    BookFolder.getInstance(getActivity()).deleteFolder(data.get(i).key);
                                    deleteCount++;
                                }
                                // Every row's check is cleared, deleted or not. Checks belong to
                                // holders cached by position and would otherwise stay on whichever
                                // folder lands in that slot after the reload.
                                mFolderAdapter.getItem(i).isChecked = false;
                            }
                            if(deleteCount>0)
                                Toast.makeText(getActivity(), "폴더가 삭제되었습니다.", Toast.LENGTH_SHORT).show();
                            data = BookFolder.getInstance(getActivity()).getData();
                            mFolderAdapter.notifyDataSetChanged();
                            ((MainActivity) getActivity()).setPlayerState(true);
                            // Nothing is checked after a delete, so the bottom bar is hidden and
                            // setPlayerState gets true, as checkItems would do.
                            mBottomLayout.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_alert);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setGravity(Gravity.CENTER);
                    ((TextViewR)dialog.findViewById(R.id.dialog_edit)).setText("북마크를 정말 삭제하시겠습니까?");
                    ((ButtonEB)dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int deleteCount=0;
                            for (int i = 0; i < mAdapter.getCount(); i++) {
                                if (mAdapter.getItem(i).isChecked) {
                                    // The check is cleared before the record is deleted, so the
                                    // cached holder at index i starts unchecked when a later
                                    // bookmark moves into that slot after the reload.
                                    mAdapter.getItem(i).isChecked = false;
                                    Book.getInstance(getActivity()).deleteBookmark(bookmark.get(i).key);
                                    deleteCount++;
                                }
                            }
                            // reloaded once after the loop, so index i kept pointing at the same bookmark
                            bookmark = Book.getInstance(getActivity()).getData(lastFolderKey);
                            mAdapter.notifyDataSetChanged();
                            if(deleteCount>0)
                                Toast.makeText(getActivity(), "북마크가 삭제되었습니다.", Toast.LENGTH_SHORT).show();
                            ((MainActivity)getActivity()).setPlayerState(true);
                            mBottomLayout.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
        // In the folder list this button marks the favorite folder; inside a folder it moves a
        // bookmark. Its label is switched in onItemClick and backPressed to match.
        mButton3 = (Button) v.findViewById(R.id.bookmark_bottom_3);
        mButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFolder) {
                    // Same single-selection check as the rename button.
                    int position = 0, check = 0;
                    for (int i = 0; i < mFolderAdapter.getCount(); i++) {
                        if (mFolderAdapter.getItem(i).isChecked) {
                            position = i;
                            check++;
                        }
                    }
                    if (check > 1) {
                        Toast.makeText(getActivity(), "폴더 한개만 선택해 주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Rewrites every folder, setting y only at the chosen index and n elsewhere,
                    // so at most one folder is the favorite. For example, three folders with the
                    // second checked are saved as n, y, n.
                    for (int i = 0; i < data.size(); i++) {
                        BookFolder.BookFolderData folder = data.get(i);
                        folder.favorite = (position == i) ? "y" : "n";
                        BookFolder.getInstance(getActivity()).setData(folder);
                    }
                    // Reloaded so the book icon, drawn from each record's favorite value, moves to
                    // the new favorite.
                    data = BookFolder.getInstance(getActivity()).getData();
                    mFolderAdapter.notifyDataSetChanged();
                } else {
                    int position = 0, check = 0;
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        if (mAdapter.getItem(i).isChecked) {
                            check++;
                            position = i;
                        }
                    }
                    if (check > 1) {
                        Toast.makeText(getActivity(), "북마크 한개만 선택해 주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_movefolder);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // A new adapter starts with selectPosition -1 and no cached rows, so no target
                    // is preselected.
                    mMoveAdapter=new moveAdaper();
                    ((ListView)dialog.findViewById(R.id.dialog_list)).setAdapter(mMoveAdapter);
                    ((ListView)dialog.findViewById(R.id.dialog_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Records the tapped folder as the target; the redraw tints that row
                            // and resets the others to white.
                            mMoveAdapter.selectPosition(position);
                            mMoveAdapter.notifyDataSetChanged();
                        }
                    });
                    ((ButtonEB)dialog.findViewById(R.id.dialog_cancel)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    final int checkedPosition=position;
                    ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // no target folder chosen yet
                            if (mMoveAdapter.selectPosition < 0)
                                return;
                            Book.BookData bd=bookmark.get(checkedPosition);
                            // The target key comes from data, the same folder list the move
                            // adapter shows, so selectPosition indexes data directly.
                            bd.folder_key =data.get(mMoveAdapter.selectPosition).key;
                            Book.getInstance(getActivity()).setData(bd);
                            // Reload the folder that is open, not the target. A bookmark moved
                            // elsewhere drops out of the current list, so its row's check is
                            // cleared first and not left on the bookmark that moves up.
                            mAdapter.getItem(checkedPosition).isChecked = false;
                            bookmark = Book.getInstance(getActivity()).getData(lastFolderKey);
                            mAdapter.notifyDataSetChanged();
                            // checkItems runs again because the moved row's check was cleared,
                            // which may leave nothing checked and hide the bottom bar.
                            checkItems();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Starts in folder mode with the top-level label.
        folderName = (TextViewR) v.findViewById(R.id.frag_mystudy_bookmark_folder);
        folderName.setText("전체목록");
        // Folders are loaded before the adapter is attached, because the folder adapter's getCount
        // reads data.
        data = BookFolder.getInstance(getActivity()).getData();
        mList = (ExpandableHeightListView) v.findViewById(R.id.frag_mystudy_bookmark_list);
        mList.setExpanded(true);
        mFolderAdapter = new bookfolderAdapter();
        // Both adapters exist from the start. The folder one is attached first, since the view
        // opens on the folder list.
        mAdapter = new bookAdapter();
        mList.setAdapter(mFolderAdapter);
        // Checks are tracked in row holders and toggled by the check images, not by the list's
        // choice mode. A plain row click opens a folder or plays a bookmark.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                if (isFolder) {
                    // Remembers the opened folder so the later delete and move reloads use its
                    // key.
                    lastFolderKey = data.get(position).key;
                    mButton3.setText("이동");
                    // Fresh adapters drop every cached row and its check. The bookmark list opens
                    // unchecked, and the folder list is unchecked again after going back.
                    mFolderAdapter = new bookfolderAdapter();
                    mAdapter = new bookAdapter();
                    ((MainActivity) getActivity()).setPlayerState(true);
                    mBottomLayout.setVisibility(View.GONE);
                    mAddFolder.setVisibility(View.GONE);
                    folderName.setText("전체목록 > " + data.get(position).name);
                    isFolder = false;
                    // bookmark is loaded before the bookmark adapter is attached, since that
                    // adapter's count reads this list.
                    bookmark = Book.getInstance(getActivity()).getData(data.get(position).key);
                    mList.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // The PDF path is the app files dir plus /pdf/pid_cid.pdf; for example, pid 10
                    // and cid 3 give .../pdf/10_3.pdf. Audio gets this path only if the file
                    // exists, otherwise null.
                    String pdfPath = getActivity().getFilesDir() + "/pdf/" + bookmark.get(position).pid + "_" + bookmark.get(position).cid + ".pdf";
                    ArrayList<Audio> audioArrayList = new ArrayList<>();
                    String audioPath = S.getAudioPath(getActivity(), bookmark.get(position).cid).getPath() + File.separator + S.getNCGFilePath(bookmark.get(position).lessonId);
                    Audio audio = new Audio(audioPath, bookmark.get(position).name, bookmark.get(position).subname, bookmark.get(position).cid, bookmark.get(position).pid, bookmark.get(position).lessonId, bookmark.get(position).page, new File(pdfPath).exists() ? pdfPath : null, bookmark.get(position).date, bookmark.get(position).lessonindex, false, null);
                    audioArrayList.add(audio);
                    // A running MediaPlayerService is stopped and the cached playlist cleared
                    // before the player starts with this one-item list.
                    if (MediaPlayerService.getInstance() != null)
                        MediaPlayerService.getInstance().stopSelf();
                    StorageUtil storage = StorageUtil.getInstance(getActivity().getApplicationContext());
                    storage.clearCachedAudioPlaylist();

                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putParcelableArrayListExtra("playList", audioArrayList);
                    // The pdf extra is added only when the file exists; the bookmark extra carries
                    // the bookmark's stored time string.
                    if (new File(pdfPath).exists())
                        intent.putExtra("pdf", true);
                    intent.putExtra("bookmark", bookmark.get(position).time);
                    startActivity(intent);
                    // Bungee plays a slide-up transition into the player.
                    Bungee.slideUp(getActivity());
                }
            }
        });

        // Assigned after the listeners that use it. That is enough, because none of those
        // listeners runs until a later click.
        mBottomLayout = (ScalableLayout) v.findViewById(R.id.frag_bookmark_bottom);

        mSelectAll = (Button) v.findViewById(R.id.frag_mystudy_bookmark_selectall);
        mSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all. If any row is checked, the press clears all. When none is checked
                // it checks all. E.g. two of five checked: one press clears them, the next checks
                // all five.
                if (isFolder) {
                    boolean flag = false;
                    for (int i = 0; i < data.size(); i++) {
                        if (mFolderAdapter.getItem(i).isChecked) {
                            flag = true;
                        }
                    }
                    if (flag)
                        isFolderAllSelect = false;
                    else
                        isFolderAllSelect = true;
                    for (int i = 0; i < data.size(); i++) {
                        mFolderAdapter.getItem(i).isChecked = isFolderAllSelect;
                    }
                    mFolderAdapter.notifyDataSetChanged();
                    // setPlayerState gets the opposite of the select result, following the same
                    // pairing with the bottom bar used elsewhere.
                    mBottomLayout.setVisibility(isFolderAllSelect ? View.VISIBLE : View.GONE);
                    ((MainActivity) getActivity()).setPlayerState(!isFolderAllSelect);
                } else {
                    boolean flag = false;
                    for (int i = 0; i < bookmark.size(); i++) {
                        if (mAdapter.getItem(i).isChecked) {
                            flag = true;
                        }
                    }
                    if (flag)
                        isAllSelect = false;
                    else
                        isAllSelect = true;
                    for (int i = 0; i < bookmark.size(); i++) {
                        mAdapter.getItem(i).isChecked = isAllSelect;
                    }
                    mAdapter.notifyDataSetChanged();
                    // Bookmark mode follows the same pairing: bottom bar visible with
                    // setPlayerState(false), hidden with true.
                    mBottomLayout.setVisibility(isAllSelect ? View.VISIBLE : View.GONE);
                    ((MainActivity) getActivity()).setPlayerState(!isAllSelect);
                }
            }
        });
    }


    /**
     * Shows the bottom bar and calls setPlayerState(false) if any bookmark row is checked,
     * otherwise hides it and passes true. The loop stops at the first checked row. Runs after
     * every bookmark toggle and after a move.
     */
    private void checkItems() {
        boolean flag = false;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).isChecked) {
                flag = true;
                break;
            }
        }
        if (flag) {
            ((MainActivity) getActivity()).setPlayerState(false);
            mBottomLayout.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity) getActivity()).setPlayerState(true);
            mBottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Folder-list version of checkItems, run after each folder check toggle.
     */
    private void checkFolderItems() {
        boolean flag = false;
        for (int i = 0; i < mFolderAdapter.getCount(); i++) {
            if (mFolderAdapter.getItem(i).isChecked) {
                flag = true;
                break;
            }
        }
        if (flag) {
            ((MainActivity) getActivity()).setPlayerState(false);
            mBottomLayout.setVisibility(View.VISIBLE);
        } else {
            ((MainActivity) getActivity()).setPlayerState(true);
            mBottomLayout.setVisibility(View.GONE);
        }
    }

    // Row views are cached per position so that each holder keeps its own check state.
    private class bookAdapter extends BaseAdapter {
        /**
         * Row views by position. Each is inflated once and reused only for that position, ignoring
         * convertView, so a holder's isChecked stays with its index across redraws and data
         * reloads.
         */
        private SparseArray<View> sparseArray = new SparseArray<>();
        /**
         * Holder of the row being bound; it only refers to the right row inside getView.
         */
        private ViewHolder holder;

        @Override
        public int getCount() {
            return bookmark.size();
        }

        @Override
        public ViewHolder getItem(int position) {
            // Only rows already built by getView can be read, since the array holds no view for an
            // undrawn position.
            return (ViewHolder) sparseArray.get(position).getTag();
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks and checks go by position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (sparseArray.get(position) == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_mystudy_bookmark_item, parent, false);
                holder = new ViewHolder();
                holder.check = (ImageView) convertView.findViewById(R.id.frag_mystudy_bookmark_check);
                holder.title = (TextViewNotoR) convertView.findViewById(R.id.frag_mystudy_bookmark_title);
                holder.sub = (TextViewR) convertView.findViewById(R.id.frag_mystudy_bookmark_sub);
                holder.time = (TextViewR) convertView.findViewById(R.id.frag_mystudy_bookmark_time);
                // The check image's id is set to its row position, so the click handler can
                // recover the row from v.getId().
                holder.check.setId(position);
                convertView.setTag(holder);
                sparseArray.put(position, convertView);
            } else {
                convertView = sparseArray.get(position);
                holder = (ViewHolder) convertView.getTag();
            }

            // The listener is set again on each bind. A tap flips the holder's flag, redraws the
            // list and re-evaluates the bottom bar.
            holder.check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.getItem(v.getId()).isChecked = !mAdapter.getItem(v.getId()).isChecked;
                    mAdapter.notifyDataSetChanged();
                    checkItems();
                }
            });
            if (holder.isChecked) {
                holder.check.setBackgroundResource(R.drawable.comm_check_on);
            } else {
                holder.check.setBackgroundResource(R.drawable.comm_check_off);
            }

            holder.title.setText(bookmark.get(position).title);
            holder.sub.setText(bookmark.get(position).date);
            // The stored time is a string parsed as a long before formatting, so a non-numeric
            // value throws NumberFormatException.
            holder.time.setText(S.milliSecondsToTimer(Long.parseLong(bookmark.get(position).time)));

            return convertView;
        }
    }

    /**
     * isChecked is the only place a bookmark row's selection is kept; the Book records carry none.
     */
    private class ViewHolder {
        ImageView check;
        TextViewNotoR title;
        TextViewR sub, time;
        boolean isChecked = false;
    }

    /**
     * Folder rows, cached by position like bookAdapter, so each holder keeps its own check state.
     */
    private class bookfolderAdapter extends BaseAdapter {
        private SparseArray<View> sparseArray = new SparseArray<>();
        private ViewHolderFolder holder;

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public ViewHolderFolder getItem(int position) {
            return (ViewHolderFolder) sparseArray.get(position).getTag();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (sparseArray.get(position) == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_mystudy_bookmark_folder, parent, false);
                holder = new ViewHolderFolder();
                holder.img = (ImageView) convertView.findViewById(R.id.frag_mystudy_bookmark_folder_check);
                holder.name = (TextViewNotoR) convertView.findViewById(R.id.frag_mystudy_bookmark_folder_name);
                holder.book = (ImageView) convertView.findViewById(R.id.frag_mystudy_bookmark_folder_img);
                // The id of the check image is the row position, which the click handler uses to
                // find the row.
                holder.img.setId(position);
                convertView.setTag(holder);
                sparseArray.put(position, convertView);
            } else {
                convertView = sparseArray.get(position);
                holder = (ViewHolderFolder) convertView.getTag();
            }
            holder.name.setText(data.get(position).name);

            if (holder.isChecked) {
                holder.img.setBackgroundResource(R.drawable.comm_check_on);
            } else {
                holder.img.setBackgroundResource(R.drawable.comm_check_off);
            }

            // The book icon marks the favorite folder; favorite is compared to y ignoring case.
            if(data.get(position).favorite.equalsIgnoreCase("y"))
                holder.book.setVisibility(View.VISIBLE);
            else
                holder.book.setVisibility(View.GONE);

            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFolderAdapter.getItem(v.getId()).isChecked = !mFolderAdapter.getItem(v.getId()).isChecked;
                    mFolderAdapter.notifyDataSetChanged();
                    checkFolderItems();
                }
            });
            return convertView;
        }
    }

    /**
     * isChecked holds a folder row's selection, read by the rename, delete, favorite and
     * select-all handlers.
     */
    private class ViewHolderFolder {
        ImageView img, book;
        TextViewNotoR name;
        boolean isChecked = false;
    }

    public void backPressed() {
        // In the folder list, back leaves the fragment; inside a folder, it returns to the folder
        // list instead.
        if (isFolder) {
            ((MainActivity) getActivity()).setPlayerState(true);
            pop();
        } else {
            // Leaving a folder clears both select-all flags and restores the folder-list controls
            // and labels.
            isFolderAllSelect=false;
            isAllSelect=false;
            mAddFolder.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).setPlayerState(true);
            mBottomLayout.setVisibility(View.GONE);
            mButton3.setText("즐겨찾기");
            folderName.setText("전체목록");
            isFolder = true;
            // This is the fresh folder adapter made when the folder was opened, so no folder
            // starts checked.
            mList.setAdapter(mFolderAdapter);
            mFolderAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists the folders from data as move targets and tints the chosen row green. selectPosition
     * -1 means none is chosen, which the confirm handler checks before moving.
     */
    private class moveAdaper extends BaseAdapter{
        public int selectPosition=-1;
        SparseArray<View> sparseArray = new SparseArray<>();
        MoveViewHolder holder;
        public void selectPosition(int sp){
            selectPosition=sp;
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public MoveViewHolder getItem(int position) {
            return (MoveViewHolder)sparseArray.get(position).getTag();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are cached by position as in the other adapters, so the tint is applied to the
            // same view each time.
            if (sparseArray.get(position) == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_bookmark_item, parent, false);
                holder = new MoveViewHolder();
                holder.bg = (ScalableLayout) convertView.findViewById(R.id.dialog_book_item_bg);
                holder.title = (TextViewNotoR) convertView.findViewById(R.id.dialog_book_item_title);
                convertView.setTag(holder);
                sparseArray.put(position, convertView);
            } else {
                convertView = sparseArray.get(position);
                holder = (MoveViewHolder) convertView.getTag();
            }
            if(selectPosition==position){
                holder.bg.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.greenColor));
            }else{
                holder.bg.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            }
            holder.title.setText(data.get(position).name);
            return convertView;
        }
    }

    /**
     * Row holder for the move dialog; only bg and title are set when a row is built.
     */
    private class MoveViewHolder {
        ScalableLayout bg;
        TextViewNotoR title;
        boolean isChecked = false;
    }
}
