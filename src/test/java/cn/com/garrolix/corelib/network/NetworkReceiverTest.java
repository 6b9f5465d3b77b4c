/*
 * Robolectric test of NetworkReceiver: its singleton is registered for connectivity broadcasts,
 * and each broadcast tells every added listener the type of the active network. A Wi-Fi network
 * and then no network must produce the Wi-Fi type followed by NetworkUtils.TYPE_NONE.
 */
package cn.com.garrolix.corelib.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkReceiverTest {

    @Test
    public void aConnectivityChangeTellsListenersTheType() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkReceiver receiver = NetworkReceiver.getInstance(app);
        // Registered here by hand, so the test does not depend on any manifest declaration.
        app.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        List<Integer> types = new ArrayList<>();
        receiver.addNetworkChangedListener(types::add);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast before the active network is changed again.
        shadowOf(Looper.getMainLooper()).idle();
        // No active network must be reported as NetworkUtils.TYPE_NONE.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(ConnectivityManager.TYPE_WIFI, NetworkUtils.TYPE_NONE), types);
    }
}
