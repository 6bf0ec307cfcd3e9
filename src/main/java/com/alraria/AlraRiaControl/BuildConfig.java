package com.alraria.AlraRiaControl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alraria.AlraRiaControl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "alraRia";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.6.170929a";
}
