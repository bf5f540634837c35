/*
 * Provides a search screen with a query field in the toolbar and three result pages,
 * SearchRecommand, SearchPackage and SearchAll, shown in a ViewPager with linked tabs. initView
 * sets up the toolbar, pager, tabs and keyboard. When the search button is pressed, the current
 * pager position picks which page's searching() receives the typed text. Each tab change restyles
 * the tab labels and clears the query. onDestroyView removes the page fragments from the fragment
 * manager and hides the keyboard.
 */
package com.fenlemex.newebsfm.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.google.android.material.tabs.TabLayout;

import me.yokeyword.fragmentation.SupportFragment;

public class Search extends SupportFragment {

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private SearchPagerAdapter mAdapter;

    /**
     * True only until the first page-selected event, which is skipped. Every later selection calls
     * onHiddenChanged(false) on the newly shown page.
     */
    private boolean isFirst = true;

    /**
     * Returns a new fragment on each call, with no arguments set.
     */
    public static Search getInstance() {
        return new Search();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_search, container, false);
        initView(view);
        return view;
    }

    @Override
    public boolean onBackPressedSupport() {
        // Returning true marks the back press as consumed after this fragment is popped.
        pop();
        return true;
    }

    @Override
    public void onDestroyView() {
        // The pages were added through getFragmentManager(), the manager handed to the adapter, so
        // they are removed from it here. commitAllowingStateLoss lets the removal go through even
        // after state has been saved.
        for (int position = 0; position < mAdapter.fragments.length; position++) {
            getFragmentManager().beginTransaction().remove(mAdapter.getItem(position)).commitAllowingStateLoss();
        }
        // The keyboard opened in initView is hidden through the search field's window token before
        // super.onDestroyView tears the view down.
        EditText et_search = mToolbar.findViewById(R.id.toolbar_search_text);
        hideKeyboard(et_search);
        super.onDestroyView();
    }

    private void initView(View view) {
        S.Log("Search init View ");
        // Of the toolbar's children toggled here, only the search layout is made visible.
        mToolbar = view.findViewById(R.id.toolbar);
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);

        // Toolbar click listeners
        mToolbar.findViewById(R.id.toolbar_search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        mToolbar.findViewById(R.id.toolbar_search_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch order must match the order of the fragments array: 0 is
                // SearchRecommand, 1 is SearchPackage and anything else is SearchAll. If the page
                // order changes without changing these casts, a ClassCastException is thrown.
                if (mViewPager.getCurrentItem() == 0) {
                    ((SearchRecommand) mAdapter.getItem(mViewPager.getCurrentItem()))
                            .searching(((EditText) mToolbar.findViewById(R.id.toolbar_search_text)).getText().toString());
                } else if (mViewPager.getCurrentItem() == 1) {
                    ((SearchPackage) mAdapter.getItem(mViewPager.getCurrentItem()))
                            .searching(((EditText) mToolbar.findViewById(R.id.toolbar_search_text)).getText().toString());
                } else {
                    ((SearchAll) mAdapter.getItem(mViewPager.getCurrentItem()))
                            .searching(((EditText) mToolbar.findViewById(R.id.toolbar_search_text)).getText().toString());
                }
            }
        });

        mViewPager = view.findViewById(R.id.search_viewpager);
        // The parent FragmentManager is used rather than a child one, which is why onDestroyView
        // removes the pages from it.
        mAdapter = new SearchPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mTabLayout = view.findViewById(R.id.search_tablayout);
        // setupWithViewPager builds one tab per adapter page and keeps the tab selection and the
        // pager position in step. The custom views set below replace each tab's content.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Both selecting and unselecting restyle the tab, and setSelectTab clears the
                // search text on each call, so switching tabs empties the query.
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

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // onHiddenChanged(false) tells the page it is now visible. The first event is
                // swallowed by isFirst.
                if (!isFirst) mAdapter.getItem(position).onHiddenChanged(false);
                else isFirst = false;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // This must run after setupWithViewPager so that getTabAt(i) returns a tab for each page.
        // Each tab gets a centred TextView with its entry from titles, and only tab 0 is styled as
        // selected here.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            TextView tv = new TextView(getActivity());
            tv.setText(mAdapter.titles[i]);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
            mTabLayout.getTabAt(i).setCustomView(tv);
            setSelectTab(mTabLayout.getTabAt(i), i == 0);
        }

        mToolbar.findViewById(R.id.toolbar_search_text).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                S.Log("Edittext focus lost ...  " + v.getId() + " / " + hasFocus);
            }
        });
        // Focusing the field and then calling showSoftInput with SHOW_IMPLICIT opens the keyboard
        // on the query field as the screen appears.
        mToolbar.findViewById(R.id.toolbar_search_text).requestFocus();
        mToolbar.findViewById(R.id.toolbar_search_text).setFocusable(true);
        mToolbar.findViewById(R.id.toolbar_search_text).setFocusableInTouchMode(true);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mToolbar.findViewById(R.id.toolbar_search_text), InputMethodManager.SHOW_IMPLICIT);
        // With three pages, a limit of 5 covers every page from any position, so no page's view is
        // destroyed while swiping.
        mViewPager.setOffscreenPageLimit(5);
        // The screen opens on page 2, SearchAll. Through the tab link, this move restyles tab 2 as
        // selected and tab 0 as unselected. It also raises the first onPageSelected, which isFirst
        // skips.
        mViewPager.setCurrentItem(2, true);
    }

    /**
     * Returns null until onCreateView has run initView.
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Clears the query field on every call, including the three calls made while the tabs are
     * built. A selected tab gets size 20 and baseColor; an unselected tab gets size 18 and
     * hintColor. The selection flag is also passed to S.getTypeface. The tab's custom view must be
     * the TextView set in initView.
     */
    private void setSelectTab(TabLayout.Tab tab, boolean isSelect) {
        ((EditText) mToolbar.findViewById(R.id.toolbar_search_text)).setText("");
        if (isSelect) {
            ((TextView) tab.getCustomView()).setTextSize(20);
            ((TextView) tab.getCustomView()).setTypeface(S.getTypeface(getActivity(), true));
            ((TextView) tab.getCustomView()).setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
        } else {
            ((TextView) tab.getCustomView()).setTextSize(18);
            ((TextView) tab.getCustomView()).setTypeface(S.getTypeface(getActivity(), false));
            ((TextView) tab.getCustomView()).setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
        }
    }

    private void hideKeyboard(EditText v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, and in that case hiding the keyboard is skipped.
        if (null != imm) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private class SearchPagerAdapter extends FragmentPagerAdapter {

        /**
         * Indexed in parallel with fragments. Both hold three entries, and getCount uses
         * fragments.length.
         */
        public String[] titles = {"추천상품", "패키지상품", "전체상품"};

        public SearchPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Created once per adapter; instantiateItem swaps in the page the pager actually holds (a
         * restored one after the activity is recreated), so getItem returns the live pages.
         */
        private Fragment[] fragments = new Fragment[]{
                SearchRecommand.getInstance(),
                SearchPackage.getInstance(),
                SearchAll.getInstance()
        };

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the FragmentManager has no fragment for
            // the position. Other callers here get the array entry, which instantiateItem keeps
            // current.
            return fragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base instantiateItem returns the fragment already held by the FragmentManager
            // for this position, or else the one from getItem. Storing the result keeps the array
            // pointing at the attached page.
            fragments[position] = (Fragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }


    }
}
