package cn.com.garrolix.corelib.network;

/**
 * Told by NetworkReceiver on each connectivity change.
 */
public interface NetworkChangedListener {
    /**
     * @param networkType NetworkUtils.getNetworkType: a ConnectivityManager.TYPE_* value, or
     *                    NetworkUtils.TYPE_NONE when no network is connected
     */
    void onChanged(int networkType);
}
