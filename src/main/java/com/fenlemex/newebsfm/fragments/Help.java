/*
 * Shows a two-item help menu: the first row opens the FAQ screen when a network is available, and
 * the second opens an email composer prefilled with the device model, OS version and app version.
 * The fixed items array drives both the row count and the row text in helpAdapter. The click
 * listener branches on row position, so the array order and the branches must match.
 */
package com.fenlemex.newebsfm.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewR;

import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

public class Help extends SupportFragment {

  private Toolbar           mToolbar;
  private ListView          listView;
  private helpAdapter       mAdapter;
  /**
   * Order matters: the click listener treats index 0 as the FAQ entry and every other index as the
   * email entry.
   */
  private String[]          items = new String[]{"FAQ", "문의메일 보내기"};

  public static Help getInstance() {
    return new Help();
  }

  @Override
  public boolean onBackPressedSupport() {
    pop();
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_help, container, false);
    initView(view);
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
    title.setText("고객센터");

    mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        pop();
      }
    });

    listView = view.findViewById(R.id.help_list);
    mAdapter = new helpAdapter();
    listView.setAdapter(mAdapter);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The host activity must be MainActivity, or this cast throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        // Turns off the transition animation on the activity before the FAQ fragment is started.
        activity.setFragmentAnimator(new DefaultNoAnimator());
        // FAQ is started from whichever fragment is currently on top, in STANDARD launch mode, so
        // each tap pushes a new instance.
        SupportFragment supportFragment = (SupportFragment) activity.getTopFragment();
        if(i == 0) {
          // FAQ
          if(S.isNetwork(getActivity())) {
            supportFragment.start(FAQ.getInstance(), SupportFragment.STANDARD);
          } else {
            Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
          }
        } else {
          // 문의메일 보내기
          String deviceName = Build.MODEL;
          // Combines the API level and release name, giving text such as "30 ( 11 ) ".
          String osVersion = Build.VERSION.SDK_INT + " ( " + Build.VERSION.RELEASE + " ) ";
          String appVersion = "";
          try {
            // If the package lookup throws, appVersion stays an empty string and the mail still
            // opens.
            appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
          } catch (Exception e) {
            e.printStackTrace();
          }

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"service@helpdesk.example"});
          intent.putExtra(Intent.EXTRA_SUBJECT, "");
          intent.putExtra(Intent.EXTRA_TEXT,
          "기기명 : " + deviceName + "\n" +
          "OS 버전 : " + osVersion + "\n" +
          "app 버전 : " + appVersion + "\n"
          );
          // The message/rfc822 type narrows the chooser to apps that handle email.
          intent.setType("message/rfc822");
          startActivity(Intent.createChooser(intent, "문의메일 보내기"));
        }
      }
    });
  }

  /**
   * Caches each row's view in sparseArray by position and ignores the recycled view passed in, so
   * each position is inflated once and then reused for the adapter's lifetime.
   */
  private class helpAdapter extends BaseAdapter {

    SparseArray<View>   sparseArray = new SparseArray<>();
    ViewHolder          holder;

    @Override
    public int getCount() {
      return items.length;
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
      if(sparseArray.get(i) == null) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_help_item, viewGroup, false);
        holder = new ViewHolder();
        holder.title = view.findViewById(R.id.help_item_title);
        view.setTag(holder);
        sparseArray.put(i, view);
      } else {
        view = sparseArray.get(i);
        holder = (ViewHolder) view.getTag();
      }

      // The text is set on every call, even for cached views, from items at the same index.
      holder.title.setText(items[i]);

      return view;
    }
  }

  private class ViewHolder {
    TextViewR     title;
  }
}
