package com.fenbero.moneyreader;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.fenbero.moneyreader";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0";
  public static final String CONTRIBUTION_URL = "https://contribution-service.example";
}
