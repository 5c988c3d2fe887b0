// Stand-in for the Consent SDK's ConsentForm: there is no hosted form here; show() opens a plain
// AlertDialog listing the options the builder enabled, in the order personalized,
// non-personalized, ad-free, and reports the user's pick to the listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder flags choose the dialog's options; a pick reaches onConsentFormClosed, ad-free as
 * UNKNOWN with userPrefersAdFree true.
 */
public final class ConsentForm {
    private static final String PERSONALIZED = "Personalized ads";
    private static final String NON_PERSONALIZED = "Non-personalized ads";
    private static final String AD_FREE = "Ad-free (premium)";

    private final Context context;
    private final ConsentFormListener listener;
    private final List<String> options;

    private ConsentForm(Builder builder) {
        context = builder.context;
        listener = builder.listener;
        options = new ArrayList<>();
        if (builder.personalized) options.add(PERSONALIZED);
        if (builder.nonPersonalized) options.add(NON_PERSONALIZED);
        if (builder.adFree) options.add(AD_FREE);
    }

    /**
     * The real form loads over the network and reports later; this stub reports loaded at once.
     */
    public void load() {
        listener.onConsentFormLoaded();
    }

    /**
     * The real SDK reports an error if the form was not loaded; this stub shows it anyway.
     */
    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("How should ads be shown?")
                .setCancelable(false)
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    String picked = options.get(which);
                    if (AD_FREE.equals(picked)) {
                        listener.onConsentFormClosed(ConsentStatus.UNKNOWN, true);
                    } else {
                        listener.onConsentFormClosed(PERSONALIZED.equals(picked)
                                ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED, false);
                    }
                })
                .show();
        listener.onConsentFormOpened();
    }

    public static final class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized;
        private boolean nonPersonalized;
        private boolean adFree;

        // The privacy policy URL is part of the hosted form, which does not exist here.
        public Builder(Context context, URL privacyPolicyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
