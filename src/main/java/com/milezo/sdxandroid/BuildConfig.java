package com.milezo.sdxandroid;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.milezo.sdxmobile.lamborghini";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "lamborghiniTablet";
  public static final int VERSION_CODE = 200;
  public static final String VERSION_NAME = "v2.0";
  public static final String REPORT_API_BASE_URL = "https://api.reports.example";
  public static final String FLAVOR_brand = "lamborghini";
  public static final String FLAVOR_device = "tablet";
  public static final String OPENAI_MODEL = "gpt-4.1";
}
