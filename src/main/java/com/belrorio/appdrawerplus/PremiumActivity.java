/*
 * Shows a premium-upgrade screen and runs a one-time in-app purchase through the Play Billing
 * client. onCreate binds the views and reads an optional title and message from the launching
 * intent. It draws the screen from Globals.isPremiumUser, then connects billing. A successful
 * connection fetches the product price, then re-reads owned purchases and rewrites the saved
 * premium status before redrawing. Tapping the upgrade panel starts the purchase flow once product
 * details are cached, and results arrive in onPurchasesUpdated; the connected flag and cached
 * details are shared by all billing callbacks, and the connection is ended in onDestroy.
 */
package com.belrorio.appdrawerplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.belrorio.appdrawerplus.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own purchase listener (set in initBillingClient) and the click listener for
 * the upgrade panel, so both purchase results and taps are handled here.
 */
public class PremiumActivity extends Activity implements PurchasesUpdatedListener, BillingDynamics,
        View.OnClickListener, ActivityDynamics  {

    public static final String TAG = "PremiumActivity";
    /**
     * Written only by the connection callbacks; executeBillingRequest reads it to choose between
     * running a request at once or reconnecting first.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Built in initBillingClient and set back to null by endBillingConnection, but only when the
     * client was ready.
     */
    private com.android.billingclient.api.BillingClient mBillingClient;
    /**
     * Details from the last successful product query; null until then. initiatePurchaseFlow treats
     * null or empty as not loaded and restarts billing instead of buying.
     */
    private List<com.android.billingclient.api.SkuDetails> mSkuDetailsList;


    private Activity activity;
    /**
     * Filled from the "PREMIUM_TITLE" and "PREMIUM_MESSAGE" extras; they stay null when the intent
     * carries no extras at all.
     */
    String premiumTitle, premiumMessage;
    Resources res;
    ImageView iPremiumHeader;
    TextView tPremiumTitle, tPremiumDetail, tPremiumMessage;
    View vPremium;
    ImageView iPremiumControl;
    TextView tPremiumControlTitle, tPremiumControlDetail, tPremiumControlMessage, tPremiumControlAction;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_premium);

        activity = this;
        res = getResources();

        // Must run before refreshViews and initBillingClient, because both write to these view
        // fields, and querySkuDetailsAsync sets tPremiumControlAction straight away.
        initViews();

        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                // The "" default gives an empty title or message when a key is absent from a
                // present bundle.
                premiumTitle = bundle.getString("PREMIUM_TITLE", "");
                premiumMessage = bundle.getString("PREMIUM_MESSAGE", "");
            }
        }

        // The first draw uses the locally saved status so the screen is correct before billing
        // answers; queryPurchases redraws it later.
        refreshViews(Globals.isPremiumUser(activity));
        initBillingClient();
    }



    /** Playbilling API Methods */

    @Override
    public void initBillingClient()
    {
        // Because the listener is this activity, results of every purchase flow launched on this
        // client come back through onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // On a successful connection the chain is getBillingProducts, then querySkuDetailsAsync,
        // then queryPurchases, then refreshViews.
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess)
    {
        // Setup is asynchronous. Only an OK response sets the connected flag and runs the given
        // action; any other code leaves the flag unchanged and the action is not run.
        mBillingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result)
            {
                Log.d(TAG, "Setup finished. Response code: " + result.getResponseCode());

                if (result.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK)
                {
                    mIsBillingServiceConnected = true;

                    //Perform specified method
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeBillingRequest reconnect before running
                // its request.
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(final Runnable request)
    {
        // When connected, the request runs immediately on the caller's thread. Otherwise it
        // becomes the success action of a new connection; for example, an acknowledge after a
        // disconnect waits for setup to return OK.
        if (mIsBillingServiceConnected)
        {
            request.run();
        }
        else {
            startBillingConnection(request);
        }
    }

    @Override
    public void getBillingProducts()
    {
        List<String> in_app_skus = new ArrayList<String>();
        // Only the single premium product is requested.
        in_app_skus.add("com.belrorio.appdrawerplus.inapp.premium");

        this.querySkuDetailsAsync(com.android.billingclient.api.BillingClient.SkuType.INAPP, in_app_skus);
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList)
    {
        // The loading text stays on the action label until the response replaces it with the price
        // or the error text.
        tPremiumControlAction.setText(res.getString(R.string.loading));

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                com.android.billingclient.api.SkuDetailsParams.Builder skuDetailsParamsBuilder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
                skuDetailsParamsBuilder.setSkusList(skuList).setType(itemType);

                mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(),
                        new com.android.billingclient.api.SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult result,
                                                             List<SkuDetails> skuDetailsList) {

                                // An OK response with an empty list is still cached, and
                                // initiatePurchaseFlow then treats it as not loaded.
                                if (result.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK
                                        && skuDetailsList != null) {

                                    mSkuDetailsList = skuDetailsList;

                                    for (com.android.billingclient.api.SkuDetails skuDetails : skuDetailsList)
                                    {
                                        String oldSku = skuDetails.getSku();
                                        String priceText = skuDetails.getPrice();

                                        // The premium product's formatted price becomes the action
                                        // label, so the label shows the price only once details
                                        // have loaded.
                                        if ("com.belrorio.appdrawerplus.inapp.premium".equals(oldSku))
                                        {
                                            tPremiumControlAction.setText(priceText);
                                        }

                                        else if ("android.test.purchased".equals(oldSku))
                                        {
                                        }
                                    }

                                    // Owned purchases are read only after a successful details
                                    // query. On failure the views keep the status drawn in
                                    // onCreate.
                                    queryPurchases(itemType);
                                }
                                else {
                                    tPremiumControlAction.setText(res.getString(R.string.error));
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void queryPurchases(final String itemType)
    {
        executeBillingRequest(new Runnable()
        {
            @Override
            public void run()
            {
                //Ensure premium status: saved --> unsaved
                Globals.savePreferences("com.belrorio.appdrawerplus.inapp.premium", false, "inapp", activity);

                mBillingClient.queryPurchasesAsync(itemType,
                        new com.android.billingclient.api.PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult result,
                                                                 List<Purchase> purchasesList) {

                                if (result.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK)
                                {
                                    //Re-saves premium status
                                    for(Purchase purchase : purchasesList)
                                    {
                                        List<String> skuList = purchase.getSkus();
                                        int purchaseState = purchase.getPurchaseState();

                                        if (skuList.contains("com.belrorio.appdrawerplus.inapp.premium"))
                                        {
                                            // Only the PURCHASED state saves true; a premium
                                            // purchase still pending saves false.
                                            Globals.savePreferences("com.belrorio.appdrawerplus.inapp.premium",
                                                    (purchaseState == Purchase.PurchaseState.PURCHASED), "inapp", activity);
                                        }
                                        else if (skuList.contains("android.test.purchased"))
                                        {
                                        }
                                    }
                                }

                                // The redraw happens on every response, OK or not, reading
                                // whatever Globals now reports.
                                refreshViews(Globals.isPremiumUser(activity));
                            }
                        });
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(final String oldSku)
    {
        // Without cached details there is nothing to pass to the flow. An offline device gets a
        // toast; otherwise the client is rebuilt so the details reload. In both cases no flow
        // launches on this tap, and the user must tap again.
        if (mSkuDetailsList == null || mSkuDetailsList.isEmpty())
        {
            if (!Globals.isConnected(activity)) {
                Globals.showToastMessage(res.getString(R.string.init_billing_client_connection_error), activity);
            }
            else {
                initBillingClient();
            }

            return;
        }

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                com.android.billingclient.api.SkuDetails skuDetails = null;

                //Get selected SKU data
                for (com.android.billingclient.api.SkuDetails newSkuDetails : mSkuDetailsList) {
                    // Linear search of the cached list for the requested product id.
                    if (oldSku.equals(newSkuDetails.getSku())) {
                        skuDetails = newSkuDetails;
                        break;
                    }
                }

                // launchBillingFlow opens the Play purchase screen; the purchase outcome arrives
                // later in onPurchasesUpdated, not in the result returned here.
                com.android.billingclient.api.BillingFlowParams flowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

                com.android.billingclient.api.BillingResult result =
                        mBillingClient.launchBillingFlow(activity, flowParams);

                result.getResponseCode();
            }
        });
    }

    @Override
    public void handlePurchase(Purchase purchase)
    {
        // Only completed purchases are handled; pending ones are skipped until they are reported
        // again in a later state.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
        {
            // Google Play refunds purchases that are not acknowledged in time, so each new
            // purchase is acknowledged asynchronously through executeBillingRequest.
            if (!purchase.isAcknowledged())
            {
                acknowledgePurchase(purchase.getPurchaseToken(), mAcknowledgePurchaseResponseListener);
            }

            List<String> skuList = purchase.getSkus();

            if (skuList.contains("com.belrorio.appdrawerplus.inapp.premium"))
            {
                // The status is saved at once and does not wait for the acknowledgement reply.
                Globals.savePreferences("com.belrorio.appdrawerplus.inapp.premium", true, "inapp", activity);
            }
            else if (skuList.contains("android.test.purchased"))
            {
            }

            refreshViews(Globals.isPremiumUser(activity));
            Globals.showToastMessage(res.getString(R.string.inapp_thanks), activity);
        }
    }

    @Override
    public void consumePurchase(final String purchaseToken)
    {
        executeBillingRequest(new Runnable()
        {
            @Override
            public void run()
            {
                com.android.billingclient.api.ConsumeParams consumeParams =
                        com.android.billingclient.api.ConsumeParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                mBillingClient.consumeAsync(consumeParams, null);
            }
        });
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken,
                                    final AcknowledgePurchaseResponseListener responseListener)
    {
        // Goes through executeBillingRequest so that a dropped connection is re-established before
        // the acknowledgement is sent.
        executeBillingRequest(new Runnable()
        {
            @Override
            public void run()
            {
                com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams =
                        com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();

                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, responseListener);
            }
        });
    }

    @Override
    public void endBillingConnection()
    {
        // A client that is not ready, such as one still connecting, is neither ended nor cleared.
        if (mBillingClient != null && mBillingClient.isReady())
        {
            mBillingClient.endConnection();
            // Clearing the field means a later initBillingClient builds a fresh client.
            mBillingClient = null;
        }
    }

    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, List<Purchase> purchasesList)
    {
        // Any other code, such as the user cancelling, falls to the else branch and leaves status
        // and views unchanged.
        if (result.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK
                && purchasesList != null)
        {
            for (Purchase purchase : purchasesList)
            {
                handlePurchase(purchase);
            }
        }
        else {
            result.getResponseCode();
        }
    }

    /**
     * The acknowledgement reply is not inspected; handlePurchase has already saved the status
     * without waiting for it.
     */
    private AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult result) {
        }
    };




    /** ActivityDynamics */

    private void initViews()
    {
        //Header
        iPremiumHeader = findViewById(R.id.iPremiumHeader);
        tPremiumTitle = findViewById(R.id.tPremiumTitle);
        tPremiumDetail = findViewById(R.id.tPremiumDetail);
        tPremiumMessage = findViewById(R.id.tPremiumMessage);

        //UpgradeControl
        vPremium = findViewById(R.id.vPremium);
        // The whole upgrade panel acts as the buy button; onClick tells it apart by its id.
        vPremium.setOnClickListener(this);

        iPremiumControl = findViewById(R.id.iPremiumControl);
        tPremiumControlTitle = findViewById(R.id.tPremiumControlTitle);
        tPremiumControlDetail = findViewById(R.id.tPremiumControlDetail);
        tPremiumControlMessage = findViewById(R.id.tPremiumControlMessage);
        tPremiumControlAction = findViewById(R.id.tPremiumControlAction);
    }

    /**
     * Redraws every header and control view from one flag. It is called at creation, after the
     * purchases query, and after a handled purchase, so it must be able to run repeatedly.
     */
    private void refreshViews(boolean isPremium)
    {
        //Header
        iPremiumHeader.setImageResource(getImageResource(activity, isPremium, "ic_verified_user_black_48dp", "ic_lock_black_48dp"));

        if (isPremium)
        {
            tPremiumTitle.setText(res.getString(R.string.premium_user));
            tPremiumDetail.setText(res.getString(R.string.premium_benefits));
        }
        else {
            // Free users see the title passed in by the launching intent rather than a fixed
            // string.
            tPremiumTitle.setText(premiumTitle);
            // Both placeholders are replaced in the detail text; for example "#APP_NAME#" becomes
            // the app_name string.
            tPremiumDetail.setText(res.getString(R.string.go_premium_detail)
                    .replace("#APP_NAME#", res.getString(R.string.app_name))
                    .replace("#PREMIUM_BENEFITS#", res.getString(R.string.premium_benefits)));
        }

        tPremiumMessage.setText(premiumMessage);
        // The intent's message is shown only to free users.
        tPremiumMessage.setVisibility(isPremium ? View.GONE : View.VISIBLE);



        //UpgradeControl
        vPremium.setBackgroundResource(getBackgroundResource(activity, isPremium, "green_500_standard_drawable", "blue_500_standard_drawable"));
        iPremiumControl.setImageResource(getImageResource(activity, isPremium, "ic_check_circle_white_18dp", "ic_verified_user_white_18dp"));

        if (isPremium)
        {
            tPremiumControlMessage.setText(res.getString(R.string.thank_you_premium_upgrade));
            tPremiumControlDetail.setText(res.getString(R.string.unlimited_access_premium_features));
        }
        else {
            tPremiumControlMessage.setText(res.getString(R.string.go_premium_one_purchase_detail));
            tPremiumControlDetail.setText(res.getString(R.string.go_premium_one_purchase_note));
        }

        tPremiumControlTitle.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        // Premium users see neither the title nor the price label, since there is nothing left to
        // buy.
        tPremiumControlAction.setVisibility(isPremium ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Ends the billing connection when the activity is destroyed.
        releaseResources();
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.vPremium)
        {
            // The saved status is read at tap time, so a purchase completed earlier in this
            // session already shows the already-premium toast.
            if (!Globals.isPremiumUser(activity)) {
                initiatePurchaseFlow("com.belrorio.appdrawerplus.inapp.premium");
            }
            else {
                Globals.showToastMessage(Globals.getStringFromResources(R.string.you_are_already_a_premium_user, activity), activity);
            }
        }
    }

    @Override
    public void releaseResources()
    {
        endBillingConnection();
    }



    /** Dynamic Icons & Drawables */

    public int getBackgroundResource(Context context, boolean isPremium, String premiumName, String freeName)
    {
        int result = 0;

        try {
            String drawable = isPremium ? premiumName : freeName;
            result = res.getIdentifier(drawable, "drawable", context.getPackageName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same lookup as getBackgroundResource but in the mipmap type, returning 0 when the name is
     * not found or the lookup throws.
     */
    public int getImageResource(Context context, boolean isPremium, String premiumName, String freeName)
    {
        int result = 0;

        try {
            String drawable = isPremium ? premiumName : freeName;
            result = res.getIdentifier(drawable, "mipmap", context.getPackageName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }


}
