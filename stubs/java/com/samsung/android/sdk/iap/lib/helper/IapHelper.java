// Stand-in for Samsung IAP's IapHelper (IAP 5.x shape, only the members this app calls). A plain
// stand-in, not the store: nothing is owned and a payment answers "payment cancelled" (error 1)
// to the OnPaymentListener; an owned item answers "already purchased" (-1003). Answers come
// asynchronously on the main thread. Only a test's own call to succeedNextPayment makes the next
// payment succeed; that item is owned afterwards.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;

public class IapHelper {
    private static final ArrayList<String> owned = new ArrayList<>();
    private static String nextPurchaseId;
    private static IapHelper instance;

    /**
     * Test-only hook (nothing in the app calls it): the next startPayment answers a successful
     * payment of the asked item with this purchase id; the item is owned from then on.
     */
    public static void succeedNextPayment(String purchaseId) {
        nextPurchaseId = purchaseId;
    }

    public static IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        // The stand-in has one store whatever the mode.
    }

    public void getOwnedList(String productType, final OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> list = new ArrayList<>();
        // Ignores productType, listing every owned item whatever its type, whereas the store
        // filters by it; owned items last only while the process lives.
        for (String itemId : owned) {
            list.add(new OwnedProductVo(itemId));
        }
        post(() -> listener.onGetOwnedProducts(new ErrorVo(0, ""), list));
    }

    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, final OnPaymentListener listener) {
        final ErrorVo error;
        final PurchaseVo purchase;
        // passThroughParam and showSuccessDialog are ignored, and no store screen or success
        // dialog is shown.
        if (owned.contains(itemId)) {
            error = new ErrorVo(-1003, "Already purchased.");
            purchase = null;
        } else if (nextPurchaseId != null) {
            error = new ErrorVo(0, "");
            purchase = new PurchaseVo(itemId, nextPurchaseId);
            nextPurchaseId = null;
            owned.add(itemId);
        } else {
            error = new ErrorVo(1, "Payment canceled.");
            purchase = null;
        }
        post(() -> listener.onPayment(error, purchase));
    }

    public void dispose() {
        // The stand-in holds no connection to release.
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
