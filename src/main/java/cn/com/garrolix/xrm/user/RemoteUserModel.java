/*
 * Holds the user profile and per-user feature settings returned by the server, as a plain bean
 * that fastjson fills by way of the @JSONField names on its accessors. Each getter and setter pair
 * carries the same JSON key, so reading and writing use one name. Several keys differ from the
 * Java names, such as Current_Project for the tenant code accessors and SystemUserId for the user
 * id. There is no logic or validation, and a field keeps its Java default (null, false or 0) when
 * its key is absent from the JSON.
 */
package cn.com.garrolix.xrm.user;

import cn.com.garrolix.corelib.model.FaceRecognition;
import cn.com.garrolix.corelib.model.VideoCallEntity;
import cn.com.garrolix.corelib.model.WaterMarkEntity;
import cn.com.garrolix.xrm.model.Privacy;

import com.alibaba.fastjson.annotation.JSONField;

@SuppressWarnings("unused")
public class RemoteUserModel {
    /**
     * Filled from the Current_Project key and reached only through getTenantCode and
     * setTenantCode, not through accessors of its own name.
     */
    private String Current_Project;
    /**
     * Bound to the SystemUserId key, not to a key named userId.
     */
    private String userId;
    /**
     * username holds the UserCode key while nickname holds UserName, so a JSON UserName value
     * lands in nickname, not in username.
     */
    private String username;
    private String nickname;
    /**
     * Read through canLoginApp() and written through setLoginApp(), both bound to the CanLoginApp
     * key.
     */
    private boolean canLoginApp;
    /**
     * The department fields come from the OutterUserDepartId and OutterUserDepartName keys,
     * spelled exactly as they stand there.
     */
    private String departId;
    private String departName;
    /**
     * Stays 0 when UserRole is absent, so a role of 0 cannot be told apart from a missing role.
     */
    private int userRole;
    /**
     * Bound to the Phone key.
     */
    private String telephone;
    private String emailAddress;
    private String avatarUrl;
    private String JpushUserAlias;

    private String notificationSignalRUrl;

    /**
     * Like trtcSdkAppId and VideoResolution, this int reads as 0 when the server omits its key.
     */
    private int videoTime;

    /**
     * Bound to the WaterMark key with a capital W, which differs from the field name.
     */
    private WaterMarkEntity waterMark;

    private boolean enableUploadImg2Cloud;

    private int trtcSdkAppId;

    private VideoCallEntity tRTCVideoScreen;

    private String googleKey;

    private Privacy privacy;

    private FaceRecognition faceRecognition;

    private boolean enableDelCameraSrc;

    private int VideoResolution;

    /**
     * LangId and LangCode keep upper-case field names matching their keys; their setters assign
     * the field without this. because the lower-case parameter names differ from it.
     */
    private String LangId;
    private String LangCode;

    private String agentAccount;

    @JSONField(name = "agentAccount")
    public String getAgentAccount() {
        return agentAccount;
    }

    @JSONField(name = "agentAccount")
    public void setAgentAccount(String agentAccount) {
        this.agentAccount = agentAccount;
    }

    @JSONField(name = "LangId")
    public String getLangId() {
        return LangId;
    }

    @JSONField(name = "LangId")
    public void setLangId(String langId) {
        LangId = langId;
    }

    @JSONField(name = "LangCode")
    public String getLangCode() {
        return LangCode;
    }

    @JSONField(name = "LangCode")
    public void setLangCode(String langCode) {
        LangCode = langCode;
    }

    @JSONField(name = "tRTCVideoScreen")
    public VideoCallEntity getTRTCVideoScreen() {
        return tRTCVideoScreen;
    }

    @JSONField(name = "tRTCVideoScreen")
    public void setTRTCVideoScreen(VideoCallEntity tRTCVideoScreen) {
        this.tRTCVideoScreen = tRTCVideoScreen;
    }

    @JSONField(name = "JpushUserAlias")
    public String getJpushUserAlias() {
        return JpushUserAlias;
    }

    @JSONField(name = "JpushUserAlias")
    public void setJpushUserAlias(String jpushUserAlias) {
        JpushUserAlias = jpushUserAlias;
    }

    @JSONField(name = "videoTime")
    public int getVideoTime() { return videoTime; }

    @JSONField(name = "videoTime")
    public void setVideoTime(int videoTime) { this.videoTime = videoTime; }

    @JSONField(name = "googleKey")
    public String getGoogleKey() { return googleKey; }

    @JSONField(name = "googleKey")
    public void setGoogleKey(String googleKey) { this.googleKey = googleKey; }

    @JSONField(name = "privacy")
    public Privacy getPrivacy() { return privacy; }

    @JSONField(name = "privacy")
    public void setPrivacy(Privacy privacy) { this.privacy = privacy; }

    @JSONField(name = "faceRecognition")
    public FaceRecognition getFaceRecognition() { return faceRecognition; }

    @JSONField(name = "faceRecognition")
    public void setFaceRecognition(FaceRecognition faceRecognition) { this.faceRecognition = faceRecognition; }

    @JSONField(name = "enableDelCameraSrc")
    public boolean isEnableDelCameraSrc() { return enableDelCameraSrc; }

    @JSONField(name = "enableDelCameraSrc")
    public void setEnableDelCameraSrc(boolean enableDelCameraSrc) { this.enableDelCameraSrc = enableDelCameraSrc; }

    @JSONField(name = "VideoResolution")
    public int getVideoResolution() { return VideoResolution; }

    @JSONField(name = "VideoResolution")
    public void setVideoResolution(int videoResolution) { VideoResolution = videoResolution; }

    @JSONField(name = "enableUploadImg2Cloud")
    public boolean isEnableUploadImg2Cloud() {return enableUploadImg2Cloud;}

    @JSONField(name = "enableUploadImg2Cloud")
    public void setEnableUploadImg2Cloud(boolean enableUploadImg2Cloud) {
        this.enableUploadImg2Cloud = enableUploadImg2Cloud;
    }

    @JSONField(name = "trtcSdkAppId")
    public int getTrtcSdkAppId() { return trtcSdkAppId; }

    @JSONField(name = "trtcSdkAppId")
    public void setTrtcSdkAppId(int trtcSdkAppId) { this.trtcSdkAppId = trtcSdkAppId; }

    @JSONField(name = "WaterMark")
    public WaterMarkEntity getWaterMark() {return waterMark;}

    @JSONField(name = "WaterMark")
    public void setWaterMark(WaterMarkEntity waterMark) {this.waterMark = waterMark;}

    @JSONField(name = "notificationSignalRUrl")
    public String getNotificationSignalRUrl() {
        return notificationSignalRUrl;
    }

    @JSONField(name = "notificationSignalRUrl")
    public void setNotificationSignalRUrl(String notificationSignalRUrl) {
        this.notificationSignalRUrl = notificationSignalRUrl;
    }

    /**
     * Named for a tenant code but reads and writes the Current_Project key, so renaming the key or
     * the field alone breaks the mapping.
     */
    @JSONField(name = "Current_Project")
    public String getTenantCode() {
        return Current_Project;
    }

    @JSONField(name = "Current_Project")
    public void setTenantCode(String tenantCode) {
        this.Current_Project = tenantCode;
    }

    @JSONField(name = "SystemUserId")
    public String getUserId() {
        return userId;
    }

    @JSONField(name = "SystemUserId")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    @JSONField(name = "UserCode")
    public String getUsername() {
        return username;
    }

    @JSONField(name = "UserCode")
    public void setUsername(String username) {
        this.username = username;
    }

    @JSONField(name = "UserName")
    public String getNickname() {
        return nickname;
    }

    @JSONField(name = "UserName")
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Named without a get or is prefix; its matching setter is setLoginApp, and both carry the
     * CanLoginApp key.
     */
    @JSONField(name = "CanLoginApp")
    public boolean canLoginApp() {
        return canLoginApp;
    }

    @JSONField(name = "CanLoginApp")
    public void setLoginApp(boolean canLoginApp) {
        this.canLoginApp = canLoginApp;
    }

    @JSONField(name = "OutterUserDepartId")
    public String getDepartId() {
        return departId;
    }

    @JSONField(name = "OutterUserDepartId")
    public void setDepartId(String departId) {
        this.departId = departId;
    }

    @JSONField(name = "OutterUserDepartName")
    public String getDepartName() {
        return departName;
    }

    @JSONField(name = "OutterUserDepartName")
    public void setDepartName(String departName) {
        this.departName = departName;
    }

    @JSONField(name = "UserRole")
    public int getUserRole() {
        return userRole;
    }

    @JSONField(name = "UserRole")
    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    @JSONField(name = "Phone")
    public String getTelephone() {
        return telephone;
    }

    @JSONField(name = "Phone")
    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    @JSONField(name = "EmailAddress")
    public String getEmailAddress() {
        return emailAddress;
    }

    @JSONField(name = "EmailAddress")
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @JSONField(name = "AvatarUrl")
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @JSONField(name = "AvatarUrl")
    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
