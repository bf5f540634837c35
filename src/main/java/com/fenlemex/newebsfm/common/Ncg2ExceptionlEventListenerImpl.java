/*
 * Process-wide listener that the DRM agent calls with exceptional-event messages. Each message
 * goes to the warning log, prefixed with the key from setApiKey, which shows as "[null]" until
 * that method is called.
 */
package com.fenlemex.newebsfm.common;

import android.content.Context;
import android.util.Log;

import com.inka.ncg2.Ncg2Agent;

/**
 * Listener of the DRM agent's exceptional events: each event is logged with the API key it was
 * set up with.
 */
public class Ncg2ExceptionlEventListenerImpl implements Ncg2Agent.ExceptionalEventListener {

    private static final String TAG = "Ncg2Exceptional";
    private static Ncg2ExceptionlEventListenerImpl instance;

    private String mApiKey;
    private Context mContext;

    public static synchronized Ncg2ExceptionlEventListenerImpl getInstance() {
        if (instance == null) {
            instance = new Ncg2ExceptionlEventListenerImpl();
        }
        return instance;
    }

    public void setApiKey(String apiKey) {
        mApiKey = apiKey;
    }

    public void initialize(Context context) {
        // Keeps the application context rather than the given one, so the singleton does not hold
        // on to an Activity.
        mContext = context.getApplicationContext();
    }

    @Override
    public void onExceptionalEvent(String message) {
        Log.w(TAG, "[" + mApiKey + "] " + message);
    }
}
