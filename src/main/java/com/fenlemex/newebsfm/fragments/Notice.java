/*
 * Shows notices as an expandable list. noticeTask fetches a JSON array from the "notice_list" URL
 * into the shared jsonArray field and refreshes the adapter. The adapter renders each element as a
 * title row with one child WebView showing its HTML "content". Binding a title row stores true
 * under "notice_" plus the element's "seq" in TinyDB. Back, from the system key or the toolbar,
 * pops the fragment, and onDestroyView then calls the host MainActivity's noticeRefresh.
 */
package com.fenlemex.newebsfm.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;

import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONArray;

public class Notice extends SupportFragment {
    private Toolbar mToolbar;
    private ExpandableListView mList;
    private listAdapter mAdapter;
    /**
     * Starts empty, so the list shows zero groups until noticeTask replaces it. The adapter reads
     * this field on every call rather than keeping its own copy.
     */
    private JSONArray jsonArray = new JSONArray();

    public static Notice getInstance() {
        return new Notice();
    }

    @Override
    public boolean onBackPressedSupport() {
        // Consumes the back press and pops this fragment instead of leaving it to the activity.
        pop();
        return true;
    }

    @Override
    public void onDestroyView() {
        // Casts the host to MainActivity, so this fragment must be attached to that activity when
        // its view is destroyed.
        MainActivity activity = (MainActivity) getActivity();
        activity.noticeRefresh();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_notice, container, false);
        initView(v);

        // The view and adapter exist before the task starts, because onPostExecute calls
        // mAdapter.notifyDataSetChanged.
        new noticeTask(S.getUrl("notice_list")).execute();

        return v;
    }

    private void initView(View v) {
// 툴바 설정
        mToolbar = v.findViewById(R.id.toolbar);
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
        ((TextViewB) mToolbar.findViewById(R.id.toolbar_text)).setText("공지사항");

        mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        mList = v.findViewById(R.id.notice_list);
        mAdapter = new listAdapter();
        // A null indicator removes the list's default expand arrow; each group row's own image
        // shows the state instead.
        mList.setGroupIndicator(null);
        mList.setAdapter(mAdapter);
    }

    /**
     * One group per jsonArray element and exactly one child per group. getGroup, getChild and the
     * ids return null or 0, and ids are declared unstable.
     */
    private class listAdapter extends BaseExpandableListAdapter {
        private groupHolder holder;
        private childHolder cHolder;
        private SparseArray<View> sparseArray = new SparseArray<>();
        @Override
        public int getGroupCount() {
            return jsonArray.length();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            // A row is inflated only when the list passes no recycled view; otherwise the holder
            // stored in its tag is reused.
            if(view == null){
                holder = new groupHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_notice_group_item, parent, false);
                holder.img = view.findViewById(R.id.notice_group_img);
                holder.text = view.findViewById(R.id.notice_group_title);
                view.setTag(holder);
            } else{
                holder = (groupHolder) view.getTag();
            }

            try {
                // The image follows the expanded state: comm_list_open when expanded,
                // comm_list_close otherwise.
                if(isExpanded){
                    holder.img.setBackgroundResource(R.drawable.comm_list_open);
                } else{
                    holder.img.setBackgroundResource(R.drawable.comm_list_close);
                }
                holder.text.setText(jsonArray.getJSONObject(groupPosition).getString("title"));

                // A notice is marked read as soon as its title row is bound, expanded or not. A
                // missing "title" or "seq" throws into the catch and skips the write.
                TinyDB db = new TinyDB(getActivity());
                db.putBoolean("notice_"+jsonArray.getJSONObject(groupPosition).getString("seq"), true);

            }catch (Exception e){e.printStackTrace();}
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            if(view == null){
                cHolder = new childHolder();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_notice_child_item, parent, false);
                cHolder.webView = view.findViewById(R.id.notice_webview);
                view.setTag(cHolder);
            } else{
                cHolder = (childHolder) view.getTag();
            }
            // Set on every bind. A WebViewClient makes link clicks load inside this WebView
            // instead of another app, and zoom controls are enabled as well.
            cHolder.webView.setWebViewClient(new WebViewClient());
            cHolder.webView.getSettings().setBuiltInZoomControls(true);

            try {
                // The element's "content" is loaded as UTF-8 HTML with no base URL and about:blank
                // as the history URL.
                cHolder.webView.loadDataWithBaseURL(null, jsonArray.getJSONObject(groupPosition).getString("content"), "text/html", "UTF-8", "about:blank");
            }catch (Exception e){e.printStackTrace();}
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable as list items.
            return false;
        }
    }

    private class groupHolder{
        ImageView img;
        TextViewR text;
    }

    private class childHolder{
        WebView webView;
    }

    private class noticeTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        String url;

        noticeTask(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait").setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The response must be a top-level JSON array. A parse failure, null included,
                // leaves the old array and list unchanged and is only printed.
                jsonArray = new JSONArray(s);
                mAdapter.notifyDataSetChanged();
            }catch (Exception e){e.printStackTrace();}
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // No parameter map is sent here; only the URL and 2 are passed.
            return new WebRequest().makeWebServiceCall(url, 2);
        }
    }
}
