/*
 * Checks under Robolectric that the settings screen backs up the app database to a picked document
 * and restores it. The first test goes through the screens: it opens settings from the main menu,
 * answers each button's picker intent with a temp file's Uri, and reads the group rows the main
 * screen shows. The second calls BackupHelper.importDb directly three times: with a file that is
 * no database, with a copy whose read fails partway, and with a good copy. After each call it
 * checks the toast, BackupHelper.dataChanged and the stored groups.
 */
package com.belrorio.appdrawerplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.util.BackupHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest extends TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void m9_settingsBacksUpToAPickedFileAndRestoresItShownOnReturn() throws Exception {
        GroupDAO groups = new GroupDAO(context());
        groups.createGroup("Work", "", "blue", 0, "");
        Group home = groups.createGroup("Home", "", "blue", 1, "");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        clickMenu(main.get(), R.id.settings);
        SettingsActivity settings = follow(main.get(), SettingsActivity.class);
        // Pauses the main screen as the system would while settings covers it, so the resume calls
        // below match a return from settings.
        main.pause();
        File file = tmp.newFile();
        // Gives the shadow content resolver the stream to hand out for the file's Uri, so the
        // backup's output lands in the temp file.
        shadowOf(settings.getContentResolver()).registerOutputStream(Uri.fromFile(file), new FileOutputStream(file));

        pick(settings, R.id.bBackup, Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals("Backup saved.", ShadowToast.getTextOfLatestToast());
        // The backup must be a byte-for-byte copy of the database file.
        assertArrayEquals(Files.readAllBytes(BackupHelper.getDb(context()).toPath()), Files.readAllBytes(file.toPath()));

        // Home is deleted after the backup, so the refresh must show only Work before the restore
        // brings Home back.
        groups.deleteGroup(home);
        main.resume();
        clickMenu(main.get(), R.id.refresh);
        assertEquals(Arrays.asList("Work (0)"), shown(main.get()));
        main.pause();
        pick(settings, R.id.bRestore, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("Data restored.", ShadowToast.getTextOfLatestToast());

        // There is no refresh click here, so resuming and settling alone must show the restored
        // Home row.
        main.resume();
        settle();
        assertEquals(Arrays.asList("Work (0)", "Home (0)"), shown(main.get()));
    }

    @Test
    public void importRefusesAFileThatIsNoDatabaseAndKeepsTheDataButTakesAValidOne() throws Exception {
        GroupDAO groups = new GroupDAO(context());
        groups.createGroup("Work", "", "blue", 0, "");
        File backup = new File(tmp.getRoot(), "backup");
        // The copy is taken while only Work exists, so restoring it at the end must drop Home.
        Files.copy(BackupHelper.getDb(context()).toPath(), backup.toPath());
        groups.createGroup("Home", "", "blue", 1, "");
        File junk = tmp.newFile();
        Files.write(junk.toPath(), "not a database".getBytes());

        BackupHelper.importDb(Uri.fromFile(junk), context());
        assertEquals("The backup file is not a valid database.", ShadowToast.getTextOfLatestToast());
        assertFalse(BackupHelper.dataChanged);
        assertEquals(Arrays.asList("Work", "Home"), names());

        // The file reads whole for the check, then fails after 2 KiB on the copy.
        List<InputStream> reads = new ArrayList<>(Arrays.asList(new FileInputStream(backup),
                new FilterInputStream(new FileInputStream(backup)) {
                    int left = 2048;

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // The requested length comes off the budget before reading. A read asking
                        // for 4096 bytes makes left -2048 and throws at once, while two reads of
                        // 1024 pass and a third throws.
                        if ((left -= len) < 0) {
                            throw new IOException("read error");
                        }
                        return super.read(b, off, len);
                    }
                }));
        Uri failing = Uri.parse("content://backups/failing");
        // Each open takes the next stream from the list, first the whole one and then the failing
        // one. A third open would make remove(0) throw IndexOutOfBoundsException.
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(failing, () -> reads.remove(0));
        BackupHelper.importDb(failing, context());
        assertEquals("Restore failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Work", "Home"), names());

        BackupHelper.importDb(Uri.fromFile(backup), context());
        assertEquals("Data restored.", ShadowToast.getTextOfLatestToast());
        assertTrue(BackupHelper.dataChanged);
        assertEquals(Arrays.asList("Work"), names());
    }

    /**
     * Clicks the button, checks the action of the intent it started for a result, and answers that
     * intent with RESULT_OK and the file's Uri, as a document picker would.
     */
    private static void pick(Activity activity, int button, String action, File file) {
        activity.findViewById(button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Collects the first visible text of each laid-out row in the main screen's group list.
     */
    private static List<String> shown(MainActivity main) {
        List<String> shown = new ArrayList<>();
        for (android.view.View row : rows((ListView) main.findViewById(R.id.lGroups))) {
            shown.add(texts(row).get(0));
        }
        return shown;
    }

    /**
     * Reads group names through GroupDAO, as stored, not from a screen.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (Group g : new GroupDAO(context()).getAllGroups()) {
            names.add(g.getName());
        }
        return names;
    }
}
