package com.amazon.sync.service;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.amazon.sync.service";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 648310;
  public static final String VERSION_NAME = "";
}
