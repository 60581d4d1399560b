package com.android.billingclient.api;

/** Stands in for Play Billing's listener of the same name (see BillingClient). */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult productDetailsResult);
}
