/*
 * Process-wide broadcast receiver that fans each received broadcast out to registered listeners as
 * a network type. getInstance lazily creates the single instance. The listener list is shared by
 * every caller of that instance.
 */
package cn.com.garrolix.corelib.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {
    private Context mContext;
    private static NetworkReceiver networkReceiver;
    private List<NetworkChangedListener> mListeners = new ArrayList<NetworkChangedListener>();

    private NetworkReceiver() {
    }

    private NetworkReceiver(Context context) {
        this.mContext = context;
    }

    /**
     * The Context from the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static synchronized NetworkReceiver getInstance(Context context) {
        if (networkReceiver == null)
            networkReceiver = new NetworkReceiver(context);
        return networkReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (NetworkChangedListener l : mListeners) {
            // The network type comes from the stored mContext, not the broadcast's context, and is
            // computed again for each listener.
            l.onChanged(NetworkUtils.getNetworkType(mContext));
        }
    }

    public void addNetworkChangedListener(NetworkChangedListener l) {
        // No duplicate check: adding a listener twice makes it notified twice, and remove drops
        // one occurrence.
        mListeners.add(l);
    }

    public void removeNetworkChangedListener(NetworkChangedListener l) {
        mListeners.remove(l);
    }
}
