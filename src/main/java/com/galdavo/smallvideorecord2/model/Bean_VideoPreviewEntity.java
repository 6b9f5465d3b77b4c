/*
 * Says which video to preview and how: a local id, a server id, whether the video is stored in the
 * cloud or on the device, and whether it plays automatically. Gson maps each field to a JSON key
 * with the same name.
 */
package com.galdavo.smallvideorecord2.model;

import com.google.gson.annotations.SerializedName;

public class Bean_VideoPreviewEntity {
    /*** * 0 拉取数据服务器，1 获取本地数据 */
    public static final String  TYPE_VIDEO_STORED_IN_CLOUD      = "0";
    public static final String  TYPE_VIDEO_STORED_IN_DEVICE     = "1";
    /*** * 0 用户手动点击播放 1 自动播放 */
    public static final String  PLAY_VIDEO_BY_USER              = "0";
    public static final String  PLAY_VIDEO_AUTOMATIC            = "1";

    @SerializedName(value = "localId")
    private String              localId;
    @SerializedName(value = "serviceId")
    private String              serviceId;
    /**
     * Pairs with TYPE_VIDEO_STORED_IN_CLOUD ("0") and TYPE_VIDEO_STORED_IN_DEVICE ("1"). It is a
     * string code, and the setter accepts any text.
     */
    @SerializedName(value = "type")
    private String              type;
    /**
     * Pairs with PLAY_VIDEO_BY_USER ("0") and PLAY_VIDEO_AUTOMATIC ("1"). It is a string flag
     * rather than a boolean.
     */
    @SerializedName(value = "isAutoPlay")
    private String              isAutoPlay;

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsAutoPlay() {
        return isAutoPlay;
    }

    public void setIsAutoPlay(String isAutoPlay) {
        this.isAutoPlay = isAutoPlay;
    }
}
