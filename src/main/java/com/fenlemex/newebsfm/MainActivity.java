package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.Ncg2SdkWrapper;
import com.fenlemex.newebsfm.common.Ncg2SdkWrapperListenerImpl;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.database.FixedTime;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.fragments.Coupon;
import com.fenlemex.newebsfm.fragments.Help;
import com.fenlemex.newebsfm.fragments.How;
import com.fenlemex.newebsfm.fragments.Main;
import com.fenlemex.newebsfm.fragments.Notice;
import com.fenlemex.newebsfm.fragments.Setting;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.pdu.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

import spencerstudios.com.bungeelib.Bungee;

public class MainActivity extends SupportActivity
implements PurchasesUpdatedListener, OnGetOwnedListListener {

	private final static int requestCodePurchase = 10000 ;

	private static final long WAIT_TIME = 2000 ;

	private KProgressHUD PackageProgress, OneStoreProgress;

	private TinyDB tinyDB;

	private static MainActivity instance;

	private Ncg2SdkWrapper mNcgSdkWrapper;
	private Ncg2SdkWrapperListenerImpl mNcg2SdkListener;

	private DrawerLayout mDrawer;
	private FrameLayout mDrawerList;

	private ProgressBar mProgress;
	private View mPlayer;
	private ImageView mImg;
	private TextView mTitle, mDesc;
	private Button mPrev, mPlay, mNext;

	private RestoreHandler mHandler ;

	BlockingQueue<HashMap<String,String>> queue = new LinkedBlockingQueue<HashMap<String,String>>();

	ArrayList<Thread> consumers = new ArrayList<Thread>(5);

	private int restoreMaxCount = 0 ;

	private ProgressDialog progressDialog ;

	private String developPayload = "";

	public Purchase currentPurchase = null;

	private KProgressHUD failedProgress;

	private BillingClient billingClient;
	AcknowledgePurchaseResponseListener aprListener = new AcknowledgePurchaseResponseListener () {
		@Override
		public void onAcknowledgePurchaseResponse (final BillingResult result) {

			S.Log("######################   onAcknowledgePurchaseResponse ................. " + result.getResponseCode());

			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

				String devPayLoad = developPayload ;
				S.Log( devPayLoad ) ;

				final HashMap<String, String> params = new HashMap<>() ;

				if (devPayLoad.split("_")[0].equals("package")) {
					params.put("package_id", devPayLoad.split("_")[1]) ;

					new getPackageInfo (S.getUrl("package_info"), params,
							devPayLoad.split("_")[2], currentPurchase.getOrderId(),
							devPayLoad.split("_")[1]).execute() ;

				} else if (devPayLoad.split("_")[0].equals("lesson")) { /// 개별 강의 구매

					params.put("courseID", devPayLoad.split("_")[2]) ;
					new getLectureList(S.getUrl("lesson_list"), params, devPayLoad.split("_")[1], devPayLoad.split("_")[2], devPayLoad.split("_")[3], false).execute() ;

					HashMap<String, String> param = new HashMap<>() ;
					param.put("userIdx", S.user.getUserIdx()) ;
					param.put("userId", S.user.getUserId()) ;
					param.put("course_id", devPayLoad.split("_")[2]) ;

					param.put("product_id", devPayLoad.split("_")[1]) ;

					param.put("product_name", devPayLoad.split("_")[3]);
					param.put("market_id", devPayLoad.split("_")[5]);
					param.put("product_market", S.marketText());
					param.put("order_id", currentPurchase.getOrderId()) ;
					param.put("commuter_YN", "N") ;
					param.put("is_book", devPayLoad.split("_")[6]) ;
					param.put("uniqueId", devPayLoad.split("_")[7]) ;

					S.Log("app_member_order_result  - [  normal item purchase : Google Store ] " + devPayLoad.split("_")[5]);
					new inputOrder(S.getUrl("app_member_order_result"), param).execute();

					String str_date = devPayLoad.split("_")[4] ;
					Calendar startP = Calendar.getInstance() ;
					Calendar endP = Calendar.getInstance() ;
					startP.set(2018, 10, 1);
					startP.add(Calendar.DAY_OF_YEAR, -1);
					endP.set(Integer.parseInt(str_date.split("-")[0]), Integer.parseInt(str_date.split("-")[1]), 1) ;

					S.Log(startP.getTime().toString() + " / " + endP.getTime().toString() + " / " + startP.after(endP) + " / " + startP.before(endP));

					if (startP.before(endP)) {

					}

				} else if (devPayLoad.split("_")[0].equals("subscribe")) {

					S.Log( devPayLoad + " / " + devPayLoad.split("_")[3]) ;

					/**  Local 정액제 DB Update processing **/

					FixedTime.Fixed f = FixedTime.getInstance(MainActivity.this).getFixed();
					f.pid = devPayLoad.split("_")[1];
					f.startDate = devPayLoad.split("_")[3];
					f.range = devPayLoad.split("_")[2];
					f.account = S.user.userId;

					FixedTime.getInstance(MainActivity.this).setData(f);


					HashMap<String, String> param = new HashMap<>();
					param.put("userIdx", S.user.getUserIdx());
					param.put("userId", S.user.getUserId());
					param.put("course_id", "");
					param.put("product_id", devPayLoad.split("_")[1]);
					param.put("market_id", devPayLoad.split("_")[6]);
					param.put("product_market", S.marketText() );

					param.put("order_id", currentPurchase.getOrderId());
					param.put("commuter_range", devPayLoad.split("_")[2]);
					param.put("lecture_start_date", devPayLoad.split("_")[3]);
					param.put("is_book", devPayLoad.split("_")[4]);
					param.put("commuter_YN", "Y");

					param.put("product_name", devPayLoad.split("_")[5]);
					param.put("uniqueId", devPayLoad.split("_")[7]) ;

					S.Log("app_member_order_result  - [  subscribe item purchase : Google Store ] " + devPayLoad.split("_")[5]);
					inputOrder input = new inputOrder(S.getUrl("app_member_order_result"), param);
					input.execute();

					billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(currentPurchase.getPurchaseToken()).build(),
							new ConsumeResponseListener() {

								@Override
								public void onConsumeResponse(BillingResult consumeResult, String strings) {
									S.Log("Billing Consume response .............. " + consumeResult.getResponseCode() + " / " + strings);
								}
							});

					if (S.user != null) {

						HashMap<String, String> rq = new HashMap<>();
						rq.put("userId", S.user.getUserId());

						new getSubscribeTask(S.getUrl("commuter_order_list"), rq).execute();
					}

				} else if (devPayLoad.split("_")[0].equals("mp3")) {

					S.Log( devPayLoad + " / " + devPayLoad.split("_")[3]) ;

					billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(currentPurchase.getPurchaseToken()).build(),
							new ConsumeResponseListener() {

								@Override
								public void onConsumeResponse(BillingResult consumeResult, String strings) {
								}
							});

					HashMap<String, String> param = new HashMap<>() ;

					param.put("order_history_mp3_idx", devPayLoad.split("_")[5]) ;
					param.put("userid", S.user.getUserId()) ;
					param.put("order_id", currentPurchase.getOrderId()) ;
					param.put("order_flag", "y") ;

					inputOrder p = new inputOrder(S.getUrl("change_order_mp3"), param, true) ;
					p.execute();
				}

				Toast.makeText(MainActivity.this, "구매가 완료되었습니다.", Toast.LENGTH_SHORT).show() ;

			}
		}
	} ;

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_player:

				Intent p = new Intent (MainActivity.this, PlayerActivity.class) ;
				StorageUtil storage = StorageUtil.getInstance(getApplicationContext()) ;

				if (storage.loadAudio() == null || storage.loadAudio().size() <= 0) {

					Toast.makeText(MainActivity.this, "재생목록이 없습니다.", Toast.LENGTH_SHORT).show();

				} else {

					S.Log("Mainactvitiy pdf is exist ?? " + storage.loadAudio().get(storage.loadAudioIndex()).getPid() + " / " + storage.loadAudio().get(storage.loadAudioIndex()).getCid()) ;

					Product.product pro = Product.getInstance(MainActivity.this).getSingleData(
							"SELECT * FROM product WHERE account='" + (S.user == null ? "" : S.user.getUserId()) + "' AND pid='" + storage.loadAudio().get(storage.loadAudioIndex()).getPid() + "' AND cid='" + storage.loadAudio().get(storage.loadAudioIndex()).getCid() + "'") ;

					File f = new File(S.getPDFFilePath(MainActivity.this, storage.loadAudio().get(storage.loadAudioIndex()).getPid(), storage.loadAudio().get(storage.loadAudioIndex()).getCid())) ;
					if (f.exists() && pro != null) {

						p.putExtra("pdf", true) ;
					}

					startActivity (p) ;
					Bungee.slideUp(MainActivity.this);
				}
				break;
			case R.id.main_bottom_play:

				if (MediaPlayerService.getInstance() != null && MediaPlayerService.getInstance().getMediaPlayer() != null) {

					if (MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {

						MediaPlayerService.getInstance().pauseMedia();

					} else {

						MediaPlayerService.getInstance().playMedia();
					}

				} else {

					StorageUtil util = StorageUtil.getInstance(getApplicationContext()) ;

					if (util.loadAudio() == null || util.loadAudio().size() <= 0) {

						Toast.makeText(MainActivity.this, "재생목록이 없습니다.", Toast.LENGTH_SHORT).show();

					} else {

						Intent play = new Intent(MainActivity.this, PlayerActivity.class);
						play.putParcelableArrayListExtra("playList", util.loadAudio()) ;

						Product.product pro = Product.getInstance(MainActivity.this).getSingleData(
								"SELECT * FROM product WHERE account='" + (S.user != null ? S.user.getUserId() : "") + "' AND pid='" + util.loadAudio().get(util.loadAudioIndex()).getPid() + "' AND cid='" + util.loadAudio().get(util.loadAudioIndex()).getCid() + "'") ;

						File f = new File(S.getPDFFilePath(MainActivity.this, util.loadAudio().get(util.loadAudioIndex()).getPid(), util.loadAudio().get(util.loadAudioIndex()).getCid())) ;
						if (f.exists() && pro != null) {

							play.putExtra("pdf", true) ;

						}

						startActivity (play) ;
						Bungee.slideUp(MainActivity.this);
					}

				}

				break;

			case R.id.main_bottom_prev:

				if (MediaPlayerService.getInstance() != null) {

					MediaPlayerService.getInstance().skipToPrevious();
				}

				break;

			case R.id.main_bottom_next:
				if (MediaPlayerService.getInstance() != null) {

					MediaPlayerService.getInstance().skipToNext();
				}
				break;
			}
		}
	};

	private View.OnClickListener menuListener = new View.OnClickListener () {

		@Override
		public void onClick(View view) {

			mDrawer.closeDrawers();

			setFragmentAnimator(new DefaultNoAnimator());

			SupportFragment topFragment = (SupportFragment) getTopFragment();

			switch (view.getId()) {
				case R.id.main_menu_notice:

					if (!S.isNetwork(MainActivity.this)) {

						Toast.makeText(MainActivity.this, "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();

					} else {

						topFragment.start (Notice.getInstance(), SupportFragment.SINGLETASK);
					}


					break;

				case R.id.main_menu_coupon:

					if (S.user == null) {

						Toast.makeText(MainActivity.this, "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();

					} else {
						topFragment.start(Coupon.getInstance(), SupportFragment.SINGLETASK);
					}


					break;

				case R.id.main_menu_mystudy:

					S.Log( "Menu mystudy ... " + topFragment.getClass().getName()) ;

					((Main)findFragment(Main.class)).goMyStudy();

					break;

				case R.id.main_menu_howto:

					topFragment.start (How.getIntance(), SupportFragment.SINGLETASK);
					break;

				case R.id.main_menu_help:

					topFragment.start (Help.getInstance(), SupportFragment.SINGLETASK);

					break;

				case R.id.main_menu_player:

					Intent intent = new Intent (MainActivity.this, PlayerActivity.class) ;

					StorageUtil st = StorageUtil.getInstance(getApplicationContext()) ;

					if (st.loadAudio() == null || st.loadAudio().size() <= 0) {

						Toast.makeText(MainActivity.this, "재생목록이 없습니다.", Toast.LENGTH_SHORT).show();

					} else {
						Product.product pro = Product.getInstance(MainActivity.this).getSingleData(
								"SELECT * FROM product WHERE account='" + (S.user == null ? "" : S.user.getUserId()) + "' AND pid='" + st.loadAudio().get(st.loadAudioIndex()).getPid() + "' AND cid='" + st.loadAudio().get(st.loadAudioIndex()).getCid() + "'") ;

						if (st.loadAudio().get(st.loadAudioIndex()).getPdfPath() != null && pro != null) {

							intent.putExtra("pdf", true) ;
						}

						startActivity(intent);
						Bungee.slideUp(MainActivity.this);
					}

					break;

				case R.id.main_menu_setting:

					topFragment.start (Setting.getInstance(), SupportFragment.SINGLETASK);
					break;
			}
		}
	};

	private long TOUCH_TIME = 0 ;

	private Dialog purchaseAlert = null ;

	private int noticeCount = 0 ;

	private IapPlugin mPlugin = null ;
	private String AppID = "YOUR_ONESTORE_APP_ID";

	private IapHelper mIapHelper = null ;
	private boolean samsungAlreadyOwned = false ;

	private boolean BillingClientIsSetup = false;

	List<Response.Product> productList = new ArrayList<>();

	int OneRestoreCount = 0;

	private int restoreCount = 0;

	private int restoreIndex = 0;

	ArrayList<String> restore = new ArrayList<>();

	private ArrayList<String> packageUniqueId = new ArrayList<>();

}
