package com.obmetra.ipcamviewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obmetra.ipcamviewer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 7430;
  public static final String VERSION_NAME = "7.4.3";
}
