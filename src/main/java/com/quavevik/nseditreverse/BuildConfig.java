package com.quavevik.nseditreverse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavevik.nseditreverse";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.4.2.26R";
  public static final boolean LOG_D = false;
  public static final boolean LOG_I = true;
  public static final String admob_template_key = "ADMOB_TEMPLATE_AD_UNIT_ID";
  public static final String admob_whole_key = "ADMOB_WHOLE_AD_UNIT_ID";
  public static final long BUILD_DATE = 1631585905417L;
}
