/*
 * Callback through which the login flow hands back a user id and a channel tag.
 */
package com.calberex.sdk.login;

public interface LoginListener {
    void onSuccess(String channelId, String channel);

    void onFail(String errInfo);
}
