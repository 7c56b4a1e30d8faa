package com.example.kostas.iqtaxi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "gr.iqs.iqtaxicyprus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iqtaxicyprus";
  public static final int VERSION_CODE = 413;
  public static final String VERSION_NAME = "4.13";
}
