/*
 * Maps the contact sync response: the server's sync time, read under the JSON key "SysnTime", and
 * the changed contacts under "Contacts". syncContacts upserts each contact and then stores the
 * time for the next request.
 */
package cn.com.garrolix.contact;

import com.alibaba.fastjson.annotation.JSONField;

public class ContactSyncModel {

    private String mSyncTime;
    private Contact[] mContacts;

    @JSONField(name="SysnTime")
    public String getSyncTime() {
        return this.mSyncTime;
    }

    @JSONField(name="SysnTime")
    public void setSyncTime(String syncTime) {
        this.mSyncTime = syncTime;
    }

    @JSONField(name="Contacts")
    public Contact[] getContacts() {
        return this.mContacts;
    }

    public void setContacts(Contact[] contacts) {
        this.mContacts = contacts;
    }
}
