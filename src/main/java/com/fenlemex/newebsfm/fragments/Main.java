/*
 * Builds the home screen: a toolbar and a two-page ViewPager with custom-styled tabs, page 0
 * MainStore and page 1 MainMyStudy. With S.user set, creation and each re-show run
 * getSubscribeTask, which sends the user id to the "commuter_order_list" URL. It writes each
 * returned subscription to FixedTime and its visible monthly courses to Product under the user's
 * account. goMyStudy switches to page 1 when S.isNetwork is false at creation, when the offline
 * dialog on page 0 is confirmed, or when Product already has rows for the user. initView must run
 * first, since it creates the adapter and pager these steps use.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.Buy;
import com.fenlemex.newebsfm.database.FixedTime;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.LockableViewPager;
import com.fenlemex.newebsfm.views.TextViewR;
import com.google.android.material.tabs.TabLayout;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ssomai.android.scalablelayout.ScalableLayout;

import java.util.Calendar;
import java.util.HashMap;

import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends SupportFragment{
    /**
     * All four fields are assigned in initView, which onCreateView calls before anything else
     * reads them.
     */
    private TabLayout mTabLayout;
    private LockableViewPager mViewPager;
    private MainPagerAdapter mAdapter;
    private Toolbar mToolbar;

    public static Main newInstance() {
        return new Main();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_main, container, false);
        // Has to come before the sync and goMyStudy below, because goMyStudy dereferences mAdapter
        // and mViewPager.
        initView(view);

        // The task's onPostExecute later reads S.user.userId for every stored record, so the task
        // is only started behind this check.
        if (S.user != null) {
            HashMap<String, String> hash = new HashMap<>();
            hash.put("userId", S.user.getUserId());
            getSubscribeTask task = new getSubscribeTask(S.getUrl("commuter_order_list"), hash);
            task.execute();
        }

        // When offline, the My Study page is shown.
        if(!S.isNetwork(getActivity())){
            goMyStudy();
        }


        return view;
    }



    /**
     * Wires the toolbar buttons, the pager with its page-change check, and the tabs. It ends by
     * jumping to My Study when local product rows exist for the user.
     */
    private void initView(View view) {

        // 툴바 설정
        mToolbar = view.findViewById(R.id.toolbar);
        // The home toolbar shows only the logo; the title, player, search box and PDF controls are
        // hidden.
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);

        mToolbar.findViewById(R.id.toolbar_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Casts the host to MainActivity, so this fragment only works inside that
                // activity.
                MainActivity activity = (MainActivity) getActivity();
                activity.getDrawer().openDrawer(Gravity.START);
            }
        });

        mToolbar.findViewById(R.id.toolbar_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search opens only when S.isNetwork returns true; otherwise a short toast is
                // shown and nothing else happens.
                if (!S.isNetwork(getActivity())) {
                    Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                } else {
                    MainActivity activity = (MainActivity) getActivity();
                    // DefaultNoAnimator is set as the fragment animator before Search is started
                    // from the activity's top fragment in SINGLETASK mode.
                    activity.setFragmentAnimator(new DefaultNoAnimator());
                    ((SupportFragment) activity.getTopFragment()).start(Search.getInstance(), SupportFragment.SINGLETASK);
                }
            }
        });

        // 뷰페이저 설정
        mViewPager = view.findViewById(R.id.main_viewpager);
        // The adapter builds its two page fragments once when constructed, so getItem always hands
        // back the same instances for the life of this adapter.
        mAdapter = new MainPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page 0 is checked. If S.isNetwork is false when it is selected, a dialog
                // appears whose confirm button moves back to page 1 (My Study) and then dismisses
                // itself.
                if (position == 0) {
                    if (!S.isNetwork(getActivity())) {
                        final Dialog alert = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.setContentView(R.layout.dialog_alert2);
                        // Layout and background are set after setContentView: full width, wrapped
                        // height, and a transparent window so only the layout's own drawing shows.
                        alert.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextViewR edit = alert.findViewById(R.id.dialog_edit);
                        edit.setGravity(Gravity.CENTER);
                        edit.setText("네트워크를 확인해주세요");
                        ButtonEB confirm = alert.findViewById(R.id.dialog_confirm);
                        confirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goMyStudy();
                                alert.dismiss();
                            }
                        });
                        alert.show();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 탭 설정
        mTabLayout = view.findViewById(R.id.main_tablayout);
        // Creates one tab per adapter page, so getTabAt(i) in the loop below is non-null for every
        // i below getCount().
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab styling changes only through setSelectTab; reselecting an already selected
                // tab does nothing.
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
        // Each tab gets a 400x100 ScalableLayout holding a centered TextView tagged "text", the
        // tag setSelectTab uses to find it again. titles[i] must line up with fragments[i].
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ScalableLayout scalableLayout = new ScalableLayout(getActivity());
            scalableLayout.setScaleWidth(400);
            scalableLayout.setScaleHeight(100);

            TextView text = new TextView(getActivity());
            text.setText(mAdapter.titles[i]);
            text.setGravity(Gravity.CENTER);
            text.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
            text.setTag("text");

            scalableLayout.addView(text, 0, 0, 400, 100);
            scalableLayout.setScale_TextSize(text, 34);

            mTabLayout.getTabAt(i).setCustomView(scalableLayout);
            // Must follow setCustomView, because setSelectTab casts the tab's custom view. Only
            // tab 0 starts as selected: with two pages, tab 0 gets size 44 and tab 1 size 36.
            setSelectTab(mTabLayout.getTabAt(i), i == 0);
        }

        if (S.user != null) {
            // If the local product table already has any row whose account equals the quoted user
            // id, the screen opens on My Study instead of page 0.
            if (Product.getInstance(getActivity()).getData("SELECT * FROM product WHERE account=" + DatabaseUtils.sqlEscapeString(S.user.userId)).size() > 0) {
                goMyStudy();
            }
        }

    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void goMyStudy() {
        // Sets the hint on the page fragment directly before switching, which works because the
        // adapter always returns the same instance for index 1.
        mAdapter.getItem(1).setUserVisibleHint(true);
        mViewPager.setCurrentItem(1);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs each time this fragment becomes visible again: the store page hint is set and, with
        // a user present, the subscription sync is repeated so newly returned orders reach
        // FixedTime and Product.
        if (!hidden) {
            mAdapter.getItem(0).setUserVisibleHint(true);

            if (S.user != null) {
                HashMap<String, String> hash = new HashMap<>();
                hash.put("userId", S.user.getUserId());
                getSubscribeTask task = new getSubscribeTask(S.getUrl("commuter_order_list"), hash);
                task.execute();
            }
        }
    }

    /**
     * Selected tabs get text size 44, S.getTypeface with true and baseColor; unselected tabs get
     * 36, S.getTypeface with false and hintColor. Sizes are in the layout's 400x100 scale.
     */
    private void setSelectTab(TabLayout.Tab tab, boolean isSelect) {
        ScalableLayout sl = (ScalableLayout) tab.getCustomView();
        TextView text = sl.findViewWithTag("text");
        if (isSelect) {
            sl.setScale_TextSize(text, 44);
            text.setTypeface(S.getTypeface(getActivity(), true));
            text.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
        } else {
            sl.setScale_TextSize(text, 36);
            text.setTypeface(S.getTypeface(getActivity(), false));
            text.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
        }
    }

    /**
     * Holds exactly two pages: index 0 MainStore and index 1 MainMyStudy. goMyStudy,
     * onHiddenChanged and onPageSelected depend on these positions.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        public String titles[] = {"본문 듣기", "My Study"};
        private Fragment fragments[] = {MainStore.getInstance(), MainMyStudy.getInstance()};

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }
    }

    /**
     * Fetches the user's subscriptions behind a non-cancellable HUD shown in onPreExecute. Any
     * exception in onPostExecute, including one from a null or non-JSON response, is only printed,
     * and the HUD is still dismissed.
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
                    .setDimAmount(0.5f).show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {

                JSONObject object = new JSONObject(s);
                // Nothing is stored unless "status" is exactly "success". Each "list" entry yields
                // one FixedTime record plus Product records for its visible courses.
                if (object.getString("status").equals("success")) {
                    JSONArray jsonArray = object.getJSONArray("list");
                    HashMap<String, Object> hash = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HashMap<String, String> data = new HashMap<>();

                        // Each entry takes a record object from FixedTime, fills in product id,
                        // start date, month span and account, and hands it to setData.
                        FixedTime.Fixed fixed = FixedTime.getInstance(getActivity()).getFixed();
                        fixed.pid = jsonArray.getJSONObject(i).getString("Product_id");
                        fixed.startDate = jsonArray.getJSONObject(i).getString("commuter_startdate");

                        Calendar cal = Calendar.getInstance();

                        Calendar cal2 = Calendar.getInstance();

                        String[] start = jsonArray.getJSONObject(i).getString("commuter_startdate").split("-");
                        String[] end = jsonArray.getJSONObject(i).getString("commuter_enddate").split("-");

                        // The month parts go straight into Calendar, whose months start at 0, so a
                        // month field of 3 lands on the first of April. cal2 is then moved one
                        // more month to cover the whole end month.
                        cal.set(Integer.parseInt(start[0]), Integer.parseInt(start[1]), 1);
                        cal2.set(Integer.parseInt(end[0]), Integer.parseInt(end[1]), 1);
                        cal2.add(Calendar.MONTH, 1);

                        // The span counts whole 30-day blocks between the two firsts. Start month
                        // 3 and end month 5 give the firsts of April and July, roughly 91 days,
                        // which integer division by 30 turns into "3".
                        fixed.range = String.valueOf((cal2.getTimeInMillis() - cal.getTimeInMillis()) / 1000 / 60 / 60 / 24 / 30);
                        fixed.account = S.user.userId;

                        FixedTime.getInstance(getActivity()).setData(fixed);


                        JSONArray cArray = jsonArray.getJSONObject(i).getJSONArray("course_list");
                        // Stepping back one month puts cal on the start month as written (month
                        // field 3 now means March). Each course then advances it by one, so course
                        // j is dated start month plus j.
                        cal.add(Calendar.MONTH, -1);
                        for (int j = 0; j < cArray.length(); j++) {

                            // Only courses whose "show" is y or Y are stored, but the month
                            // counter below still advances for hidden ones, keeping later courses
                            // on their own months.
                            if (cArray.getJSONObject(j).getString("show").equalsIgnoreCase("y")) {
                                S.Log("wwwwwwwwwwwwwwwwwwwwwwwwwwww !!! " + cal.get(Calendar.MONTH));

                                Product.product product = Product.getInstance(getActivity()).getProduct();
                                product.pid = jsonArray.getJSONObject(i).getString("Product_id");
                                product.cid = cArray.getJSONObject(j).getString("course_id");
                                // The product name is cut at the index S.printMatches returns for
                                // it, or kept whole when that index is 0.
                                product.productname = S.printMatches(jsonArray.getJSONObject(i).getString("productName")) == 0 ? jsonArray.getJSONObject(i).getString("productName") : jsonArray.getJSONObject(i).getString("productName").substring(0, S.printMatches(jsonArray.getJSONObject(i).getString("productName")));
                                product.ispdf = jsonArray.getJSONObject(i).getString("is_book");
                                // Calendar's zero-based month is turned into 1 to 12 and passed
                                // through S.pad, then joined to the year with a hyphen.
                                product.date = cal.get(Calendar.YEAR)+"-"+S.pad(String.valueOf(cal.get(Calendar.MONTH)+1), "0", 2, -1);
                                product.account = S.user.userId;

                                Product.getInstance(getActivity()).setData(product);
                            }
                            cal.add(Calendar.MONTH, 1);
                        }

                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after a normal run and after any caught exception, so the HUD is dismissed
            // either way.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest request = new WebRequest();
            // Runs off the main thread; the map sent is the one built by the caller, which here
            // holds only "userId".
            return request.makeWebServiceCall(url, 2, hashMap);
        }
    }

    /**
     * Fetches one course's lectures and stores each one in Buy. It keeps the product id and
     * lecture name it was given, but takes the course id from the map's "courseID" entry rather
     * than the cid field.
     */
    private class getLectureList extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        String url;
        String pid;
        String cid;
        String lectureName;
        HashMap<String, String> hash = new HashMap<>();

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
            progress = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait").setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f).show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                JSONObject object = new JSONObject(s);
                // Without a "down_list" array the task dismisses the HUD and stops, storing
                // nothing.
                if (object.optJSONArray("down_list") == null) {
                    progress.dismiss();
                    return;
                }

                // Download URL, book path and book flag come from the first "down_list" entry only
                // and are copied onto every lecture.
                String downloadUrl = object.getJSONArray("down_list").getJSONObject(0).getString("DOWNLOAD_URL");
                String pdfUrl = object.getJSONArray("down_list").getJSONObject(0).getString("BOOK_PATH");
                String pdf = object.getJSONArray("down_list").getJSONObject(0).getString("IS_BOOK");

                JSONArray array = object.getJSONArray("lecture_list");
                for (int i = 0; i < array.length(); i++) {

                    Buy.Lecture lecture = Buy.getInstance(getActivity()).getLecture();
                    // Lecture indices are 1-based in list order: the third array element gets
                    // index 3.
                    lecture.lectureindex = i + 1;
                    lecture.pid = pid;
                    lecture.cid = hash.get("courseID");
                    lecture.lessonid = array.getJSONObject(i).getString("lesson_no");
                    lecture.lessontime = array.getJSONObject(i).getString("lesson_time");
                    lecture.title = lectureName;
                    lecture.subtitle = array.getJSONObject(i).getString("origin_nm");
                    lecture.date = array.getJSONObject(i).getString("lesson_date");
                    lecture.ispdf = pdf;
                    lecture.pagenum = array.getJSONObject(i).getString("PAGE_NUM");
                    lecture.download_url = downloadUrl;
                    lecture.download_pdf = pdfUrl;
                    lecture.account = S.user.userId;

                    Buy.getInstance(getActivity()).setData(lecture);
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
            // Covers a normal run and a caught exception; the early return above dismisses the HUD
            // itself.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest wr = new WebRequest();
            return wr.makeWebServiceCall(url, 2, hash);
        }
    }


}
