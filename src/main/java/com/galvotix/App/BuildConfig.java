package com.galvotix.App;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galvotix.App";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 162906;
  public static final String VERSION_NAME = "5.98";
}
