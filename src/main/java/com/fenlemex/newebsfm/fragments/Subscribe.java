/*
 * Drives a subscription-purchase screen where the user picks a lecture, a PDF option and a
 * half-year or one-year term, and sees prices and date ranges for each. When the view is created
 * and again each time the fragment is shown, a background task posts to a server and parses the
 * reply as a JSON array of lectures. The task picks one lecture, either the one matching the "pid"
 * argument or element 0, then fills in the name, start month and term ranges, and resets the
 * toggles to PDF off and half-year. The click listener, the task and the private setters all read
 * and write the shared fields array, selectLecture, selectLectureIndex and isPDF. Prices are
 * written raw by setLectureName and then reformatted by selectPDF, so selectPDF must run after it.
 * The purchase button only shows a toast.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.FixedTime;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.ButtonR;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewNotoR;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subscribe extends SupportFragment {

    public Subscribe(){
        // Required empty public constructor
    }
    /**
     * Returns a new fragment with no arguments set; onPostExecute reads the "pid" argument, so a
     * caller should attach a Bundle before showing it.
     */
    public static Subscribe getInstance(){
        return new Subscribe();
    }

    private Toolbar mToolbar;

    //구매할 강좌, 시작날짜 선택
    private Button mLecture;
    private TextViewNotoR mLectureName;
    private Button mStartDate;
    private TextViewR mStartDateName;

    //pdf 복사본 선택
    private Button mPDFOn, mPDFOff;
    private ImageView mPDFOnRadio, mPDFOffRadio;

    //반년, 1년 선택
    private Button mHalfYear, mYear;

    private TextViewB mHalfYearName, mYearName, mHalfYearPrice, mYearPrice;
    private TextViewR mHalfYearDate, mYearDate;
    private ImageView mHalfYearRadio, mYearRadio;

    //구매 버튼
    private ButtonR mPurchase;


    /*
    강좌 정보 데이터 배열
    강좌 데이터 = selectLecture 에서 확인하면 값을 알수 있음

     */
    private boolean isPDF = false;
    private boolean isYear = false;
    /**
     * Holds the lecture list from the last server reply. Each element carries an "item" object
     * with "name", "product_id", "start_month" and a "data" array, where index 1 holds the
     * half-year prices and index 2 the one-year prices.
     */
    private JSONArray array = new JSONArray();

    /**
     * Stays -1 until a list row is tapped or the "pid" argument matches a lecture; the lecture
     * dialog pre-checks a row only when this is not -1.
     */
    private int selectLectureIndex = -1;
    /**
     * The lecture whose prices are on screen. selectPDF and setLectureName read it, and the task
     * sets it to element 0 before any choice is made.
     */
    private JSONObject selectLecture;
    private int selectDateIndex = 0;
    private TextViewR mDesc;

    /**
     * Filled from the local fixedtime table for the signed-in account when the view is created; it
     * stays empty when no user is set.
     */
    private ArrayList<FixedTime.Fixed> fixedArray = new ArrayList<>();

    @Override
    public boolean onBackPressedSupport() {
        // Returns true so the activity does not also handle the back press after this fragment
        // pops itself.
        pop();
        return true;
    }
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new dialog is built on every click, but only the lecture case fills it in and
            // shows it.
            final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
            switch (view.getId()){
                case R.id.frag_subscribe_lecture:
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_subscribe_lecture);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    ((TextViewB)dialog.findViewById(R.id.dialog_title)).setText("이용할 강좌 선택");

                    //강좌 리스트
                    ArrayList<String> list = new ArrayList<>();
                    // Builds the dialog rows from each lecture's name in array order, so a row
                    // position equals its index in array. If a name lookup throws, the rows
                    // gathered so far are kept.
                    try {
                        for(int i=0;i<array.length();i++)
                            list.add(array.getJSONObject(i).getJSONObject("item").getString("name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.dialog_subscribe_lecture_item, list);

                    ((ListView)dialog.findViewById(R.id.dialog_list)).setAdapter(adapter);
                    ((ListView)dialog.findViewById(R.id.dialog_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // Only records the tapped row; nothing on screen changes until the
                            // confirm button is pressed.
                            selectLectureIndex = i;
                        }
                    });

                    ((ButtonEB)dialog.findViewById(R.id.dialog_confirm)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // If no row was ever tapped, the index is -1, getJSONObject
                                // throws, the catch swallows it and the dialog still closes with
                                // the old lecture shown.
                                selectLecture = array.getJSONObject(selectLectureIndex);
                                setLectureName();
                                // The "start_month" string is split on "-", taking the first part
                                // as the year and the second as the month. The month goes through
                                // S.pad before being joined back for setStartDate.
                                String year = array.getJSONObject(selectLectureIndex).getJSONObject("item").getString("start_month").split("-")[0];
                                String month = array.getJSONObject(selectLectureIndex).getJSONObject("item").getString("start_month").split("-")[1];
                                setStartDate(year+"-"+ S.pad(month, "0", 2, -1));

                                // Reapplies the current PDF choice so the prices that
                                // setLectureName just wrote are replaced by the matching audio or
                                // book price in comma format.
                                if(isPDF)
                                    selectPDF(1);
                                else
                                    selectPDF(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                        }
                    });

                    ((ButtonEB)dialog.findViewById(R.id.dialog_close)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    // Restores the previous choice as the checked row when the dialog is reopened.
                    if(selectLectureIndex!=-1)
                        ((ListView)dialog.findViewById(R.id.dialog_list)).setItemChecked(selectLectureIndex, true);
                    dialog.show();
                    break;
                case R.id.frag_subscribe_pdf_on:
                    selectPDF(1);
                    break;
                case R.id.frag_subscribe_pdf_off:
                    selectPDF(0);
                    break;
                case R.id.frag_subscribe_halfyear:
                    selectYear(0);
                    break;
                case R.id.frag_subscribe_year:
                    selectYear(1);
                    break;
                case R.id.frag_subscribe_purchase:
                    // The purchase button only shows a short toast; no order or request is made
                    // here.
                    Toast.makeText(getActivity(), "구매 진행 불가능한 상품입니다.", Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_subscribe, container, false);

        initView(view);

        try {
            HashMap<String, String> hash = new HashMap<>();
            hash.put("product_id", "all");
            // The request asks for every product with product_id "all". The task runs
            // asynchronously, so the views must already be bound by initView before its
            // onPostExecute touches them.
            new subscribeTask(S.getUrl("subscribe_price_info_new"), hash).execute();

            // The fixed-time query runs only when a user object exists and is keyed by that user's
            // id.
            if(S.user!=null) {
                // escape quotes so the account id can't break out of the SQL literal
                fixedArray = FixedTime.getInstance(getActivity()).getData("SELECT * FROM fixedtime WHERE account='" + String.valueOf(S.user.getUserId()).replace("'", "''") + "'");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Fetches the list again each time the fragment becomes visible. Because onPostExecute
        // resets the toggles, the PDF and term choices go back to PDF off and half-year on every
        // return.
        if(!hidden){
            try {
                HashMap<String, String> hash = new HashMap<>();
                hash.put("product_id", "all");
                new subscribeTask(S.getUrl("subscribe_price_info_new"), hash).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initView(View v){
        //Toolbar
        mToolbar = v.findViewById(R.id.toolbar);
        // The shared toolbar layout holds several modes; only the title and back button are left
        // visible here.
        mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
        mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
        mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);

        ((TextViewB)mToolbar.findViewById(R.id.toolbar_text)).setText("정기권 구매");

        mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pop();
            }
        });

        mLecture = (Button)v.findViewById(R.id.frag_subscribe_lecture);
        mLectureName = (TextViewNotoR)v.findViewById(R.id.frag_subscribe_lecture_name);
        mStartDate = (Button)v.findViewById(R.id.frag_subscribe_startdate);
        mStartDateName = (TextViewR)v.findViewById(R.id.frag_subscribe_startdate_name);

        mPDFOn = (Button)v.findViewById(R.id.frag_subscribe_pdf_on);
        mPDFOnRadio = (ImageView) v.findViewById(R.id.frag_subscribe_pdf_on_radio);
        mPDFOff = (Button)v.findViewById(R.id.frag_subscribe_pdf_off);
        mPDFOffRadio = (ImageView) v.findViewById(R.id.frag_subscribe_pdf_off_radio);

        mHalfYear = (Button)v.findViewById(R.id.frag_subscribe_halfyear);
        mHalfYearName = (TextViewB)v.findViewById(R.id.frag_subscribe_halfyear_name);
        mHalfYearDate = (TextViewR)v.findViewById(R.id.frag_subscribe_halfyear_date);
        mHalfYearRadio = (ImageView) v.findViewById(R.id.frag_subscribe_halfyear_radio);
        mHalfYearPrice = (TextViewB)v.findViewById(R.id.frag_subscribe_halfyear_price);
        mYear = (Button)v.findViewById(R.id.frag_subscribe_year);
        mYearName = (TextViewB)v.findViewById(R.id.frag_subscribe_year_name);
        mYearDate = (TextViewR)v.findViewById(R.id.frag_subscribe_year_date);
        mYearRadio = (ImageView) v.findViewById(R.id.frag_subscribe_year_radio);
        mYearPrice = (TextViewB)v.findViewById(R.id.frag_subscribe_year_price);

        mPurchase = (ButtonR)v.findViewById(R.id.frag_subscribe_purchase);

        mDesc = (TextViewR)v.findViewById(R.id.frag_subscribe_desc);

        SpannableStringBuilder spannableStr = new SpannableStringBuilder("[주의!]\nEBS 어학 FM은 매일, 매월 새로운 콘텐츠가 업데이트 되는 관계로, 정기 구독시 매월\n마지막 주에 자동적으로 다음 월호 상품이 MY Study에 들어옵니다.");
        // Colors only the leading bracketed tag red, spanning from 0 to that tag's length.
        spannableStr.setSpan(new ForegroundColorSpan(Color.RED), 0, "[주의!]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mDesc.setText(spannableStr);

        mHalfYear.setOnClickListener(listener);
        mYear.setOnClickListener(listener);

        mLecture.setOnClickListener(listener);
        // The start-date button shares the listener, but the switch has no case for its id, so a
        // tap only builds an unused dialog.
        mStartDate.setOnClickListener(listener);
        mPDFOn.setOnClickListener(listener);
        mPDFOff.setOnClickListener(listener);
        mPurchase.setOnClickListener(listener);
    }


    /**
     * Posts the given parameters to url off the main thread and applies the reply on the main
     * thread. Each run replaces array and may move selectLecture and selectLectureIndex.
     */
    private class subscribeTask extends AsyncTask<Void, Void, String>{
        String url;
        KProgressHUD progress;
        HashMap<String, String> hashMap = new HashMap<>();
        subscribeTask(String url, HashMap<String, String> hashMap){
            this.url = url;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows a spinner that the user cannot cancel; it blocks input until onPostExecute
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                array = new JSONArray(s);
                // Defaults to the first lecture so that prices can be shown even when no "pid"
                // argument matches.
                selectLecture = array.getJSONObject(0);

                // A non-empty "pid" argument preselects the lecture whose product_id matches it,
                // ignoring case.
                if(!getArguments().getString("pid", "").equalsIgnoreCase("")){
                    for(int i=0;i<array.length();i++){
                        S.Log(array.getJSONObject(i).toString());
                        if(array.getJSONObject(i).getJSONObject("item").getString("product_id").equalsIgnoreCase(getArguments().getString("pid"))){
                            selectLecture = array.getJSONObject(i);
                            selectLectureIndex = i;
                            break;
                        }
                    }

                    // If no product_id matched, selectLectureIndex is still -1 here, so this
                    // lookup throws. The catch then skips the name, date and toggle setup, but the
                    // spinner is still dismissed.
                    String year = array.getJSONObject(selectLectureIndex).getJSONObject("item").getString("start_month").split("-")[0];
                    String month = array.getJSONObject(selectLectureIndex).getJSONObject("item").getString("start_month").split("-")[1];
                    setLectureName();
                    setStartDate(year+"-"+ S.pad(month, "0", 2, -1));
                }
                else {
                    // With no "pid", prices come from element 0 while the name label is
                    // overwritten with a prompt, and the start month is also taken from element 0.
                    setLectureName();
                    mLectureName.setText("강좌를 선택해 주세요.");
                    S.Log(array.getJSONObject(0));

                    String year = array.getJSONObject(0).getJSONObject("item").getString("start_month").split("-")[0];
                    String month = array.getJSONObject(0).getJSONObject("item").getString("start_month").split("-")[1];
                    setStartDate(year+"-"+S.pad(month, "0", 2, -1));
                }


                // Runs after the name and prices are set so that both prices are shown in comma
                // format for the audio option, with the half-year term highlighted.
                selectPDF(0);
                selectYear(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Placed after the try block so the spinner is dismissed even when the reply fails to
            // parse.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebRequest req = new WebRequest();
            // The returned string is parsed whole as a JSON array in onPostExecute, so any other
            // reply shape ends in the catch block there.
            return req.makeWebServiceCall(url, 2, hashMap);
        }
    }


    /**
     * Writes the raw price strings without commas; callers follow with selectPDF to reformat them.
     * If any lookup fails, the label falls back to the selection prompt, but prices already
     * written stay.
     */
    private void setLectureName(){
        try {
            mLectureName.setText(selectLecture.getJSONObject("item").getString("name"));
            mHalfYearPrice.setText(selectLecture.getJSONObject("item").getJSONArray("data").getJSONObject(1).getString("price_audio_google"));
            mYearPrice.setText(selectLecture.getJSONObject("item").getJSONArray("data").getJSONObject(2).getString("price_audio_google"));
        } catch (Exception e) {
            mLectureName.setText("강좌를 선택해 주세요.");
            e.printStackTrace();
        }
    }

    /**
     * Expects str in "year-month" form. It shows str as the start and derives the end month of
     * each term from the last day before the term runs out.
     */
    private void setStartDate(String str){
        S.Log(str);
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so one is subtracted here. The day is set to the first
        // of the month.
        calendar.set(Integer.parseInt(str.split("-")[0]),Integer.parseInt(str.split("-")[1])-1, 1);
        // Example: start month 03 of year Y gives the first day of month 09; going back one day
        // gives the last day of month 08, so the half-year range ends at Y-08.
        calendar.add(Calendar.MONTH, 6);
        calendar.add(Calendar.DATE, -1);

        mStartDateName.setText(str);
        mHalfYearDate.setText(str+" ~ "+calendar.get(Calendar.YEAR)+"-"+S.pad(String.valueOf(calendar.get(Calendar.MONTH)+1), "0", 2, -1));
        // Adding six more months to that last day gives the end of month 02 of year Y+1, because
        // Calendar clamps the day to the month's length. This is shown as the end of the one-year
        // range.
        calendar.add(Calendar.MONTH, 6);
        mYearDate.setText(str+" ~ "+calendar.get(Calendar.YEAR)+"-"+S.pad(String.valueOf(calendar.get(Calendar.MONTH)+1), "0", 2, -1));
    }

    /**
     * Passing 0 chooses the audio-only prices and passing 1 chooses the book prices. Both radio
     * images and both price labels are updated together so they stay consistent.
     */
    private void selectPDF(int select){
        try {
            if(select==0){
                isPDF = false;
                mPDFOffRadio.setBackgroundResource(R.drawable.comm_radio_on);
                mPDFOnRadio.setBackgroundResource(R.drawable.comm_radio_off);

                // A missing price key or a non-numeric value throws here; the catch leaves the
                // previous price text in place.
                mHalfYearPrice.setText(makeStringComma(selectLecture.getJSONObject("item").getJSONArray("data").getJSONObject(1).getString("price_audio_google")));
                mYearPrice.setText(makeStringComma(selectLecture.getJSONObject("item").getJSONArray("data").getJSONObject(2).getString("price_audio_google")));
            }
            else {
                isPDF = true;
                mPDFOnRadio.setBackgroundResource(R.drawable.comm_radio_on);
                mPDFOffRadio.setBackgroundResource(R.drawable.comm_radio_off);

                mHalfYearPrice.setText(makeStringComma(selectLecture.getJSONObject("item").getJSONArray("data").getJSONObject(1).getString("price_book_google")));
                mYearPrice.setText(makeStringComma(selectLecture.getJSONObject("item").getJSONArray("data").getJSONObject(2).getString("price_book_google")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts thousands separators, for example "123000" becomes "123,000". Empty input returns an
     * empty string.
     */
    protected String makeStringComma(String str) {
        if (str.length() == 0) {
            return "";
        }
        // Non-numeric or decimal input throws NumberFormatException to the caller.
        long value = Long.parseLong(str);
        DecimalFormat format = new DecimalFormat("###,###");
        return format.format(value);
    }


    /**
     * Passing 0 highlights the half-year box and passing 1 highlights the one-year box. The other
     * box is always reset to black text and an off radio, so exactly one term appears selected.
     */
    private void selectYear(int select){
        if(select==0) {
            isYear = false;
            mHalfYear.setBackgroundResource(R.drawable.comm_select_box_big_on);
            mHalfYearName.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
            mHalfYearDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
            mHalfYearPrice.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
            mHalfYearRadio.setBackgroundResource(R.drawable.comm_radio_on);

            mYear.setBackgroundResource(R.drawable.comm_select_box_big_off);
            mYearName.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            mYearDate.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            mYearPrice.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            mYearRadio.setBackgroundResource(R.drawable.comm_radio_off);
        }
        else {
            isYear = true;
            mYear.setBackgroundResource(R.drawable.comm_select_box_big_on);
            mYearName.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
            mYearDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
            mYearPrice.setTextColor(ContextCompat.getColor(getActivity(), R.color.baseColor));
            mYearRadio.setBackgroundResource(R.drawable.comm_radio_on);

            mHalfYear.setBackgroundResource(R.drawable.comm_select_box_big_off);
            mHalfYearName.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            mHalfYearDate.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            mHalfYearPrice.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.black));
            mHalfYearRadio.setBackgroundResource(R.drawable.comm_radio_off);

        }
    }


}
