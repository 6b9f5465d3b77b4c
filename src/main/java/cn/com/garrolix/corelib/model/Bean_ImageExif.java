package cn.com.garrolix.corelib.model;

/**
 * What a photo's watermark shows, assembled from its EXIF (Utils_Image.getAssembledExif): the
 * shooting time, its date, time of day and weekday, the GPS position in decimal degrees, the
 * EXIF orientation, the app and the user. The address parts come from a location lookup,
 * and are empty until it fills them.
 */
public class Bean_ImageExif {
    private long timeStamp;
    private String date;
    private String time;
    private String dayOfWeek;
    private float originalLatitude;
    private float originalLongitude;
    private int orientation;
    private String productName;
    private String userName;
    private String address = "";
    private String provinceName = "";
    private String cityName = "";
    private String districtName = "";

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public float getOriginalLatitude() {
        return originalLatitude;
    }

    public void setOriginalLatitude(float originalLatitude) {
        this.originalLatitude = originalLatitude;
    }

    public float getOriginalLongitude() {
        return originalLongitude;
    }

    public void setOriginalLongitude(float originalLongitude) {
        this.originalLongitude = originalLongitude;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAddress() {
        return address;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getDistrictName() {
        return districtName;
    }
}
