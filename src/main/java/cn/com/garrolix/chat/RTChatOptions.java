package cn.com.garrolix.chat;

import android.net.Uri;

import java.util.List;

/**
 * chat options
 *
 */
public class RTChatOptions {

    private boolean acceptInvitationAlways = true;
    private boolean useEncryption = false;
    private boolean useRoster = true;
    private boolean noticedBySound = true;
    private boolean noticedByVibrate = true;
    private boolean notificationEnable = true;
    private boolean useSpeaker = true;
    private boolean requireReadAck = false;
    private boolean requireDeliveryAck = false;
    private boolean requireServerAck = false;

    private boolean audioFileWithExt = false;

    /**
     * 接收到消息的时候，是否显示通知栏 默认显示
     */
    private boolean showNotification = true;
    private Uri ringUri;
    private List<String> receiveNotNotifyGroupIds;

    /**
     * 设置message是否需要read ack
     *
     * @param value true or false
     */
    public void setRequireAck(boolean value) {
        requireReadAck = value;
    }

    /**
     * @return true if need ack
     */
    public boolean getRequireAck() {
        return requireReadAck;
    }

    /**
     * 设置是否需要消息发送方收到消息delivery的ack
     *
     * @param value true or false
     */
    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }

    /**
     * @return true if need ack
     */
    public boolean getRequireDeliveryAck() {
        return requireDeliveryAck;
    }

    /**
     * set need server ack
     *
     * @param value true or false
     */
    public void setRequireServerAck(boolean value) {
        requireServerAck = value;
    }

    /**
     * @return true if need
     */
    public boolean getRequireServerAck() {
        return requireServerAck;
    }

    /**
     * 收到消息时候是不是需要播放声音
     *
     * @return true if notice by sound
     */
    public boolean getNoticedBySound() {
        return noticedBySound;
    }

    /**
     * 收到消息是否需要播放声音，默认值为true
     */
    public void setNoticeBySound(boolean value) {
        noticedBySound = value;
    }

    /**
     * 收到消息是否需要振动
     *
     * @return true if notice by vibrate
     */
    public boolean getNoticedByVibrate() {
        return noticedByVibrate;
    }

    /**
     * 收到消息是否需要振动，默认值true
     */
    public void setNoticedByVibrate(boolean value) {
        this.noticedByVibrate = value;
    }

    /**
     * Notification 是否可用，默认值：true
     */
    public boolean getNotificationEnable() {
        return notificationEnable;
    }

    /**
     * Notification 是否可用，默认值：true
     */
    public void setNotificationEnable(boolean value) {
        this.notificationEnable = value;
    }

    /**
     * 是否开启通知栏消息提示
     */
    public void setNotifyBySoundAndVibrate(boolean value) {
        notificationEnable = value;
    }

    /**
     * 是否开启通知栏消息提示
     */
    public boolean getNotifyBySoundAndVibrate() {
        return notificationEnable;
    }

    /**
     * 是否使用扬声器播放声音
     */
    public boolean getUseSpeaker() {
        return useSpeaker;
    }

    /**
     * 设置是否使用speaker播放声音，默认值为true
     *
     * @param value boolean value
     */
    public void setUseSpeaker(boolean value) {
        useSpeaker = value;
    }

    /**
     * 设置是否使用加密，默认为false
     */
    public void setUseEncryption(boolean value) {
        this.useEncryption = value;
    }

    /**
     * @return true if use encryption
     */
    public boolean getUseEncryption() {
        return useEncryption;
    }

    /**
     * @return true if use server's roster
     */
    public boolean getUseRoster() {
        return useRoster;
    }

    /**
     * 设置是否使用服务器端的roster，默认为true
     */
    public void setUseRoster(boolean value) {
        this.useRoster = value;
    }

    /**
     * get needAcceptInvitationAlways value
     *
     * @return true if need
     */
    public boolean getAcceptInvitationAlways() {
        return acceptInvitationAlways;
    }

    /**
     * 设置是否对群组邀请自动接受，默认为true.
     */
    public void setAcceptInvitationAlways(boolean value) {
        this.acceptInvitationAlways = value;
    }

    protected boolean getAudioFileWithExt() {
        return audioFileWithExt;
    }

    /**
     * 设置语音文件是否带扩展名
     */
    public void setAudioFileWithExt(boolean audioFileWithExt) {
        this.audioFileWithExt = audioFileWithExt;
    }

    OnMessageNotifyListener onMessageNotifyListener;

    /**
     * 设置自定义的通知text
     */
    public void setNotifyText(OnMessageNotifyListener notifyTextListener) {
        onMessageNotifyListener = notifyTextListener;
    }

    OnNotificationClickListener onNotificationClickListener;

    /**
     * 设置notification点击事件监听
     */
    public void setOnNotificationClickListener(OnNotificationClickListener listener) {
        onNotificationClickListener = listener;
    }

    /**
     * 应用在后台时，收到消息弹出新消息通知
     *
     * @param showNotification 是否显示通知栏提示
     */
    public void setShowNotificationInBackgroud(boolean showNotification) {
        this.showNotification = showNotification;
    }

    /**
     * 是否显示新消息提示
     */
    public boolean isShowNotificationInBackgroud() {
        return showNotification;
    }

    /**
     * 设置收到新消息的提示音的Uri。
     *
     * @param uri 声音uri
     */
    public void setNotifyRingUri(Uri uri) {
        ringUri = uri;
    }

    /**
     * 获取通知栏新消息提示声音的uri
     */
    public Uri getNotifyRingUri() {
        return ringUri;
    }

    /**
     * 设置不接受群消息提醒的群组ID
     *
     * @param receiveNotNotifyGroupIds 设置群里面消息不提醒
     */
    public void setReceiveNotNoifyGroup(List<String> receiveNotNotifyGroupIds) {
        this.receiveNotNotifyGroupIds = receiveNotNotifyGroupIds;
    }

    /**
     * 用来获取不接受消息提醒的群组ID
     *
     * @return 不接受群消息提醒的组ID
     * @see #setReceiveNotNoifyGroup(List)
     */
    public List<String> getReceiveNoNotifyGroup() {
        return receiveNotNotifyGroupIds;
    }

}
