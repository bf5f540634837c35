/*
 * Handles a DRM licence failure reported by Ncg2SdkWrapper by writing the file path and the
 * agent's message, separated by " / ", through S.Log. The constructor only stores its three
 * arguments.
 */
package com.fenlemex.newebsfm.common;

import android.app.Activity;
import android.content.Context;

/**
 * MainActivity's listener of Ncg2SdkWrapper. A file the DRM refuses is logged; the player
 * (playerActivityClass) is not started for it.
 */
public class Ncg2SdkWrapperListenerImpl implements Ncg2SdkWrapper.Ncg2SdkListener {

    private final Context mContext;
    private final Class<?> mPlayerActivityClass;
    private final Activity mActivity;

    public Ncg2SdkWrapperListenerImpl(Context context, Class<?> playerActivityClass, Activity activity) {
        mContext = context;
        mPlayerActivityClass = playerActivityClass;
        mActivity = activity;
    }

    @Override
    public void onLicenseError(String path, String message) {
        S.Log("NCG licence error ... " + path + " / " + message);
    }
}
