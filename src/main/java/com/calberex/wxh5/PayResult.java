/*
 * Holds the outcome of one payment order and dispatches it to a PayListener. A result code is set
 * either directly or from a raw status map. onTriggerListener later maps the stored code onto one
 * listener method.
 */
package com.calberex.wxh5;

import android.util.Log;

import java.util.Map;

public class PayResult {
    public static final String TAG = "PayResult";

	public static final int PAY_SUCCESS = 0;
	public static final int PAY_FAIL    = -1;
	public static final int PAY_CANCEL  = -2;
	
	/**
	 * Becomes true on the first setResult call and is never reset; resultCode starts at 0, which
	 * equals PAY_SUCCESS.
	 */
	private boolean hasResult = false;
	private String orderId;
	private int resultCode;
	private String resultMsg;
	private PayListener listener;
	
	public PayResult(String orderId, PayListener listener) {
		this.orderId   = orderId;
		this.listener = listener;
	}
	
	/**
	 * Only PAY_FAIL sets a message; any other code leaves resultMsg as it was.
	 */
	void setResult(int resultCode) {
		hasResult = true;
		this.resultCode = resultCode;
				
		if (resultCode == PAY_FAIL) {
			this.resultMsg = "支付信息获取失败";
		}
	}
	
	void setResult(Map<String, String> rawResult) {
		hasResult = true;
		if (rawResult == null) {
			this.resultCode = PAY_FAIL;
			this.resultMsg = "No result from alipay app";
			return;
		}

        // "9000" maps to PAY_SUCCESS and "6001" to PAY_CANCEL; every other status, including
        // "4000" and a missing key, maps to PAY_FAIL.
        String resultStatus = rawResult.get("resultStatus");
        if ("9000".equals(resultStatus)) {
            this.resultCode = PAY_SUCCESS;
        } else if ("6001".equals(resultStatus)) {
            this.resultCode = PAY_CANCEL;
        } else if ("4000".equals(resultStatus)) {
            this.resultCode = PAY_FAIL;
        } else {
        	this.resultCode = PAY_FAIL;
        }
        
        // The memo is stored as is, so resultMsg is null when the map has no memo.
        String memo = rawResult.get("memo");
		this.resultMsg = memo;
	}
	
	public boolean hasResult() {
		return hasResult;
	}
	
	public String getOrderId() {
		return orderId;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	
	public String getResultMsg() {
		return resultMsg;
	}
	
	public void onTriggerListener() {
		Log.d(TAG, "Weixin pay result onTriggerListener()");

		// A code outside the three constants calls no listener method.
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
		}
	}
}
