/*
 * Shows one MP3 product: its image, title, lecturer and price, and under them a list of the
 * product's entries for a single year. The screen lets the user step the year back or forward,
 * open a details dialog, buy an entry, or open an entry already owned. When the view is created,
 * two background requests start: getProductDialogInfo fills jsonInfo and the header texts, and
 * getProductInfo fills lectureList, which courseAdapter draws. currentYear and lectureList are
 * shared state: the click listener changes the year and requests that year, and getProductInfo
 * restores the old rows and year when the new year comes back empty. The details dialog and the
 * buy dialog's description both read jsonInfo, so they depend on the info request having
 * completed.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.Mp3;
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

public class PurchaseMP3 extends Fragment
{
    /**
     * Rows used by the lesson request; every year step resets it to an empty array, and
     * getLectureList rebuilds lectureList from it.
     */
    private JSONArray jsonArray;
    /**
     * The year shown and requested. 0 means not yet set, so the first view creation sets it to the
     * calendar year, and later recreations keep the year the user moved to.
     */
    private int currentYear = 0;

    /**
     * Product entry from getInstance or from the "json" argument. Its product_id, main_an_img and
     * product_title keys are read throughout the fragment.
     */
    private JSONObject jsonObject;
    /**
     * Response of the info request. It stays null until that request's result parses as JSON, and
     * the details and buy dialogs read it.
     */
    private JSONObject jsonInfo;

    /**
     * The "list" array of the latest year response, which is copied into lectureList.
     */
    private JSONArray courseArray;

    /**
     * Rows the adapter shows, sorted with the newest date first. Their positions double as the
     * button ids that the click handlers use as indexes into this list.
     */
    private ArrayList<JSONObject> lectureList = new ArrayList<>();

    private courseAdapter mAdapter;
    private ExpandableHeightListView mListView;

    private ImageView mProductImg;
    private TextViewNotoR mTitle;
    private TextViewR mTecher;
    private TextViewB mPrice, mSubPrice;

    private TextViewB mYear;
    private Button mPrev, mNext;
    private Button mMore, mSubscribe;

    /**
     * Sets the product directly. If arguments carry a "json" string, onCreateView replaces it with
     * the parsed copy.
     */
    public static PurchaseMP3 getInstance(JSONObject json)
    {
        PurchaseMP3 frag = new PurchaseMP3();
        frag.setJSONObject(json);
        return frag;
    }

    public void setJSONObject(JSONObject json)
    {
        jsonObject = json;
    }

    private JSONObject courseJSON = new JSONObject();
    int retCount = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.frag_product, container, false);
        Calendar curTime = Calendar.getInstance();
        if(currentYear == 0)
            currentYear = curTime.get(Calendar.YEAR);

        S.Log(" current year ... 1 " + currentYear);

        // A "json" argument takes precedence over the object set by getInstance. If it fails to
        // parse, the exception is printed and the earlier object stays.
        Bundle b = getArguments();

        if(b != null)
        {
            try
            {
                jsonObject = new JSONObject(b.getString("json"));
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        // Views must be bound before the requests start, because the request callbacks write to
        // mProductImg, mTitle, mListView and mYear.
        initView(rootView);

        try
        {
            // Loads the product image as a bitmap, shows it, and saves it locally under the
            // product_id.
            Glide.with(getActivity()).asBitmap()
                    .load(jsonObject.getString("main_an_img"))
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(new SimpleTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition)
                        {
                            mProductImg.setImageBitmap(resource);
                            try
                            {
                                S.saveImage(getActivity(), resource, jsonObject.getString("product_id"));
                            }catch(Exception e){e.printStackTrace();}
                        }
                    });

            // Header request. Its result sets jsonInfo and the title, lecturer and price texts.
            HashMap<String, String> infoHash = new HashMap<>();
            infoHash.put("product_package_idx", jsonObject.getString("product_id"));
            new getProductDialogInfo(S.getUrl("mp3_info"), infoHash).execute();

            HashMap<String, String> hash = new HashMap<>();
            hash.put("product_package_idx", jsonObject.getString("product_id"));
            hash.put("info_year", String.valueOf(currentYear));
            hash.put("market", S.marketText());
            hash.put("userid", S.user == null ? "" : S.user.getUserId());
            // Loads the current year's list with mode 0. Without a user the userid is empty.
            new getProductInfo(S.getUrl("mp3_list"), hash, 0).execute();
        }catch(Exception e)
        {
            // A missing key in jsonObject lands here, so any request after the failing call is not
            // started. The view is still returned.
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hide)
    {
        super.onHiddenChanged(hide);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Each time the fragment becomes visible, it re-reads the arguments, reloads the image and
        // requests the current year's list again in mode 0. The header info request is not
        // repeated here.
        if(isVisibleToUser)
        {
            Calendar curTime = Calendar.getInstance();
            if(currentYear == 0)
                currentYear = curTime.get(Calendar.YEAR);

            S.Log(" current year ... 2 " + currentYear);

            Bundle b = getArguments();

            if(b != null)
            {
                try {
                    jsonObject = new JSONObject(b.getString("json"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try
            {
                Glide.with(getActivity()).asBitmap()
                        .load(jsonObject.getString("main_an_img"))
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                        .into(new SimpleTarget<Bitmap>()
                        {
                            @Override
                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition)
                            {
                                mProductImg.setImageBitmap(resource);
                                try
                                {
                                    S.saveImage(getActivity(), resource, jsonObject.getString("product_id"));
                                }catch(Exception e){e.printStackTrace();}
                            }
                        });

                HashMap<String, String> hash = new HashMap<>();
                hash.put("product_package_idx", jsonObject.getString("product_id"));
                hash.put("info_year", String.valueOf(currentYear));
                hash.put("market", S.marketText());
                hash.put("userid", S.user == null ? "" : S.user.getUserId());
                new getProductInfo(S.getUrl("mp3_list"), hash, 0).execute();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by the prev, next and more buttons. Each year step sends a list request whose mode
     * tells getProductInfo which way to undo the step if that year has no entries.
     */
    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            HashMap<String, String> hash = new HashMap<>();
            switch(v.getId())
            {
                case R.id.frag_product_prev:
                    try
                    {
                        // products 645 and 646 cannot go back past 2020
                        if(jsonObject.getString("product_id").equals("645") || jsonObject.getString("product_id").equals("646"))
                        {
                            if(currentYear == 2020)
                                return;
                        }
                    }catch(Exception e){e.printStackTrace();}
                    // The year never drops below 2013. At 2013, the same year is requested again.
                    if(currentYear > 2013)
                        currentYear --;

                    jsonArray = new JSONArray();
                    try
                    {
                        S.Log("prev year ... " + currentYear);
                        hash.put("product_package_idx", jsonObject.getString("product_id"));
                        hash.put("info_year", String.valueOf(currentYear));
                        hash.put("market", S.marketText());
                        hash.put("userid", S.user == null ? "" : S.user.getUserId());
                        // Mode 2 marks a prev load, 1 a next load, and 0 the first load.
                        new getProductInfo(S.getUrl("mp3_list"), hash, 2).execute();
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case R.id.frag_product_next:
                    // Stepping forward has no upper bound. An empty future year is undone in
                    // getProductInfo: for example, 2024 is requested with mode 1, comes back
                    // empty, and the label returns to 2023.
                    currentYear ++;
                    jsonArray = new JSONArray();
                    try {
                        hash.put("product_package_idx", jsonObject.getString("product_id"));
                        hash.put("info_year", String.valueOf(currentYear));
                        hash.put("market", S.marketText());
                        hash.put("userid", S.user == null ? "" : S.user.getUserId());
                        new getProductInfo(S.getUrl("mp3_list"), hash, 1).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.frag_product_more:
                    // Details dialog built from jsonInfo. If the info request has not finished,
                    // jsonInfo is null, the resulting exception is caught before show(), and no
                    // dialog appears.
                    final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_product);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    try
                    {
                        final ImageView imageView = dialog.findViewById(R.id.dialog_info_img);
                        Glide.with(getActivity()).asBitmap()
                                .load(jsonInfo.getString("main_an_img"))
                                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                .into(new SimpleTarget<Bitmap>()
                                {
                                    @Override
                                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition)
                                    {
                                        imageView.setImageBitmap(resource);
                                    }
                                });
                        ((TextViewB)dialog.findViewById(R.id.dialog_title)).setText("상세보기");
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setText(jsonInfo.getString("title"));
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSingleLine(true);
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSelected(true);
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_teacher)).setText(jsonInfo.getString("lecturer_nm"));
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setText(jsonInfo.getString("send_time"));
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setSingleLine(true);
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        ((TextViewR)dialog.findViewById(R.id.dialog_info_time)).setSelected(true);
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setText(jsonInfo.getString("content"));
                        ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setMovementMethod(LinkMovementMethod.getInstance());

                        dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }catch(Exception e){e.printStackTrace();}
                    break;
                case R.id.frag_product_subscribe:
                    // Subscribing needs a network connection. Without one, a toast appears and
                    // nothing opens.
                    if(!S.isNetwork(getActivity()))
                    {
                        Toast.makeText(getActivity(), "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The host must be MainActivity. The subscribe screen starts from the current
                    // top fragment with SINGLETASK and receives product_id as "pid".
                    SupportActivity activity = ((MainActivity) getActivity());
                    activity.setFragmentAnimator(new DefaultNoAnimator());
                    SupportFragment topFragment = (SupportFragment) activity.getTopFragment();
                    SupportFragment subscribe = Subscribe.getInstance();
                    try
                    {
                        Bundle b = new Bundle();
                        b.putString("pid", jsonObject.getString("product_id"));
                        subscribe.setArguments(b);
                    }catch(Exception e){e.printStackTrace();}
                    topFragment.start(subscribe, SupportFragment.SINGLETASK);
                    break;
            }
        }
    };

    /**
     * Fetches one year's list and swaps it into lectureList. mode lets onPostExecute undo the year
     * step when the result is empty.
     */
    private class getProductInfo extends AsyncTask<Void, Void, String>
    {
        KProgressHUD progress;
        HashMap<String, String> hash = new HashMap<>();
        String url;
        int mode = 0;
        getProductInfo(String url, HashMap<String, String> hash, int mode)
        {
            this.url = url;
            this.hash = hash;
            this.mode = mode;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A non-cancellable spinner covers the screen until onPostExecute dismisses it.
            progress = KProgressHUD.create(PurchaseMP3.this.getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            try
            {
                S.Log(" current year ... 3 " + currentYear);
                // If the result is not JSON or lacks "list", it throws here. The old adapter and
                // rows then stay, and only the spinner is dismissed.
                JSONObject object = new JSONObject(result);

                courseArray = object.getJSONArray("list");
                // A new adapter also starts with an empty row cache, so row views built for the
                // previous year are not reused.
                mAdapter = new courseAdapter();
                mListView.setAdapter(mAdapter);

                // The old rows are kept so an empty year can fall back to them.
                ArrayList<JSONObject> previousList = new ArrayList<>();
                previousList.addAll(lectureList);

                lectureList = new ArrayList<>();

                for(int i = 0; i < courseArray.length(); i++)
                {
                    lectureList.add(courseArray.getJSONObject(i));
                }

                // If the year has no entries, the previous rows and year come back and a toast is
                // shown.
                if(lectureList.size() == 0)
                {
                    lectureList.addAll(previousList);
                    // Undoes the year step: mode 2 adds a year back, mode 1 takes one off, and
                    // mode 0 leaves the year alone. For example, prev from 2020 asks for 2019,
                    // gets no entries, and the label shows 2020 again with the 2020 rows.
                    currentYear += mode == 2 ? 1 : mode == 1 ? -1 : 0;
                    Toast.makeText(PurchaseMP3.this.getActivity(), "조회결과가 없습니다.", Toast.LENGTH_SHORT).show();
                    S.Log("wwwwwwwwwwwwwwwwwwwwwww " + currentYear + " / " + mode);
                }


                mYear.setText(currentYear + "년");

                // Sorting runs after the fallback, so restored rows are also ordered newest first.
                Collections.sort(lectureList, DateCompare);
                mAdapter.notifyDataSetChanged();
            }catch(Exception e)
            {
                e.printStackTrace();
            }

            // Dismissed outside the try, so the spinner closes even when parsing fails.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // The web call runs on the background thread, and its result string is handed to
            // onPostExecute on the main thread.
            WebRequest request = new WebRequest();
            return request.makeWebServiceCall(url, 2, hash);
        }
    }

    /**
     * Sends a lesson request, then rebuilds lectureList from the jsonArray field rather than from
     * the response. The response must still parse as JSON; otherwise the exception is caught and
     * the rows stay as they were.
     */
    private class getLectureList extends AsyncTask<Void, Void, String>
    {
        KProgressHUD progress;
        HashMap<String, String> hash = new HashMap<>();
        String url;
        getLectureList(String url, HashMap<String, String> hash)
        {
            this.url = url;
            this.hash = hash;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progress = KProgressHUD.create(PurchaseMP3.this.getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Here the spinner closes before parsing, so it closes whatever the result.
            progress.dismiss();
            try
            {
                JSONObject object = new JSONObject(result);

                lectureList = new ArrayList<>();

                for(int i = 0; i < jsonArray.length(); i++)
                {
                    lectureList.add(jsonArray.getJSONObject(i));
                }

                Collections.sort(lectureList, DateCompare);
                mAdapter.notifyDataSetChanged();
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            WebRequest request = new WebRequest();
            return request.makeWebServiceCall(url, 2, hash);
        }
    }

    /**
     * Fetches product details. The response becomes jsonInfo and fills the title, lecturer and
     * price above the list.
     */
    private class getProductDialogInfo extends AsyncTask<Void, Void, String>
    {
        KProgressHUD progress;

        HashMap<String, String> hash = new HashMap<>();
        String url;

        getProductDialogInfo(String url, HashMap<String, String> hash)
        {
            this.url = url;
            this.hash = hash;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // onPreExecute already runs on the main thread, so runOnUiThread runs the block at
            // once. That means progress is set before onPostExecute dismisses it.
            PurchaseMP3.this.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progress = KProgressHUD.create(PurchaseMP3.this.getActivity())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Please wait")
                            .setCancellable(false)
                            .setAnimationSpeed(2)
                            .setDimAmount(0.5f)
                            .show();
                }
            });
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            try
            {
                // jsonInfo is assigned before any key is read, so the dialogs can use it even if a
                // later key here is missing.
                jsonInfo = new JSONObject(result);

                mTitle.setText(jsonInfo.getString("title"));
                mTecher.setText(jsonInfo.getString("lecturer_nm"));

                // A price of "0" shows a fixed text. Otherwise the integer gets thousands
                // separators: "15000" becomes "15,000" followed by the currency suffix. A price
                // that is not an integer throws and leaves the previous text.
                DecimalFormat format = new DecimalFormat("#,###");
                if(jsonInfo.getString("android_mp3_price").equals("0"))
                    mPrice.setText("무료");
                else
                    mPrice.setText(format.format(Integer.parseInt(jsonInfo.getString("android_mp3_price"))) + "원");
            }catch(Exception e)
            {
                e.printStackTrace();
            }

            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... params)
        {
            WebRequest request = new WebRequest();
            return request.makeWebServiceCall(url, 2, hash);
        }
    }

    /**
     * Binds the header, the year controls and the list. Only prev, next and more get the click
     * listener here, and the subscribe button starts hidden.
     */
    private void initView(View view)
    {
        mYear = view.findViewById(R.id.frag_product_year);
        // Shows currentYear, which onCreateView has already set before calling this method.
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

        mPrev.setOnClickListener(listener);
        mNext.setOnClickListener(listener);
        mMore.setOnClickListener(listener);
    }

    /**
     * Orders rows by their "date" string in reverse collation order, so a date such as
     * "2021-05-01" comes before "2021-04-30". A row without a date compares as the empty string,
     * which sorts after every non-empty date.
     */
    private Comparator<JSONObject> DateCompare = new Comparator<JSONObject>()
    {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(JSONObject object1, JSONObject object2)
        {
            String firstDate = "";
            String secondDate = "";
            try
            {
                firstDate = object1.getString("date");
                secondDate = object2.getString("date");
            }catch(Exception e)
            {
                e.printStackTrace();
            }

            return collator.compare(secondDate, firstDate);
        }
    };

    /**
     * Views of one row. Its three buttons take the row position as their id.
     */
    private class ViewHolder
    {
        TextViewNotoR title;
        TextViewR date;
        Button first, buy, go;
    }
    /**
     * Draws lectureList, caching one inflated view per position in sparseArray instead of
     * recycling convertView. Each position therefore keeps its view for as long as this adapter
     * lives, and a fresh adapter starts with an empty cache.
     */
    private class courseAdapter extends BaseAdapter
    {
        ViewHolder holder;
        SparseArray<View> sparseArray = new SparseArray<>();
        @Override
        public int getCount()
        {
            // The row count follows lectureList, so the list changes only after a swap followed by
            // notifyDataSetChanged or a new adapter.
            return lectureList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rootView;
            // The first call for a position inflates and caches the row. Later calls reuse that
            // view and only refresh its texts, visibility and listeners.
            if(sparseArray.get(position) == null)
            {
                rootView = LayoutInflater.from(PurchaseMP3.this.getActivity()).inflate(R.layout.frag_product_item, parent, false);
                holder = new ViewHolder();
                holder.title = rootView.findViewById(R.id.product_item_title);
                holder.date = rootView.findViewById(R.id.product_item_date);

                holder.first = rootView.findViewById(R.id.product_item_first);
                holder.buy = rootView.findViewById(R.id.product_item_buy);
                holder.go = rootView.findViewById(R.id.product_item_go);

                // Button ids are set to the position so the click handlers can index lectureList
                // with v.getId().
                holder.go.setId(position);
                holder.buy.setId(position);
                holder.first.setId(position);
                rootView.setTag(holder);
                sparseArray.put(position, rootView);
            }else
            {
                rootView = sparseArray.get(position);
                holder = (ViewHolder) rootView.getTag();
            }

            try
            {
                // A "+교재" marker is rewritten as "+e-book". For titles with either marker, the
                // last seven characters, which is the length of "+e-book", are colored red. For
                // example, "Course+교재" shows as "Course+e-book" with "+e-book" in red.
                String titleString = lectureList.get(position).getString("course_nm");
                SpannableStringBuilder ssb = new SpannableStringBuilder(titleString);
                if(titleString.contains("+교재"))
                {
                    titleString = titleString.replace("+교재", "+e-book");
                    ssb = new SpannableStringBuilder(titleString);
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), titleString.length() - 7, titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(ssb);
                }else if(titleString.contains("+e-book"))
                {
                    ssb = new SpannableStringBuilder(titleString);
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), titleString.length() - 7, titleString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.title.setText(ssb);
                }else
                {
                    holder.title.setText(lectureList.get(position).getString("course_nm"));
                }

                // Dashes become a dot and a space, so "2021-05-01" shows as "(2021. 05. 01)".
                holder.date.setText("(" + lectureList.get(position).getString("date").replaceAll("-", ". ") + ")");

                // A row counts as owned if the local mp3 table has a record for this account and
                // MP3 series (product_mp3_idx, as LectureMp3 stores it), or if the server sets
                // mp3_buy_flag to "y" (case-insensitive). Single quotes are doubled so the values
                // stay inside the SQL string literals. With no user, the account value is the
                // empty string.
                if(Mp3.getInstance(PurchaseMP3.this.getActivity()).getSingleData("SELECT * FROM mp3 WHERE account='" + (S.user == null ? "" : String.valueOf(S.user.userId).replace("'", "''")) + "' AND mp3_idx='" + lectureList.get(position).getString("product_mp3_idx").replace("'", "''") + "'") == null && !lectureList.get(position).getString("mp3_buy_flag").equalsIgnoreCase("y"))
                {
                    // Rows that are not owned show only the buy button.
                    holder.buy.setVisibility(View.VISIBLE);
                    holder.first.setVisibility(View.GONE);
                    holder.go.setVisibility(View.GONE);
                    // This listener is set again on every getView call, replacing the previous one
                    // on this button.
                    holder.buy.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The row index comes from the button id set when the row was
                            // inflated. The confirm handler below captures it.
                            final int position = v.getId();

                            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_package);
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            try
                            {
                                final ImageView imageView = dialog.findViewById(R.id.dialog_info_img);
                                // The dialog shows the product image, not a per-row image, and
                                // saves it again under product_id.
                                Glide.with(getActivity()).asBitmap()
                                        .load(jsonObject.getString("main_an_img"))
                                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                                        .into(new SimpleTarget<Bitmap>()
                                        {
                                            @Override
                                            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition)
                                            {
                                                imageView.setImageBitmap(resource);
                                                try
                                                {
                                                    S.saveImage(getActivity(), resource, jsonObject.getString("product_id"));
                                                }catch(Exception e){e.printStackTrace();}
                                            }
                                        });
                                ((TextViewB)dialog.findViewById(R.id.dialog_title)).setText("본문 구매하기");
                                String title = lectureList.get(v.getId()).getString("course_nm");
                                SpannableStringBuilder mSSB = new SpannableStringBuilder(title);
                                if(title.contains("+교재"))
                                {
                                    title = title.replace("+교재", "+e-book");
                                    mSSB = new SpannableStringBuilder(title);
                                    mSSB.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }else if(title.contains("+e-book"))
                                {
                                    mSSB = new SpannableStringBuilder(title);
                                    mSSB.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setText(mSSB);
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSingleLine(true);
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_title)).setSelected(true);
                                // The price follows the same rule as the header, but reads the
                                // row's android_mp3_price.
                                DecimalFormat format = new DecimalFormat("#,###");
                                ((TextViewR)dialog.findViewById(R.id.dialog_info_sub)).setText(lectureList.get(v.getId()).getString("date"));
                                if(lectureList.get(v.getId()).getString("android_mp3_price").equals("0"))
                                    ((TextViewR)dialog.findViewById(R.id.dialog_info_price)).setText("무료");
                                else
                                    ((TextViewR)dialog.findViewById(R.id.dialog_info_price)).setText(format.format(Integer.parseInt(lectureList.get(v.getId()).getString("android_mp3_price"))) + "원");
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setText(jsonInfo.getString("content"));
                                ((TextViewNotoR)dialog.findViewById(R.id.dialog_info_desc)).setMovementMethod(LinkMovementMethod.getInstance());

                                dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Buying needs a signed-in user. Otherwise a toast appears
                                        // and the dialog stays open.
                                        if(S.user == null)
                                        {
                                            Toast.makeText(getActivity(), "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        try
                                        {
                                            // The SKU key follows S.market: 0 selects the first
                                            // key name, 1 the second, and any other value the
                                            // third.
                                            String sku = lectureList.get(position).getString((S.market == 0 ? "google_id" : (S.market == 1 ? "tstore_id" : "samsung_id")));
                                            S.Log("purchase ... sku " + sku);
                                            ((MainActivity)getActivity()).startPurchaseM(
                                                    sku,
                                                    lectureList.get(position).getString("product_mp3_idx"),
                                                    jsonObject.getString("product_id"),
                                                    lectureList.get(position).getString("course_mst_idx")
                                            );
                                            // The dialog closes only if startPurchaseM returns
                                            // without an exception.
                                            dialog.dismiss();
                                        }catch(Exception e){e.printStackTrace();}
                                    }
                                });
                            }catch(Exception e){e.printStackTrace();}
                            // show() sits outside the try, so the dialog appears even when setup
                            // threw part way, with only the fields set before the failure.
                            dialog.show();
                        }
                    });
                }
                else
                {
                    // Owned rows show only the go button, which opens the lecture screen for that
                    // row.
                    holder.buy.setVisibility(View.GONE);
                    holder.first.setVisibility(View.GONE);
                    holder.go.setVisibility(View.VISIBLE);

                    holder.go.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Opens LectureMp3 from the top fragment with SINGLETASK. It passes
                            // the row's mp3 and course ids, the whole row as JSON, its date, and
                            // the product id and title; a missing key skips the start.
                            SupportFragment lecture = LectureMp3.getInstance();
                            Bundle bundle = new Bundle();
                            SupportActivity activity = (MainActivity) getActivity();
                            activity.setFragmentAnimator(new DefaultNoAnimator());
                            SupportFragment topFragment = (SupportFragment) activity.getTopFragment();
                            try
                            {
                                S.Log(jsonObject.toString());
                                S.Log(lectureList.toString());
                                bundle.putString("product", lectureList.get(v.getId()).getString("product_mp3_idx"));
                                bundle.putString("pid", jsonObject.getString("product_id"));
                                bundle.putString("cid", lectureList.get(v.getId()).getString("course_mst_idx"));
                                bundle.putString("json", lectureList.get(v.getId()).toString());
                                bundle.putString("name", jsonObject.getString("product_title"));
                                bundle.putString("date", lectureList.get(v.getId()).getString("date"));
                                lecture.setArguments(bundle);
                                topFragment.start(lecture, SupportFragment.SINGLETASK);
                            }catch(Exception e){e.printStackTrace();}
                        }
                    });

                }

                holder.title.setSelected(true);
            }catch(Exception e)
            {
                e.printStackTrace();
            }

            return rootView;
        }
    }

    /**
     * Requests the lesson list for course cid as "courseID". getLectureList then rebuilds the rows
     * and refreshes the current adapter.
     */
    private void PurchaseComplete(String cid)
    {
        HashMap<String, String> hash = new HashMap<>();
        hash.put("courseID", cid);
        new getLectureList(S.getUrl("lesson_list"), hash).execute();
    }
}
