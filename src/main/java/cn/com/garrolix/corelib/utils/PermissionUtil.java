/*
 * Reports whether the app holds a permission. It picks the check by the device API level and by
 * the app's own target SDK.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.PermissionChecker;

public class PermissionUtil {
    public static final String TAG = "PermissionUtil";

    /**
     * 具备权限
     *
     * @return 有权限->true,  无权限->false
     * @param: context 上下文
     * @param: permStr 权限名
     */
    public static boolean selfPermissionGranted(Context context, String permStr) {
        // For Android < Android M, self permissions are always granted.
        boolean result = false;
        // A null context gives false, so callers see it as not granted.
        if (context == null) {
            return false;
        }
        // Fallback used when the package lookup fails. Because 22 is below M, that failure sends
        // the check down the PermissionChecker branch.
        int targetSdkVersion = 22;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                targetSdkVersion = info.applicationInfo.targetSdkVersion;
                Log.d(TAG, "selfPermissionGranted: targetSdkVersion:" + targetSdkVersion);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Apps targeting M or later get the plain runtime check. Older targets use
            // PermissionChecker, which also consults app-ops, where a user can revoke a legacy
            // app's permissions.
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                //如果targetSdkVersion >= Android M
                // 我们就要使用 Android Runtime系统api去判断是否赋予权限
                // 使用Context.checkSelfPermission(String)
                // 和 Context.checkPermission(String, int, int)来查看是否你的应用被允许正在去做某件事
                result = context.checkSelfPermission(permStr)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // 如果targetSdkVersion < android M
                // 使用 PermissionChecker.checkSelfPermission(Context, permission)
                result = PermissionChecker.checkSelfPermission(context, permStr)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        } else {
            // Below M, permissions are granted at install time.
            result = true;
        }
        Log.d(TAG, "selfPermissionGranted: hasPermission:" + result);
        return result;
    }

}
