/*
 * Robolectric tests for the screen that lists installed apps for one group. They check which apps
 * are listed, how taps enable or disable an app in the group, search filtering, long-press launch,
 * and the refresh and disable-all menu items. Each test installs packages with installApp and
 * syncs them into the template store before the screen opens. Rows are found by their shown name,
 * so the labels given to apps, stored, enable, row and tap must match. open stores the started
 * activity in screen, and list, row, names and tap read it, so they run only after open or after
 * screen is set through follow.
 */
package com.belrorio.appdrawerplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListAppsActivityTest extends TestSupport {
    /**
     * Rebuilt for each test in setUp over the test context; the helpers read and write templates
     * through it.
     */
    private TemplateDAO dao;
    private Group group;
    private ListAppsActivity screen;

    @Before
    public void setUp() {
        dao = new TemplateDAO(context());
        // Group "Work" at index 0; open passes it as the selected group, and tests enable apps
        // into it.
        group = new GroupDAO(context()).createGroup("Work", "", "blue", 0, "");
    }

    private void apps(String... labels) {
        for (String label : labels) {
            // The package comes from the label, so "Alpha" becomes com.example.alpha; stored and
            // the launch checks look it up the same way.
            installApp("com.example." + label.toLowerCase(), label);
        }
        // Without this sync the installed packages have no template rows, and stored would return
        // null for every label.
        dao.refreshInstalledApplications(context());
    }

    /**
     * Returns null when no template has the package; a1 uses that to prove an uninstalled app's
     * row was dropped.
     */
    private Template stored(String label) {
        for (Template t : dao.getAllTemplates()) {
            if (t.getPackage_name().equals("com.example." + label.toLowerCase())) {
                return t;
            }
        }
        return null;
    }

    private void enable(String label, long groupId) {
        // Writes 1 to the template's status column for the group. In a1 that is the state shown as
        // bold with the group name. Throws NullPointerException if the label was never synced.
        dao.updateTemplate(1, stored(label).get_id(), "status", groupId);
    }

    /**
     * listIndex goes out as "extra_list_index"; a2 opens with 3 and expects a tapped app to be
     * stored at index 4.
     */
    private void open(long listIndex) {
        Intent intent = new Intent(context(), ListAppsActivity.class)
                .putExtra("extra_key_selected_group", group)
                .putExtra("extra_key_selected_group_id", group.getId())
                .putExtra("extra_key_selected_group_name", "Work")
                .putExtra("extra_list_index", listIndex);
        screen = start(ListAppsActivity.class, intent);
    }

    private ListView list() {
        return screen.findViewById(R.id.lTemplates);
    }

    private View row(String label) {
        for (View row : rows(list())) {
            if (text(row, R.id.name).equals(label)) {
                return row;
            }
        }
        throw new AssertionError(label + " not shown");
    }

    private boolean bold(String label) {
        return ((TextView) row(label).findViewById(R.id.name)).getTypeface() == Typeface.DEFAULT_BOLD;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows(list())) {
            names.add(text(row, R.id.name));
        }
        return names;
    }

    private void tap(String label) {
        View row = row(label);
        // The position given is the row's index among the list's laid-out children, and the id is
        // 0.
        list().performItemClick(row, list().indexOfChild(row), 0);
    }

    /** Clicks, and lays the list out before a load that the click starts shows its result. */
    private void click(int id) {
        screen.findViewById(id).performClick();
        layoutDuringLoad(list());
        settle();
    }

    /**
     * Alpha is enabled before MainActivity loads, and the installs change afterwards: Alpha is
     * relabelled, Gamma is added and Beta is removed. The screen reached through Add must
     * therefore resync, keeping Alpha enabled under its new label and storing Gamma as status 0
     * with group -1.
     */
    @Test
    public void a1_listsInstalledAppsSyncedEnabledOnesBoldWithTheirGroup() {
        apps("Alpha", "Beta");
        enable("Alpha", group.getId());
        MainActivity main = start(MainActivity.class, null);
        // Same package as Alpha with a new label, so the row is expected to keep its enabled state
        // and group.
        installApp("com.example.alpha", "Alpha2");
        installApp("com.example.gamma", "Gamma");
        shadowOf(context().getPackageManager()).removePackage("com.example.beta");
        // The first row of the main list belongs to "Work", the only group, and its "Add" text
        // opens this screen.
        assertTrue(clickText(rows((ListView) main.findViewById(R.id.lGroups)).get(0), "Add"));
        screen = follow(main, ListAppsActivity.class);

        assertNull(stored("Beta"));
        assertEquals(0, stored("Gamma").getStatus());
        assertEquals(-1, stored("Gamma").getGroup_id());
        assertFalse(names().contains("Beta"));
        assertTrue(bold("Alpha2"));
        assertEquals("Work", text(row("Alpha2"), R.id.groupName));
        assertFalse(bold("Gamma"));
    }

    /**
     * The first tap enables A1 in this group at index 4, one past the list index 3. A second tap
     * on an enabled app asks to confirm and then disables it.
     */
    @Test
    public void a2_tapEnablesInThisGroupAtTheNextPositionAndConfirmedTapDisables() {
        apps("A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8");
        open(3);
        tap("A1");
        Template a1 = stored("A1");
        assertEquals(1, a1.getStatus());
        assertEquals(group.getId(), a1.getGroup_id());
        assertEquals(4, a1.getIndex());

        tap("A1");
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, stored("A1").getStatus());

        // Enables A2 to A7, six apps in the group. A1 was disabled above, so A8 would be the
        // seventh.
        for (int i = 2; i <= 7; i++) {
            enable("A" + i, group.getId());
        }
        // With six enabled, the tap leaves A8 at status 0 and starts PremiumActivity instead.
        tap("A8");
        assertEquals(0, stored("A8").getStatus());
        assertEquals(PremiumActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void a3_searchSuggestsFiltersAndIsClearedByCancelAndBack() {
        apps("Alpha", "Alpine", "Beta");
        open(0);
        List<String> all = names();
        // The first click on the search button only opens the field, and the soft keyboard must
        // show.
        click(R.id.bSearchApp);
        assertTrue(shadowOf((InputMethodManager) context().getSystemService(Context.INPUT_METHOD_SERVICE))
                .isSoftInputVisible());

        AutoCompleteTextView field = screen.findViewById(R.id.eSetText);
        // "alp" must suggest both Alpha and Alpine but not Beta. The items are compared as a set
        // because their order is not fixed.
        field.setText("alp");
        ListAdapter suggestions = field.getAdapter();
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Alpine")),
                new HashSet<>(Arrays.asList(suggestions.getItem(0), suggestions.getItem(1))));
        assertEquals(2, suggestions.getCount());
        // Clicking search again with text in the field filters the list to the two matches, in
        // that order.
        click(R.id.bSearchApp);
        assertEquals(Arrays.asList("Alpha", "Alpine"), names());

        // A term with no match shows the empty panel with the search-specific message instead of
        // rows.
        field.setText("zzz");
        click(R.id.bSearchApp);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lEmptyListTemplates).getVisibility());
        assertEquals(context().getString(R.string.no_info_meets_search_criteria),
                ((TextView) screen.findViewById(R.id.tEmptyListTemplates)).getText().toString());
        // The first cancel empties the field; the second, with the field already empty, restores
        // the full list.
        click(R.id.bCancelText);
        assertEquals("", field.getText().toString());
        click(R.id.bCancelText);
        assertEquals(all, names());

        field.setText("bet");
        click(R.id.bSearchApp);
        // Back while a filter is applied restores the full list and keeps the activity open. Only
        // the next back finishes it.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        layoutDuringLoad(list());
        settle();
        assertFalse(screen.isFinishing());
        assertEquals(all, names());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void a4_longPressLaunchesTheApp() {
        apps("Alpha");
        open(0);
        View row = row("Alpha");
        // Calls the long-click listener directly, with the row's child index as the position.
        list().getOnItemLongClickListener().onItemLongClick(list(), row, list().indexOfChild(row), 0);

        Intent launch = context().getPackageManager().getLaunchIntentForPackage("com.example.alpha");
        // filterEquals compares action, data, type, component and categories but not extras, so
        // the started intent only has to target the same launch entry.
        assertTrue(launch.filterEquals(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void a5_refreshRescansAndDisableAllDisablesEveryApp() {
        apps("Alpha", "Beta");
        enable("Alpha", group.getId());
        // Beta goes into a second group, so disable-all must clear apps beyond the selected group.
        enable("Beta", new GroupDAO(context()).createGroup("Other", "", "blue", 1, "").getId());
        open(0);
        installApp("com.example.gamma", "Gamma");
        // Taps the refresh item through the shadow, then lays the list out during the load, the
        // same as the click helper, so Gamma is rescanned and shown.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        layoutDuringLoad(list());
        settle();
        assertTrue(names().contains("Gamma"));

        clickMenu(screen, R.id.disableAll);
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The count has no group argument, so 0 means no app is enabled in any group.
        assertEquals(0, dao.getEnabledTemplatesCount());
        assertFalse(bold("Beta"));

        // With nothing left enabled, a second confirmed disable-all only shows the no-data toast.
        clickMenu(screen, R.id.disableAll);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context().getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
    }
}
