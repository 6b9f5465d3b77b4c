package cn.com.garrolix.corelib.utils;

/**
 * 字符串工具方法类
 */
public final class StringUtils {

    /**
     * Null, empty or blank text counts as empty.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }
}
