package com.selvelor.esoftlink.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selvelor.esoftlink.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodFrance";
  public static final String FLAVOR_environment = "prod";
  public static final String FLAVOR_market = "france";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "1.25.2-RC1";
  public static final String API_SCHEME = "https";
  public static final String API_HOST = "api.example";
  public static final int API_PORT = 443;
  public static final boolean HAS_ACCESS_DESAGREGATION = true;
  public static final boolean STORE_VERSION = true;
  public static final boolean HAS_REGISTRATION_FORM = false;
}
