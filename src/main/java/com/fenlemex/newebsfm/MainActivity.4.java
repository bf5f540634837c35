package com.fenlemex.newebsfm;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.fenlemex.newebsfm.common.Audio;
import com.fenlemex.newebsfm.common.CustomTypefaceSpan;
import com.fenlemex.newebsfm.common.MediaPlayerService;
import com.fenlemex.newebsfm.common.Ncg2ExceptionlEventListenerImpl;
import com.fenlemex.newebsfm.common.Ncg2SdkWrapper;
import com.fenlemex.newebsfm.common.Ncg2SdkWrapperListenerImpl;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.StorageUtil;
import com.fenlemex.newebsfm.common.TinyDB;
import com.fenlemex.newebsfm.fragments.Lecture;
import com.fenlemex.newebsfm.fragments.LectureMp3;
import com.fenlemex.newebsfm.fragments.MyStudyPurchase;
import com.fenlemex.newebsfm.views.TextViewB;
import com.facebook.login.LoginManager;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.ProcessType;
import com.skplanet.dodo.pdu.Response;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultNoAnimator;

public class MainActivity extends SupportActivity implements PurchasesUpdatedListener, OnGetOwnedListListener {

	private DrawerLayout mDrawer;
	private FrameLayout mDrawerList;
	
	private ProgressBar mProgress;
	private TextView mTitle, mDesc;
	private Button mPrev, mPlay, mNext;
	private View mPlayer;
	private ImageView mImg;

	private Ncg2SdkWrapper mNcgSdkWrapper;
	private Ncg2SdkWrapperListenerImpl mNcg2SdkListener;

    private BillingClient billingClient;
    private String AppID = "ONESTORE_APP_ID";
	
	public void setBottomPlayerStatus() {
		
		StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

		// Runs when the stored playlist is missing or empty. It stops the service's player if one
		// exists and resets the bottom bar to the empty state.
		if(storage.loadAudio() == null || storage.loadAudio().size() == 0) {
			
			Toast.makeText(MainActivity.this, "재생중이던 음원이 삭제되어 재생을 중지합니다.", Toast.LENGTH_SHORT).show();
			
			if(MediaPlayerService.getInstance() != null) {
				MediaPlayerService.getInstance().destroyMediaPlayer();
			}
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
						mProgress.setMax(storage.loadDuration(audio.getPid(), audio.getCid(), audio.getLessonId()));
						mProgress.setProgress(storage.loadPosition(audio.getPid(), audio.getCid(), audio.getLessonId()));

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

		String url = S.getUrl("notice_list");

		new noticeTask(url).execute();
	}
	
	@Override
	protected void onDestroy() {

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
		
		mDrawer = (DrawerLayout) findViewById(R.id.main_drawer);
		mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		mDrawerList = (FrameLayout) findViewById(R.id.main_drawer_layout);
		
		// 메뉴 width 확대
		float menuWidth = getResources().getDisplayMetrics().widthPixels * 0.4f;
		// Despite its name, this is the drawer width: the screen width minus 40%, that is 60% of
		// the screen. At 1080 px wide, 1080 − 432 = 648 px.
		float leftPadding = getResources().getDisplayMetrics().widthPixels - menuWidth;

		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)mDrawerList.getLayoutParams();
		params.width = (int) leftPadding;
		mDrawerList.setLayoutParams(params);
		
		if(S.user != null) {
			SpannableString s = new SpannableString(S.user.userName + " 님");
			// The " 님" suffix (from the end of the name to the end of the string) is drawn at 65%
			// size in black. The name itself gets getTypeface(true) and the suffix gets
			// getTypeface(false).
			s.setSpan(new RelativeSizeSpan(0.65f),S.user.userName.length(),s.length(),0);
			s.setSpan(new ForegroundColorSpan(Color.BLACK), S.user.userName.length(), s.length(), 0);

			s.setSpan(new CustomTypefaceSpan("", S.getTypeface(this, true)), 0, S.user.userName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			s.setSpan(new CustomTypefaceSpan("", S.getTypeface(this, false)), S.user.userName.length(), s.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

			((TextViewB)mDrawer.findViewById(R.id.main_menu_name)).setText(s);
			((Button)mDrawer.findViewById(R.id.main_menu_login)).setBackgroundResource(R.drawable.menu_logout);
			((Button)mDrawer.findViewById(R.id.main_menu_login)).setOnClickListener(new View.OnClickListener() {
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
			((Button)mDrawer.findViewById(R.id.main_menu_login)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, LoginActivity.class));
					finish();
					overridePendingTransition(0, 0);
				}
			});
		}
		
		mDrawer.findViewById(R.id.main_menu_mystudy).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_coupon).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_howto).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_player).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_notice).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_help).setOnClickListener(menuListener);
		mDrawer.findViewById(R.id.main_menu_setting).setOnClickListener(menuListener);
		
		mProgress = (ProgressBar) findViewById(R.id.main_bottom_progress);
		
		mTitle = (TextView) findViewById(R.id.main_bottom_title);
		mDesc = (TextView) findViewById(R.id.main_bottom_desc);
		
		mPrev = (Button) findViewById(R.id.main_bottom_prev);
		mPlay = (Button) findViewById(R.id.main_bottom_play);
		mNext = (Button) findViewById(R.id.main_bottom_next);

		mImg = (ImageView) findViewById(R.id.main_bottom_img);
		
		mPrev.setOnClickListener(listener);
		mPlay.setOnClickListener(listener);
		mNext.setOnClickListener(listener);

		mPlayer = findViewById(R.id.main_player);
		mPlayer.setOnClickListener(listener);
		
	}
	
	private long TOUCH_TIME = 0;
	
	@Override
	public void onBackPressedSupport() {

		if(mDrawer.isDrawerOpen(Gravity.START)) {
			mDrawer.closeDrawer(Gravity.START);
		} else {
			
			// TOUCH_TIME starts at 0, so the first press always shows the toast. A second press
			// within 2000 ms finishes the activity. An open drawer is closed first and does not
			// count as a press.
			if(System.currentTimeMillis() - TOUCH_TIME < 2000) {
				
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
		
		setFragmentAnimator(new DefaultNoAnimator());
		
		SupportFragment mTopFragment = (SupportFragment) getTopFragment();
		SupportFragment fragment;

		StorageUtil storage = StorageUtil.getInstance(getApplicationContext());

		Bundle args = new Bundle();
		
		args.putString("pid", storage.loadAudio().get(storage.loadAudioIndex()).getPid());
		args.putString("cid", storage.loadAudio().get(storage.loadAudioIndex()).getCid());
		args.putString("name", storage.loadAudio().get(storage.loadAudioIndex()).getTitle());
		args.putString("date", storage.loadAudio().get(storage.loadAudioIndex()).getDate());
		
		if(storage.loadAudio().get(storage.loadAudioIndex()).isMp3()) {
			args.putString("product", storage.loadAudio().get(storage.loadAudioIndex()).getMp3ids());

			fragment = LectureMp3.getInstance();
		} else {
			fragment = Lecture.getInstance();
		}
		
		fragment.setArguments(args);
		
		// Started with launch mode 2 of the fragmentation library, the same as the other goList
		// variants and goPurchase.
		mTopFragment.start(fragment, 2);
		
	}
	
	public void goList(String pid, String cid, String name, String date) {
		
		setFragmentAnimator(new DefaultNoAnimator());
		
		SupportFragment mTopFragment = (SupportFragment) getTopFragment();
		SupportFragment fragment = Lecture.getInstance();
		
		Bundle args = new Bundle();
		
		args.putString("pid", pid);
		args.putString("cid", cid);
		args.putString("name", name);
		args.putString("date", date);
		
		fragment.setArguments(args);
		
		mTopFragment.start(fragment, 2);
		
	}
	
	/**
	 * Same as the four-argument goList, but opens LectureMp3 and passes product.
	 */
	public void goList(String pid, String cid, String name, String date, String product) {
		
		setFragmentAnimator(new DefaultNoAnimator());
		
		SupportFragment mTopFragment = (SupportFragment) getTopFragment();
		SupportFragment fragment = LectureMp3.getInstance();
		
		Bundle args = new Bundle();
		
		args.putString("pid", pid);
		args.putString("cid", cid);
		args.putString("name", name);
		args.putString("date", date);
		args.putString("product", product);
		
		fragment.setArguments(args);
		
		mTopFragment.start(fragment, 2);
		
	}
	
	
	
	public void goPurchase() {
		
		setFragmentAnimator(new DefaultNoAnimator());
		
		SupportFragment mTopFragment = (SupportFragment) getTopFragment();

		StorageUtil.getInstance(getApplicationContext());

		mTopFragment.start(MyStudyPurchase.getInstance(), 2);
	}

	// ============================ Inapppurchase start !============================
	
	ArrayList<Thread> consumers = new ArrayList<Thread>(5);
	public Purchase currentPurchase = null;
	
	// =============================================================================
	// ========================= Onestore inapp purchase ===========================
	// =============================================================================
	private IapPlugin mPlugin = null;
	private RestoreHandler mHandler;

	// 조회 할 상품 목록
    List<Response.Product> productList = new ArrayList<>();

    int OneRestoreCount = 0;
    private int restoreCount = 0;
    ArrayList<String> restore = new ArrayList<>();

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

            pids[ab] = productList.get(i).id;
            ab++;
        }

        S.Log("SW_DEBUG :   product list .. " + productList.size() + " / " + ab + " / " + restoreCount + " / " + OneRestoreCount);
        return pids;
    }
	private void testOne() {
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
}
