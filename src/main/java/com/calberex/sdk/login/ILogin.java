/*
 * Entry points that send login or registration parameters as string key-value maps.
 */
package com.calberex.sdk.login;

import java.util.HashMap;

public interface ILogin {
    void login(HashMap<String, String> params);

    void register(HashMap<String, String> params);
}
