/*
 * Holds a navigation request's origin and destination coordinates, a coordinate type and a travel
 * mode. It is a Gson bean, and each field maps to a JSON key with the same name.
 */
package com.galdavo.smallvideorecord2.model;

import com.google.gson.annotations.SerializedName;

public class Bean_NavigationEntity {

    /**
     * The coordinates are boxed Double rather than double, so a key missing from the JSON leaves
     * the field null instead of 0.0. Readers must allow for null.
     */
    @SerializedName("originlat")
    private Double originlat;
    @SerializedName("originlng")
    private Double originlng;
    @SerializedName("deslat")
    private Double deslat;
    @SerializedName("deslng")
    private Double deslng;
    /**
     * Both strings are kept exactly as the JSON gives them. Nothing here checks which values are
     * accepted.
     */
    @SerializedName("coordType")
    private String coordType;
    @SerializedName("mode")
    private String mode;

    public Double getOriginlat() {
        return originlat;
    }

    public void setOriginlat(Double originlat) {
        this.originlat = originlat;
    }

    public Double getOriginlng() {
        return originlng;
    }

    public void setOriginlng(Double originlng) {
        this.originlng = originlng;
    }

    public Double getDeslat() {
        return deslat;
    }

    public void setDeslat(Double deslat) {
        this.deslat = deslat;
    }

    public Double getDeslng() {
        return deslng;
    }

    public void setDeslng(Double deslng) {
        this.deslng = deslng;
    }

    public String getCoordType() {
        return coordType;
    }

    public void setCoordType(String coordType) {
        this.coordType = coordType;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }
}
