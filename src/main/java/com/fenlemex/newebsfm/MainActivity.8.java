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
import com.fenlemex.newebsfm.database.FixedTime;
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
import java.util.HashMap;
import java.util.List;

import me.yokeyword.fragmentation.SupportActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SupportActivity implements PurchasesUpdatedListener, OnGetOwnedListListener {
    private BillingClient billingClient;

    private String developPayload = "";

    private KProgressHUD PackageProgress;

    private Dialog purchaseAlert = null;

    private IapPlugin mPlugin = null;

    private String AppID = "YOUR_ONESTORE_APP_ID";

    private IapHelper mIapHelper = null;

    private ArrayList<String> packageUniqueId = new ArrayList<>();

    // Registers a subscription order on the server, then starts the purchase flow of the store selected by S.market.
    private class preInsertSubscribeTask extends AsyncTask<Void, Void, String> {
        private String sku;
        private String pid;
        private String startDate;
        private String pdf;
        private String range;
        private String lectureName;
        private KProgressHUD progress;
        public HashMap<String, String> hashMap = new HashMap<>();

        public preInsertSubscribeTask(HashMap<String, String> hashMap, String sku, String pid, String range, String startDate, String pdf, String lectureName) {
            this.hashMap = hashMap;
            this.sku = sku;
            this.pid = pid;
            this.range = range;
            this.startDate = startDate;
            this.pdf = pdf;
            this.lectureName = lectureName;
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
        protected String doInBackground(Void... voids) {
            return new WebRequest().makeWebServiceCall(S.getUrl("app_member_order_insert_new"), 2, hashMap);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });
            try {
                JSONObject res = new JSONObject(s);
                if (res.getString("status").equalsIgnoreCase("success")) {
                    if (S.market == 0) {
                        developPayload = developPayload + "_";
                        developPayload = developPayload + res.getString("uniqueId");
                        List<String> skuList = new ArrayList<>();
                        skuList.add(sku);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(final BillingResult billingResult, List<SkuDetails> list) {
                                S.Log("onSkuDetailsResponse ........... " + billingResult.getDebugMessage() + " / " + billingResult.getResponseCode());
                                if (list == null || list.isEmpty()) {
                                    return;
                                }
                                SkuDetails skuDetails = list.get(0);
                                BillingFlowParams billingFlowParams;
                                billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId("subscribe_" + pid + "_" + range + "_" + startDate + "_" + pdf + "_" + lectureName).build();
                                billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                            }
                        });
                    } else if (S.market == 1) {
                        final PaymentParams paymentParams;
                        paymentParams = new PaymentParams.Builder(AppID, sku).build();
                        mPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {

                            @Override
                            public void onResponse(IapResponse response) {
                                if (response == null || response.getContentLength() <= 0) {
                                    return;
                                }

                                String msg = response.getContentToString();
                                Response resp = ConverterFactory.getConverter().fromJson(msg);

                                if (resp == null) {
                                    return;
                                }

                                if (purchaseAlert != null)
                                    purchaseAlert.dismiss();
                                // Codes other than an already owned item: handle cancel, stop on any failure
                                if(!resp.result.code.equals("3111") &&
                                        !(resp.result.code.equals("9999") && resp.result.message.contains("이미 보유"))){
                                    if(resp.result.code.equals("9100")) {
                                        try {
                                            HashMap<String, String> hashMap = new HashMap<String, String>();
                                            hashMap.put("userIdx", S.user.getUserIdx());
                                            hashMap.put("userId", S.user.getUserId());
                                            hashMap.put("commuter_YN", "Y");
                                            hashMap.put("uniqueId", res.getString("uniqueId"));
                                            hashMap.put("status_flag", "C");
                                            new preFailedTask(hashMap).execute();

                                        } catch (Exception e) {
                                            StringWriter errors = new StringWriter();
                                            e.printStackTrace(new PrintWriter(errors));
                                            S.Log(errors.toString());
                                        }
                                        Toast.makeText(MainActivity.this, "상품 결제가 취소되었습니다.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    else if(!resp.result.code.equals("0000")) {
                                        return;
                                    }
                                }

                                try {
                                    JSONObject object = new JSONObject(response.getContentToString());
                                    S.Log(object.toString());
                                    if (object.getJSONObject("result").getString("code").equals("0000")) {
                                        HashMap<String, String> hashMap = new HashMap<String, String>();

                                        {
                                            String sid = "subscribe_" + pid + "_" + range + "_" + startDate + "_" + pdf + "_" + lectureName;
                                            FixedTime fixedTime = FixedTime.getInstance(MainActivity.this);
                                            FixedTime.Fixed fixed = fixedTime.getFixed();
                                            fixed.pid = sid.split("_")[1];
                                            fixed.startDate = sid.split("_")[3];
                                            fixed.range = sid.split("_")[2];
                                            fixed.account = S.user.userId;
                                            fixedTime.setData(fixed);

                                            hashMap = new HashMap<String, String>();
                                            hashMap.put("userIdx", S.user.getUserIdx());
                                            hashMap.put("userId", S.user.getUserId());
                                            hashMap.put("course_id", "");
                                            hashMap.put("product_id", sid.split("_")[1]);
                                            hashMap.put("market_id", sku);
                                            hashMap.put("product_market", S.marketText());
                                            hashMap.put("order_id", resp.result.txid);
                                            hashMap.put("commuter_range", sid.split("_")[2]);
                                            hashMap.put("lecture_start_date", sid.split("_")[3]);
                                            hashMap.put("is_book", sid.split("_")[4]);
                                            hashMap.put("commuter_YN", "Y");
                                            hashMap.put("product_name", sid.split("_")[5]);
                                            hashMap.put("uniqueId", res.getString("uniqueId"));

                                            S.Log("app_member_order_insert 66666666666 " + sid.split("_")[4]);

                                            inputOrder input = new inputOrder(S.getUrl("app_member_order_result"), hashMap);
                                            input.execute();
                                        }

                                        if (S.user != null) {
                                            String url = S.getUrl("commuter_order_list");
                                            HashMap<String, String> hashMap1 = new HashMap<String, String>();
                                            hashMap1.put("userId", S.user.getUserId());
                                            new getSubscribeTask(url, hashMap1).execute();
                                        }

                                        Toast.makeText(MainActivity.this, "구매가 완료되었습니다.", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    S.Log(errors.toString());
                                }

                            }

                            @Override
                            public void onError(String code, String scope, String msg) {

                            }
                        }, paymentParams);
                    } else if(S.market == 2) {
                        developPayload = developPayload + "_";
                        developPayload = developPayload + res.getString("uniqueId");
                        mIapHelper = IapHelper.getInstance(MainActivity.this);
                        mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                        mIapHelper.startPayment(sku, "YOUR_SAMSUNG_IAP_PARAM", false, payListener);
                    }
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());
            }
        }
    }

    // Registers one order of a package on the server; after the last one, starts the purchase flow of the store selected by S.market.
    private class preInsertPackageTask extends AsyncTask<Void, Void, String> {
        private String sku;
        private String packageId;
        private int count;
        private int max;
        private boolean onestore = false;
        public HashMap<String, String> hashMap = new HashMap<>();

        public preInsertPackageTask(HashMap<String, String> hashMap, String sku, String packageId, int count, int max, boolean onestore) {
            this.hashMap = hashMap;
            this.sku = sku;
            this.packageId = packageId;
            this.count = count;
            this.max = max;
            this.onestore = onestore;
        }

        public preInsertPackageTask(HashMap<String, String> hashMap, String sku, String packageId, int count, int max) {
            this.hashMap = hashMap;
            this.sku = sku;
            this.packageId = packageId;
            this.count = count;
            this.max = max;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (PackageProgress == null || !PackageProgress.isShowing()) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PackageProgress = KProgressHUD.create(MainActivity.this)
                                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                                .setLabel("Please wait")
                                .setCancellable(false)
                                .setAnimationSpeed(2)
                                .setDimAmount(0.5f)
                                .show();
                    }
                });
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            return new WebRequest().makeWebServiceCall(S.getUrl("app_member_order_insert_new"), 2, hashMap);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            try {
                JSONObject res = new JSONObject(s);
                if (res.getString("status").equalsIgnoreCase("success")) {
                    packageUniqueId.add(res.getString("uniqueId"));

                    if (max > count) {
                        return;
                    }
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PackageProgress.dismiss();
                        }
                    });


                    if (S.market == 0) {
                        developPayload = developPayload + "_";
                        developPayload = developPayload + packageUniqueId.get(count - 1);
                        S.Log("fffffffffffffffffffff unique id .. " + packageUniqueId.get(count - 1) + " / " + packageUniqueId.size() + " / " + count);

                        List<String> skuList = new ArrayList<>();
                        skuList.add(sku);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(final BillingResult billingResult, List<SkuDetails> list) {
                                S.Log("onSkuDetailsResponse ........... " + billingResult.getDebugMessage() + " / " + billingResult.getResponseCode());
                                if (list == null || list.isEmpty()) {
                                    return;
                                }
                                SkuDetails skuDetails = list.get(0);

                                BillingFlowParams billingFlowParams;

                                billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId("package_" + packageId).build();
                                billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                            }
                        });
                    } else if (S.market == 1) { // onestore
                        if(onestore){
                            String sid = "package_" + packageId;
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("package_id", sid.split("_")[1]);
                            new getPackageInfo(S.getUrl("package_info"), hashMap, sku, null, sid.split("_")[1]).execute();

                            Toast.makeText(MainActivity.this, "이미 구매한 상품입니다.", Toast.LENGTH_SHORT).show();
                            if (purchaseAlert != null && purchaseAlert.isShowing()) {
                                purchaseAlert.dismiss();
                            }
                            return;
                        }

                        final PaymentParams paymentParams;
                        paymentParams = new PaymentParams.Builder(AppID, sku).build();
                        mPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {

                            @Override
                            public void onResponse(IapResponse response) {
                                if (response == null || response.getContentLength() <= 0) {
                                    return;
                                }

                                String msg = response.getContentToString();
                                Response resp = ConverterFactory.getConverter().fromJson(msg);

                                if (resp == null) {
                                    return;
                                }

                                if (purchaseAlert != null)
                                    purchaseAlert.dismiss();

                                if(resp.result.code.equals("3111") ||
                                        resp.result.message.contains("이미 보유")){
                                    S.Log("#############   WARNING!!!!  RePurchase ITEM   #################");

                                    try {
                                        JSONObject res = new JSONObject(response.getContentToString());
                                        S.Log(res.toString());
                                        if (res.getJSONObject("result").getString("code").equals("0000")) {
                                            HashMap<String, String> hashMap = new HashMap<String, String>();

                                            String sid = "package_" + packageId;
                                            hashMap.put("package_id", sid.split("_")[1]);
                                            new getPackageInfo(S.getUrl("package_info"), hashMap, sku, null, sid.split("_")[1]).execute();

                                            if (purchaseAlert != null) {
                                                purchaseAlert.dismiss();
                                            }

                                            Toast.makeText(MainActivity.this, "이미 구매한 상품입니다.", Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        StringWriter errors = new StringWriter();
                                        e.printStackTrace(new PrintWriter(errors));
                                        S.Log(errors.toString());
                                    }
                                    return;
                                }
                                else{
                                    if(resp.result.code.equals("9100")) {
                                        {
                                            HashMap<String, String> hashMap = new HashMap<String, String>();

                                            for (int i = 0; i < packageUniqueId.size(); i++) {
                                                hashMap = new HashMap<String, String>();
                                                hashMap.put("userIdx", S.user.getUserIdx());
                                                hashMap.put("userId", S.user.getUserId());
                                                hashMap.put("commuter_YN", "N");
                                                hashMap.put("uniqueId", packageUniqueId.get(i));
                                                hashMap.put("status_flag", "C");
                                                new preFailedTask(hashMap).execute();
                                            }
                                        }
                                        Toast.makeText(MainActivity.this, "상품 결제가 취소되었습니다.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    else if(!resp.result.code.equals("0000")) {
                                        return;
                                    }
                                    try {
                                        JSONObject res = new JSONObject(response.getContentToString());
                                        S.Log(res.toString());
                                        if (res.getJSONObject("result").getString("code").equals("0000")) {
                                            HashMap<String, String> hashMap = new HashMap<String, String>();


                                            String sid = "package_" + packageId;
                                            hashMap.put("package_id", sid.split("_")[1]);
                                            new getPackageInfo(S.getUrl("package_info"), hashMap, sku, resp.result.txid, sid.split("_")[1]).execute();

                                            Toast.makeText(MainActivity.this, "구매가 완료되었습니다.", Toast.LENGTH_SHORT).show();

                                        }
                                    } catch (JSONException e) {
                                        StringWriter errors = new StringWriter();
                                        e.printStackTrace(new PrintWriter(errors));
                                        S.Log(errors.toString());
                                    }
                                }
                            }

                            @Override
                            public void onError(String code, String scope, String msg) {

                            }
                        }, paymentParams);
                    } else if (S.market == 2) {
                        developPayload = developPayload + "_";
                        developPayload = developPayload + packageUniqueId.get(count - 1);
                        mIapHelper = IapHelper.getInstance(MainActivity.this);
                        mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                        mIapHelper.startPayment(sku, "YOUR_SAMSUNG_IAP_PARAM", false, payListener);
                    }

                } else {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PackageProgress.dismiss();
                        }
                    });
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PackageProgress.dismiss();
                    }
                });
            }
        }
    }
}
