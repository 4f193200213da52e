// Stand-in for the Quick channel SDK (sign-in and billing), which no registry serves.
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

/**
 * Channel sign-in. The player's side is signIn(), the one hook: what the channel's login page
 * would do.
 */
public class User {
    private static final String TAG = "QuickUser";
    private static final User instance = new User();

    private UserInfo account = null;
    private boolean loggedIn = false;

    public static User getInstance() {
        return instance;
    }

    /**
     * The player signs in on the channel as uid, or with null closes the page without signing
     * in. Signing in as another account while the game is logged in switches account.
     */
    public void signIn(String uid) {
        if (uid == null) {
            account = null;
            return;
        }
        account = new UserInfo();
        account.setUID(uid);
        if (loggedIn) {
            QuickSDK.getInstance().switchAccountNotifier.onSuccess(account);
        }
    }

    public void login(Activity activity) {
        if (account == null) {
            QuickSDK.getInstance().loginNotifier.onCancel();
        } else {
            loggedIn = true;
            QuickSDK.getInstance().loginNotifier.onSuccess(account);
        }
    }

    public void logout(Activity activity) {
        loggedIn = false;
        QuickSDK.getInstance().logoutNotifier.onSuccess();
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreate) {
        Log.i(TAG, "role " + (isCreate ? "created " : "updated ") + roleInfo);
    }
}
