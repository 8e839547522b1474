/*
 * Keeps one application-wide database helper, created in the constructor and replaced in onCreate
 * with one bound to the application context.
 */
package com.midator.lasermonitor;

import android.app.Application;

public class LaserApplication extends Application {
    WPConvHelper DBHelper;

    public LaserApplication() {
        DBHelper = new WPConvHelper(getBaseContext());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DBHelper = new WPConvHelper(getApplicationContext());
    }
}
