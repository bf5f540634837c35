package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.fenlemex.newebsfm.common.MySQLiteOpenHelper;
import com.fenlemex.newebsfm.common.Ncg2SdkWrapper;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.fragments.Main;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import me.yokeyword.fragmentation.SupportActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import spencerstudios.com.bungeelib.Bungee;

public class MainActivity extends SupportActivity implements PurchasesUpdatedListener, OnGetOwnedListListener {
	private static MainActivity instance;

	private BillingClient billingClient;

	ArrayList<Thread> consumers = new ArrayList<Thread>(5);


    /**
     * Fields split on "_"; field 0 picks the kind ("package", "lesson", "subscribe", "mp3") and
     * fixes which later indexes are read, e.g. lesson uses 1-5 and 7, mp3 uses 4 and 5.
     */
    private String developPayload = "";
    public Purchase currentPurchase = null;

    private Dialog purchaseAlert = null;
	/**
	 * On a failed "package" purchase, one cancel request with status "C" is sent per entry here.
	 */
	private ArrayList<String> packageUniqueId = new ArrayList<>();

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if(purchases != null) {
			S.Log("Purchase Updated .... " + purchases.size() + " / " + billingResult.getResponseCode());
			for(Purchase p : purchases) {
				// Reads only the first SKU, so each purchase is expected to carry one product.
				S.Log(p.getSkus().get(0) + " / " + p.getOrderId() + " / " + p.getPackageName() + " / " + p.getPurchaseToken() + " / " + p.getPurchaseState());

				if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					if (!p.isAcknowledged()) {
						currentPurchase = p;
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(p.getPurchaseToken())
										.build();
						billingClient.acknowledgePurchase(acknowledgePurchaseParams, aprListener);
						// Stops at the first acknowledgement; later purchases in the same list are
						// not examined here.
						break;
					}
				} else if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					Toast.makeText(this, "결제가 지연되고 있습니다.\n완료되면 자동으로 처리됩니다.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "결제가 실패하였습니다.", Toast.LENGTH_SHORT).show();
				}
			}

			if(purchaseAlert != null) {
				if (purchaseAlert.isShowing()) {
					purchaseAlert.dismiss();
				}
			}
		} else {
			// Code 7 is ITEM_ALREADY_OWNED: the store still holds an unconsumed copy of this
			// product.
			if (billingResult.getResponseCode() == 7) {
                S.Log("DeveloperPayload ... " + developPayload);

                SkuDetailsParams.newBuilder();

                String productID = "";
                if (developPayload.split("_")[0].equals("package")) {
                    productID = developPayload.split("_")[2];
                } else if (developPayload.split("_")[0].equals("lesson")) {
                    productID = developPayload.split("_")[5];
                } else if (developPayload.split("_")[0].equals("subscribe")) {
                    S.Log("subscribe ...");
                    // For "subscribe", the owned copy matching field 6 is consumed so it can be
                    // bought again, and the user is asked to retry. The return skips the history
                    // lookup below.
                    List<Purchase> purchaseList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                    for (Purchase p : purchaseList) {
                        if (p.getSkus().get(0).equalsIgnoreCase(developPayload.split("_")[6])) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(p.getPurchaseToken())
                                    .build();

                            billingClient.consumeAsync(consumeParams,
                                    new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                            Toast.makeText(MainActivity.this, "상품구매에 실패하였습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }

                    return;
                } else if (developPayload.split("_")[0].equals("mp3")) {
                    // For "mp3", the owned copy is consumed but execution still falls through to
                    // the history lookup. The consume is asynchronous, so that lookup may still
                    // see the copy.
                    productID = developPayload.split("_")[4];

                    List<Purchase> purchaseList = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                    for(Purchase p : purchaseList) {
                        if (p.getSkus().get(0).equalsIgnoreCase(productID)) {
                            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(p.getPurchaseToken())
                                    .build();
                            billingClient.consumeAsync(consumeParams,
                                    new ConsumeResponseListener() {
                                        @Override
                                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                            Toast.makeText(MainActivity.this, "상품구매에 실패하였습니다. 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        }
                    }
                } else {
                    productID = "";
                }

				S.Log("@@@@@@@@ Billing status .. " + billingClient.isReady() + " / " + BillingClientIsSetup);

                final String sku = productID;

                // The history result is ignored; the callback rereads cached purchases and acts on
                // the first one whose SKU equals the payload's product id.
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesList) {

                        List<PurchaseHistoryRecord> purchaseList = new ArrayList<>();
                        List<Purchase> pList = MainActivity.this.billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
                        for(Purchase p : pList) {
                            if (p.getSkus().get(0).equalsIgnoreCase(sku)) {
                                S.Log("bbbbbbbbbbbfrdeerak .... " + p.getSkus().get(0) + " / " + p.getOrderId() + " / " + developPayload + " / " + developPayload.split("_")[0]);
                                // The callback is not guaranteed to run on the main thread, so the
                                // toast is posted there.
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "이미 구매한 상품입니다.", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                HashMap<String, String> args = new HashMap<String, String>();
                                S.Log("SDFFFFSFSDSFDSFDS .... " + " 0 " + " / " + developPayload.split("_")[0].equals("package") + " / " + developPayload.split("_")[0].equals("lesson") + " / " + developPayload.split("_")[0].equals("mp3"));
                                // "package": field 1 is the package id, field 2 the product id.
                                if (developPayload.split("_")[0].equals("package")) {
                                    S.Log("SDFFFFSFSDSFDSFDS .... " + " 1");
                                    args.put("package_id", developPayload.split("_")[1]);
                                    new getPackageInfo(S.getUrl("package_info"), args, developPayload.split("_")[2], null, developPayload.split("_")[1]).execute();
                                } else if (developPayload.split("_")[0].equals("lesson")) {
                                    S.Log("SDFFFFSFSDSFDSFDS .... " + " 2");
                                    args.put("courseID", developPayload.split("_")[2]);
                                    S.Log("SDFFFFSFSDSFDSFDS .... " + " 22");
                                    new getLectureList(S.getUrl("lesson_list"), args, developPayload.split("_")[1], developPayload.split("_")[2], developPayload.split("_")[3], false).execute();
                                    S.Log("SDFFFFSFSDSFDSFDS .... " + " 222");


                                    // Field 4 is a "year-month" period; both parts must parse as
                                    // integers or this throws.
                                    String thisPeriod = developPayload.split("_")[4];
                                    Calendar startDay = Calendar.getInstance();
                                    Calendar endDay = Calendar.getInstance();

                                    S.Log("SDFFFFSFSDSFDSFDS .... " + " 2222");
                                    // Calendar months are zero-based, so 10 is the eleventh month.
                                    // A period month of 3 likewise lands in the fourth month.
                                    startDay.set(2018, 10, 1);
                                    startDay.add(Calendar.DAY_OF_YEAR, -1);
                                    endDay.set(Integer.parseInt(thisPeriod.split("-")[0]), Integer.parseInt(thisPeriod.split("-")[1]), 1);

                                    S.Log(startDay.getTime().toString() + " / " + endDay.getTime().toString() + " / " + startDay.after(endDay) + " / " + startDay.before(endDay));

                                    startDay.before(endDay);

                                    HashMap<String, String> priceArg = new HashMap<>();
                                    priceArg.put("userIdx", S.user.getUserIdx());
                                    priceArg.put("userId", S.user.getUserId());
                                    priceArg.put("commuter_YN", "N");
                                    // Lesson payloads carry the unique id in field 7, reported
                                    // with status "R" here and "C" on the failure path.
                                    priceArg.put("uniqueId", developPayload.split("_")[7]);
                                    priceArg.put("status_flag", "R");
									new preFailedTask(priceArg).execute();
                                } else if (developPayload.split("_")[0].equals("mp3")) {
                                    S.Log("SDFFFFSFSDSFDSFDS .... " + " 3");
                                    // "mp3": field 5 is the order history index; lowercase "r" and
                                    // "c" are the flags on this path.
                                    args.put("order_history_mp3_idx", developPayload.split("_")[5]);
                                    args.put("userid", S.user.getUserId());
                                    args.put("order_flag", "r");
                                    new preFailedTaskM(args).execute();
                                }
                                break;
                            }
                        }
                    }
                });

                // Dismissed right after the lookup starts, without waiting for its result.
                if (purchaseAlert != null) {
                    if (purchaseAlert.isShowing()) {
                        purchaseAlert.dismiss();
                    }
                }
			} else {
				// Any other error, including a user cancel, reports the order as cancelled with
				// status "C". Only "subscribe" sends commuter_YN "Y".
				HashMap<String, String> cancelArg = new HashMap<>();
                if (developPayload.split("_")[0].equals("package")) {
                    for (int i = 0; i < packageUniqueId.size(); i++) {
						HashMap<String, String> packageCancelArg = new HashMap<>();
						S.Log("FAIL      SSSSSSDDDDFFSS            " + String.valueOf(i) + " / " + packageUniqueId.get(i) + " / " + packageUniqueId.size());

                        packageCancelArg.put("userIdx", S.user.getUserIdx());
                        packageCancelArg.put("userId", S.user.getUserId());
                        packageCancelArg.put("commuter_YN", "N");
                        packageCancelArg.put("uniqueId", packageUniqueId.get(i));
                        packageCancelArg.put("status_flag", "C");
                        new preFailedTask(packageCancelArg).execute();
                    }
                } else if (developPayload.split("_")[0].equals("lesson")) {
                    cancelArg.put("userIdx", S.user.getUserIdx());
                    cancelArg.put("userId", S.user.getUserId());
                    cancelArg.put("commuter_YN", "N");
                    cancelArg.put("uniqueId", developPayload.split("_")[7]);
                    cancelArg.put("status_flag", "C");
                    new preFailedTask(cancelArg).execute();
                } else if (developPayload.split("_")[0].equals("subscribe")) {
                    cancelArg.put("userIdx", S.user.getUserIdx());
                    cancelArg.put("userId", S.user.getUserId());
                    cancelArg.put("commuter_YN", "Y");
                    cancelArg.put("uniqueId", developPayload.split("_")[7]);
                    cancelArg.put("status_flag", "C");
                    new preFailedTask(cancelArg).execute();
                } else if (developPayload.split("_")[0].equals("mp3")) {
                    cancelArg.put("order_history_mp3_idx", developPayload.split("_")[5]);
                    cancelArg.put("userid", S.user.getUserId());
                    cancelArg.put("order_flag", "c");
                    new preFailedTaskM(cancelArg).execute();
                }

				S.Log("failed .... code = " + billingResult.getResponseCode() + " / " + developPayload);
				Toast.makeText(this, "상품구매중 문제가 발생하였습니다. (CODE=" + billingResult.getResponseCode() + ")", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private Ncg2SdkWrapper mNcgSdkWrapper;
	private TinyDB tinyDB;

	/**
	 * Set true when setup finishes, whatever its response code, and false on disconnect. Here it
	 * is only logged.
	 */
	private boolean BillingClientIsSetup = false;
	
    /**
     * Returns null until onCreate has loaded the root fragment.
     */
    public static MainActivity getInstance() { return instance; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);

		// Pending purchases must be enabled for the billing library to build the client.
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				S.Log("############     Billing Setup Finished ... ");
				BillingClientIsSetup = true;

				// Catches purchases left unacknowledged from an earlier run, since the store
				// refunds ones never acknowledged. As in onPurchasesUpdated, only the first is
				// handled.
				billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						for(Purchase p : list) {
							S.Log("onCreate Purchase query .............. " + p.getSkus().get(0) + " / " + p.getOrderId() + " / " + p.isAcknowledged() + " / " + p.getDeveloperPayload() + " / " + p.getPackageName() + " / " + p.getPurchaseState() + " / " + p.getPurchaseTime());
							if (!p.isAcknowledged()) {
								if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
										currentPurchase = p;
										AcknowledgePurchaseParams acknowledgePurchaseParams =
												AcknowledgePurchaseParams.newBuilder()
														.setPurchaseToken(p.getPurchaseToken())
														.build();
										billingClient.acknowledgePurchase(acknowledgePurchaseParams, aprListener);
										break;
								}
							}
						}
					}
				});

				for (Purchase p : billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList()) {
				}

				HashMap<String, String> args = new HashMap<String, String>();
				args.put("product_id", "all");
				// Subscription prices are fetched only once billing is connected.
				new subscribeTask(S.getUrl("subscribe_price_info_new"), args).execute();
			}

			@Override
			public void onBillingServiceDisconnected() {
				S.Log("############     Billing Service Disconnected ... ");
				BillingClientIsSetup = false;
			}
		});

		// Five consumer threads, started at once and held in a list that starts with capacity
		// five.
		consumers.add(new Thread(new Consumer()));
		consumers.add(new Thread(new Consumer()));
		consumers.add(new Thread(new Consumer()));
		consumers.add(new Thread(new Consumer()));
		consumers.add(new Thread(new Consumer()));

		S.Log("THREAD STATE 111111 >>> " + consumers.get(0).getState());

		for (Thread t : consumers) {
			t.start();
		}

		S.Log("THREAD STATE 222222 >>> " + consumers.get(0).getState());

		
		tinyDB = new TinyDB(this);

		mNcgSdkWrapper = Ncg2SdkWrapper.getInstance();

		initializeNcgAgent();


		// The root fragment is added only when none exists yet, so a recreated activity doesn't
		// stack a second Main.
		if (findFragment(Main.class) == null) {
			loadRootFragment(R.id.main_container, Main.newInstance());	//Main 생성
		}
		
		instance = this;

		// Launched from the notification: opens the player on the saved playlist. With no saved
		// playlist it shows a toast and returns, skipping the database check below.
		if (getIntent().getBooleanExtra("notifi", false)) {
			Intent i = new Intent(MainActivity.this, PlayerActivity.class);
			StorageUtil storage = StorageUtil.getInstance(MainActivity.this);
			if (storage.loadAudio() != null && storage.loadAudio().size() > 0) {

				S.Log("Mainactvitiy pdf is exist ?? " + storage.loadAudio().get(storage.loadAudioIndex()).getPid() + " / " + storage.loadAudio().get(storage.loadAudioIndex()).getCid());
				// Each value is escaped with sqlEscapeString. A null user queries account ''.
				Product.product d = Product.getInstance(this).getSingleData("SELECT * FROM product WHERE account=" + DatabaseUtils.sqlEscapeString(S.user == null ? "" : String.valueOf(S.user.getUserId())) + " AND " + "pid=" + DatabaseUtils.sqlEscapeString(String.valueOf(storage.loadAudio().get(storage.loadAudioIndex()).getPid())) + " AND cid=" + DatabaseUtils.sqlEscapeString(String.valueOf(storage.loadAudio().get(storage.loadAudioIndex()).getCid())));

				// The player gets the "pdf" flag only if the PDF file exists and a product row
				// matches this user, pid and cid.
				if (new java.io.File(S.getPDFFilePath(this, storage.loadAudio().get(storage.loadAudioIndex()).getPid(), storage.loadAudio().get(storage.loadAudioIndex()).getCid())).exists() && d != null) {
					i.putExtra("pdf", true);
				}
				this.startActivity(i);
				Bungee.slideUp(this);
			} else {
				Toast.makeText(this, "재생목록이 없습니다.", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		try {
			String dbpath = MySQLiteOpenHelper.getDBPATH(getApplicationContext());
			File f = new File(dbpath);

			S.Log("DATABASE FILE EXISTS ==== " + f.exists());
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			S.Log(sw.toString());
		}
    }

    /**
     * Copies old audio files for pid into the app's external "audio" folder on a background
     * thread. The adapter is refreshed when the copy ends, whether or not it succeeded.
     */
    public void checkAfterStorage(String pid, final BaseAdapter sAdapter) {
		final File oP = S.getAudioPathOld(this, pid);
		File nP = new File(getExternalFilesDir(null).getPath() + File.separator + "audio");

		new AsyncTask<Void, Void, Void>() {
			ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = new ProgressDialog(MainActivity.this);
				pd.setIndeterminate(true);
				pd.setMessage("이전 파일 목록을 불러오는 중입니다.\n잠시만 기다려주세요.");
				pd.show();
			}

			@Override
			protected void onPostExecute(Void voids) {
				super.onPostExecute(voids);
				S.Log("File Copy Finished ........");
				pd.dismiss();
				if(sAdapter != null) {
					sAdapter.notifyDataSetChanged();
				}
			}

			@Override
			protected Void doInBackground(Void... voids) {
				copyFileOrDirectory(oP.getPath(), nP.getPath());
				return null;
			}
		}.execute();
	}

	/**
	 * Recursive copy: the source's own name is appended to dstDir, so copying ".../x" into "/d"
	 * produces "/d/x/...". Each level catches and logs its own exceptions, so a failing entry
	 * doesn't stop its siblings.
	 */
	public static void copyFileOrDirectory(String srcDir, String dstDir) {
		try {
			File src = new File(srcDir);
			File dst = new File(dstDir, src.getName());
			S.Log("dest file name ... " + dst + " / " + src.getName());

			if (src.isDirectory()) {
				String files[] = src.list();
				int filesLength = files.length;
				for (int i = 0; i < filesLength; i++) {
					String src1 = (new File(src, files[i]).getPath());
					copyFileOrDirectory(src1, dst.getPath());
				}
			} else {
				copyFile(src, dst);
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			S.Log(sw.toString());
		}
	}

	/**
	 * Creates missing parent folders and overwrites an existing dst, since FileOutputStream
	 * truncates it. IOException from createNewFile goes to the caller; errors during the copy are
	 * only logged.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (!dst.getParentFile().exists())
			dst.getParentFile().mkdirs();

		if (!dst.exists()) {
			dst.createNewFile();
		}

		S.Log(src.getPath());
		S.Log(dst.getPath());

		try {
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
			inChannel.close();
			outChannel.close();
		} catch (FileNotFoundException fnfe) {
			S.Log(fnfe.getMessage());
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			S.Log(ioe.getMessage());
			ioe.printStackTrace();
		}
	}

	/**
	 * Delivered on the main thread, and only while registered between onStart and onStop.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final S.FinishEvent event) {
		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unregister in onStop; a FinishEvent posted while stopped is not received.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}
}
