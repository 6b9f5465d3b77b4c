/*
 * Turns location updates from a request started in AddressUtils.getCurrentLocation into a single
 * LocationCallback result. A non-null location is reported as success, and the listener then
 * removes itself from the stored LocationManager, stopping further updates. Status and provider
 * events are only logged. Both stored references are null-checked before use.
 */
package cn.com.garrolix.corelib.apilocation;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.blankj.utilcode.util.LogUtils;

public class MyLocationListener implements LocationListener {
    private static final String TAG = "MyLocationListener";

    /**
     * Held so the listener can unregister itself; if it is null, updates keep arriving after the
     * first fix.
     */
    private LocationManager mLocationManager;
    private LocationCallback mLocationCallback;

    public MyLocationListener(LocationManager locationManager, LocationCallback locationCallback) {
        this.mLocationManager = locationManager;
        this.mLocationCallback = locationCallback;
    }

    @Override
    public void onLocationChanged(Location location) {
        LogUtils.e("onLocationChanged");
        Log.d(TAG, "onLocationChanged:");
        // A null location reports onFail but leaves the listener registered, so the caller may
        // later also get onSuccess.
        if (location != null) {
            if (mLocationCallback != null) {
                mLocationCallback.onSuccess(location);
            }
            // 关闭位置更新一定要记得去关闭，否则耗电，也占内存
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        } else {
            if (mLocationCallback != null) {
                mLocationCallback.onFail("location == null");
            }
        }

    }

    // 定位提供器状态改变时调用
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LogUtils.e("onStatusChanged");
        Log.d(TAG, "onStatusChanged:" + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        LogUtils.e("onProviderEnabled");
        Log.d(TAG, "onProviderEnabled:" + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LogUtils.e("onProviderDisabled");
        Log.d(TAG, "onProviderDisabled:" + provider);
    }
}
