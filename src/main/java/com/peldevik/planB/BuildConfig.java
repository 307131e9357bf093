package com.peldevik.planB;

public final class BuildConfig {

  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.ksa.timeLock";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 5000305;

  public static final String VERSION_NAME = "5.3.5";
  // Field from build type: release
  public static final String API_HOST = "online";
}
