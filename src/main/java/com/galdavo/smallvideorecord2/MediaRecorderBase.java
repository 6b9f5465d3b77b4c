package com.galdavo.smallvideorecord2;

/**
 * 小视频录制参数
 */
public final class MediaRecorderBase {

    /** Frame size of a recorded small video as the camera delivers it (landscape, 4:3). */
    public static final int SMALL_VIDEO_WIDTH = 480;
    public static final int SMALL_VIDEO_HEIGHT = 360;

    private MediaRecorderBase() {
    }
}
