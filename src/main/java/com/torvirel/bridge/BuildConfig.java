package com.torvirel.bridge;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.torvirel.bridge";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_BASE_URL = "https://api.app.example";
  public static final String LOGIN_URL = "https://app.example/login";
  public static final String WEB_BASE_URL = "https://app.example";
}
