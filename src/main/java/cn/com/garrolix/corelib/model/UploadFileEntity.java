/*
 * Plain record of one pending upload: target URL, headers as a list and as a string, size, name,
 * path, content type, provider and local id. Equality uses fileName alone.
 */
package cn.com.garrolix.corelib.model;

import android.text.TextUtils;

import java.util.ArrayList;

public class UploadFileEntity {


    public String requestUrl;
    public ArrayList<HeadersEntity> headersEntities;
    public long contentLength;
    public String fileName;

    public String filePath;
    public String contentType;

    //用于判断是用哪种方式上传文件 azureBlob awsS3 huawei
    public String OssProvider;

    public String localId;
    public String Headers;

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof UploadFileEntity){
            UploadFileEntity entity=(UploadFileEntity)obj;
            // An argument with a null or empty fileName is never equal, even to itself; otherwise
            // only fileName is compared, so two uploads of the same name count as one.
            if(!TextUtils.isEmpty(entity.fileName)){
                return entity.fileName.equals(this.fileName);
            }
            return false;
        }
        return super.equals(obj);
    }
}
