/*
 * Reads and writes the user's ad consent through the consent SDK's shared ConsentInformation
 * instance, turns a stored status into a yes/no for personalized ads, and builds AdMob requests to
 * match, so callers usually pass isPersonalizedAds(context) straight into getAdRequest.
 */
package com.belrorio.appdrawerplus.util;

import android.content.Context;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdsHelper {

    public static ConsentStatus getConsentStatus(Context context) {
        return ConsentInformation.getInstance(context).getConsentStatus();
    }

    public static void setConsentStatus(Context context, boolean isPersonalized) {
        // Any choice other than personalized is stored as non-personalized.
        ConsentStatus consentStatus = ConsentStatus.NON_PERSONALIZED;
        if (isPersonalized) {
            consentStatus = ConsentStatus.PERSONALIZED;
        }
        ConsentInformation.getInstance(context).setConsentStatus(consentStatus);
    }

    public static boolean isPersonalizedAds(ConsentStatus consentStatus) {
        // A missing status counts as not personalized, and so does every non-null status except
        // PERSONALIZED.
        if (consentStatus == null) {
            return false;
        }
        return consentStatus.equals(ConsentStatus.PERSONALIZED);
    }

    public static boolean isPersonalizedAds(Context context) {
        return isPersonalizedAds(getConsentStatus(context));
    }

    /**
     * Builds an ad request; non-personalized requests carry the "npa" extra
     */
    public static AdRequest getAdRequest(boolean isPersonal) {
        AdRequest adRequest;
        if (isPersonal) {
            adRequest = new AdRequest.Builder()
                    .build();
        } else {
            // The extras bundle is keyed to the AdMob adapter class, so only that network receives
            // the flag.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        return adRequest;
    }
}
