package com.fenlemex.newebsfm;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.Product;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends SupportActivity implements PurchasesUpdatedListener, OnGetOwnedListListener {
    private KProgressHUD              OneStoreProgress;
    private KProgressHUD failedProgress;
    private ProgressDialog            progressDialog;

    // error 주문 복구 처리
    private class preFailedTaskM extends AsyncTask<Void, Void, String> {
        private KProgressHUD progress;
        private HashMap<String, String> hashMap = new HashMap<>();

        public preFailedTaskM(HashMap<String, String> hashMap) {
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // failedProgress is shared by preFailedTask and preFailedTaskM. A new HUD is created
            // only when none is showing, so tasks that overlap share one HUD, and the first one to
            // finish dismisses it.
            if(failedProgress == null || !failedProgress.isShowing())
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        failedProgress = KProgressHUD.create(MainActivity.this)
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

            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    failedProgress.dismiss();
                }
            });

            try{
                // If no Purchase fragment is found, the exception this causes is only logged and
                // the mp3 list is not refreshed.
                com.fenlemex.newebsfm.fragments.Purchase purFrag = findFragment(com.fenlemex.newebsfm.fragments.Purchase.class);
                purFrag.refreshMp3();
            }catch (Exception e){
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());
            }

        }

        @Override
        protected String doInBackground(Void... params) {
            WebRequest webreq = new WebRequest();

            // Making a request to url and getting response
            String jsonStr = webreq.makeWebServiceCall(S.getUrl("change_order_mp3"), 2, hashMap);

            return jsonStr;
        }
    }

    // error 주문 처리
    private class preFailedTask extends AsyncTask<Void, Void, String> {
        private KProgressHUD progress;
        private HashMap<String, String> hashMap = new HashMap<>();

        public preFailedTask(HashMap<String, String> hashMap) {
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(failedProgress == null || !failedProgress.isShowing())
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        failedProgress = KProgressHUD.create(MainActivity.this)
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

            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    failedProgress.dismiss();
                }
            });
        }

        @Override
        protected String doInBackground(Void... params) {
            WebRequest webreq = new WebRequest();

            // Making a request to url and getting response
            String jsonStr = webreq.makeWebServiceCall(S.getUrl("app_member_order_fail"), 2, hashMap);

            return jsonStr;
        }
    }

    /**
     * Unbounded, so put() in the restore handler never blocks the UI thread. Only Consumer takes
     * items from it.
     */
    BlockingQueue<HashMap<String, String>> queue = new LinkedBlockingQueue<>();

    /**
     * Total number of items queued for the current restore, set by the restore handler.
     */
    private int restoreMaxCount = 0;

    int OneRestoreCount = 0;
    private int restoreCount = 0;
    /**
     * Number of restoreTask results received. It is compared with restoreMaxCount and fed to the
     * progress bar.
     */
    private int restoreIndex = 0;

    /**
     * Store ids to restore. Each one becomes a mode "0" queue item that is checked against the
     * inapp_find URL.
     */
    ArrayList<String> restore = new ArrayList<>();

    // 스토어 복구처리 resp
    private class restoreTask extends AsyncTask<Void, Void, String> {
        HashMap<String, String> hashMap = new HashMap<>();
        boolean done = false;
        String url;

        restoreTask(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Counted before parsing, so a response that fails to parse still moves the progress
            // bar and counts toward restoreMaxCount.
            restoreIndex++;

            try {
                JSONObject jsonObject = new JSONObject(s);

                S.Log("&&&&&&&&&&&&&&&&& " + jsonObject.toString());
                // 구입리스트
                if (jsonObject.has("course_view")) {
                    JSONArray course_array = jsonObject.getJSONArray("course_view");
                    for (int i = 0; i < course_array.length(); i++) {
                        // A fresh product is taken from the Product singleton for each entry and
                        // stored with setData. The account is always the current user id, not a
                        // value from the response.
                        Product.product product = Product.getInstance(MainActivity.this).getProduct();
                        product.pid = course_array.getJSONObject(i).getString("Product_id");
                        product.cid = course_array.getJSONObject(i).getString("Course_id");
                        // A non-zero result from S.printMatches is used as the cut position for
                        // the product name; zero keeps the whole name.
                        product.productname = S.printMatches(course_array.getJSONObject(i).getString("Product_name")) == 0 ?
                                course_array.getJSONObject(i).getString("Product_name") :
                                course_array.getJSONObject(i).getString("Product_name").substring(0, S.printMatches(course_array.getJSONObject(i).getString("Product_name")));
                        product.ispdf = course_array.getJSONObject(i).getString("Is_book").toLowerCase();
                        product.account = S.user.userId;
                        product.date = course_array.getJSONObject(i).getString("Date");

                        Product.getInstance(MainActivity.this).setData(product);

                    }
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());
            }

            S.Log("restore .... count " + restoreIndex + " / " + restore.size() + " / " + done);
            // Assumes progressDialog was created by the restore handler before any restoreTask
            // finished.
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(restoreIndex);

            if (restoreIndex >= restoreMaxCount) {
                ((SupportFragment) getTopFragment()).onHiddenChanged(false);

                // The one-second wait runs on its own thread, so the UI thread is not blocked
                // while the finished dialog stays up.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e){
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            S.Log(errors.toString());
                        }
                        progressDialog.dismiss();
                    }
                };

                new Thread(r).start();
            }


        }

        @Override
        protected String doInBackground(Void... params) {
            WebRequest webreq = new WebRequest();

            // Making a request to url and getting response
            String jsonStr = webreq.makeWebServiceCall(url, 2, hashMap);

            return jsonStr;
        }
    }

    private class RestoreHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {

            // Until restoreCount reaches OneRestoreCount, each message calls testOne() again. Once
            // it does, the one-store progress is closed and the server order list is fetched.
            if (restoreCount < OneRestoreCount) {
                testOne();

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OneStoreProgress.dismiss();
                    }
                });

                HashMap<String, String> map = new HashMap<>();
                map.put("userId", S.user.getUserId());

                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }

                    @SuppressWarnings("deprecation")
                    @Override
                    protected void onPostExecute(String s) {
                        super.onPostExecute(s);
                        try {
                            JSONArray jsonArray = new JSONArray(s);
                            final JSONArray tmpJsonArray = new JSONArray();

                            for (int jj = 0; jj < jsonArray.length(); jj++) {
                                // Keeps only orders whose commuterYN is "n" (any case) and whose
                                // course_id has at least 3 characters. The same filtered array is
                                // used for the count and the queue.
                                if (jsonArray.getJSONObject(jj).getString("commuterYN").equalsIgnoreCase("n") && jsonArray.getJSONObject(jj).getString("course_id").length() >= 3) {
                                    tmpJsonArray.put(jsonArray.getJSONObject(jj));
                                }
                            }

                            S.Log(restore.size() + " / " + tmpJsonArray.length() + " / " + tmpJsonArray.toString());

                            // When there is nothing to restore, this returns before progressDialog
                            // is created and before anything is queued.
                            if(restore.size() + tmpJsonArray.length() == 0) {
                                Toast.makeText(MainActivity.this, "복원할 구매목록이 없습니다.",Toast.LENGTH_SHORT).show();
                                return;
                            }

                            progressDialog = new ProgressDialog(MainActivity.this);

                            progressDialog.setMessage("\uad6c\ub9e4\ud558\uc2e0 \uc2a4\ud1a0\uc5b4\uc640 \uacc4\uc815\uc774 \uc77c\uce58\ud55c \uc0c1\ud488\ub9cc \ubcf5\uad6c\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\ubcf5\uad6c \uc911\uc5d0\ub294 \uc571\uc744 \uc885\ub8cc\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");

                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setIndeterminate(true);
                            progressDialog.setMax(restore.size() + tmpJsonArray.length());
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Set only after the dialog is shown; restoreTask compares
                            // restoreIndex with this value to decide when the last result has come
                            // in.
                            restoreMaxCount = restore.size() + tmpJsonArray.length();

                            // Queue order is store ids first, then the filtered server orders.
                            // With 2 store ids and 3 orders, to 0 and 1 queue mode "0", and to 2
                            // to 4 queue mode "1" with index 0 to 2.
                            for (int to = 0; to < restore.size() + tmpJsonArray.length(); to++) {

                                // The first check is covered by the second, because to is never
                                // negative.
                                if (restore.size() == 0 || to >= restore.size()) {

                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("mode", "1");
                                    map.put("index", String.valueOf(to-restore.size()));
                                    map.put("cid", tmpJsonArray.getJSONObject(to-restore.size()).getString("course_id"));
                                    map.put("pid", tmpJsonArray.getJSONObject(to-restore.size()).getString("product_id"));
                                    map.put("product_name", tmpJsonArray.getJSONObject(to-restore.size()).getString("product_name"));
                                    queue.put(map);

                                }
                                else {
                                    HashMap<String, String> map = new HashMap<>();
                                    map.put("mode", "0");
                                    map.put("storeid", restore.get(to));
                                    queue.put(map);
                                }
                            }

                        } catch (Exception e) {
                            StringWriter errors = new StringWriter();
                            e.printStackTrace(new PrintWriter(errors));
                            S.Log(errors.toString());
                        }
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        WebRequest webreq = new WebRequest();

                        // Making a request to url and getting response
                        String jsonStr = webreq.makeWebServiceCall(S.getUrl("app_member_order_list"), 2, map);

                        return jsonStr;
                    }
                }.execute();


            }
        }
    }

    public class Consumer implements Runnable {
        public void run() {
            // Runs for the life of the thread, blocking on take() until the restore handler queues
            // work; each item is handled inside its own try, so one bad entry is logged and the
            // loop moves on to the next.
            while (true) {
                try {
                    HashMap<String, String> product = queue.take();
                    HashMap<String, String> map = new HashMap<>();

                    if(product.get("mode").equalsIgnoreCase("0")) {
                        // Store kind sent with the store id: S.market 0 or 99 gives "GM", 1 gives
                        // "TS", and any other value gives "SS".
                        map.put("StoreKind", S.market == 0 || S.market == 99 ? "GM" : S.market == 1 ? "TS" : "SS");
                        map.put("StoreID", product.get("storeid"));
                        new restoreTask(S.getUrl("inapp_find"), map).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {

                        S.Log("AAAAAAAAAAAAAAAAAAAAAAAAAAAAA " +  product.get("cid")) ;

                        Integer.parseInt(product.get("index"));

                        map.put("courseID", product.get("cid"));

                        new getLectureList(S.getUrl("lesson_list"), map, product.get("pid"), product.get("cid"), product.get("product_name"), true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    // Waits half a second after starting each request, so queued restore requests
                    // go out at most about two per second.
                    Thread.sleep(500);
                } catch (Exception e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    S.Log(errors.toString());
                }
            }
        }
    }
}
