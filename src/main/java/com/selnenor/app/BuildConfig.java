package com.selnenor.app;

public final class BuildConfig {
  // Fields from the variant
  public static final String APPLICATION_ID = "com.selnenor.app";

  // Fields from build type: release
  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String VERSION_NAME = "3.1.8";
  public static final int VERSION_CODE = 318;
}
