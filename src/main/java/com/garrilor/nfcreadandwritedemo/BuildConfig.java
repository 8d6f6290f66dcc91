package com.garrilor.nfcreadandwritedemo;

/**
 * Build configuration of the app.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.garrilor.nfcreadandwritedemo";
    public static final String BUILD_TYPE = "debug";
}
