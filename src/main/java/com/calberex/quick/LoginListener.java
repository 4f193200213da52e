/*
 * Callbacks through which login success, login failure and logout reach the game.
 */
package com.calberex.quick;

public interface LoginListener
{
    void onSuccess(String id, String partner);
    void onFail(String reason);
    void onLogout();
}
