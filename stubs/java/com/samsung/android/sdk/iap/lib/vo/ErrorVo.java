// Part of the Samsung IAP stand-in (see helper.IapHelper): the error code of an answer (0 = none).
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    /**
     * Always empty in this stub, whereas Samsung IAP's ErrorVo returns the extra text sent with
     * the error.
     */
    public String getExtraString() {
        return "";
    }
}
