/*
 * Builds and removes meeting notifications from JPush custom messages. assembleCustomMessage fills
 * a CustomMessage field by field. buildMeetingNotification posts it on a channel on Android O and
 * later, or as a plain notification before that. The notification is posted under
 * messageId.hashCode(), not the notificationId argument. removeMeetingNotification cancels by the
 * id it is given, so it must receive that hash to clear the notification.
 */
package com.galdavo.smallvideorecord2.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import cn.com.garrolix.corelib.utils.JsonUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.NotificationUtils;
import cn.jpush.android.api.CustomMessage;

public enum Utils_Meeting {
    INSTANCE;

    private final String    TAG         = getClass().getSimpleName();

    public static final class Constant {        // 会议常量
        // 消息
        public static final String NOTIFICATION_MEETING_INITIALIZE_MESSAGE_ID= "-1";
        public static final String NOTIFICATION_MEETING_INITIALIZE_MESSAGE_CONTENT_TYPE = "-1";
        // 通知栏
        public static final String NOTIFICATION_MEETING_CHANNEL_GROUP_ID = "cn.com.garrolix.xrm.serviceone.notification.group.meeting";
        public static final String NOTIFICATION_MEETING_CHANNEL_CHANNEL_ID = "cn.com.garrolix.xrm.serviceone.notification.channel.meeting";
    }

    /*** 组装极光推送自定义的消息 */
    public CustomMessage assembleCustomMessage(
            String messageId, String extra, String message,
            String contentType, String title, String senderId, String appId) {
        CustomMessage customMessage = new CustomMessage();
        customMessage.messageId = messageId;
        customMessage.extra = extra;
        customMessage.message = message;
        customMessage.contentType = contentType;
        customMessage.title = title;
        customMessage.senderId = senderId;
        customMessage.appId = appId;
        return customMessage;
    }

    /**
     * customMessage.messageId must be non-null. Its hashCode is both the notification id and the
     * PendingIntent request code.
     */
    public void buildMeetingNotification(Context context, CustomMessage customMessage, Intent intent, int notificationId) {
        Log.d(TAG, "[buildMeetingNotification] " +
                "\ncustomMessage = " + JsonUtils.toJSONString(customMessage));

        // 发送通知
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // NotificationUtils receives the group and channel ids together with their localized
            // names, and its builder already holds the title, text and launcher icon.
            NotificationUtils androidChannelNotification = new NotificationUtils(context, notificationId, Constant.NOTIFICATION_MEETING_CHANNEL_GROUP_ID, context.getString(R.string.string_meeting_notification_group_name), Constant.NOTIFICATION_MEETING_CHANNEL_CHANNEL_ID, context.getString(R.string.string_meeting_notification_channel_name), true);
            builder = androidChannelNotification.getAndroidChannelNotification(customMessage.title, customMessage.message, R.drawable.ic_launcher);
            builder.setChannelId(Constant.NOTIFICATION_MEETING_CHANNEL_CHANNEL_ID);
        }
        else {
            // Before O there are no channels, so the title, icon, text and timestamp go directly
            // on the builder.
            builder = new Notification.Builder(context);
            builder.setContentTitle(customMessage.title)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText(customMessage.message)
                    .setWhen(System.currentTimeMillis());
        }
        builder.setAutoCancel(true);
        // This clears the builder's own sound. On O and later the channel's sound setting decides
        // instead.
        builder.setSound(null);
        if (intent != null) {
            // One PendingIntent per message, updated with the newest extras; immutable, as Android
            // 12 and later require a mutability flag.
            builder.setContentIntent(PendingIntent.getActivity(context, customMessage.messageId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // A later message with the same messageId replaces this notification rather than adding a
        // second one.
        NotificationManagerCompat.from(context).notify(customMessage.messageId.hashCode(), builder.build());
    }

    /*** 移除会议提醒通知（挂断/接听/拒绝等） */
    public void removeMeetingNotification(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }
}
