/*
 * Shows one product's courses for a single calendar year and lets the user step between years,
 * open product details, and either buy a course or open one already owned. When the view is
 * created, the product JSON is taken from the arguments or from getInstance, and two background
 * requests start: one fetches every course, the other fetches the header and price info. The
 * course response is kept whole in courseArray. Each refresh filters it by the Date year prefix,
 * sorts the result newest first into lectureList, and notifies the adapter. Prev and next redo
 * that filter in memory without another request, while each row checks a local product table to
 * choose between a buy button and a go button. Buying hands a store-specific SKU to
 * MainActivity.startPurchase.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.Dialog;
import android.database.DatabaseUtils;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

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
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.views.ExpandableHeightListView;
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
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseProduct extends Fragment {

    /**
     * Product summary from getInstance or the "json" argument. Its product_id, main_an_img and
     * product_title are read by the requests, the row handlers and the purchase call, so it must
     * be set before the view is created.
     */
    private JSONObject jsonObject;
    /**
     * Detailed product info parsed from the fix_product_info response. It stays null until
     * getProductDialogInfo finishes, and the header views and the more dialog read it.
     */
    private JSONObject jsonInfo;

    /**
     * Header labels: the year label and the two price labels filled from jsonInfo.
     */
    private TextViewB mYear, mPrice, mSubPrice;
    private Button mPrev, mNext, mMore, mSubscribe;
    /**
     * Course list view. Its adapter is replaced by a fresh courseAdapter on every course-list
     * response.
     */
    private ExpandableHeightListView mListView;
    private courseAdapter mAdapter;
    private ImageView mProductImg;
    private TextViewNotoR mTitle;
    private TextViewR mTecher;

    private boolean isOld = false;
    /**
     * Zero means unset. The lifecycle callbacks put in the calendar year only while it is still
     * zero, so a year the user browsed to is kept when the view is recreated or shown again.
     */
    private int currentYear = 0;

    /**
     * Scratch array for the current year's courses. Each filter pass rebuilds it and then copies
     * it into lectureList.
     */
    private JSONArray jsonArray;
    /**
     * The whole course-list response. Prev and next filter it locally instead of requesting again,
     * and it is null until the first response arrives.
     */
    private JSONArray courseArray;

    /**
     * Rows the adapter shows. Each refresh assigns a new list rather than mutating it, and the
     * adapter reads this field through the outer instance, so it always sees the latest list.
     */
    private ArrayList<JSONObject> lectureList = new ArrayList<>();

    /**
     * Sets the product JSON and flag on the instance directly. If the fragment later receives
     * arguments holding "json", onCreateView and onHiddenChanged replace the JSON with them.
     */
    public static PurchaseProduct getInstance(JSONObject json, boolean isOld) {
        PurchaseProduct frag = new PurchaseProduct();
        frag.setJSONObject(json);
        frag.setOld(isOld);
        return frag;
    }

    public void setJSONObject(JSONObject json) {
        this.jsonObject = json;
    }

    public void setOld(boolean isOld) {
        this.isOld = isOld;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_product, container, false);
        Calendar c = Calendar.getInstance();
        // Keeps a year chosen earlier and only falls back to the calendar year on first use.
        if(currentYear== 0)
            currentYear = c.get(Calendar.YEAR);
        S.Log("purchase product");
        // Arguments, when present, override the JSON set by getInstance. A parse failure is only
        // printed and leaves the earlier value in place.
        Bundle data = getArguments();
        if(data != null) {
            try {
                this.jsonObject = new JSONObject(data.getString("json"));
                S.Log("abc" + jsonObject.toString());
            } catch(Exception E) {
                E.printStackTrace();
            }
        }
        // Must run before the requests and the image load because their callbacks write into the
        // views found here.
        initView(view);
        try {
            // Loads the product image with full disk caching, shows it, and also saves the bitmap
            // through S.saveImage under the product_id. A null jsonObject or a missing key throws
            // here and skips both requests below.
            Glide.with(getActivity()).asBitmap().load(jsonObject.getString("main_an_img")).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    mProductImg.setImageBitmap(resource);
                    try {
                        S.saveImage(getActivity(), resource, jsonObject.getString("product_id"));
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            });
            // The course request uses the capitalised keys Product_id and Year, unlike the info
            // request's product_id. Even with Year sent, onPostExecute still filters the response
            // by currentYear, and prev and next filter this same response for other years.
            HashMap<String, String> hash = new HashMap<>();
            hash.put("Product_id", jsonObject.getString("product_id"));
            hash.put("Year", String.valueOf(currentYear));
            hash.put("market", S.marketText());
            new getProductInfo(S.getUrl("lecture_list"), hash).execute();

            // The info request runs only here and not in onHiddenChanged, so jsonInfo and the
            // header texts load once per created view.
            HashMap<String, String> hash2 = new HashMap<>();
            hash2.put("product_id", jsonObject.getString("product_id"));
            new getProductDialogInfo(S.getUrl("fix_product_info"), hash2).execute();

        } catch (Exception E) {
            E.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        S.Log("Purchase Product Hidden Change $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ " + hidden);
        if(!hidden) {
            Calendar c = Calendar.getInstance();
            if (currentYear == 0)
                currentYear = c.get(Calendar.YEAR);
            S.Log(" current year ... 2 " + currentYear);
            Bundle data = getArguments();
            if (data != null) {
                try {
                    this.jsonObject = new JSONObject(data.getString("json"));
                    S.Log("abcdef " + jsonObject.toString());
                } catch (Exception E) {
                    E.printStackTrace();
                }
            }
            try {
                Glide.with(getActivity()).asBitmap().load(jsonObject.getString("main_an_img")).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        mProductImg.setImageBitmap(resource);
                        try {
                            S.saveImage(getActivity(), resource, jsonObject.getString("product_id"));
                        } catch (Exception E) {
                            E.printStackTrace();
                        }
                    }
                });
                HashMap<String, String> hash = new HashMap<>();
                hash.put("Product_id", jsonObject.getString("product_id"));
                hash.put("Year", String.valueOf(currentYear));
                hash.put("market", S.marketText());
                new getProductInfo(S.getUrl("lecture_list"), hash).execute();
            } catch (Exception E) {
                E.printStackTrace();
            }
        }
    }

    /**
     * Binds the header views and shows the starting year. The subscribe button is hidden here even
     * though it gets the shared listener.
     */
    private void initView(View view) {
        mYear = view.findViewById(R.id.frag_product_year);
        mYear.setText(currentYear + "년");
        mPrev = view.findViewById(R.id.frag_product_prev);
        mNext = view.findViewById(R.id.frag_product_next);
        mListView = view.findViewById(R.id.frag_product_list);
        mListView.setExpanded(true);
        mProductImg = view.findViewById(R.id.frag_product_img);
        mTitle = view.findViewById(R.id.frag_product_title);
        mTecher = view.findViewById(R.id.frag_product_techer);
        mPrice = view.findViewById(R.id.frag_product_price);
        mSubPrice = view.findViewById(R.id.frag_product_sub_price);
        mMore = view.findViewById(R.id.frag_product_more);
        mSubscribe = view.findViewById(R.id.frag_product_subscribe);
        mSubscribe.setVisibility(View.GONE);

        // All four buttons share one listener that switches on the view id.
        mPrev.setOnClickListener(listener);
        mNext.setOnClickListener(listener);
        mMore.setOnClickListener(listener);
        mSubscribe.setOnClickListener(listener);

    }

    /**
     * Prev and next change currentYear and refilter courseArray in memory, more opens a dialog
     * built from jsonInfo, and subscribe does nothing.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.frag_product_prev:
                    // Products 645 and 646 can't go back past 2020
                    try {
                        if(jsonObject.getString("product_id").equals("645") || jsonObject.getString("product_id").equals("646"))
                        if(currentYear==2020)
                            return;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // 2013 is the lower bound. From 2014 a press gives 2013, and further presses
                    // stay at 2013 but still refilter. Unlike next, there is no check for an empty
                    // year, so prev can show an empty list.
                    if(currentYear > 2013)
                        currentYear--;
                    // Keeps courses whose Date starts with the year. For example,
                    // "2019-03-02".split("-")[0] is "2019", which matches currentYear 2019.
                    jsonArray = new JSONArray();
                    try {
                        for(int i = 0; i < courseArray.length(); i++) {
                            if(courseArray.getJSONObject(i).getString("Date").split("-")[0].equals(String.valueOf(currentYear)))
                                jsonArray.put(courseArray.getJSONObject(i));
                        }
                        mYear.setText(currentYear + "년");
                        lectureList = new ArrayList<>();
                        for(int i = 0; i < jsonArray.length(); i++) {
                            lectureList.add(jsonArray.getJSONObject(i));
                        }
                        // Only notifying is needed, because the adapter's getCount and getView
                        // read the new lectureList field directly.
                        Collections.sort(lectureList, DateCompare);
                        mAdapter.notifyDataSetChanged();
                    } catch(Exception E) {
                        E.printStackTrace();
                    }
                    break;
                case R.id.frag_product_next:
                    // Steps forward and then checks the new year. If it has no courses, the year
                    // steps back and the original year's list is rebuilt. For example, with
                    // courses only in 2020 and 2021, pressing next at 2021 tries 2022, finds
                    // nothing, and shows 2021 again.
                    currentYear++;
                    jsonArray = new JSONArray();
                    try {
                        for(int i = 0; i < courseArray.length(); i++) {
                            if(courseArray.getJSONObject(i).getString("Date").split("-")[0].equals(String.valueOf(currentYear)))
                                jsonArray.put(courseArray.getJSONObject(i));
                        }

                        if(jsonArray.length() == 0) {
                            currentYear--;
                            jsonArray = new JSONArray();
                            for(int i = 0; i < courseArray.length(); i++) {
                                if(courseArray.getJSONObject(i).getString("Date").split("-")[0].equals(String.valueOf(currentYear)))
                                    jsonArray.put(courseArray.getJSONObject(i));
                            }
                        }

                        mYear.setText(currentYear + "년");
                        lectureList = new ArrayList<>();
                        for(int i = 0; i < jsonArray.length(); i++) {
                            lectureList.add(jsonArray.getJSONObject(i));
                        }
                        Collections.sort(lectureList, DateCompare);
                        mAdapter.notifyDataSetChanged();
                    } catch(Exception E) {
                        E.printStackTrace();
                    }
                    break;
                case R.id.frag_product_more:
                    // No title, full width with wrapped height, and a
                    // transparent window so the layout's own background forms the dialog's look.
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_product);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    try {
                        final ImageView imageView=dialog.findViewById(R.id.dialog_info_img);
                        // Everything in this dialog comes from jsonInfo. If the info response has
                        // not arrived, the first getString throws, and because show() is inside
                        // the try, the dialog is never displayed.
                        Glide.with(getActivity()).asBitmap().load(jsonInfo.getString("main_an_img")).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                imageView.setImageBitmap(resource);
                                try {
                                    S.saveImage(getActivity(), resource, jsonInfo.getString("product_id"));
                                } catch (Exception E) {
                                    E.printStackTrace();
                                }
                            }
                        });
                        TextViewB title = dialog.findViewById(R.id.dialog_title);

                        // The title and time fields are single line, use marquee ellipsis and are
                        // selected, which is what makes a long TextView scroll. LinkMovementMethod
                        // on the description lets links in it respond to taps.
                        title.setText("상세보기");
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setText(jsonInfo.getString("product_title"));
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSingleLine(true);
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSelected(true);
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_teacher)).setText(jsonInfo.getString("lecturer_nm"));
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setText(jsonInfo.getString("send_time"));
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setSingleLine(true);
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setSelected(true);
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setText(jsonInfo.getString("description"));

                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setMovementMethod(LinkMovementMethod.getInstance());
                        // Close only dismisses. The dialog holds no state that outlives it.
                        dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } catch(Exception E) {
                        E.printStackTrace();
                    }
                    break;
                case R.id.frag_product_subscribe:
                    break;
            }
        }
    };

    /**
     * Orders courses newest first by comparing the arguments in reverse. "YYYY-MM-DD" strings sort
     * in date order, so "2021-05-01" comes before "2021-04-30". An object without Date compares as
     * an empty string and ends up after dated ones.
     */
    private Comparator<JSONObject> DateCompare = new Comparator<JSONObject>() {
        // One Collator is created per comparator and reused across comparisons, using the default
        // locale's rules.
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(JSONObject object1, JSONObject object2) {
            String firstDate = "";
            String secondDate = "";
            try {
                firstDate = object1.getString("Date");
                secondDate = object2.getString("Date");
            } catch(Exception E) {
                E.printStackTrace();
            }
            return collator.compare(secondDate, firstDate);
        }
    };

    /**
     * Background fetch of the course list. A non-cancellable spinning HUD covers the screen from
     * onPreExecute until onPostExecute.
     */
    private class getProductInfo extends AsyncTask<Void, Void, String> {

        String url="";
        HashMap<String, String> hash = new HashMap<>();
        KProgressHUD progress;

        getProductInfo(String url, HashMap<String, String> hash) {
            this.url = url;
            this.hash = hash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress =  KProgressHUD.create(getActivity())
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
                S.Log(" current year ... 3 " + currentYear);
                JSONObject result = new JSONObject(s);
                // Replaces courseArray with the new response, so later prev and next presses
                // filter this data.
                courseArray = result.getJSONArray("course_list");
                jsonArray = new JSONArray();
                for(int i = 0; i < courseArray.length(); i++) {
                    if(courseArray.getJSONObject(i).getString("Date").split("-")[0].equals(String.valueOf(currentYear)))
                        jsonArray.put(courseArray.getJSONObject(i));
                }
                // A new adapter also brings an empty row-view cache, so rows cached from an
                // earlier response are not reused.
                mAdapter = new courseAdapter();
                mListView.setAdapter(mAdapter);
                lectureList = new ArrayList<>();
                for(int i = 0; i < jsonArray.length(); i++) {
                    lectureList.add(jsonArray.getJSONObject(i));
                }
                Collections.sort(lectureList, DateCompare);
                mAdapter.notifyDataSetChanged();
            } catch(Exception E) {
                E.printStackTrace();
            }
            // Dismissed outside the try, so the HUD closes even when the response is null or
            // malformed.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest web = new WebRequest();
            // Runs off the main thread, and the returned string goes to onPostExecute. The url,
            // the 2 and the parameter map are passed through unchanged.
            return web.makeWebServiceCall(url, 2, hash);
        }
    }

    /**
     * Caches one inflated row per position in a SparseArray and ignores the recycled view
     * argument, so a row object always belongs to one position and its data is rebound on every
     * call. getItem and getItemId return placeholders, and the click handlers find their course
     * through button ids instead.
     */
    private class courseAdapter extends BaseAdapter {
        SparseArray<View> sparseArray = new SparseArray<>();

        @Override
        public int getCount() {
            return lectureList.size();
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
            View v;
            ViewHolder holder;
            // A position seen before reuses its cached row and holder and skips inflation.
            if(sparseArray.get(i) == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.frag_product_item, viewGroup, false);
                holder = new ViewHolder();
                holder.title = v.findViewById(R.id.product_item_title);
                holder.date = v.findViewById(R.id.product_item_date);
                holder.first = v.findViewById(R.id.product_item_first);
                holder.buy = v.findViewById(R.id.product_item_buy);
                holder.go = v.findViewById(R.id.product_item_go);

                // Each button's id becomes the row position so the shared-style handlers can
                // recover the course with view.getId(). This replaces the layout ids, which is why
                // the holder keeps direct references.
                holder.go.setId(i);
                holder.buy.setId(i);
                holder.first.setId(i);

                v.setTag(holder);
                sparseArray.put(i, v);
            } else {
                v = sparseArray.get(i);
                holder = (ViewHolder)v.getTag();
            }
            try {

                //  교재 표시
                String titleString = lectureList.get(i).getString("Course_nm");
                // A title containing the textbook tag has it replaced with "+e-book", and the last
                // 7 characters, the length of "+e-book", are colored red. For example, "Math
                // 1+e-book" has length 13, so the span covers 6 to 13. The contains check
                // guarantees at least 7 characters, so spanStart is never negative, and if the tag
                // is not at the end the last 7 characters are colored anyway.
                if(titleString.contains("+교재")){
                    titleString = titleString.replace("+교재", "+e-book");
                    SpannableStringBuilder ssb = new SpannableStringBuilder(titleString);
                    int spanStart = titleString.length() - 7;
                    int spanEnd = titleString.length();
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), spanStart, spanEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(ssb);
                }else if(titleString.contains("+e-book")) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(titleString);
                    int spanStart = titleString.length() - 7;
                    int spanEnd = titleString.length();
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), spanStart, spanEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(ssb);
                }else{
                    holder.title.setText(titleString);
                }

                // Turns dashes into dot-space separators and wraps the result in parentheses, so
                // "2021-03-05" becomes "(2021. 03. 05)".
                holder.date.setText("(" + lectureList.get(i).getString("Date").replaceAll("-", ". ") + ")");
                // Ownership check against the local product table by account, product id and
                // course id, with every value escaped through sqlEscapeString. A logged-out user
                // queries with an empty account. A null row means not owned, which shows buy, and
                // any row shows go.
                if(Product.getInstance(getActivity()).getSingleData("SELECT * FROM product WHERE account=" + DatabaseUtils.sqlEscapeString(String.valueOf(S.user == null ? "" : S.user.getUserId())) + " AND pid=" + DatabaseUtils.sqlEscapeString(jsonObject.getString("product_id")) + " AND cid=" + DatabaseUtils.sqlEscapeString(lectureList.get(i).getString("Course_id"))) == null) {
                    holder.buy.setVisibility(View.VISIBLE);
                    holder.first.setVisibility(View.GONE);
                    holder.go.setVisibility(View.GONE);

                    // The first button is hidden in both branches. Its handler opens Lecture like
                    // go does but adds first=true to the bundle.
                    holder.first.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SupportFragment lecture = Lecture.getInstance();
                            SupportActivity activity = (MainActivity) getActivity();
                            activity.setFragmentAnimator(new DefaultNoAnimator());
                            SupportFragment topFragment = (SupportFragment) activity.getTopFragment();
                            Bundle data = new Bundle();
                            try {
                                data.putString("product", jsonObject.toString());
                                data.putString("json", lectureList.get(view.getId()).toString());
                                data.putString("name", jsonObject.getString("product_title"));
                                data.putString("date", lectureList.get(view.getId()).getString("Date"));
                                data.putBoolean("first", true);
                                lecture.setArguments(data);
                                topFragment.start(lecture, SupportFragment.SINGLETASK);
                            } catch (Exception E) {
                                E.printStackTrace();
                            }
                        }
                    });

                    holder.buy.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The row position is captured from the button id so the confirm
                            // handler below can use it after this view's scope ends.
                            final int position=view.getId();
                            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_package);
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            try {
                                final ImageView imageView=dialog.findViewById(R.id.dialog_info_img);
                                Glide.with(getActivity()).asBitmap().load(jsonObject.getString("main_an_img")).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        imageView.setImageBitmap(resource);
                                        try {
                                            S.saveImage(getActivity(), resource, jsonObject.getString("product_id"));
                                        } catch (Exception E) {
                                            E.printStackTrace();
                                        }
                                    }
                                });
                                TextViewB title = dialog.findViewById(R.id.dialog_title);

                                // The dialog title text is set here. The course title below gets
                                // the same textbook-tag replacement and red span as the row.
                                title.setText("강좌 구매하기");

                                //교재 추가
                                String stringTitle=lectureList.get(view.getId()).getString("Course_nm");
                                SpannableStringBuilder ssbTitle = new SpannableStringBuilder(stringTitle);
                                if(stringTitle.contains("+교재")){
                                    stringTitle = stringTitle.replace("+교재", "+e-book");
                                    ssbTitle = new SpannableStringBuilder(stringTitle);
                                    int spanStart = stringTitle.length() - 7;
                                    int spanEnd = stringTitle.length();
                                    ssbTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), spanStart, spanEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }else if(stringTitle.contains("+e-book")) {
                                    ssbTitle = new SpannableStringBuilder(stringTitle);
                                    int spanStart = stringTitle.length() - 7;
                                    int spanEnd = stringTitle.length();
                                    ssbTitle.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), spanStart, spanEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setText(ssbTitle);

                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSingleLine(true);
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSelected(true);
                                // "#,###" groups thousands, so And_expenses "33000" shows as
                                // "33,000" followed by the currency label. A non-numeric price
                                // throws here, before the description and the confirm handler are
                                // set.
                                DecimalFormat df = new DecimalFormat("#,###");
                                ((TextViewR)dialog.findViewById(R.id.dialog_info_sub)).setText(lectureList.get(view.getId()).getString("Date"));
                                ((TextViewR)dialog.findViewById(R.id.dialog_info_price)).setText(df.format(Integer.parseInt(lectureList.get(view.getId()).getString("And_expenses"))) + "원");
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setText(lectureList.get(view.getId()).getString("Course_Desc"));
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setMovementMethod(LinkMovementMethod.getInstance());

                                dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Purchase requires a logged-in user. Otherwise a toast is
                                        // shown and the dialog stays open.
                                        if(S.user == null) {
                                            Toast.makeText(getActivity(), "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            try {
                                                S.Log(lectureList.get(position).getJSONObject("Store"));
                                                // Picks the SKU from the course's Store object by
                                                // S.market: 0 uses googleID, 1 uses sktID, and any
                                                // other value uses samsungID.
                                                String sku = lectureList.get(position).getJSONObject("Store").getString((S.market == 0 ? "googleID" : (S.market == 1 ? "sktID" : "samsungID")));
                                                S.Log("purchase ... sku " + sku);
                                                ((MainActivity) getActivity()).startPurchase(sku, jsonObject.getString("product_id"), lectureList.get(position).getString("Course_id"), jsonObject.getString("product_title"), lectureList.get(position).getString("Date"), lectureList.get(position).getString("Is_pdf").equalsIgnoreCase("y"));
                                                // Dismissed only after startPurchase returns. A
                                                // missing key or Store object throws first and
                                                // leaves the dialog open. Is_pdf is passed as true
                                                // when it equals "y" in any letter case.
                                                dialog.dismiss();
                                            }catch(Exception e){e.printStackTrace();}
                                        }
                                    }
                                });
                            } catch(Exception E) {
                                E.printStackTrace();
                            }
                            // Shown outside the try, so the dialog appears even when filling it
                            // failed partway.
                            dialog.show();
                        }
                    });

                } else {
                    // Owned course: only the go button is visible, and it opens the lecture
                    // directly.
                    holder.buy.setVisibility(View.GONE);
                    holder.first.setVisibility(View.GONE);
                    holder.go.setVisibility(View.VISIBLE);
                    holder.go.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens Lecture on top of the current top fragment without animation,
                            // in SINGLETASK mode. The bundle carries the product JSON, the course
                            // JSON, the product title and the course date.
                            SupportFragment lecture = Lecture.getInstance();
                            Bundle data = new Bundle();
                            SupportActivity activity = (MainActivity) getActivity();
                            activity.setFragmentAnimator(new DefaultNoAnimator());
                            SupportFragment topFragment = (SupportFragment) activity.getTopFragment();
                            try {
                                data.putString("product", jsonObject.toString());
                                data.putString("json", lectureList.get(view.getId()).toString());
                                data.putString("name", jsonObject.getString("product_title"));
                                data.putString("date", lectureList.get(view.getId()).getString("Date"));
                                lecture.setArguments(data);
                                topFragment.start(lecture, SupportFragment.SINGLETASK);
                            } catch(Exception E) {
                                E.printStackTrace();
                            }
                        }
                    });

                }

                holder.title.setSelected(true);
            } catch(Exception E) {
                E.printStackTrace();
            }
            return v;
        }
    }

    /**
     * Per-row view references stored as the row's tag. Title and date are rebound on every getView
     * call.
     */
    private class ViewHolder {
        TextViewNotoR title;
        TextViewR date;
        Button first, buy, go;
    }

    /**
     * Background fetch of product info for the header and the more dialog. It shows its own HUD,
     * which can overlap the course request's HUD when both start in onCreateView.
     */
    private class getProductDialogInfo extends AsyncTask<Void, Void, String> {

        String url="";
        HashMap<String, String> hash = new HashMap<>();
        KProgressHUD progress;

        getProductDialogInfo(String url, HashMap<String, String> hash) {
            this.url = url;
            this.hash = hash;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress =  KProgressHUD.create(getActivity())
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
                // Stores the response in jsonInfo for the more dialog, then fills the title and
                // lecturer labels. A failure at any key skips the fields after it.
                jsonInfo = new JSONObject(s);
                mTitle.setText(jsonInfo.getString("product_title"));
                mTecher.setText(jsonInfo.getString("lecturer_nm"));

                DecimalFormat df = new DecimalFormat("#,###");
                // Strips commas before parsing and then reformats, so "12,000" becomes 12000 and
                // then "12,000". price_info2 is handled the same way, behind a fixed label prefix.
                mPrice.setText(df.format(Integer.parseInt(jsonInfo.getString("price_info1").replaceAll(",", ""))) + "원");
                mSubPrice.setText("e-Book 포함 " + df.format(Integer.parseInt(jsonInfo.getString("price_info2").replaceAll(",", ""))) + "원");
            } catch(Exception E) {
                E.printStackTrace();
            }
            // Dismissed outside the try, so the HUD closes whether or not the parse succeeded.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest web = new WebRequest();
            // Same call shape as the course request: the url, the value 2 and the parameter map
            // are passed unchanged, and the result goes to onPostExecute.
            return web.makeWebServiceCall(url, 2, hash);
        }
    }
}
