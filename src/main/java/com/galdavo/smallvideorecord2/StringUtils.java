package com.galdavo.smallvideorecord2;

/**
 * 字符串工具方法类
 */
public final class StringUtils {

    /** Null or no characters at all. */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private StringUtils() {
    }
}
