/*
 * Holds two custom permission names as string constants in the nested permission class, for use
 * wherever code needs the permission string.
 */
package cn.com.garrolix.serviceone;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "cn.com.garrolix.serviceone.permission.JPUSH_MESSAGE";
        public static final String MIPUSH_RECEIVE = "cn.com.garrolix.serviceone.permission.MIPUSH_RECEIVE";
    }
}
