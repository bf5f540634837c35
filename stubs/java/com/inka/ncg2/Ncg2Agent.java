// Stand-in for the NCG2 DRM SDK's agent (only the members the project's wrapper,
// common.Ncg2SdkWrapper, calls). A plain stand-in, not the DRM: the licence server always refuses,
// so acquiring a licence fails with Ncg2Exception, no file has a licence, and no playback URL is
// given (getPlaybackUrl fails with Ncg2Exception too).
package com.inka.ncg2;

import android.content.Context;

public class Ncg2Agent {

    /** Told about exceptional events of the DRM (the stand-in has none to tell). */
    public interface ExceptionalEventListener {
        void onExceptionalEvent(String message);
    }

    private ExceptionalEventListener exceptionalEventListener;

    public void setExceptionalEventListener(ExceptionalEventListener listener) {
        exceptionalEventListener = listener;
    }

    public void init(Context context) {
        // Nothing to set up: the stand-in has no licence store and no local playback server.
    }

    public void acquireLicenseByPath(String path, String userId, String orderId) throws Ncg2Exception {
        throw new Ncg2Exception("licence server refused the licence: " + path);
    }

    public String getPlaybackUrl(String path, long fileSize) throws Ncg2Exception {
        throw new Ncg2Exception("no licence: " + path);
    }
}
