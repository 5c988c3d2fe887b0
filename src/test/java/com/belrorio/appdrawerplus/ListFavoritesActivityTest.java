/*
 * Robolectric tests for the screen that lists a group's enabled apps in position order. They cover
 * listing and numbering, confirmed disabling, long-press launch, sort mode, delete-all, and the
 * add and refresh menu items. apps installs "App 0" onward, syncs them, collects the synced
 * templates in the order the store returns them, and enables the first few at positions 0 upward.
 * f1 and f6 expect list.get(i) to be App i. stored reads the database and asserts that positions
 * are contiguous, so sort tests check both the stored order and the shown order.
 */
package com.belrorio.appdrawerplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.model.Template;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class ListFavoritesActivityTest extends TestSupport {
    private TemplateDAO dao;
    private Group group;
    private ListFavoritesActivity screen;

    @Before
    public void setUp() {
        dao = new TemplateDAO(context());
        // Group "Work"; enable always writes into it, whatever group id the screen is opened with.
        group = new GroupDAO(context()).createGroup("Work", "", "blue", 0, "");
    }

    /** Installs App 0..n-1 and enables the first `enabled` of them in the group, at positions 0.. */
    private List<Template> apps(int n, int enabled) {
        for (int i = 0; i < n; i++) {
            installApp("com.example.a" + i, "App " + i);
        }
        dao.refreshInstalledApplications(context());
        List<Template> list = new ArrayList<>();
        for (Template t : dao.getAllTemplates()) {
            if (t.getPackage_name().startsWith("com.example.")) {
                list.add(t);
            }
        }
        for (int i = 0; i < enabled; i++) {
            // The loop index doubles as the position, so enabled apps sit at 0, 1, 2 and so on in
            // list order.
            enable(list.get(i), i);
        }
        return list;
    }

    private void enable(Template t, long position) {
        // Status and position are two separate updates on the same row. A template enabled without
        // a position write keeps whatever position it had.
        dao.updateTemplate(1, t.get_id(), "status", group.getId());
        dao.updateTemplate(position, t.get_id(), "position", group.getId());
    }

    /**
     * The id extra is a parameter, so f1 can open an empty group while the serialized group and
     * name extras still describe Work.
     */
    private Intent intent(long groupId) {
        return new Intent(context(), ListFavoritesActivity.class)
                .putExtra("extra_key_selected_group", group)
                .putExtra("extra_key_selected_group_id", groupId)
                .putExtra("extra_key_selected_group_name", "Work");
    }

    private void open(long groupId) {
        screen = start(ListFavoritesActivity.class, intent(groupId));
    }

    private ListView list() {
        return screen.findViewById(R.id.lTemplates);
    }

    /**
     * The id picks which text to read from each laid-out row: the app name, or the 1-based order
     * number.
     */
    private List<String> shown(int id) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list())) {
            names.add(text(row, id));
        }
        return names;
    }

    /** The group's enabled apps as stored, checking that their positions run 0, 1, 2... */
    private List<String> stored() {
        List<String> names = new ArrayList<>();
        for (Template t : dao.getAllEnabledTemplates(context(), group.getId())) {
            // The expected position is the count read so far, 0 for the first row and 1 for the
            // next. A gap or repeat fails the test.
            assertEquals(names.size(), t.getIndex());
            names.add(t.getApp_name());
        }
        return names;
    }

    /**
     * The index is among laid-out rows. Each move takes two taps on sort buttons: first the app to
     * move, then its target row.
     */
    private void sortTap(int row) {
        rows(list()).get(row).findViewById(R.id.sort).performClick();
        settle();
    }

    private void menuAndConfirm(int id) {
        clickMenu(screen, id);
        confirm(DialogInterface.BUTTON_POSITIVE);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void f1_listsEnabledAppsInPositionOrderNumberedFromOne() {
        // Positions 2, 0 and 1 for App 0, 1 and 2 make the screen show App 1, App 2, App 0,
        // numbered 1, 2, 3. App 3 stays disabled.
        List<Template> apps = apps(4, 0);
        enable(apps.get(0), 2);
        enable(apps.get(1), 0);
        enable(apps.get(2), 1);
        MainActivity main = start(MainActivity.class, null);
        assertTrue(clickText(rows((ListView) main.findViewById(R.id.lGroups)).get(0), "Edit"));
        screen = follow(main, ListFavoritesActivity.class);

        assertEquals(Arrays.asList("App 1", "App 2", "App 0"), shown(R.id.name));
        assertEquals(Arrays.asList("1", "2", "3"), shown(R.id.order));
        assertEquals(View.GONE, screen.findViewById(R.id.lEmptyListTemplates).getVisibility());

        // The next screen starts on the rows shown last, and lays out before its own load ends.
        Semaphore loads = new Semaphore(0);
        // A task waiting on the semaphore occupies the serial executor. The next screen's load is
        // queued behind it and cannot run during setup, so the screen first lays out with the rows
        // shown last.
        AsyncTask.SERIAL_EXECUTOR.execute(loads::acquireUninterruptibly);
        long empty = new GroupDAO(context()).createGroup("Empty", "", "blue", 1, "").getId();
        screen = Robolectric.buildActivity(ListFavoritesActivity.class, intent(empty)).setup().get();
        // Releasing lets the queued load run. It finds no enabled apps in the empty group, so the
        // empty panel must replace the list.
        loads.release();
        layoutDuringLoad(list());
        settle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lEmptyListTemplates).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
    }

    @Test
    public void f2_tapConfirmedDisablesTheApp() {
        apps(2, 2);
        open(group.getId());
        // Taps the first row, App 0, which asks to confirm before disabling.
        list().performItemClick(rows(list()).get(0), 0, 0);
        confirm(DialogInterface.BUTTON_POSITIVE);

        // After confirming, a toast reports the deletion, the row disappears and the package is no
        // longer enabled.
        assertEquals(context().getString(R.string.favorite_deleted_successfully), toast());
        assertEquals(Arrays.asList("App 1"), shown(R.id.name));
        assertFalse(dao.enabledAppExists("com.example.a0"));
    }

    @Test
    public void f3_longPressLaunchesTheApp() {
        apps(1, 1);
        open(group.getId());
        list().getOnItemLongClickListener().onItemLongClick(list(), rows(list()).get(0), 0, 0);

        Intent launch = context().getPackageManager().getLaunchIntentForPackage("com.example.a0");
        assertTrue(launch.filterEquals(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void f4_sortMovesTheFirstTappedAppToTheSecondsPlace() {
        // Only App 0 is enabled, so sorting is refused with a toast.
        List<Template> apps = apps(3, 1);
        open(group.getId());
        clickMenu(screen, R.id.sort);
        assertEquals(context().getString(R.string.not_enough_entries_to_enable_sorting), toast());

        enable(apps.get(1), 1);
        enable(apps.get(2), 2);
        // The refresh menu item reloads the list so the two newly enabled apps show before sort
        // mode starts.
        clickMenu(screen, R.id.refresh);
        clickMenu(screen, R.id.sort);
        // Tapping row 0 and then row 2 moves App 0 into the third place. The others shift up, so
        // the order goes from App 0, 1, 2 to App 1, 2, 0.
        sortTap(0);
        sortTap(2);
        assertEquals(Arrays.asList("App 1", "App 2", "App 0"), shown(R.id.name));
        assertEquals(Arrays.asList("App 1", "App 2", "App 0"), stored());

        // Back in sort mode only leaves sort mode. The static flag clears, the activity stays open
        // and the row sort buttons hide.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ListFavoritesActivity.sortingContext);
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, rows(list()).get(0).findViewById(R.id.sort).getVisibility());
    }

    @Test
    public void f5_deleteAllDisablesTheGroupsApps() {
        apps(2, 2);
        open(group.getId());
        menuAndConfirm(R.id.deleteAll);
        // The count is taken for this group only; deleting all disables the group's apps and shows
        // the empty panel.
        assertEquals(0, dao.getEnabledTemplatesCount(group.getId()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lEmptyListTemplates).getVisibility());

        // A second delete-all with nothing enabled only shows the no-data toast.
        menuAndConfirm(R.id.deleteAll);
        assertEquals(context().getString(R.string.no_data), toast());
    }

    @Test
    public void f6_addOpensTheAppListForTheGroupAndRefreshReloads() {
        List<Template> apps = apps(2, 1);
        open(group.getId());
        clickMenu(screen, R.id.add);
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListAppsActivity.class.getName(), add.getComponent().getClassName());
        // The add item opens the app list with this group's id; -1 is the default used if the
        // extra is missing.
        assertEquals(group.getId(), add.getLongExtra("extra_key_selected_group_id", -1));

        // App 1 is enabled after the screen loaded, so it appears only once refresh reloads the
        // list.
        enable(apps.get(1), 1);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        layoutDuringLoad(list());
        settle();
        assertEquals(Arrays.asList("App 0", "App 1"), shown(R.id.name));
    }

    @Test
    public void sortMovesFollowTheWorkedExamples() {
        // Eight apps at positions 0 to 7. Tapping 2 then 5 moves App 2 to index 5, and App 3 to
        // App 5 shift up one place.
        apps(8, 8);
        open(group.getId());
        clickMenu(screen, R.id.sort);
        sortTap(2);
        sortTap(5);
        List<String> first = Arrays.asList("App 0", "App 1", "App 3", "App 4", "App 5", "App 2", "App 6", "App 7");
        assertEquals(first, stored());
        assertEquals(first, shown(R.id.name));

        // Tapping 7 then 3 moves App 7, now last, to index 3. App 4, App 5, App 2 and App 6 shift
        // down one place.
        sortTap(7);
        sortTap(3);
        assertEquals(Arrays.asList("App 0", "App 1", "App 3", "App 7", "App 4", "App 5", "App 2", "App 6"), stored());
    }
}
