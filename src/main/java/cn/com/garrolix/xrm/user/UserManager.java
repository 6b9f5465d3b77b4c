/*
 * Fetches the signed-in user's profile and avatar from the server, and clears the locally stored
 * system users. Instances come from getInstance, one per Context. Both fetch methods cast that
 * Context to BaseActivity to reach its REST client, so they need an activity of that type.
 */
package cn.com.garrolix.xrm.user;

import android.content.Context;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.rest.RestResponse;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.corelib.utils.PerContextCache;
import cn.com.garrolix.xrm.setting.AvatarContainer;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;

import java.io.IOException;

public class UserManager {
    private static final PerContextCache<UserManager> sUserManagers = new PerContextCache<>(UserManager::new);
    private Context mContext;

    private UserManager(Context context) {
        mContext = context;
    }

    /**
     * A null context returns null. Otherwise there is one manager per Context, created on first
     * use (PerContextCache: synchronized, so concurrent first calls share it, and holding both
     * weakly, so a destroyed activity is not kept).
     */
    public static UserManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        return sUserManagers.get(context);
    }

    /**
     * Builds the URL from the server base plus the path, and throws with the server message when
     * the error code is nonzero. A null or non-object data payload yields null rather than an
     * exception, so callers must check for null.
     */
    public RemoteUserModel fetchUserInfo() throws Exception {
        String url = AppUtils.getServerUrl(mContext) + "api/portaluser/userinfo";
        RestResponse response = ((BaseActivity) mContext).getRestClient().getObjectSync(url, RestResponse.class);
        if (response.getErrorCode() != 0) {
            throw new Exception(response.getMessage());
        }
        if (response.getData() == null || !JsonUtils.isJSONObject(response.getData())) {
            return null;
        }
        return JsonUtils.parseObject(response.getData(), RemoteUserModel.class);
    }

    public String fetchAvatar() throws IOException {
        String url = AppUtils.getServerUrl(mContext) + "/api/portaluser/avatar";
        // Uses the same BaseActivity cast as fetchUserInfo; a server error comes back as an
        // unchecked RuntimeException, not as the declared IOException.
        AvatarContainer avatarContainer = ((BaseActivity) mContext).getRestClient().getObjectSync(url, AvatarContainer.class);
        if (avatarContainer.getErrorCode() != 0) {
            throw new RuntimeException(avatarContainer.getMessage());
        }
        return avatarContainer.getData();
    }

    public void clearLocalSystemUsers() {
        // Deletes every SystemUserModel row in one transaction. If the delete throws, the success
        // mark is never set, so endTransaction in the finally block rolls the delete back.
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(SystemUserModel.class).execute();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
