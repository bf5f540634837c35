/*
 * A single shared wrapper around one Ncg2Agent. init stores the listener and initialises the
 * agent, and afterwards the licence and playback-URL calls go to the agent. Both calls catch
 * Ncg2Exception and pass it to report, which logs the message and forwards it with the file path
 * to the listener; before init, report can only log.
 */
package com.fenlemex.newebsfm.common;

import android.content.Context;
import android.util.Log;

import com.inka.ncg2.Ncg2Agent;
import com.inka.ncg2.Ncg2Exception;

/**
 * The app's access to the NCG DRM agent: licences for downloaded lesson files and the playback URL
 * of a file. A refused licence or a file without one is logged and reported to the listener given
 * to init; nothing else is started.
 */
public class Ncg2SdkWrapper {

    private static final String TAG = "Ncg2SdkWrapper";
    private static Ncg2SdkWrapper instance;

    /** Told when the DRM refuses a file. */
    public interface Ncg2SdkListener {
        void onLicenseError(String path, String message);
    }

    private final Ncg2Agent mNcgAgent = new Ncg2Agent();
    private Ncg2SdkListener mListener;

    /**
     * Created lazily and synchronized, so concurrent first calls still share one instance and one
     * agent.
     */
    public static synchronized Ncg2SdkWrapper getInstance() {
        if (instance == null) {
            instance = new Ncg2SdkWrapper();
        }
        return instance;
    }

    public Ncg2Agent getNcgAgent() {
        return mNcgAgent;
    }

    public void init(Context context, Ncg2SdkListener listener) {
        mListener = listener;
        mNcgAgent.init(context);
    }

    /** background: asked after a download, with nobody waiting on the screen. */
    public void acquireLicense(Context context, String path, String userId, String orderId, boolean background) {
        try {
            mNcgAgent.acquireLicenseByPath(path, userId, orderId);
        } catch (Ncg2Exception e) {
            report(path, e);
        }
    }

    /** The URL the player streams the file from, or null when the file has no licence. */
    public String getPlaybackUrl(String path, long fileSize) {
        // Any other exception from the agent is not caught and reaches the caller; null here means
        // the agent threw Ncg2Exception.
        try {
            return mNcgAgent.getPlaybackUrl(path, fileSize);
        } catch (Ncg2Exception e) {
            report(path, e);
            return null;
        }
    }

    private void report(String path, Ncg2Exception e) {
        Log.w(TAG, e.getMessage());
        if (mListener != null) {
            mListener.onLicenseError(path, e.getMessage());
        }
    }
}
