/*
 * Carries one contact's avatar as read from JSON: the contact id under "Id" and the image text
 * under "Avatar", which the sync code Base64-decodes and an empty value clears.
 */
package cn.com.garrolix.contact;

import com.alibaba.fastjson.annotation.JSONField;

public class ContactAvatarModel {

    public String mId;
    public String mAvatar;


    @JSONField(name="Id")
    public void setId(String id) {
        this.mId = id;
    }

    @JSONField(name="Id")
    public String getId() {
        return mId;
    }

    @JSONField(name="Avatar")
    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    @JSONField(name="Avatar")
    public String getAvatar() {
        return mAvatar;
    }
}
