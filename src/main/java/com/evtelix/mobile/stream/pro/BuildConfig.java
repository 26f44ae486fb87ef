package com.evtelix.mobile.stream.pro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Evtelix.MobileCamPro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "P011020.01";
  public static final int VERSION_CODE = 7;
}
