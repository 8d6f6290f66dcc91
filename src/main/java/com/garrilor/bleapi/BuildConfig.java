package com.garrilor.bleapi;

/**
 * Build configuration of the BLE API library.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.garrilor.bleapi";
    public static final String BUILD_TYPE = "debug";
}
