/*
 * Shows the signed-in user's registered coupons in a list, with a placeholder layout when there
 * are none. onCreateView builds the toolbar and the list, then starts couponTask, which posts the
 * user id to the coupon endpoint off the main thread while a blocking spinner is shown. When the
 * response arrives, the task replaces the shared array field, toggles the placeholder and notifies
 * couponAdapter. The adapter reads array directly for both the row count and each row's text.
 */
package com.fenlemex.newebsfm.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.ssomai.android.scalablelayout.ScalableLayout;

import java.util.HashMap;

import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONArray;

public class Coupon extends SupportFragment {

    private Toolbar mToolbar;

    private ScalableLayout mNocoupon;
    private ListView listView;
    /**
     * Starts empty, so the list has no rows before the response arrives; couponTask replaces it as
     * a whole and the adapter reads it.
     */
    private JSONArray array = new JSONArray();
    private couponAdapter mAdapter;

    public static Coupon getInstance(){
        return new Coupon();
    }


    @Override
    public boolean onBackPressedSupport() {
        pop();
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_coupon, container, false);
        initView(view);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("userId", S.user.getUserId());
        // Started after initView, so the adapter and the placeholder exist by the time the result
        // is handled; the request is sent each time the view is created.
        new couponTask(S.getUrl("app_cp_mycoupon"), hashMap).execute();

        return view;
    }

    private void initView(View view){
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The same toolbar ids are set up in EditInfo; here only the title and the back button
        // stay visible.
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
        TextViewB title = mToolbar.findViewById(R.id.toolbar_text);
        title.setText("등록 쿠폰 보기");
        mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        mNocoupon = (ScalableLayout) view.findViewById(R.id.coupon_none);
        listView = (ListView) view.findViewById(R.id.coupon_list);
        mAdapter = new couponAdapter();

        listView.setAdapter(mAdapter);
    }


    /**
     * Sends the given parameters and returns the response body as a string, which onPostExecute
     * parses as a JSON array on the main thread.
     */
    private class couponTask extends AsyncTask<Void,Void,String>{

        private HashMap<String, String> hashMap = new HashMap<>();
        private KProgressHUD progress;
        String url;

        public couponTask(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancellable, so the user cannot dismiss the spinner; only onPostExecute closes
            // it.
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

                    // If s is not a JSON array (including null), parsing throws, array keeps its
                    // previous content, the placeholder keeps its state and the list is not
                    // refreshed.
                    array = new JSONArray(s);

                if(array.length()>0){
                    mNocoupon.setVisibility(View.GONE);
                }else {
                    mNocoupon.setVisibility(View.VISIBLE);
                }
                mAdapter.notifyDataSetChanged();

            }catch (Exception e){
                e.printStackTrace();
            }
            // Placed outside the try, so the spinner closes even when parsing fails.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {
            WebRequest webreq = new WebRequest();
            return webreq.makeWebServiceCall(url, 2, hashMap);
        }
    }

    private class couponAdapter extends BaseAdapter{

        /**
         * Keeps one inflated row per position for the adapter's lifetime; convertView is never
         * used, so each position is inflated once and afterwards reused from here.
         */
        private SparseArray<View> sparseArray = new SparseArray<>();

        @Override
        public int getCount() {
            return array.length();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not looked up through getItem or getItemId; getView indexes array by
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A shared field, reassigned on every getView call before it is used.
         */
        ViewHolder holder;
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            if(sparseArray.get(position)==null){
                view = LayoutInflater.from(getActivity()).inflate(R.layout.frag_coupon_item, parent, false);
                holder = new ViewHolder();
                holder.title = view.findViewById(R.id.frag_coupon_name);
                holder.date = view.findViewById(R.id.frag_coupon_date);
                holder.num = view.findViewById(R.id.frag_coupon_num);
                view.setTag(holder);
                sparseArray.put(position, view);
            }else {
                view = sparseArray.get(position);
                holder = (ViewHolder) view.getTag();
            }

            // Text is rebound on every call, so after array is replaced a cached view shows the
            // current entry. A missing key throws and skips the remaining setText calls, leaving
            // those views with their earlier text.
            try {
                holder.title.setText(array.getJSONObject(position).getString("coupon_name"));
                holder.date.setText(array.getJSONObject(position).getString("reg_date"));
                holder.num.setText(array.getJSONObject(position).getString("coupon_no"));
            }catch (Exception e){
                e.printStackTrace();
            }
            return view;
        }
    }

    private class ViewHolder{
        TextViewB title;
        TextViewR date;
        TextViewR num;
    }
}
