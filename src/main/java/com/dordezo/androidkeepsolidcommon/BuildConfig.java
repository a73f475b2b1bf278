package com.dordezo.androidkeepsolidcommon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.dordezo.androidkeepsolidcommon";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "vpn_dordezo";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.6";
}
