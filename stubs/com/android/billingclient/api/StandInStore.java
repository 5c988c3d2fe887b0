// Stand-in for the store's side of Play Billing: the product catalogue and the purchases the
// stand-in BillingClient answers with. Nothing in the app calls this class; only tests do, to
// add a product or a purchase. Both start empty, so the app answers unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StandInStore {
    static final Map<String, String> PRODUCTS = new LinkedHashMap<>();
    static final List<Purchase> PURCHASES = new ArrayList<>();

    private StandInStore() {}

    public static void addProduct(String sku, String price) {
        PRODUCTS.put(sku, price);
    }

    // Adds a completed (PURCHASED), unacknowledged purchase of sku.
    public static void addPurchase(String sku) {
        PURCHASES.add(new Purchase(sku, UUID.randomUUID().toString()));
    }

    public static void clear() {
        PRODUCTS.clear();
        PURCHASES.clear();
    }
}
