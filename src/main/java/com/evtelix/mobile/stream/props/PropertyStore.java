/*
 * Static helpers that read and write int and String values in one private SharedPreferences file;
 * each call fetches the preferences from the given context.
 */
package com.evtelix.mobile.stream.props;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, in its shared preferences.
 */
public class PropertyStore {

    private static final String PREFERENCES_NAME = "stream_properties";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void setProp(Context context, String key, int value) {
        // apply writes to disk asynchronously, but a read right after it in the same process
        // already sees the new value in memory.
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static int getIntProp(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void setProp(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns defaultValue when the key is absent; EncodeSession passes null to tell that no
     * profiles are stored.
     */
    public static String getProp(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }
}
