package com.prilavio.vpsxprint;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prilavio.vpsxprint.intune";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "intune";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.1.24.0";
}
