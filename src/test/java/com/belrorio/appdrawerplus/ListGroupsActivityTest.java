/*
 * Robolectric tests for the groups screen. They cover listing with enabled-app counts, adding
 * through AddGroupActivity with name checks and a cap at six groups, editing, long-press delete,
 * delete-all, sort mode, and where a tap leads. Every helper is static and builds fresh DAOs from
 * context(). Groups get the colour "blue" and the index passed in. open keeps the
 * ActivityController, so a test can hand the screen the intent that AddGroupActivity starts,
 * through newIntent, as on a return to the list.
 */
package com.belrorio.appdrawerplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.model.Template;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListGroupsActivityTest extends TestSupport {

    /**
     * A new GroupDAO for each call, over the same test context, so reads see every earlier write.
     */
    private static GroupDAO dao() {
        return new GroupDAO(context());
    }

    private static Group group(String name, long index) {
        // The index is the group's place in the list; the tests pass 0, 1, 2 and so on in creation
        // order.
        return dao().createGroup(name, "", "blue", index, "");
    }

    /**
     * Each package is installed with its own name as label, then synced. Only templates whose
     * package is in the list are enabled, all into the given group.
     */
    private static void enable(Group group, String... packages) {
        TemplateDAO templates = new TemplateDAO(context());
        for (String p : packages) {
            installApp(p, p);
        }
        templates.refreshInstalledApplications(context());
        for (Template t : templates.getAllTemplates()) {
            if (Arrays.asList(packages).contains(t.getPackage_name())) {
                templates.updateTemplate(1, t.get_id(), "status", group.getId());
            }
        }
    }

    private static ActivityController<ListGroupsActivity> open() {
        // setup brings the activity to resumed, and settle lets the list's load finish before
        // tests read the rows.
        ActivityController<ListGroupsActivity> c = Robolectric.buildActivity(ListGroupsActivity.class).setup();
        settle();
        return c;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.lGroups);
    }

    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list(a))) {
            names.add(text(row, R.id.tName));
        }
        return names;
    }

    private static List<String> dbNames() {
        List<String> names = new ArrayList<>();
        for (Group g : dao().getAllGroups()) {
            names.add(g.getName());
        }
        return names;
    }

    private static void tapSquare(Activity a, int row) {
        // In sort mode this button picks the group to move and then its target; outside sort mode
        // it opens the edit form.
        rows(list(a)).get(row).findViewById(R.id.bEdit).performClick();
        settle();
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static String toast(int id) {
        return context().getString(id);
    }

    /**
     * colour is a spinner position; this suite shows position 2 stored as "green" and 3 as
     * "purple".
     */
    private static void save(AddGroupActivity add, String name, String description, int colour) {
        ((EditText) add.findViewById(R.id.eName)).setText(name);
        ((EditText) add.findViewById(R.id.eDescription)).setText(description);
        ((Spinner) add.findViewById(R.id.sColor)).setSelection(colour);
        add.findViewById(R.id.bSave).performClick();
    }

    @Test
    public void g1_listsGroupsWithEnabledAppCountsOrTheEmptyText() {
        // Started before any group exists, so the empty text shows and the list is hidden.
        ListGroupsActivity empty = start(ListGroupsActivity.class, null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tEmptyListGroups).getVisibility());
        assertEquals(View.GONE, list(empty).getVisibility());
        enable(group("Work", 0), "com.example.alpha", "com.example.beta");
        group("Empty", 1);

        MainActivity main = start(MainActivity.class, null);
        clickMenu(main, R.id.editGroups);
        // Reached through the main screen's edit-groups item, so the test also covers that
        // navigation.
        ListGroupsActivity groups = follow(main, ListGroupsActivity.class);

        List<View> rows = rows(list(groups));
        assertEquals(View.GONE, groups.findViewById(R.id.tEmptyListGroups).getVisibility());
        assertEquals(Arrays.asList("Work", "Empty"), names(groups));
        // Work has two enabled apps and shows "2". A group with none shows an empty count rather
        // than "0".
        assertEquals("2", text(rows.get(0), R.id.tTemplates));
        assertEquals("", text(rows.get(1), R.id.tTemplates));
    }

    @Test
    public void g2_addRefusesEmptyOrExistingNamesAndSavingReturnsToTheList() {
        group("Work", 0);
        ActivityController<ListGroupsActivity> c = open();
        clickMenu(c.get(), R.id.addGroup);
        AddGroupActivity add = follow(c.get(), AddGroupActivity.class);
        // With one group, the add form is told the list size is 1 and the new group's index is 1,
        // the next free place.
        assertEquals(1, add.getIntent().getIntExtra(ListGroupsActivity.EXTRA_LIST_SIZE, -1));
        assertEquals(1L, add.getIntent().getLongExtra(ListGroupsActivity.EXTRA_LIST_INDEX, -1));

        // A blank name keeps the form open, and a taken name shows the exists toast without adding
        // a group.
        save(add, " ", "x", 0);
        assertFalse(add.isFinishing());
        save(add, "Work", "x", 0);
        assertEquals(toast(R.string.group_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, dao().getAllGroups().size());
        save(add, "Home", "Family", 2);

        // A valid save finishes the form and returns to the list with the new group's id.
        assertTrue(add.isFinishing());
        Group home = dao().getAllGroups().get(1);
        assertEquals(Arrays.asList("Home", "Family", "green"), Arrays.asList(home.getName(), home.getDescription(), home.getColor()));
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(ListGroupsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(home.getId(), back.getLongExtra(ListGroupsActivity.EXTRA_NEW_GROUP, -1));
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // Masks the two flags so other flags on the intent cannot fail the check.
        assertEquals(flags, back.getFlags() & flags);
        // Delivering the returned intent to the still-running list reloads it and sets the static
        // changed flag.
        c.newIntent(back);
        settle();
        assertEquals(Arrays.asList("Work", "Home"), names(c.get()));
        assertTrue(ListGroupsActivity.dataChanged);

        // G2 to G5 bring the total to six groups, so adding another starts PremiumActivity instead
        // of the form.
        for (int i = 2; i < 6; i++) {
            group("G" + i, i);
        }
        ListGroupsActivity full = open().get();
        clickMenu(full, R.id.addGroup);
        assertEquals(PremiumActivity.class.getName(), started(full));
    }

    @Test
    public void g3_editButtonOpensFilledFormAndSavingChangesTheRow() {
        Group work = group("Work", 0);
        ActivityController<ListGroupsActivity> c = open();
        tapSquare(c.get(), 0);
        AddGroupActivity edit = follow(c.get(), AddGroupActivity.class);
        // The edit form receives the group itself as a serializable extra and is prefilled from
        // it.
        assertEquals(work.getId(), ((Group) edit.getIntent().getSerializableExtra("group")).getId());
        assertEquals("Work", ((EditText) edit.findViewById(R.id.eName)).getText().toString());
        assertEquals("blue", ((Spinner) edit.findViewById(R.id.sColor)).getSelectedItem());

        // New name, description and spinner position 3, then the returned intent goes to the list
        // as on a real return.
        save(edit, "Office", "Desk", 3);
        c.newIntent(shadowOf(edit).getNextStartedActivity());
        settle();

        View row = rows(list(c.get())).get(0);
        assertEquals("Office", text(row, R.id.tName));
        assertEquals("Desk", text(row, R.id.tDescription));
        assertEquals("purple", dao().getGroupById(work.getId()).getColor());
        // Saving an edit changes the existing row; the group count stays 1.
        assertEquals(1, dao().getAllGroups().size());
    }

    @Test
    public void g4_longPressConfirmedDeletesTheGroupAndDisablesItsApps() {
        Group work = group("Work", 0);
        enable(work, "com.example.alpha");
        group("Home", 1);
        ListGroupsActivity groups = open().get();
        ListView lv = list(groups);

        // Calls the long-click listener directly, with the group's id as the row id, then
        // confirms.
        lv.getOnItemLongClickListener().onItemLongClick(lv, rows(lv).get(0), 0, work.getId());
        confirm(DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Home"), dbNames());
        assertEquals(Arrays.asList("Home"), names(groups));
        // The global enabled count is 0, so deleting the group also disabled its app.
        assertEquals(0, new TemplateDAO(context()).getEnabledTemplatesCount());
        assertEquals(toast(R.string.group_deleted_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void g5_deleteAllConfirmedRemovesEveryGroup() {
        group("Work", 0);
        group("Home", 1);
        ListGroupsActivity groups = open().get();

        clickMenu(groups, R.id.deleteAllGroups);
        confirm(DialogInterface.BUTTON_POSITIVE);

        // Every group is removed from the database and the empty text shows.
        assertTrue(dbNames().isEmpty());
        assertEquals(View.VISIBLE, groups.findViewById(R.id.tEmptyListGroups).getVisibility());
        assertEquals(toast(R.string.groups_deleted_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void g6_sortMovesTheFirstTappedGroupToTheSecondsPlaceAndBackLeavesSorting() {
        group("A", 0);
        ActivityController<ListGroupsActivity> c = open();
        ListGroupsActivity groups = c.get();
        clickMenu(groups, R.id.sortGroups);
        // With one group, sorting is refused with a toast and the sort flag stays off.
        assertEquals(toast(R.string.not_enough_entries_to_enable_sorting), ShadowToast.getTextOfLatestToast());
        assertFalse(ListGroupsActivity.sortingContext);
        group("B", 1);
        // B and C are created after the screen loaded. The new-group intent makes the list reload
        // and show all three.
        c.newIntent(new Intent().putExtra(ListGroupsActivity.EXTRA_NEW_GROUP, group("C", 2).getId()));
        settle();

        clickMenu(groups, R.id.sortGroups);
        assertTrue(ListGroupsActivity.sortingContext);
        // Tapping row 0 then row 2 moves A into the third place: A, B, C becomes B, C, A, stored
        // and shown.
        tapSquare(groups, 0);
        tapSquare(groups, 2);

        assertEquals(Arrays.asList("B", "C", "A"), dbNames());
        assertEquals(Arrays.asList("B", "C", "A"), names(groups));
        // Back in sort mode clears the flag and keeps the activity open.
        groups.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(ListGroupsActivity.sortingContext);
        assertFalse(groups.isFinishing());
    }

    @Test
    public void g7_tapOpensFavouritesWhenTheGroupHasAppsElseTheAppList() {
        Group work = group("Work", 0);
        enable(work, "com.example.alpha");
        group("Empty", 1);
        ListGroupsActivity groups = open().get();
        ListView lv = list(groups);
        List<View> rows = rows(lv);

        // Work has an enabled app, so its tap opens favourites; Empty has none, so its tap opens
        // the app list.
        lv.performItemClick(rows.get(0), 0, work.getId());
        assertEquals(ListFavoritesActivity.class.getName(), started(groups));
        lv.performItemClick(rows.get(1), 1, 0);
        assertEquals(ListAppsActivity.class.getName(), started(groups));
    }

    @Test
    public void sortMovesFollowTheWorkedExamplesAndEqualPositionsChangeNothing() {
        // Each group's index is the number of groups already stored, so A to F sit at positions 0
        // to 5.
        for (String n : new String[] {"A", "B", "C", "D", "E", "F"}) {
            group(n, dbNames().size());
        }
        ListGroupsActivity groups = open().get();
        clickMenu(groups, R.id.sortGroups);

        // Tapping 1 then 4 moves B to index 4, and C, D and E shift up: A, C, D, E, B, F.
        tapSquare(groups, 1);
        tapSquare(groups, 4);
        assertEquals(Arrays.asList("A", "C", "D", "E", "B", "F"), dbNames());
        // Tapping 5 then 2 moves F, now last, to index 2, and D, E and B shift down: A, C, F, D,
        // E, B.
        tapSquare(groups, 5);
        tapSquare(groups, 2);
        assertEquals(Arrays.asList("A", "C", "F", "D", "E", "B"), dbNames());

        // These groups are read again from the database rather than taken from the list rows.
        // sortItems on them returns false and leaves the stored order as it was.
        List<Group> unbound = dao().getAllGroups();
        assertFalse(groups.sortItems(unbound.get(0), unbound.get(1)));
        assertEquals(Arrays.asList("A", "C", "F", "D", "E", "B"), dbNames());
    }
}
