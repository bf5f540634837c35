/*
 * Shows search results for one year as a single list of packages and courses, and opens a detail
 * dialog for the row the user taps. Each search runs searchTask, which posts the word, type,
 * market and year to the search_list URL off the main thread, rebuilds the shared items list from
 * PackageList and CourseList, and sorts it by title through setStoreMode. Showing the fragment or
 * calling searching resets currentYear to the calendar year. The prev and next buttons step it by
 * one, and searchTask steps it back when the reply has no lists or cannot be parsed. Package rows
 * open getPackageInfo and course rows open getProductInfo.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewNotoR;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchPackage extends Fragment {


    /**
     * Builds a fresh fragment with no arguments, so all state starts at its field defaults until
     * onCreateView and onHiddenChanged run.
     */
    public static SearchPackage getInstance()
    {
        return new SearchPackage();
    }
    /**
     * Assigned in onCreateView from getActivity() cast to MainActivity, and read by the click
     * listener to reach the top fragment's toolbar.
     */
    private SupportActivity baseActivity;
    /**
     * The activity's top fragment, captured once at view creation.
     */
    private SupportFragment fragment;

    private TextViewR sortName;
    private TextViewR sortDate;

    private Button yearPrev;
    private Button yearNext;
    private TextViewB year;

    private ListView mListView;
    private searchAdapter mAdapter;

    /**
     * Separate from the local jsonArray variables in getPackageInfo.onPostExecute, which shadow
     * this field there.
     */
    private JSONArray jsonArray = new JSONArray();

    /**
     * The year sent with every search and shown in the year label. The prev and next handlers
     * change it before the request, and searchTask restores it when that request finds nothing or
     * fails.
     */
    private int currentYear;


    /**
     * Holds the sort that setStoreMode last applied: 0 for title order, 1 for date order.
     */
    private int storeMode = 0;

    /**
     * One listener serves all four buttons and branches on the view id. Every click first builds
     * the request map, including the two sort buttons that never send it.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {

            HashMap<String, String> data = new HashMap<>();
            // Reads the search word from the toolbar of the activity's top fragment, which must be
            // a Search fragment at click time or the cast throws. A paged search therefore keeps
            // whatever word is currently typed.
            data.put("word", ((EditText)((Search)baseActivity.getTopFragment()).getToolbar().findViewById(R.id.toolbar_search_text)).getText().toString());
            data.put("type", "package");
            data.put("market", S.marketText());
            switch (view.getId())
            {
                case R.id.frag_search_prev:
                    // The year changes before the reply arrives; searchTask undoes this step for
                    // mode 1 if the reply is empty or unparsable, so paging from year Y to Y-1
                    // with no results leaves currentYear at Y.
                    currentYear--;
                    data.put("year", String.valueOf(currentYear));
                    // Mode 1 tells searchTask that a failure must add the year back.
                    new searchTask(S.getUrl("search_list"), data, 1).execute();
                    break;
                case R.id.frag_search_next:
                    currentYear++;
                    data.put("year", String.valueOf(currentYear));
                    // Mode 2 tells searchTask that a failure must take the year back off.
                    new searchTask(S.getUrl("search_list"), data, 2).execute();
                    break;
                case R.id.search_sort_name:
                    setStoreMode(0);
                    break;
                case R.id.search_sort_date:
                    setStoreMode(1);
                    break;
            }
        }
    };


    /**
     * Orders rows by display name through the default-locale Collator, using Package_nm when it is
     * non-empty and Course_nm otherwise. This matches the field that getView shows for each kind
     * of row.
     */
    private Comparator<item> TitleCompare = new Comparator<item>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(item o1, item o2) {

            String title1 = "";
            String title2 = "";
            try {
                // If reading the first name throws, the second name is never read and both stay
                // empty, so the pair compares as equal instead of aborting the sort.
                if(o1.jsonObject.optString("Package_nm").length() > 0) title1 = o1.jsonObject.getString("Package_nm");
                else  title1 = o1.jsonObject.getString("Course_nm");

                if(o2.jsonObject.optString("Package_nm").length() > 0) title2 = o2.jsonObject.getString("Package_nm");
                else  title2 = o2.jsonObject.getString("Course_nm");
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            return collator.compare(title1, title2);
        }
    };


    /**
     * Orders rows by registration date string, taking regdate when non-empty and Reg_date
     * otherwise. The dates are compared as text with a Collator, not parsed.
     */
    private Comparator<item> DateCompare = new Comparator<item>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(item o1, item o2) {

            String date1 = "";
            String date2 = "";
            try {

                if(o1.jsonObject.optString("regdate").length() > 0) date1 = o1.jsonObject.getString("regdate");
                else  date1 = o1.jsonObject.getString("Reg_date");

                if(o2.jsonObject.optString("regdate").length() > 0) date2 = o2.jsonObject.getString("regdate");
                else  date2 = o2.jsonObject.getString("Reg_date");

            }catch (Exception e)
            {
                e.printStackTrace();
            }

            // The arguments are swapped (date2 before date1), so the order is descending: a larger
            // date string sorts first.
            return collator.compare(date2, date1);
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_search_tab, container, false);
        S.Log("SearchPackage createView ... ");

        // The host activity must be a MainActivity, or this cast throws while the view is being
        // created.
        baseActivity = (MainActivity)getActivity();
        fragment = (SupportFragment) baseActivity.getTopFragment();

        // Listeners and the adapter are wired here, but no search starts until onHiddenChanged
        // reports the fragment visible or searching is called.
        initView(v);

        return v;
    }




    /**
     * Looks up the year controls, the sort toggles and the list, and attaches the shared click
     * listener to all four buttons.
     */
    private void initView(View v)
    {
        yearPrev = v.findViewById(R.id.frag_search_prev);
        yearNext = v.findViewById(R.id.frag_search_next);
        year = v.findViewById(R.id.frag_search_year);


        yearPrev.setOnClickListener(listener);
        yearNext.setOnClickListener(listener);


        sortName = v.findViewById(R.id.search_sort_name);
        sortDate = v.findViewById(R.id.search_sort_date);
        sortName.setOnClickListener(listener);
        sortDate.setOnClickListener(listener);

        mListView = v.findViewById(R.id.frag_search_list);
        mAdapter = new searchAdapter();
        mListView.setAdapter(mAdapter);
        // The adapter's getItem returns null, so the handler reads the tapped row straight from
        // items by position, which matches the sorted order the adapter renders.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Packages are looked up by Package_id and courses by Product_id, each through
                    // its own task and URL. A row missing its id throws into the catch, and
                    // nothing opens.
                    if(items.get(i).isPackage)
                    {
                        HashMap<String, String> hash = new HashMap<>();
                        hash.put("package_id", items.get(i).jsonObject.getString("Package_id"));
                        new getPackageInfo(S.getUrl("package_info"), hash).execute();
                    }else
                    {
                        HashMap<String, String> hash = new HashMap<>();
                        hash.put("product_id", items.get(i).jsonObject.getString("Product_id"));
                        new getProductInfo(S.getUrl("product_info_find"), hash).execute();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each time the fragment becomes visible, it resets to the current calendar year and reloads
     * with an empty word. This discards any year paging or typed word from the last visit.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(!hidden)
        {
            // Set here and shown at once, so the label is right even before the reply arrives.
            currentYear = Calendar.getInstance().get(Calendar.YEAR);
            year.setText(currentYear + "년");

            HashMap<String, String> data = new HashMap<>();
            data.put("word", "");
            data.put("type", "package");
            data.put("market", S.marketText());
            data.put("year", String.valueOf(currentYear));
            // Mode 0, so a failed reply leaves currentYear at this freshly set value.
            new searchTask(S.getUrl("search_list"), data, 0).execute();
        }
    }

    /**
     * The single list behind the adapter, the row click handler and both comparators. searchTask
     * replaces it with a new list on every successful reply.
     */
    private ArrayList<item> items = new ArrayList<>();


    private class ViewHolder
    {
        ImageView imageView;
        TextViewNotoR title;
    }

    /**
     * Keeps one inflated row view per position in sparseArray and ignores convertView, so a
     * position always gets back the same view object. The holder field is overwritten on every
     * call and only serves the call in progress.
     */
    private class searchAdapter extends BaseAdapter
    {
        ViewHolder holder;
        SparseArray<View> sparseArray = new SparseArray<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null and a zero id; callers read items directly instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View v;

            // A position is inflated only once. Later calls reuse the cached view even after items
            // is replaced, which is why every call below rewrites the image and title in full.
            if(sparseArray.get(i) == null)
            {
                holder = new ViewHolder();
                v = LayoutInflater.from(getActivity()).inflate(R.layout.frag_search_tab_item_two, parent, false);
                holder.imageView = v.findViewById(R.id.frag_search_two_item_img);
                holder.title = v.findViewById(R.id.frag_search_two_item_title);
                v.setTag(holder);
                sparseArray.put(i,v);
            } else
            {
                v = sparseArray.get(i);
                holder = (ViewHolder) v.getTag();
            }

            try {
                // Because the cached view for a position can show a package before a sort or new
                // search and a course after, each branch resets what the other one sets.
                if (items.get(i).isPackage) {

                    // Package rows always use the fixed package drawable. Course rows load And_img
                    // only when it is non-empty and otherwise stay without an image.
                    Glide.with(getActivity()).clear(holder.imageView);
                    holder.imageView.setBackgroundResource(R.drawable.comm_package);
                    holder.title.setText(items.get(i).jsonObject.getString("Package_nm"));

                    String title = items.get(i).jsonObject.getString("Package_nm");
                    // A "+교재" marker is rewritten to "+e-book" and tinted red. The span covers the
                    // last seven characters, the length of "+e-book"; for "Math+교재" the text
                    // becomes "Math+e-book" (11 chars) and the span runs from 4 to 11.
                    if(title.contains("+교재"))
                    {
                        String replaced = title.replace("+교재", "+e-book");

                        SpannableStringBuilder ssb = new SpannableStringBuilder(replaced);

                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), replaced.length() - 7, replaced.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.title.setText(ssb);
                    }else if(title.contains("+e-book"))
                    {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(ssb);
                    }else holder.title.setText(title);

                } else {

                    // Removes the package drawable a reused view may still carry from an earlier
                    // package row at this position.
                    holder.imageView.setBackgroundResource(0);
                    if (items.get(i).jsonObject.optString("And_img").length() > 0)
                        Glide.with(getActivity()).load(items.get(i).jsonObject.getString("And_img")).into(holder.imageView);
                    else Glide.with(getActivity()).clear(holder.imageView);
                    holder.title.setText(items.get(i).jsonObject.getString("Course_nm"));
                    String title = items.get(i).jsonObject.getString("Course_nm");

                    // Course titles follow the same marker rule as package titles, rewriting "+교재"
                    // to "+e-book" and reddening the last seven characters.
                    if(title.contains("+교재"))
                    {
                        String replaced = title.replace("+교재", "+e-book");

                        SpannableStringBuilder ssb = new SpannableStringBuilder(replaced);

                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), replaced.length() - 7, replaced.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        holder.title.setText(ssb);
                    }else if(title.contains("+e-book"))
                    {
                        SpannableStringBuilder ssb = new SpannableStringBuilder(title);
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(ssb);
                    }else holder.title.setText(title);
                }

                // A TextView scrolls a marquee only while selected, so this keeps long titles
                // moving if the row layout uses marquee ellipsizing.
                holder.title.setSelected(true);
            }catch (Exception e)
            {
                // A row whose JSON lacks the expected name field is logged and returned with
                // whatever the earlier steps had already set.
                e.printStackTrace();
            }

            return v;
        }
    }



    /**
     * A row is a search result JSON object plus a flag telling which list it came from. The flag
     * decides which name field, image and detail request are used.
     */
    private class item
    {
        boolean isPackage = false;
        JSONObject jsonObject;
    }

    /**
     * Fetches one package's details from the package_info URL and shows them in a purchase dialog.
     * The reply must hold a package_view array, whose first element supplies every field, and a
     * course_list array, which is passed on to the purchase as JSON text.
     */
    private class getPackageInfo extends AsyncTask<Void, Void, String>
    {
        HashMap<String, String> hash = new HashMap<>();

        KProgressHUD progress;
        String url;



        getPackageInfo(String url, HashMap<String, String> hash)
        {
            this.url = url;
            this.hash = hash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A non-cancellable spinner blocks input until the reply is handled.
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


            // The spinner goes away before parsing, so a bad reply simply shows nothing further.
            progress.dismiss();

            JSONArray jsonArray;
            JSONArray courseList;
            try {
                // A reply that is not JSON, or that lacks either array, throws into the outer
                // catch, and no dialog is built.
                final JSONObject result = new JSONObject(s);

                jsonArray = result.getJSONArray("package_view");
                courseList = result.getJSONArray("course_list");


                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_package);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                try
                {
                    ImageView img = dialog.findViewById(R.id.dialog_info_img);
                    img.setBackgroundResource(R.drawable.comm_package);

                    TextViewB title = dialog.findViewById(R.id.dialog_title);
                    title.setText("패키지 구매하기");

                    // The price text is split at "원" into the number and any trailing text.
                    // "12,000원" gives ["12,000"]; commas are removed, the value is parsed as an
                    // int and reformatted with #,###, giving "12,000원 ". A non-numeric first part
                    // throws and leaves the price unset.
                    String[] price = jsonArray.getJSONObject(0).getString("and_expenses").split("원");

                    DecimalFormat decimalFormat = new DecimalFormat("#,###");


                    // The dialog title gets the same "+교재" to "+e-book" rewrite and red tail as
                    // the list rows. Titles with neither marker keep the plain builder.
                    String packTitle = jsonArray.getJSONObject(0).getString("package_title");
                    SpannableStringBuilder ssb = new SpannableStringBuilder(packTitle);

                    if(packTitle.contains("+교재"))
                    {
                        String replaced = packTitle.replace("+교재", "+e-book");

                        ssb = new SpannableStringBuilder(replaced);

                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), replaced.length() - 7, replaced.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }else if(packTitle.contains("+e-book"))
                    {
                        ssb = new SpannableStringBuilder(packTitle);
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), packTitle.length() - 7, packTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setText(ssb);
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setSelected(true);
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setSingleLine(true);

                    ((TextViewR) dialog.findViewById(R.id.dialog_info_sub)).setText(jsonArray.getJSONObject(0).getString("Date"));
                    ((TextViewR) dialog.findViewById(R.id.dialog_info_price)).setText(decimalFormat.format(Integer.parseInt(price[0].replaceAll(",", ""))) + "원 " + (price.length > 1 ? price[1] : ""));
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_desc)).setText(jsonArray.getJSONObject(0).getString("package_desc"));
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_desc)).setMovementMethod(LinkMovementMethod.getInstance());

                    dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            dialog.dismiss();
                        }
                    });

                    // Purchasing requires a logged-in user; without one, only a toast is shown and
                    // the dialog stays open.
                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // 로그인 유저인지
                            if(S.user == null)
                            {
                                Toast.makeText(getActivity(), "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                            }else
                            {
                                try {
                                    ((MainActivity) getActivity()).startPurchase(jsonArray.getJSONObject(0).getJSONObject("store").getString(S.market == 0 ? "google_id" : S.market == 1 ? "skt_id" : "samsung_id"), jsonArray.getJSONObject(0).getString("package_id"), courseList.toString(), jsonArray.getJSONObject(0).getString("is_book"));
                                    dialog.dismiss();
                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }


                            }
                        }
                    });
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                dialog.show();

            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs on the background thread; the returned string goes to onPostExecute on the main
            // thread.
            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }
    }

    /**
     * Fetches one course's details from the product_info_find URL and shows them in a dialog.
     * Unlike the package task, it keeps its spinner until the dialog is built.
     */
    private class getProductInfo extends AsyncTask<Void, Void, String>
    {
        KProgressHUD progress;
        HashMap<String, String> hash = new HashMap<>();
        String url;

        getProductInfo(String url, HashMap<String, String> hash)
        {
            this.url = url;
            this.hash = hash;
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


            try {
                // The reply is one flat object whose keys fill the dialog fields directly.
                final JSONObject json = new JSONObject(s);


                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_product);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                try
                {

                    final ImageView imageView = dialog.findViewById(R.id.dialog_info_img);
                    // Loads main_an_img as a bitmap with full disk caching. When it arrives, the
                    // bitmap is set on the image and saved through S.saveImage under the
                    // product_id; a failure to read the id is only logged.
                    Glide.with(getActivity())
                            .asBitmap()
                            .load(json.getString("main_an_img"))
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                    imageView.setImageBitmap(bitmap);
                                    try {
                                        S.saveImage(getActivity(), bitmap, json.getString("product_id"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });


                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setText(json.getString("product_title"));

                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setSelected(true);
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setSingleLine(true);


                    ((TextViewR) dialog.findViewById(R.id.dialog_info_teacher)).setText(json.getString("lecturer_nm"));
                    ((TextViewR) dialog.findViewById(R.id.dialog_info_time)).setText(json.getString("send_time"));



                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_desc)).setText(json.getString("description"));
                    ((TextViewNotoR) dialog.findViewById(R.id.dialog_info_desc)).setMovementMethod(LinkMovementMethod.getInstance());

                    dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {


                        }
                    });
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                dialog.show();

            }catch (Exception e)
            {
                e.printStackTrace();
            }

            // Dismissed after the parse and the dialog setup, so the spinner also closes when
            // either of those throws.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }
    }


    /**
     * Sorts items in place with the chosen comparator, highlights the matching sort button and
     * greys the other, then refreshes the list. Any mode other than 0 is treated as date order.
     */
    private void setStoreMode(int mode)
    {
        if(mode==0)
        {
            sortName.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
            sortDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
            Collections.sort(items, TitleCompare);
        }else
        {
            sortDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
            sortName.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
            Collections.sort(items, DateCompare);
        }
        // Needed because sorting only reorders the shared list; the adapter redraws only when
        // told.
        mAdapter.notifyDataSetChanged();


        storeMode = mode;

    }

    /**
     * Runs a search_list request and rebuilds the list from the reply. Its mode says which year
     * step to undo when the reply has nothing usable.
     */
    private class searchTask extends AsyncTask<Void, Void, String>
    {
        HashMap<String, String> hashMap = new HashMap<>();
        String url;
        KProgressHUD progress;
        int mode = -1;


        searchTask(String url, HashMap<String, String> hashMap, int mode)
        {
            this.url = url;
            this.hashMap = hashMap;
            this.mode = mode;
            //type 0 :  update, 1 : prev, 2 : next
        }

        @Override
        protected void onPreExecute()
        {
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

            try {
                JSONObject result = new JSONObject(s);
                // Only a reply with neither list counts as empty. If just one list is present, the
                // other is treated as empty and the search succeeds.
                if(result.optJSONArray("CourseList") == null && result.optJSONArray("PackageList") == null)
                {
                    // no results: undo the year step
                    if(mode == 1) currentYear++;
                    else if(mode == 2) currentYear--;
                    Toast.makeText(getActivity(), "검색된 목록이 없습니다.", Toast.LENGTH_SHORT).show();
                }

                else {

                    // A list the answer leaves out counts as empty.
                    JSONArray packageArray = result.optJSONArray("PackageList") != null ? result.getJSONArray("PackageList") : new JSONArray();
                    JSONArray courseArray = result.optJSONArray("CourseList") != null ? result.getJSONArray("CourseList") : new JSONArray();

                    // A new list replaces the old one, so rows from the previous search never mix
                    // with these.
                    items = new ArrayList<>();


                    // Packages fill the first indices and courses the rest. With 2 packages and 3
                    // courses, i 0 and 1 read packageArray, and i 2 to 4 read courseArray at i -
                    // 2.
                    for (int i = 0; i < packageArray.length() + courseArray.length(); i++) {

                        item it = new item();
                        if (i < packageArray.length()) {
                            it.isPackage = true;
                            it.jsonObject = packageArray.getJSONObject(i);
                        } else {
                            it.isPackage = false;
                            it.jsonObject = courseArray.getJSONObject(i - packageArray.length());
                        }

                        items.add(it);
                    }

                    // Every new result set starts in title order, regardless of the sort chosen
                    // before.
                    setStoreMode(0);
                }

                // Runs after both the empty and the filled branch, so the label shows the restored
                // year after an empty reply. After a parse error it is skipped, but the year is
                // restored to the value already shown.
                year.setText(currentYear + "년");
            }catch (Exception e)
            {
                e.printStackTrace();
                // A malformed reply undoes the year step just as an empty one does, though without
                // the toast.
                if(mode == 1) currentYear++;
                else if(mode == 2) currentYear--;
            }

            // The spinner closes last, after the list and label are updated or the error is
            // handled.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return new WebRequest().makeWebServiceCall(url, 2, hashMap);
        }
    }


    /**
     * Starts a search for the given text in the current calendar year, dropping any paged year.
     * The year label catches up only when searchTask finishes.
     */
    public void searching(String searchText)
    {
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        HashMap<String, String> data = new HashMap<>();
        data.put("word", searchText);
        data.put("type", "package");
        data.put("market", S.marketText());
        data.put("year", String.valueOf(currentYear));


        // Mode 0, so a failed search leaves currentYear at the calendar year just set.
        new searchTask(S.getUrl("search_list"), data, 0).execute();
    }

}
