package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * The user's watermark settings from the server. The fields keep the wire names.
 */
public class WaterMarkEntity implements Serializable {
    public WaterMarkStyle WaterMarkStyle;
    public boolean IsNeedDateTime;
    public boolean IsNeedUser;
    public boolean IsNeedAddress;
    public String WaterMarkText;
}
