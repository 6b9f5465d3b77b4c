/*
 * Wraps two JSON libraries. The org.json methods return untyped JSONObject or JSONArray trees, and
 * the fastjson overloads bind text to typed objects or serialize objects back to text. The isJSON
 * checks only test what org.json accepts.
 */
package cn.com.garrolix.corelib.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 集中提供 json 解析与序列化相关的常用方法
 */
public class JsonUtils {

    /**
     * json【字符串转换成对象】
     * @return
     */
    public static JSONObject parseObject(String text) {
        // Null or empty text returns null instead of throwing. Other malformed text is rethrown
        // unchecked with the parser's message.
        if(StringUtils.isNullOrEmpty(text))
            return null;

        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new RuntimeException("json parse error:" + e.getMessage());
        }
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }

    public static <T> T parseObject(String text, TypeReference<T> type) {
        return JSON.parseObject(text, type);
    }

    /**
     * json【判断字符串是否为 json 字符串】 结果为真 代表传入的字符串可以直接 调用本类中的 parseObject 方法转换。且不会抛异常
     *
     * @param s
     * @return
     */
    public static boolean isJSONObject(String s) {
        // Any exception from the constructor means false. Empty text is therefore false here, even
        // though parseObject returns null for it without throwing.
        try {
            new JSONObject(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * json【字符串转换数组】
     * @return JSONArray
     */
    public static JSONArray parseArray(String text) {
        // Same contract as the object form: null for null or empty text, and an unchecked
        // exception for malformed text.
        if(StringUtils.isNullOrEmpty(text))
            return null;

        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw new RuntimeException("json parse error:" + e.getMessage());
        }
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        return JSON.parseArray(text, clazz);
    }

    /**
     * json【判断字符串是否为 json 数组 字符串】 结果为真 代表传入的字符串可以直接 调用本类中的 parseArray 方法转换。且不会抛异常
     * @param text
     * @return
     */
    public static boolean isJSONArray(String text){
        // Stays false whenever the constructor throws, because the catch block is empty.
        boolean rel = false;
        try {
            new JSONArray(text);
            rel = true;
        }catch (Exception e){
        }
        return rel;
    }

    /**
     * json【object转换成字符串】
     */
    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }
}
