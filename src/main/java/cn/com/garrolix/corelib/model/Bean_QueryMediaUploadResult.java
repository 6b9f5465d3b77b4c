/*
 * Serializable holder for the data one file upload needs: the request URL, an Authorization value,
 * a list of header entries, single header values (the ms-prefixed ones, an amz date, content
 * length and type, date, host), the local file path and an error message. OssProvider names the
 * storage provider as one of the three string constants. Every member is a plain getter or setter
 * with no checks. Nothing here ties the provider to the fields that are set, so callers decide
 * which header values apply.
 */
package cn.com.garrolix.corelib.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Bean_QueryMediaUploadResult implements Serializable {
    /**
     * Values meant for OssProvider, per that field's comment; setOssProvider accepts any string,
     * so matching against these is left to callers.
     */
    public static final String OSS_PROVIDER_AWS="awss3";
    public static final String OSS_PROVIDER_HUAWEI="huaweiobs";
    public static final String OSS_PROVIDER_MICROSOFT="azureblob";

    /**
     * Kept as text, Content_Length included; nothing in this class parses or checks the format.
     */
    private String Content_Length;
    private String Content_Type;
    private String Date;
    private String x_ms_version;
    private String x_ms_date;
    private String x_ms_blob_type;
    private String x_ms_client_request_id;
    private String Host;
    /**
     * Filled in by callers when preparing the upload fails; null otherwise unless set.
     */
    private String ErrorMsg;
    //用于Aws
    private String x_amz_date;
    private String filePath;
    private String requestUrl;
    private String Authorization;
    //用于判断是用哪种方式上传文件 azureBlob awsS3 huawei
    private String OssProvider;

    /**
     * Null until setHeaders is called.
     */
    private ArrayList<HeadersEntity>  Headers;

    public ArrayList<HeadersEntity> getHeaders() {
        return Headers;
    }

    public void setHeaders(ArrayList<HeadersEntity> headers) {
        // Stores the caller's list reference, and getHeaders hands back that same reference, so
        // changes to the list on either side show through both.
        Headers = headers;
    }

    public String getX_amz_date() {
        return x_amz_date;
    }

    public void setX_amz_date(String x_amz_date) {
        this.x_amz_date = x_amz_date;
    }


    public String getErrorMsg() {
        return ErrorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        ErrorMsg = errorMsg;
    }

    public String getHost() {
        return Host;
    }

    public void setHost(String host) {
        Host = host;
    }

    public String getContent_Length() {
        return Content_Length;
    }

    public void setContent_Length(String content_Length) {
        Content_Length = content_Length;
    }

    public String getContent_Type() {
        return Content_Type;
    }

    public void setContent_Type(String content_Type) {
        Content_Type = content_Type;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getX_ms_version() {
        return x_ms_version;
    }

    public void setX_ms_version(String x_ms_version) {
        this.x_ms_version = x_ms_version;
    }

    public String getX_ms_date() {
        return x_ms_date;
    }

    public void setX_ms_date(String x_ms_date) {
        this.x_ms_date = x_ms_date;
    }

    public String getX_ms_blob_type() {
        return x_ms_blob_type;
    }

    public void setX_ms_blob_type(String x_ms_blob_type) {
        this.x_ms_blob_type = x_ms_blob_type;
    }

    public String getX_ms_client_request_id() {
        return x_ms_client_request_id;
    }

    public void setX_ms_client_request_id(String x_ms_client_request_id) {
        this.x_ms_client_request_id = x_ms_client_request_id;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getAuthorization() {
        return Authorization;
    }

    public void setAuthorization(String authorization) {
        Authorization = authorization;
    }

    public String getOssProvider() {
        return OssProvider;
    }

    public void setOssProvider(String ossProvider) {
        OssProvider = ossProvider;
    }


}
