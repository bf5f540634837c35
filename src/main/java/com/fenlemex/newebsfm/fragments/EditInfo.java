/*
 * Hosts an account-settings screen with two tabbed pages, one for each fragment in
 * EditInfoPagerAdapter, shown in a ViewPager linked to a TabLayout. initView attaches the adapter
 * and binds the tabs to the pager. It then gives each tab a TextView, and setSelectTab switches
 * that view's size, typeface and color as tabs are selected. The pager adapter is built on
 * getFragmentManager() rather than the child manager, so onDestroyView removes each page from that
 * manager itself.
 */
package com.fenlemex.newebsfm.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenlemex.newebsfm.views.TextViewB;
import com.google.android.material.tabs.TabLayout;

import me.yokeyword.fragmentation.SupportFragment;

public class EditInfo extends SupportFragment {

    private Toolbar mToolbar;

    private ViewPager mViewPager;
    private EditInfoPagerAdapter mAdapter;
    private TabLayout mTabLayout;

    public static EditInfo getInstance(){
        return new EditInfo();
    }

    @Override
    public boolean onBackPressedSupport() {
        pop();
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_editinfo, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // FragmentPagerAdapter finds its pages by a tag built from the pager id and position, so
        // pages left in the manager would be reattached by a later pager instead of its fresh
        // instances. commitAllowingStateLoss lets the removal run even after state has been saved.
        for (int i = 0; i < mAdapter.fragments.length; i++) {
            getFragmentManager().beginTransaction().remove(mAdapter.getItem(i)).commitAllowingStateLoss();
        }
        super.onDestroyView();
    }

    private void initView(View view){
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
        TextViewB title = mToolbar.findViewById(R.id.toolbar_text);
        title.setText("정보수정");
        mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        mViewPager = (ViewPager) view.findViewById(R.id.editinfo_viewpager);
        // Each new adapter creates new page instances, because its fragments array is initialised
        // per adapter.
        mAdapter = new EditInfoPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mAdapter);

        mTabLayout = (TabLayout) view.findViewById(R.id.editinfo_tablayout);
        // Must run before the loop below: it creates one tab per adapter page, so getTabAt returns
        // a tab for every index.
        mTabLayout.setupWithViewPager(mViewPager);
        // setSelectTab casts each tab's custom view, so it relies on the loop below having set one
        // on every tab before the selection changes.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setSelectTab(tab, true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setSelectTab(tab, false);
            }

            // Reselecting a tab leaves its style unchanged.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        for(int i = 0; i< mAdapter.getCount(); i++){
            TextView txt = new TextView(getActivity());
            txt.setText(mAdapter.titles[i]);
            txt.setGravity(Gravity.CENTER);
            txt.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));

            mTabLayout.getTabAt(i).setCustomView(txt);
            // Only the first tab starts with the selected style, matching the pager's first page,
            // position 0.
            if(i==0){
                setSelectTab(mTabLayout.getTabAt(i), true);
            }else {
                setSelectTab(mTabLayout.getTabAt(i), false);
            }

        }
    }

    /**
     * selected true gives the selected style (20 sp, typeface flag true, base color); false gives the
     * unselected style (18 sp, hint color).
     */
    private void setSelectTab(TabLayout.Tab tab, boolean selected){
        if(selected) {
            ((TextView) tab.getCustomView()).setTextSize(20);
            ((TextView) tab.getCustomView()).setTypeface(S.getTypeface(getActivity(), true));
            ((TextView) tab.getCustomView()).setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
        }else {
            ((TextView) tab.getCustomView()).setTextSize(18);
            ((TextView) tab.getCustomView()).setTypeface(S.getTypeface(getActivity(), false));
            ((TextView) tab.getCustomView()).setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
        }
    }

    private class EditInfoPagerAdapter extends FragmentPagerAdapter{


        public EditInfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Indexed in parallel with titles: position 0 is EditInfoUser and position 1 is
         * EditInfoDevice, giving a count of 2.
         */
        private Fragment[] fragments = {
                EditInfoUser.getInstance(),
                EditInfoDevice.getInstance()
        };
        public String[] titles = {
                "개인 정보 수정",
                "기기 등록 관리"
        };

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            // Also sets the number of tabs and the bound of the styling loop in initView.
            return fragments.length;
        }
    }
}
