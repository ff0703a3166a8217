package com.aldazo.quemquersermilionario.lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.aldazo.quemquersermilionario.millonario.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "es";
  public static final int VERSION_CODE = 178;
  public static final String VERSION_NAME = "6.11.1";
}
