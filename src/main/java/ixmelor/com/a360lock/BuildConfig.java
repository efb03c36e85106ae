package ixmelor.com.a360lock;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ixmelor.com.a360lock";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.1.2";
  public static final String BT_NAME_PREFIX = "360LOCK-";
  public static final String RECENT_API_ENDPOINT = "https://app.padlock-vendor.example";
}
