/*
 * The private constructor stops other classes from creating instances; the only method is static.
 */
package com.galdavo.smallvideorecord2;

import android.os.Build;

/**
 * 设备系统版本判断
 */
public final class DeviceUtils {

    /** Android 4.1 (API 16) or newer. */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    private DeviceUtils() {
    }
}
