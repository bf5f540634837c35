package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.FixedTime;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.yokeyword.fragmentation.SupportActivity;
import org.json.JSONArray;

public class MainActivity extends SupportActivity implements PurchasesUpdatedListener, OnGetOwnedListListener {
	
	private static MainActivity instance = null;

	BlockingQueue<HashMap<String,String>> queue = new LinkedBlockingQueue<HashMap<String,String>>();
	private int restoreMaxCount = 0;
	private String developPayload = "";		// 구매시 payload

	private Dialog purchaseAlert = null;

	private IapHelper mIapHelper = null;

	private boolean samsungAlreadyOwned = false;

	ArrayList<String> restore = new ArrayList<String>();
	private ArrayList<String> packageUniqueId = new ArrayList<String>();
	private ProgressDialog progressDialog;

	@Override
	public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> arrayList) {
		S.Log ("onGetOwnedProducts");
		if (errorVo != null) {
			if (errorVo != null && errorVo.getErrorCode() == 0) {
				 if (arrayList != null) {
	                for (int i = 0; i < arrayList.size(); i++) {
	                	OwnedProductVo owned = arrayList.get(i);
	                	restore.add(owned.getItemId());
	    				S.Log ("onGetOwnedProducts   RESTORE ITEM ID ======== " + owned.getItemId());
	                }

					final HashMap<String,String> hashMap = new HashMap<String, String>();
	    			hashMap.put("userId", S.user.getUserId());
	    			
	    			//구매목록 받아오기
	    			new AsyncTask<Void, Void, String>(){
	    	    		@Override
	    	    		protected void onPreExecute() {
	    	    			super.onPreExecute();
	    	    		}
	    	    		@Override
	    	    		protected void onPostExecute(String result) {
	    	    			super.onPostExecute(result);

	    	    			
	    	    			try {
	    						JSONArray restoreArray = new JSONArray(result);
	    						JSONArray array = new JSONArray();

								for (int i = 0; i<restoreArray.length(); i++) {
									if (restoreArray.getJSONObject(i).getString("commuterYN").equalsIgnoreCase("n")) {		// 일반구매만.
										if (restoreArray.getJSONObject(i).getString("course_id").length() >= 3) {		// 강의만
											array.put(restoreArray.getJSONObject(i));
										}

									}
								}

	    						S.Log(restore.size() + " / " + array.length() + " / " + array.toString());

	    						if (restore.size() + array.length() == 0) {
	    							Toast.makeText(MainActivity.this, "복원할 구매목록이 없습니다.", Toast.LENGTH_SHORT).show();




	    						}else {
									progressDialog = new ProgressDialog(MainActivity.this);
									progressDialog.setMessage("구매하신 스토어와 계정이 일치한 상품만 복구가능합니다.\n복구 중에는 앱을 종료하실 수 없습니다.");
									progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressDialog.setIndeterminate(true);
									progressDialog.setMax(restore.size() + array.length());
									progressDialog.setCancelable(false);
									progressDialog.show();

	    							HashMap<String,String> restoreOrder = new HashMap<String,String>();

									restoreMaxCount = restore.size() + array.length();

									for (int i = 0; i < restore.size() + array.length(); i++) {

										if (restore.size() != 0 && i < restore.size()) {
											HashMap<String,String> restoreItem = new HashMap<String, String>();

											restoreItem.put("mode", "0");
											restoreItem.put("storeid", restore.get(i));
											queue.put(restoreItem);

										}else {
											HashMap<String,String> restoreItem = new HashMap<String, String>();

											restoreItem.put("mode", "1");
											restoreItem.put("index", String.valueOf(i - restore.size()));
											restoreItem.put("cid", array.getJSONObject(i - restore.size()).getString("course_id"));
											restoreItem.put("pid", array.getJSONObject(i - restore.size()).getString("product_id"));
											restoreItem.put("product_name", array.getJSONObject(i - restore.size()).getString("product_name"));

											queue.put(restoreItem);
										}
									}
	    						}

	    					} catch (Exception e) {
	    						StringWriter writer = new StringWriter();
	    						e.printStackTrace(new PrintWriter(writer));
	    						S.Log(writer.toString());
	    					}
	    	    		}
	    	    		@Override
	    	    		protected String doInBackground(Void... voids) {
	    	    			return new WebRequest().makeWebServiceCall(S.getUrl("app_member_order_list"), 2, hashMap);
	    	    		}
	    	    	}.execute();               
	            }
			} else {
				S.Log ("onGetOwnedProducts ErrorCode [" + errorVo.getErrorCode() + "]");
	            if (errorVo.getErrorString() != null) {
	            	S.Log("onGetOwnedProducts ErrorString[" + errorVo.getErrorString() + "]");
	            }
	        }
		}
	}
	
	private OnPaymentListener payListener = new OnPaymentListener() {
		public void onPayment(ErrorVo arg0, PurchaseVo arg1) {
			
			if (arg0 != null && arg0.getErrorCode() == 0) {
				S.Log("ALREADY PURCHAWED              ...........        1  " + arg0.getExtraString() + " / " + arg0.getErrorString());
				S.Log("ALREADY PURCHAWED              ...........        1  " + arg1 + " / " + arg0.getErrorCode());
				
				String payload = developPayload;
				
				S.Log("payment result payload .... " + payload);
				
				HashMap<String, String> param_data = new HashMap<String, String>();

				if (payload.split("_")[0].equals("package")) {			// load package extra data
					param_data.put("package_id", payload.split("_")[1]);

					new getPackageInfo(S.getUrl("package_info"), param_data, arg1.getItemId(), arg1.getPurchaseId(), payload.split("_")[1]).execute();
				}else if (payload.split("_")[0].equals("lesson")) {		// load lesson extra data
					param_data.put("courseID", payload.split("_")[2]);

					new getLectureList(S.getUrl("lesson_list"), param_data, payload.split("_")[1], payload.split("_")[2], payload.split("_")[3], false).execute();

					HashMap<String, String> param_order = new HashMap<String, String>();
					param_order.put("userIdx", S.user.getUserIdx());
					param_order.put("userId", S.user.getUserId());
					param_order.put("course_id", payload.split("_")[2]);
					param_order.put("product_id", payload.split("_")[1]);
					param_order.put("product_name", payload.split("_")[3]);	// 네이티브 상품명
					param_order.put("market_id", arg1.getItemId());
					param_order.put("product_market", S.marketText());
					param_order.put("order_id", arg1.getPurchaseId());
					param_order.put("commuter_YN", "N");			// 일반구매
					param_order.put("is_book", payload.split("_")[6]);
					param_order.put("uniqueId", payload.split("_")[7]);

					S.Log("app_member_order_insert 7777777777777 " + payload.split("_")[6]);
					new inputOrder(S.getUrl("app_member_order_result"), param_order).execute();

					String fixed = payload.split("_")[4];

					Calendar today = Calendar.getInstance();
					Calendar fixDate = Calendar.getInstance();

					today.set(2018, 10, 1);
					today.add(Calendar.DAY_OF_YEAR, -1);

					fixDate.set(Integer.parseInt(fixed.split("-")[0]), Integer.parseInt(fixed.split("-")[1]), 1);

					S.Log(today.getTime().toString() + " / " + fixDate.getTime().toString() + " / " + today.after(fixDate) + " / " + today.before(fixDate));
					if (today.before(fixDate)) {

					}
				}else if (payload.split("_")[0].equals("subscribe")) {		// load subscribe extra data

					S.Log(payload + " / " + payload.split("_")[3]);

					FixedTime.Fixed fixed = FixedTime.getInstance(MainActivity.this).getFixed();
					fixed.pid			= payload.split("_")[1];			// product
					fixed.startDate		= payload.split("_")[3];			// start_date
					fixed.range			= payload.split("_")[2];			// range

					fixed.account		= S.user.userId;					// id
					FixedTime.getInstance(MainActivity.this).setData(fixed);

					param_data = new HashMap<String, String>();

					param_data.put("userIdx", S.user.getUserIdx());
					param_data.put("userId", S.user.getUserId());
					param_data.put("course_id", "");
					param_data.put("product_id", payload.split("_")[1]);
					param_data.put("market_id", arg1.getItemId());
					param_data.put("product_market", S.marketText());
					param_data.put("order_id", arg1.getPurchaseId());
					param_data.put("commuter_range", payload.split("_")[2]);
					param_data.put("lecture_start_date", payload.split("_")[3]);
					param_data.put("is_book", payload.split("_")[4]);
					param_data.put("commuter_YN", "Y");
					param_data.put("product_name", payload.split("_")[5]);	// 네이티브 상품명
					param_data.put("uniqueId", payload.split("_")[7]);

					S.Log("app_member_order_insert 8888888888 " + payload.split("_")[4]);

					new inputOrder(S.getUrl("app_member_order_result"), param_data).execute();

					if(S.user != null) {
						HashMap<String, String> param = new HashMap<>();
						param.put("userId", S.user.getUserId());
						new getSubscribeTask(S.getUrl("commuter_order_list"), param).execute();
					}
				}else if (payload.split("_")[0].equals("mp3")) {		// load mp3 extra data
					param_data = new HashMap<String, String>();
					param_data.put("order_history_mp3_idx", payload.split("_")[5]);
					param_data.put("userid", S.user.getUserId());
					param_data.put("order_id", arg1.getPurchaseId());
					param_data.put("order_flag", "y");

					new inputOrder(S.getUrl("change_order_mp3"), param_data, true).execute();
				}
				Toast.makeText(MainActivity.this, "구매가 완료되었습니다.", Toast.LENGTH_SHORT).show();
				if(purchaseAlert != null && purchaseAlert.isShowing()) {
					purchaseAlert.dismiss();
				}

			}else if (arg0 != null && arg0.getErrorCode() == -1003) {
				samsungAlreadyOwned = true;
				
				S.Log("ALREADY PURCHAWED              ...........        1  " + arg0.getExtraString() + " / " + arg0.getErrorString());
				S.Log("ALREADY PURCHAWED              ...........        1  " + arg1);

				new Thread(new Runnable() {					
					@Override
					public void run() {						
						try {
							Thread.sleep(100);
						} catch (Exception e) {
							StringWriter writer = new StringWriter();
							e.printStackTrace(new PrintWriter(writer));
							S.Log(writer.toString());
						}
						Date now = new Date();
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
						String currentYearMonthDay= formatter.format(now);
						
						mIapHelper.dispose();

						mIapHelper.getOwnedList("all", new OnGetOwnedListListener() {
							@Override
							public void onGetOwnedProducts(ErrorVo arg0, ArrayList<OwnedProductVo> arg1) {
								if (arg0 != null && arg0.getErrorCode() == 0) {
				            		if (arg1 != null) {
				            			String comparePid = "";

										if (developPayload.split("_")[0].equals("package")) {			// 패키지구매시 pid 를 알아냄
											comparePid = developPayload.split("_")[2];
										}else if (developPayload.split("_")[0].equals("lesson")) {		// 강의구매시 pid 를 알아냄
											comparePid = developPayload.split("_")[5];
										}else if (developPayload.split("_")[0].equals("subscribe")) {		// 비교할 pid 가 없다..
											S.Log("subscribe ...");
											return;
										}else if (developPayload.split("_")[0].equals("mp3")) {		// 비교할 pid 가 없다..
											return;
										}

										Toast.makeText(MainActivity.this, "이미 구매한 상품입니다.", Toast.LENGTH_SHORT).show();

										S.Log("ALREADY PURCHAWED              ...........        3 " + developPayload.split("_")[0] + " / " + comparePid + " / " + arg1.size());
										
										HashMap<String, String> param_data = new HashMap<String, String>();
										for (int i = 0; i < arg1.size(); i++) {
											OwnedProductVo owned = arg1.get(i);
											
											if (owned.getItemId().equalsIgnoreCase(comparePid)) {
												if (developPayload.split("_")[0].equals("package")) {// load package extra data

													param_data.put("package_id", developPayload.split("_")[1]);

													new getPackageInfo(S.getUrl("package_info"), param_data, owned.getItemId(), null, developPayload.split("_")[1]).execute();
												}else if (developPayload.split("_")[0].equals("lesson")) {		// load lesson extra data

													param_data.put("courseID", developPayload.split("_")[2]);

													new getLectureList(S.getUrl("lesson_list"), param_data, developPayload.split("_")[1], developPayload.split("_")[2], developPayload.split("_")[3], false).execute();

													String fixed = developPayload.split("_")[4];
													Calendar today = Calendar.getInstance();
													Calendar fixDate = Calendar.getInstance();
													today.set(2018, 10, 1);
													today.add(Calendar.DAY_OF_YEAR, -1);
													fixDate.set(Integer.parseInt(fixed.split("-")[0]), Integer.parseInt(fixed.split("-")[1]), 1);
													S.Log(today.getTime().toString() + " / " + fixDate.getTime().toString() + " / " + today.after(fixDate) + " / " + today.before(fixDate));

													param_data = new HashMap<>();
													param_data.put("userIdx", S.user.getUserIdx());
													param_data.put("userId", S.user.getUserId());
													param_data.put("commuter_YN", "N");			// 일반구매
													param_data.put("uniqueId", developPayload.split("_")[7]);
													param_data.put("status_flag", "R");

													new preFailedTask(param_data).execute();
												} else if (developPayload.split("_")[0].equals("subscribe")) {
													S.Log(developPayload + " / " + developPayload.split("_")[3]);

													FixedTime.Fixed fixed = FixedTime.getInstance(MainActivity.this).getFixed();
													fixed.pid = developPayload.split("_")[1];            //product
													fixed.startDate = developPayload.split("_")[3];            //start_date
													fixed.range = developPayload.split("_")[2];            //range
													fixed.account = S.user.userId;                    //id

													FixedTime.getInstance(MainActivity.this).setData(fixed);

													if (S.user != null) {
														HashMap<String, String> param = new HashMap<>();
														param.put("userId", S.user.getUserId());
														new getSubscribeTask(S.getUrl("commuter_order_list"), param).execute();
													}
												}
											}
										}

										if(purchaseAlert != null && purchaseAlert.isShowing()) {
											purchaseAlert.dismiss();
										}
				            		}
								}
							}
						});
					}
				}).start();
				
			}else if (arg0 != null && arg0.getErrorCode() == 1) {		// 구매실패

				S.Log("ERROR PURCHAWED              ...........        1  " + arg0.getExtraString() + " / " + arg0.getErrorString());
				S.Log("ERROR PURCHAWED              ...........        1  " + arg1);

				HashMap<String, String> param_data = new HashMap<String, String>();

				if (developPayload.split("_")[0].equals("package")) {			// load package failed data

					for (int i = 0; i < packageUniqueId.size(); i++) {

						param_data = new HashMap<>();
						S.Log("FAIL      SSSSSSDDDDFFSS            "+ i +" / " + packageUniqueId.get(i) + " / " + packageUniqueId.size());
						param_data.put("userIdx", S.user.getUserIdx());
						param_data.put("userId", S.user.getUserId());
						param_data.put("commuter_YN", "N");			// 일반구매
						param_data.put("uniqueId", packageUniqueId.get(i));
						param_data.put("status_flag", "C");

						new preFailedTask(param_data).execute();
					}
				}else if (developPayload.split("_")[0].equals("lesson")) {		// load lesson failed data

					param_data = new HashMap<>();

					param_data.put("userIdx", S.user.getUserIdx());
					param_data.put("userId", S.user.getUserId());
					param_data.put("commuter_YN", "N");			// 일반구매
					param_data.put("uniqueId", developPayload.split("_")[7]);
					param_data.put("status_flag", "C");

					new preFailedTask(param_data).execute();
				}else if (developPayload.split("_")[0].equals("subscribe")) {		// load subscribe failed data
					param_data.put("userIdx", S.user.getUserIdx());
					param_data.put("userId", S.user.getUserId());
					param_data.put("commuter_YN", "Y");
					param_data.put("uniqueId", developPayload.split("_")[7]);
					param_data.put("status_flag", "C");

					new preFailedTask(param_data).execute();
				}else if (developPayload.split("_")[0].equals("mp3")) {		// load mp3 failed data
					param_data.put("order_history_mp3_idx", developPayload.split("_")[5]);
					param_data.put("userid", S.user.getUserId());
					param_data.put("order_flag", "c");

					new preFailedTaskM(param_data).execute();
				}

			}
			
        }
    };


	JSONArray subsArray = null;

}
