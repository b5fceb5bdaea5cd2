package ru.rustore.sdk.pushclient;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "ru.rustore.sdk.pushclient";

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String TRACER_LIB_TOKEN = "YOUR_TRACER_APP_TOKEN";

  public static final String SDK_VERSION = "6.5.1";

  public static final String SDK_NAME = "ru.rustore.sdk:pushclient";

  public static final String LIBRARY_VERSION_NAME = "client_sdk/6.5.1";
}
