package com.android.billingclient.api;

/** Stands in for Play Billing's listener of the same name (see BillingClient). */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
