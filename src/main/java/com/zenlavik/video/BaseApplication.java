/*
 * Stores the application context in a static field during onCreate for getAppContext to return;
 * before onCreate runs, getAppContext returns null.
 */
package com.zenlavik.video;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no context of its own.
 */
public class BaseApplication extends Application {
    private static Context appContext;

    /** The application context, set in onCreate. */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
