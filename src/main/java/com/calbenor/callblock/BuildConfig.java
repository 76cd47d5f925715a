package com.calbenor.callblock;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.calbenor.callblock";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.2.3-beta";
  public static final int VERSION_CODE = 5;
}
