/*
 * Stores and reads long values in one private shared-preferences file named wm_cp_manager_def,
 * which each call opens by name.
 */
package com.synotor.wmcrosspromotion.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared preferences value manager.
 */
public class CPPreferencesManager {

    public static void saveValue(Context context, String string, long value) {
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putLong(string, value);
        // commit writes synchronously, so the value is saved before saveValue returns.
        spe.commit();
    }

    public static long getValue(Context context, String string, long defaultVal) {
        long stringVal = defaultVal;
        SharedPreferences sp = getSharedPreferences(context);
        try {
            // getLong throws ClassCastException if the key holds a value of another type; in that
            // case the default is returned.
            stringVal = sp.getLong(string, defaultVal);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stringVal;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("wm_cp_manager_def", Context.MODE_PRIVATE);
    }


}
