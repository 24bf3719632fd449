package com.brivivel.android.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean IS_STUDIO = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.brivivel.kuuniversitycareerfair";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "builderAppProduction";
  public static final String FLAVOR_appType = "builderApp";
  public static final String FLAVOR_endpoint = "production";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.4.2";
  public static final String SERVER_URL = "https://api.eventapp.example/v4/";
  @Deprecated
  public static final String PACKAGE_NAME = "com.brivivel.kuuniversitycareerfair";
}
