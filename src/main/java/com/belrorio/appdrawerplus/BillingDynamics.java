/*
 * Declares the billing steps a screen carries out: build the client, connect and run requests once
 * connected, query products and purchases, launch a purchase, acknowledge or consume it, and end
 * the connection.
 */
package com.belrorio.appdrawerplus;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The Play Billing steps of the screens that check or sell the premium upgrade.
 */
public interface BillingDynamics {

    void initBillingClient();

    void startBillingConnection(Runnable executeOnSuccess);

    void executeBillingRequest(Runnable runnable);

    void getBillingProducts();

    void querySkuDetailsAsync(@BillingClient.SkuType String itemType, List<String> skuList);

    void queryPurchases(@BillingClient.SkuType String itemType);

    void initiatePurchaseFlow(String sku);

    void handlePurchase(Purchase purchase);

    void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener);

    void consumePurchase(String purchaseToken);

    void endBillingConnection();
}
