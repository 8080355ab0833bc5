package com.elnoro.mocashowcase;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.elnoro.mocashowcase.retail.hadar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hadarMall";
  public static final int VERSION_CODE = 2021;
  public static final String VERSION_NAME = "2.0.2-hadar";
}
