/*
 * Runs the main screen and the store side of the app. It hosts the fragment stack, the drawer and
 * a bottom player bar tied to MediaPlayerService, and it buys or restores content through Google
 * Play, ONE store or Galaxy Store, as S.market selects. A purchase builds a "_"-joined payload in
 * developPayload and registers a pending order, whose server uniqueId is appended to the payload;
 * then the store opens. The store callback splits the payload to record the order and store
 * lessons locally. Restores queue store ids and server orders for five Consumer threads, and each
 * finished task moves restoreIndex toward restoreMaxCount.
 */
package com.fenlemex.newebsfm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.bumptech.glide.Glide;
import com.facebook.login.LoginManager;
import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.CustomTypefaceSpan;
import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.MySQLiteOpenHelper;
import com.fenlemex.newebsfm.common.Ncg2ExceptionlEventListenerImpl;
import com.fenlemex.newebsfm.common.Ncg2SdkWrapper;
import com.fenlemex.newebsfm.common.Ncg2SdkWrapperListenerImpl;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.database.Buy;
import com.fenlemex.newebsfm.database.FixedTime;
import com.fenlemex.newebsfm.database.Product;
import com.fenlemex.newebsfm.fragments.Coupon;
import com.fenlemex.newebsfm.fragments.Help;
import com.fenlemex.newebsfm.fragments.How;
import com.fenlemex.newebsfm.fragments.Lecture;
import com.fenlemex.newebsfm.fragments.LectureMp3;
import com.fenlemex.newebsfm.fragments.Main;
import com.fenlemex.newebsfm.fragments.MyStudyPurchase;
import com.fenlemex.newebsfm.fragments.Notice;
import com.fenlemex.newebsfm.fragments.Setting;
import com.fenlemex.newebsfm.views.ButtonEB;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.helper.ConverterFactory;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import spencerstudios.com.bungeelib.Bungee;

/**
 * Activity that runs purchase restore and package purchase for the Google Play, ONE store and
 * Galaxy Store paths. It receives Play Billing purchase updates, and it receives the Galaxy Store
 * owned-product result requested in startRestore.
 */
/**
 * Hosts the purchase flows for the market chosen by S.market (0, 1 or 2), along with the notice
 * badge and subscription sync tasks. Dialogs and tasks all run against this activity.
 */
public class MainActivity extends SupportActivity implements PurchasesUpdatedListener, OnGetOwnedListListener {

	private final static int requestCodePurchase = 10000 ;

	/**
	 * Window in milliseconds for the double back press. A second press counts only if it comes
	 * within this span of TOUCH_TIME. Otherwise it restarts the wait and shows the toast again.
	 */
	private static final long WAIT_TIME = 2000 ;

	/**
	 * PackageProgress is one HUD shared by all preInsertPackageTask runs of a package purchase. It
	 * is created only when none is showing, and it is dismissed by the task numbered last or on
	 * any failure. OneStoreProgress is shown while ONE store history batches are fetched, and
	 * RestoreHandler dismisses it once every batch has answered.
	 */
	private KProgressHUD PackageProgress, OneStoreProgress;

	/**
	 * Created in onCreate and read by startRestore, which stores the "restore" flag in it. A
	 * restore therefore must not start before onCreate has run, or the putBoolean call throws on a
	 * null field.
	 */
	private TinyDB tinyDB;

	/**
	 * Set in onCreate after the root fragment is loaded, and handed out by getInstance. This class
	 * does not reset it in onDestroy, so it keeps pointing at the most recently created activity.
	 */
	private static MainActivity instance;

	/**
	 * The wrapper comes from its singleton in onCreate, and the listener is built in
	 * initializeNcgAgent. Both are handed out through the getm getters, so callers see null until
	 * onCreate has run.
	 */
	private Ncg2SdkWrapper mNcgSdkWrapper;
	private Ncg2SdkWrapperListenerImpl mNcg2SdkListener;

	/**
	 * Looked up again by initView on every resume. mDrawerList is the drawer panel whose width
	 * initView resets each time, so a rotation or resize gets the new screen width.
	 */
	private DrawerLayout mDrawer;
	private FrameLayout mDrawerList;

	/**
	 * Bottom player bar views found by initView. onResume lends mProgress, mPlay, mTitle, mDesc
	 * and mImg to MediaPlayerService and onPause hands it nulls. The service can therefore update
	 * them only while this activity is resumed.
	 */
	private ProgressBar mProgress;
	private View mPlayer;
	private ImageView mImg;
	private TextView mTitle, mDesc;
	private Button mPrev, mPlay, mNext;

	/**
	 * Paces a ONE store restore. testOne replaces it on every call. Each batch response or error
	 * sends it one empty message, which either asks for the next batch or finishes the restore
	 * with the server order list.
	 */
	private RestoreHandler mHandler ;

    /**
     * Restore work items. A mode "0" entry carries "storeid". A mode "1" entry carries "index",
     * "cid", "pid" and "product_name". The queue is unbounded, so put() does not wait for space.
     */
    BlockingQueue<HashMap<String, String>> queue = new LinkedBlockingQueue<HashMap<String, String>>();

	// ============================ Inapppurchase start !============================
	
	ArrayList<Thread> consumers = new ArrayList<Thread>(5);

    /**
     * Set to the combined count of store purchases and server orders that a restore run queues.
     */
    private int restoreMaxCount = 0;

	/**
	 * Restore dialog for the current run. Each restore path creates a new one only when it finds
	 * something to restore. restoreTask and restore-mode getLectureList then move its bar and
	 * dismiss it a second after the last expected result.
	 */
	private ProgressDialog progressDialog ;

    /**
     * Fields split on "_"; field 0 picks the kind ("package", "lesson", "subscribe", "mp3") and
     * fixes which later indexes are read, e.g. lesson uses 1-5 and 7, mp3 uses 4 and 5.
     */
    private String developPayload = "";

	/**
	 * The Play purchase whose acknowledgement is in flight. It is set just before
	 * acknowledgePurchase so aprListener can read its order id and purchase token. A later
	 * acknowledge overwrites it, so aprListener sees the purchase acknowledged most recently.
	 */
	public Purchase currentPurchase = null;

	private KProgressHUD failedProgress;

	/**
	 * Built and connected in onCreate, with this activity as the PurchasesUpdatedListener.
	 * onResume checks it for null before querying, and onDestroy ends its connection.
	 */
	private BillingClient billingClient;
	/**
	 * Called when acknowledgePurchase completes. On OK, the first payload field picks the branch.
	 * A package loads its courses. A lesson stores its lessons and records the order. A
	 * subscription updates FixedTime, records, consumes and resyncs. An mp3 consumes and marks its
	 * order paid. Any other response code does nothing, with no toast.
	 */
	AcknowledgePurchaseResponseListener aprListener = new AcknowledgePurchaseResponseListener () {
		@Override
		public void onAcknowledgePurchaseResponse (final BillingResult result) {

			S.Log("######################   onAcknowledgePurchaseResponse ................. " + result.getResponseCode());

			// Anything but OK ends here. A failed acknowledgement therefore leaves the server
			// order and the local lesson data as they were.
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

				// Lesson payloads are laid out as lesson_pid_cid_title_date_item_book, and
				// preInsertTask appends _uniqueId, so index 7 is the server's id. With pid "5",
				// cid "77", title "A", date "2019-03", item "x", book "y" and id "9", the split
				// gives [lesson, 5, 77, A, 2019-03, x, y, 9].
				String devPayLoad = developPayload ;
				S.Log( devPayLoad ) ;

				final HashMap<String, String> params = new HashMap<>() ;

				// Package payloads read field 1 as the package id and field 2 as the SKU.
				// getPackageInfo then starts one getLectureList per course with this order id, so
				// each course sends its own order record.
				if (devPayLoad.split("_")[0].equals("package")) {
					params.put("package_id", devPayLoad.split("_")[1]) ;

					new getPackageInfo (S.getUrl("package_info"), params,
							devPayLoad.split("_")[2], currentPurchase.getOrderId(),
							devPayLoad.split("_")[1]).execute() ;

				} else if (devPayLoad.split("_")[0].equals("lesson")) { /// 개별 강의 구매

					// Fetches and stores the lessons of course field 2 under product field 1, with
					// field 3 as the name. The false isPackage flag makes that task call
					// goPurchase itself once the rows are written.
					params.put("courseID", devPayLoad.split("_")[2]) ;
					new getLectureList(S.getUrl("lesson_list"), params, devPayLoad.split("_")[1], devPayLoad.split("_")[2], devPayLoad.split("_")[3], false).execute() ;

					// This order map is sent while getLectureList is still running. The order
					// record and the lesson download may finish in either order.
					HashMap<String, String> param = new HashMap<>() ;
					param.put("userIdx", S.user.getUserIdx()) ;
					param.put("userId", S.user.getUserId()) ;
					param.put("course_id", devPayLoad.split("_")[2]) ;

					param.put("product_id", devPayLoad.split("_")[1]) ;

					param.put("product_name", devPayLoad.split("_")[3]);
					// Field 5 is the store item id and field 6 the lowercase y/n book flag, in the
					// order startPurchase wrote them for markets 0 and 2.
					param.put("market_id", devPayLoad.split("_")[5]);
					param.put("product_market", S.marketText());
					// The order id comes from currentPurchase, so it belongs to the purchase
					// acknowledged last.
					param.put("order_id", currentPurchase.getOrderId()) ;
					param.put("commuter_YN", "N") ;
					param.put("is_book", devPayLoad.split("_")[6]) ;
					param.put("uniqueId", devPayLoad.split("_")[7]) ;

					S.Log("app_member_order_result  - [  normal item purchase : Google Store ] " + devPayLoad.split("_")[5]);
					// Posts the finished order to app_member_order_result. inputOrder shows and
					// dismisses its own HUD, and the response is not read.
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
					// Subscription fields are 1 for product id, 2 for range and 3 for start date.
					// They are written into the local FixedTime record before the server hears of
					// the order, and account is the signed-in user's id.
					f.pid = devPayLoad.split("_")[1];
					f.startDate = devPayLoad.split("_")[3];
					f.range = devPayLoad.split("_")[2];
					f.account = S.user.userId;

					FixedTime.getInstance(MainActivity.this).setData(f);


					// A subscription order has an empty course_id and commuter_YN "Y". The restore
					// paths keep only orders whose commuterYN is "n", so these are never queued
					// for restore.
					HashMap<String, String> param = new HashMap<>();
					param.put("userIdx", S.user.getUserIdx());
					param.put("userId", S.user.getUserId());
					param.put("course_id", "");
					param.put("product_id", devPayLoad.split("_")[1]);
					// In subscribe payloads the market id is field 6 and the book flag is field 4.
					// This order differs from lesson payloads, so the two cannot share index
					// constants.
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

					// Consuming after the order is recorded lets the same subscription SKU be
					// bought again. The consume result is only logged, and nothing below waits for
					// it.
					billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(currentPurchase.getPurchaseToken()).build(),
							new ConsumeResponseListener() {

								@Override
								public void onConsumeResponse(BillingResult consumeResult, String strings) {
									S.Log("Billing Consume response .............. " + consumeResult.getResponseCode() + " / " + strings);
								}
							});

					// Resyncs subscriptions from the server. getSubscribeTask rebuilds the
					// FixedTime and Product rows from commuter_order_list and then opens the
					// purchase list.
					if (S.user != null) {

						HashMap<String, String> rq = new HashMap<>();
						rq.put("userId", S.user.getUserId());

						new getSubscribeTask(S.getUrl("commuter_order_list"), rq).execute();
					}

				} else if (devPayLoad.split("_")[0].equals("mp3")) {

					S.Log( devPayLoad + " / " + devPayLoad.split("_")[3]) ;

					// The mp3 item is consumed before the order change is posted, and the consume
					// result is ignored.
					billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(currentPurchase.getPurchaseToken()).build(),
							new ConsumeResponseListener() {

								@Override
								public void onConsumeResponse(BillingResult consumeResult, String strings) {
								}
							});

					HashMap<String, String> param = new HashMap<>() ;

					// Field 5 is the order_history_mp3_idx that preMp3Task appended. Flag "y"
					// marks the order paid, and the true flag makes inputOrder refresh the
					// Purchase fragment's mp3 list.
					param.put("order_history_mp3_idx", devPayLoad.split("_")[5]) ;
					param.put("userid", S.user.getUserId()) ;
					param.put("order_id", currentPurchase.getOrderId()) ;
					param.put("order_flag", "y") ;

					inputOrder p = new inputOrder(S.getUrl("change_order_mp3"), param, true) ;
					p.execute();
				}

				// Shown for every OK acknowledgement, even when the payload kind matched none of
				// the branches above.
				Toast.makeText(MainActivity.this, "구매가 완료되었습니다.", Toast.LENGTH_SHORT).show() ;

			}
		}
	} ;

	/**
	 * Shared click handler for the bottom player bar and its previous, play and next buttons,
	 * dispatched by view id. Ids other than these four fall through the switch with no effect.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_player:

				// The player opens on the saved playlist. Nothing opens when that playlist is
				// missing or empty; a toast is shown instead.
				Intent p = new Intent (MainActivity.this, PlayerActivity.class) ;
				StorageUtil storage = StorageUtil.getInstance(getApplicationContext()) ;

				if (storage.loadAudio() == null || storage.loadAudio().size() <= 0) {

					Toast.makeText(MainActivity.this, "재생목록이 없습니다.", Toast.LENGTH_SHORT).show();

				} else {

					S.Log("Mainactvitiy pdf is exist ?? " + storage.loadAudio().get(storage.loadAudioIndex()).getPid() + " / " + storage.loadAudio().get(storage.loadAudioIndex()).getCid()) ;

					// The pdf extra needs both a product row for this user, pid and cid, and the
					// PDF file on disk. A signed-out user is looked up under an empty account.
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

				// With a live player the button only toggles playback, and PlayerActivity is not
				// opened.
				if (MediaPlayerService.getInstance() != null && MediaPlayerService.getInstance().getMediaPlayer() != null) {

					if (MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {

						MediaPlayerService.getInstance().pauseMedia();

					} else {

						MediaPlayerService.getInstance().playMedia();
					}

				} else {

					// Without a player, PlayerActivity is started with the whole saved playlist in
					// the playList extra, so it has the list to play from.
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

				// With no service instance the press does nothing; there is no player to step
				// through.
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

	/**
	 * Drawer menu handler. It always closes the drawer and turns animations off before acting. It
	 * opens screens by starting them on the current top fragment in SINGLETASK mode.
	 */
	private View.OnClickListener menuListener = new View.OnClickListener () {

		@Override
		public void onClick(View view) {

			mDrawer.closeDrawers();

			setFragmentAnimator(new DefaultNoAnimator());

			// The top fragment is cast to SupportFragment. loadRootFragment put Main at the bottom
			// of this stack, and every screen opened here is started the same way.
			SupportFragment topFragment = (SupportFragment) getTopFragment();

			switch (view.getId()) {
				case R.id.main_menu_notice:

					// Notices need the network, and the check is made at click time, not when the
					// drawer opens.
					if (!S.isNetwork(MainActivity.this)) {

						Toast.makeText(MainActivity.this, "네트워크를 확인해주세요", Toast.LENGTH_SHORT).show();

					} else {

						topFragment.start (Notice.getInstance(), SupportFragment.SINGLETASK);
					}


					break;

				case R.id.main_menu_coupon:

					// Coupons need a signed-in user in S.user; otherwise only a toast is shown.
					if (S.user == null) {

						Toast.makeText(MainActivity.this, "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();

					} else {
						topFragment.start(Coupon.getInstance(), SupportFragment.SINGLETASK);
					}


					break;

				case R.id.main_menu_mystudy:

					S.Log( "Menu mystudy ... " + topFragment.getClass().getName()) ;

					// My study is handed to the Main fragment rather than started here.
					// findFragment must return a Main, or the call throws.
					findFragment(Main.class).goMyStudy();

					break;

				case R.id.main_menu_howto:

					topFragment.start (How.getIntance(), SupportFragment.SINGLETASK);
					break;

				case R.id.main_menu_help:

					topFragment.start (Help.getInstance(), SupportFragment.SINGLETASK);

					break;

				case R.id.main_menu_player:

					// Same rules as the bottom bar. A saved, non-empty playlist is required, and
					// pdf is set only when the product row and the PDF file both exist.
					Intent intent = new Intent (MainActivity.this, PlayerActivity.class) ;

					StorageUtil st = StorageUtil.getInstance(getApplicationContext()) ;

					if (st.loadAudio() == null || st.loadAudio().size() <= 0) {

						Toast.makeText(MainActivity.this, "재생목록이 없습니다.", Toast.LENGTH_SHORT).show();

					} else {
						Product.product pro = Product.getInstance(MainActivity.this).getSingleData(
								"SELECT * FROM product WHERE account='" + (S.user == null ? "" : S.user.getUserId()) + "' AND pid='" + st.loadAudio().get(st.loadAudioIndex()).getPid() + "' AND cid='" + st.loadAudio().get(st.loadAudioIndex()).getCid() + "'") ;

						if (new File(S.getPDFFilePath(MainActivity.this, st.loadAudio().get(st.loadAudioIndex()).getPid(), st.loadAudio().get(st.loadAudioIndex()).getCid())).exists() && pro != null) {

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

	/**
	 * Time of the last back press that showed the exit toast, from System.currentTimeMillis. It is
	 * 0 until the first press.
	 */
	private long TOUCH_TIME = 0 ;

    /**
     * Holds the latest confirm dialog from any startPurchase variant, not only ONE store. Store
     * callbacks dismiss it when a result comes back.
     */
    private Dialog purchaseAlert = null;    // alert dialog for ONE Store purchase

	/**
	 * Unread notice count. noticeTask resets it before each fetch and shows it in the drawer and
	 * toolbar badges.
	 */
	private int noticeCount = 0 ;

	// =============================================================================
	// ========================= Onestore inapp purchase ===========================
	// =============================================================================
	private IapPlugin mPlugin = null;
	/**
	 * Application id sent with every ONE store product, history and payment request made here.
	 */
	private String AppID = "YOUR_ONESTORE_APP_ID";

	/**
	 * Galaxy Store helper. It is fetched from IapHelper.getInstance and set to production mode
	 * right before each payment or owned-list call.
	 */
	private IapHelper mIapHelper = null ;
	/**
	 * Set when a Galaxy Store payment returns -1003. Nothing in this class resets it.
	 */
	private boolean samsungAlreadyOwned = false ;

	/**
	 * Set true when setup finishes, whatever its response code, and false on disconnect. Here it
	 * is only logged.
	 */
	private boolean BillingClientIsSetup = false;

    /**
     * Replaced with the ONE store product info response on each restore.
     */
    List<Response.Product> productList = new ArrayList<Response.Product>();

    /**
     * Set once, on the first ONE store response, to the number of 200-product batches. A later
     * restore keeps the first value.
     */
    int OneRestoreCount=0;

	/**
	 * Zero-based index of the ONE store batch that test builds next. The product-info callback in
	 * startRestore resets it, and every history response or error in testOne moves it on by one.
	 */
	private int restoreCount = 0;

    /**
     * Number of restoreTask results received. It is compared with restoreMaxCount and fed to the
     * progress bar.
     */
    private int restoreIndex = 0;

    /**
     * SKUs from the store purchase history for the current restore run. The list is replaced at
     * the start of each run.
     */
    ArrayList<String> restore = new ArrayList<String>();

	/**
	 * On a failed "package" purchase, one cancel request with status "C" is sent per entry here.
	 */
	private ArrayList<String> packageUniqueId = new ArrayList<>();

	/**
	 * Galaxy Store owned-list result, requested by startRestore for market 2. Error code 0 with a
	 * list adds every owned item id to restore and fetches the server order list. It then queues
	 * store ids first and filtered orders after, the same as the Play path. A null errorVo or a
	 * null list does nothing, and other codes are only logged.
	 */
	@Override
	public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> arrayList) {
		S.Log ("onGetOwnedProducts");
		if (errorVo != null) {
			if (errorVo != null && errorVo.getErrorCode() == 0) {
				 if (arrayList != null) {
	                for (int i = 0; i < arrayList.size(); i++) {
	                	OwnedProductVo owned = arrayList.get(i);
	                	// startRestore emptied restore, so it now holds only this list's item ids.
	                	restore.add(owned.getItemId());
	    				S.Log ("onGetOwnedProducts   RESTORE ITEM ID ======== " + owned.getItemId());
	                }

					final HashMap<String,String> hashMap = new HashMap<String, String>();
	    			// Requires a signed-in user in S.user.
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
	    						// Parse errors, including a null response, skip everything below
	    						// and are only logged. The restore then shows neither a toast nor
	    						// a dialog.
	    						JSONArray restoreArray = new JSONArray(result);
	    						JSONArray array = new JSONArray();

								// Keeps only orders with commuterYN "n" and a course_id of three
								// or more characters. This is the same filter the other restore
								// paths use.
								for (int i = 0; i<restoreArray.length(); i++) {
									if (restoreArray.getJSONObject(i).getString("commuterYN").equalsIgnoreCase("n")) {		// 일반구매만.
										if (restoreArray.getJSONObject(i).getString("course_id").length() >= 3) {		// 강의만
											array.put(restoreArray.getJSONObject(i));
										}

									}
								}

	    						S.Log(restore.size() + " / " + array.length() + " / " + array.toString());

	    						// With nothing owned and no server orders, a toast is shown.
	    						// restoreMaxCount and the queue stay as they were.
	    						if (restore.size() + array.length() == 0) {
	    							Toast.makeText(MainActivity.this, "복원할 구매목록이 없습니다.", Toast.LENGTH_SHORT).show();




	    						}else {
									// The dialog is built only when there is work, and before
									// anything is queued. The tasks started for these items
									// therefore find this run's dialog.
									progressDialog = new ProgressDialog(MainActivity.this);
									progressDialog.setMessage("구매하신 스토어와 계정이 일치한 상품만 복구가능합니다.\n복구 중에는 앱을 종료하실 수 없습니다.");
									progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									progressDialog.setIndeterminate(true);
									progressDialog.setMax(restore.size() + array.length());
									progressDialog.setCancelable(false);
									progressDialog.show();

	    							HashMap<String,String> restoreOrder = new HashMap<String,String>();

									// Set before any item is queued. The consumers may start on
									// the first item while this loop is still queuing the rest, so
									// an early result must already compare against this run's
									// total.
									restoreMaxCount = restore.size() + array.length();

									// Store ids come first as mode "0", then orders as mode "1"
									// with their position in the filtered array. With 1 owned id
									// and 2 orders, i=0 is mode "0" and i=1 and i=2 are mode "1"
									// with index 0 and 1.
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
	    	    			// The order list request runs in the background with the user id as
	    	    			// its only field, and its string result goes to onPostExecute on the
	    	    			// main thread.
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

	/**
	 * Galaxy Store payment result. Code 0 records the purchase by payload kind, as aprListener
	 * does, but with the store's item id and purchase id. Code -1003 looks the item up in the
	 * owned list and re-registers matching content. Code 1 reports the pending orders as
	 * cancelled. A null errorVo or any other code does nothing.
	 */
	private OnPaymentListener payListener = new OnPaymentListener() {
		public void onPayment(ErrorVo arg0, PurchaseVo arg1) {
			
			if (arg0 != null && arg0.getErrorCode() == 0) {
				S.Log("ALREADY PURCHAWED              ...........        1  " + arg0.getExtraString() + " / " + arg0.getErrorString());
				S.Log("ALREADY PURCHAWED              ...........        1  " + arg1 + " / " + arg0.getErrorCode());
				
				String payload = developPayload;
				
				S.Log("payment result payload .... " + payload);
				
				HashMap<String, String> param_data = new HashMap<String, String>();

				// The item id and purchase id from the store result stand in for the SKU and order
				// id that the Play path reads from the payload and from currentPurchase.
				if (payload.split("_")[0].equals("package")) {			// load package extra data
					param_data.put("package_id", payload.split("_")[1]);

					new getPackageInfo(S.getUrl("package_info"), param_data, arg1.getItemId(), arg1.getPurchaseId(), payload.split("_")[1]).execute();
				}else if (payload.split("_")[0].equals("lesson")) {		// load lesson extra data
					param_data.put("courseID", payload.split("_")[2]);

					// Stores the course's lessons. With isPackage false, that task calls
					// goPurchase itself.
					new getLectureList(S.getUrl("lesson_list"), param_data, payload.split("_")[1], payload.split("_")[2], payload.split("_")[3], false).execute();

					HashMap<String, String> param_order = new HashMap<String, String>();
					param_order.put("userIdx", S.user.getUserIdx());
					param_order.put("userId", S.user.getUserId());
					param_order.put("course_id", payload.split("_")[2]);
					param_order.put("product_id", payload.split("_")[1]);
					param_order.put("product_name", payload.split("_")[3]);	// 네이티브 상품명
					// market_id is the store's item id here, not payload field 5.
					param_order.put("market_id", arg1.getItemId());
					param_order.put("product_market", S.marketText());
					param_order.put("order_id", arg1.getPurchaseId());
					param_order.put("commuter_YN", "N");			// 일반구매
					param_order.put("is_book", payload.split("_")[6]);
					param_order.put("uniqueId", payload.split("_")[7]);

					S.Log("app_member_order_insert 7777777777777 " + payload.split("_")[6]);
					// Records the order with the purchase id as order_id and field 7 as uniqueId.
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

					// Same local FixedTime write as the Play subscribe branch: product from field
					// 1, start date from field 3, range from field 2.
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
					// market_id and order_id come from the store result, and the other values come
					// from the subscribe payload.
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

					// Resyncs from the server so that FixedTime and Product match the order just
					// recorded.
					if(S.user != null) {
						HashMap<String, String> param = new HashMap<>();
						param.put("userId", S.user.getUserId());
						new getSubscribeTask(S.getUrl("commuter_order_list"), param).execute();
					}
				}else if (payload.split("_")[0].equals("mp3")) {		// load mp3 extra data
					// The mp3 order index is field 5. Flag "y" with the purchase id marks it paid,
					// and the true flag refreshes the Purchase fragment's mp3 list.
					param_data = new HashMap<String, String>();
					param_data.put("order_history_mp3_idx", payload.split("_")[5]);
					param_data.put("userid", S.user.getUserId());
					param_data.put("order_id", arg1.getPurchaseId());
					param_data.put("order_flag", "y");

					new inputOrder(S.getUrl("change_order_mp3"), param_data, true).execute();
				}
				// Shown after any code-0 result. The confirm dialog is then closed if it is still
				// showing.
				Toast.makeText(MainActivity.this, "구매가 완료되었습니다.", Toast.LENGTH_SHORT).show();
				if(purchaseAlert != null && purchaseAlert.isShowing()) {
					purchaseAlert.dismiss();
				}

			}else if (arg0 != null && arg0.getErrorCode() == -1003) {
				// -1003 is the already-owned case. The flag is set before the owned list is read
				// again.
				samsungAlreadyOwned = true;
				
				S.Log("ALREADY PURCHAWED              ...........        1  " + arg0.getExtraString() + " / " + arg0.getErrorString());
				S.Log("ALREADY PURCHAWED              ...........        1  " + arg1);

				// The lookup runs on a new thread after a 100 ms pause, so this payment callback
				// returns before getOwnedList is called.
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

						// Asks for every owned item type. The result goes to this inner listener,
						// not to the activity's own onGetOwnedProducts, so restore is not touched.
						mIapHelper.getOwnedList("all", new OnGetOwnedListListener() {
							@Override
							public void onGetOwnedProducts(ErrorVo arg0, ArrayList<OwnedProductVo> arg1) {
								if (arg0 != null && arg0.getErrorCode() == 0) {
				            		if (arg1 != null) {
				            			// The id to match depends on the payload: the SKU in field
				            			// 2 for a package, and the store item in field 5 for a
				            			// lesson. subscribe and mp3 return here, before the toast,
				            			// so they register nothing.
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
										// Each owned item whose id equals comparePid, ignoring
										// case, is re-registered. param_data is shared across the
										// loop and replaced inside the lesson branch.
										for (int i = 0; i < arg1.size(); i++) {
											OwnedProductVo owned = arg1.get(i);
											
											if (owned.getItemId().equalsIgnoreCase(comparePid)) {
												if (developPayload.split("_")[0].equals("package")) {// load package extra data

													param_data.put("package_id", developPayload.split("_")[1]);

													// A null order id makes the getLectureList tasks
													// this starts report each course's uniqueId with
													// status "R" instead of sending an order record.
													new getPackageInfo(S.getUrl("package_info"), param_data, owned.getItemId(), null, developPayload.split("_")[1]).execute();
												}else if (developPayload.split("_")[0].equals("lesson")) {		// load lesson extra data

													param_data.put("courseID", developPayload.split("_")[2]);

													// Restores the lesson rows locally. The order is
													// then reported with status "R" through field 7
													// rather than recorded again.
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

										// Closes the confirm dialog after the matching pass, even
										// when no owned item matched.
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

				// The code-1 branch reports each pending order made for this purchase with status
				// "C". Packages report every id in packageUniqueId, lessons and subscriptions
				// report field 7, and mp3 reports its order index with lowercase "c".
				S.Log("ERROR PURCHAWED              ...........        1  " + arg0.getExtraString() + " / " + arg0.getErrorString());
				S.Log("ERROR PURCHAWED              ...........        1  " + arg1);

				HashMap<String, String> param_data = new HashMap<String, String>();

				if (developPayload.split("_")[0].equals("package")) {			// load package failed data

					// packageUniqueId holds one id per course whose insert succeeded. A package of
					// 3 courses therefore sends 3 cancel reports.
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


	/**
	 * Subscription price data from subscribeTask. It stays null until a response parses, and a
	 * later parse failure keeps the earlier array.
	 */
	JSONArray subsArray = null;

	/**
	 * Play Billing purchase callback. With a list, the first purchased item that is not yet
	 * acknowledged is acknowledged, and aprListener records it; pending and other states only show
	 * a toast. Without a list, response code 7 re-registers content the store reports as owned.
	 * Every other code reports this purchase's pending orders as cancelled.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if(purchases != null) {
			S.Log("Purchase Updated .... " + purchases.size() + " / " + billingResult.getResponseCode());
			for(Purchase p : purchases) {
				// Reads only the first SKU, so each purchase is expected to carry one product.
				S.Log(p.getSkus().get(0) + " / " + p.getOrderId() + " / " + p.getPackageName() + " / " + p.getPurchaseToken() + " / " + p.getPurchaseState());

				// A purchased item that is already acknowledged is passed over with no toast.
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
					// A pending payment only shows a toast here. onResume and the setup query in
					// onCreate acknowledge it once it reports PURCHASED.
					Toast.makeText(this, "결제가 지연되고 있습니다.\n완료되면 자동으로 처리됩니다.", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "결제가 실패하였습니다.", Toast.LENGTH_SHORT).show();
				}
			}

			// The confirm dialog is closed whatever the purchase states were.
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

                // productID is the SKU to look for among owned purchases: field 2 of a package
                // payload, field 5 of a lesson payload, field 4 of an mp3 payload, and empty for
                // any other kind.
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
                        // queryPurchases is the synchronous query, so this list is ready without
                        // waiting for another callback.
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
                                    // A null order id here makes every course's getLectureList
                                    // report its uniqueId with status "R".
                                    args.put("package_id", developPayload.split("_")[1]);
                                    new getPackageInfo(S.getUrl("package_info"), args, developPayload.split("_")[2], null, developPayload.split("_")[1]).execute();
                                } else if (developPayload.split("_")[0].equals("lesson")) {
                                    S.Log("SDFFFFSFSDSFDSFDS .... " + " 2");
                                    args.put("courseID", developPayload.split("_")[2]);
                                    S.Log("SDFFFFSFSDSFDSFDS .... " + " 22");
                                    // Stores the lessons again locally. The false flag makes that
                                    // task open the purchase list afterward.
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
                                // Only the first owned purchase with the matching SKU is handled.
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
                // packageUniqueId has one id per successful course insert of this package, and
                // each id gets its own cancel report.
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
				// The toast carries the numeric response code; for example, it shows 1 when the
				// user backs out of the store screen.
				Toast.makeText(this, "상품구매중 문제가 발생하였습니다. (CODE=" + billingResult.getResponseCode() + ")", Toast.LENGTH_SHORT).show();
			}
		}
	}

    /**
     * Returns null until onCreate has loaded the root fragment.
     */
    public static MainActivity getInstance() { return instance; }

	/**
	 * Order matters here. The layout is set, billing connects, the restore consumers start and the
	 * NCG agent is set up. Then the root Main fragment is loaded, and only after that is instance
	 * published and a notification launch handled.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);

		// Pending purchases must be enabled for the billing library to build the client.
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		// The connection is asynchronous. Purchases left from an earlier run and subscription
		// prices are handled only in onBillingSetupFinished.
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

				// subscribeTask then consumes owned in-app items that match any course in the
				// returned price list, so those SKUs can be bought again.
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

		// The consumers start before any work exists, and each one blocks in queue.take until a
		// restore queues items.
		for (Thread t : consumers) {
			t.start();
		}

		S.Log("THREAD STATE 222222 >>> " + consumers.get(0).getState());

		
		tinyDB = new TinyDB(this);

		mNcgSdkWrapper = Ncg2SdkWrapper.getInstance();

		// The NCG agent is set up before the root fragment is loaded and before instance is
		// published.
		initializeNcgAgent();


		// The root fragment is added only when none exists yet, so a recreated activity doesn't
		// stack a second Main.
		if (findFragment(Main.class) == null) {
			loadRootFragment(R.id.main_container, Main.newInstance());	//Main 생성
		}
		
		// Published after the root fragment is loaded, so getInstance returns null throughout the
		// earlier setup.
		instance = this;

		// Launched from the notification: opens the player on the saved playlist. With no saved
		// playlist it shows a toast and returns, skipping the database check below.
		if (getIntent().getBooleanExtra("notifi", false)) {
			Intent i = new Intent(MainActivity.this, PlayerActivity.class);
			StorageUtil storage = StorageUtil.getInstance(MainActivity.this);
			// Only a saved, non-empty playlist opens the player.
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

		// Only logs whether the database file exists. Any exception while finding its path is
		// logged and ignored.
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
		// Both folders are computed on the calling thread, and only the copy runs in the
		// background.
		final File oldDir = S.getAudioPathOld(this, pid);
		File newDir = new File(getExternalFilesDir(null).getPath() + File.separator + "audio");

		// An indeterminate dialog stays up for the whole copy and is dismissed in onPostExecute on
		// the main thread.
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
				// copyFileOrDirectory appends the source's name, so the old folder lands inside
				// audio under its own name. For example, an old folder "17" becomes audio/17.
				copyFileOrDirectory(oldDir.getPath(), newDir.getPath());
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
			// dst is the copy target: dstDir plus the source's own name.
			File dst = new File(dstDir, src.getName());
			S.Log("dest file name ... " + dst + " / " + src.getName());

			if (src.isDirectory()) {
				// File.list returns null when the folder can't be read. Reading its length then
				// throws, and the catch below logs it.
				String files[] = src.list();
				int filesLength = files.length;
				for (int i = 0; i < filesLength; i++) {
					// Each child is copied into dst, so the folder tree is rebuilt level by level
					// under the same names.
					copyFileOrDirectory(new File(src, files[i]).getPath(), dst.getPath());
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
		// Parent folders are created first so that the output stream can open the file.
		if (!dst.getParentFile().exists())
			dst.getParentFile().mkdirs();

		if (!dst.exists()) {
			dst.createNewFile();
		}

		S.Log(src.getPath());
		S.Log(dst.getPath());

		// Both channels close when the try block ends, even after an exception.
		try (FileChannel inChannel = new FileInputStream(src).getChannel();
			 FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
			// Transfers from position 0, using the source's size at the moment of the call.
			outChannel.transferFrom(inChannel, 0, inChannel.size());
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
		// Any FinishEvent closes this activity, whatever fragment is on top.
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

	public void setBottomPlayerStatus() {
		
		// Checks the bar after playlist contents may have changed. A non-empty playlist leaves the
		// bar as it is.
		StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

		// Runs when the stored playlist is missing or empty. It stops the service's player if one
		// exists and resets the bottom bar to the empty state.
		if(storage.loadAudio() == null || storage.loadAudio().size() == 0) {
			
			Toast.makeText(MainActivity.this, "재생중이던 음원이 삭제되어 재생을 중지합니다.", Toast.LENGTH_SHORT).show();
			
			if(MediaPlayerService.getInstance() != null) {
				// Stops and releases the service's player so it no longer plays an item that was
				// removed.
				MediaPlayerService.getInstance().destroyMediaPlayer();
			}
			// Max 100 at position 0 is the bar's empty state, the same one onResume uses.
			mProgress.setMax(100);
			mProgress.setProgress(0);
			mTitle.setText("재생목록이 없습니다.");
			mDesc.setText("재생목록이 없습니다.");
			mImg.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        // initView runs on every resume, so the views and listeners are looked up again before
        // they are passed to the service below.
        initView();

		StorageUtil storage = StorageUtil.getInstance(getApplicationContext());
		
		// The service keeps these views only while the activity is resumed. onPause hands it nulls
		// again.
		if(MediaPlayerService.getInstance() != null) {
			MediaPlayerService.getInstance().setMainProgress(mProgress);
			MediaPlayerService.getInstance().setMainPlay(mPlay);
			MediaPlayerService.getInstance().setMainTitle(mTitle);
			MediaPlayerService.getInstance().setMainDesc(mDesc);
			MediaPlayerService.getInstance().setMainImage(mImg);
		}
		
		if(storage.loadAudio() == null || storage.loadAudio().size() == 0) {
			mProgress.setMax(100);
			mProgress.setProgress(0);
			mTitle.setText("재생목록이 없습니다.");
			mDesc.setText("재생목록이 없습니다.");
			mImg.setVisibility(View.GONE);
		}
		else {
			if(storage.loadAudio() != null) {
				
				if(storage.loadAudio().size() > 0) {
					S.Log("what audio length ... "+storage.loadAudio().size());
					try {

						// An index outside the stored playlist also throws here. The catch then
						// clears the cached playlist, so the next resume shows the empty state.
						Audio audio = storage.loadAudio().get(storage.loadAudioIndex());
						S.Log(audio.getPid()+" / "+audio.getCid()+" / "+audio.getLessonId());
						S.Log(storage.loadDuration(audio.getPid(), audio.getCid(), audio.getLessonId()));
						S.Log(storage.loadPosition(audio.getPid(), audio.getCid(), audio.getLessonId()));

						// Expects getDate() to hold at least one "-". A date "Y-M..." shows as "Y년
						// M월호". Without a "-", index 1 throws and the catch below resets the
						// player.
						mTitle.setText(audio.getTitle()+" "+audio.getDate().split("-")[0]+"년 "+audio.getDate().split("-")[1]+ "월호");
						mDesc.setText(audio.getLessonIndex()+"강 "+ audio.getSubTitle());
						// The bar's range and position come from storage for this pid, cid and
						// lesson, so the bar shows where playback last stopped.
						mProgress.setMax(storage.loadDuration(audio.getPid(), audio.getCid(), audio.getLessonId()));
						mProgress.setProgress(storage.loadPosition(audio.getPid(), audio.getCid(), audio.getLessonId()));

						// Without a cached image file, the image view keeps its current
						// visibility.
						if (S.getImage(MainActivity.this, audio.getPid()).exists()) {
							mImg.setVisibility(View.VISIBLE);
							Glide.with(MainActivity.this)
									.load(S.getImage(MainActivity.this, audio.getPid()))
									.into(mImg);
						}

					} catch(Exception e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        S.Log(errors.toString());
						storage.clearCachedAudioPlaylist();
						mProgress.setMax(100);
						mProgress.setProgress(0);
						mTitle.setText("재생목록이 없습니다.");
						mDesc.setText("재생목록이 없습니다.");
						mImg.setVisibility(View.GONE);
					}
				}
				
			}
		}

		// Notices are refreshed on each resume, but only while a network is available.
		if(S.isNetwork(this)){
			noticeRefresh();
		}

		if(billingClient != null) {
            // Acknowledges at most one purchase per onResume: the first that is PURCHASED and not
            // yet acknowledged. currentPurchase is set before the async acknowledge call. Any
            // others wait for a later resume.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    for (Purchase purchase : purchases) {
                        S.Log("onResume Purchase query .............. " + purchase.getSkus().get(0) + " / " + purchase.getOrderId() + " / " + purchase.isAcknowledged() + " / " + purchase.getDeveloperPayload() + " / " + purchase.getPackageName() + " / " + purchase.getPurchaseState() + " / " + purchase.getPurchaseTime());
                        if (!purchase.isAcknowledged() && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            currentPurchase = purchase;
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();

                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, aprListener);
                            break;
                        }
                    }
                }
            });
        }
	}

	public void noticeRefresh() {

		// Each call starts a new noticeTask, and that task shows its own HUD.
		new noticeTask(S.getUrl("notice_list")).execute();
	}

	@Override
	protected void onDestroy() {

        // Ends the billing connection before the activity goes away.
        if (billingClient != null) {
            billingClient.endConnection();
        }

		// Exceptions from interrupting are logged and not rethrown, so super.onDestroy() always
		// runs.
		try {
			for (Thread t : consumers) {
				t.interrupt();
			}

		} catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            S.Log(errors.toString());
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Clearing the references keeps the service from updating views of a paused activity.
		if(MediaPlayerService.getInstance() != null) {
			MediaPlayerService.getInstance().setMainProgress(null);
			MediaPlayerService.getInstance().setMainPlay(null);
			MediaPlayerService.getInstance().setMainTitle(null);
			MediaPlayerService.getInstance().setMainDesc(null);
			MediaPlayerService.getInstance().setMainImage(null);
		}
	}

	/**
	 * Sets up the NCG exception listener with its API key and this context. It then builds the
	 * wrapper listener, which is given PlayerActivity.class and this activity twice.
	 */
	void initializeNcgAgent() {
        Ncg2ExceptionlEventListenerImpl.getInstance().setApiKey("NCG_API_KEY");
        Ncg2ExceptionlEventListenerImpl.getInstance().initialize(this);

		// Initializing Ncg2SdkWrapper.
		mNcg2SdkListener = new Ncg2SdkWrapperListenerImpl(MainActivity.this, PlayerActivity.class, MainActivity.this);
		// The exceptional-event listener is attached to the agent before Ncg2SdkWrapper.init is
		// called with the wrapper listener.
		Ncg2SdkWrapper.getInstance().getNcgAgent().setExceptionalEventListener(Ncg2ExceptionlEventListenerImpl.getInstance());
		Ncg2SdkWrapper.getInstance().init(MainActivity.this, mNcg2SdkListener);
	}

	public Ncg2SdkWrapper getmNcgSdkWrapper() {
		return mNcgSdkWrapper;
	}

	public Ncg2SdkWrapperListenerImpl getmNcg2SdkListener() {
		return mNcg2SdkListener;
	}

	public DrawerLayout getDrawer() {
		return mDrawer;
	}

	/**
	 * true shows the bottom player bar; false removes it from the layout (GONE).
	 */
	public void setPlayerState(boolean add) {
		
		if(add) {
			mPlayer.setVisibility(View.VISIBLE);
		} else {
			mPlayer.setVisibility(View.GONE);
		}
	}

	private void initView() {
		
		// LOCK_MODE_LOCKED_CLOSED turns off swipe opening. The drawer can still be opened from
		// code, and getDrawer hands it out for that.
		mDrawer = findViewById(R.id.main_drawer);
		mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		mDrawerList = findViewById(R.id.main_drawer_layout);
		
		// 메뉴 width 확대
		float uncoveredWidth = getResources().getDisplayMetrics().widthPixels * 0.4f;
		// The drawer width: the screen width minus 40%, that is 60% of
		// the screen. At 1080 px wide, 1080 − 432 = 648 px.
		float drawerWidth = getResources().getDisplayMetrics().widthPixels - uncoveredWidth;

		// The new width is written into the panel's existing DrawerLayout.LayoutParams, so its
		// other settings, such as gravity, are kept.
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)mDrawerList.getLayoutParams();
		params.width = (int) drawerWidth;
		mDrawerList.setLayoutParams(params);
		
		// A signed-in user gets a styled name and a logout button. Otherwise the same button leads
		// to login.
		if(S.user != null) {
			// The text is the user name followed by " 님", so the span offsets below depend on the
			// name's length. A 3-character name styles 0 to 3 and 3 to 5.
			SpannableString s = new SpannableString(S.user.userName + " 님");
			// The " 님" suffix (from the end of the name to the end of the string) is drawn at 65%
			// size in black. The name itself gets getTypeface(true) and the suffix gets
			// getTypeface(false).
			s.setSpan(new RelativeSizeSpan(0.65f),S.user.userName.length(),s.length(),0);
			s.setSpan(new ForegroundColorSpan(Color.BLACK), S.user.userName.length(), s.length(), 0);

			s.setSpan(new CustomTypefaceSpan("", S.getTypeface(this, true)), 0, S.user.userName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			s.setSpan(new CustomTypefaceSpan("", S.getTypeface(this, false)), S.user.userName.length(), s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			((TextViewB)mDrawer.findViewById(R.id.main_menu_name)).setText(s);
			// The login button switches to the logout image. Its click handler depends on
			// S.user.getJoin_route.
			mDrawer.findViewById(R.id.main_menu_login).setBackgroundResource(R.drawable.menu_logout);
			mDrawer.findViewById(R.id.main_menu_login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(S.user != null) {
						// The Kakao logout is asynchronous. The user is cleared and LoginActivity
						// opened only in onCompleteLogout.
						if(S.user.getJoin_route().equalsIgnoreCase("kakao")) {
							UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {
								@Override
								public void onCompleteLogout() {
									S.user = null;
									new TinyDB(MainActivity.this).remove("user");

									// overridePendingTransition(0, 0), called right after finish,
									// turns off the transition animation.
									startActivity(new Intent(MainActivity.this, LoginActivity.class));
									finish();
									overridePendingTransition(0, 0);
								}
							});
						} else if(S.user.getJoin_route().equalsIgnoreCase("facebook")) {
							// Facebook logins also drop the stored facebookToken. The other branch
							// drops the stored password instead.
							LoginManager.getInstance().logOut();

							S.user = null;

							TinyDB tiny = new TinyDB(MainActivity.this);
							tiny.remove("facebookToken");
							tiny.remove("user");

							startActivity(new Intent(MainActivity.this, LoginActivity.class));
							finish();
							overridePendingTransition(0, 0);
						} else {
							// Any other join route clears the saved password and user.
							S.user = null;

							TinyDB tiny = new TinyDB(MainActivity.this);
							tiny.remove("passwd");
							tiny.remove("user");
							
							startActivity(new Intent(MainActivity.this, LoginActivity.class));
							finish();
							overridePendingTransition(0, 0);
						}
					}
				}
			});
		} else {
			// When signed out, the button opens LoginActivity and closes this activity.
			mDrawer.findViewById(R.id.main_menu_login).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
					finish();
					overridePendingTransition(0, 0);
				}
			});
		}
		
		// All menu items share menuListener, which dispatches by view id.
		mDrawer.findViewById(R.id.main_menu_mystudy).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_coupon).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_howto).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_player).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_notice).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_help).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_setting).setOnClickListener(menuListener);
		
		mProgress = findViewById(R.id.main_bottom_progress);
		
		mTitle = findViewById(R.id.main_bottom_title);
		mDesc = findViewById(R.id.main_bottom_desc);
		
		mPrev = findViewById(R.id.main_bottom_prev);
		mPlay = findViewById(R.id.main_bottom_play);
		mNext = findViewById(R.id.main_bottom_next);

		mImg = findViewById(R.id.main_bottom_img);
		
		// The player buttons and the bar itself share the listener above. Tapping the bar outside
		// the buttons opens PlayerActivity.
		mPrev.setOnClickListener(listener);
		mPlay.setOnClickListener(listener);
		mNext.setOnClickListener(listener);

		mPlayer = findViewById(R.id.main_player);
		mPlayer.setOnClickListener(listener);
		
	}

	@Override
	public void onBackPressedSupport() {

		// Back first closes an open drawer at the start edge.
		if(mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
		} else {
			
			// TOUCH_TIME starts at 0, so the first press always shows the toast. A second press
			// within 2000 ms finishes the activity. An open drawer is closed first and does not
			// count as a press.
			if(System.currentTimeMillis() - TOUCH_TIME < WAIT_TIME) {
				
				finish();
				
			} else {
				
				TOUCH_TIME = System.currentTimeMillis();
				Toast.makeText(MainActivity.this, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Assumes the stored playlist is non-null and that loadAudioIndex is within it. Otherwise the
	 * lookups below throw. MP3 entries open LectureMp3 with their "product" IDs; others open
	 * Lecture.
	 */
	public void goList() {
		
		// Animations are turned off before the fragment is started, as in the menu handler.
		setFragmentAnimator(new DefaultNoAnimator());
		
		SupportFragment topFragment = (SupportFragment) getTopFragment();
		SupportFragment fragment;

		StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

		Bundle args = new Bundle();
		
		// Every argument comes from the current playlist entry at loadAudioIndex.
		args.putString("pid", storage.loadAudio().get(storage.loadAudioIndex()).getPid());
		args.putString("cid", storage.loadAudio().get(storage.loadAudioIndex()).getCid());
		args.putString("name", storage.loadAudio().get(storage.loadAudioIndex()).getTitle());
		args.putString("date", storage.loadAudio().get(storage.loadAudioIndex()).getDate());
		
		// isMp3 picks the fragment and decides whether the product ids go into the arguments.
		if(storage.loadAudio().get(storage.loadAudioIndex()).isMp3()) {
			args.putString("product", storage.loadAudio().get(storage.loadAudioIndex()).getMp3ids());

			fragment = LectureMp3.getInstance();
		} else {
			fragment = Lecture.getInstance();
		}
		
		fragment.setArguments(args);
		
		// Started with launch mode 2 of the fragmentation library, the same as the other goList
		// variants and goPurchase.
		topFragment.start(fragment, SupportFragment.SINGLETASK);
		
	}

	public void goList(String pid, String cid, String name, String date) {
		
		// Always opens Lecture. The five-argument overload opens LectureMp3 instead.
		setFragmentAnimator(new DefaultNoAnimator());
		
		SupportFragment topFragment = (SupportFragment) getTopFragment();
		SupportFragment fragment = Lecture.getInstance();
		
		Bundle args = new Bundle();
		
		args.putString("pid", pid);
		args.putString("cid", cid);
		args.putString("name", name);
		args.putString("date", date);
		
		fragment.setArguments(args);
		
		topFragment.start(fragment, SupportFragment.SINGLETASK);
		
	}

	/**
	 * Same as the four-argument goList, but opens LectureMp3 and passes product.
	 */
	public void goList(String pid, String cid, String name, String date, String product) {
		
		setFragmentAnimator(new DefaultNoAnimator());
		
		SupportFragment topFragment = (SupportFragment) getTopFragment();
		SupportFragment fragment = LectureMp3.getInstance();
		
		Bundle args = new Bundle();
		
		args.putString("pid", pid);
		args.putString("cid", cid);
		args.putString("name", name);
		args.putString("date", date);
		args.putString("product", product);
		
		fragment.setArguments(args);
		
		topFragment.start(fragment, SupportFragment.SINGLETASK);
		
	}



	public void goPurchase() {
		
		setFragmentAnimator(new DefaultNoAnimator());
		
		SupportFragment topFragment = (SupportFragment) getTopFragment();

		StorageUtil.getInstance(getApplicationContext());

		// Opens the purchase list on top of the current top fragment. getSubscribeTask,
		// getLectureList and getPackageInfo call this after storing their data.
		topFragment.start(MyStudyPurchase.getInstance(), SupportFragment.SINGLETASK);
	}

    // 현재 restoreCount 에 해당하는 최대 150개 상품 ID 묶음
    private String[] test() {
        // Returns the batch of at most 150 product IDs for the current restoreCount. With 320
        // products and restoreCount 2, 450 > 320, so the array holds the last 20 IDs (indices
        // 300–319); at restoreCount 3 the size would be negative, so Math.max makes it an empty
        // array.
        S.Log("################################### " + restoreCount + " / 150 / " + productList.size() + " / " + (150 * restoreCount + 150));
        String[] pids = new String[150];
        if(150 * restoreCount + 150 > productList.size()) {
            pids = new String[Math.max(0, productList.size() - 150 * restoreCount)];
        }

        int ab = 0;
        // The loop stops at the batch end or the list end, whichever comes first, so ab never
        // passes pids.length.
        for(int i = 150 * restoreCount ; i < 150 * restoreCount + 150 && i < productList.size() ; i++) {
            S.Log("AAAAAAAAAAAAAAAAAAAAAAAAAAAA "+ab +" / "+i +" / "+productList.size() +" / "+pids.length);

            // Copies the id of each product in range, in list order.
            pids[ab] = productList.get(i).id;
            ab++;
        }

        S.Log("SW_DEBUG :   product list .. " + productList.size() + " / " + ab + " / " + restoreCount + " / " + OneRestoreCount);
        return pids;
    }
	/**
	 * Requests the ONE store history for the batch that test returns. RestoreHandler paces the
	 * batches, so only one request is out at a time.
	 */
	private void testOne() {
		// A new handler on each call. Messages from the previous batch's callback already went to
		// the previous instance.
		mHandler = new RestoreHandler();
		String[] pids = test();

		// Each call asks for the history of one batch. On a "0000" result or on an error,
		// restoreCount moves to the next batch and RestoreHandler is notified. Any other result
		// code does neither.
		mPlugin.sendCommandPurchaseHistory(new IapPlugin.AbsRequestCallback() {
			@Override
			protected void onResponse(Response response) {
				if("0000".equalsIgnoreCase(response.result.code)) {
					S.Log(" ONE STORE .... ");
					for(Response.Product product:response.result.product) {
						// Only products whose validity equals 1 are collected into restore.
						if(product.validity.intValue() == 1) {
							restore.add(product.id);
						}
						S.Log("ONE STORE INAPP RESTORE ID ... " + product.id + " / " + product.validity + " / " + restore.size());
					}
                    restoreCount++;
                    mHandler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onError(String errorCode, String errorMsg, String data) {
				S.Log("@@@@@@@@@@ Error .... " + errorCode + " / " + errorMsg + " / " + data);
				restoreCount++;
				mHandler.sendEmptyMessage(0);
			}
		}, ProcessType.BACKGROUND_ONLY, AppID, pids);
	}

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
                                    // Built on the main thread in onPostExecute, before anything
                                    // is queued.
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
                                    // Set before queuing, so items that finish early compare
                                    // against this run's total.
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
                        // The whole product list replaces the previous run's list before batching
                        // starts.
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
                        // c only numbers the log lines.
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
                        // Requires a signed-in user.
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

                                    // Null or malformed JSON stops here. The exception is logged
                                    // and nothing is queued.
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
                                    // The user cannot cancel this dialog. It closes only when
                                    // restoreIndex reaches restoreMaxCount.
                                    progressDialog = new ProgressDialog(MainActivity.this);
                                    progressDialog.setMessage("구매하신 스토어와 계정이 일치한 상품만 복구가능합니다.\n복구 중에는 앱을 종료하실 수 없습니다.");
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDialog.setIndeterminate(true);
                                    progressDialog.setMax(restore.size() + restoreArray.length());
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    HashMap<String, String> values = new HashMap<String, String>();
                                    // restoreMaxCount counts both kinds of items. restoreTask
                                    // counts every result, but getLectureList counts only the ones
                                    // it stored.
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

                    // Reached only when the list is non-null. It logs the history size after the
                    // order fetch has started.
                    S.Log("wwwwwwwwwwww   ?????? "+list.size());

                }
            });

        }

    }


    /**
     * Shows a confirm dialog. On confirm, each element of the course JSON array gets its own
     * insert request tagged with package, SKU and its 1-based position.
     */
    public void startPurchase(final String sku, final String packageid, final String course, final String isBook) {

        // Confirm dialog for a package purchase. purchaseAlert keeps it so that store callbacks
        // can close it.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        // Full width with a transparent window background, so only the layout's own content is
        // visible.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        ButtonEB dialogBtOK = dialog.findViewById(R.id.dialog_confirm);
        // The purchase starts only on confirm; cancel just dismisses the dialog.
        dialogBtOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the course string fails to parse, the exception is only logged and no request
                // is made. An error on one element stops the loop, so the elements after it get no
                // request.
                packageUniqueId = new ArrayList<String>();


                try{


                    // course is a JSON array of the package's courses, each with course_id,
                    // product_id and course_nm.
                    JSONArray jsonArray = new JSONArray(course);
                    for(int i=0; i<jsonArray.length(); i++)
                    {

                        final HashMap<String, String> values = new HashMap<String, String>();
                        S.Log("SAVE PACKAGE AAAAAAAAAAAAAAAAAA " + jsonArray.getJSONObject(i).getString("course_id") );
                        // Every element gets its own map, so each course registers its own pending
                        // order.
                        values.put("userIdx", S.user.getUserIdx());
                        values.put("userId", S.user.getUserId());

                        values.put("course_id", jsonArray.getJSONObject(i).getString("course_id"));
                        values.put("product_id", jsonArray.getJSONObject(i).getString("product_id"));

                        // The name is cut to the first n characters, where n is the value
                        // printMatches returns. A value of 0 keeps the whole name. A value larger
                        // than the name length makes substring throw, which ends the loop.
                        values.put("product_name", S.printMatches(jsonArray.getJSONObject(i).getString("course_nm"))==0?jsonArray.getJSONObject(i).getString("course_nm"):jsonArray.getJSONObject(i).getString("course_nm").substring(0,S.printMatches(jsonArray.getJSONObject(i).getString("course_nm"))) );
                        // market_id is the package's SKU for every course.
                        values.put("market_id", sku);
                        values.put("product_market", S.marketText());

                        values.put("commuter_YN", "N");

                        values.put("is_book", isBook);
                        // is_package "Y" and package_id tie each course order to this package on
                        // the server.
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

                                // On ONE store, a plugin is fetched for each course, and the
                                // history for the package SKU is checked before inserting.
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

                                            // PH00 registers the course with onestore true, so
                                            // preInsertPackageTask skips payment and re-registers
                                            // the package.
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


                                                    // The true flag selects the onestore constructor.
                                                    // The task numbered last then calls getPackageInfo
                                                    // with no order id and shows the already-owned
                                                    // toast.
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
                                // Galaxy Store uses the same payload as Play, and payListener
                                // reads it after payment.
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
        ButtonEB dialogBtCancel = dialog.findViewById(R.id.dialog_cancel);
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

    /**
     * Shows a confirm dialog for an mp3 purchase. On confirm, market 1 checks the store's purchase
     * history first. Markets 0 and 2 go straight to preMp3Task with the request map built here.
     */
    public void startPurchaseM(String item, final String mp3Idx, final String fileType, final String fileName)  {
        // Request body for insert_order_mp3, sent by preMp3Task.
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
                // A market value other than 0, 1 or 2 does nothing on confirm.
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
                        // Play and Galaxy Store register the order right away. preMp3Task then
                        // appends the order index and opens the store.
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
        // Request body for app_member_order_insert_new. preInsertTask posts it to get a uniqueId.
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("userIdx", S.user.getUserIdx());
        hashMap.put("userId", S.user.getUserId());
        hashMap.put("course_id", course_id);
        hashMap.put("product_id", product_id);
        hashMap.put("product_name", classtitle);
        hashMap.put("market_id", item);
        hashMap.put("product_market", S.marketText());
        hashMap.put("commuter_YN", "N");
        // The book flag is uppercase Y/N here but lowercase y/n in the payload.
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
                // Only markets 0, 1 and 2 have a case. Any other value leaves confirm without
                // effect.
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
                                        // Restores the lesson rows for course field 2. The false
                                        // flag makes that task open the purchase list.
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

                                        // The trailing true selects the onestore constructor.
                                        // preInsertTask then reports the new uniqueId with status
                                        // "R" instead of starting payment.
                                        new preInsertTask(hashMap2, item, product_id, course_id, classtitle, tempdate, hasbook, true).execute();

                                    } else if("PH01".equals(response.result.product.get(0).status.code)) {
                                        // PH01 posts the outer map and, on success, starts a ONE
                                        // store payment.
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
                        // Play and Galaxy Store payloads carry the store item at field 5, so
                        // onPurchasesUpdated and payListener can find the owned item.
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

    /**
     * Fetches subscription price data in the background. On the main thread it then consumes any
     * owned in-app item whose SKU matches a course's audio or book Play id in that data.
     */
    private class subscribeTask extends AsyncTask<Void, Void, String> {
        KProgressHUD progress;
        HashMap<String, String> hashMap = new HashMap<>();
        String url = "";

        /**
         * url and hashMap are the request target and body. onCreate passes product_id "all".
         */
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
                // The consume pass runs in a later callback, which reads the field subsArray
                // rather than a local copy.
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
                JSONArray notices = new JSONArray(result);
                // Read state is kept in TinyDB as notice_<seq> booleans.
                TinyDB tinyDB = new TinyDB(MainActivity.this);
                for(int i =0; i<notices.length(); i++) {
                    // On the first fetch, before notice_first is stored, every current notice is
                    // marked as read, so the badge starts at zero. Later fetches count only seqs
                    // not stored before.
                    if(!tinyDB.getBoolean("notice_first")) {
                        tinyDB.putBoolean("notice_" + notices.getJSONObject(i).getString("seq"), true);
                    }

                    if(!tinyDB.getBoolean("notice_" + notices.getJSONObject(i).getString("seq"))) {
                        // A seq never stored counts as unread. For 5 notices with 2 stored, the
                        // count is 3.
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
            // No request body is sent, so the two-argument call is used.
            return new WebRequest().makeWebServiceCall(urlAddress, 2);
        }
    }
    /**
     * Loads the user's subscription orders and rewrites local data. It keeps one FixedTime record
     * per subscription and one Product row per shown course, each dated by its month. It is
     * started after each subscription purchase.
     */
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
                // The response is an object with status and list, while the other tasks expect
                // arrays.
                JSONObject mObject = new JSONObject(result);
                // Only a "success" status is processed. Any other status just dismisses the
                // progress HUD.
                if(mObject.getString("status").equals("success")) {
                    JSONArray mArray = mObject.getJSONArray("list");
                    HashMap<String, String> hashMap = new HashMap<>();
                    for (int i = 0; i < mArray.length(); i++) {
                        hashMap = new HashMap<>();

                        FixedTime.Fixed fixedtime = FixedTime.getInstance(MainActivity.this).getFixed();
                        // Product_id and commuter_startdate are read with these exact key
                        // spellings.
                        fixedtime.pid = mArray.getJSONObject(i).getString("Product_id");
                        fixedtime.startDate = mArray.getJSONObject(i).getString("commuter_startdate");

                        Calendar start = Calendar.getInstance();
                        Calendar end = Calendar.getInstance();

                        // Both dates must be "year-month" strings with numeric parts. Otherwise
                        // parseInt throws, and the catch ends the whole resync.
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

                        // Each course in course_list is given one month, starting from the
                        // subscription's first month.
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
                            // Each shown course becomes a Product row under the subscription's
                            // product id.
                            productV.cid = tempArray.getJSONObject(j).getString("course_id");
                            int temppname = S.printMatches(mArray.getJSONObject(i).getString("productName"));
                            // If printMatches returns 0, the full product name is kept. Otherwise
                            // the name is cut at the index it returns.
                            productV.productname = temppname == 0 ? mArray.getJSONObject(i).getString("productName") : mArray.getJSONObject(i).getString("productName").substring(0, S.printMatches(mArray.getJSONObject(i).getString("productName")));
                            // is_book is copied from the subscription, so every course in it gets
                            // the same flag.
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
                    // This call sits inside the outer loop, so the top fragment is refreshed and
                    // the purchase list opened once per subscription entry. An empty list does
                    // neither.
                    goPurchase();
                    }
                }

            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                S.Log(sw.toString());
            }
            // The HUD is dismissed even when parsing failed.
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

        /**
         * orderId, packageId, sku and uniqueId are set only by the package constructor. Whether
         * they are null decides which report, if any, is sent after the rows are stored.
         */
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

        /**
         * Package constructor, used by getPackageInfo. A non-null orderId sends an order record. A
         * null orderId with a uniqueId sends status "R" instead.
         */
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
            // Posts hash, whose courseID names the course to list.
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
                // Expects an object holding down_list and lecture_list arrays.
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
                    // Each lesson gets a Buy.Lecture from the Buy singleton and is written with
                    // setData.
                    Buy.Lecture lectureData = Buy.getInstance(MainActivity.this).getLecture();
                    // Lesson indexes are 1-based.
                    lectureData.lectureindex = i + 1;
                    lectureData.pid = pid;
                    // cid is taken from the request's courseID, not from the constructor's cid.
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
                    // download_url holds DOWNLOAD_URL and download_pdf holds BOOK_PATH, as read
                    // above.
                    lectureData.download_url = downloadPdf;
                    lectureData.download_pdf = downloadMp3;
                    lectureData.account = S.user.userId;
                    Buy.getInstance(MainActivity.this).setData(lectureData);

                }
                S.Log("BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB    ...     2");
                // One Product row for the course, dated with the last lesson's year and month.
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
                    // The first finished item turns the restore bar from indeterminate to a count.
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

                        // Opens the purchase list after the rows are stored, so it shows the new
                        // course.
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
            // progress is null in restore mode, where no HUD was made.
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

        /**
         * sku and orderid are passed through to every course's order record. A null orderid turns
         * those records into status "R" reports.
         */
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
            // hash carries package_id.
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
                // Expects an object with a course_list array of course_id, product_id and
                // course_nm.
                JSONObject object = new JSONObject(result);
                JSONArray packageArray = object.getJSONArray("course_list");
                HashMap<String, String> hashMapPackage = new HashMap<>();
                // packageUniqueId must hold at least one entry per course, in course_list order.
                // If it is shorter, get(i) throws, the catch logs it, goPurchase is skipped, and
                // the tasks already started keep running.
                for (int i = 0; i < packageArray.length(); i++) {
                    HashMap<String, String> h = new HashMap<>();
                    // Each course gets its own courseID request map.
                    h.put("courseID", packageArray.getJSONObject(i).getString("course_id"));
                    S.Log("aaaaaaaaaaaaaaaaaaa CourseID == " + packageArray.getJSONObject(i).getString("course_id") + " / " + packageUniqueId.size());
                    // true marks the tasks as package courses, so none of them opens the purchase
                    // list.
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

        /**
         * Order insert without the mp3 refresh.
         */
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
            // Posts the map to url. The response itself is not read.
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

    // Registers a subscription order on the server, then starts the purchase flow of the store selected by S.market.
    private class preInsertSubscribeTask extends AsyncTask<Void, Void, String> {
        /**
         * The subscribe store flows need these values after the insert: the SKU, product id,
         * range, start date, book flag and product name.
         */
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
            // Registers the pending subscription order. onPostExecute reads the server's uniqueId
            // from the reply.
            return new WebRequest().makeWebServiceCall(S.getUrl("app_member_order_insert_new"), 2, hashMap);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The HUD is closed before the response is parsed.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.dismiss();
                }
            });
            try {
                JSONObject res = new JSONObject(s);
                // A non-success status ends here with no message.
                if (res.getString("status").equalsIgnoreCase("success")) {
                    if (S.market == 0) {
                        // The Play and Galaxy Store flows carry the new uniqueId as the last
                        // payload field.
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
                                // An empty or null SKU detail list ends the flow with no message.
                                if (list == null || list.isEmpty()) {
                                    return;
                                }
                                SkuDetails skuDetails = list.get(0);
                                BillingFlowParams billingFlowParams;
                                // The billing flow's account id is set to "subscribe_" plus
                                // product, range, start date, book flag and name.
                                billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId("subscribe_" + pid + "_" + range + "_" + startDate + "_" + pdf + "_" + lectureName).build();
                                billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                            }
                        });
                    } else if (S.market == 1) {
                        // ONE store pays with the SKU directly, and the callback below handles the
                        // result.
                        final PaymentParams paymentParams;
                        paymentParams = new PaymentParams.Builder(AppID, sku).build();
                        mPlugin.sendPaymentRequest(new IapPlugin.RequestCallback() {

                            @Override
                            public void onResponse(IapResponse response) {
                                // An empty response, or one the converter can't read, is ignored.
                                if (response == null || response.getContentLength() <= 0) {
                                    return;
                                }

                                String msg = response.getContentToString();
                                Response resp = ConverterFactory.getConverter().fromJson(msg);

                                if (resp == null) {
                                    return;
                                }

                                // The confirm dialog closes as soon as a readable result arrives.
                                if (purchaseAlert != null)
                                    purchaseAlert.dismiss();
                                // Codes other than an already owned item: handle cancel, stop on any failure
                                if(!resp.result.code.equals("3111") &&
                                        !(resp.result.code.equals("9999") && resp.result.message.contains("이미 보유"))){
                                    // 9100 is handled as a cancel: the pending subscription order
                                    // is reported with status "C".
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

                                // Already-owned results reach here too. Only a JSON code of "0000"
                                // records anything, so those results end without a record.
                                try {
                                    JSONObject object = new JSONObject(response.getContentToString());
                                    S.Log(object.toString());
                                    if (object.getJSONObject("result").getString("code").equals("0000")) {
                                        HashMap<String, String> hashMap = new HashMap<String, String>();

                                        {
                                            // sid rebuilds the subscribe layout from the task's
                                            // fields: 1 product, 2 range, 3 start date, 4 book
                                            // flag, 5 name.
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
                                            // The ONE store transaction id serves as the order id.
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
                        // Payment results go to payListener, which reads the extended payload.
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
        /**
         * count is this course's 1-based position and max is the number of courses. onestore
         * selects the re-registration path on ONE store.
         */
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

            // One HUD for the whole package. A new one is made only when none is showing.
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
            // Each course posts its own pending order, and the server answers with a uniqueId.
            return new WebRequest().makeWebServiceCall(S.getUrl("app_member_order_insert_new"), 2, hashMap);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            try {
                JSONObject res = new JSONObject(s);
                if (res.getString("status").equalsIgnoreCase("success")) {
                    // Ids are appended as the replies arrive.
                    packageUniqueId.add(res.getString("uniqueId"));

                    // Only the task whose count equals max goes on; the others stop after storing
                    // their id. For 3 courses, tasks 1 and 2 return here.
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
                        // Appends the id at index count - 1 of packageUniqueId. For 3 courses that
                        // is index 2.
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

                                // The billing flow's account id is "package_" plus the package id.
                                billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId("package_" + packageId).build();
                                billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                            }
                        });
                    } else if (S.market == 1) { // onestore
                        // PH00 path from startPurchase. No payment is made: the package courses
                        // are re-registered and the already-owned toast is shown.
                        if(onestore){
                            String sid = "package_" + packageId;
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("package_id", sid.split("_")[1]);
                            // A null order id makes each course report its uniqueId with status
                            // "R".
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

                                // Already-owned results. The package is re-registered only when
                                // the JSON code is "0000".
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
                                    // 9100 cancels every pending course order of this package.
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
                                            // On success, the transaction id becomes the order id
                                            // of every course's record.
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
                        // Galaxy Store continues in payListener with the extended payload.
                        developPayload = developPayload + "_";
                        developPayload = developPayload + packageUniqueId.get(count - 1);
                        mIapHelper = IapHelper.getInstance(MainActivity.this);
                        mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                        mIapHelper.startPayment(sku, "YOUR_SAMSUNG_IAP_PARAM", false, payListener);
                    }

                } else {
                    // A non-success status closes the shared HUD with no message.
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

                // Parse errors close the shared HUD as well.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PackageProgress.dismiss();
                    }
                });
            }
        }
    }

    // register an order on the server before starting a store purchase
    private class preInsertTask extends AsyncTask<Void, Void, String> {
        private KProgressHUD progress;
        public HashMap<String, String> hashMap = new HashMap<>();
        /**
         * These fields rebuild the lesson payload on the ONE store paths. onestore selects the
         * already-owned reporting path.
         */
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
                    // getMainActivity returns the outer activity, which serves as the HUD's
                    // context.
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
            // The HUD closes before the response is parsed.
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
                        // The Play payload gains _uniqueId, which becomes the field 7 that
                        // aprListener reads.
                        developPayload += "_";
                        developPayload += obj.getString("uniqueId");

                        List<String> skuList = new ArrayList<>();
                        skuList.add(sku);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        // Asks for the details of the single SKU, then launches the billing flow
                        // with the first entry. Unlike package and subscribe, no account id is
                        // set.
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
                            // With onestore true the content is already owned. The new order is
                            // reported with status "R" and no payment starts.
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
                            // Payment for the lesson SKU. The callback handles the already-owned,
                            // cancel and success cases.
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
                                        // Already-owned result: lesson rows are restored and the
                                        // order reported with status "R", but only if the JSON
                                        // code is "0000".
                                        if (payResponse.result.code.equals("3111") || payResponse.result.message.contains("이미 보유")) {
                                            try {
                                                JSONObject objj = new JSONObject(response.getContentToString());
                                                S.Log(objj.toString());

                                                if (objj.getJSONObject("result").getString("code").equals("0000")) {

                                                    // The payload is rebuilt from the task's fields: 1
                                                    // pid, 2 cid, 3 title, 4 date, 5 y/n book flag.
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
                                                    // is_book is field 5, the lowercase y/n flag.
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
                        // Galaxy Store continues in payListener.
                        developPayload += "_";
                        developPayload += obj.getString("uniqueId");
                        mIapHelper = IapHelper.getInstance(MainActivity.this);
                        mIapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
                        mIapHelper.startPayment(sku, "YOUR_SAMSUNG_ITEM_GROUP_ID", false, payListener);
                    }

                } else {

                    // A non-success insert shows an error toast, and no store flow starts.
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
        /**
         * sku is the store item to pay for. hashMap starts as the insert_order_mp3 body and is
         * later replaced for the follow-up request.
         */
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

                // The order index is appended before the status is checked. A missing
                // order_history_mp3_idx throws, and nothing else runs.
                developPayload += "_";
                developPayload += obj.getString("order_history_mp3_idx");

                if (obj.getString("status").equalsIgnoreCase("success")) {
                    if (S.market == 0) {
                        S.Log("start google purchase sku = " + sku);
                        List<String> skuList = new ArrayList<>();
                        skuList.add(sku);
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        // Asks for the details of the one SKU, then starts the billing flow with
                        // the first entry. onPurchasesUpdated handles the result.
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
                                        // The task's map is replaced with a fresh one for the
                                        // follow-up request.
                                        hashMap = new HashMap<>();
                                        if (payResponse.result.code.equals("3111") || payResponse.result.message.contains("이미 보유")) {
                                            try {
                                                JSONObject obj = new JSONObject(response.getContentToString());
                                                S.Log(obj.toString());

                                                if (obj.getJSONObject("result").getString("code").equals("0000")) {
                                                    Toast.makeText(MainActivity.this, "이미 구매한 상품입니다.", Toast.LENGTH_SHORT).show();
                                                    // Field 5 is the order index appended above. Flag
                                                    // "r" reports the already-owned case.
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

                                                // Flag "c" marks the mp3 order cancelled.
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
                                                // Marks the order paid with the transaction id and
                                                // flag "y". These puts sit outside the JSON code
                                                // check above, so they run whenever parsing
                                                // succeeds.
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
                        // Galaxy Store continues in payListener.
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

    // error 주문 복구 처리
    private class preFailedTaskM extends AsyncTask<Void, Void, String> {
        private KProgressHUD progress;
        private HashMap<String, String> hashMap = new HashMap<>();

        /**
         * hashMap is the body posted to change_order_mp3.
         */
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
                    // Dismisses whichever HUD failedProgress points to at this moment.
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

        /**
         * hashMap is the body posted to app_member_order_fail: user, commuter_YN, uniqueId and
         * status_flag.
         */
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
                    // The response is not read, and the shared HUD is dismissed.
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

    // 스토어 복구처리 resp
    private class restoreTask extends AsyncTask<Void, Void, String> {
        /**
         * hashMap carries StoreKind and StoreID from Consumer.
         */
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
                        // Is_book is stored in lower case.
                        product.ispdf = course_array.getJSONObject(i).getString("Is_book").toLowerCase();
                        product.account = S.user.userId;
                        // Date is stored as the response gives it.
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

            // The result that brings restoreIndex to restoreMaxCount refreshes the top fragment
            // and closes the dialog after one second.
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

    /**
     * Handles one message per ONE store batch. Each message either asks for the next batch or
     * finishes the restore.
     */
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
                        // OneStoreProgress must exist by now; startRestore creates it right after
                        // the first testOne.
                        OneStoreProgress.dismiss();
                    }
                });

                HashMap<String, String> map = new HashMap<>();
                // Requires a signed-in user.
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
                            // Null or malformed JSON is only logged, and no dialog opens.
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

                            // A new dialog replaces the one from any earlier restore.
                            progressDialog = new ProgressDialog(MainActivity.this);

                            progressDialog.setMessage("\uad6c\ub9e4\ud558\uc2e0 \uc2a4\ud1a0\uc5b4\uc640 \uacc4\uc815\uc774 \uc77c\uce58\ud55c \uc0c1\ud488\ub9cc \ubcf5\uad6c\uac00\ub2a5\ud569\ub2c8\ub2e4.\n\ubcf5\uad6c \uc911\uc5d0\ub294 \uc571\uc744 \uc885\ub8cc\ud558\uc2e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");

                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setIndeterminate(true);
                            // The max counts both store ids and filtered orders.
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

    /**
     * Worker that turns queued restore items into requests. Five of them run for the life of the
     * activity.
     */
    public class Consumer implements Runnable {
        public void run() {
            // Runs for the life of the thread, blocking on take() until the restore handler queues
            // work; each item is handled inside its own try, so one bad entry is logged and the
            // loop moves on to the next.
            while (true) {
                try {
                    // Blocks until an item is queued.
                    HashMap<String, String> product = queue.take();
                    HashMap<String, String> map = new HashMap<>();

                    if(product.get("mode").equalsIgnoreCase("0")) {
                        // Store kind sent with the store id: S.market 0 or 99 gives "GM", 1 gives
                        // "TS", and any other value gives "SS".
                        map.put("StoreKind", S.market == 0 || S.market == 99 ? "GM" : S.market == 1 ? "TS" : "SS");
                        // StoreID is the store product id collected during the restore.
                        map.put("StoreID", product.get("storeid"));
                        // THREAD_POOL_EXECUTOR lets several restore requests run at once; plain
                        // execute would run them one at a time.
                        new restoreTask(S.getUrl("inapp_find"), map).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    } else {

                        S.Log("AAAAAAAAAAAAAAAAAAAAAAAAAAAAA " +  product.get("cid")) ;

                        Integer.parseInt(product.get("index"));

                        // The lesson request needs only courseID. pid and product_name are passed
                        // to the task.
                        map.put("courseID", product.get("cid"));

                        // The two true flags make this a package-style, restore-mode task: no HUD,
                        // no goPurchase, and the restore dialog moves on success.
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
