package fr.talrira.apps.testapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "fr.talrira.apps.id30";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "eureetloir";
    public static final int VERSION_CODE = 201503112;
    public static final String VERSION_NAME = "6.0-201503112";
}
