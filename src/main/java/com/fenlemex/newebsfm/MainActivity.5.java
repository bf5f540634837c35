package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.pdu.Response;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.yokeyword.fragmentation.SupportActivity;
import org.json.JSONArray;

/**
 * Activity that runs purchase restore and package purchase for the Google Play, ONE store and
 * Galaxy Store paths. It receives Play Billing purchase updates, and it receives the Galaxy Store
 * owned-product result requested in startRestore.
 */
public class MainActivity extends SupportActivity implements  PurchasesUpdatedListener, OnGetOwnedListListener {



    /**
     * Restore work items. A mode "0" entry carries "storeid". A mode "1" entry carries "index",
     * "cid", "pid" and "product_name". The queue is unbounded, so put() does not wait for space.
     */
    BlockingQueue<HashMap<String, String>> queue = new LinkedBlockingQueue<HashMap<String, String>>();
    /**
     * Set to the combined count of store purchases and server orders that a restore run queues.
     */
    private int restoreMaxCount = 0;

    private String developPayload= "";
    private Dialog purchaseAlert = null;

    private TinyDB tinyDB;

    private IapPlugin mPlugin=null;
    private BillingClient billingClient;




    private String AppID = "YOUR_ONESTORE_APP_ID";

    private IapHelper mIapHelper=null;

    /**
     * Replaced with the ONE store product info response on each restore.
     */
    List<Response.Product> productList = new ArrayList<Response.Product>();
    /**
     * Set once, on the first ONE store response, to the number of 200-product batches. A later
     * restore keeps the first value.
     */
    int OneRestoreCount=0;

    private KProgressHUD OneStoreProgress;
    private int restoreCount=0;

    // S.market: 0 = Google Play, 1 = ONE store, 2 = Galaxy Store, 99 = server order list only
    public   void startRestore(final KProgressHUD progress)
    {

        // Restore entry point. The flag is stored and the SKU list and index are reset before any
        // market branch runs, so counts from an earlier run are not carried into this one.
        tinyDB.putBoolean("restore",true);
        restore = new ArrayList<String>();
        restoreIndex = 0;
        int market = S.market;
        if (market != 0) {
            if (market != 1) {
                if (market != 2) {
                    // On this path the restore list was just cleared, so only server orders are
                    // queued, all as mode "1".
                    if (market == 99) {
                        final HashMap<String, String> values = new HashMap<String, String>();
                        values.put("userId", S.user.getUserId());
                        final AsyncTask<Void, Void, String> getUserCourseList = new AsyncTask<Void, Void, String>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();

                            }

                            @Override
                            protected void onPostExecute(String json) {
                                super.onPostExecute(json);
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The spinner is dismissed before parsing, so it also
                                        // closes when the response is null or cannot be parsed.
                                        progress.dismiss();
                                    }
                                });
                                try {

                                    // A null or malformed response throws here. The exception is
                                    // only logged, so no dialog is shown and nothing is queued.
                                    JSONArray jsonArray = new JSONArray(json);

                                    JSONArray restoreArray = new JSONArray();
                                    // An order is kept only when commuterYN equals "n" in any case
                                    // and course_id has at least 3 characters. If any element
                                    // lacks commuterYN or course_id, getString throws and the
                                    // whole restore stops in the catch.
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        if (jsonArray.getJSONObject(i).getString("commuterYN").equalsIgnoreCase("n")) {
                                            if (jsonArray.getJSONObject(i).getString("course_id").length() >= 3)
                                                restoreArray.put(jsonArray.getJSONObject(i));
                                        }

                                    }


                                    S.Log(restore.size() + " / " + restoreArray.length() + " / " + restoreArray.toString());
                                    // With nothing to restore, only a toast is shown. No dialog
                                    // opens and the queue is left as it was.
                                    if ((restore.size() + restoreArray.length()) == 0) {
                                        Toast.makeText(MainActivity.this, "복원할 구매목록이 없습니다.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    progressDialog = new ProgressDialog(MainActivity.this);
                                    progressDialog.setMessage("구매하신 스토어와 계정이 일치한 상품만 복구가능합니다.\n복구 중에는 앱을 종료하실 수 없습니다.");
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    // The bar is indeterminate, but the max still records the
                                    // total number of queued items.
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMax(restore.size() + restoreArray.length());
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    HashMap<String, String> values = new HashMap<String, String>();
                                    restoreMaxCount = restore.size() + restoreArray.length();

                                    // store purchases first (mode 0), then server-side orders (mode 1)
                                    for (int i = 0; i < restore.size() + restoreArray.length(); i++) {

                                        // Indexes below restore.size() map to store SKUs. The
                                        // remaining indexes map into restoreArray at i -
                                        // restore.size(). For example, 2 SKUs and 3 orders give
                                        // i=0,1 as mode "0" and i=2,3,4 as mode "1" with index
                                        // 0,1,2.
                                        if (restore.size() != 0 && i < restore.size()) {

                                            HashMap<String, String> values_google = new HashMap<String, String>();
                                            values_google.put("mode", "0");
                                            values_google.put("storeid", restore.get(i));

                                            queue.put(values_google);
                                        } else {

                                            S.Log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@2 " +
                                                    String.valueOf((i - restore.size())) + " /  " +
                                                    restoreArray.getJSONObject(i - restore.size()).getString("course_id") + " / " +
                                                    restoreArray.getJSONObject(i - restore.size()).getString("product_name"));
                                            HashMap<String, String> values_google = new HashMap<String, String>();
                                            values_google.put("mode", "1");
                                            values_google.put("index", String.valueOf((i - restore.size())));
                                            values_google.put("cid", restoreArray.getJSONObject(i - restore.size()).getString("course_id"));
                                            values_google.put("pid", restoreArray.getJSONObject(i - restore.size()).getString("product_id"));
                                            values_google.put("product_name", restoreArray.getJSONObject(i - restore.size()).getString("product_name"));

                                            queue.put(values_google);
                                        }


                                    }


                                } catch (Exception E) {
                                    final StringWriter stack = new StringWriter();
                                    E.printStackTrace(new PrintWriter(stack));
                                    S.Log(stack.toString());
                                }


                            }

                            @Override
                            protected String doInBackground(Void... params) {

                                // This runs off the main thread. The returned string, possibly
                                // null, goes to onPostExecute.
                                return new WebRequest().makeWebServiceCall(S.getUrl("app_member_order_list"), 2, values);

                            }
                        };
                        getUserCourseList.execute();


                    }
                } else {
                    Date now = new Date();
                    String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(now);

                    // Galaxy Store path. Owned products for every type ("all") are delivered to
                    // this activity through OnGetOwnedListListener.
                    mIapHelper = IapHelper.getInstance(this);
                    mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                    mIapHelper.getOwnedList("all", this);


                    // The spinner closes as soon as the request is sent, before the owned list
                    // arrives.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                        }
                    });

                }
            } else {
                // ONE store path. The product info request runs with ProcessType.BACKGROUND_ONLY.
                mPlugin = IapPlugin.getPlugin(this, "release");
                mPlugin.sendCommandProductInfo(new IapPlugin.AbsRequestCallback() {
                    @Override
                    protected void onResponse(Response response) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                            }
                        });
                        productList = response.result.product;
                        if (OneRestoreCount == 0) {
                            // Float division rounds a partial batch up. For example, 450 products
                            // give ceil(2.25) = 3 and 200 give 1. An empty list gives 0.
                            OneRestoreCount = (int) Math.ceil(productList.size() / 200.0f);
                        }


                        // The batch counter is restarted for every response before testOne() runs.
                        restoreCount = 0;
                        testOne();

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This second HUD is kept in OneStoreProgress so it can be reached
                                // after this callback returns.
                                OneStoreProgress = KProgressHUD.create(MainActivity.this)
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
                    public void onError(String errorCode, String errorMsg, String errorMsgDetail) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                            }
                        });

                    }
                }, ProcessType.BACKGROUND_ONLY, AppID);
            }
        } else {
            // Google Play path. Store SKUs are collected first, then server orders are fetched, so
            // store items always precede server orders in the queue.
            billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
                @Override
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                    S.Log("Restore       .........        1  "+billingResult.getDebugMessage() + " / " + billingResult.getResponseCode());
                    // A null list ends the restore after closing the spinner. An empty list still
                    // goes on to fetch server orders.
                    if (list != null) {
                        S.Log("Restore       .........        3");
                        int c =0;
                        for (Object obj : list) {
                            PurchaseHistoryRecord pr = (PurchaseHistoryRecord) obj;
                            S.Log("ownded  products ...  [ " + c+" / "+list.size()+" ] : " + pr.getOriginalJson() + " / " + pr.getSignature());

                            // Only the first SKU of each history record is kept. Records that hold
                            // several SKUs contribute one entry.
                            restore.add(pr.getSkus().get(0));

                            c+=1;
                        }

                        S.Log("Restore       .........        4");
                        final HashMap<String, String> values = new HashMap<String, String>();
                        values.put("userId", S.user.getUserId());
                        S.Log("Restore       .........        5");
                        final AsyncTask<Void, Void, String> getUserCourseList = new AsyncTask<Void, Void, String>() {

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected void onPostExecute(String json) {
                                super.onPostExecute(json);

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.dismiss();
                                    }
                                });
                                try {

                                    JSONArray jsonArray = new JSONArray(json);

                                    JSONArray restoreArray = new JSONArray();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        if (jsonArray.getJSONObject(i).getString("commuterYN").equalsIgnoreCase("n")) {
                                            if (jsonArray.getJSONObject(i).getString("course_id").length() >= 3)
                                                restoreArray.put(jsonArray.getJSONObject(i));
                                        }


                                    }


                                    S.Log(restore.size() + " / " + restoreArray.length() + " / " + restoreArray.toString());
                                    if ((restore.size() + restoreArray.length()) == 0) {
                                        Toast.makeText(MainActivity.this, "복원할 구매목록이 없습니다.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    progressDialog = new ProgressDialog(MainActivity.this);
                                    progressDialog.setMessage("구매하신 스토어와 계정이 일치한 상품만 복구가능합니다.\n복구 중에는 앱을 종료하실 수 없습니다.");
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMax(restore.size() + restoreArray.length());
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    HashMap<String, String> values = new HashMap<String, String>();
                                    restoreMaxCount = restore.size() + restoreArray.length();

                                    // store purchases first (mode 0), then server-side orders (mode 1)
                                    for (int i = 0; i < restore.size() + restoreArray.length(); i++) {

                                        // This split matches the one above. SKUs come first, and
                                        // orders are read at i - restore.size().
                                        if (restore.size() != 0 && i < restore.size()) {

                                            HashMap<String, String> values_google = new HashMap<String, String>();
                                            values_google.put("mode", "0");
                                            values_google.put("storeid", restore.get(i));

                                            queue.put(values_google);
                                        } else {

                                            S.Log("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@2 " +
                                                    String.valueOf((i - restore.size())) + " /  " +
                                                    restoreArray.getJSONObject(i - restore.size()).getString("course_id") + " / " +
                                                    restoreArray.getJSONObject(i - restore.size()).getString("product_name"));
                                            HashMap<String, String> values_google = new HashMap<String, String>();
                                            values_google.put("mode", "1");
                                            values_google.put("index", String.valueOf((i - restore.size())));
                                            values_google.put("cid", restoreArray.getJSONObject(i - restore.size()).getString("course_id"));
                                            values_google.put("pid", restoreArray.getJSONObject(i - restore.size()).getString("product_id"));
                                            values_google.put("product_name", restoreArray.getJSONObject(i - restore.size()).getString("product_name"));

                                            queue.put(values_google);
                                        }


                                    }


                                } catch (Exception E) {
                                    final StringWriter stack = new StringWriter();
                                    E.printStackTrace(new PrintWriter(stack));
                                    S.Log(stack.toString());
                                }


                            }

                            @Override
                            protected String doInBackground(Void... params) {

                                return new WebRequest().makeWebServiceCall(S.getUrl("app_member_order_list"), 2, values);

                            }
                        };
                        getUserCourseList.execute();
                    } else {

                        S.Log("Restore       .........        2");

                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                            }
                        });
                        return;
                    }

                    S.Log("wwwwwwwwwwww   ?????? "+list.size());

                }
            });

        }

    }

    /**
     * SKUs from the store purchase history for the current restore run. The list is replaced at
     * the start of each run.
     */
    ArrayList<String> restore = new ArrayList<String>();
    private int restoreIndex=0;





    private ProgressDialog progressDialog;
    /**
     * Reset to a new empty list on every confirm click.
     */
    private ArrayList<String> packageUniqueId = new ArrayList<>();


    /**
     * Shows a confirm dialog. On confirm, each element of the course JSON array gets its own
     * insert request tagged with package, SKU and its 1-based position.
     */
    public void startPurchase(final String sku, final String packageid, final String course, final String isBook) {

        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        // Full width with a transparent window background, so only the layout's own content is
        // visible.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        ButtonEB dialogBtOK = (ButtonEB) dialog.findViewById(R.id.dialog_confirm);
        dialogBtOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the course string fails to parse, the exception is only logged and no request
                // is made. An error on one element stops the loop, so the elements after it get no
                // request.
                packageUniqueId = new ArrayList<String>();


                try{


                    JSONArray jsonArray = new JSONArray(course);
                    for(int i=0; i<jsonArray.length(); i++)
                    {

                        final HashMap<String, String> values = new HashMap<String, String>();
                        S.Log("SAVE PACKAGE AAAAAAAAAAAAAAAAAA " + jsonArray.getJSONObject(i).getString("course_id") );
                        values.put("userIdx", S.user.getUserIdx());
                        values.put("userId", S.user.getUserId());

                        values.put("course_id", jsonArray.getJSONObject(i).getString("course_id"));
                        values.put("product_id", jsonArray.getJSONObject(i).getString("product_id"));

                        // The name is cut to the first n characters, where n is the value
                        // printMatches returns. A value of 0 keeps the whole name. A value larger
                        // than the name length makes substring throw, which ends the loop.
                        values.put("product_name", S.printMatches(jsonArray.getJSONObject(i).getString("course_nm"))==0?jsonArray.getJSONObject(i).getString("course_nm"):jsonArray.getJSONObject(i).getString("course_nm").substring(0,S.printMatches(jsonArray.getJSONObject(i).getString("course_nm"))) );
                        values.put("market_id", sku);
                        values.put("product_market", S.marketText());

                        values.put("commuter_YN", "N");

                        values.put("is_book", isBook);
                        values.put("is_package", "Y");

                        values.put("package_id", packageid);


                        // A market value other than 0, 1 or 2 matches no case, so nothing is sent
                        // for that element.
                        switch(S.market)
                        {
                            case 0:
                                // This is the same for every element. For example, packageid "12"
                                // and sku "abc" give "package_12_abc".
                                developPayload = "package_"+packageid+"_"+sku;
                                // The position arguments are 1-based. For 3 courses the calls get
                                // (1,3), (2,3) and (3,3).
                                new preInsertPackageTask(values, sku, packageid, i+1, jsonArray.length()).execute();

                                break;
                            case 1:

                                mPlugin = IapPlugin.getPlugin(MainActivity.this, "release");
                                // Copied into a final local so the async callback reads this
                                // element and not a later loop value.
                                final int index = i;
                                // The purchase history is queried once per course element, for the
                                // same SKU each time.
                                mPlugin.sendCommandPurchaseHistory(new IapPlugin.AbsRequestCallback() {
                                    @Override
                                    protected void onResponse(Response response) {
                                        // Only result code "0000" is handled. The insert depends
                                        // on the status code of the first returned product.
                                        if("0000".equalsIgnoreCase(response.result.code))
                                        {
                                            S.Log(" ONE STORE .... "+response.result.product.size()+" / "+response.result.product.get(0).status.code+" / "+sku);

                                            if ("PH00".equals(response.result.product.get(0).status.code)) {
                                                final String packageid_ = packageid;


                                                // This map is rebuilt from the element at index and
                                                // has no package_id entry. The package id still
                                                // reaches the task as a constructor argument,
                                                // together with the extra true flag.
                                                final HashMap<String, String> values = new HashMap<String, String>();
                                                try{

                                                    values.put("userIdx", S.user.getUserIdx());
                                                    values.put("userId", S.user.getUserId());

                                                    values.put("course_id", jsonArray.getJSONObject(index).getString("course_id"));
                                                    values.put("product_id", jsonArray.getJSONObject(index).getString("product_id"));

                                                    values.put("product_name", S.printMatches(jsonArray.getJSONObject(index).getString("course_nm"))==0?jsonArray.getJSONObject(index).getString("course_nm"):jsonArray.getJSONObject(index).getString("course_nm").substring(0,S.printMatches(jsonArray.getJSONObject(index).getString("course_nm"))) );
                                                    values.put("market_id", sku);
                                                    values.put("product_market", S.marketText());

                                                    values.put("commuter_YN", "N");

                                                    values.put("is_book", isBook);
                                                    values.put("is_package", "Y");


                                                    new preInsertPackageTask(values, sku, packageid, index+1, jsonArray.length(), true).execute();
                                                }
                                                catch (Exception E)
                                                {
                                                    final StringWriter stack = new StringWriter();
                                                    E.printStackTrace(new PrintWriter(stack));
                                                    S.Log(stack.toString());
                                                }






                                            } else if ("PH01".equals(response.result.product.get(0).status.code)) {
                                                // This branch reuses the map built in the loop for
                                                // this element, including package_id.
                                                new preInsertPackageTask(values, sku, packageid, index+1, jsonArray.length()).execute();


                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(String s, String s1, String s2) {

                                    }


                                }, ProcessType.BACKGROUND_ONLY, AppID, sku);
                                break;
                            case 2:
                                developPayload = "package_"+packageid+"_"+sku;
                                new preInsertPackageTask(values, sku, packageid, i+1, jsonArray.length()).execute();

                                break;
                        }


                    }

                }
                catch (Exception E)
                {
                    final StringWriter stack = new StringWriter();
                    E.printStackTrace(new PrintWriter(stack));
                    S.Log(stack.toString());
                }

            }
        });
        ButtonEB dialogBtCancel = (ButtonEB) dialog.findViewById(R.id.dialog_cancel);
        dialogBtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        // Kept so the dialog can be reached after this method returns. The confirm button does not
        // dismiss the dialog here.
        purchaseAlert = dialog;


    }



}
