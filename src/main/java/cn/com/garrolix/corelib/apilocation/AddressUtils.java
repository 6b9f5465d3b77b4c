/*
 * Decides by reverse geocoding whether a coordinate lies outside mainland China, and starts a
 * location request whose result reaches the caller through a LocationCallback. getCurrentLocation
 * checks the context and coarse-location permission, then picks an enabled provider under
 * low-power criteria, falling back to network and then GPS. It registers a MyLocationListener that
 * holds the LocationManager, so the listener can unregister itself after the first fix. Failures
 * found before registration are reported synchronously through onFail.
 */
package cn.com.garrolix.corelib.apilocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;

import java.util.List;

public class AddressUtils {
    private final static String TAG = AddressUtils.class.getSimpleName();

    Context context;

    public AddressUtils(Context context) {
        this.context = context;
    }

    /**
     * 判断当前位置是否在中国大陆以外（含港澳台），是则使用Google地图
     * 获取地址信息：国家、省份等信息
     */
    public static boolean isLocationByGoogleMap(Context context, double latitude, double longitude) {
        boolean result = false;
        List<Address> addList = null;
        Geocoder ge = new Geocoder(context);
        try {
            // At most one address is requested; a null or empty list leaves result false, so a
            // point the geocoder cannot resolve counts as mainland.
            addList = ge.getFromLocation(latitude, longitude, 1);
            if (addList != null && addList.size() > 0) {
                Address ad = addList.get(0);
                String countryName = ad.getCountryName();
                String areaName = ad.getAdminArea();
                LogUtils.d("isLocationByGoogleMap:\n" + "name:" + countryName + "\n" + "area:" + areaName);
                //中国大陆以外（含港澳台）
                if (!(("中国".equals(countryName) || "China".equals(countryName)) &&
                        !areaName.contains("香港") && !areaName.contains("澳门") && !areaName.contains("台湾") &&
                        !areaName.contains("Hong Kong") && !areaName.contains("Macau") && !areaName.contains("Taiwan"))) {
                    // Reached unless the country is "中国" or "China" and the admin area holds none
                    // of the six Hong Kong, Macau or Taiwan names: China with Guangdong gives
                    // false, while China with Hong Kong, Japan, or a null country gives true.
                    result = true;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, such as a geocoder I/O error, ends here and the method returns false.
            throwable.printStackTrace();
        }
        return result;
    }

    public static void getCurrentLocation(Context context, final LocationCallback locationCallback) {
        if (context == null) {
            locationCallback.onFail("请确保传入的参数context不为null");
            return;
        }
        // Only coarse location is checked, and only on API 23 and up, where runtime permissions
        // apply.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                locationCallback.onFail("请确保已经获取定位权限");
                return;
            }
        }
        //1.获取位置管理器
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        //4.监听状态
        MyLocationListener myLocationListener = new MyLocationListener(locationManager, locationCallback);
        //2.获取位置提供器，GPS或是NetWork
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);//省电模式
        // With enabledOnly set to true, this returns an enabled provider or null, never a disabled
        // one.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        if (!TextUtils.isEmpty(bestProvider)) {
            Log.d(TAG, "bestProvider = " + bestProvider + "可用");
            //3.请求位置更新
            locationManager
                    .requestLocationUpdates(bestProvider, 0, 0, myLocationListener);
        } else {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Log.d(TAG, LocationManager.NETWORK_PROVIDER + "可用");
                locationManager
                        .requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
                                myLocationListener);
            } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Log.d(TAG, LocationManager.GPS_PROVIDER + "可用");
                locationManager
                        .requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                                myLocationListener);
            } else {
                // 提示用户打开GPS设置..
                Log.e(TAG, "定位不可用，提示打开GPS");
                // No listener is registered on this path, so this is the only callback the caller
                // gets.
                locationCallback.onFail("无可用的定位方式，请打开GPS");
            }
        }
    }
}
