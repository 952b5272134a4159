package com.vallevik.billscanner;

/**
 * Compile-time constants for the pilot build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.vallevik.billscanner";
    public static final String BUILD_TYPE = "pilot";
    public static final String VERSION_NAME = "0.2.7";
    public static final int VERSION_CODE = 7;
    public static final String GIT_SHA = "5082017";
    /** Updater endpoint. */
    public static final String UPDATE_URL = "https://updates.example/app/version.json";
    public static final boolean UPDATER = true;
}
