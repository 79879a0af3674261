/*
 * Starts the Cordova host and loads its launch page once the base activity has finished setting
 * up.
 */
package com.mivania.mingyuanwisdomspace;

import android.os.Bundle;

import com.zalrevio.core.activity.DaemonActivity;

public class MainActivity extends DaemonActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
