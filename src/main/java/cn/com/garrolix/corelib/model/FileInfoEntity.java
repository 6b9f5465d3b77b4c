/*
 * Serializable description of a file as fastjson reads and writes it. The JSONField names map
 * lower-camel JSON keys onto the capitalized fields, and unannotated fields keep fastjson's
 * default naming. FirstFrameInfo can nest a second entity. equals compares by LocalId only.
 */
package cn.com.garrolix.corelib.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class FileInfoEntity implements Serializable {
    @JSONField(name = "fileName")
    public String FileName;
    public String FileRealName;
    @JSONField(name = "filePath")
    public String FilePath;
    @JSONField(name = "contentLength")
    public long FileSize;
    @JSONField(name = "contentType")
    public String MimeType;

    @JSONField(name = "LocalId")
    public String LocalId;
    public String ServerId;

    public boolean HasFirstFrame;
    public FileInfoEntity FirstFrameInfo;

    public String CloudFilePath;
    public String Suffix;
    public long AudioDuration;

    public String ErrorMsg;
    public int Status;


    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FileInfoEntity){
            FileInfoEntity entity=(FileInfoEntity)obj;
            // Equal only when the argument's LocalId is non-empty and matches this one; a null or
            // empty LocalId never matches, not even against the same instance.
            if(!TextUtils.isEmpty(entity.LocalId)){
                return entity.LocalId.equals(this.LocalId);
            }
            return false;
        }
        // For any other type, including null, Object.equals compares identity, which is false
        // here.
        return super.equals(obj);
    }
}
