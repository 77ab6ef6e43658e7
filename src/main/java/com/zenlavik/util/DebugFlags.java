/*
 * Gates Android debug logging behind one static switch that log checks on every call; it is off
 * until set.
 */
package com.zenlavik.util;

import android.util.Log;

/**
 * Switch for debug logging.
 */
public class DebugFlags {
    public static boolean enabled;

    /** Writes msg to the debug log only when enabled. */
    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
