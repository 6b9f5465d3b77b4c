package cn.com.garrolix.corelib.apilocation;

import android.location.Location;

/**
 * Result of AddressUtils.getCurrentLocation: the first fix, or why there is none.
 */
public interface LocationCallback {
    void onSuccess(Location location);

    void onFail(String msg);
}
