/*
 * Shows a year-filtered list of popular packages and courses from the search_list endpoint. The
 * user can step the year back and forth, sort by title or date, and tap a row to open a package
 * purchase dialog or a course details dialog. Every request runs in an AsyncTask whose
 * onPostExecute updates the shared items list, currentYear and the year label on the main thread.
 * searchTask replaces items and then re-sorts it through setStoreMode, whose notifyDataSetChanged
 * call makes searchAdapter show the new rows. Row taps branch on item.isPackage to getPackageInfo
 * or getProductInfo, and each builds its own dialog from the response.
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

import androidx.annotation.NonNull;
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

/**
 * 최고인기 검색 프레그먼트
 * xml : frag_search_tab.xml
 * 제목 , 이미지 리스트 (2depth)
 */
public class SearchRecommand extends Fragment {

    /**
     * currentYear is the year sent with every search. The previous/next handlers change it before
     * the request finishes, and searchTask restores it when the response has no list.
     */
    private Button yearPrev, yearNext;
    private int currentYear;
    private TextViewB year;

    /**
     * Returns a fresh instance with no arguments, because all setup happens in onCreateView.
     */
    public static SearchRecommand getInstance() {
        return new SearchRecommand();
    }

    private SupportFragment fragment;

    private ListView mListView;
    private searchAdapter mAdapter;

    private JSONArray jsonArray = new JSONArray();

    private TextViewR sortName, sortDate;

    private SupportActivity baseActivity;


    /**
     * Inflates the layout, wires the views through initView, then starts the first search with an
     * empty word for the current calendar year. The last argument true marks this as the first
     * load, so an empty result stays silent instead of showing a toast.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_search_tab, container, false);
        initView(view);

        S.Log("SearchRecommand createView ... ");

        // The host must be a MainActivity, or this cast throws ClassCastException.
        baseActivity = (MainActivity) getActivity();

        fragment = (SupportFragment) baseActivity.getTopFragment();

        currentYear = Calendar.getInstance().get(Calendar.YEAR);

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("word", ""); //searchtext
        hashMap.put("type", "best");
        hashMap.put("market", S.marketText());
        hashMap.put("year", String.valueOf(currentYear));
        new searchTask(S.getUrl("search_list"), hashMap, 0, true).execute();


        return view;
    }


    /**
     * One click handler serves both year buttons and both sort labels. It reads the current search
     * text from the toolbar of the top fragment, which must be a Search fragment for the cast to
     * succeed, so year paging keeps the user's search word.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> hashMap = new HashMap<>();
            EditText editText = ((Search) baseActivity.getTopFragment()).getToolbar().findViewById(R.id.toolbar_search_text);
            hashMap.put("word", editText.getText().toString()); //searchtext
            hashMap.put("type", "best");
            hashMap.put("market", S.marketText());

            switch (v.getId()) {
                case R.id.frag_search_prev:
                    // The year moves before the request. With mode 1, searchTask adds the year
                    // back if the response holds neither list or fails to parse. For example, at
                    // year Y a previous-year tap that finds nothing leaves currentYear at Y.
                    currentYear--;
                    hashMap.put("year", String.valueOf(currentYear));
                    new searchTask(S.getUrl("search_list"), hashMap, 1, false).execute();
                    break;

                case R.id.frag_search_next:
                    // Mirrors the previous-year case. Mode 2 makes searchTask subtract the year
                    // back when nothing is found.
                    currentYear++;
                    hashMap.put("year", String.valueOf(currentYear));
                    new searchTask(S.getUrl("search_list"), hashMap, 2, false).execute();
                    break;

                case R.id.search_sort_name:
                    // The sort labels only re-sort the rows already loaded and send no network
                    // request.
                    setStoreMode(0);
                    break;

                case R.id.search_sort_date:
                    setStoreMode(1);
                    break;
            }
        }
    };

    /**
     * Binds the views and listeners. This runs before onCreateView sets baseActivity, which works
     * because the listeners read baseActivity only when a click happens.
     */
    private void initView(View v) {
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
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // items is indexed by position, so a tap maps to the row in the current sorted
                    // order. A package row requests package_info with its Package_id, and any
                    // other row requests product details with its Product_id. A missing id key
                    // throws, the error is only logged, and the tap does nothing.
                    if (items.get(position).isPackage) { //패키지 정보 조회
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("package_id", items.get(position).jsonObject.getString("Package_id"));
                        new getPackageInfo(S.getUrl("package_info"), hashMap).execute();
                    } else { //단품 콘텐츠 정보 조회
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("product_id", items.get(position).jsonObject.getString("Product_id"));
                        new getProductInfo(S.getUrl("product_info_find"), hashMap).execute();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When the fragment becomes visible again, it resets to the current calendar year and reruns
     * the search with an empty word. This discards any typed word and any year paging. first is
     * false here, so an empty result shows the no-results toast, and mode 0 means the year is
     * never rolled back.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        S.Log("hidden changed");
        if (!hidden) {
            currentYear = Calendar.getInstance().get(Calendar.YEAR);
            year.setText(currentYear + "년");
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("word", ""); //searchtext
            hashMap.put("type", "best");
            hashMap.put("market", S.marketText());
            hashMap.put("year", String.valueOf(currentYear));
            new searchTask(S.getUrl("search_list"), hashMap, 0, false).execute();
        }
    }

    private int storeMode = 0; // 0 = TItle, 1 = Date

    /**
     * Colours the active sort label with textColor and the other with hintColor, sorts items in
     * place, then notifies the adapter. Any mode other than 0 sorts by date. getView reads
     * items.get(position) on every call, so the cached row views show the new order after the
     * notify.
     */
    private void setStoreMode(int mode) {
        if (mode == 0) {
            sortName.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
            sortDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
            Collections.sort(items, TitleCompare);
        } else {
            sortDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
            sortName.setTextColor(ContextCompat.getColor(getActivity(), R.color.hintColor));
            Collections.sort(items, DateCompare);
        }
        mAdapter.notifyDataSetChanged();

        storeMode = mode;
    }


    /**
     * Orders rows by the title getView displays: Package_nm when non-empty, otherwise Course_nm.
     * Collator.getInstance() compares by the default locale's collation rules rather than raw char
     * codes. If a getString call throws, any title not yet read keeps its initial empty value, and
     * the pair is compared that way.
     */
    private Comparator<item> TitleCompare = new Comparator<item>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(item o1, item o2) {
            String title1 = "", title2 = "";
            try {
                if (o1.jsonObject.optString("Package_nm").length() > 0) {
                    title1 = o1.jsonObject.getString("Package_nm");
                } else {
                    title1 = o1.jsonObject.getString("Course_nm");
                }
                if (o2.jsonObject.optString("Package_nm").length() > 0) {
                    title2 = o2.jsonObject.getString("Package_nm");
                } else {
                    title2 = o2.jsonObject.getString("Course_nm");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return collator.compare(title1, title2);
        }
    };

    /**
     * Prefers regdate and falls back to Reg_date, so a row carrying either key can be ordered. The
     * arguments are swapped in the final compare, which gives descending order: of two dates in
     * the same text format, the later one sorts first.
     */
    private Comparator<item> DateCompare = new Comparator<item>() {
        private final Collator collator = Collator.getInstance();

        @Override
        public int compare(item o1, item o2) {
            String date1 = "", date2 = "";
            try {
                if (o1.jsonObject.optString("regdate").length() > 0) {
                    date1 = o1.jsonObject.getString("regdate");
                } else {
                    date1 = o1.jsonObject.getString("Reg_date");
                }
                if (o2.jsonObject.optString("regdate").length() > 0) {
                    date2 = o2.jsonObject.getString("regdate");
                } else {
                    date2 = o2.jsonObject.getString("Reg_date");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return collator.compare(date2, date1);
        }
    };


    /**
     * These are the rows behind the list, each wrapping one JSON object. searchTask replaces the
     * whole list, while both comparators and the adapter read this field.
     */
    private ArrayList<item> items = new ArrayList<>();

    /**
     * Keeps one inflated row per position in sparseArray and ignores convertView. Each position
     * therefore keeps its own View for the adapter's lifetime, and that View is rebound with fresh
     * data on every getView call.
     */
    private class searchAdapter extends BaseAdapter {
        private SparseArray<View> sparseArray = new SparseArray<>();
        private ViewHolder holder;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // A row is inflated the first time a position is requested. Later calls reuse the View
            // stored for that position and its ViewHolder tag.
            if (sparseArray.get(position) == null) {
                holder = new ViewHolder();
                v = LayoutInflater.from(getActivity()).inflate(R.layout.frag_search_tab_item_two, parent, false);

                holder.imageView = v.findViewById(R.id.frag_search_two_item_img);
                holder.title = v.findViewById(R.id.frag_search_two_item_title);

                v.setTag(holder);
                sparseArray.put(position, v);
            } else {
                v = sparseArray.get(position);
                holder = (ViewHolder) v.getTag();
            }

            try {
                if (items.get(position).isPackage) {
                    // Clearing Glide first cancels any image load still aimed at this ImageView,
                    // so a late course image cannot replace the package icon on a reused row.
                    Glide.with(getActivity()).clear(holder.imageView);
                    holder.imageView.setImageResource(R.drawable.comm_package);
                    holder.title.setText(items.get(position).jsonObject.getString("Package_nm"));

                    // The title is read again here and may replace the plain text set just above
                    // with a styled version.
                    String title = items.get(position).jsonObject.getString("Package_nm");
                    if (title.contains("+교재")) {
                        String replaced = title.replace("+교재", "+e-book");
                        SpannableStringBuilder sb = new SpannableStringBuilder(replaced);

                        // "+e-book" is 7 characters long, so this colours the last 7 characters
                        // red. That matches the tag only when it ends the title.
                        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), replaced.length() - 7, replaced.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sb);
                    } else if (title.contains("+e-book")) {
                        SpannableStringBuilder sb = new SpannableStringBuilder(title);

                        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sb);
                    } else {
                        holder.title.setText(title);
                    }

                } else {
                    // A course row shows And_img when it is present. An empty or missing value
                    // clears any earlier load and the drawable, because the same row View is
                    // reused for this position.
                    if (items.get(position).jsonObject.optString("And_img").length() > 0) {
                        Glide.with(getActivity()).load(items.get(position).jsonObject.getString("And_img")).into(holder.imageView);
                    } else {
                        Glide.with(getActivity()).clear(holder.imageView);
                        holder.imageView.setImageDrawable(null);
                    }

                    holder.title.setText(items.get(position).jsonObject.getString("Course_nm"));

                    String title = items.get(position).jsonObject.getString("Course_nm");
                    if (title.contains("+교재")) {
                        String replaced = title.replace("+교재", "+e-book");
                        SpannableStringBuilder sb = new SpannableStringBuilder(replaced);

                        // Example: "Math +교재" becomes "Math +e-book", which is 12 characters long,
                        // so the span covers indices 5 to 12, exactly "+e-book".
                        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), replaced.length() - 7, replaced.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sb);
                    } else if (title.contains("+e-book")) {
                        SpannableStringBuilder sb = new SpannableStringBuilder(title);
                        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.title.setText(sb);
                    } else {
                        holder.title.setText(title);
                    }
                }
                // Being selected is what lets a marquee-ellipsized TextView scroll. A JSON error
                // above is logged, and the row keeps whatever was set before the failing call.
                holder.title.setSelected(true);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return v;
        }

        private class ViewHolder {
            TextViewNotoR title;
            ImageView imageView;
        }
    }


    //검색기능
    public void searching(String word) {
        // Searches with the given word for the year currently shown. Mode 0 with first false means
        // an empty result shows a toast and leaves the year unchanged.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("word", word); //searchtext
        hashMap.put("type", "best");
        hashMap.put("market", S.marketText()); // 0 = google, 1 = skt, 2 = samsung
        hashMap.put("year", String.valueOf(currentYear));
        new searchTask(S.getUrl("search_list"), hashMap, 0, false).execute();
    }


    /**
     * Each row holds the raw JSON object from PackageList or CourseList. isPackage records which
     * list it came from, which decides the title key getView and TitleCompare read.
     */
    private class item {
        boolean isPackage = false;
        JSONObject jsonObject;
    }

    /**
     * Posts the search parameters and rebuilds the list from the response. mode tells
     * onPostExecute how to undo a year step: 1 after a previous-year tap, 2 after a next-year tap,
     * 0 when the year did not change. first suppresses the no-results toast only for the initial
     * load.
     */
    private class searchTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        String url;
        HashMap<String, String> hashMap = new HashMap<>();
        int mode = -1;
        boolean first;

        searchTask(String url, HashMap<String, String> map, int mode, boolean isfirst) {
            this.url = url;
            hashMap = map;
            this.mode = mode;
            this.first = isfirst;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay cannot be cancelled by the user. onPostExecute always reaches its
            // dismiss call, because every exception inside it is caught.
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
                // A response counts as a result when either key holds an array. A missing list
                // becomes an empty array, so both loops still run.
                if (result.optJSONArray("CourseList") != null || result.optJSONArray("PackageList") != null) {
                    JSONArray packageList = result.optJSONArray("PackageList") != null ? result.getJSONArray("PackageList") : new JSONArray();
                    JSONArray courseList = result.optJSONArray("CourseList") != null ? result.getJSONArray("CourseList") : new JSONArray();

                    // A new list replaces the old one, with packages added first and then courses.
                    // setStoreMode(0) then sorts them all together by title and resets the labels
                    // to title sort, whatever sort was chosen before.
                    items = new ArrayList<>();

                    for (int i = 0; i < packageList.length(); i++) {
                        item packageItem = new item();
                        packageItem.isPackage = true;
                        packageItem.jsonObject = packageList.getJSONObject(i);
                        items.add(packageItem);
                    }

                    for (int i = 0; i < courseList.length(); i++) {
                        item courseItem = new item();
                        courseItem.isPackage = false;
                        courseItem.jsonObject = courseList.getJSONObject(i);
                        items.add(courseItem);
                    }

                    setStoreMode(0);
                } else {
                    // 결과가 없으면 연도 변경을 되돌림
                    if (mode == 1) currentYear++;
                    else if (mode == 2) currentYear--;

                    // The toast is skipped only for the load started in onCreateView.
                    if(!first) Toast.makeText(getActivity(), "검색된 목록이 없습니다.", Toast.LENGTH_SHORT).show();
                }

                // Runs on both branches, so after a rollback the label shows the restored year.
                year.setText(currentYear + "년");
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure, including a null or non-JSON response, undoes the year step the
                // same way but skips the label update. The label was last set before the step, so
                // it still matches the restored year.
                if (mode == 1) currentYear++;
                else if (mode == 2) currentYear--;
            }

            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Runs off the main thread, and its string goes unchanged to onPostExecute.
            return new WebRequest().makeWebServiceCall(url, 2, hashMap);

        }
    }

    /**
     * Fetches one package by package_id and shows a purchase dialog built from the first entry of
     * package_view. The overlay is dismissed before parsing, so it closes even when the response
     * cannot be parsed and no dialog appears.
     */
    private class getPackageInfo extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        String url;
        HashMap<String, String> hash = new HashMap<>();

        getPackageInfo(String url, HashMap<String, String> hash) {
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
            progress.dismiss();
            JSONObject json;
            JSONArray jsonArray;
            try {
                json = new JSONObject(s);
                jsonArray = json.getJSONArray("package_view");

                // data setting
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.dialog_package);

                // Stretches the dialog to the screen width, sizes it to its content height, and
                // gives the window a transparent background.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // Field errors are caught here, separately from the outer parse, so the dialog
                // still opens with whatever was filled in before the failing field.
                try {
                    ImageView img = dialog.findViewById(R.id.dialog_info_img);
                    img.setBackgroundResource(R.drawable.comm_package);

                    TextViewB title = dialog.findViewById(R.id.dialog_title);
                    title.setText("패키지 구매하기");


                    // Splitting on 원 separates the numeric amount from any text after the currency
                    // sign.
                    String[] price = jsonArray.getJSONObject(0).getString("and_expenses").split("원");

                    DecimalFormat df = new DecimalFormat("#,###");


                    String packTitle = jsonArray.getJSONObject(0).getString("package_title");
                    // sb starts as the plain title, so a title with neither tag is shown unstyled.
                    // The tagged cases use the same red last-7-characters span as the list rows.
                    SpannableStringBuilder sb = new SpannableStringBuilder(packTitle);

                    //+교재, +e-book 체크
                    if (packTitle.contains("+교재")) {
                        String replaced = packTitle.replace("+교재", "+e-book");
                        sb = new SpannableStringBuilder(replaced);

                        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), replaced.length() - 7, replaced.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (packTitle.contains("+e-book")) {

                        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), packTitle.length() - 7, packTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    TextViewNotoR dialogInfoTitle = dialog.findViewById(R.id.dialog_info_title);
                    dialogInfoTitle.setText(sb);
                    dialogInfoTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    dialogInfoTitle.setSelected(true);
                    dialogInfoTitle.setSingleLine(true);

                    TextViewR dialogInfoSub = dialog.findViewById(R.id.dialog_info_sub); //유효기간
                    dialogInfoSub.setText(jsonArray.getJSONObject(0).getString("Date"));

                    TextViewR dialogInfoPrice = dialog.findViewById(R.id.dialog_info_price);//가격
                    // Example: "12,000원" splits to ["12,000"], the comma is removed, 12000 is
                    // formatted back as "12,000", and the label becomes "12,000원 ". Text after 원
                    // would be appended as price[1]. A non-numeric amount throws here and leaves
                    // the remaining fields unset.
                    dialogInfoPrice.setText(df.format(Integer.parseInt(price[0].replaceAll(",","")))  + "원 " + (price.length > 1 ? price[1] : ""));

                    TextViewNotoR dialogInfoDesc = dialog.findViewById(R.id.dialog_info_desc);
                    dialogInfoDesc.setText(jsonArray.getJSONObject(0).getString("package_desc"));
                    // LinkMovementMethod makes any link spans in the description respond to taps.
                    dialogInfoDesc.setMovementMethod(LinkMovementMethod.getInstance());

                    // 취소 버튼
                    dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // 확인 버튼
                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A purchase needs S.user to be set. Otherwise a toast asks the user
                            // to log in, and the dialog stays open.
                            if (S.user == null) {
                                Toast.makeText(getActivity(), "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            try {
                                String sku = "";
                                // The store id is read from the store object according to
                                // S.market: 0 reads google_id, 1 reads skt_id, and any other value
                                // reads samsung_id.
                                if (S.market == 0) sku = jsonArray.getJSONObject(0).getJSONObject("store").getString("google_id");
                                else if (S.market == 1) sku = jsonArray.getJSONObject(0).getJSONObject("store").getString("skt_id");
                                else sku = jsonArray.getJSONObject(0).getJSONObject("store").getString("samsung_id");

                                ((MainActivity) getActivity()).startPurchase(sku
                                        , jsonArray.getJSONObject(0).getString("package_id")
                                        , json.getJSONArray("course_list").toString()
                                        , jsonArray.getJSONObject(0).getString("is_book"));
                                // The dialog closes only after startPurchase returns. If any key
                                // above is missing, the exception is logged and the dialog stays
                                // open.
                                dialog.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Shown even when the inner block failed partway through.
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected String doInBackground(Void... voids) {
            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }
    }


    /**
     * Fetches one course by product_id and shows a details dialog. Unlike getPackageInfo, the
     * overlay is dismissed only after the dialog is built, and the response is read as one flat
     * object rather than an array.
     */
    private class getProductInfo extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        String url;
        HashMap<String, String> hash = new HashMap<>();

        getProductInfo(String url, HashMap<String, String> hash) {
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
                JSONObject json = new JSONObject(s);

                // data setting
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.setContentView(R.layout.dialog_product);

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                try {
                    ImageView img = dialog.findViewById(R.id.dialog_info_img);
                    // The main image is loaded as a Bitmap with full disk caching. When it
                    // arrives, it is set on the dialog image and also passed to S.saveImage with
                    // the product_id.
                    Glide.with(getActivity())
                            .asBitmap()
                            .load(json.getString("main_an_img"))
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                    img.setImageBitmap(resource);
                                    try {
                                        S.saveImage(getActivity(), resource, json.getString("product_id"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                    TextViewNotoR dialogInfoTitle = dialog.findViewById(R.id.dialog_info_title);
                    // The title is forced to a single line with marquee ellipsizing, and marked
                    // selected so it can scroll.
                    dialogInfoTitle.setText(json.getString("product_title"));
                    dialogInfoTitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    dialogInfoTitle.setSelected(true);
                    dialogInfoTitle.setSingleLine(true);

                    TextViewR dialogInfoTeacher = dialog.findViewById(R.id.dialog_info_teacher); //강사명
                    dialogInfoTeacher.setText(json.getString("lecturer_nm"));

                    TextViewR dialogInfoTime = dialog.findViewById(R.id.dialog_info_time);//강의시간
                    dialogInfoTime.setText(json.getString("send_time"));

                    TextViewNotoR dialogInfoDesc = dialog.findViewById(R.id.dialog_info_desc);
                    dialogInfoDesc.setText(json.getString("description"));
                    dialogInfoDesc.setMovementMethod(LinkMovementMethod.getInstance());

                    // 취소 버튼
                    dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // 확인 버튼
                    dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached on every path, because both try blocks above catch every exception.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // If the returned string is not valid JSON, onPostExecute logs the error and opens no
            // dialog.
            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }
    }
}
