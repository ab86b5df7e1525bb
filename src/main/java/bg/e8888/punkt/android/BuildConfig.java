package bg.e8888.punkt.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "bg.e8888.punkt.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.0.2";
  public static final String IRIS_API_URL = "https://developer.irispay.bg/";
  public static final String IRIS_USER_HASH = "IRIS_USER_HASH_PLACEHOLDER";
  public static final String IRIS_PAYBYCLICK_URL = "https://paybyclick.irispay.bg/";
  public static final String SERVER_URL = "https://app-server.example/";
}
