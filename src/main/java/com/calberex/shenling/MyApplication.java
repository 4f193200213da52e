/*
 * Application class that extends the Quick SDK application and forwards its create,
 * attach-base-context and configuration-change events to a list of proxies. The list holds one
 * YvProxyApplication, which runs the YvSdkApplication versions of those same three events. This
 * lets both SDKs' application setup run from a single Application. For each event, the superclass
 * version runs first, then each proxy in list order.
 */
package com.calberex.shenling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;

import com.quicksdk.QuickSdkApplication;
import com.yunva.im.sdk.lib.YvSdkApplication;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends QuickSdkApplication {
    List<IApplicationListener> listeners = new ArrayList<MyApplication.IApplicationListener>();

    public MyApplication() {
        // Filled in the constructor because the system calls attachBaseContext before onCreate,
        // and both loops need the proxy to be present.
        listeners.add(new YvProxyApplication());
    }

    @SuppressLint("Registered")
    public class YvProxyApplication extends YvSdkApplication implements IApplicationListener {

        @Override
        public void onProxyCreate() {
            super.onCreate();
        }

        @Override
        public void onProxyAttachBaseContext(Context base) {
            super.attachBaseContext(base);
        }

        @Override
        public void onProxyConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        for (IApplicationListener listener : listeners) {
            listener.onProxyCreate();
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        for (IApplicationListener listener : listeners) {
            listener.onProxyAttachBaseContext(base);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IApplicationListener listener : listeners) {
            listener.onProxyConfigurationChanged(newConfig);
        }
    }

    public interface IApplicationListener {
        void onProxyCreate();

        void onProxyAttachBaseContext(Context base);

        void onProxyConfigurationChanged(Configuration newConfig);
    }
}
