/*
 * Records the application context in APPContext when the process starts, before any activity needs
 * it.
 */
package com.mivania.mingyuanwisdomspace;

import android.app.Application;

import com.zalrevio.core.APPContext;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        APPContext.init(this);
    }
}
