package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * The user's video call screen settings from the server (TRTCVideoScreen); no field is read here.
 */
public class VideoCallEntity implements Serializable {
}
