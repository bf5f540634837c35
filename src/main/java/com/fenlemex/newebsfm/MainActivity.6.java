package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.FixedTime;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.fragments.Main;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.pdu.Response;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the purchase flows for the market chosen by S.market (0, 1 or 2), along with the notice
 * badge and subscription sync tasks. Dialogs and tasks all run against this activity.
 */
public class MainActivity extends SupportActivity implements PurchasesUpdatedListener, OnGetOwnedListListener {
    private static MainActivity instance;
    private DrawerLayout mDrawer;
    private String developPayload = "";
    private Dialog purchaseAlert = null;
    private int noticeCount = 0;
    private IapPlugin mPlugin = null;
    private String AppID = "ONESTORE_APP_ID";
    private BillingClient billingClient;

    /**
     * Shows a confirm dialog for an mp3 purchase. On confirm, market 1 checks the store's purchase
     * history first. Markets 0 and 2 go straight to preMp3Task with the request map built here.
     */
    public void startPurchaseM(String item, final String mp3Idx, final String fileType, final String fileName)  {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("product_mp3_idx", mp3Idx);
        hashMap.put("userid", S.user.userId);
        hashMap.put("market", S.marketText());
        // Fields are joined with "_", so split("_") indexes match fields only while no value
        // contains "_". For mp3Idx "12", fileType "mp3", fileName "a" and item "x", the result is
        // "mp3_12_mp3_a_x".
        developPayload = "mp3_" + mp3Idx + "_" + fileType + "_" + fileName + "_"+item;

        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ButtonEB dialog_confirm = dialog.findViewById(R.id.dialog_confirm);
        dialog_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (S.market) {
                    case 1 :
                        mPlugin = IapPlugin.getPlugin(MainActivity.this, "release");
                        mPlugin.sendCommandPurchaseHistory(new IapPlugin.AbsRequestCallback() {
                            @Override
                            protected void onResponse(Response response) {
                                // "0000" is the success code of the history request. Only the
                                // first product entry's status is read: PH00 means a purchase
                                // record remains for the signed-in account, and PH01 goes on to a
                                // new purchase.
                                if("0000".equalsIgnoreCase(response.result.code)) {
                                    S.Log(" ONE STORE .... " + response.result.product.size() + " / " + response.result.product.get(0).status.code);
                                    if("PH00".equals(response.result.product.get(0).status.code)) {
                                        //로그인 계정의 해당 상품 구매내역이 남아 있는 경우
                                        Toast.makeText(MainActivity.this, "이미 구매한 상품입니다.", Toast.LENGTH_SHORT).show();
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        hashMap.put("order_history_mp3_idx", developPayload.split("_")[5]);
                                        hashMap.put("userid", S.user.getUserId());
                                        hashMap.put("order_flag", "r");

                                        new preFailedTaskM(hashMap).execute();
                                    } else if("PH01".equals(response.result.product.get(0).status.code)) {
                                        // This refers to the outer map built in startPurchaseM.
                                        // The local hashMap above belongs only to the PH00 branch.
                                        new preMp3Task(hashMap, item).execute();
                                    }
                                }
                            }

                            @Override
                            public void onError(String operation, String code, String message) {

                            }
                        }, ProcessType.BACKGROUND_ONLY, AppID, item);
                        break;
                    case 0:
                        new preMp3Task(hashMap, item).execute();
                        break;
                    case 2:
                        new preMp3Task(hashMap, item).execute();
                        break;
                }
            }
        });

        ButtonEB dialog_cancel = dialog.findViewById(R.id.dialog_cancel);
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        // This keeps the newest dialog so the already-owned path can dismiss it later.
        purchaseAlert = dialog;
    }

    /**
     * Shows a confirm dialog for a lesson purchase. Market 1 checks purchase history first and
     * either registers an existing purchase or starts a new one. Markets 0 and 2 set the payload
     * and start preInsertTask directly.
     */
    public void startPurchase(String item, final String product_id, final String course_id, final String classtitle, final String date, final boolean hasbook) {
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("userIdx", S.user.getUserIdx());
        hashMap.put("userId", S.user.getUserId());
        hashMap.put("course_id", course_id);
        hashMap.put("product_id", product_id);
        hashMap.put("product_name", classtitle);
        hashMap.put("market_id", item);
        hashMap.put("product_market", S.marketText());
        hashMap.put("commuter_YN", "N");
        hashMap.put("is_book", hasbook ? "Y" : "N");
        // The payload is cleared so a value left from an earlier mp3 purchase does not carry over.
        // Markets 0 and 2 set it again on confirm, and market 1 leaves it empty.
        developPayload = "";

        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ButtonEB dialog_confirm = dialog.findViewById(R.id.dialog_confirm);
        dialog_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (S.market) {
                    case 1 :
                        mPlugin = IapPlugin.getPlugin(MainActivity.this, "release");
                        mPlugin.sendCommandPurchaseHistory(new IapPlugin.AbsRequestCallback() {
                            @Override
                            protected void onResponse(Response response) {
                                if("0000".equalsIgnoreCase(response.result.code)) {
                                    S.Log(" ONE STORE .... " + response.result.product.size() + " / " + response.result.product.get(0).status.code);
                                    if("PH00".equals(response.result.product.get(0).status.code)) {
                                        //로그인 계정의 해당 상품 구매내역이 남아 있는 경우

                                        String temp = "lesson_" + product_id + "_" + course_id + "_" + classtitle + "_" + date + "_" + (hasbook == true ? "y" : "n");

                                        HashMap<String, String> hashMap0 = new HashMap<String, String>();
                                        hashMap0.put("courseID", temp.split("_")[2]);
                                        new getLectureList(S.getUrl("lesson_list"), hashMap0, temp.split("_")[1], temp.split("_")[2], temp.split("_")[3], false).execute();

                                        String tempdate = temp.split("_")[4];
                                        Calendar start = Calendar.getInstance();
                                        Calendar end = Calendar.getInstance();

                                        start.set(2018, 10, 1);
                                        start.add(Calendar.DAY_OF_YEAR, -1);
                                        end.set(Integer.parseInt(tempdate.split("-")[0]), Integer.parseInt(tempdate.split("-")[1]), 1);

                                        S.Log(start.getTime().toString() + " / " + end.getTime().toString() + " / " + start.after(end)+ " / " + start.before(end));

                                        start.before(end);

                                        Toast.makeText(MainActivity.this, "이미 구매한 상품입니다.", Toast.LENGTH_SHORT).show();

                                        // The confirm dialog is closed only on the already-owned
                                        // path. On PH01 it stays open while preInsertTask runs.
                                        if (purchaseAlert != null) {
                                            if (purchaseAlert.isShowing()) {
                                                purchaseAlert.dismiss();
                                            }
                                        }

                                        // This map has the same fields as hashMap. It is passed
                                        // with the date taken back out of temp and a trailing
                                        // true.
                                        final HashMap<String, String> hashMap2 = new HashMap<String, String>();
                                        hashMap2.put("userIdx", S.user.getUserIdx());
                                        hashMap2.put("userId", S.user.getUserId());
                                        hashMap2.put("course_id", course_id);
                                        hashMap2.put("product_id", product_id);
                                        hashMap2.put("product_name", classtitle);
                                        hashMap2.put("market_id", item);
                                        hashMap2.put("product_market", S.marketText());
                                        hashMap2.put("commuter_YN", "N");
                                        hashMap2.put("is_book", hasbook ? "Y" : "N");

                                        new preInsertTask(hashMap2, item, product_id, course_id, classtitle, tempdate, hasbook, true).execute();

                                    } else if("PH01".equals(response.result.product.get(0).status.code)) {
                                        new preInsertTask(hashMap, item, product_id, course_id, classtitle, date, hasbook).execute();
                                    }
                                }
                            }

                            @Override
                            public void onError(String operation, String code, String message) {

                            }
                        }, ProcessType.BACKGROUND_ONLY, AppID, item);
                        break;
                    case 2:
                        // This layout differs from temp in the market 1 path. Here item sits at
                        // index 5 and the y/n book flag at index 6.
                        developPayload = "lesson_" + product_id + "_" + course_id + "_" + classtitle + "_" + date + "_" + item + "_" + (hasbook == true ? "y" : "n");

                        new preInsertTask(hashMap, item, product_id, course_id, classtitle, date, hasbook).execute();
                        break;
                    case 0:
                        developPayload = "lesson_" + product_id + "_" + course_id + "_" + classtitle + "_" + date + "_" + item + "_" + (hasbook == true ? "y" : "n");

                        new preInsertTask(hashMap, item, product_id, course_id, classtitle, date, hasbook).execute();
                        break;
                }
            }
        });

        ButtonEB dialog_cancel = dialog.findViewById(R.id.dialog_cancel);
        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        purchaseAlert = dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startPurchase(String item, String productId, String courseId, String title, String date, String hasBook) {}

    private class subscribeTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        HashMap<String, String> hashMap = new HashMap<>();
        String url = "";

        subscribeTask(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the main thread, so runOnUiThread runs this block at
            // once. That guarantees progress is set before onPostExecute dismisses it.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = KProgressHUD.create(MainActivity.this)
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // subsArray is the activity field. The async callback below reads it after this
                // method has returned.
                subsArray = new JSONArray(result);
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if(subsArray != null) {
                                S.Log("Purchase query ......... subs ");
                            // Any owned in-app purchase whose first SKU equals a course's audio or
                            // book Google ID is consumed, which lets it be bought again. Only
                            // getSkus().get(0) is compared.
                            for(Purchase product : list) {
                                for(int i = 0; i<subsArray.length(); i++) {
                                    // A malformed entry in subsArray is logged and skipped, and
                                    // the remaining entries are still checked.
                                    try {
                                        JSONArray tempA0 = subsArray.getJSONObject(i).getJSONObject("item").getJSONArray("data");
                                        for(int j=0; j<tempA0.length(); j++) {
                                            if(product.getSkus().get(0).equals(tempA0.getJSONObject(j).getString("inapp_audio_google")) || product.getSkus().get(0).equals(tempA0.getJSONObject(j).getString("inapp_book_google"))) {
                                                S.Log("Purchase query ......... subs " + product.getSkus().get(0));
                                                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                        .setPurchaseToken(product.getPurchaseToken())
                                                        .build();
                                                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                                                    @Override
                                                    public void onConsumeResponse(BillingResult billingResult, String s) {
                                                        S.Log("Purchase query ................ subs consume ... " + billingResult.getResponseCode() + " / " + s);
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        StringWriter sw = new StringWriter();
                                        e.printStackTrace(new PrintWriter(sw));
                                        S.Log(sw.toString());
                                    }
                                }
                            }
                        }
                    }
                });
                S.Log(result);
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                S.Log(sw.toString());
            }
            // This runs as soon as the query is started, before the query and any consume results
            // arrive.
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebRequest().makeWebServiceCall(url, 2, hashMap);
        }
    }

    private class noticeTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        String urlAddress;

        noticeTask(String urlAddress) {
            this.urlAddress = urlAddress;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The count is reset so that repeated runs do not add to the previous total.
            noticeCount = 0;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = KProgressHUD.create(MainActivity.this)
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONArray mArray = new JSONArray(result);
                TinyDB tinyDB = new TinyDB(MainActivity.this);
                for(int i =0; i<mArray.length(); i++) {
                    // On the first fetch, before notice_first is stored, every current notice is
                    // marked as read, so the badge starts at zero. Later fetches count only seqs
                    // not stored before.
                    if(!tinyDB.getBoolean("notice_first")) {
                        tinyDB.putBoolean("notice_" + mArray.getJSONObject(i).getString("seq"), true);
                    }

                    if(!tinyDB.getBoolean("notice_" + mArray.getJSONObject(i).getString("seq"))) {
                        noticeCount += 1;
                    }
                }

                // This flag is set only after the whole loop. A parse failure above skips it, so
                // the next fetch runs the first-time marking again.
                tinyDB.putBoolean("notice_first", true);
                if(noticeCount > 0) {
                    mDrawer.findViewById(R.id.main_menu_badge).setVisibility(View.VISIBLE);
                    mDrawer.findViewById(R.id.main_menu_badgecount).setVisibility(View.VISIBLE);
                    ((TextViewR)mDrawer.findViewById(R.id.main_menu_badgecount)).setText(String.valueOf(noticeCount));

                    // The toolbar badge is touched only when Main is the top fragment, matched by
                    // class name. The drawer badge above is always updated.
                    if(getTopFragment().getClass().getName().equals(Main.class.getName())) {
                        ((Main) getTopFragment()).getToolbar().findViewById(R.id.toolbar_badge).setVisibility(View.VISIBLE);
                        ((Main) getTopFragment()).getToolbar().findViewById(R.id.toolbar_badgecount).setVisibility(View.VISIBLE);
                        ((TextViewR) ((Main) getTopFragment()).getToolbar().findViewById(R.id.toolbar_badgecount)).setText(String.valueOf(noticeCount));
                    }
                } else {
                    mDrawer.findViewById(R.id.main_menu_badge).setVisibility(View.GONE);
                    mDrawer.findViewById(R.id.main_menu_badgecount).setVisibility(View.GONE);

                    if(getTopFragment().getClass().getName().equals(Main.class.getName())) {
                        ((Main) getTopFragment()).getToolbar().findViewById(R.id.toolbar_badge).setVisibility(View.GONE);
                        ((Main) getTopFragment()).getToolbar().findViewById(R.id.toolbar_badgecount).setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                S.Log(sw.toString());
            }

            // This runs even after an exception above, so the progress HUD is always dismissed.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebRequest().makeWebServiceCall(urlAddress, 2);
        }
    }

    JSONArray subsArray = null;
    private class getSubscribeTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        HashMap<String, String> hashMap = new HashMap<>();
        String url = "";

        getSubscribeTask(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = KProgressHUD.create(MainActivity.this)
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject mObject = new JSONObject(result);
                // Only a "success" status is processed. Any other status just dismisses the
                // progress HUD.
                if(mObject.getString("status").equals("success")) {
                    JSONArray mArray = mObject.getJSONArray("list");
                    HashMap<String, String> hashMap = new HashMap<>();
                    for (int i = 0; i < mArray.length(); i++) {
                        hashMap = new HashMap<>();

                        FixedTime.Fixed fixedtime = FixedTime.getInstance(MainActivity.this).getFixed();
                        fixedtime.pid = mArray.getJSONObject(i).getString("Product_id");
                        fixedtime.startDate = mArray.getJSONObject(i).getString("commuter_startdate");

                        Calendar start = Calendar.getInstance();
                        Calendar end = Calendar.getInstance();

                        String[] tempstart = mArray.getJSONObject(i).getString("commuter_startdate").split("-");
                        String[] tempend = mArray.getJSONObject(i).getString("commuter_enddate").split("-");

                        // Both dates are pinned to day 1 of their month, so the day of month never
                        // affects the range. The time of day comes from Calendar.getInstance and
                        // is nearly the same for both.
                        start.set(Integer.parseInt(tempstart[0]), Integer.parseInt(tempstart[1]), 1);
                        end.set(Integer.parseInt(tempend[0]), Integer.parseInt(tempend[1]), 1);
                        // Pushing end forward one month makes the end month count as a whole month
                        // in the range.
                        end.add(Calendar.MONTH, 1);

                        long diff = end.getTimeInMillis() - start.getTimeInMillis();
                        long seconds = diff / 1000;
                        long minutes = seconds / 60;
                        long hours = minutes / 60;
                        long days = hours / 24;
                        // This is an approximate month count using integer division by 30 days.
                        // For start "2020-01" and end "2020-03", start is Feb 1 and end is Apr 1
                        // plus one month, so May 1. That is 90 days, giving 3.
                        long months2 = days / 30;

                        fixedtime.range = String.valueOf(months2);
                        fixedtime.account = S.user.userId;

                        // One FixedTime record is stored per list entry, with range in whole
                        // 30-day months.
                        FixedTime.getInstance(MainActivity.this).setData(fixedtime);

                        JSONArray tempArray = mArray.getJSONObject(i).getJSONArray("course_list");
                        // Passing the 1-based month from the string straight to Calendar puts
                        // start one month late, and this step undoes that. For "2020-01",
                        // set(2020, 1, 1) gives February; minus one month gives MONTH 0, which
                        // prints as "2020-01" at the date line.
                        start.add(Calendar.MONTH, -1);
                        for (int j = 0; j < tempArray.length(); j++) {
                            if(tempArray.getJSONObject(j).getString("show").equalsIgnoreCase("y")) {
                            Product.product productV = Product.getInstance(MainActivity.this).getProduct();
                            productV.pid = mArray.getJSONObject(i).getString("Product_id");
                            productV.cid = tempArray.getJSONObject(j).getString("course_id");
                            int temppname = S.printMatches(mArray.getJSONObject(i).getString("productName"));
                            // If printMatches returns 0, the full product name is kept. Otherwise
                            // the name is cut at the index it returns.
                            productV.productname = temppname == 0 ? mArray.getJSONObject(i).getString("productName") : mArray.getJSONObject(i).getString("productName").substring(0, S.printMatches(mArray.getJSONObject(i).getString("productName")));
                            productV.ispdf = mArray.getJSONObject(i).getString("is_book");
                            // The date is the year and month of the current slot, formatted from
                            // the zero-based MONTH plus one.
                            productV.date = String.valueOf(start.get(Calendar.YEAR)) + "-" + S.pad(String.valueOf(start.get(Calendar.MONTH)+1), "0", 2, -1);
                            productV.account = S.user.userId;
                            Product.getInstance(MainActivity.this).setData(productV);
                        }
                            // This advance sits outside the show check, so hidden courses still
                            // use up a month. Course j always maps to start month + j.
                            start.add(Calendar.MONTH, 1);
                    }
                    ((SupportFragment)getTopFragment()).onHiddenChanged(false);
                    goPurchase();
                    }
                }

            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                S.Log(sw.toString());
            }
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });
        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebRequest().makeWebServiceCall(url, 2, hashMap);
        }
    }

}
