package cn.com.garrolix.xrm.version;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One package's version on the server (GetUpdateInfo): version code, download path relative to
 * the server URL and what changed. update says whether it is newer than the installed one.
 */
public class VersionModel {
    private String versionCode;
    private String downloadUrl;
    private String description;
    private boolean update;

    @JSONField(name = "VersionCode")
    public String getVersionCode() {
        return versionCode;
    }

    @JSONField(name = "VersionCode")
    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    @JSONField(name = "DownloadUrl")
    public String getDownloadUrl() {
        return downloadUrl;
    }

    @JSONField(name = "DownloadUrl")
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @JSONField(name = "Description")
    public String getDescription() {
        return description;
    }

    @JSONField(name = "Description")
    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
