package cn.com.garrolix.corelib.model;

import java.io.Serializable;

/**
 * Watermark text size in dp and opacity from 0 to 1; 0 or less means the default.
 */
public class WaterMarkStyle implements Serializable {
    public float FontSize;
    public float Alpha;
}
