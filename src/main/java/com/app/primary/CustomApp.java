/*
 * Keeps the running Application in a static field, set in onCreate before AppInitUtil.initAppStart
 * runs, so code reached during that start-up can already call getInstance.
 */
package com.app.primary;

import android.app.Application;
import android.content.Context;

import com.app.primary.util.AppInitUtil;

public class CustomApp extends Application {

    private static CustomApp instance;

    public Context appContext;

    public static CustomApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        AppInitUtil.initAppStart();
    }
}
