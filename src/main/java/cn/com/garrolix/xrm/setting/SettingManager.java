package cn.com.garrolix.xrm.setting;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.rest.RestResponse;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.PerContextCache;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the settings pages' changes to the server. Like UserManager there is one manager per
 * Context, which must be a BaseActivity, because the calls go through its RestClient. The map
 * holds both weakly, so a destroyed activity is not kept.
 */
public class SettingManager {
    private static final PerContextCache<SettingManager> sSettingManagers = new PerContextCache<>(SettingManager::new);
    private Context mContext;

    private SettingManager(Context context) {
        mContext = context;
    }

    public static SettingManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        return sSettingManagers.get(context);
    }

    public void uploadAvatar(AvatarModel avatarModel, final Callback callback) {
        String url = AppUtils.getServerUrl(mContext) + "api/portaluser/uploadavatar";
        ((BaseActivity) mContext).getRestClient().post(url, avatarModel, toRestCallback(callback));
    }

    public void changeTelephone(String telephone, final Callback callback) {
        String url = AppUtils.getServerUrl(mContext) + "api/portaluser/telephone";
        Map<String, String> body = new HashMap<>();
        body.put("Phone", telephone);
        ((BaseActivity) mContext).getRestClient().post(url, body, toRestCallback(callback));
    }

    /**
     * ErrorCode 0 is success; any other code, and a failed request, reach onError with the message.
     */
    private RestClient.Callback<RestResponse> toRestCallback(final Callback callback) {
        return new RestClient.Callback<RestResponse>(RestResponse.class) {
            @Override
            public void onSuccess(RestResponse response) {
                if (response.getErrorCode() == 0) {
                    callback.onSuccess(response.getMessage());
                } else {
                    callback.onError(response.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                // A refused request brings the server's answer: show its Message.
                RestResponse refused = JsonUtils.isJSONObject(message) ? JsonUtils.parseObject(message, RestResponse.class) : null;
                callback.onError(refused != null && refused.getMessage() != null ? refused.getMessage() : message);
            }
        };
    }

    /**
     * Delivered on the main thread.
     */
    public abstract class Callback {
        public abstract void onSuccess(String message);

        public abstract void onError(String message);
    }
}
