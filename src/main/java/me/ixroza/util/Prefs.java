package me.ixroza.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key/value store (balances, times, dialog flags, SDK package names). getLong
 * gives -1 and getString "" for a key never stored; putString with null removes the key.
 */
public final class Prefs {
    private static final String NAME = "ixroza_prefs";

    private Prefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        if (value == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            prefs(context).edit().putString(key, value).apply();
        }
    }
}
