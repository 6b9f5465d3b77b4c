/*
 * Has only getters, so nothing in this class sets the five fields; until something else fills
 * them, every getter returns null.
 */
package cn.com.garrolix.xrm.setting;

/**
 * The user's profile as the settings page shows it.
 */
public class ProfileModel {
    private String userCode;
    private String userName;
    private String businessUnitName;
    private String emailAddress;
    private String phone;

    public String getUserCode() {
        return userCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getBusinessUnitName() {
        return businessUnitName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getPhone() {
        return phone;
    }
}
