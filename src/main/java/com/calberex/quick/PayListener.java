/*
 * Callbacks reporting a payment's outcome, each keyed by the game's own order id.
 */
package com.calberex.quick;

public interface PayListener
{
    void onPaySuccess(String orderID);
    void onPayFail(String orderID);
    void onPayCancel(String orderID);
}
