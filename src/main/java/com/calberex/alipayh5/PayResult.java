/*
 * Holds one payment's state: the order id, the listener and, once set, a result code and message.
 * It dispatches that code to the matching listener method.
 */
package com.calberex.alipayh5;

import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

public class PayResult {
    public static final String TAG = "PayResult";
    /**
     * resultCode starts at 0, equal to PAY_SUCCESS, so only hasResult tells whether a code was
     * ever set.
     */
    public static final int PAY_CANCEL = -2;
    public static final int PAY_FAIL = -1;
    public static final int PAY_SUCCESS = 0;

    private String orderId;
    private PayListener listener;
    private int resultCode;
    private String resultMsg;

    private boolean hasResult = false;

    public PayResult(String orderId, PayListener listener) {
        this.orderId = orderId;
        this.listener = listener;
    }

    /**
     * Only PAY_FAIL gets a message; other codes keep whatever resultMsg held before.
     */
    void setResult(int resultCode) {
        hasResult = true;
        this.resultCode = resultCode;
        if (resultCode == PAY_FAIL) {
            resultMsg = "支付信息获取失败";
        }
    }

    /**
     * Maps resultStatus: 9000 becomes success, 6001 becomes cancel, and anything else, including
     * 4000 or a missing key, becomes failure; memo becomes the message. A null map counts as a
     * failure.
     */
    void setResult(Map<String, String> resultMap) {
        hasResult = true;
        if (resultMap == null) {
            this.resultCode = PAY_FAIL;
            this.resultMsg = "No result from alipay app";
            return;
        }
        String resultInfo = resultMap.get("resultStatus");
        if (TextUtils.equals(resultInfo, "9000")) {
            resultCode = PAY_SUCCESS;
        } else if (TextUtils.equals(resultInfo, "6001")) {
            resultCode = PAY_CANCEL;
        } else if (TextUtils.equals(resultInfo, "4000")) {
            resultCode = PAY_FAIL;
        } else {
            resultCode = PAY_FAIL;
        }
        resultMsg = resultMap.get("memo");
    }

    public boolean hasResult() {
        return hasResult;
    }

    public String getOrderId() {
        return  orderId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void onTriggerListener() {
        Log.d(TAG, "Alipay pay result onTriggerListener()");

        // Codes other than the three constants call no listener method.
        switch (resultCode) {
            case PAY_SUCCESS:
                listener.onPaySuccess();
                break;
            case PAY_FAIL:
                listener.onPayFail();
                break;
            case PAY_CANCEL:
                listener.onPayCancel();
                break;
            default:
                break;
        }
    }
}
