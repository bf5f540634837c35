/*
 * Shows a list of FAQ entries fetched as a JSON array from the web service, each entry a
 * collapsible row whose title heads a group and whose HTML body renders in a WebView child.
 * onCreateView sets up the toolbar and an empty expandable list, then starts faqTask. The task
 * shows a blocking spinner, fetches the text on a worker thread, parses it into the shared
 * jsonArray field and tells the adapter to redraw. The adapter reads jsonArray by position on
 * every call, so until the task finishes the list has zero groups.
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;

import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONArray;

public class FAQ extends SupportFragment {

  private Toolbar               mToolbar;
  private ExpandableListView    mListView;
  private listAdapter           mAdapter;
  /**
   * Starts empty so getGroupCount returns 0 before the fetch completes; onPostExecute replaces it
   * whole rather than appending to it.
   */
  private JSONArray             jsonArray = new JSONArray();

  public static FAQ getInstance() {
    return new FAQ();
  }

  @Override
  public boolean onBackPressedSupport() {
    // Returning true consumes the back press after this fragment is popped.
    pop();
    return true;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_faq, container, false);
    initView(view);

    // get faq list
    // The fetch runs on every onCreateView, so recreating the view fetches the list again.
    new faqTask(S.getUrl("faq_list")).execute();

    return view;
  }

  private void initView(View view) {
    mToolbar = view.findViewById(R.id.toolbar);
    mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
    mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
    mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
    mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
    mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
    mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);

    TextViewB title = mToolbar.findViewById(R.id.toolbar_text);
    title.setText("FAQ");

    mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {pop();}
    });

    mListView = view.findViewById(R.id.faq_list);
    mAdapter = new listAdapter();
    // Passing null removes the default expand arrow; getGroupView draws its own open or close icon
    // instead.
    mListView.setGroupIndicator(null);
    mListView.setAdapter(mAdapter);
  }

  /**
   * Every group has exactly one child, the entry's HTML body; title and content are read from
   * jsonArray by group position, and the group and child objects and ids go unused.
   */
  private class listAdapter extends BaseExpandableListAdapter {

    private SparseArray<View>   sparseArray = new SparseArray<>();
    private groupHolder         holder;
    private childHolder         cHolder;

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
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
      // A row is inflated only when the list supplies no recycled view; a recycled view carries
      // its holder in its tag, so findViewById runs once per inflated row.
      if(view == null) {
        // create holder
        holder = new groupHolder();
        view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_notice_group_item, viewGroup, false);
        holder.img = view.findViewById(R.id.notice_group_img);
        holder.text = view.findViewById(R.id.notice_group_title);
        view.setTag(holder);
      } else {
        holder = (groupHolder) view.getTag();
      }

      try {
        if(isExpanded) {
          holder.img.setBackgroundResource(R.drawable.comm_list_open);
        } else {
          holder.img.setBackgroundResource(R.drawable.comm_list_close);
        }

        // A missing index or missing "title" key throws JSONException, which is caught below; the
        // row still comes back, keeping whatever text a recycled view already had.
        holder.text.setText(jsonArray.getJSONObject(groupPosition).getString("title"));
      } catch (Exception e) {
        e.printStackTrace();
      }

      return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
      if(view == null) {
        cHolder = new childHolder();
        view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_notice_child_item, viewGroup, false);
        cHolder.webView = view.findViewById(R.id.notice_webview);
        view.setTag(cHolder);
      } else {
        cHolder = (childHolder) view.getTag();
      }

      // The client is set again on each bind so that links open inside this WebView rather than
      // being handed to another app.
      cHolder.webView.setWebViewClient(new WebViewClient());
      cHolder.webView.getSettings().setBuiltInZoomControls(true);
      try {
        // The "content" string is rendered directly as UTF-8 HTML; with a null base URL, relative
        // links have no site to resolve against.
        cHolder.webView.loadDataWithBaseURL(null, jsonArray.getJSONObject(groupPosition).getString("content"), "text/html", "UTF-8", "about:blank");
      } catch (Exception e) {
        e.printStackTrace();
      }

      return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return false;
    }
  }

  private class childHolder {
    WebView     webView;
  }

  private class groupHolder {
    ImageView   img;
    TextViewR   text;
  }

  /**
   * Runs one fetch: onPreExecute and onPostExecute run on the main thread, around doInBackground,
   * which makes the network call on a worker thread.
   */
  private class faqTask extends AsyncTask<Void, Void, String> {

    String url;
    KProgressHUD progress;

    faqTask(String url) {
      this.url = url;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // The spinner cannot be cancelled, so its dimmed overlay blocks the screen until
      // onPostExecute dismisses it.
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

      try {
        // A null or non-array response makes the constructor throw; jsonArray then keeps its
        // previous value, initially empty, and the list does not change.
        jsonArray = new JSONArray(s);
        mAdapter.notifyDataSetChanged();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // This runs after the try block, so the spinner goes away whether or not parsing succeeded.
      progress.dismiss();
    }

    @Override
    protected String doInBackground(Void... voids) {
      // The raw response string goes to onPostExecute unchanged.
      return new WebRequest().makeWebServiceCall(url, 2);
    }
  }
}
