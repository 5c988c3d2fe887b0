/*
 * Stateless static helpers that the screens call directly. Boolean preferences live in private
 * SharedPreferences files named by the caller and read false when absent. The isValidValue
 * overloads treat null and empty alike. The launch helpers build intents for in-app screens,
 * links, sharing, email, other apps and their settings page, and the keyboard helpers go through
 * InputMethodManager.
 */
package com.belrorio.appdrawerplus.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrorio.appdrawerplus.R;

import java.util.List;

/**
 * Static helpers shared by the screens: preferences, checks, messages and starting activities.
 */
public class Globals {

    public static void savePreferences(String key, boolean value, String fileName, Context context) {
        // apply() writes to disk in the background, but reads in the same process see the new
        // value at once.
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    private static boolean getPreference(String key, String fileName, Context context) {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * The flag that the purchase query stores; false until a purchase is reported.
     */
    public static boolean isPremiumUser(Context context) {
        return getPreference(Constants.ITEM_SKU_PREMIUM, Constants.INAPP_XML_FILENAME, context);
    }

    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        return getPreference(Constants.IS_EEA_OR_UNKNOWN_XML_KEY, Constants.GENERAL_XML_FILENAME, context);
    }

    public static boolean isValidValue(String value) {
        // Blank text counts as empty: "  " is invalid, " a" is valid.
        return value != null && !value.trim().isEmpty();
    }

    public static boolean isValidValue(List<?> value) {
        return value != null && !value.isEmpty();
    }

    public static boolean isValidValue(String[] value) {
        return value != null && value.length > 0;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, which gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getStringFromResources(int id, Context context) {
        return context.getResources().getString(id);
    }

    public static void startGenericActivity(Context context, Bundle bundle, int flags, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // A null bundle starts the activity without extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // addFlags keeps flags already on the intent, and passing 0 adds none.
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    public static void startExternalActivity(String url, String action, Context context) {
        context.startActivity(new Intent(action, Uri.parse(url)));
    }

    /**
     * Shares the link as text through the system's chooser.
     */
    public static void startExternalActivity(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // A null chooser title leaves the system's default title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void startEmailActivity(Context context, String[] to, String subject, String body) {
        // The mailto: data limits the choice to apps that handle email; the recipients go as an
        // array in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(intent);
    }

    /**
     * The app's name and version, e.g. "App Drawer Plus 1.0".
     */
    public static String getSupportEmailSubject(Context context) {
        String subject = getStringFromResources(R.string.app_name, context);
        // If looking up the package info throws, the subject stays just the app name, e.g. "App
        // Drawer Plus".
        try {
            subject += " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return subject;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard however it was shown; the view only supplies its window
        // token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT makes this a soft request, which the system may decline.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Launches the package's launcher activity; a package without one is not started.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void openAppInfo(Context context, String packageName) {
        // Uri.fromParts builds "package:" plus the name, the form the application details settings
        // screen takes.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)));
    }
}
