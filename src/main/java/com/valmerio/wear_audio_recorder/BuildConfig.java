package com.valmerio.wear_audio_recorder;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valmerio.wear_audio_recorder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wear_rec";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "3.4";
}
