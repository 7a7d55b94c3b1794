package fr.talrira.apps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.talrira.apps.id30";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eureetloir";
  public static final int VERSION_CODE = 201910103;
  public static final String VERSION_NAME = "8.0-201910103";
}
