/*
 * Robolectric tests for AddressUtils.getCurrentLocation, which reports through a LocationCallback
 * either the first location fix or a failure message. The fields got and failed record whichever
 * callback ran, and the tests grant permissions and toggle providers on the shadow LocationManager
 * to steer the outcome.
 */
package cn.com.garrolix.corelib.apilocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddressUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private Location got;
    private String failed;

    /**
     * Each callback stores its result in a field so the asserts can read it.
     */
    private final LocationCallback callback = new LocationCallback() {
        @Override
        public void onSuccess(Location location) {
            got = location;
        }

        @Override
        public void onFail(String msg) {
            failed = msg;
        }
    };

    @Test
    public void theFirstFixReachesOnSuccess() {
        // Both permissions are granted before the request, so a fix simulated afterwards is
        // delivered once the main looper runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        AddressUtils.getCurrentLocation(app, callback);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(failed);
        assertEquals(31.23, got.getLatitude(), 1e-9);
        assertEquals(121.47, got.getLongitude(), 1e-9);
    }

    @Test
    public void noPermissionOrNoProviderFails() {
        // Without permission, the failure comes synchronously, before any looper idle.
        AddressUtils.getCurrentLocation(app, callback);
        assertEquals("请确保已经获取定位权限", failed);

        // Coarse permission alone, with every provider disabled, fails with the provider message,
        // and onSuccess is never called.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        AddressUtils.getCurrentLocation(app, callback);
        assertEquals("无可用的定位方式，请打开GPS", failed);
        assertNull(got);
    }
}
