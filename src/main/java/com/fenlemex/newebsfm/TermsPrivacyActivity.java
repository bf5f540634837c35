/*
 * Shows one legal text, chosen by the int "type" extra, by fetching it from the server into the
 * description view. onCreate sets the title and starts a primacyTask with an endpoint, form
 * parameters and a display type. The task posts in the background, and onPostExecute uses the
 * display type to pick the JSON key. Like the sign-up screen, it closes on an EventBus FinishEvent
 * while started.
 */
package com.fenlemex.newebsfm;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlemex.newebsfm.common.S;
import com.fenlemex.newebsfm.common.WebRequest;
import com.fenlemex.newebsfm.views.TextViewB;
import com.fenlemex.newebsfm.views.TextViewR;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class TermsPrivacyActivity extends AppCompatActivity {
    private TextViewB mTitle;
    private TextViewR mDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termsprivacy);
        FindViews();
        try {
            HashMap<String, String> hashMap= new HashMap<>();
            // A missing extra defaults to 0, the terms text. Values outside 0 to 3 set no title
            // and start no request.
            if(getIntent().getIntExtra("type", 0) == 0){
                mTitle.setText(getString(R.string.login_terms));
                // Terms take no parameters. Types 1 to 3 share the personal_info endpoint and
                // differ only in new_flag.
                primacyTask terms = new primacyTask(S.getUrl("use_clause"), 0, new HashMap<String, String>());
                terms.execute();
            } else if(getIntent().getIntExtra("type", 0) == 1){
                mTitle.setText(getString(R.string.login_privacy));
                hashMap.put("new_flag", "n");
                primacyTask privacy = new primacyTask(S.getUrl("personal_info"), 1, hashMap);
                privacy.execute();
            } else if(getIntent().getIntExtra("type", 0) == 2){
                mTitle.setText(getString(R.string.login_private));
                hashMap.put("new_flag", "n");
                primacyTask privacy = new primacyTask(S.getUrl("personal_info"), 2, hashMap);
                privacy.execute();
            } else if(getIntent().getIntExtra("type", 0) == 3){
                mTitle.setText(getString(R.string.login_privacy));
                hashMap.put("new_flag", "y");
                primacyTask privacy = new primacyTask(S.getUrl("personal_info"), 1, hashMap);
                privacy.execute();
            }
            // Makes links in the loaded text tappable.
            mDesc.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
        SystemBarTintManager mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setNavigationBarTintEnabled(true);
        // The colour string is ARGB, so both bars get a partly transparent black tint.
        mTintManager.setTintColor(Color.parseColor("#20000000"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(S.FinishEvent finishEvent) {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so a FinishEvent is only received while this
        // screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void FindViews () {
        mTitle = (TextViewB) findViewById(R.id.termsprivacy_title);
        mDesc = (TextViewR) findViewById(R.id.termsprivacy_desc);
    }

    public void Back (View view) {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Holds an endpoint, form parameters and a display type; the type decides which JSON key fills
     * mDesc.
     */
    private class primacyTask extends AsyncTask<Void, Void, String> {
        String url;
        int type;
        KProgressHUD progress;

        private HashMap<String, String> hashMap = new HashMap<>();

        primacyTask(String url, int type, HashMap<String, String> hashMap) {
            this.url = url;
            this.type = type;
            this.hashMap = hashMap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = KProgressHUD.create(TermsPrivacyActivity.this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setCancellable(false)
                    .setAnimationSpeed(2)
                    .setDimAmount(0.5f)
                    .show();
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // Types 1 and 2 both read the privacy key, and any other type leaves mDesc unchanged.
            // Parse errors are only printed, and the spinner is dismissed after the try in every
            // case.
            try {
                JSONObject json = new JSONObject(result);
                if(type == 0) {
                    mDesc.setText(json.getString("use_clause"));
                } else if(type == 1) {
                    mDesc.setText(json.getString("privacy"));
                } else if(type == 2) {
                    mDesc.setText(json.getString("privacy"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            progress.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {
            WebRequest webreq = new WebRequest();
            // Same call shape as the sign-up request: the 2 and the map go to WebRequest as given.
            return webreq.makeWebServiceCall(url, 2, hashMap);
        }
    }
}
