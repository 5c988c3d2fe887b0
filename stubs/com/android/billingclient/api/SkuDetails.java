// Stand-in for the Play Billing Library's SkuDetails: a product of the stand-in store's
// catalogue (see StandInStore) and its price text.
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
