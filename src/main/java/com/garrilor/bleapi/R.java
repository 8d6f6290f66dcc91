package com.garrilor.bleapi;

/**
 * Empty R class of the library.
 */
public final class R {

    private R() {
        // Prevent instantiation
    }
}
