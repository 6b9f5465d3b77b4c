/*
 * Reports the connected network's type from ConnectivityManager's active network info.
 */
package cn.com.garrolix.corelib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static final int TYPE_NONE = -1;

    /**
     * Type of the active network (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE, ...), or TYPE_NONE
     * when none is connected.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing service, no active network, or one not yet connected all give TYPE_NONE.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        // Otherwise the info's own type constant.
        return info.getType();
    }
}
