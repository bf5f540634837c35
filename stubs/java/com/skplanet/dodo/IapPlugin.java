// Stand-in for ONE store's IAP plugin (v16 API, only the members this app calls). A plain
// stand-in, not the store: the products are the ids it has been asked about, nothing is owned
// (history answers PH01, validity 0), and a payment answers "cancelled by the user" (9100); an
// owned product answers "already owned" (3111). Answers come asynchronously on the main thread.
// Only a test's own call to succeedNextPayment makes the next payment succeed (0000); that
// product is owned afterwards (PH00, validity 1).
package com.skplanet.dodo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.skplanet.dodo.helper.PaymentParams;
import com.skplanet.dodo.pdu.Response;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class IapPlugin {

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String reqid, String errcode, String errmsg);
    }

    public static abstract class AbsRequestCallback {
        protected abstract void onResponse(Response response);

        public abstract void onError(String reqid, String errcode, String errmsg);
    }

    private static final Set<String> known = new LinkedHashSet<>();
    private static final Set<String> owned = new HashSet<>();
    private static String nextTxid;

    /**
     * Test-only hook (nothing in the app calls it): the next sendPaymentRequest answers a
     * successful payment of the asked product with this transaction id; the product is owned
     * from then on.
     */
    public static void succeedNextPayment(String txid) {
        nextTxid = txid;
    }

    /**
     * The context and the mode are ignored here, and every call gives a new plugin over the same
     * static known, owned and nextTxid state, unlike ONE store's plugin, whose mode picks its
     * development or release server.
     */
    public static IapPlugin getPlugin(Context context, String mode) {
        return new IapPlugin();
    }

    public void sendCommandProductInfo(final AbsRequestCallback callback, ProcessType type, String appId) {
        final Response response = Response.of("0000", "success", null);
        for (String id : known) {
            response.result.product.add(product(id));
        }
        post(() -> callback.onResponse(response));
    }

    public void sendCommandPurchaseHistory(final AbsRequestCallback callback, ProcessType type, String appId, String... productIds) {
        final Response response = Response.of("0000", "success", null);
        for (String id : productIds) {
            known.add(id);
            response.result.product.add(product(id));
        }
        post(() -> callback.onResponse(response));
    }

    public void sendPaymentRequest(final RequestCallback callback, PaymentParams params) {
        String id = params.getProductId();
        known.add(id);
        Response response;
        if (owned.contains(id)) {
            response = Response.of("3111", "already owned", null);
        } else if (nextTxid != null) {
            response = Response.of("0000", "success", nextTxid);
            response.result.product.add(product(id));
            nextTxid = null;
            owned.add(id);
        } else {
            response = Response.of("9100", "cancelled by the user", null);
        }
        final IapResponse answer = new IapResponse(new Gson().toJson(response));
        post(() -> callback.onResponse(answer));
    }

    private static Response.Product product(String id) {
        Response.Product product = new Response.Product();
        product.id = id;
        product.validity = owned.contains(id) ? 1 : 0;
        product.status = new Response.Status();
        product.status.code = owned.contains(id) ? "PH00" : "PH01";
        return product;
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
