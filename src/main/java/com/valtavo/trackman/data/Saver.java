/*
 * Static wrappers over the app's default SharedPreferences. Each write overload opens its own
 * editor, stores one key and calls apply. Each read returns the stored value, or the caller's
 * default when the key is absent. The app's other screens read values back under the same key
 * names, such as timeSync, timeStartVpn and current_country.
 */
package com.valtavo.trackman.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Saver {

    public static void write(Context context, String keyName, boolean data) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read made right after this sees the new value.
        editor.putBoolean(keyName, data);
        editor.apply();
    }

    public static void write(Context context, String keyName, int data) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);

        editor.putInt(keyName, data);
        editor.apply();
    }

    public static void write(Context context, String keyName, String data) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);

        editor.putString(keyName, data);
        editor.apply();
    }

    public static void write(Context context, String keyName, long data) {
        SharedPreferences.Editor editor = getPreferencesEditor(context);

        editor.putLong(keyName, data);
        editor.apply();
    }
    

    /**
     * Reading a key that was stored under a different type throws ClassCastException instead of
     * returning the default.
     */
    public static boolean readBoolean(Context context, String keyName, boolean defaultValue) {
        return getPreferences(context).getBoolean(keyName, defaultValue);
    }

    public static int readInt(Context context, String keyName, int defaultValue) {
        return getPreferences(context).getInt(keyName, defaultValue);
    }

    public static long readLong(Context context, String keyName, long defaultValue) {
        return getPreferences(context).getLong(keyName, defaultValue);
    }

    public static String readString(Context context, String keyName, String defaultValue) {
        return getPreferences(context).getString(keyName, defaultValue);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return getPreferences(context).edit();
    }
}
