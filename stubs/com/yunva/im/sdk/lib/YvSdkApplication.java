// Stand-in for the Yunva voice chat SDK's Application, which no registry serves.
package com.yunva.im.sdk.lib;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

/**
 * A plain Application that logs its lifecycle under "YvSdkApplication".
 */
public class YvSdkApplication extends Application {
    private static final String TAG = "YvSdkApplication";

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
