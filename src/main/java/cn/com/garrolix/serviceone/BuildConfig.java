package cn.com.garrolix.serviceone;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.com.garrolix.serviceone";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 413;
  public static final String VERSION_NAME = "3.30.0.2024051501";
}
