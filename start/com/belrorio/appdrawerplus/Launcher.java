/*
 * Runs as a JUnit test so that Robolectric can host the app. The launch intent's class name is
 * loaded by reflection and built through setup(), which takes the activity to resumed. Loads are
 * awaited once through the serial executor. The decor view is then laid out at a fixed 1080 by
 * 1920 so the printout and the bitmap have real sizes. printRows walks the tree for shown
 * ListViews, and appendTexts flattens each row's texts into one line.
 */
package com.belrorio.appdrawerplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

/**
 * The app's start on this machine, where Robolectric is the Android host. It does the host's
 * part only: it starts the launcher activity that the package manager names, lets it settle,
 * prints its title and visible rows, and saves a screenshot to target/screens/main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // If the manifest names no launcher activity, this is null and the next line throws
        // NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        // The list loads in an AsyncTask: wait for the serial executor, then run the main looper.
        CountDownLatch loaded = new CountDownLatch(1);
        // The latch task queues behind any load already on the serial executor, so its count-down
        // means those loads ended. Tasks started after it are not awaited.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await();
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Without this measure the decor view would be zero-sized at createBitmap, which throws
        // IllegalArgumentException for a zero width or height.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        System.out.println(activity.getTitle());
        printRows(root);

        File file = new File("target/screens/main.png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void printRows(View view) {
        // isShown also needs every ancestor visible. A matched list's children are not searched
        // for nested lists.
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                appendTexts(list.getChildAt(i), row);
                // trim drops the two spaces that appendTexts leaves after the last text.
                System.out.println("  " + row.toString().trim());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printRows(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void appendTexts(View view, StringBuilder row) {
        if (view instanceof TextView && view.isShown()) {
            row.append(((TextView) view).getText()).append("  ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
