/*
 * Maps one page of the avatar sync response: the sync time to resume from under "SyncTime", the
 * avatars in this page under "Avatars", and "Completed" to say whether more pages follow. The sync
 * loop stores the time after each page and keeps requesting until Completed is true.
 */
package cn.com.garrolix.contact;

import com.alibaba.fastjson.annotation.JSONField;

public class ContactAvatarSyncModel {

    private String mSyncTime;
    private ContactAvatarModel[] mAvatars;
    private boolean mCompleted;

    @JSONField(name="SyncTime")
    public void setSyncTime(String syncTime) {
        this.mSyncTime = syncTime;
    }

    @JSONField(name="SyncTime")
    public String getSyncTime() {
        return this.mSyncTime;
    }

    @JSONField(name="Avatars")
    public void setAvatars(ContactAvatarModel[] avatars) {
        this.mAvatars = avatars;
    }

    @JSONField(name="Avatars")
    public ContactAvatarModel[] getAvatars() {
        return this.mAvatars;
    }

    /**
     * Defaults to false when absent, which keeps the caller's paging loop going.
     */
    @JSONField(name="Completed")
    public void setCompleted(boolean completed) {
        this.mCompleted = completed;
    }

    @JSONField(name="Completed")
    public boolean getCompleted() {
        return this.mCompleted;
    }
}
