/*
 * Stores the token as JSON in the private "global" preferences file, with the millisecond time of
 * the last store beside it, and reads both back.
 */
package cn.com.garrolix.xrm.keeper;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.garrolix.corelib.app.CorelibApplication;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.xrm.authentication.AccessTokenModel;

/**
 * Keeps the current token and the time it was obtained.
 */
public class GlobalKeeper {
    private static final String PREFS = "global";
    private static final String TOKEN_INFO = "token.info";
    private static final String TOKEN_REFRESH_TIME = "token.refresh.time";
    private static final String CLIENT_ID = "serviceone";

    private static SharedPreferences prefs() {
        return CorelibApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the token and, as its refresh time, now. */
    public static void setTokenInfo(AccessTokenModel tokenInfo) {
        // Both values go in one commit, so the time matches the stored token; commit writes
        // synchronously.
        prefs().edit().putString(TOKEN_INFO, JsonUtils.toJSONString(tokenInfo))
                .putLong(TOKEN_REFRESH_TIME, System.currentTimeMillis()).commit();
    }

    /** The stored token, or null. */
    public static AccessTokenModel getTokenInfo() {
        String json = prefs().getString(TOKEN_INFO, null);
        // Null when nothing has been stored yet; otherwise JsonUtils rebuilds the model.
        return json == null ? null : JsonUtils.parseObject(json, AccessTokenModel.class);
    }

    public static long getTokenRefreshTime() {
        // 0 before any token is stored, so now minus it is the whole epoch time in milliseconds.
        return prefs().getLong(TOKEN_REFRESH_TIME, 0);
    }

    public static String getClientId() {
        return CLIENT_ID;
    }
}
