/*
 * HTTP client over two stacks. Blocking calls (getSync, postSync and their typed forms) run
 * through one static OkHttp client and attach a shared set of app, device and language headers
 * plus the CurrentUser bearer token. Asynchronous get/post/put/delete build a SerializeRequest
 * with this instance's mToken, queue it on the instance's Volley queue, and route the reply to a
 * Callback overload chosen by the response's JSON shape. mContext and sHttpClient are static, so
 * the latest constructor and the latest setConnectTimeout call affect every instance.
 */
package cn.com.garrolix.corelib.rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.keeper.DeviceKeeper;
import cn.com.garrolix.corelib.keeper.LibDeviceKeeper;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.RtConstant;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.Utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.blankj.utilcode.util.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestClient {

    /**
     * Content type for every postSync body.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private RequestQueue mQueue;
    private String mToken;
    private static OkHttpClient sHttpClient = new OkHttpClient();
    /**
     * Overwritten by every constructor, so the most recently created instance's context is the one
     * isNetworkConnected uses.
     */
    private static Context mContext;

    static {
        // Runs once when the class loads: 15-second connect and 90-second read timeouts for every
        // later sync call.
        sHttpClient = sHttpClient.newBuilder().connectTimeout(15, TimeUnit.SECONDS) //设置连接超时时间
                .readTimeout(90, TimeUnit.SECONDS).build();//设置读取超时时间
    }

    // 初期化
    public RestClient(Context context) {
        // Each instance owns a separate Volley queue, created already started.
        mQueue = Volley.newRequestQueue(context);
        mContext = context;
    }

    // 初期化
    public RestClient(Context context, String token) {
        this(context);
        mToken = token;
        mContext = context;
    }

    // 設定
    public void setToken(String token) {
        // Only async requests created after this call use the new token; sync calls always read
        // the token from CurrentUser.
        mToken = token;
    }

    /**
     * Blocks the calling thread until the whole response body is read, so it must run off the main
     * thread.
     */
    public String getSync(String url) throws IOException {
        Request.Builder mBuilder = new Request.Builder().url(url).get();
        mBuilder.addHeader("x-fscloud-appVersion", Utils.getAPPVersion(CorelibApplication.getContext()));
        mBuilder.addHeader("x-fscloud-phoneModel", Utils.getPhoneModel());
        mBuilder.addHeader("x-fscloud-osType", "1");
        mBuilder.addHeader("x-fscloud-osVersion", "" + Build.VERSION.SDK_INT);
        mBuilder.addHeader("x-fscloud-department", RtConstant.DEPARTMENT);
        mBuilder.addHeader("x-fscloud-product", RtConstant.PRODUCT);
        mBuilder.addHeader("x-fscloud-deviceLanguage", LibDeviceKeeper.getDeviceLanguage(CorelibApplication.getContext(), false).languageType);
        mBuilder.addHeader("x-fscloud-appLanguage", LibDeviceKeeper.getLanguage().languageType);
        mBuilder.addHeader("Accept-Language", LibDeviceKeeper.getAppLoginLanguage(CorelibApplication.getContext(), true).languageType);
        mBuilder.addHeader("x-fscloud-deviceLanguageId", LibDeviceKeeper.getDeviceLanguage(CorelibApplication.getContext(), false).languageId);
        mBuilder.addHeader("x-fscloud-appLanguageId", LibDeviceKeeper.getLanguage().languageId);
        mBuilder.addHeader("x-fscloud-webZipVersionCode", AppUtils.getHtmlVersionCode(CorelibApplication.getContext()));
        mBuilder.addHeader("x-fscloud-imei", DeviceKeeper.getDeviceId());
        // The token is read at call time, so a login or logout takes effect on the next call.
        String token = CurrentUser.getInstance().getToken();
        // 连接和更新检查接口不带令牌
        if (!StringUtils.isNullOrEmpty(token) && !url.contains("api/app/connect")
                && !url.contains("api/PortalUpdate/GetUpdateInfo?clientType=")) {
            mBuilder.addHeader("Authorization", "Bearer " + token);
        }

        Response mResponse = sHttpClient.newCall(mBuilder.build()).execute();

        // The body is read before the status check so error exceptions can carry the server's
        // text; an OkHttp body can be read only once.
        String responseStr = mResponse.body().string();
        LogUtils.d("url>>>" + url + "\n" + responseStr);
        // Example: 404 or 405 gives ApiNotFoundException, 408 and 401 give unchecked
        // RuntimeExceptions that the throws clause does not list, and 500 gives an IOException
        // whose message is the response body.
        if (!mResponse.isSuccessful()) {
            if (mResponse.code() == 404 || mResponse.code() == 405)
                throw new ApiNotFoundException(responseStr);
            else if (mResponse.code() == 408) {
                throw new RuntimeException("连接超时");
            } else if (mResponse.code() == 401)
                throw new RuntimeException("没有访问权限");

            else throw new IOException(responseStr);
        }
        // Any 2xx status returns the raw body, which may be empty.
        return responseStr;
    }

    public <Result> Result getObjectSync(String url, Class<Result> clazz) throws IOException {
        // Only this typed getter checks connectivity first; getArraySync goes straight to getSync.
        if (!isNetworkConnected()) {
            throw new IOException("暂无网络,请检查是否开启了网络！");
        }
        String json = getSync(url);
        // An empty body gives null rather than a parse attempt; getArraySync does the same.
        if (StringUtils.isNullOrEmpty(json))
            return null;
        else
            return JsonUtils.parseObject(json, clazz);
    }

    public <Result> List<Result> getArraySync(String url, Class<Result> clazz) throws IOException {
        String json = getSync(url);

        if (StringUtils.isNullOrEmpty(json))
            return null;
        else
            return JsonUtils.parseArray(json, clazz);
    }

    public <Body> String postSync(String url, Body object) throws IOException {
        String body;
        // A String is sent exactly as given, so a prebuilt JSON string is not encoded a second
        // time; any other object goes through JsonUtils.
        if (object instanceof String)
            body = (String) object;
        else
            body = JsonUtils.toJSONString(object);

        RequestBody mRequestBody = RequestBody.create(JSON, body);
        Request.Builder mBuilder = new Request.Builder().url(url).post(mRequestBody);
        mBuilder.addHeader("x-fscloud-appVersion", Utils.getAPPVersion(CorelibApplication.getContext()));
        mBuilder.addHeader("x-fscloud-phoneModel", Utils.getPhoneModel());
        mBuilder.addHeader("x-fscloud-osType", "1");
        mBuilder.addHeader("x-fscloud-osVersion", "" + Build.VERSION.SDK_INT);
        mBuilder.addHeader("x-fscloud-department", RtConstant.DEPARTMENT);
        mBuilder.addHeader("x-fscloud-product", RtConstant.PRODUCT);
        mBuilder.addHeader("x-fscloud-deviceLanguage", LibDeviceKeeper.getDeviceLanguage(CorelibApplication.getContext(), false).languageType);
        mBuilder.addHeader("x-fscloud-appLanguage", LibDeviceKeeper.getLanguage().languageType);
        mBuilder.addHeader("Accept-Language", LibDeviceKeeper.getAppLoginLanguage(CorelibApplication.getContext(), true).languageType);
        mBuilder.addHeader("x-fscloud-deviceLanguageId", LibDeviceKeeper.getDeviceLanguage(CorelibApplication.getContext(), false).languageId);
        mBuilder.addHeader("x-fscloud-appLanguageId", LibDeviceKeeper.getLanguage().languageId);
        mBuilder.addHeader("x-fscloud-webZipVersionCode", AppUtils.getHtmlVersionCode(CorelibApplication.getContext()));
        mBuilder.addHeader("x-fscloud-imei", DeviceKeeper.getDeviceId());
        String token = CurrentUser.getInstance().getToken();
        // Unlike getSync, the token is attached for every URL, with no exclusions.
        if (!StringUtils.isNullOrEmpty(token)) {
            mBuilder.addHeader("Authorization", "Bearer " + token);
        }
        // The status code is only logged; the body is returned for any status, so callers must
        // read failure from the content.
        Response mResponse = sHttpClient.newCall(mBuilder.build()).execute();
        String responseStr = mResponse.body().string();
        Log.d("RestClient", "Post Sync url:" + url + "\n ResponseStr:" + responseStr + "    ResponseCode:" + mResponse.code());
        return responseStr;
    }

    public <Body, Result> Result postSync(String url, Body object, Class<Result> clazz) throws IOException {
        String response = postSync(url, object);
        // Parses whatever body came back, including the body of a failed request.
        return JsonUtils.parseObject(response, clazz);
    }

    public void setConnectTimeout(int timeout) {
        // Takes milliseconds, unlike the seconds in the static block; newBuilder keeps the
        // 90-second read timeout. Example: 5000 sets a 5-second connect timeout for every
        // instance's later sync calls.
        sHttpClient = sHttpClient.newBuilder().connectTimeout(timeout, TimeUnit.MILLISECONDS).build();
    }

    // 异步Get请求
    public <T> void get(String url, final Callback<T> callback) {
        // Replies that parse as a JSON object go to onSuccess(T), JSON arrays to
        // onSuccess(List<T>), anything else to onSuccess(String); the caller's Callback must
        // override the overload it expects.
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.GET, url, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (JsonUtils.isJSONObject(response)) {
                    callback.onSuccess(JsonUtils.parseObject(response, callback.type));
                } else if (JsonUtils.isJSONArray(response)) {
                    callback.onSuccess(JsonUtils.parseArray(response, callback.type));
                } else
                    callback.onSuccess(response);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are reduced to a single message by handleError.
                callback.onError(handleError(error));
            }
        });
        mQueue.add(request);
    }

    //异步Get请求  带超时值
    public <T> void get(String url, final Callback<T> callback, int timeout) {
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.GET, url, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (JsonUtils.isJSONObject(response)) {
                    callback.onSuccess(JsonUtils.parseObject(response, callback.type));
                } else if (JsonUtils.isJSONArray(response)) {
                    callback.onSuccess(JsonUtils.parseArray(response, callback.type));
                } else
                    callback.onSuccess(response);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(handleError(error));
            }
        });
        // timeout is Volley's initial timeout in milliseconds: above 10 allows one retry, 10 or
        // below allows three. Example: 5000 gives one retry, while 8 gives three retries starting
        // from 8 ms.
        if (timeout > 10)
            request.setRetryPolicy(new DefaultRetryPolicy(timeout, 1, 1f));
        else
            request.setRetryPolicy(new DefaultRetryPolicy(timeout, 3, 1f));
        mQueue.add(request);
    }

    // 异步Post请求
    public <Body, T> void post(String url, Body body, final Callback<T> callback) {
        // The body is passed to SerializeRequest; the reply dispatch is the same as in get.
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.POST, url, body, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (JsonUtils.isJSONObject(response)) {
                    callback.onSuccess(JsonUtils.parseObject(response, callback.type));
                } else if (JsonUtils.isJSONArray(response)) {
                    callback.onSuccess(JsonUtils.parseArray(response, callback.type));
                } else
                    callback.onSuccess(response);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(handleError(error));
            }
        });
        mQueue.add(request);
    }

    // 异步Put请求
    public <Body, T> void put(String url, Body body, final Callback<T> callback) {
        // Same flow as post, with the PUT method.
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.PUT, url, body, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (JsonUtils.isJSONObject(response)) {
                    callback.onSuccess(JsonUtils.parseObject(response, callback.type));
                } else if (JsonUtils.isJSONArray(response)) {
                    callback.onSuccess(JsonUtils.parseArray(response, callback.type));
                } else
                    callback.onSuccess(response);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(handleError(error));
            }
        });
        mQueue.add(request);
    }

    // 异步Delete请求
    public <Body, T> void delete(String url, Body body, final Callback<T> callback) {
        // Same flow as post, with the DELETE method and a body.
        SerializeRequest request = new SerializeRequest(mToken, com.android.volley.Request.Method.DELETE, url, body, new Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (JsonUtils.isJSONObject(response)) {
                    callback.onSuccess(JsonUtils.parseObject(response, callback.type));
                } else if (JsonUtils.isJSONArray(response)) {
                    callback.onSuccess(JsonUtils.parseArray(response, callback.type));
                } else
                    callback.onSuccess(response);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onError(handleError(error));
            }
        });
        mQueue.add(request);
    }

    public void cancelAllRequest() {
        // stop() halts the queue's dispatchers rather than cancelling each request; nothing in
        // this class starts the queue again, so async calls on this instance after this are queued
        // but not sent.
        mQueue.stop();
    }

    /**
     * The server's response body wins over the timeout text, which wins over the error's own
     * message. Example: a timeout with no response yields the timeout text, and a 500 with a body
     * yields the body. The result is null when there is no response and getMessage is null.
     */
    private String handleError(VolleyError error) {
        String message = error.getMessage();

        if (error instanceof TimeoutError) {
            message = "网络访问超时,请稍后再试";
        }

        if (error.networkResponse != null) {
            // Decoded with the platform default charset.
            message = new String(error.networkResponse.data);
        }
        return message;
    }

    /**
     * False until some RestClient has been constructed, and false when there is no active network.
     */
    public static boolean isNetworkConnected() {
        if (mContext != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Base class for async results: type is the class used to parse JSON replies, and all four
     * handlers do nothing unless overridden, so a reply whose shape has no override is dropped
     * silently.
     */
    public static abstract class Callback<T> {
        public Class<T> type;

        public Callback(Class<T> type) {
            this.type = type;
        }

        public void onSuccess(T object) {
        }

        public void onSuccess(List<T> objectList) {
        }

        public void onSuccess(String result) {
        }

        public void onError(String message) {
        }
    }
}
