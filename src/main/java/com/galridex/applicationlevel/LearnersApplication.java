/*
 * Creates the ApplicationLevel instance in onCreate, which runs before any activity, so every
 * screen can call getInstance.
 */
package com.galridex.applicationlevel;

import android.app.Application;

/** The app's Application: sets up {@link ApplicationLevel} before any screen starts. */
public class LearnersApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ApplicationLevel.init(this);
    }
}
