/*
 * Uploads a cover image and, when asked, a recorded video, and reports results through
 * OnMediaUploadListener. It also pulls a thumbnail frame from a local video. uploadFile runs in
 * this order: upload the image, then upload the temp-directory file named mediaId plus ".mp4" with
 * upload2Cloud, then record the uploaded media to get its URL. Each failure stops the chain and
 * reports to onError.
 */
package com.galdavo.smallvideorecord2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import cn.com.garrolix.corelib.model.Bean_QueryMediaUploadResult;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.UploadUtils;
import cn.com.garrolix.xrm.app.Environment;
import cn.com.garrolix.xrm.attachment.AttachmentManager;

import java.io.File;
import java.io.IOException;

/**
 * 媒体相关上传工具类
 */
public enum  Utils_MediaUpload {
    INSTANCE;

    private final String               TAG          = getClass().getSimpleName();

    /**
     * 常量参数
     */
    public static class Constant {
        /**
         * Set once in the constructor, so every Constant instance holds the same values. Selected
         * videos run from 2 to 20, and taken videos from 0 to 15.
         */
        private final int CONFIG_VIDEO_SELECTED_DURATION_MAX;
        private final int CONFIG_VIDEO_SELECTED_DURATION_MIN;
        private final int CONFIG_VIDEO_TAKEN_DURATION_MAX;
        private final int CONFIG_VIDEO_TAKEN_DURATION_MIN;

        public Constant() {
            CONFIG_VIDEO_SELECTED_DURATION_MAX = 20;
            CONFIG_VIDEO_SELECTED_DURATION_MIN = 2;
            CONFIG_VIDEO_TAKEN_DURATION_MAX = 15;
            CONFIG_VIDEO_TAKEN_DURATION_MIN = 0;
        }
    }

    /*** 图片，视频上传监听器 */
    public interface OnMediaUploadListener {
        /**
         * Called for an image-only success. The two-argument overload carries both URLs when a
         * video was also uploaded. onError gets either the server's raw string or an exception
         * message, which may be null.
         */
        void onUploaded(String imageUrl);
        void onUploaded(String imageUrl, String videoUrl);
        void onError(String message);
    }

    /***
     * 获取本地视频的缩略图
     */
    public Bitmap getVideoThumb(String localVideo) {
        // setDataSource throws on an unreadable path. getFrameAtTime with no time picks a frame of
        // its own choosing and may return null. The retriever is released either way.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        try {
            media.setDataSource(localVideo);
            return media.getFrameAtTime();
        } finally {
            try {
                media.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void handleVideoFile() {
    }

    public void compressVideo() {
    }

    public void compressImage(){
    }

    public void previewVideo() {
    }

    /***
     * 上传视频/图片
     * @param context
     * @param mediaUploadBean 上传数据的Bean类
     */
    public void uploadFile(Context context, Bean_QueryMediaUploadResult mediaUploadBean,
                           String moduleType, String refType, String refId,
                           String uid, String mediaId, boolean isContainsVideo,
                           OnMediaUploadListener listener) {
        Log.e(TAG, "[uploadFile] \nmoduleType = " + moduleType
                + "\nobjectTypeName = " + refType
                + "\nobjectId = " + refId
                + "\nlocalImageId = " + uid
                + "\nlocalVideoId = " + mediaId
                + "\nisVideo" + isContainsVideo);

        try {
            // step1 上传封面图片至服务器 并获得封面图片的公网图片地址
            String imageUrl = AttachmentManager.getInstance(context).uploadImage(refId, uid, true);

            // With or without video, an empty result or one containing "error" counts as failure,
            // and that raw string becomes the error message.
            if (TextUtils.isEmpty(imageUrl) || imageUrl.contains("error")) {
                listener.onError(imageUrl);
                return;
            }
            // Without a video, success needs only the image URL. mediaUploadBean and mediaId are
            // not read on this path.
            if (!isContainsVideo) {
                listener.onUploaded(imageUrl);
            }
            else {
                // step2 上传视频至服务器 并获得视频的公网视频地址
                File file = new File(Environment.getTempDirectory(context), mediaId + ".mp4");
                int statusCode = UploadUtils.upload2Cloud(mediaUploadBean, file);
                Log.d(TAG, "Upload file ResponseCode:" + statusCode);
                // Only status 200 counts as success. Any other code, other 2xx codes included,
                // goes to onError with the code in the message.
                if (200 == statusCode) {
                    // step3 提交数据记录
                    String url = AttachmentManager.getInstance(context).recordUploadedMedia(moduleType, file.getName(), refId, refType, mediaUploadBean.getFilePath(), FileUtils.calculateFileSize(file));
                    // The record call's result gets the same empty-or-"error" check as the image
                    // URL. If it passes, it becomes the video URL handed to onUploaded.
                    if (TextUtils.isEmpty(url) || url.contains("error")) {
                        listener.onError(url);
                        return;
                    }
                    listener.onUploaded(imageUrl, url);
                }
                else {
                    listener.onError("failed to upload video uploaded, response=" + statusCode);
                    return;
                }
            }
        } catch (Exception ex) {
            // Any exception from the steps lands here and goes to onError, including one thrown
            // inside a listener callback. Its message may be null.
            ex.printStackTrace();
            listener.onError(ex.getMessage());
        }
    }
}
