package com.galridex.applicationlevel;

import android.app.Application;

public class ApplicationLevel extends Application {
    private static ApplicationLevel instance;

    public static ApplicationLevel getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
