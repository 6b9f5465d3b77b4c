/*
 * Holds one test: whether a string is null or has no characters.
 */
package cn.com.garrolix.corelib.utils;

/**
 * 字符串工具方法类
 */
public final class StringUtils {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
