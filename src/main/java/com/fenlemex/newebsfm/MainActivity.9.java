package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.os.AsyncTask;
import android.widget.Toast;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import me.yokeyword.fragmentation.SupportActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SupportActivity implements PurchasesUpdatedListener, OnGetOwnedListListener {


    private BillingClient billingClient;
    private String developPayload = "";
    private Dialog purchaseAlert = null;    // alert dialog for ONE Store purchase
    private IapPlugin mPlugin = null;

    private String AppID = "YOUR_ONESTORE_APP_ID";

    private IapHelper mIapHelper = null;
    private static MainActivity instance = null;

    // register an order on the server before starting a store purchase
    private class preInsertTask extends AsyncTask<Void, Void, String> {
        private KProgressHUD progress;
        public HashMap<String, String> hashMap = new HashMap<>();
        private String sku, pid, cid, date, lectureName;
        private boolean isBook = false;
        private boolean onestore = false;

        public preInsertTask(HashMap<String, String> hashMap, String sku, String pid, String cid, String lectureName, String date, boolean isBook) {
            this.hashMap = hashMap;
            this.sku = sku;
            this.pid = pid;
            this.cid = cid;
            this.lectureName = lectureName;
            this.date = date;
            this.isBook = isBook;
        }

        public preInsertTask(HashMap<String, String> hashMap, String sku, String pid, String cid, String lectureName, String date, boolean isBook, boolean onestore) {
            this.hashMap = hashMap;
            this.sku = sku;
            this.pid = pid;
            this.cid = cid;
            this.lectureName = lectureName;
            this.date = date;
            this.isBook = isBook;
            this.onestore = onestore;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = KProgressHUD.create(getMainActivity())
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });
            try {
                JSONObject obj = new JSONObject(s);

                if (obj.getString("status").equalsIgnoreCase("success")) {
                    if (S.market == 0) {
                        developPayload += "_";
                        developPayload += obj.getString("uniqueId");

                        List<String> skuList = new ArrayList<>();
                        skuList.add(sku);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {
                                        S.Log("onSkuDetailsResponse ........... " + billingResult.getDebugMessage() + " / " + billingResult.getResponseCode());
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();
                                        billingClient.launchBillingFlow(MainActivity.this, flowParams);
                                    }
                                });

                    } else if (S.market == 1) {
                        try {
                            if (onestore) {
                                HashMap<String, String> hh = new HashMap<>();
                                hh.put("userIdx", S.user.getUserIdx());
                                hh.put("userId", S.user.getUserId());
                                hh.put("commuter_YN", "N");
                                hh.put("uniqueId", obj.getString("uniqueId"));
                                hh.put("status_flag", "R");

                                new preFailedTask(hh).execute();
                                return;
                            }
                            PaymentParams purchasePaymentParams = new PaymentParams.Builder(AppID, sku)
                                    .build();

                            mPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {
                                @Override
                                public void onResponse(IapResponse response) {
                                    if (response != null && response.getContentLength() > 0) {
                                        Response payResponse = ConverterFactory.getConverter().fromJson(response.getContentToString());

                                        if (payResponse == null) return;

                                        if (purchaseAlert != null) {
                                            purchaseAlert.dismiss();
                                        }
                                        if (payResponse.result.code.equals("3111") || payResponse.result.message.contains("이미 보유")) {
                                            try {
                                                JSONObject objj = new JSONObject(response.getContentToString());
                                                S.Log(objj.toString());

                                                if (objj.getJSONObject("result").getString("code").equals("0000")) {

                                                    String pack = "lesson_" + pid + "_" + cid + "_" + lectureName + "_" + date + "_" + (isBook ? "y" : "n");

                                                    HashMap<String, String> hh = new HashMap<>();
                                                    hh.put("courseID", pack.split("_")[2]);
                                                    getLectureList list = new getLectureList(
                                                            S.getUrl("lesson_list"),
                                                            hh,
                                                            pack.split("_")[1],
                                                            pack.split("_")[2],
                                                            pack.split("_")[3],
                                                            false);
                                                    list.execute();

                                                    String start = pack.split("_")[4];
                                                    Calendar startDate = Calendar.getInstance();
                                                    Calendar endDate = Calendar.getInstance();
                                                    startDate.set(2018, 10, 1); // 2018-11-1
                                                    startDate.add(Calendar.DAY_OF_YEAR, -1);
                                                    endDate.set(Integer.parseInt(start.split("-")[0])
                                                            , Integer.parseInt(start.split("-")[1]), 1);

                                                    S.Log(startDate.getTime().toString() + " / " + endDate.getTime().toString() + " / " +
                                                            startDate.after(endDate) + " / " + startDate.before(endDate));

                                                    startDate.before(endDate);

                                                    Toast.makeText(MainActivity.this, "이미 구매한 상품입니다.", Toast.LENGTH_SHORT).show();

                                                    hh = new HashMap<>();
                                                    hh.put("userIdx", S.user.getUserIdx());
                                                    hh.put("userId", S.user.getUserId());
                                                    hh.put("commuter_YN", "N");
                                                    hh.put("uniqueId", obj.getString("uniqueId"));
                                                    hh.put("status_flag", "R");
                                                    new preFailedTask(hh).execute();
                                                }
                                            } catch (JSONException e) {
                                                StringWriter errors = new StringWriter();
                                                e.printStackTrace(new PrintWriter(errors));
                                                S.Log(errors.toString());
                                            }
                                        } else if (payResponse.result.code.equals("9100")) {
                                            try {
                                                HashMap<String, String> hh = new HashMap<>();
                                                hh.put("userIdx", S.user.getUserIdx());
                                                hh.put("userId", S.user.getUserId());
                                                hh.put("commuter_YN", "N");
                                                hh.put("uniqueId", obj.getString("uniqueId"));
                                                hh.put("status_flag", "C");
                                                new preFailedTask(hh).execute();
                                            } catch (Exception e) {
                                                StringWriter errors = new StringWriter();
                                                e.printStackTrace(new PrintWriter(errors));
                                                S.Log(errors.toString());
                                            }
                                            Toast.makeText(MainActivity.this, "상품 결제가 취소되었습니다.", Toast.LENGTH_SHORT).show();
                                        } else if (payResponse.result.code.equals("0000")) {
                                            try {
                                                JSONObject objj = new JSONObject(response.getContentToString());
                                                S.Log(objj.toString());

                                                if (objj.getJSONObject("result").getString("code").equals("0000")) {
                                                    String pack = "lesson_" + pid + "_" + cid + "_" + lectureName + "_" + date + "_" + (isBook ? "y" : "n");

                                                    HashMap<String, String> hh = new HashMap<>();
                                                    hh.put("courseID", pack.split("_")[2]);
                                                    getLectureList list = new getLectureList(
                                                            S.getUrl("lesson_list"),
                                                            hh,
                                                            pack.split("_")[1],
                                                            pack.split("_")[2],
                                                            pack.split("_")[3],
                                                            false);
                                                    list.execute();

                                                    hh = new HashMap<>();
                                                    hh.put("userIdx", S.user.getUserIdx());
                                                    hh.put("userId", S.user.getUserId());
                                                    hh.put("course_id", pack.split("_")[2]);
                                                    hh.put("product_id", pack.split("_")[1]);
                                                    hh.put("product_name", pack.split("_")[3]);
                                                    hh.put("market_id", sku);
                                                    hh.put("product_market", S.marketText());
                                                    hh.put("order_id", payResponse.result.txid);
                                                    hh.put("commuter_YN", "N");
                                                    hh.put("is_book", pack.split("_")[5]);
                                                    hh.put("uniqueId", obj.getString("uniqueId"));
                                                    S.Log("app_member_order_result  - [  normal item purchase : ONEStore ] " + pack.split("_")[5]);
                                                    new inputOrder(S.getUrl("app_member_order_result"), hh).execute();

                                                    String start = pack.split("_")[4];
                                                    Calendar startDate = Calendar.getInstance();
                                                    Calendar endDate = Calendar.getInstance();
                                                    startDate.set(2018, 10, 1); // 2018-11-1
                                                    startDate.add(Calendar.DAY_OF_YEAR, -1);
                                                    endDate.set(Integer.parseInt(start.split("-")[0])
                                                            , Integer.parseInt(start.split("-")[1]), 1);

                                                    S.Log(startDate.getTime().toString() + " / " + endDate.getTime().toString() + " / " +
                                                            startDate.after(endDate) + " / " + startDate.before(endDate));

                                                    startDate.before(endDate);

                                                    Toast.makeText(MainActivity.this, "구매가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                StringWriter errors = new StringWriter();
                                                e.printStackTrace(new PrintWriter(errors));
                                                S.Log(errors.toString());
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onError(String failCode, String failMessage, String action) {

                                }
                            }, purchasePaymentParams);


                        } catch (Exception e) {
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            S.Log(errors.toString());
                        }
                    } else if (S.market == 2) {     // for Samsung
                        developPayload += "_";
                        developPayload += obj.getString("uniqueId");
                        mIapHelper = IapHelper.getInstance(MainActivity.this);
                        mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                        mIapHelper.startPayment(sku, "YOUR_SAMSUNG_ITEM_GROUP_ID", false, payListener);
                    }

                } else {

                    Toast.makeText(MainActivity.this, "상품 결제준비중 문제가 발생하였습니다.\n다시 시도해주세요", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebRequest().makeWebServiceCall(S.getUrl("app_member_order_insert_new"), 2, this.hashMap);
        }

        final MainActivity getMainActivity() {
            return MainActivity.this;
        }

    }

    // register an mp3 order on the server before starting a store purchase
    private class preMp3Task extends AsyncTask<Void, Void, String> {
        private KProgressHUD progress;
        public HashMap<String, String> hashMap = new HashMap<>();
        public String sku;

        public preMp3Task(HashMap<String, String> hashMap, String sku) {
            this.hashMap = hashMap;
            this.sku = sku;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress = KProgressHUD.create(getMainActivity())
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
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });
            try {
                JSONObject obj = new JSONObject(s);

                developPayload += "_";
                developPayload += obj.getString("order_history_mp3_idx");

                if (obj.getString("status").equalsIgnoreCase("success")) {
                    if (S.market == 0) {
                        S.Log("start google purchase sku = " + sku);
                        List<String> skuList = new ArrayList<>();
                        skuList.add(sku);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                                     List<SkuDetails> skuDetailsList) {
                                        S.Log("onSkuDetailsResponse ........... " + billingResult.getDebugMessage() + " / " + billingResult.getResponseCode());
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                .setSkuDetails(skuDetailsList.get(0))
                                                .build();
                                        billingClient.launchBillingFlow(MainActivity.this, flowParams);
                                    }
                                });
                    } else if (S.market == 1) {
                        try {
                            PaymentParams purchasePaymentParams = new PaymentParams.Builder(AppID, sku)
                                    .build();

                            mPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {
                                @Override
                                public void onResponse(IapResponse response) {
                                    if (response != null && response.getContentLength() > 0) {
                                        Response payResponse = ConverterFactory.getConverter().fromJson(response.getContentToString());

                                        if (payResponse == null) return;

                                        if (purchaseAlert != null) {
                                            purchaseAlert.dismiss();
                                        }
                                        hashMap = new HashMap<>();
                                        if (payResponse.result.code.equals("3111") || payResponse.result.message.contains("이미 보유")) {
                                            try {
                                                JSONObject obj = new JSONObject(response.getContentToString());
                                                S.Log(obj.toString());

                                                if (obj.getJSONObject("result").getString("code").equals("0000")) {
                                                    Toast.makeText(MainActivity.this, "이미 구매한 상품입니다.", Toast.LENGTH_SHORT).show();
                                                    hashMap.put("order_history_mp3_idx", developPayload.split("_")[5]);
                                                    hashMap.put("userid", S.user.getUserId());
                                                    hashMap.put("order_flag", "r");
                                                    preFailedTaskM m = new preFailedTaskM(hashMap);
                                                    m.execute();
                                                }
                                            } catch (JSONException e) {
                                                StringWriter errors = new StringWriter();
                                                e.printStackTrace(new PrintWriter(errors));
                                                S.Log(errors.toString());
                                            }
                                        } else if (payResponse.result.code.equals("9100")) {
                                            try {

                                                hashMap.put("order_history_mp3_idx", developPayload.split("_")[5]);
                                                hashMap.put("userid", S.user.getUserId());
                                                hashMap.put("order_flag", "c");
                                                preFailedTaskM failedTask = new preFailedTaskM(hashMap);
                                                failedTask.execute();
                                            } catch (Exception e) {
                                                StringWriter errors = new StringWriter();
                                                e.printStackTrace(new PrintWriter(errors));
                                                S.Log(errors.toString());
                                            }
                                            Toast.makeText(MainActivity.this, "상품 결제가 취소되었습니다.", Toast.LENGTH_SHORT).show();
                                        } else if (payResponse.result.code.equals("0000")) {
                                            try {
                                                JSONObject obj = new JSONObject(response.getContentToString());
                                                S.Log(obj.toString());

                                                if (obj.getJSONObject("result").getString("code").equals("0000")) {
                                                    Toast.makeText(MainActivity.this, "구매가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                                                }
                                                hashMap.put("order_history_mp3_idx", developPayload.split("_")[5]);
                                                hashMap.put("userid", S.user.getUserId());
                                                hashMap.put("order_id", payResponse.result.txid);
                                                hashMap.put("order_flag", "y");
                                                inputOrder inorder = new inputOrder(S.getUrl("change_order_mp3"), hashMap, true);
                                                inorder.execute();

                                            } catch (Exception e) {
                                                StringWriter errors = new StringWriter();
                                                e.printStackTrace(new PrintWriter(errors));
                                                S.Log(errors.toString());
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onError(String failCode, String failMessage, String action) {

                                }
                            }, purchasePaymentParams);


                        } catch (Exception e) {
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            S.Log(errors.toString());
                        }
                    } else if (S.market == 2) {
                        mIapHelper = IapHelper.getInstance(MainActivity.this);
                        mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                        mIapHelper.startPayment(sku, "YOUR_SAMSUNG_ITEM_GROUP_ID", false, payListener);
                    }
                } else {
                    Toast.makeText(MainActivity.this, "상품 결제준비중 문제가 발생하였습니다.\n다시 시도해주세요", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());
            }


        }

        @Override
        protected String doInBackground(Void... params) {
            return new WebRequest().makeWebServiceCall(S.getUrl("insert_order_mp3"), 2, this.hashMap);
        }

        final MainActivity getMainActivity() {
            return MainActivity.this;
        }

    }

}
