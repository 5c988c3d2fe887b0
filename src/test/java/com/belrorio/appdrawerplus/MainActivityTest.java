package com.belrorio.appdrawerplus;

import static com.belrorio.appdrawerplus.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.belrorio.appdrawerplus.dao.GroupDAO;
import com.belrorio.appdrawerplus.dao.TemplateDAO;
import com.belrorio.appdrawerplus.model.Group;
import com.belrorio.appdrawerplus.model.Template;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        resetState();
    }

    @After
    public void tearDown() {
        resetState();
    }

    @Test
    public void m1_startShowsEachGroupAsARowOfItsEnabledApps() {
        installApp("com.example.alpha", "Alpha");
        installApp("com.example.beta", "Beta");
        TemplateDAO templates = new TemplateDAO(context());
        templates.refreshInstalledApplications(context());
        GroupDAO groups = new GroupDAO(context());
        Group work = groups.createGroup("Work", "", "blue", 0, "");
        groups.createGroup("Empty", "", "blue", 1, "");
        for (Template t : templates.getAllTemplates()) {
            if (t.getPackage_name().startsWith("com.example.")) {
                templates.updateTemplate(1, t.get_id(), "status", work.getId());
            }
        }

        MainActivity main = start(MainActivity.class, null);

        assertEquals("App Drawer Plus (2)", main.getTitle().toString());
        List<android.view.View> rows = rows((ListView) main.findViewById(R.id.lGroups));
        assertEquals(2, rows.size());
        assertEquals(java.util.Arrays.asList("Work (2)", "Alpha", "Beta", "Edit", "Add"), texts(rows.get(0)));
        assertEquals(java.util.Arrays.asList("Empty (0)", "Add"), texts(rows.get(1)));
    }
}
