package com.fenlemex.newebsfm;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.Buy;
import com.fenlemex.newebsfm.database.Product;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends SupportActivity implements PurchasesUpdatedListener, OnGetOwnedListListener {

    private ProgressDialog progressDialog;

    private int restoreMaxCount = 0;
    private int restoreIndex = 0;
    ArrayList<String> restore = new ArrayList<>();

    private ArrayList<String> packageUniqueId = new ArrayList<>();

    /**
     * Fetches the lesson list for one course, stores each lesson and the course as a product,
     * then, depending on which constructor was used, records the order, reports a pending
     * purchase, or advances a restore. The 10-argument constructor is the only one that sets
     * orderId and uniqueId, so only package purchases reach the order branches.
     */
    private class getLectureList extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        HashMap<String, String> hash = new HashMap<>();
        boolean isPackage = false;
        boolean isRestore = false;
        boolean isAlready = false;
        String url;
        String pid;
        String cid;
        String lectureName;

        String orderId;
        String packageId;
        String sku;
        String uniqueId;

        /**
         * Plain purchase or lookup. orderId and uniqueId stay null, so neither order branch below
         * runs.
         */
        getLectureList(String url, HashMap<String, String> hash, String pid, String cid, String lectureName, boolean isPackage) {
            this.url = url;
            this.hash = hash;
            this.pid = pid;
            this.cid = cid;
            this.lectureName = lectureName;
            this.isPackage = isPackage;
        }

        getLectureList(String url, HashMap<String, String> hash, String pid, String cid, String lectureName, boolean isPackage, String orderId, String packageId, String sku, String uniqueId ) {
            this.url = url;
            this.hash = hash;
            this.pid = pid;
            this.cid = cid;
            this.lectureName = lectureName;
            this.isPackage = isPackage;

            this.orderId = orderId;
            this.packageId = packageId;
            this.sku = sku;
            this.uniqueId = uniqueId;
        }

        /**
         * Restore mode. No HUD is shown, and the shared progressDialog is advanced instead, so
         * progressDialog must already exist.
         */
        getLectureList(String url, HashMap<String, String> hash, String pid, String cid, String lectureName, boolean isPackage, boolean isRestore) {
            this.url = url;
            this.hash = hash;
            this.pid = pid;
            this.cid = cid;
            this.lectureName = lectureName;
            this.isPackage = isPackage;
            this.isRestore = isRestore;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the main thread, so runOnUiThread runs this at once and
            // progress is set before onPostExecute reads it. In restore mode progress stays null.
            if (!isRestore) {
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
        }

        @Override
        protected String doInBackground(Void... e) {
            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                S.Log("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB    ...     1");
                String downloadPdf = "";
                String downloadMp3 = "";
                String ispdf = "";
                String date = "";
                JSONObject object = new JSONObject(result);
                // Only the first down_list entry is used. An empty array or a null result throws
                // here, the catch logs it, and nothing is stored.
                downloadPdf = object.getJSONArray("down_list").getJSONObject(0).getString("DOWNLOAD_URL");
                downloadMp3 = object.getJSONArray("down_list").getJSONObject(0).getString("BOOK_PATH");
                ispdf = object.getJSONArray("down_list").getJSONObject(0).getString("IS_BOOK");

                JSONArray lectureArray = object.getJSONArray("lecture_list");

                for (int i = 0; i < lectureArray.length(); i++) {
                    // Keeps the lesson date up to its last '-', so "yyyy-MM-dd" becomes "yyyy-MM".
                    // A date with no '-' gives -1 and substring throws. After the loop, date holds
                    // the last lesson's value, or "" if lecture_list is empty.
                    date = lectureArray.getJSONObject(i).getString("lesson_date").substring(0, lectureArray.getJSONObject(i).getString("lesson_date").lastIndexOf("-"));
                    Buy.Lecture lectureData = Buy.getInstance(MainActivity.this).getLecture();
                    // Lesson indexes are 1-based.
                    lectureData.lectureindex = i + 1;
                    lectureData.pid = pid;
                    lectureData.cid = hash.get("courseID");
                    lectureData.lessonid = lectureArray.getJSONObject(i).getString("lesson_no");
                    lectureData.lessontime = lectureArray.getJSONObject(i).getString("lesson_time");
                    // A nonzero printMatches result is used as a cut position and keeps only the
                    // name before it. Zero keeps the whole name. The product name and product_name
                    // below use the same rule.
                    lectureData.title = (S.printMatches(lectureName) == 0) ? lectureName : lectureName.substring(0, S.printMatches(lectureName));
                    lectureData.subtitle = lectureArray.getJSONObject(i).getString("origin_nm");
                    lectureData.date = lectureArray.getJSONObject(i).getString("lesson_date");
                    lectureData.ispdf = ispdf;
                    lectureData.pagenum = lectureArray.getJSONObject(i).getString("PAGE_NUM");
                    lectureData.download_url = downloadPdf;
                    lectureData.download_pdf = downloadMp3;
                    lectureData.account = S.user.userId;
                    Buy.getInstance(MainActivity.this).setData(lectureData);

                }
                S.Log("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB    ...     2");
                Product.product productData = Product.getInstance(MainActivity.this).getProduct();
                productData.pid = pid;
                productData.cid = hash.get("courseID");
                productData.productname = (S.printMatches(lectureName) == 0) ? lectureName : lectureName.substring(0, S.printMatches(lectureName));
                productData.ispdf = ispdf;
                productData.account = S.user.userId;
                productData.date = date;
                Product.getInstance(MainActivity.this).setData(productData);
                S.Log("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB    ...     3");
                // Package purchase. Each course in the package sends its own order record, all
                // sharing one orderId and packageId.
                if (orderId != null) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("userIdx", S.user.getUserIdx());
                    hashMap.put("userId", S.user.getUserId());
                    hashMap.put("course_id", cid);
                    hashMap.put("product_id", pid);
                    hashMap.put("product_name", (S.printMatches(lectureName) == 0) ? lectureName : lectureName.substring(0, S.printMatches(lectureName)));
                    hashMap.put("market_id", sku);
                    hashMap.put("product_market", S.marketText());
                    hashMap.put("order_id", orderId);
                    hashMap.put("package_id", packageId);
                    hashMap.put("commuter_YN", "N");
                    hashMap.put("is_book", ispdf);
                    hashMap.put("is_package", "Y");
                    if (uniqueId != null) {
                        hashMap.put("uniqueId", uniqueId);
                    }
                    S.Log("app_member_order_insert 99999999999999 " + ispdf);

                    new inputOrder(S.getUrl("app_member_order_result"), hashMap).execute();
                } else if (uniqueId != null) {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("userIdx", S.user.getUserIdx());
                    hashMap.put("userId", S.user.getUserId());
                    hashMap.put("commuter_YN", "N");
                    if (uniqueId != null) {
                        hashMap.put("uniqueId", uniqueId);
                    }
                    hashMap.put("status_flag", "R");

                    new preFailedTask(hashMap).execute();
                }
                S.Log("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB    ...     4");
                // Only tasks that get this far advance the counter. The dialog closes once
                // restoreMaxCount of them have done so, not when the restore list has been walked.
                if (isRestore) {
                    restoreIndex++;
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress(restoreIndex);

                    S.Log("restore ....2222222222222 count " + restoreIndex + " / " + restore.size());
                    // Re-notifies the top fragment as if it had been shown again, so it reloads
                    // the restored data.
                    if (restoreIndex >= restoreMaxCount) {
                        ((SupportFragment) MainActivity.this.getTopFragment()).onHiddenChanged(false);

                        // Keeps the full progress bar visible for a second before dismissing.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    StringWriter errors = new StringWriter();
                                    e.printStackTrace(new PrintWriter(errors));
                                    S.Log(errors.toString());
                                }
                                progressDialog.dismiss();
                            }
                        }).start();
                    }
                } else {
                    S.Log("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB    ...     5");
                    ((SupportFragment) MainActivity.this.getTopFragment()).onHiddenChanged(false);
                    // Package courses skip goPurchase here because getPackageInfo calls it once
                    // for the whole package.
                    if (!isPackage) {

                        goPurchase();
                    }
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());
            }
            // This runs after the try, so the HUD is dismissed even when parsing fails.
            S.Log("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB    ...     6");
            if (progress != null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                });

            }
        }

    }

    /**
     * Looks up the courses in a purchased package and starts one getLectureList per course,
     * carrying the order details.
     */
    private class getPackageInfo extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        HashMap<String, String> hash = new HashMap<>();
        String url;
        String sku;
        String orderid;
        String packageid;

        getPackageInfo(String url, HashMap<String, String> hash, String sku, String orderid, String packageid) {
            this.url = url;
            this.hash = hash;
            this.sku = sku;
            this.orderid = orderid;
            this.packageid = packageid;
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
        protected String doInBackground(Void... e) {
            return new WebRequest().makeWebServiceCall(url, 2, hash);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // This HUD is dismissed before parsing. Each lecture task then shows its own.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });

            try {
                JSONObject object = new JSONObject(result);
                JSONArray packageArray = object.getJSONArray("course_list");
                HashMap<String, String> hashMapPackage = new HashMap<>();
                // packageUniqueId must hold at least one entry per course, in course_list order.
                // If it is shorter, get(i) throws, the catch logs it, goPurchase is skipped, and
                // the tasks already started keep running.
                for (int i = 0; i < packageArray.length(); i++) {
                    HashMap<String, String> h = new HashMap<>();
                    h.put("courseID", packageArray.getJSONObject(i).getString("course_id"));
                    S.Log("aaaaaaaaaaaaaaaaaaa CourseID == " + packageArray.getJSONObject(i).getString("course_id") + " / " + packageUniqueId.size());
                    new getLectureList(S.getUrl("lesson_list"), h, packageArray.getJSONObject(i).getString("product_id"), packageArray.getJSONObject(i).getString("course_id"), packageArray.getJSONObject(i).getString("course_nm"), true, orderid, packageid, sku, packageUniqueId.get(i)).execute();
                }
                // This runs as soon as the tasks are started, not after they finish.
                goPurchase();
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());
            }


        }

    }

    /**
     * Posts an order record to the server. Only the 3-argument constructor can set ismp3, which
     * triggers an MP3 refresh in the Purchase fragment.
     */
    private class inputOrder extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        boolean ismp3 = false;
        HashMap<String, String> hashMap = new HashMap<>();
        String url;

        inputOrder(String url, HashMap<String, String> hashMap) {
            this.url = url;
            this.hashMap = hashMap;
            S.Log("inputOrder 1  .......");
        }

        inputOrder(String url, HashMap<String, String> hashMap, boolean ismp3) {
            this.url = url;
            this.hashMap = hashMap;
            this.ismp3 = ismp3;

            S.Log("inputOrder 1 - 1 .......");
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            S.Log("inputOrder 2  .......");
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

            S.Log("inputOrder 3  .......");
        }

        @Override
        protected String doInBackground(Void... e) {
            S.Log("inputOrder 4  .......");
            WebRequest webRequest = new WebRequest();

            S.Log("inputOrder 5  ....... " + url);
            return webRequest.makeWebServiceCall(url, 2, hashMap);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            S.Log("inputOrder 6  .......");

            try {
                // A failure here, including a missing Purchase fragment, is caught so the HUD
                // below is still dismissed.
                if (ismp3) {
                    findFragment(com.fenlemex.newebsfm.fragments.Purchase.class).refreshMp3();

                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                S.Log(errors.toString());
            }


            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });
        }

    }
}
