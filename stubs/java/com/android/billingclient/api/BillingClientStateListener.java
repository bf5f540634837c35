// Part of the Google Play Billing stand-in (see BillingClient): a listener the app implements.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
