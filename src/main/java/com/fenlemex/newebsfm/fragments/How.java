/*
 * Shows a swipeable usage guide of six pages, each stacking a title image above a description
 * image. titles and descs are parallel arrays of drawable ids indexed by page position. The page
 * count comes from titles, so both arrays must keep the same length and order. Each page view is
 * inflated when the pager asks for it, filled through Glide, and removed from the container when
 * the pager discards it.
 */
package com.fenlemex.newebsfm.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.views.TextViewB;

import me.yokeyword.fragmentation.SupportFragment;

public class How extends SupportFragment {

  private Toolbar         mToolbar;
  private ViewPager       mViewPager;
  private PagerAdapter    mAdapter;

  private int[]         titles = new int[]{
      R.drawable.how_1t,
      R.drawable.how_2t,
      R.drawable.how_3t,
      R.drawable.how_4t,
      R.drawable.how_5t,
      R.drawable.how_6t
  };

  /**
   * Must line up with titles: instantiateItem reads descs[position] for every position below
   * titles.length.
   */
  private int[]         descs = new int[]{
      R.drawable.how_1b,
      R.drawable.how_2b,
      R.drawable.how_3b,
      R.drawable.how_4b,
      R.drawable.how_5b,
      R.drawable.how_6b,
  };

  public static How getIntance() {
    return new How();
  }

  @Override
  public boolean onBackPressedSupport() {
    pop();
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_howto, container, false);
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
    title.setText("이용안내");

    mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        pop();
      }
    });

    mViewPager = view.findViewById(R.id.frag_howto_pager);
    // The adapter inflates pages with the activity's context; a new adapter is created each time
    // the view is created.
    mAdapter = new PageAdapter(getActivity());
    mViewPager.setAdapter(mAdapter);

  }

  private class PageAdapter extends PagerAdapter {

    private LayoutInflater mInflater;

    public PageAdapter(Context context) {
      mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return titles.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
      // Pages are matched by identity because instantiateItem returns the inflated view itself as
      // the page's key object.
      return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
      View view = mInflater.inflate(R.layout.frag_howto_item, container, false);
      ImageView title = view.findViewById(R.id.how_title);
      ImageView desc = view.findViewById(R.id.how_desc);

      // Glide decodes and sets the drawables asynchronously, with loads tied to the activity's
      // lifecycle, so large images do not block swiping.
      Glide.with(getActivity()).load(titles[position]).into(title);
      Glide.with(getActivity()).load(descs[position]).into(desc);

      // The page is added to the container here, because the pager does not add the returned
      // object itself.
      container.addView(view);

      return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
      // The object passed in is the same view that instantiateItem added, so the cast and removal
      // undo that step.
      container.removeView((View) object);
    }
  }
}
