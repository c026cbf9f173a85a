/*
 * Reads and writes strings in the app's default shared preferences. Writes use apply, so a read
 * made straight after a write already sees the new value.
 */
package com.evmelor.smartmall;

import android.content.Context;
import android.preference.PreferenceManager;

public class AccountPreference {

    public static String readString(Context context, String key, String defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void writeString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
