/*
 * Wraps the Baidu map SDK. It runs reverse geocoding through a GeoCoder and forwards results to an
 * OnBMapGeoCodeSearchListener, converts GPS coordinates to Baidu's system through JNITools, and
 * picks a display address from a reverse result. It also cancels a location notification by id and
 * holds notification and search constants.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapsdkplatform.comjni.tools.JNITools;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;

public enum Utils_Location {

    INSTANCE;

    private final String TAG = getClass().getSimpleName();

    static {
        // Loads the SDK's native base library once, when the enum class is initialised, before any
        // method can run.
        System.loadLibrary("BaiduMapSDK_base_v7_4_0");
    }

    /**
     * Cancelling an id that is not shown does nothing.
     */
    public void removeLocationNotification(final Context context, final int id) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        notificationManagerCompat.cancel(id);
    }

    /**
     * Converts WGS-84 GPS coordinates to Baidu's coordinate system. The order of the returned
     * array is set by JNITools.
     */
    public double[] castLatLongToBDCoordinate(double lat_gps, double lng_gps) {
        return JNITools.wgsToBaidu(lat_gps, lng_gps);
    }

    // =================================================================================================================
    // Inner class:
    // =================================================================================================================
    public static final class Constant {
        /**
         * Built at class initialisation from the app package name.
         */
        public static final String NOTIFICATION_LOCATION_CHANNEL_GROUP_ID = AppUtils.getAppPackageName() + "notification.group.location";
        public static final String NOTIFICATION_LOCATION_CHANNEL_CHANNEL_ID = AppUtils.getAppPackageName() + ".notification.channel.location";
        public static final String NOTIFICATION_LOCATION_INITIALIZE_MESSAGE_ID = "-1";
        public static final String NOTIFICATION_LOCATION_INITIALIZE_MESSAGE_CONTENT_TYPE = "-1";

        public static final String LOCATION_WORK_TYPE_A = "a";
        public static final String LOCATION_WORK_TYPE_B = "b";

        /**
         * Default reverse-geocode search radius, used by the overloads that take no radius.
         */
        public static final int REVERSE_GEO_CODE_SEARCH_RADIUS_DEFAULT = 500;
    }


    /**
     * 百度地图服务
     **/

    public void queryLocationByGeoCode(double latitude, double longitude, final OnBMapGeoCodeSearchListener listener) {
        // The overloads fill in the default radius and wrap plain coordinates in a LatLng before
        // reaching the four-argument version.
        queryLocationByGeoCode(latitude, longitude, Constant.REVERSE_GEO_CODE_SEARCH_RADIUS_DEFAULT, listener);
    }

    public void queryLocationByGeoCode(double latitude, double longitude, int radius, final OnBMapGeoCodeSearchListener listener) {
        queryLocationByGeoCode(new LatLng(latitude, longitude), radius, listener);
    }

    public void queryLocationByGeoCode(LatLng latLng, final OnBMapGeoCodeSearchListener listener) {
        queryLocationByGeoCode(latLng, Constant.REVERSE_GEO_CODE_SEARCH_RADIUS_DEFAULT, listener);
    }

    /**
     * Each call creates its own GeoCoder. It is destroyed after the reverse result is forwarded,
     * or at once when the request cannot start, so listener must be non-null.
     */
    public void queryLocationByGeoCode(LatLng latLng, int radius, final OnBMapGeoCodeSearchListener listener) {
        // A new coder per call lets separate queries run with separate listeners.
        GeoCoder geoCoder = GeoCoder.newInstance();
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                Log.d(TAG, "[onGetGeoCodeResult] result = \n" + GsonUtils.toJson(geoCodeResult));
                listener.onGetGeoCodeResult(geoCodeResult);
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                Log.d(TAG, "[onGetReverseGeoCodeResult] result = \n" + GsonUtils.toJson(reverseGeoCodeResult));
                listener.onGetReverseGeoCodeResult(reverseGeoCodeResult);
                // The coder is destroyed only after a reverse result; a forward geocode result
                // leaves it alive.
                geoCoder.destroy();
            }
        });

        if (!geoCoder.reverseGeoCode(
                new ReverseGeoCodeOption()
                        .location(latLng)
                        .newVersion(1)
                        .radius(radius)
        )) {
            geoCoder.destroy();
        }
    }

    /**
     * Prefers the first POI's address when present and non-empty, then the result's own address.
     * Returns an empty string for a null result or when neither is set.
     */
    public String assembleDetailAddress(ReverseGeoCodeResult result) {
        if (null != result) {
            if (null != result.getPoiList() && !result.getPoiList().isEmpty() && !TextUtils.isEmpty(result.getPoiList().get(0).address))
                return result.getPoiList().get(0).getAddress();
            if (!TextUtils.isEmpty(result.getAddress()))
                return result.getAddress();
        }
        return "";
    }

    /**
     * Mirrors the SDK's two geocode callbacks, although the queries started here are only reverse
     * requests.
     */
    public interface OnBMapGeoCodeSearchListener {
        void onGetGeoCodeResult(GeoCodeResult geoCodeResult);

        void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
    }
}
