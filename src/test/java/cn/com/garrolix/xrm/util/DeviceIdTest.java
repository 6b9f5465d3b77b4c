/*
 * Runs two device-id getters through one shared check: each must return a non-null 32-character
 * id, return the same id on a second call, and still return it after the "deviceId" entry of the
 * private "device" preferences is overwritten with a different string.
 */
package cn.com.garrolix.xrm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import cn.com.garrolix.corelib.keeper.DeviceKeeper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each keeper's id is stable; a forged preference copy fails the checksum and the file copy wins. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void assertStableAndRestored(Callable<String> getDeviceId) throws Exception {
        String id = getDeviceId.call();
        assertNotNull(id);
        assertEquals(32, id.length());
        assertEquals(id, getDeviceId.call());
        // commit() writes synchronously, so the replaced entry is in place before the third call.
        // The final assertEquals fails if a getter returns that stored string as it stands.
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("deviceId", "0123456789abcdef0123456789abcdef-0123456789abcdef").commit();
        assertEquals(id, getDeviceId.call());
    }

    @Test
    public void deviceKeeperId() throws Exception {
        assertStableAndRestored(DeviceKeeper::getDeviceId);
    }

    @Test
    public void xrmDeviceId() throws Exception {
        assertStableAndRestored(Device::getDeviceId);
    }
}
