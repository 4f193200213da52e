/*
 * Receives the final outcome of a payment; PayResult.onTriggerListener picks which method runs.
 */
package com.calberex.wxh5;

public interface PayListener {
	void onPaySuccess();
	void onPayFail();
	void onPayCancel();
}
