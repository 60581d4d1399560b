package com.android.billingclient.api;

import java.util.List;

/** Stands in for Play Billing's listener of the same name (see BillingClient). */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
