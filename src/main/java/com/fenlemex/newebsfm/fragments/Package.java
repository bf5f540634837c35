/*
 * Shows the packages for one calendar year in a list, and opens a purchase dialog for a package
 * when its button is tapped. onCreateView and the prev/next listener both start packageTask for
 * the year held in currentYear. The task keeps the rows dated in that year, stores them in
 * jsonArray and refreshes packageAdapter, which reads jsonArray directly. A row's button starts
 * getPackageInfo, which builds the dialog; its confirm button passes the store id and package data
 * to MainActivity.startPurchase. currentYear is changed before each request and changed back if
 * the request fails.
 */
package com.fenlemex.newebsfm.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.fenlemex.newebsfm.MainActivity;
import com.fenlemex.newebsfm.R;
import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.ExpandableHeightListView;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewNotoR;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;

import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class Package extends SupportFragment {

	public static Package getInstance() {
		return new Package();
	}

	@Override
	public boolean onBackPressedSupport() {
		// Returning true marks the back press as handled after popping this fragment.
		pop();
		return true;
	}

	private ExpandableHeightListView mList;

	private Toolbar mToolbar;
	private TextViewB mYear;
	private Button mPrev;
	private Button mNext;

	private packageAdapter mAdapter;

	/**
	 * Holds only the rows for currentYear; it is replaced, not appended to, on each load, and the
	 * adapter's count follows its length.
	 */
	private JSONArray jsonArray = new JSONArray();

	/**
	 * Set from the device clock on creation, then moved by one per prev/next tap. packageTask
	 * reads it again when the response arrives, to filter rows and to undo a failed move.
	 */
	private int currentYear;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.frag_package, container, false);

		initView(v);

		Calendar cal = Calendar.getInstance();
		currentYear = cal.get(Calendar.YEAR);

		mYear.setText(currentYear + "년");

		// 패키지 리스트 가져오기
		HashMap<String, String> hash = new HashMap<>();
		hash.put("year", String.valueOf(currentYear));
		hash.put("market", S.marketText());
		// Mode 0 marks the first load, so a failure here shows a toast but leaves the year
		// unchanged.
		packageTask task = new packageTask(S.getUrl("package_product_list"), hash, 0);
		task.execute();

		return v;
	}

	private void initView(View v) {

		// 툴바
		mToolbar = v.findViewById(R.id.toolbar);
		mToolbar.findViewById(R.id.toolbar_logo).setVisibility(View.GONE);
		mToolbar.findViewById(R.id.toolbar_title).setVisibility(View.VISIBLE);
		mToolbar.findViewById(R.id.toolbar_player).setVisibility(View.GONE);
		mToolbar.findViewById(R.id.toolbar_search_layout).setVisibility(View.GONE);
		mToolbar.findViewById(R.id.toolbar_pdf).setVisibility(View.GONE);
		mToolbar.findViewById(R.id.toolbar_pdf_search_layout).setVisibility(View.GONE);
		((TextViewB) mToolbar.findViewById(R.id.toolbar_text)).setText("패키지 리스트");

		mToolbar.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pop();
			}
		});

		mYear = v.findViewById(R.id.frag_package_year);
		mPrev = v.findViewById(R.id.frag_package_prev);

		mNext = v.findViewById(R.id.frag_package_next);

		mPrev.setOnClickListener(listener);
		mNext.setOnClickListener(listener);

		mList = v.findViewById(R.id.frag_package_list);
		mList.setExpanded(true);
		mAdapter = new packageAdapter();
		mList.setAdapter(mAdapter);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The year moves before the request is sent, and the type tells packageTask which way
			// to move it back on failure: 1 for prev, 2 for next.
			int type = 0;
			switch (view.getId()) {
				case R.id.frag_package_prev:
					type = 1;
					currentYear--;
					break;
				case R.id.frag_package_next:
					type = 2;
					currentYear++;
					break;
			}
			HashMap<String, String> hash = new HashMap<>();
			hash.put("year", String.valueOf(currentYear));
			hash.put("market", S.marketText());
			packageTask task = new packageTask(S.getUrl("package_product_list"), hash, type);
			task.execute();
		}
	};

	// 패키지 리스트 가져오기
	private class packageTask extends AsyncTask<Void, Void, String> {

		KProgressHUD progress;

		String url;
		HashMap<String, String> hashMap = new HashMap<>();
		int mode = 0;

		packageTask(String url, HashMap<String, String> hash, int mode) {
			super();
			this.url = url;
			this.hashMap = hash;
			this.mode = mode;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = KProgressHUD.create(getActivity())
					.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
					.setLabel("Please wait")
					.setCancellable(false)
					.setAnimationSpeed(2)
					.setDimAmount(0.5f)
					.show();
		}

		@Override
		protected String doInBackground(Void... voids) {
			// Runs off the main thread; the raw response string goes to onPostExecute unchanged.
			return new WebRequest().makeWebServiceCall(url, 2, hashMap);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Dismissed first, so the spinner closes even when parsing fails below.
			progress.dismiss();
			try {
				JSONArray all = new JSONArray(s);

				JSONArray tempArray = new JSONArray();
				for (int i = 0; i < all.length(); i++) {
					String date = all.getJSONObject(i).getString("date");
					// Compares the text before the first "-" with the year, e.g. "2023-03-01"
					// keeps the row when currentYear is 2023. An array that parses but has no
					// matching rows raises no exception, so the list simply empties and the year
					// stays.
					if (date.split("-")[0].equals(String.valueOf(currentYear))) {
						tempArray.put(all.getJSONObject(i));
					}
				}

				jsonArray = tempArray;

				mYear.setText(currentYear + "년");
				mAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), currentYear + "년 상품이 없습니다.", Toast.LENGTH_SHORT).show();

				// Undoes the listener's move: e.g. next from 2023 set 2024, so a failed mode-2
				// load returns to 2023. Mode 0 changes nothing.
				if (mode == 2) {
					currentYear--;
				} else if (mode == 1) {
					currentYear++;
				}
			}
		}
	}

	// 패키지 리스트 어댑터
	private class packageAdapter extends BaseAdapter {

		ViewHolder holder;

		/**
		 * Caches one inflated row per position and ignores the recycled view passed to getView.
		 * Entries are never cleared, so after a year change the same row views are reused and only
		 * their text is rebound.
		 */
		SparseArray<View> sparseArray = new SparseArray<>();

		@Override
		public int getCount() {
			return jsonArray.length();
		}

		@Override
		public Object getItem(int i) {
			// Rows are read straight from jsonArray by position, so no item object or id is
			// needed.
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			View v = view;
			if (sparseArray.get(position) == null) {
				v = LayoutInflater.from(getActivity()).inflate(R.layout.frag_package_item, viewGroup, false);

				holder = new ViewHolder();
				holder.title = v.findViewById(R.id.frag_package_item_title);
				holder.price = v.findViewById(R.id.frag_package_item_price);
				holder.btn = v.findViewById(R.id.frag_package_item_btn);
				// The button's id is set to its row position; the click handler reads it back with
				// getId() to find the package in jsonArray.
				holder.btn.setId(position);

				v.setTag(holder);
				sparseArray.put(position, v);
			} else {
				v = sparseArray.get(position);
				holder = (ViewHolder) v.getTag();
			}

			try {

				String info = jsonArray.getJSONObject(position).getString("package_nm");
				if (info.contains("+교재")) {
					info = info.replace("+교재", "+e-book");
					SpannableStringBuilder ssb = new SpannableStringBuilder(info);
					// Colors the last seven characters, the length of "+e-book". For example,
					// "Grammar+교재" becomes "Grammar+e-book" (14 characters), and the span 7 to 14
					// covers "+e-book" when the marker ends the title.
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), info.length() - 7, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.title.setText(ssb);
				} else if (info.contains("+e-book")){
					SpannableStringBuilder ssb = new SpannableStringBuilder(info);
					ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), info.length() - 7, info.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.title.setText(ssb);
				} else {
					holder.title.setText(info);
				}

				holder.price.setText(jsonArray.getJSONObject(position).getString("price_info1"));
				holder.btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							HashMap<String, String> hash = new HashMap<>();
							// Looks the row up in jsonArray when tapped, so it uses whatever
							// jsonArray holds at that moment.
							hash.put("package_id", jsonArray.getJSONObject(view.getId()).getString("package_id"));
							getPackageInfo info = new getPackageInfo(S.getUrl("package_info"), hash);
							info.execute();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				// Selecting the title is what lets a marquee ellipsize setting scroll it.
				holder.title.setSelected(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}

		private class ViewHolder {
			TextViewR title;
			TextViewB price;
			Button btn;
		}
	}

	// 패키지 정보 가져오기
	private class getPackageInfo extends AsyncTask<Void, Void, String> {

		KProgressHUD progress;

		String url;
		HashMap<String, String> hash = new HashMap<>();

		getPackageInfo(String url, HashMap<String, String> hash) {
			super();
			this.url = url;
			this.hash = hash;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress = KProgressHUD.create(getActivity())
					.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
					.setLabel("Please wait")
					.setCancellable(false)
					.setAnimationSpeed(2)
					.setDimAmount(0.5f)
					.show();
		}

		@Override
		protected String doInBackground(Void... voids) {
			// Sends the tapped row's package_id; the reply is expected as an object holding a
			// "package_view" array and a "course_list" array.
			return new WebRequest().makeWebServiceCall(url, 2, hash);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			try {
				JSONObject jsonObject = new JSONObject(s);
				final JSONArray jsonArray = jsonObject.getJSONArray("package_view");

				// 다이얼로그
				final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_DeviceDefault_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog_package);
				dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				try {

					((ImageView) dialog.findViewById(R.id.dialog_info_img)).setBackgroundResource(R.drawable.comm_package);

					((TextViewB) dialog.findViewById(R.id.dialog_title)).setText("패키지 구매하기");

					// Only the first entry of package_view is used for the dialog and the
					// purchase.
					final String expenses = jsonArray.getJSONObject(0).getString("and_expenses");
					// Takes the text before the first "원" as the numeric price, e.g. "15000원/월"
					// gives "15000".
					String price = expenses.split("원")[0];

					DecimalFormat df = new DecimalFormat("#,###");

					// +교재 표기를 +e-book 으로 바꾸고 빨간색으로 강조
					String title = jsonArray.getJSONObject(0).getString("package_title");
					SpannableStringBuilder ssb = new SpannableStringBuilder(title);
					if (title.contains("+교재")) {
						title = title.replace("+교재", "+e-book");
						ssb = new SpannableStringBuilder(title);
						ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (title.contains("+e-book")) {
						ssb = new SpannableStringBuilder(title);
						ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#e00000")), title.length() - 7, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setText(ssb);
					((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setEllipsize(TextUtils.TruncateAt.MARQUEE);
					((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setSingleLine(true);
					((TextViewNotoR) dialog.findViewById(R.id.dialog_info_title)).setSelected(true);

					((TextViewR) dialog.findViewById(R.id.dialog_info_sub)).setText(jsonArray.getJSONObject(0).getString("Date"));

					((TextViewR) dialog.findViewById(R.id.dialog_info_price)).setText(df.format(Integer.parseInt(price)) + "원 " + (expenses.split("원").length > 1 ? expenses.split("원")[1] : ""));
					((TextViewNotoR) dialog.findViewById(R.id.dialog_info_desc)).setText(jsonArray.getJSONObject(0).getString("package_desc"));
					((TextViewNotoR) dialog.findViewById(R.id.dialog_info_desc)).setMovementMethod(LinkMovementMethod.getInstance());

					dialog.findViewById(R.id.dialog_close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							dialog.dismiss();
						}
					});


					dialog.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {

							// 로그인 여부 체크
							if (S.user == null) {
								Toast.makeText(getActivity(), "로그인 후 이용 가능합니다.", Toast.LENGTH_SHORT).show();
							} else {
								try {
									((MainActivity) getActivity()).startPurchase(
											jsonArray.getJSONObject(0).getJSONObject("store").getString(S.market == 0 ? "google_id" : S.market == 1 ? "skt_id" : "samsung_id"),
											jsonArray.getJSONObject(0).getString("package_id"),
											jsonObject.getJSONArray("course_list").toString(),
											jsonArray.getJSONObject(0).getString("is_book")
									);
									// The dialog closes only when startPurchase returns without
									// throwing.
									dialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					});
				} catch (Exception e) {
					// A failure while filling the dialog is swallowed; the dialog is still shown
					// below with whatever was set before the failure.
					e.printStackTrace();
				}
				dialog.show();
			} catch (Exception e) {
				// Reached when the reply is not an object with package_view; no dialog appears.
				e.printStackTrace();
			}

			// Runs after both the success and failure paths, so the spinner always closes.
			progress.dismiss();
		}
	}
}
