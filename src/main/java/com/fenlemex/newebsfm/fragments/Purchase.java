/*
 * Hosts the content for one item passed as JSON in the "json" argument: a two-page ViewPager with
 * an MP3 page (PurchaseMP3) and a course page (PurchaseProduct). The "mp3_flag" value decides both
 * whether the tab strip is shown and how many pages the adapter reports. initView must read the
 * arguments before creating PurchasePagerAdapter, because the adapter's field initializers pass
 * jsonObject and isOld to the page fragments at construction. Each tab gets a custom
 * ScalableLayout view, which setSelectTab restyles as tabs are selected. onDestroyView removes the
 * page fragments from the fragment manager.
 */
package com.fenlemex.newebsfm.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.views.TextViewB;
import com.google.android.material.tabs.TabLayout;
import com.ssomai.android.scalablelayout.ScalableLayout;

import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONObject;

public class Purchase extends SupportFragment {

	public static Purchase newInstance() {
		return new Purchase();
	}

	@Override
	public boolean onBackPressedSupport() {
		pop();
		return true;
	}

	private ViewPager mViewPager;
	private PurchasePagerAdapter mAdapter;
	private ScalableLayout mTab;
	private TabLayout mTabLayout;

	private Toolbar mToolbar;

	private JSONObject jsonObject;

	private boolean isOld = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_purchase, container, false);

		initView(v);

		return v;
	}

	private void initView(View v) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			try {
				// If there are no arguments or the JSON fails to parse, jsonObject stays null.
				// Later reads of mp3_flag then throw and are caught, so getCount returns 0 and no
				// tabs are built.
				jsonObject = new JSONObject(bundle.getString("json"));

				isOld = bundle.getBoolean("old");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 툴바
		mToolbar = v.findViewById(R.id.toolbar);
		mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
		mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
		mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
		mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
		mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
		mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
		mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pop();
			}
		});
		((TextViewB) mToolbar.findViewById(R.id.toolbar_text)).setText("본문 듣기");

		mViewPager = v.findViewById(R.id.purchase_viewpager);
		// The pager does not save or restore its state through its parent's hierarchy.
		mViewPager.setSaveFromParentEnabled(false);
		// Must come after the arguments are read, since the adapter's fragment array is built here
		// from jsonObject and isOld.
		mAdapter = new PurchasePagerAdapter(getFragmentManager());
		mViewPager.setAdapter(mAdapter);

		mTab = v.findViewById(R.id.purchase_tab);
		mTabLayout = v.findViewById(R.id.purchase_tablayout);
		mTabLayout.setupWithViewPager(mViewPager);
		mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				setSelectTab(tab, true);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				setSelectTab(tab, false);
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		try {
			// Uses the same "y" test as getCount, so the tab strip is visible only when both pages
			// exist. Otherwise one page, PurchaseMP3, is shown without tabs.
			if (jsonObject.getString("mp3_flag").equalsIgnoreCase("y")) {
				mTab.setVisibility(View.VISIBLE);
			} else {
				mTab.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int i = 0; i < mAdapter.getCount(); i++) {
			ScalableLayout layout = new ScalableLayout(getActivity());
			layout.setScaleWidth(400);
			layout.setScaleHeight(100);

			TextView tv = new TextView(getActivity());
			tv.setText(mAdapter.titles[i]);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
			tv.setTag("text");
			// The text fills the 400 by 100 scale box. setSelectTab finds it again by the "text"
			// tag, so the tag and this layout type are required.
			layout.addView(tv, 0, 0, 400, 100);
			layout.setScale_TextSize(tv, 34f);

			mTabLayout.getTabAt(i).setCustomView(layout);
			// Tab 0 starts in the selected style and the rest unselected, since the listener above
			// fires only on later changes.
			setSelectTab(mTabLayout.getTabAt(i), i == 0);
		}
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	private void setSelectTab(TabLayout.Tab tab, boolean isSelected) {
		// Assumes the tab's custom view was set in initView; any other view type would fail the
		// cast.
		ScalableLayout parent = (ScalableLayout) tab.getCustomView();
		TextView text = parent.findViewWithTag("text");

		if (isSelected) {
			// Selected tabs get size 44 in baseColor, unselected ones size 36 in hintColor; the
			// boolean passed to S.getTypeface follows the same state.
			parent.setScale_TextSize(text, 44f);
			text.setTypeface(S.getTypeface(getActivity(), true));
			text.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
		} else {
			parent.setScale_TextSize(text, 36f);
			text.setTypeface(S.getTypeface(getActivity(), false));
			text.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
		}
	}

	private class PurchasePagerAdapter extends FragmentPagerAdapter {

		/**
		 * Built once per adapter, so getItem always returns these same two instances. Index 0 is
		 * the MP3 page that onHiddenChanged and refreshMp3 reach.
		 */
		private Fragment[] fragments = {
				PurchaseMP3.getInstance(jsonObject),
				PurchaseProduct.getInstance(jsonObject, isOld)
		};

		public String[] titles = {
				"본문 듣기",
				"강좌"
		};

		public PurchasePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// Reporting every page as changed makes the pager rebuild its pages on any data-set
			// change instead of keeping old positions.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int i) {
			return fragments[i];
		}

		/**
		 * Returns fragments.length (2) for mp3_flag "y", 1 for any other value, and 0 when the
		 * JSON or the key is missing.
		 */
		@Override
		public int getCount() {
			try {
				if (jsonObject.getString("mp3_flag").equalsIgnoreCase("y")) {
					return fragments.length;
				} else {
					return 1;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// Removes only the pages counted by getCount, which reads mp3_flag again at this
				// point. Any exception stops the loop and is printed.
				getFragmentManager().beginTransaction().remove(mAdapter.getItem(i)).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Assumes at least one page. With a count of 0, getItem(0) still returns the
					// first fragment.
					Fragment f = mAdapter.getItem(0);
					f.onHiddenChanged(false);
					f.setUserVisibleHint(true);
				}
			});
		}
	}

	public void refreshMp3() {
		// Targets page 0, which is the MP3 page in either page count.
		mAdapter.getItem(0).setUserVisibleHint(true);
	}
}
