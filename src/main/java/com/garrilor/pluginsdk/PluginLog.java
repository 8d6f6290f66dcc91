/*
 * Sends SDK log messages to android.util.Log under one tag; only debug output is gated, by the
 * volatile verbose flag, which defaults to on and is read on every call.
 */
package com.garrilor.pluginsdk;

import android.util.Log;

/**
 * SDK 内部日志门面，统一使用 {@link #TAG}。
 */
final class PluginLog {

    static final String TAG = "PluginSDK";

    /** debug 日志的总开关。 */
    static volatile boolean verbose = true;

    private PluginLog() {}

    static void i(String msg) { Log.i(TAG, msg); }

    static void d(String msg) { if (verbose) Log.d(TAG, msg); }

    static void w(String msg) { Log.w(TAG, msg); }

    static void e(String msg) { Log.e(TAG, msg); }

    static void e(String msg, Throwable t) { Log.e(TAG, msg, t); }
}
