// Stand-in for the Quick channel SDK (sign-in and billing), which no registry serves.
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

/**
 * Billing. Every order stays unpaid, unless a test's own call to answerNextPay says how the
 * player answers the next one.
 */
public class Payment {
    private static final String TAG = "QuickPayment";
    public static final int UNPAID = 0;
    public static final int PAID = 1;
    public static final int CANCELLED = 2;

    private static final Payment instance = new Payment();
    private int nextAnswer = UNPAID;
    private int sdkOrders = 0;

    public static Payment getInstance() {
        return instance;
    }

    public void answerNextPay(int answer) {
        nextAnswer = answer;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo roleInfo) {
        Log.i(TAG, "pay " + orderInfo + " for " + roleInfo);
        int answer = nextAnswer;
        nextAnswer = UNPAID;
        switch (answer) {
            case PAID:
                sdkOrders++;
                QuickSDK.getInstance().payNotifier.onSuccess("quick" + sdkOrders,
                        orderInfo.getCpOrderID(), orderInfo.getExtrasParams());
                break;
            case CANCELLED:
                QuickSDK.getInstance().payNotifier.onCancel(orderInfo.getCpOrderID());
                break;
            default:
                QuickSDK.getInstance().payNotifier.onFailed(orderInfo.getCpOrderID(), "Unpaid.", "");
                break;
        }
    }
}
