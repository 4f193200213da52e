// Stand-in for the Quick channel SDK (sign-in and billing), which no registry serves.
package com.quicksdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

/**
 * A plain Application that logs its lifecycle under "QuickSdkApplication".
 */
public class QuickSdkApplication extends Application {
    private static final String TAG = "QuickSdkApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Log.i(TAG, "attachBaseContext");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "onConfigurationChanged");
    }
}
