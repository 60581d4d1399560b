package com.android.billingclient.api;

import java.util.List;

/** Stands in for Play Billing's purchase; the stand-in store never reports one (see BillingClient). */
public abstract class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public abstract List<String> getProducts();

    public abstract int getPurchaseState();

    public abstract String getOriginalJson();

    public abstract String getSignature();

    public abstract boolean isAcknowledged();

    public abstract String getPurchaseToken();
}
