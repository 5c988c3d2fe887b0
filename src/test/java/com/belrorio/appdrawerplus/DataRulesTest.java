/*
 * Robolectric tests of the database rules: DBHelper.checkDbIsValid against the app's schema and
 * against broken files, and how TemplateDAO's refresh and getAllTemplatesIfUnchanged follow
 * installs, removals and label changes. Templates are compared as "label:status:groupId" strings
 * built by describe, with the app's own package listed as OWN.
 */
package com.belrorio.appdrawerplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;

import com.belrorio.appdrawerplus.dao.DBHelper;
import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Template;
import com.belrorio.appdrawerplus.util.BackupHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest extends TestSupport {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The app itself as describe formats it; it is listed alongside the installed test apps.
     */
    private static final String OWN = "App Drawer Plus:0:-1";

    @Test
    public void checkDbIsValidTakesOnlyTheAppsExactSchema() throws Exception {
        // The app's database is opened through a DAO before its file is checked.
        new GroupDAO(context());
        assertTrue(DBHelper.checkDbIsValid(BackupHelper.getDb(context())));
        // A database with only the groups table fails, as does one with both tables and an extra
        // templates column, and so does a file of plain text.
        assertFalse(DBHelper.checkDbIsValid(db(table("groups", GroupDAO.mAllColumns))));
        assertFalse(DBHelper.checkDbIsValid(db(table("groups", GroupDAO.mAllColumns),
                table("templates", TemplateDAO.mAllColumns) + ", extra")));
        File junk = tmp.newFile();
        Files.write(junk.toPath(), "not a database".getBytes());
        assertFalse(DBHelper.checkDbIsValid(junk));
    }

    @Test
    public void refreshAddsNewAppsDisabledRemovesUninstalledOnesAndRefreshesLabels() {
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.beta", "Beta");
        TemplateDAO templates = new TemplateDAO(context());
        List<Template> list = templates.refreshInstalledApplications(context());
        // New apps come in with status 0 and group -1, in the order Alpha, this app, Beta.
        assertEquals(Arrays.asList("Alpha:0:-1", OWN, "Beta:0:-1"), describe(list));

        shadowOf(context().getPackageManager()).deletePackage("com.example.beta");
        installApp("com.example.alpha", "Alpha 2");
        templates.refreshInstalledApplications(context());
        // After Beta is removed and Alpha relabelled, one refresh drops Beta and shows the new
        // label.
        assertEquals(Arrays.asList("Alpha 2:0:-1", OWN), describe(templates.getAllTemplates()));
    }

    @Test
    public void getAllTemplatesIfUnchangedNeedsSameCountAndInstalledPackages() {
        TemplateDAO templates = new TemplateDAO(context());
        // Nothing has been refreshed yet, so there is no stored list to reuse.
        assertNull(templates.getAllTemplatesIfUnchanged(context()));
        installApp("com.example.alpha", "Alpha");
        templates.refreshInstalledApplications(context());
        assertEquals(2, templates.getAllTemplatesIfUnchanged(context()).size());
        installApp("com.example.beta", "Beta");
        // Installing Beta raises the installed count from 2 to 3, so the stored list no longer
        // matches.
        assertNull(templates.getAllTemplatesIfUnchanged(context()));
        shadowOf(context().getPackageManager()).deletePackage("com.example.alpha");
        // The count is back to 2, this app and Beta, but the stored Alpha is no longer installed,
        // so the package check alone gives null.
        assertNull(templates.getAllTemplatesIfUnchanged(context()));
    }

    private static String table(String name, String[] columns) {
        // Leaves the column list open so a caller can append more, e.g. ", extra", before db adds
        // the closing parenthesis.
        return "CREATE TABLE " + name + " (" + String.join(", ", columns);
    }

    private File db(String... creates) {
        // The file name counts the statements, so the one-table and two-table databases here are
        // kept in separate files.
        File file = new File(tmp.getRoot(), "db" + creates.length);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String create : creates) {
            db.execSQL(create + ")");
        }
        db.close();
        return file;
    }

    private static List<String> describe(List<Template> list) {
        List<String> out = new ArrayList<>();
        for (Template t : list) {
            out.add(t.getApp_name() + ":" + t.getStatus() + ":" + t.getGroup_id());
        }
        return out;
    }
}
