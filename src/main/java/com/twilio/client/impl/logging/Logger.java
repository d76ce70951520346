/*
 * Maps d, e and v onto Log's debug, error and verbose calls, all under one tag. getLogger builds a
 * new instance on every call and caches nothing.
 */
package com.twilio.client.impl.logging;

import android.util.Log;

/**
 * Writes to android.util.Log under the simple name of the class it was made for.
 */
public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public void d(String msg) {
        Log.d(tag, msg);
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }

    public void v(String msg) {
        Log.v(tag, msg);
    }
}
