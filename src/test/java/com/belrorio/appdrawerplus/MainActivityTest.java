/*
 * Robolectric tests for the main screen. Each group is a row with its name and enabled-app count,
 * a button per enabled app, and Edit and Add buttons. The tests also cover the add-group dialog
 * and its premium cap, app buttons that launch or open app info, menu navigation, reloads after
 * changes made elsewhere, links that need a network, sharing, support mail, help and going
 * premium. startMain stores the controller in ctl and the activity in main. groupRows, button,
 * newGroup and next read main, so they need startMain first. m1 instead starts a local activity
 * through start.
 */
package com.belrorio.appdrawerplus;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {

    /**
     * Kept so m6 can pause, stop, restart and resume the same activity around another screen.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;

    @Test
    public void m1_startShowsEachGroupAsARowOfItsEnabledApps() {
        // Work holds two enabled apps; Empty is created with no apps at index 1.
        work();
        new GroupDAO(context()).createGroup("Empty", "", "blue", 1, "");

        MainActivity main = start(MainActivity.class, null);

        assertEquals("App Drawer Plus (2)", main.getTitle().toString());
        List<View> rows = rows((ListView) main.findViewById(R.id.lGroups));
        assertEquals(2, rows.size());
        // A row reads: group name with its enabled count, each app's label, then Edit and Add. A
        // group with no apps shows only "Add", with no Edit.
        assertEquals(asList("Work (2)", "Alpha", "Beta", "Edit", "Add"), texts(rows.get(0)));
        assertEquals(asList("Empty (0)", "Add"), texts(rows.get(1)));
    }

    @Test
    public void m2_addGroupDialogAddsANamedGroupAndRefusesEmptyOrExistingNames() {
        startMain();
        newGroup("Work");
        // A group added through the dialog appears at once, with a count of 0 and only the Add
        // button.
        assertEquals(asList("Work (0)", "Add"), texts(groupRows().get(0)));
        // An empty name and a repeated name both leave one row; only the repeat is checked for the
        // exists toast.
        newGroup("");
        newGroup("Work");
        assertEquals(1, groupRows().size());
        assertEquals(s(R.string.group_already_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m2_freeUserWithSixGroupsGetsThePremiumScreenInsteadOfTheDialog() {
        // Five groups are stored before start, so the dialog can add a sixth.
        for (int i = 0; i < 5; i++) {
            new GroupDAO(context()).createGroup("G" + i, "", "blue", i, "");
        }
        startMain();
        newGroup("Sixth");
        assertEquals(6, groupRows().size());
        // With six groups, the add item opens the premium screen with the unlimited-groups texts
        // rather than a dialog.
        clickMenu(main, R.id.addGroup);
        assertPremium(R.string.unlimited_services, R.string.unlimited_groups_detail);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void m3_appButtonLaunchesTheAppAndLongPressOpensItsAppInfo() {
        work();
        startMain();
        // A tap launches the app's entry activity; a long press opens the system app-details
        // screen for its package.
        button("Beta").performClick();
        assertEquals(new ComponentName("com.example.beta", "com.example.beta.Main"), next().getComponent());
        button("Beta").performLongClick();
        Intent info = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.beta", info.getDataString());
    }

    @Test
    public void m4_editOpensTheGroupsFavouritesAndAddItsAppList() {
        Group work = work();
        startMain();
        // Edit opens the group's favourites, titled with the group name and listing its two apps.
        button("Edit").performClick();
        ListFavoritesActivity favourites = follow(main, ListFavoritesActivity.class);
        assertEquals("Work", favourites.getTitle().toString());
        assertEquals(2, rows((ListView) favourites.findViewById(R.id.lTemplates)).size());
        // Add opens the app list for the same group, identified by the id extra.
        button("Add").performClick();
        ListAppsActivity apps = follow(main, ListAppsActivity.class);
        assertEquals("Work", apps.getTitle().toString());
        assertEquals(work.getId(), apps.getIntent().getLongExtra("extra_key_selected_group_id", -1));
    }

    @Test
    public void m5_deleteAllGroupsConfirmedRemovesThemAndDisablesTheirApps() {
        work();
        startMain();
        clickMenu(main, R.id.deleteAllGroups);
        confirm(Dialog.BUTTON_POSITIVE);
        assertTrue(groupRows().isEmpty());
        // With no groups left, the empty panel shows and no app stays enabled in any group.
        assertEquals(View.VISIBLE, main.findViewById(R.id.lEmptyListGroups).getVisibility());
        assertEquals(0, new TemplateDAO(context()).getEnabledTemplatesCount());
        assertEquals(s(R.string.groups_deleted_successfully), ShadowToast.getTextOfLatestToast());
        // A second delete-all with nothing to delete adds no toast, so the count stays 1.
        clickMenu(main, R.id.deleteAllGroups);
        confirm(Dialog.BUTTON_POSITIVE);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void m6_refreshAndComingBackAfterAChangeOnTheGroupsScreenReloadTheRows() {
        work();
        startMain();
        // A group written after the first load stays hidden until refresh reloads the rows.
        new GroupDAO(context()).createGroup("Late", "", "blue", 1, "");
        assertEquals(1, groupRows().size());
        shadowOf(main).clickMenuItem(R.id.refresh);
        // Lays the list out while the refresh load runs, then settles so the second row appears.
        layoutDuringLoad(main.findViewById(R.id.lGroups));
        settle();
        assertEquals(2, groupRows().size());

        clickMenu(main, R.id.editGroups);
        // Stopping main before the groups screen works means the later restart and resume go
        // through the return path, which must reload.
        ctl.pause().stop();
        ListGroupsActivity groups = follow(main, ListGroupsActivity.class);
        clickMenu(groups, R.id.deleteAllGroups);
        confirm(Dialog.BUTTON_POSITIVE);
        // The groups were all deleted on the other screen, so coming back must show no rows.
        ctl.restart().resume();
        settle();
        assertTrue(groupRows().isEmpty());
    }

    @Test
    public void m7_linksOpenAViewIntentOnlineElseTheNotOnlineToast() {
        startMain();
        // items[i] is expected to open links.get(i).
        int[] items = {R.id.privacyPolicy, R.id.rate, R.id.moreApps};
        List<String> links = asList("https://developer.example/p/privacy-policy-general.html",
                "market://details?id=com.belrorio.appdrawerplus",
                "https://play.google.com/store/apps/dev?id=0000000000000000000");
        for (int i = 0; i < 3; i++) {
            clickMenu(main, items[i]);
            Intent view = next();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links.get(i), view.getDataString());
        }
        // A null active network counts as offline. Each link click then starts nothing and shows
        // the not-online toast.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        for (int item : items) {
            clickMenu(main, item);
            assertNull(next());
        }
        // Three toasts in all, one per offline click, so the online clicks above showed none.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(s(R.string.not_online), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void m7_shareSendsTheStoreLinkAndEmailSupportOpensAMailToTheSupportAddress() {
        startMain();
        clickMenu(main, R.id.share);
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent, which holds the store link as its text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belrorio.appdrawerplus",
                send.getStringExtra(Intent.EXTRA_TEXT));

        clickMenu(main, R.id.emailSupport);
        Intent mail = next();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto URI has no address; the recipient goes in EXTRA_EMAIL, and the subject holds
        // the app name and version.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@developer.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App Drawer Plus 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void m8_helpShowsTitleTextAndTroubleshootingLinkButNoTutorials() {
        startMain();
        clickMenu(main, R.id.help);
        HelpActivity help = follow(main, HelpActivity.class);
        View screen = help.getWindow().getDecorView();
        assertEquals("App Drawer Plus", text(screen, R.id.tHelpTitle));
        assertEquals(s(R.string.app_help_info), text(screen, R.id.tHelpDetail));
        // Help hides the tutorials button, while the troubleshooting button opens a web page.
        assertEquals(View.GONE, help.findViewById(R.id.bTutorials).getVisibility());
        help.findViewById(R.id.bTroubleshooting).performClick();
        Intent view = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://developer.example/p/troubleshooting-general.html", view.getDataString());
    }

    @Test
    public void m10_goPremiumOpensThePremiumScreen() {
        startMain();
        clickMenu(main, R.id.goPremium);
        // Go premium passes its own title and message string resources to the premium screen.
        assertPremium(R.string.go_premium_be_happy, R.string.go_premium);
    }

    /** A group "Work" holding the enabled apps Alpha and Beta. */
    private Group work() {
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.beta", "Beta");
        TemplateDAO templates = new TemplateDAO(context());
        templates.refreshInstalledApplications(context());
        // The group is created after the sync, and every synced com.example. template is enabled
        // into it.
        Group work = new GroupDAO(context()).createGroup("Work", "", "blue", 0, "");
        for (Template t : templates.getAllTemplates()) {
            if (t.getPackage_name().startsWith("com.example.")) {
                templates.updateTemplate(1, t.get_id(), "status", work.getId());
            }
        }
        return work;
    }

    private void startMain() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        main = ctl.get();
    }

    private List<View> groupRows() {
        return rows((ListView) main.findViewById(R.id.lGroups));
    }

    /** The button with this label in the first row's strip. */
    private View button(String label) {
        // hFavorites in the first row holds one child, the strip with the app, Edit and Add
        // buttons. Only the first row is searched.
        ViewGroup strip = (ViewGroup) ((ViewGroup) groupRows().get(0).findViewById(R.id.hFavorites)).getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            // A child matches when any text inside it equals the label. The first match wins.
            if (texts(strip.getChildAt(i)).contains(label)) {
                return strip.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + label);
    }

    private void newGroup(String name) {
        clickMenu(main, R.id.addGroup);
        // The dialog's text field is found by walking its decor view, then filled before
        // confirming.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
        confirm(Dialog.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search that returns the first EditText found, or null. A view that is not a
     * ViewGroup ends the loop at once.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void assertPremium(int title, int message) {
        Intent premium = next();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // Both extras must equal the resolved strings, so a wrong resource id fails the test.
        assertEquals(s(title), premium.getStringExtra("PREMIUM_TITLE"));
        assertEquals(s(message), premium.getStringExtra("PREMIUM_MESSAGE"));
    }

    private Intent next() {
        // Each call removes the intent from Robolectric's queue, so repeated calls step through
        // started activities and return null once none are left.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String s(int id) {
        return context().getString(id);
    }
}
