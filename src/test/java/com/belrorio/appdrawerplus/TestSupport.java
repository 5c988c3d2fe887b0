package com.belrorio.appdrawerplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.StandInStore;
import com.belrorio.appdrawerplus.util.BackupHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Shared steps of the tests: a fresh state around each test, installed apps, settling the
 * screens, and finding views.
 */
public abstract class TestSupport {

    @Before
    @After
    public void freshState() {
        resetState();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The screens keep their lists and flags in statics, which outlive a test in Robolectric. */
    static void resetState() {
        MainActivity.mListGroups.clear();
        MainActivity.dataChanged = false;
        ListGroupsActivity.dataChanged = false;
        ListGroupsActivity.sortingContext = false;
        ListGroupsActivity.groupToMove = null;
        ListGroupsActivity.groupToReorder = null;
        ListFavoritesActivity.mListTemplates.clear();
        ListFavoritesActivity.dataChanged = false;
        ListFavoritesActivity.sortingContext = false;
        ListFavoritesActivity.templateToMove = null;
        ListFavoritesActivity.templateToReorder = null;
        ListAppsActivity.mFullList.clear();
        ListAppsActivity.mListTemplates.clear();
        ListAppsActivity.dataChanged = false;
        BackupHelper.dataChanged = false;
        StandInStore.clear();
    }

    /** Installs a launchable app with the given label. */
    static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
        shadowOf(context().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
    }

    /** Waits for the list-loading AsyncTasks, then runs what they posted to the main thread. */
    static void settle() {
        for (int i = 0; i < 3; i++) {
            awaitLoads();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the list-loading AsyncTasks, leaving what they posted to the main thread. */
    static void awaitLoads() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lays the list out again with no new measure, as when the window resizes, after a load's
     * background work and before its result is shown.
     */
    static void layoutDuringLoad(ListView list) {
        awaitLoads();
        list.layout(0, 0, 480, list.getHeight() + 1);
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller.get();
    }

    /** Starts the activity that the given one asked for last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        }
        return start(expected, intent);
    }

    static void clickMenu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        settle();
    }

    /** The rows a ListView shows, laid out so that the adapter binds them. */
    static List<View> rows(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Every text shown in the view and its children, for checks on dynamically built rows. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Clicks the clickable view in the given one whose only text is s, e.g. a row's "Add". */
    static boolean clickText(View view, String s) {
        if (view.hasOnClickListeners() && texts(view).equals(Collections.singletonList(s))) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), s)) {
                return true;
            }
        }
        return false;
    }

    /** Presses a button of the latest dialog (the confirmation dialogs). */
    static void confirm(int whichButton) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(whichButton).performClick();
        settle();
    }
}
