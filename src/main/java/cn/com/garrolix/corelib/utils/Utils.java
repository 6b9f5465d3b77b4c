/*
 * Reads the installed version name and the device's maker and model.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Values for the x-fscloud request headers.
 */
public final class Utils {

    public static String getAPPVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version instead of an exception.
            return "";
        }
    }

    public static String getPhoneModel() {
        // Maker M and model X give "M X".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
