package com.prirovio.alquran;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prirovio.alquran.bangla";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "bangla";
  public static final int VERSION_CODE = 336;
  public static final String VERSION_NAME = "3.0.36";
}
