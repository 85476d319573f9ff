package com.bradavex.css;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bradavex.css";
  public static final String BUILD_TYPE = "release";
  public static final String PUSH_TRACKER_APP_SECRET = "YOUR_PUSH_TRACKER_APP_SECRET";
  public static final String PUSH_TRACKER_APP_KEY = "YOUR_PUSH_TRACKER_APP_KEY";
  public static final String PUSH_TRACKER_SENDER_ID = "YOUR_PUSH_TRACKER_SENDER_ID";
  public static final String VERSION_NAME = "1.8";
  public static final int VERSION_CODE = 101;
}
