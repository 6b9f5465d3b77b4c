/*
 * Holds the image text sent on upload; fastjson maps the field to the JSON key "Avatar" through
 * the annotated getter and setter.
 */
package cn.com.garrolix.xrm.setting;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The avatar upload's body: the image as base64.
 */
public class AvatarModel {
    private String base64Content;

    @JSONField(name = "Avatar")
    public String getBase64Content() {
        return base64Content;
    }

    @JSONField(name = "Avatar")
    public void setBase64Content(String base64Content) {
        this.base64Content = base64Content;
    }
}
