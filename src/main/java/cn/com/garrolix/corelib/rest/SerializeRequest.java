/*
 * Builds a Volley request that sends an optional body as UTF-8 JSON and hands the raw response
 * text to the listener. Volley calls getHeaders and getBody when it sends. It then decodes the
 * answer in parseNetworkResponse and passes it on through deliverResponse.
 */
package cn.com.garrolix.corelib.rest;

import android.os.Build;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.keeper.DeviceKeeper;
import cn.com.garrolix.corelib.keeper.LibDeviceKeeper;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.RtConstant;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.Utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request whose answer is the body text. It carries the x-fscloud headers and, when
 * there is a token, the Bearer token; a body is sent as JSON (a String as it is).
 */
public class SerializeRequest extends Request<String> {
    private final String mToken;
    private final Object mBody;
    private final Listener<String> mListener;

    /**
     * Sends no body: getBody then returns null.
     */
    public SerializeRequest(String token, int method, String url, Listener<String> listener, ErrorListener errorListener) {
        this(token, method, url, null, listener, errorListener);
    }

    public SerializeRequest(String token, int method, String url, Object body, Listener<String> listener, ErrorListener errorListener) {
        super(method, url, errorListener);
        mToken = token;
        mBody = body;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call, so the header values follow the current app and language
        // settings.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-fscloud-appVersion", Utils.getAPPVersion(CorelibApplication.getContext()));
        headers.put("x-fscloud-phoneModel", Utils.getPhoneModel());
        headers.put("x-fscloud-osType", "1");
        // The SDK level as text, for example "30".
        headers.put("x-fscloud-osVersion", "" + Build.VERSION.SDK_INT);
        headers.put("x-fscloud-department", RtConstant.DEPARTMENT);
        headers.put("x-fscloud-product", RtConstant.PRODUCT);
        // The device, app and Accept-Language entries each take their LanguageEntity's
        // languageType, and the two Id headers its languageId.
        headers.put("x-fscloud-deviceLanguage", LibDeviceKeeper.getDeviceLanguage(CorelibApplication.getContext(), false).languageType);
        headers.put("x-fscloud-appLanguage", LibDeviceKeeper.getLanguage().languageType);
        headers.put("Accept-Language", LibDeviceKeeper.getAppLoginLanguage(CorelibApplication.getContext(), true).languageType);
        headers.put("x-fscloud-deviceLanguageId", LibDeviceKeeper.getDeviceLanguage(CorelibApplication.getContext(), false).languageId);
        headers.put("x-fscloud-appLanguageId", LibDeviceKeeper.getLanguage().languageId);
        headers.put("x-fscloud-webZipVersionCode", AppUtils.getHtmlVersionCode(CorelibApplication.getContext()));
        headers.put("x-fscloud-imei", DeviceKeeper.getDeviceId());
        // A null or empty token sends no Authorization header at all, rather than an empty Bearer.
        if (!StringUtils.isNullOrEmpty(mToken)) {
            headers.put("Authorization", "Bearer " + mToken);
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        if (mBody == null) {
            return null;
        }
        // A String body is sent unchanged, so JSON that is already serialised is not quoted again;
        // any other object goes through JsonUtils.
        String body = mBody instanceof String ? (String) mBody : JsonUtils.toJSONString(mBody);
        return body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Decoded as UTF-8 whatever charset the response headers declare; the cache entry still
        // comes from those headers.
        return Response.success(new String(response.data, StandardCharsets.UTF_8),
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Receives the text that parseNetworkResponse produced.
        mListener.onResponse(response);
    }
}
