/*
 * Builds and holds the single Retrofit instance the app creates API services from. createService
 * builds it lazily against GET_BASE_URL on first use, and changeApiBaseUrl replaces it with one
 * for a new base URL. Both paths use a fresh client from getClient, whose logging interceptor also
 * attaches device, version and language headers. Services already created keep the Retrofit they
 * came from.
 */
package cn.com.garrolix.corelib.webservice;

import android.os.Build;
import android.text.TextUtils;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.keeper.DeviceKeeper;
import cn.com.garrolix.corelib.keeper.LibDeviceKeeper;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.RtConstant;
import cn.com.garrolix.corelib.utils.Utils;

import com.ihsanbal.logging.Level;
import com.ihsanbal.logging.LoggingInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.internal.platform.Platform;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {

    /**
     * Read only when getClient runs, so a change affects clients built afterwards, not the current
     * Retrofit.
     */
    public static boolean DEBUG;

    public static final String GET_BASE_URL = "https://gateway.example/";
    public static final String MSG_BASE_URL_TEST = "http://203.0.113.10:5089/t/tenant-dev/";

    private static Retrofit retrofit;

    public static void changeApiBaseUrl(String newApiBaseUrl) {
        // An empty or null URL is ignored, and the current instance, possibly still null, stays in
        // place.
        if (TextUtils.isEmpty(newApiBaseUrl)) return;
        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(newApiBaseUrl)
                .client(getClient().build())
                .build();
    }

    public static <S> S createService(Class<S> serviceClass) {
        // Retrofit.create returns a proxy bound to the current instance, so calling this after a
        // base-URL change gives services on the new URL.
        if (retrofit == null) changeApiBaseUrl(GET_BASE_URL);
        return retrofit.create(serviceClass);
    }

    public static OkHttpClient.Builder getClient() {
        // 1、初始化builder建造者
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 2、网络连接超时时间
        builder.connectTimeout(15, TimeUnit.SECONDS);
        // 3、写入time
        builder.writeTimeout(15, TimeUnit.SECONDS);
        // 4、读取time
        builder.readTimeout(90, TimeUnit.SECONDS);
        // Every header value is computed once, when this chain runs. A later change of language,
        // app version or device id therefore reaches requests only after changeApiBaseUrl builds a
        // new client. The logging level and the DEBUG switch are fixed at the same moment.
        builder.addInterceptor(new LoggingInterceptor.Builder()
                .loggable(DEBUG) //设置debug开关
                .setLevel(Level.BASIC) //设置打印的等级
                .log(Platform.INFO) // 打印类型
                .request("") // request的Tag
                .response("") // Response的Tag
                .addHeader("Accept-Language",
                        LibDeviceKeeper.getAppLoginLanguage(CorelibApplication.getContext(), true).languageType)
                .addHeader("x-fscloud-appVersion", Utils.getAPPVersion(CorelibApplication.getContext()))
                .addHeader("x-fscloud-phoneModel", Utils.getPhoneModel())
                .addHeader("x-fscloud-imei", DeviceKeeper.getDeviceId())
                .addHeader("x-fscloud-osType", "1")
                .addHeader("x-fscloud-osVersion", Build.VERSION.SDK_INT + "")
                .addHeader("x-fscloud-department", "")
                .addHeader("x-fscloud-product", RtConstant.PRODUCT)

                /* 系统语言 */
                .addHeader("x-fscloud-deviceLanguage",
                        LibDeviceKeeper.getDeviceLanguage(CorelibApplication.getContext(), false)
                                .languageType)
                /* 应用语言 */
                .addHeader("x-fscloud-appLanguage",
                        LibDeviceKeeper.getLanguage().languageType)

                /* 系统语言ID */
                .addHeader("x-fscloud-deviceLanguageId",
                        LibDeviceKeeper.getDeviceLanguage(CorelibApplication.getContext(), false)
                                .languageId)
                /* 应用语言ID */
                .addHeader("x-fscloud-appLanguageId",
                        LibDeviceKeeper.getLanguage().languageId)

                .addHeader("x-fscloud-webZipVersionCode", AppUtils.getHtmlVersionCode(CorelibApplication.getContext()))
                .build()
        );
        return builder;
    }
}
