package com.ellavex.app;

public final class BuildConfig {
  public static final String VERSION_NAME = "0.9.4";
  public static final int    VERSION_CODE = 13;

  public static final String APPLICATION_ID = "com.ellavex.app";
  public static final String BUILD_TYPE     = "release";

  public static final boolean DEBUG = false;
}
