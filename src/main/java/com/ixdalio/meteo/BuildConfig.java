package com.ixdalio.meteo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdalio.rumeteo";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ruAapi19Google";
  public static final int VERSION_CODE = 955;
  public static final String VERSION_NAME = "3.12.2.19";
  // Fields from product flavor: ruAapi19Google
  public static final String FLAVOR_country = "ru";
  public static final String FLAVOR_aapi = "aapi19";
  public static final String FLAVOR_store = "google";
  public static final int STORE = 0;
}
