/*
 * An ActiveAndroid table of users who logged in, holding password, remember flag, avatar, login
 * time and a log-off flag. The static save merges by user code: it loads the existing row and
 * copies every column into it, so saving through it keeps a single row per code.
 * getLastLoginSystemUser reads the row with the newest LoginTime.
 */
package cn.com.garrolix.xrm.user;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

/**
 * A user who logged in on this device: one row per user code, the latest login first.
 */
@Table(name = "SystemUser")
public class SystemUserModel extends Model {

    @Column(name = "SystemUserId")
    private String systemUserId;

    @Column(name = "SystemUserCode")
    private String systemUserCode;

    @Column(name = "Password")
    private String password;

    @Column(name = "RememberPassword")
    private boolean rememberPassword;

    @Column(name = "Avatar")
    private String avatar;

    @Column(name = "LoginTime")
    private Date loginTime;

    @Column(name = "LogOff")
    private int logOff;

    /** The user who logged in last, or null when nobody has. */
    public static SystemUserModel getLastLoginSystemUser() {
        // SQLite puts NULL LoginTime rows last in DESC order, so such a row is picked only when no
        // row has a time.
        return new Select().from(SystemUserModel.class).orderBy("LoginTime DESC").executeSingle();
    }

    /** The stored user with this user code, or null. */
    public static SystemUserModel loadFromDbByUserCode(String userCode) {
        // If several rows share the code, executeSingle returns just one of them.
        return new Select().from(SystemUserModel.class).where("SystemUserCode = ?", userCode).executeSingle();
    }

    /** Stores the user, replacing the row of the same user code. */
    public static void save(SystemUserModel user) {
        SystemUserModel stored = loadFromDbByUserCode(user.getSystemUserCode());
        // With no stored row, the passed object itself is saved, which inserts it as a new row.
        if (stored == null) {
            stored = user;
        }
        // When a row exists, copying every column onto it keeps that row's database id, so save
        // updates it instead of inserting another; the passed object stays unsaved.
        stored.systemUserId = user.systemUserId;
        stored.systemUserCode = user.systemUserCode;
        stored.password = user.password;
        stored.rememberPassword = user.rememberPassword;
        stored.avatar = user.avatar;
        stored.loginTime = user.loginTime;
        stored.logOff = user.logOff;
        stored.save();
    }

    public String getSystemUserId() {
        return systemUserId;
    }

    public void setSystemUserId(String systemUserId) {
        this.systemUserId = systemUserId;
    }

    public String getSystemUserCode() {
        return systemUserCode;
    }

    public void setSystemUserCode(String systemUserCode) {
        this.systemUserCode = systemUserCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public void setLogOff(int logOff) {
        this.logOff = logOff;
    }
}
