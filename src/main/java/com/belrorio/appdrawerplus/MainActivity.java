/*
 * Shows the user's drawer groups from the database and manages the premium check, ad consent and
 * banner ads around that list. onCreate starts a background load of the groups, then connects to
 * the billing client; a successful connection queries the premium product and its purchases, and
 * the stored premium flag decides whether consent is requested and a banner loaded. onResume
 * checks static dataChanged flags on this and other activity classes; when one is set it reloads
 * the list, first reopening the DAOs if a backup restore changed the database. The group list sits
 * in a static field shared by LoadList, the adapter, the new-group dialog and the delete path, and
 * each of those paths ends in reloadList.
 */
package com.belrorio.appdrawerplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belrorio.appdrawerplus.adapter.ListDrawersAdapter;
import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.util.AdsHelper;
import com.belrorio.appdrawerplus.util.BackupHelper;
import com.belrorio.appdrawerplus.util.Globals;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own PurchasesUpdatedListener for the billing client built in initBillingClient.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics, ActivityDynamics {

    public static final String TAG = "MainActivity";
    /**
     * Static, so it outlives any one activity instance; LoadList keeps a list that
     * Globals.isValidValue accepts instead of reading it again. reloadList and LoadList replace
     * the reference rather than editing the list, so the adapter is rebuilt after each load.
     */
    public static List<Group> mListGroups = new ArrayList<Group>();
    /**
     * Checked in onResume together with the flags of BackupHelper, ListGroupsActivity,
     * ListFavoritesActivity and ListAppsActivity; reset in onCreate and after each reload.
     */
    public static boolean dataChanged = false;

    private ListView lGroups;
    private View lEmptyListGroups;
    private TextView tEmptyListGroups;
    private ProgressDialog pDialog;

    private ListDrawersAdapter mAdapter;

    private Activity activity;
    private Toolbar tTopBar;

    private GroupDAO mGroupDao;
    private TemplateDAO mTemplateDao;

    Resources res;

    //advertising variables
    private BillingClient mBillingClient;
    /**
     * Kept in a field because onConsentFormLoaded needs to reach the built form to show it.
     */
    private ConsentForm consentForm;
    /**
     * True from a successful setup until a disconnect; while false, executeBillingRequest
     * reconnects before running a request.
     */
    private boolean mIsBillingServiceConnected;
    /**
     * Looked up in initAds(boolean); it stays null until a banner is requested.
     */
    private FrameLayout adContainerView;
    /**
     * Replaced on each loadBanner, paused in onPause, resumed or removed in refreshAd, and
     * destroyed in releaseResources.
     */
    private AdView mAdView;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        activity = this;
		res = getResources();

        // Must run before setAdapter below, because lGroups is null until findViewById has filled
        // it.
        initViews();

        // At first this shows whatever the static list already holds, possibly from an earlier
        // instance; LoadList later replaces the adapter.
        mAdapter = new ListDrawersAdapter(activity, mListGroups);
        lGroups.setAdapter(mAdapter);

        mGroupDao = new GroupDAO(this);
        mTemplateDao = new TemplateDAO(this);

        getIntent();

        // Position 0 selects the first row once the load finishes.
        createList(0);

        initBillingClient();//init ads as well

        // The load just started reflects any earlier change, so all flags are cleared; otherwise
        // the onResume that follows onCreate would start a second reload.
        dataChanged = false;
        BackupHelper.dataChanged = false;
        ListGroupsActivity.dataChanged = false;
        ListFavoritesActivity.dataChanged = false;
        ListAppsActivity.dataChanged = false;

    }

    /**
     * Builds a new client with this activity as the purchase listener and connects. On success the
     * chain runs getBillingProducts, querySkuDetailsAsync, queryPurchases and finally initAds; if
     * setup never returns OK, that chain stops and initAds is not reached from here.
     */
    @Override
    public void initBillingClient() {

        //get premium status
        mBillingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();

        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                //if in-app setup successful, query SKU details
                Log.d(TAG, "Setup successful. Querying inventory.");
                getBillingProducts();    // async task
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {

        // Runs executeOnSuccess only when setup returns OK; any other code is logged and the
        // runnable is not run, leaving mIsBillingServiceConnected as it was.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();

                Log.d(TAG, "Setup finished. Response code: " + responseCode);

                if(responseCode == BillingClient.BillingResponseCode.OK) {

                    mIsBillingServiceConnected = true;

                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

                //Try to restart the connection on the next request to
                //Google Play by calling the startConnection() method.

                mIsBillingServiceConnected = false;
            }
        });
    }

    /**
     * Runs the request at once when connected; otherwise it reconnects and runs it from the setup
     * callback, so a failed reconnect means the request never runs.
     */
    @Override
    public void executeBillingRequest(Runnable runnable) {

        if (mIsBillingServiceConnected) {
            runnable.run();
        }
        else {
            startBillingConnection(runnable);
        }
    }

    @Override
    public void getBillingProducts() {

        List<String> skuList = new ArrayList<>();
        // The same product ID is the preference key written in queryPurchases.
        skuList.add("com.belrorio.appdrawerplus.inapp.premium");

        querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);

    }

    /**
     * Requests product details for the given type; only an OK response with a non-null list
     * continues to queryPurchases for that same type. Any other response ends the chain, and no
     * ads are initialised from it.
     */
    @Override
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType,
                                final List<String> skuList) {

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            if (skuDetailsList != null) {
                                queryPurchases(itemType);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void queryPurchases(@BillingClient.SkuType final String itemType) {

        executeBillingRequest(new Runnable() {
            @Override
            public void run() {

                String productID = "com.belrorio.appdrawerplus.inapp.premium";

                // Written false before the query, so the user counts as premium only if an OK
                // response then lists a purchased entry for the product.
                Globals.savePreferences(productID, false, BillingClient.SkuType.INAPP, activity);

                mBillingClient.queryPurchasesAsync(itemType, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(final BillingResult billingResult, List<Purchase> purchasesList) {

                        int responseCode = billingResult.getResponseCode();

                        if (responseCode == BillingClient.BillingResponseCode.OK) {

                            // Every purchase that lists the product writes the flag again, so when
                            // several do, the last one in the list decides.
                            for (Purchase purchase : purchasesList) {

                                ArrayList<String> skus = purchase.getSkus();
                                int purchaseState = purchase.getPurchaseState();

                                if (skus.contains(productID)) {

                                    //check if item has been purchased or refunded
                                    boolean premium = purchaseState == Purchase.PurchaseState.PURCHASED;

                                    Globals.savePreferences(productID, premium, BillingClient.SkuType.INAPP, activity);
                                }
                            }
                        }

                        // Runs whatever the response code was and after the flag is stored, so the
                        // premium check in initAds sees the fresh value.
                        initAds();
                    }
                });
            }
        });
    }

    @Override
    public void initiatePurchaseFlow(final String sku) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    @Override
    public void handlePurchase(Purchase purchase) {
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
    }

    @Override
    public void consumePurchase(final String purchaseToken) {
    }

    /**
     * The client is ended and cleared only when it reports ready; otherwise the field is left as
     * it is.
     */
    @Override
    public void endBillingConnection() {

        if(mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Asks the consent SDK for the current status and stores whether the request comes from the
     * EEA or an unknown location. It then picks the ad mode: outside that area, personalized ads;
     * inside it, UNKNOWN opens the consent form and the other two statuses load matching ads.
     */
    public void getConsentStatus() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] pubIds = {"pub-0000000000000000"};
        consentInformation.requestConsentInfoUpdate(pubIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
                boolean isEeaOrUnknown = consentInformation.isRequestLocationInEeaOrUnknown();

                Globals.savePreferences("is_eea_or_unknown", isEeaOrUnknown, "preferences", activity);
                // Rebuilds the menu so onCreateOptionsMenu reads the newly stored location flag
                // for the Change consent item.
                invalidateOptionsMenu();

                // User's consent status successfully updated.
                if (isEeaOrUnknown) {
                    switch (consentStatus) {
                        case UNKNOWN:
                            displayConsentForm();
                            break;
                        case PERSONALIZED:
                            initAds(true);
                            break;
                        case NON_PERSONALIZED:
                            initAds(false);
                            break;
                        default:
                            break;
                    }
                } else {
                    initAds(true);
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.e(TAG, "Error updating consent info: " + errorDescription);

                //load ads when we can't determine user consent
                initDefaultAdsConfiguration();
            }
        });
    }

    /**
     * Builds and loads a form offering personalized, non-personalized and ad-free choices. The
     * form is shown from onConsentFormLoaded once loading completes; the user's choice arrives in
     * onConsentFormClosed.
     */
    public void displayConsentForm() {
        URL privacyUrl = null;

        try {
            privacyUrl = new URL("https://developer.example/p/privacy-policy-general.html");
        } catch (MalformedURLException e) {
            // Handle privacy URL exception.
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        try {
                            consentForm.show();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            // If showing the form throws, non-personalized ads are loaded so the
                            // screen still gets a banner.
                            initAds(false);
                        }

                    }

                    // A load error is only logged, so no ads are requested on this path.
                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Log.e(TAG, "Error loading consent form: " + errorDescription);
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form was closed.

                        if (userPrefersAdFree) {

                            startPremiumActivity(res.getString(R.string.go_premium_be_happy),
                                    res.getString(R.string.go_premium));

                            initAds(false);

                        } else {

                            boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);

                            // The chosen status is saved so initDefaultAdsConfiguration can reuse
                            // it when a later consent update fails.
                            AdsHelper.setConsentStatus(activity, personalizedAds);

                            initAds(personalizedAds);
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();

        consentForm.load();
    }

    /**
     * Used when the consent update fails. A saved UNKNOWN status gives non-personalized ads; any
     * other saved status is mapped by AdsHelper.isPersonalizedAds.
     */
    public void initDefaultAdsConfiguration() {

        ConsentStatus consentStatus = AdsHelper.getConsentStatus(activity);

        boolean personalizedAds = AdsHelper.isPersonalizedAds(consentStatus);

        if (consentStatus.equals(ConsentStatus.UNKNOWN))
            initAds(false);
        else
            initAds(personalizedAds);
    }

    /**
     * Premium users get no consent request and no banner; for everyone else the consent lookup
     * decides which initAds(boolean) call follows.
     */
    public void initAds() {

        if (Globals.isPremiumUser(activity))
            return;

        getConsentStatus();
    }

    public void initAds(boolean personalizedAds) {

        try {
            // The completion listener does nothing; the banner load is started separately below.
            MobileAds.initialize(this, initializationStatus -> {});

            adContainerView = findViewById(R.id.ad_view_container);
            // The container is made visible before the post so it is laid out and has a width when
            // loadBanner runs.
            adContainerView.setVisibility(View.VISIBLE);
            // Since we're loading the banner based on the adContainerView size, we need to wait until this
            // view is laid out before we can get the width.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner(personalizedAds);
                }
            });

        } catch (Exception e) {
            // A failure is only printed, and no banner is shown.
            e.printStackTrace();
        }
    }

    private void loadBanner(boolean personalizedAds) {

        // A new AdView is made on every load, and the one before it destroyed. The container is
        // emptied first so it holds only one banner.
        if (mAdView != null)
            mAdView.destroy();
        mAdView = new AdView(this);

        // The ad unit ID comes from string resources.
        mAdView.setAdUnitId(res.getString(R.string.ads_main_banner_id));

        adContainerView.removeAllViews();
        adContainerView.addView(mAdView);

        // The size must be set on the AdView before loadAd is called.
        AdSize adSize = getAdSize();

        mAdView.setAdSize(adSize);

        AdRequest adRequest = AdsHelper.getAdRequest(personalizedAds);

        mAdView.loadAd(adRequest);
    }

    /**
     * Converts the screen width from pixels to dp for the adaptive banner. For example, 1080 px at
     * density 2.75 gives 392.7, and the cast truncates it to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Called from onResume. If the user is now premium, the banner is destroyed and the container
     * emptied and hidden; otherwise the banner paused in onPause is resumed. Without a banner
     * nothing happens; the else belongs to the premium check, not to the null check.
     */
    public void refreshAd() {

        try {
            if (mAdView != null)
                if (Globals.isPremiumUser(activity)) {
                    mAdView.destroy();
                    mAdView = null;
                    adContainerView.removeAllViews();
                    adContainerView.setVisibility(View.GONE);
                } else {
                    mAdView.resume();
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * groupPosition is the row selected after the load, such as the new last row after adding a
     * group.
     */
    public void createList(int groupPosition) {
        LoadList load = new LoadList(groupPosition);
        load.execute();
    }

    /**
     * Shows the progress dialog, reads the groups on a worker thread when the list needs
     * reloading, and then, on the UI thread, rebuilds the adapter, updates the empty view and
     * title, selects the row and hides the dialog.
     */
    class LoadList extends AsyncTask<Long, String, String> {

        int groupPosition;

        /**
         * Leaves groupPosition at 0, so the first row is selected.
         */
        public LoadList() {
            super();
        }

        public LoadList(int groupPosition) {
            super();
            this.groupPosition = groupPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setProgressDialog(true);
        }

        @Override
        protected String doInBackground(Long... args) {

            try {
                // The database is read only when Globals.isValidValue rejects the current list.
                // reloadList empties the list first so that a reload actually queries the DAOs.
                if (!Globals.isValidValue(mListGroups)) {
                    mListGroups.clear();
                    // The DAO result replaces the static reference, which is why onPostExecute
                    // builds a new adapter from it.
                    mListGroups = mGroupDao.getAllGroups(activity, mTemplateDao);
                }

            } catch (Exception e) {
                // On failure the error is only printed; the list stays empty after the clear, and
                // refreshList then shows the empty view.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(final String outcome) {

            mAdapter = new ListDrawersAdapter(activity, mListGroups);
            lGroups.setAdapter(mAdapter);
            refreshList();

            //make last added group visible
            if (lGroups.getAdapter() != null)
                lGroups.setSelection(groupPosition);

            setProgressDialog(false);
        }
    }

    /**
     * One dialog instance is reused across loads. It cannot be cancelled, so it stays up until
     * dismissProgressDialog, and any exception while showing it is only printed.
     */
    public void setProgressDialog(boolean show) {

        try {
            if (show) {
                if (pDialog == null)
                    pDialog = new ProgressDialog(activity);
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            } else {
                dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only a dialog that is showing, so repeated calls from onPostExecute and onStop do
     * no harm.
     */
    public void dismissProgressDialog(){
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The title is the app name plus the count of enabled templates, for example "Name (3)"; this
     * count comes from the template DAO, not from the group list, and the query runs on the UI
     * thread.
     */
    private void setActivityTitle() {

        int mListCount = mTemplateDao.getEnabledTemplatesCount();

        setActivityTitle(res.getString(R.string.app_name)
                + " (" + mListCount + ")");
    }

    private void setActivityTitle(String title) {

        // Falls back to the plain app name when Globals.isValidValue rejects the title.
        if (!Globals.isValidValue(title))
            title = res.getString(R.string.app_name);

        activity.setTitle(title);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides the dialog so it does not outlive the activity's visible window.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes the activity through onKeyDownAction and consumes the event, so the
        // default handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {

        finish();
    }

    private void initViews() {
        lGroups = findViewById(R.id.lGroups);
        tEmptyListGroups = findViewById(R.id.tEmptyListGroups);
        lEmptyListGroups = findViewById(R.id.lEmptyListGroups);
    }
	
	@Override
	protected void onResume() {
		super.onResume();

        if (dataChanged
                || BackupHelper.dataChanged
                || ListGroupsActivity.dataChanged
                || ListFavoritesActivity.dataChanged
                || ListAppsActivity.dataChanged) {

            //close and refresh db if db changed
            if (BackupHelper.dataChanged) {
                // Must come before reloadList so the load reads the restored database through the
                // reopened DAOs.
                refreshDb();
                BackupHelper.dataChanged = false;//set to false once refreshed
            }

            reloadList(0);

            dataChanged = false;
            ListGroupsActivity.dataChanged = false;
            ListFavoritesActivity.dataChanged = false;
            ListAppsActivity.dataChanged = false;

        }

        // Redraws the rows even when no reload was needed.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        refreshAd();
	}

    /**
     * The premium item's title reflects the premium status, and Change consent appears only for
     * non-premium users whose request came from the EEA or an unknown location, as stored by
     * getConsentStatus.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem premiumItem = menu.findItem(R.id.goPremium);
        MenuItem changeConsentItem = menu.findItem(R.id.changeConsent);
        boolean isPremium = Globals.isPremiumUser(this);
        boolean isRequestLocationInEeaOrUnknown = Globals.isRequestLocationInEeaOrUnknown(this);

        premiumItem.setTitle(isPremium ? R.string.premium_user : R.string.go_premium);
        changeConsentItem.setVisible(isRequestLocationInEeaOrUnknown && !isPremium );

        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        Bundle bundle = new Bundle();
        int selectedItem = item.getItemId();

        if (selectedItem == android.R.id.home) {
            finish();
        } else if (selectedItem == R.id.privacyPolicy) {
            if (Globals.isConnected(activity))
                Globals.startExternalActivity("https://developer.example/p/privacy-policy-general.html", Intent.ACTION_VIEW, activity);
            else
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        } else if (selectedItem == R.id.changeConsent) {
            displayConsentForm();
        } else if (selectedItem == R.id.settings) {
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, SettingsActivity.class);
        } else if (selectedItem == R.id.addGroup) {
            // Free users can have at most six groups: with five, a sixth can be added; with six or
            // more, the premium screen opens instead of the name dialog.
            if (!Globals.isPremiumUser(activity)
                    && mListGroups != null
                    && mListGroups.size() >= 6) {
                startPremiumActivity(res.getString(R.string.unlimited_services),
                        res.getString(R.string.unlimited_groups_detail));

                return false;
            }

            newGroup();
        } else if (selectedItem == R.id.editGroups) {
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, ListGroupsActivity.class);
        } else if (selectedItem == R.id.help) {
            bundle.putString("HELP_TITLE", res.getString(R.string.app_name));
            bundle.putString("HELP_DETAIL", res.getString(R.string.app_help_info));
            bundle.putString("HELP_TROUBLESHOOTING_LINK", "https://developer.example/p/troubleshooting-general.html");
            bundle.putString("HELP_TUTORIALS_PLAYLIST_LINK", "");
            Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
        } else if (selectedItem == R.id.goPremium) {
            startPremiumActivity(res.getString(R.string.go_premium_be_happy), res.getString(R.string.go_premium));
        } else if (selectedItem == R.id.refresh) {
            reloadList(0);
        } else if (selectedItem == R.id.deleteAllGroups) {
            // Groups are deleted only after the user taps yes in the confirmation dialog.
            showDialogConfirmation(new Runnable() {
                @Override
                public void run() {
                    deleteAllGroups();
                }
            }, res.getString(R.string.delete_all), res.getString(R.string.delete_all_groups_confirmation));
        } else if (selectedItem == R.id.rate) {
            if (Globals.isConnected(activity))
                Globals.startExternalActivity("market://details?id=com.belrorio.appdrawerplus", Intent.ACTION_VIEW, activity);
            else
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        } else if (selectedItem == R.id.share) {
            Globals.startExternalActivity("https://play.google.com/store/apps/details?id=com.belrorio.appdrawerplus", activity);
        } else if (selectedItem == R.id.moreApps) {
            if (Globals.isConnected(activity))
                Globals.startExternalActivity("https://play.google.com/store/apps/dev?id=0000000000000000000", Intent.ACTION_VIEW, activity);
            else
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        } else if (selectedItem == R.id.emailSupport) {
            if (Globals.isConnected(activity))
                Globals.startEmailActivity(activity, new String[]{"support@developer.example" },
                        Globals.getSupportEmailSubject(activity), "");
            else
                Globals.showToastMessage(Globals.getStringFromResources(R.string.not_online, activity), activity);
        }

		return false;
	}

    private void reloadList(final int groupPosition) {

        // An empty list is required so that LoadList sees the list as needing a reload. The
        // adapter keeps the shown rows until the load replaces it.
        mListGroups = new ArrayList<>();

        createList(groupPosition);
    }

    /**
     * With no groups loaded, nothing happens and no toast is shown; otherwise every group is
     * deleted through the DAO and the list reloads from the first row.
     */
    private void deleteAllGroups() {

        if (mListGroups != null && !mListGroups.isEmpty()) {

            mGroupDao.deleteAllGroups();

            Toast.makeText(this, R.string.groups_deleted_successfully, Toast.LENGTH_SHORT).show();

            reloadList(0);
        }
    }

    /**
     * The premium screen reads its title and message from the bundle keys PREMIUM_TITLE and
     * PREMIUM_MESSAGE.
     */
    public void startPremiumActivity(String info, String detail) {

        Bundle bundle = new Bundle();
        bundle.putString("PREMIUM_TITLE", info);
        bundle.putString("PREMIUM_MESSAGE", detail);

        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, PremiumActivity.class);
    }

	/**
	 * A null or empty list shows the empty view and hides the list; any other list does the
	 * opposite.
	 */
	public void refreshList() {
		boolean empty = (mListGroups == null || mListGroups.isEmpty());
		lEmptyListGroups.setVisibility(empty ? View.VISIBLE : View.GONE);
		lGroups.setVisibility(empty ? View.GONE : View.VISIBLE);

        setActivityTitle();
	}

    @Override
    public void onPause() {

        super.onPause();

        // The paused banner is resumed by refreshAd from onResume.
        if (mAdView != null)
            mAdView.pause();
    }

	/**
	 * Closes both DAOs, ends the billing connection and destroys the banner; after this no DAO
	 * call is made from this activity.
	 */
	@Override
	public void releaseResources() {

		mGroupDao.close();
		mTemplateDao.close();

		endBillingConnection();

		if (mAdView != null)
		    mAdView.destroy();
	}

    /**
     * Asks for a group name in a dialog. OK with a name that Globals.isValidValue accepts creates
     * the group unless the name is already taken; a rejected name is ignored without a message.
     */
    private void newGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Globals.getStringFromResources(R.string.group, activity));
        builder.setCancelable(true);

        final EditText input = new EditText(this);
        input.setHint(Globals.getStringFromResources(R.string.name, activity));
        input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String mNewValue = input.getText().toString();

                if (Globals.isValidValue(mNewValue)) {

                    final String groupName = mNewValue;

                    // verify that user does not have a group with this name before adding
                    long existingGroup = mGroupDao.groupExists(groupName);

                    // Here -1 is the value that means no group with this name exists; any other
                    // value shows the duplicate-name toast.
                    if (existingGroup == -1) {
                        //add group
                        String color = "blue";
                        String systemImage = "";

                        // The new group's index comes from ListGroupsActivity.getNextListIndex
                        // over the groups currently loaded.
                        long nextIndex = ListGroupsActivity.getNextListIndex(mListGroups);

                        mGroupDao.createGroup(groupName, "", color, nextIndex, systemImage);

                        // The size is read before reloadList replaces the list. With four groups
                        // the position is 4, the index of the fifth row, which the load then
                        // selects.
                        reloadList(mListGroups.size());
                    } else {
                        Toast.makeText(activity, res.getString(R.string.group_already_exists),
                                Toast.LENGTH_LONG).show();
                    }
                }

                //make sure we get rid of user input
                Globals.hideKeyboard(activity, input);
            }
        });

        builder.show();
    }

    /**
     * Yes runs onConfirm and then dismisses the dialog; the neutral no button only dismisses it.
     */
    private void showDialogConfirmation(final Runnable onConfirm, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (onConfirm != null)
                    onConfirm.run();

                dialog.dismiss();
            }
        });

        builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog mAlert = builder.create();
        mAlert.show();
    }

    public void refreshDb() {//purpose of this is to reflect new db once restored

        mGroupDao.close();
        mTemplateDao.close();

        // Each DAO is reopened in its own try, so a failure to open one does not stop the other; a
        // failure is only printed, and that DAO stays closed.
        try {
            mGroupDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            mTemplateDao.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
