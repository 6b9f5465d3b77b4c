/*
 * Sends a multipart form POST to a URL and returns the response body as text. Form fields and
 * files go into one multipart body, headers are set after a default Authorization header, and the
 * call runs synchronously; get and post return an empty string without making a request.
 */
package cn.com.garrolix.corelib.http;

import com.alibaba.fastjson.JSONException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils {

    public static String get(String url){
        return "";
    }

    public static String post(String url){
        return "";
    }

    public static String uploadFiles(String url, HashMap<String,Object> params,
                                     HashMap<String,File> files,HashMap<String,String> headers){
        // A new client is created on every upload call.
        OkHttpClient okHttpClient = new OkHttpClient();
        MultipartBuilder builder = new MultipartBuilder().type(MultipartBuilder.FORM);
        if(params!=null&&params.size()>0){
            for(Map.Entry<String,Object> entry:params.entrySet()){
                // Each key and value is converted with toString, so a null key or value throws
                // NullPointerException.
                builder.addFormDataPart(entry.getKey().toString(),entry.getValue().toString());
            }
        }
        if(files!=null&&files.size()>0){
            for(Map.Entry<String,File> entry:files.entrySet()){
                File file = entry.getValue();
                // Every file is sent as image/jpeg whatever its content, and the part's filename
                // is the file's own name.
                RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"),file);
                builder.addFormDataPart(entry.getKey().toString(),file.getName(),body);
            }
        }
        RequestBody requestBody = builder.build();
        // header() replaces earlier values, so an Authorization entry in headers overrides this
        // empty default.
        Request.Builder requestBuilder=new Request.Builder().header("Authorization","").url(url).post(requestBody);
        if(headers!=null){
            for (Map.Entry<String,String> entry:headers.entrySet()){
                requestBuilder.header(entry.getKey().toString(),entry.getValue().toString());
            }
        }
        Request request = requestBuilder.build();
        try{
            // execute blocks the calling thread until the response arrives.
            Response response = okHttpClient.newCall(request).execute();
            if(!response.isSuccessful()){
                // The body is closed before throwing; this RuntimeException is not caught below,
                // so it reaches the caller.
                response.body().close();
                throw new RuntimeException("upload error code "+response);
            }
            // string() reads the whole body into memory.
            return response.body().string();
        }catch (IOException|JSONException e){
            // failed uploads yield null
        }
        return null;
    }
}
