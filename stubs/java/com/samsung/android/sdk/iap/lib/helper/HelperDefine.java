// Part of the Samsung IAP stand-in (see helper.IapHelper): the operation modes.
package com.samsung.android.sdk.iap.lib.helper;

public class HelperDefine {
    public enum OperationMode { OPERATION_MODE_PRODUCTION }
}
