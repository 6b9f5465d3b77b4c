/*
 * Defines the locally stored contact record as an ActiveAndroid model, mapping each field to a
 * column of the "ContactModel" table. Records belong to a signed-in user through BelongUserId, so
 * one database can hold contacts for several users. Synchronisation code fills these records from
 * server data. The two static queries read them back scoped to one user: one returns the whole
 * sorted list, the other a single contact.
 */
package cn.com.garrolix.contact;

import cn.com.garrolix.corelib.utils.StringUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

/**
 * ActiveAndroid's own row key is the "_id" column, so the server's contact identifier lives
 * separately in the "Id" column and is not the database primary key.
 */
@Table(id="_id", name="ContactModel")
public class Contact extends Model implements Cloneable{
    @Column(name="Id")
    private String Id;

    /**
     * The sync code stores this value with backslashes replaced by "+" and lowercased, and code
     * lookups normalise their input the same way, so the two match.
     */
    @Column(name="Code")
    private String Code;

    @Column(name="Name")
    private String Name;

    @Column(name="Position")
    private String Position;

    @Column(name="BusinessName")
    private String BusinessName;

    @Column(name="Telephone")
    private String Telephone;

    /**
     * Raw image bytes; a null or empty array makes the list show the default avatar.
     */
    @Column(name="Avatar")
    private byte[] Avatar;

    @Column(name="PinYin")
    private String PinYin;

    @Column(name="IsDisabled")
    private boolean IsDisabled;

    @Column(name = "IsUpdate")
    private boolean IsUpdate;

    @Column(name="EmailAddress")
    private String EmailAddress;

    @Column(name="BelongUserId")
    private String BelongUserId;

    /**
     * Holds the uppercased first letter of PinYin as set during sync, for example "Z" for "zhang
     * san", and drives the list's section headers.
     */
    @Column(name="GroupName")
    private String GroupName;

    @Override
    protected Object clone() throws CloneNotSupportedException{
        return super.clone();
    }

    public String getContactId() {
        return this.Id;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public String getCode() {
        return this.Code;
    }

    public void setCode(String code) {
        this.Code = code;
    }

    public String getName() {
        return this.Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getPosition() {
        return this.Position;
    }

    public void setPosition(String position) {
        this.Position = position;
    }

    public String getBusinessName() {
        return this.BusinessName;
    }

    public void setBusinessName(String businessName) {
        this.BusinessName = businessName;
    }

    public String getTelephone() {
        return this.Telephone;
    }

    public void setTelephone(String telephone) {
        this.Telephone = telephone;
    }

    public byte[] getAvatar() {
        return this.Avatar;
    }

    public void setAvatar(byte[] data) {
        this.Avatar = data;
    }

    public String getPinYin() {
        return this.PinYin;
    }

    public void setPinYin(String pinYin) {
        this.PinYin = pinYin;
    }

    public String getEmailAddress() {
        return this.EmailAddress;
    }

    public void setEmailAddress(String email) {
        this.EmailAddress = email;
    }

    public boolean isDisabled() {
        return this.IsDisabled;
    }

    public void setIsDisabled(boolean value) {
        this.IsDisabled = value;
    }

    public String getBelongUserId() {
        return this.BelongUserId;
    }

    public void setBelongUserId(String userId) {
        this.BelongUserId = userId;
    }

    public String getGroupName() {
        return this.GroupName;
    }

    public void setGroupName(String name) {
        this.GroupName = name;
    }

    public boolean isUpdate() {
        return this.IsUpdate;
    }

    public void setUpdate(boolean value) {
        this.IsUpdate = value;
    }

    // 获取所有联系人
    public static List<Contact> loadAll(String currentUserId) {
        // Without a user id there is no owner to scope the query to, so an empty list is returned
        // rather than querying.
        if (StringUtils.isNullOrEmpty(currentUserId)) {
            return new ArrayList<Contact>();
        }

        // Excludes the user's own record (Id equal to the user id) and sorts by PinYin, so rows
        // with the same group letter sit next to each other.
        List<Contact> contacts = new Select()
                .from(Contact.class)
                .where("BelongUserId=? and Id<>?", currentUserId, currentUserId)
                .orderBy("PinYin").execute();

        return contacts == null ? new ArrayList<Contact>() : contacts;
    }

    public static Contact getContactById(String currentUserId, String contactId) {
        // Matches on both owner and id, so a contact with the same Id stored for another user is
        // never returned.
        return new Select().from(Contact.class)
                .where("BelongUserId=?", currentUserId)
                .and("Id=?", contactId).executeSingle();
    }
}
