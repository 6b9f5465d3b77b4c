/*
 * Wraps one private SharedPreferences file, chosen at construction, and reads or writes single
 * keys in it. Each put commits synchronously on the calling thread, and each get falls back to a
 * fixed default when the key is absent.
 */
package cn.com.garrolix.corelib.configuration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings in SharedPreferences: one file for the app, or one per user when a user id
 * is given.
 */
public class ConfigurationManager {
    private static final String CONFIG_NAME = "configuration";
    private final SharedPreferences mPreferences;

    public ConfigurationManager(Context context) {
        this(context, null);
    }

    public ConfigurationManager(Context context, String userId) {
        // A null or empty user id selects the shared file "configuration"; user id "42" gives
        // "configuration.42".
        String name = userId == null || userId.length() == 0 ? CONFIG_NAME : CONFIG_NAME + "." + userId;
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key) {
        // An absent key reads as false here, and as 0 in getInt.
        return mPreferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public int getInt(String key) {
        return mPreferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }
}
