package cn.com.garrolix.xrm.user;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

/**
 * The rent codes looked up on this device and the server URL each one gave.
 */
@Table(name = "RentUserInfo")
public class RentUserInfo extends Model {

    @Column(name = "RentCode")
    private String rentCode;

    @Column(name = "RentUrl")
    private String rentUrl;

    /** The rent code that gave this server URL, or "" when none did. */
    public static String getRentCode(String url) {
        RentUserInfo info = new Select().from(RentUserInfo.class).where("RentUrl = ?", url).executeSingle();
        return info == null ? "" : info.rentCode;
    }

    /** Keeps the server URL of the rent code. */
    public static void updateRentUrl(String rentCode, String url) {
        RentUserInfo info = new Select().from(RentUserInfo.class).where("RentCode = ?", rentCode).executeSingle();
        if (info == null) {
            info = new RentUserInfo();
            info.rentCode = rentCode;
        }
        info.rentUrl = url;
        info.save();
    }
}
