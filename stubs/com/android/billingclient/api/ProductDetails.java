package com.android.billingclient.api;

import java.util.List;

/** Stands in for Play Billing's product on offer; the stand-in store offers none (see BillingClient). */
public abstract class ProductDetails {

    public abstract String getProductId();

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails();

    public interface SubscriptionOfferDetails {
        String getOfferToken();

        PricingPhases getPricingPhases();
    }

    public interface PricingPhases {
        List<PricingPhase> getPricingPhaseList();
    }

    public interface PricingPhase {
        String getFormattedPrice();
    }

    public interface OneTimePurchaseOfferDetails {
        String getFormattedPrice();
    }
}
