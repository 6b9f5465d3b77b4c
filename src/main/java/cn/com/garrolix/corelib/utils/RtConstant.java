/*
 * Holds fixed product and department names as public string constants.
 */
package cn.com.garrolix.corelib.utils;

public class RtConstant {
    /**
     * 系统模块名称
     */
    public static  final String PRODUCT = "serviceone";

    /**
     * 系统部门名称
     */
    public static  final String DEPARTMENT = "cbs";
}
