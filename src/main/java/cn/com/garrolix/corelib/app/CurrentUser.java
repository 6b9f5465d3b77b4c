/*
 * Process-wide holder of the signed-in user's session data, such as tokens, expiry values, id,
 * name, tenant and feature entities, loaded lazily from a JSON string stored through AppUtils.
 * getInstance parses the stored string on first use, or creates an empty user when none is stored.
 * Setters change memory only, until save writes the whole object back as JSON.
 */
package cn.com.garrolix.corelib.app;

import android.text.TextUtils;

import cn.com.garrolix.corelib.model.FaceRecognition;
import cn.com.garrolix.corelib.model.VideoCallEntity;
import cn.com.garrolix.corelib.model.WaterMarkEntity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.JsonUtils;

public class CurrentUser {
    /**
     * Created once by getInstance and never reset in this class, so later storage writes do not
     * replace it.
     */
    private static CurrentUser mInstance = null;
    private String mToken;
    private long mRefreshTokenTime;//token过期时间规则
    private int mExpiresIn;//token过期时间规则
    private String mNotificationSignalRUrl;//SignalR通知地址
    private String mRefreshToken;
    private String userSig;
    private String mId;
    private String mName;
    private String mTenantCode;
    private VideoCallEntity videoCallEntity;
    private FaceRecognition faceRecognition;
    private WaterMarkEntity waterMarkEntity;

    public VideoCallEntity getVideoCallEntity() {
        return videoCallEntity;
    }

    public void setVideoCallEntity(VideoCallEntity videoCallEntity) {
        this.videoCallEntity = videoCallEntity;
    }

    public long getRefreshTokenTime() {
        return mRefreshTokenTime;
    }

    public void setRefreshTokenTime(long refreshTokenTime) {
        mRefreshTokenTime = refreshTokenTime;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        mExpiresIn = expiresIn;
    }

    public FaceRecognition getFaceRecognition() {
        return faceRecognition;
    }

    public void setFaceRecognition(FaceRecognition faceRecognition) {
        this.faceRecognition = faceRecognition;
    }

    public WaterMarkEntity getWaterMarkEntity() {
        return waterMarkEntity;
    }

    public void setWaterMarkEntity(WaterMarkEntity waterMarkEntity) {
        this.waterMarkEntity = waterMarkEntity;
    }

    public String getNotificationSignalRUrl() {
        return mNotificationSignalRUrl;
    }

    public void setNotificationSignalRUrl(String notificationSignalRUrl) {
        this.mNotificationSignalRUrl = notificationSignalRUrl;
    }

    public String getTenantCode() {
        return mTenantCode;
    }

    public void setTenantCode(String tenantCode) {
        mTenantCode = tenantCode;
    }

    /**
     * Synchronized so that concurrent first calls load only once; CorelibApplication.onCreate must
     * already have set the context.
     */
    public static synchronized CurrentUser getInstance() {
        if (mInstance == null) {
            mInstance = getCurrentUser();
        }
        return mInstance;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }


    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public String getId() {
        return this.mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * Other fields, including the refresh token, are kept, and storage is untouched until save,
     * which would then write a null id and token.
     */
    public void logout() {
        mId = null;
        mToken = null;
    }

    private static CurrentUser getCurrentUser() {
        // An empty stored string yields a new user with all fields null or zero.
        return !TextUtils.isEmpty(AppUtils.getCurrentUser(CorelibApplication.getContext())) ? JsonUtils.parseObject(AppUtils.getCurrentUser(CorelibApplication.getContext()), CurrentUser.class) : new CurrentUser();
    }

    /**
     * Writes the raw string to storage only; the loaded instance is not reparsed, so the value is
     * seen only when mInstance is next built, e.g. in a new process.
     */
    public void setCurrentUser(String user) {
        AppUtils.setCurrentUser(CorelibApplication.getContext(), user);
    }

    public void save() {
        // Serializes this whole instance, so the JSON written is what getCurrentUser parses on the
        // next load.
        AppUtils.setCurrentUser(CorelibApplication.getContext(), JsonUtils.toJSONString(this));
    }
}
