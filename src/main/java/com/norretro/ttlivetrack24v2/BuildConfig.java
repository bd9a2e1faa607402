package com.norretro.ttlivetrack24v2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean ISDEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.norretro.ttlivetrack24v2";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_TYPE = "FREE";
  public static final boolean SMS = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 352;
  public static final String VERSION_NAME = "3.52";
}
