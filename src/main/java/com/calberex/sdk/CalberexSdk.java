package com.calberex.sdk;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.calberex.sdk.pay.PayData;
import com.calberex.sdk.pay.PayListener;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static entry of the studio SDK for one Activity: pay channels, the splash image, the channel
 * name, the pay dialog and toasts. View work is posted to the UI thread, so any thread may call.
 */
public class CalberexSdk {
    private static final String TAG = "CalberexSdk";

    public enum PayType {
        PAY_ALI("支付宝"),
        PAY_WX("微信");

        private final String value;

        PayType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static PayType curPayType = null;
    /**
     * Channel to app id, in the order setPayModule configured them; the pay list shows that order.
     */
    public static Map<PayType, String> payListConfig = new LinkedHashMap<PayType, String>();

    private static Activity mActivity = null;
    private static Handler mHandler = null;
    private static ImageView splashView = null;

    public static void init(Activity activity) {
        mActivity = activity;
        mHandler = new Handler(activity.getMainLooper());
    }

    /**
     * The first channel configured becomes the current one.
     */
    public static void setPayModule(PayType type, String appId) {
        payListConfig.put(type, appId);
        if (curPayType == null) {
            curPayType = type;
        }
    }

    public static void addSplashImage() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One splash per activity, however often initSDK runs.
                if (splashView != null && splashView.getContext() == mActivity) {
                    return;
                }
                splashView = new ImageView(mActivity);
                splashView.setImageResource(R.drawable.calberex_splash);
                splashView.setScaleType(ImageView.ScaleType.FIT_XY);
                mActivity.addContentView(splashView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public static void removeSplashImage(int delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (splashView != null) {
                    ((ViewGroup) splashView.getParent()).removeView(splashView);
                    splashView = null;
                }
            }
        }, delayMillis);
    }

    /**
     * The channel name from the manifest's meta-data "channel", or "" when there is none.
     */
    public static String channel() {
        try {
            ApplicationInfo info = mActivity.getPackageManager().getApplicationInfo(
                    mActivity.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getString("channel", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No meta-data.", e);
        }
        return "";
    }

    public static void pay(final int price, final String orderId, final PayListener listener) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PayData(mActivity, price, orderId, listener).showMainUI();
            }
        });
    }

    public static void toast(final String msg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
