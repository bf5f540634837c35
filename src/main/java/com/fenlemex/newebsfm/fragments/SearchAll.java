/*
 * Loads and shows a list of packages and courses found for one calendar year, with buttons to step
 * the year, to sort by name or date, and to open a purchase dialog per row. Each search posts
 * word, type "all", market and year to the search_list URL through searchTask, which rebuilds the
 * shared items list from PackageList and CourseList and sorts it by name so searchAdapter can
 * render it. Tapping a row starts getPackageInfo or getProductInfo, which fetch details, fill a
 * dialog_package dialog and hand the purchase to MainActivity.startPurchase. currentYear is moved
 * before a year-step request and moved back by searchTask when the answer is empty or cannot be
 * parsed. The year buttons read the search word from the toolbar of the Search fragment, which
 * must be the activity's top fragment.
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
import android.util.Log;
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

import androidx.annotation.Nullable;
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

public class SearchAll extends Fragment{

    private View mView;
    private ListView mListView;
    private TextViewB year;
    private TextViewR sortName, sortDate;
    private searchAdapter mAdapter;

    private Button yearPrev, yearNext;
    /**
     * Year sent with every search request. It is reset to the calendar year whenever the fragment
     * is shown, and stepped by one by the prev and next buttons.
     */
    private int currentYear;

    /**
     * Returns a new fragment on every call and sets no arguments.
     */
    public static SearchAll getInstance(){
        return new SearchAll();
    }

    private JSONArray jsonArray = new JSONArray();
    /**
     * Sort order last applied by setStoreMode: 0 for name order, 1 for date order.
     */
    private int storeMode = 0;

    /**
     * baseActivity and fragment are reassigned from getActivity on each button click rather than
     * once at creation.
     */
    private SupportActivity baseActivity;
    private SupportFragment fragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_search_tab, container, false);
        S.Log("SearchAll createView ... ");
        initView(v);
        // Runs the first load the same way as re-showing the fragment: current calendar year and
        // an empty word. It must follow initView, because the search sets the year label and fills
        // mAdapter.
        onHiddenChanged(false);
        return v;
    }

    private void initView(View v){
        yearPrev = v.findViewById(R.id.frag_search_prev);
        yearNext = v.findViewById(R.id.frag_search_next);
        year     = v.findViewById(R.id.frag_search_year);

        yearPrev.setOnClickListener(listener);
        yearNext.setOnClickListener(listener);

        sortName   = v.findViewById(R.id.search_sort_name);
        sortDate   = v.findViewById(R.id.search_sort_date);

        sortName.setOnClickListener(listener);
        sortDate.setOnClickListener(listener);

        mListView = v.findViewById(R.id.frag_search_list);
        mAdapter  = new searchAdapter();
        mListView.setAdapter(mAdapter);
        // Rows are looked up in items by position, because the adapter's getItem returns null.
        // Package rows send Package_id to package_info. Course rows send Product_id to
        // fix_product_info and also pass the row's own JSON, which the purchase dialog later reads
        // for title, store ids and Course_id.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try{
                    if(items.get(position).isPackage){
                        HashMap<String,String> hash = new HashMap<>();
                        hash.put("package_id", items.get(position).jsonObject.getString("Package_id"));
                        new getPackageInfo(S.getUrl("package_info"), hash).execute();
                    }else{
                        HashMap<String,String> hash = new HashMap<>();
                        hash.put("product_id", items.get(position).jsonObject.getString("Product_id"));
                        new getProductInfo(S.getUrl("fix_product_info"), hash, items.get(position).jsonObject).execute();
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        });
    }

    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both casts require the host to be MainActivity and its top fragment to be the Search
            // fragment; otherwise a ClassCastException ends the click.
            baseActivity = (MainActivity)getActivity();
            fragment     = (SupportFragment)baseActivity.getTopFragment();

            HashMap<String, String> hash = new HashMap<>();
            Search search = (Search)baseActivity.getTopFragment();
            // The prev and next buttons search with whatever word is currently typed in the
            // toolbar, not the word of the previous search.
            EditText editText = search.getToolbar().findViewById(R.id.toolbar_search_text);

            hash.put("word", editText.getText().toString());
            hash.put("type", "all");
            hash.put("market", S.marketText());

            // The mode passed to searchTask records which way the year moved: 1 for back, 2 for
            // forward. searchTask uses it to reverse the step if the request yields nothing.
            switch (view.getId()){
                case R.id.frag_search_prev:
                    // The year is changed before the request, but the label is only rewritten in
                    // searchTask.onPostExecute. Until then the label still shows the old year.
                    currentYear -= 1;

                    hash.put("year", String.valueOf(currentYear));
                    new searchTask(S.getUrl("search_list"), hash, 1).execute();
                    break;
                case R.id.frag_search_next:
                    currentYear += 1;

                    hash.put("year", String.valueOf(currentYear));
                    new searchTask(S.getUrl("search_list"), hash, 2).execute();
                    break;
                case R.id.search_sort_name:
                    // The sort buttons only reorder the items already loaded. No request is sent,
                    // even though the search parameters were built above.
                    setStoreMode(0);
                    break;
                case R.id.search_sort_date:
                    setStoreMode(1);
                    break;
            }
        }
    };

    /**
     * Each time the fragment becomes visible it drops the previous year and word, and reloads the
     * current calendar year with an empty word.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden){
            currentYear = Calendar.getInstance().get(Calendar.YEAR);
            year.setText(currentYear+"년");

            HashMap<String,String> hash = new HashMap<>();
            hash.put("word", "");
            hash.put("type", "all");
            hash.put("market", S.marketText());
            hash.put("year", String.valueOf(currentYear));

            new searchTask(S.getUrl("search_list"), hash, 0).execute();
        }
    }

    /**
     * Sorts items in place with the chosen comparator and highlights the active sort label.
     * notifyDataSetChanged then redraws the list in the new order. 0 selects title order; any
     * other value selects date order.
     */
    private void setStoreMode(int setMode){
        if(setMode == 0){
            sortName.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
            sortDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));

            Collections.sort(items, TitleCompare);
        }else{
            sortDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
            sortName.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));

            Collections.sort(items, DateCompare);
        }
        mAdapter.notifyDataSetChanged();
        storeMode = setMode;
    }

    /**
     * Runs one search_list request. mode is 0 for a plain search, 1 after a step back and 2 after
     * a step forward.
     */
    private class searchTask extends AsyncTask<Void,Void,String>{
        String url;
        HashMap<String,String> hashMap = new HashMap<>();
        KProgressHUD progress;
        int mode = -1;

        searchTask(String url, HashMap<String,String> hashMap, int mode){
            this.url       = url;
            this.hashMap   = hashMap;
            this.mode      = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner cannot be cancelled by the user and stays up until onPostExecute
            // dismisses it.
            progress = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return new WebRequest().makeWebServiceCall(url, 2, hashMap);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Dismissed before parsing, so the spinner goes away even when the response is null or
            // not JSON and parsing throws below.
            progress.dismiss();

            try{
                JSONObject result = new JSONObject(s);
                Log.d("ebs", s);
                // The response counts as empty only when both lists are absent. Then the year step
                // is undone and items is kept, so the previous list stays on screen. A list left
                // out of the answer counts as empty.
                if(result.optJSONArray("CourseList") == null && result.optJSONArray("PackageList") == null){	//empty

                    // undo the year step that produced no results
                    if(mode == 1){
                        // For example, with currentYear 2024 a tap on prev sends 2023. If that
                        // answer is empty, this increment brings currentYear back to 2024, and the
                        // label below shows 2024 again.
                        ++currentYear;
                    }else if(mode == 2){
                        --currentYear;
                    }

                    Toast.makeText(getActivity(), "검색된 목록이 없습니다.", Toast.LENGTH_SHORT).show();
                }else{
                    // Each list is read only when present. If only one of the two lists comes
                    // back, the other is taken as an empty array.
                    JSONArray packageList = result.optJSONArray("PackageList") != null ? result.getJSONArray("PackageList") : new JSONArray();
                    JSONArray courseList  = result.optJSONArray("CourseList") != null ? result.getJSONArray("CourseList") : new JSONArray();

                    // A fresh list replaces items. The adapter reads the items field on each call,
                    // so it sees the new list. Packages are added before courses, but
                    // setStoreMode(0) below reorders everything by title.
                    items = new ArrayList<>();
                    for(int i=0; i<packageList.length(); i++){
                        item packageItem = new item();
                        packageItem.isPackage = true;
                        packageItem.jsonObject = packageList.getJSONObject(i);
                        items.add(packageItem);
                    }

                    for(int i=0; i<courseList.length(); i++){
                        item courseItem = new item();
                        courseItem.isPackage = false;
                        courseItem.jsonObject = courseList.getJSONObject(i);
                        items.add(courseItem);
                    }

                    // Every new result is shown in name order, whatever sort the user picked
                    // before. The adapter is refreshed inside setStoreMode.
                    setStoreMode(0);
                }
                // Runs after the year step is undone, so the label always matches the year whose
                // results are on screen.
                year.setText(currentYear+"년");
            }catch (Exception e){
                e.printStackTrace();
                // On a parse failure the year step is undone as well. The label is not touched
                // here, because it was never changed for the failed year.
                if(mode == 1){
                    ++currentYear;
                }else if(mode == 2){
                    --currentYear;
                }
            }
        }
    }

    /**
     * Fetches one package's details and shows them in a purchase dialog. The confirm button passes
     * the store id, package id, course list and book flag to MainActivity.
     */
    private class getPackageInfo extends AsyncTask<Void, Void, String>{

        String       url;
        HashMap<String,String> hash = new HashMap<>();
        KProgressHUD progress;

        getPackageInfo(String url, HashMap<String,String> hash){
            this.url     = url;
            this.hash    = hash;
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
        protected String doInBackground(Void... voids) {
            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try{
                final JSONObject  jsonObject = new JSONObject(s);
                // Only the first element of package_view is used for every field below.
                JSONArray packageView = jsonObject.getJSONArray("package_view");

                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_package);
                // The dialog spans the full width with a transparent window background, so only
                // the layout's own shapes are visible.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // A missing field stops the filling here, but the outer code still shows the
                // dialog with whatever was set so far.
                try{
                    ImageView imageView = dialog.findViewById(R.id.dialog_info_img);
                    imageView.setBackgroundResource(R.drawable.comm_package);

                    TextViewB dialogTitle = dialog.findViewById(R.id.dialog_title);
                    dialogTitle.setText("패키지 구매하기");

                    SpannableStringBuilder sps;

                    // Example: an and_expenses value of "12,000원" splits into ["12,000"]. Removing
                    // commas gives 12000, which DecimalFormat prints as "12,000"; the line below
                    // then appends 원 and, since there is no second part, an empty suffix.
                    String [] price = packageView.getJSONObject(0).getString("and_expenses").split("원");
                    DecimalFormat df = new DecimalFormat("#,###");

                    String title = packageView.getJSONObject(0).getString("package_title");

                    sps = new SpannableStringBuilder(title);

                    // The title is rewritten before the span is built because the replacement
                    // changes its length. "+e-book" has 7 characters, so the red span covers the
                    // last 7 characters of the title.
                    if(title.contains("+교재")){
                        title = title.replace("+교재", "+e-book");
                        sps = new SpannableStringBuilder(title);
                        sps.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")),
                                title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else if(title.contains("+e-book")){
                        sps.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")),
                                title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    TextViewNotoR dialogInfoTitle = dialog.findViewById(R.id.dialog_info_title);
                    dialogInfoTitle.setText(sps);
                    // Marquee scrolling needs both the selected state and single-line mode, which
                    // the next two calls set.
                    dialogInfoTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    dialogInfoTitle.setSelected(true);
                    dialogInfoTitle.setSingleLine(true);

                    TextViewR dialogInfoSub = dialog.findViewById(R.id.dialog_info_sub);
                    dialogInfoSub.setText(packageView.getJSONObject(0).getString("Date"));

                    TextViewR dialogInfoPrice = dialog.findViewById(R.id.dialog_info_price);
                    dialogInfoPrice.setText(df.format(Integer.parseInt(price[0].replaceAll(",","")))+"원 "+ (price.length > 1 ? price[1] : ""));

                    TextViewNotoR dialogInfoDesc = dialog.findViewById(R.id.dialog_info_desc);
                    dialogInfoDesc.setText(packageView.getJSONObject(0).getString("package_desc"));
                    // Makes links inside the description text clickable.
                    dialogInfoDesc.setMovementMethod(LinkMovementMethod.getInstance());

                    dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Purchases need a logged-in user. Without one, a toast is shown and
                            // the dialog stays open.
                            if(S.user == null){
                                Toast.makeText(getActivity(), "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                            }else{
                                try{
                                    MainActivity mainActivity = (MainActivity)getActivity();
                                    // The store product id key follows S.market: 0 reads
                                    // google_id, 1 reads skt_id, and any other value reads
                                    // samsung_id.
                                    mainActivity.startPurchase(
                                            packageView.getJSONObject(0).getJSONObject("store").getString(S.market == 0 ? "google_id" : S.market == 1 ? "skt_id" : "samsung_id"),
                                            packageView.getJSONObject(0).getString("package_id"),
                                            jsonObject.getJSONArray("course_list").toString(),
                                            packageView.getJSONObject(0).getString("is_book"));

                                    dialog.dismiss();
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }

                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Dismissed after the dialog is shown and outside both try blocks, so the spinner
            // closes even when the response could not be parsed.
            progress.dismiss();
        }
    }

    /**
     * Fetches a course product's details. The dialog fields come from the response, while the
     * title, store ids, Course_id, regdate and IS_BOOK come from the list row passed in as object.
     */
    private class getProductInfo extends AsyncTask<Void,Void,String>{
        String       url;
        HashMap<String,String> hash = new HashMap<>();
        KProgressHUD progress;
        JSONObject object;

        getProductInfo(String url, HashMap<String,String> hash, JSONObject object){
            this.url     = url;
            this.hash    = hash;
            this.object  = object;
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
        protected String doInBackground(Void... voids) {
            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try{
                final JSONObject FIXjsonObject = new JSONObject(s);

                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_package);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                try{
                    final ImageView imageView = dialog.findViewById(R.id.dialog_info_img);

                    // The image loads asynchronously and may arrive after the dialog is already
                    // visible. It is also cached on disk in both original and transformed form.
                    Glide.with(getActivity()).asBitmap()
                            .load(FIXjsonObject.getString("main_an_img"))
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    imageView.setImageBitmap(resource);
                                    try{
                                        // The loaded bitmap is also handed to S.saveImage, keyed
                                        // by the response's product_id.
                                        S.saveImage(getActivity(), resource, FIXjsonObject.getString("product_id"));
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });

                    TextViewB dialogTitle = dialog.findViewById(R.id.dialog_title);
                    dialogTitle.setText("강좌 구매하기");

                    SpannableStringBuilder sps;

                    S.Log("productTitle === "+FIXjsonObject.toString());
                    String title = "";
                    // The title comes from the list row: Package_nm when that key exists,
                    // otherwise Course_nm.
                    if(object.has("Package_nm")){
                        title = object.getString("Package_nm");
                    }else{
                        title = object.getString("Course_nm");
                    }

                    sps = new SpannableStringBuilder(title);

                    if(title.contains("+교재")){
                        title = title.replace("+교재", "+e-book");
                        sps = new SpannableStringBuilder(title);
                        sps.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")),
                                title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }else if(title.contains("+e-book")){
                        sps.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")),
                                title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    TextViewNotoR dialogInfoTitle = dialog.findViewById(R.id.dialog_info_title);
                    dialogInfoTitle.setText(sps);
                    dialogInfoTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    dialogInfoTitle.setSelected(true);
                    dialogInfoTitle.setSingleLine(true);

                    TextViewR dialogInfoSub = dialog.findViewById(R.id.dialog_info_sub);
                    // The sub line shows lecturer_nm, and the price view shows send_time, because
                    // this dialog reuses the package layout.
                    dialogInfoSub.setText(FIXjsonObject.getString("lecturer_nm"));

                    TextViewR dialogInfoPrice = dialog.findViewById(R.id.dialog_info_price);
                    dialogInfoPrice.setText(FIXjsonObject.getString("send_time"));

                    TextViewNotoR dialogInfoDesc = dialog.findViewById(R.id.dialog_info_desc);
                    dialogInfoDesc.setText(FIXjsonObject.getString("description"));
                    dialogInfoDesc.setMovementMethod(LinkMovementMethod.getInstance());

                    dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try{
                                if(S.user == null){
                                    Toast.makeText(getActivity(), "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                                }else{
                                    MainActivity mainActivity = (MainActivity)getActivity();
                                    // This six-argument startPurchase call takes the store id from
                                    // row keys GM_ID, TS_ID or SS_ID, chosen by S.market in the
                                    // same 0, 1, other pattern as the package dialog.
                                    mainActivity.startPurchase(
                                            object.getString((S.market == 0 ? "GM_ID" : S.market == 1 ? "TS_ID" : "SS_ID")),
                                            FIXjsonObject.getString("product_id"),
                                            object.getString("Course_id"),
                                            FIXjsonObject.getString("product_title"),
                                            object.getString("regdate"),
                                            (object.getString("IS_BOOK").equalsIgnoreCase("y")));

                                    dialog.dismiss();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }

                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
            progress.dismiss();
        }
    }

    /**
     * Renders items as rows with an image and a title. Row views are cached per position in
     * sparseArray and reused only for that same position.
     */
    private class searchAdapter extends BaseAdapter {
        SparseArray<View> sparseArray = new SparseArray<>();
        ViewHolder holder;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem and getItemId return fixed values, so callers must read items directly, as
            // the click listener does.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v;
            // A view is inflated once per position and kept. After that, the same view and its
            // holder come back for that position.
            if(sparseArray.get(i) == null){
                holder = new ViewHolder();
                v      = LayoutInflater.from(getActivity())
                        .inflate(R.layout.frag_search_tab_item_two, viewGroup, false);
                holder.imageView = v.findViewById(R.id.frag_search_two_item_img);
                holder.title     = v.findViewById(R.id.frag_search_two_item_title);

                v.setTag(holder);
                sparseArray.put(i, v);
            }else {
                v      = sparseArray.get(i);
                holder = (ViewHolder)sparseArray.get(i).getTag();
            }

            try{
                if(items.get(i).isPackage){
                    // Any pending Glide load into this view is cleared first, so a course image
                    // cannot land on a package row.
                    Glide.with(getActivity()).clear(holder.imageView);
                    holder.imageView.setImageResource(R.drawable.comm_package);
                    // This plain title is replaced below by either the spanned or the unspanned
                    // version of the same name.
                    holder.title.setText(items.get(i).jsonObject.getString("Package_nm"));

                    String title = items.get(i).jsonObject.getString("Package_nm");
                    if(title.contains("+교재")){
                        title = title.replace("+교재", "+e-book");
                        SpannableStringBuilder sps = new SpannableStringBuilder(title);
                        sps.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sps);
                    }else if(title.contains("+e-book")){
                        SpannableStringBuilder sps = new SpannableStringBuilder(title);
                        sps.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sps);
                    }else{
                        holder.title.setText(title);
                    }
                }else{
                    // A course image is loaded only when "And_img" is non-empty; otherwise the row
                    // stays without one. Packages always use the fixed package drawable.
                    if(items.get(i).jsonObject.optString("And_img").length() > 0){
                        Glide.with(getActivity())
                                .load(items.get(i).jsonObject.getString("And_img"))
                                .into(holder.imageView);
                    }else{
                        Glide.with(getActivity()).clear(holder.imageView);
                        holder.imageView.setImageDrawable(null);
                    }
                    holder.title.setText(items.get(i).jsonObject.getString("Course_nm"));

                    String title = items.get(i).jsonObject.getString("Course_nm");
                    if(title.contains("+교재")){
                        title = title.replace("+교재", "+e-book");
                        SpannableStringBuilder sps = new SpannableStringBuilder(title);
                        sps.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sps);
                    }else if(title.contains("+e-book")){
                        SpannableStringBuilder sps = new SpannableStringBuilder(title);
                        sps.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sps);
                    }else{
                        holder.title.setText(title);
                    }
                }
                // Marquee scrolling only runs on a selected TextView, so every row's title is
                // marked selected.
                holder.title.setSelected(true);
            }catch (Exception e){
                e.printStackTrace();
            }

            return v;
        }

        private class ViewHolder{
            TextViewNotoR title;
            ImageView imageView;
        }
    }

    /**
     * One list row: the raw JSON object from PackageList or CourseList, plus a flag that says
     * which list it came from.
     */
    private class item{
        boolean isPackage = false;
        JSONObject jsonObject;
    }

    /**
     * Shared by the adapter, the comparators, the click listener and searchTask. searchTask
     * replaces it on each non-empty result, and setStoreMode sorts it in place.
     */
    private ArrayList<item> items = new ArrayList<>();

    /**
     * Orders rows by name: Package_nm when non-empty, otherwise Course_nm. If the lookup throws,
     * that row compares as an empty string.
     */
    private Comparator<item> TitleCompare = new Comparator<item>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(item item1, item item2) {
            String title1 = "", title2 = "";

            try{
                title1 = (item1.jsonObject.optString("Package_nm").length() > 0 ? item1.jsonObject.getString("Package_nm") : item1.jsonObject.getString("Course_nm"));
                title2 = (item2.jsonObject.optString("Package_nm").length() > 0 ? item2.jsonObject.getString("Package_nm") : item2.jsonObject.getString("Course_nm"));
            }catch (Exception e){
                e.printStackTrace();
            }

            // Collator compares in the default locale's order rather than by raw character codes.
            return collator.compare(title1, title2);
        }
    };

    /**
     * Orders rows by date text, taken from regdate when non-empty and otherwise from Reg_date. A
     * failed lookup leaves an empty string.
     */
    private Comparator<item> DateCompare = new Comparator<item>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(item item1, item item2) {
            String date1 = "", date2 = "";

            try{
                date1 = (item1.jsonObject.optString("regdate").length() > 0 ? item1.jsonObject.getString("regdate") : item1.jsonObject.getString("Reg_date"));
                date2 = (item2.jsonObject.optString("regdate").length() > 0 ? item2.jsonObject.getString("regdate") : item2.jsonObject.getString("Reg_date"));
            }catch (Exception e){
                e.printStackTrace();
            }

            // The arguments are swapped, so rows come out in descending order of their date
            // strings.
            return collator.compare(date2, date1);
        }
    };

    /**
     * Public entry point for a new word. It keeps the current year and uses mode 0, so an empty
     * answer leaves the year unchanged and keeps the previous list.
     */
    public void searching(String word){
        HashMap<String,String> hash = new HashMap<>();
        hash.put("word", word);
        hash.put("type", "all");
        hash.put("market", S.marketText());
        hash.put("year", String.valueOf(currentYear));
        new searchTask(S.getUrl("search_list"), hash, 0).execute();
    }
}
