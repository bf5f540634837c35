// Stand-in for the Google Play Billing library's BillingClient (v4-era API, only the members this
// app calls). A plain stand-in, not the store: every product id asked about is known, nothing is
// owned, and a purchase flow answers USER_CANCELED. Answers come asynchronously on the main thread.
// Only a test's own call to succeedNextPurchase makes the next purchase flow succeed; that product
// is owned afterwards (until it is consumed).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    private static String nextOrderId;

    /**
     * Test-only hook (nothing in the app calls it): the next launchBillingFlow answers a successful
     * purchase of the asked product with this order id; the product is owned from then on.
     */
    public static void succeedNextPurchase(String orderId) {
        nextOrderId = orderId;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // Unlike the library, whose build throws when no purchases listener is set or pending
            // purchases were not enabled, this stub builds without either.
            return new BillingClient(context, listener);
        }
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Ready is true before the setup callback runs, and onBillingServiceDisconnected is never
        // called, unlike Play, where the service connection can drop.
        ready = true;
        post(() -> stateListener.onBillingSetupFinished(ok()));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // Every id asked about gets details, unlike Play, which returns only the products set
            // up for the app.
            list.add(new SkuDetails(sku));
        }
        post(() -> detailsListener.onSkuDetailsResponse(ok(), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        final BillingResult result;
        final List<Purchase> purchases;
        if (find(sku) != null) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            purchases = null;
        } else if (nextOrderId != null) {
            Purchase purchase = new Purchase(sku, nextOrderId, context.getPackageName());
            nextOrderId = null;
            owned.add(purchase);
            history.add(new PurchaseHistoryRecord(purchase));
            result = ok();
            purchases = new ArrayList<>();
            purchases.add(purchase);
        } else {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled.");
            purchases = null;
        }
        post(() -> listener.onPurchasesUpdated(result, purchases));
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = findByToken(params.getPurchaseToken());
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        final BillingResult result = purchase != null ? ok() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final String token = params.getPurchaseToken();
        Purchase purchase = findByToken(token);
        owned.remove(purchase);
        final BillingResult result = purchase != null ? ok() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        post(() -> consumeListener.onConsumeResponse(result, token));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener purchasesListener) {
        final List<Purchase> list = new ArrayList<>(owned);
        post(() -> purchasesListener.onQueryPurchasesResponse(ok(), list));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<PurchaseHistoryRecord> list = new ArrayList<>(history);
        post(() -> historyListener.onPurchaseHistoryResponse(ok(), list));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static Purchase find(String sku) {
        for (Purchase p : owned) {
            if (p.getSkus().get(0).equals(sku)) return p;
        }
        return null;
    }

    private static Purchase findByToken(String token) {
        for (Purchase p : owned) {
            if (p.getPurchaseToken().equals(token)) return p;
        }
        return null;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
