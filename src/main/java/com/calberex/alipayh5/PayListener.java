/*
 * Callbacks reporting a payment's success, failure or cancellation.
 */
package com.calberex.alipayh5;

public interface PayListener {
	public void onPaySuccess();
	public void onPayFail();
	public void onPayCancel();
}
