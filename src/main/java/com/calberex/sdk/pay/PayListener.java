/*
 * Callback for the end of a PayData payment; each method receives the order id.
 */
package com.calberex.sdk.pay;

public interface PayListener {
    void onPaySuccess(String orderId);

    void onPayFail(String orderId);

    void onPayCancel(String orderId);
}
