/*
 * Splash screen on the QuickSDK splash base class, overriding its stop hook and background colour.
 */
package com.calberex.quick;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.quicksdk.QuickSdkSplashActivity;

/**
 * After the splash, opens this package's activity declaring action com.calberex.quick.MAIN, then
 * closes itself.
 */
public class SplashActivity extends QuickSdkSplashActivity
{
    private static final String TAG = "SplashActivity";

    @Override
    public void onSplashStop()
    {
        Log.i(TAG, "SplashActivity onSplashStop()");
        //splash页关闭后跳转至launcer配置为MAIN的activity
        Intent intent = new Intent("com.calberex.quick.MAIN");
        intent.addCategory("android.intent.category.DEFAULT");
        // setPackage limits resolution to this app, so another app's activity with the same action
        // can't be chosen.
        intent.setPackage(getPackageName());
        startActivity(intent);
        // Without finish, Back from the opened activity would return to the splash.
        finish();
    }

    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

}
