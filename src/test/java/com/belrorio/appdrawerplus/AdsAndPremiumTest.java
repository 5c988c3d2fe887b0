/*
 * Robolectric tests of the ad consent form, the banner and the premium purchase screen, driven
 * through the inherited helpers and through purchases or products registered on StandInStore. A
 * banner is found as the single child of ad_view_container. The npa extra in its ad request shows
 * which consent took effect: null for personalized, "1" for non-personalized. Premium state is
 * checked through Globals.isPremiumUser and through what the screens show, including after a
 * paused screen resumes.
 */
package com.belrorio.appdrawerplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.StandInStore;
import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Template;
import com.belrorio.appdrawerplus.util.Globals;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPremiumTest extends TestSupport {

    /**
     * Product id under which the premium purchase and its price are registered.
     */
    private static final String SKU = "com.belrorio.appdrawerplus.inapp.premium";

    private static AdView banner(Activity a) {
        FrameLayout c = a.findViewById(R.id.ad_view_container);
        // A container with no child, or with more than one, counts as having no banner.
        return c.getChildCount() == 1 ? (AdView) c.getChildAt(0) : null;
    }

    private static String npa(Activity a) {
        // Reads the AdMob extras of the banner's latest request; callers use it only on screens
        // where a banner is expected.
        Bundle extras = banner(a).getLastRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    private static AlertDialog pickConsent(int option) {
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks by index in the consent list: 0 is personalized, 1 non-personalized and 2
        // ad-free, the order m11 asserts.
        shadowOf(form.getListView()).performItemClick(option);
        settle();
        return form;
    }

    private static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return context().getString(id);
    }

    private static PremiumActivity premium(String title, String message) {
        // Title and message are passed under the extra keys whose text the screen is expected to
        // show.
        return start(PremiumActivity.class, new Intent(context(), PremiumActivity.class)
                .putExtra("PREMIUM_TITLE", title).putExtra("PREMIUM_MESSAGE", message));
    }

    @Test
    public void m11_freeUserChoosesNonPersonalizedAdsAndCanChangeConsentFromTheMenu() {
        MainActivity main = start(MainActivity.class, null);
        // Before any consent is chosen, no banner is loaded and the latest dialog lists the three
        // options.
        assertNull(banner(main));
        assertEquals(Arrays.asList("Personalized ads", "Non-personalized ads", "Ad-free (premium)"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));

        AlertDialog form = pickConsent(1);

        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(main).getConsentStatus());
        // Choosing non-personalized both stores the status and loads a banner whose request
        // carries npa "1".
        assertEquals("1", npa(main));
        Toolbar bar = main.findViewById(R.id.tTopBar);
        assertTrue(bar.getMenu().findItem(R.id.changeConsent).isVisible());
        clickMenu(main, R.id.changeConsent);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The menu entry opens a fresh form rather than showing the first one again.
        assertNotSame(form, again);
        assertTrue(again.isShowing());
        assertEquals(3, shadowOf(again).getItems().length);
    }

    @Test
    public void listScreensShowABannerToFreeUsersOnly() {
        // The free round runs first, and the purchase added in the premium round stays for the
        // rest of it.
        for (boolean premium : new boolean[] {false, true}) {
            if (premium) {
                StandInStore.addPurchase(SKU);
                // In the premium round MainActivity is started, and must show no banner, before
                // the list screens are checked.
                assertNull(banner(start(MainActivity.class, null)));
            }
            for (Class<? extends Activity> screen : Arrays.asList(
                    ListGroupsActivity.class, ListFavoritesActivity.class, ListAppsActivity.class)) {
                // The failure message names the screen and the round, e.g. the ListAppsActivity
                // class followed by "premium=true".
                assertEquals(screen + " premium=" + premium, !premium, banner(start(screen, null)) != null);
            }
        }
    }

    @Test
    public void storedConsentPicksTheAdRequestAndAdFreeOpensThePremiumScreen() {
        ConsentInformation consent = ConsentInformation.getInstance(context());
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        // A stored consent is used without asking again: personalized requests carry no npa extra.
        assertNull(npa(start(MainActivity.class, null)));
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        assertEquals("1", npa(start(MainActivity.class, null)));

        // An UNKNOWN consent brings the form back, and choosing ad-free leads on to
        // PremiumActivity.
        consent.setConsentStatus(ConsentStatus.UNKNOWN);
        MainActivity main = start(MainActivity.class, null);
        pickConsent(2);
        follow(main, PremiumActivity.class);
    }

    @Test
    public void p1_freeUserSeesTheOfferAndPriceAndStaysFreeWhenBillingIsUnavailable() {
        // The price registered for the SKU is what the screen must show on its purchase control.
        StandInStore.addProduct(SKU, "$1.99");
        PremiumActivity screen = premium("Title", "Message");

        assertEquals("Title", shown(screen, R.id.tPremiumTitle));
        assertEquals("Message", shown(screen, R.id.tPremiumMessage));
        // The expected detail is the go_premium_detail text with its two placeholders replaced by
        // the app name and the benefits text.
        assertEquals(str(R.string.go_premium_detail).replace("#APP_NAME#", str(R.string.app_name))
                .replace("#PREMIUM_BENEFITS#", str(R.string.premium_benefits)), shown(screen, R.id.tPremiumDetail));
        assertEquals("$1.99", shown(screen, R.id.tPremiumControlAction));

        // As the test name states, billing is unavailable here, so the click must leave the user
        // free and the offer unchanged.
        screen.findViewById(R.id.vPremium).performClick();
        settle();

        assertFalse(Globals.isPremiumUser(screen));
        assertEquals("Title", shown(screen, R.id.tPremiumTitle));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tPremiumControlAction).getVisibility());
    }

    @Test
    public void p2_premiumUserSeesThanksAndBannersGoAwayOnReturn() {
        // The controller keeps the groups screen alive so it can be paused and resumed around the
        // purchase.
        ActivityController<ListGroupsActivity> groups = Robolectric.buildActivity(ListGroupsActivity.class).setup();
        settle();
        assertNotNull(banner(groups.get()));
        groups.pause();

        StandInStore.addPurchase(SKU);
        PremiumActivity screen = premium("Title", "Message");
        // With a purchase recorded, the screen shows its own premium title and thanks in place of
        // the title passed in.
        assertEquals(str(R.string.premium_user), shown(screen, R.id.tPremiumTitle));
        assertEquals(str(R.string.thank_you_premium_upgrade), shown(screen, R.id.tPremiumControlMessage));
        screen.findViewById(R.id.vPremium).performClick();
        // Clicking the offer again only shows a toast that the user is already premium.
        assertEquals(str(R.string.you_are_already_a_premium_user), ShadowToast.getTextOfLatestToast());

        groups.resume();
        // On resume the banner is removed and its container hidden, without the screen being
        // recreated.
        assertNull(banner(groups.get()));
        assertEquals(View.GONE, groups.get().findViewById(R.id.ad_view_container).getVisibility());
    }

    @Test
    public void recordedPurchaseLiftsTheGroupAndAppLimits() {
        // The purchase is recorded first, then six groups are made and six apps enabled in one of
        // them, so each check below asks for a seventh.
        StandInStore.addPurchase(SKU);
        GroupDAO groups = new GroupDAO(context());
        long groupId = 0;
        for (int i = 0; i < 6; i++) {
            // groupId ends as the id of the last group, G5, which receives the apps.
            groupId = groups.createGroup("G" + i, "", "blue", i, "").getId();
        }
        TemplateDAO templates = new TemplateDAO(context());
        for (int i = 0; i < 7; i++) {
            installApp("com.example.app" + i, "App " + i);
        }
        templates.refreshInstalledApplications(context());
        for (Template t : templates.getAllTemplates()) {
            // app0 to app5 are enabled in G5; app6 stays off for the click below.
            if (t.getPackage_name().matches("com.example.app[0-5]")) {
                templates.updateTemplate(1, t.get_id(), "status", groupId);
            }
        }

        MainActivity main = start(MainActivity.class, null);
        clickMenu(main, R.id.addGroup);
        // With the purchase, adding a group starts no screen and shows the new-group dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);

        ListAppsActivity apps = start(ListAppsActivity.class, new Intent(context(), ListAppsActivity.class)
                .putExtra("extra_key_selected_group_id", groupId));
        ListView list = apps.findViewById(R.id.lTemplates);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Template) list.getAdapter().getItem(i)).getPackage_name().equals("com.example.app6")) {
                // Clicking app6 in the group's list enables it without starting any screen, which
                // brings the group to seven enabled apps.
                list.performItemClick(null, i, 0);
            }
        }
        assertNull(shadowOf(apps).getNextStartedActivity());
        assertEquals(7, templates.getEnabledTemplatesCount(groupId));
    }
}
