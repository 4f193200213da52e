/*
 * Static bridge between the Unity game and two Android account and payment layers. Calls from the
 * game go to QuickHelper or CalberexSdk, and their results return through
 * UnityPlayer.UnitySendMessage to the AndroidTool object. Login, logout and payment outcomes are
 * sent as small JSON strings or plain text, with payment results coded 1 for success, -1 for
 * failure and -2 for cancel. The shared quickHelper field is set only by initSDK, which must run
 * first. The player-info uploads parse a JSON string from the game and forward its fields.
 */
package com.calberex.shenling;

import android.app.Activity;
import android.util.Log;

import com.calberex.quick.LoginListener;
import com.calberex.quick.PayListener;
import com.calberex.quick.QuickHelper;
import com.calberex.sdk.CalberexSdk;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidTool {
    /**
     * Set once by initSDK and reused by every later call.
     */
    public static QuickHelper quickHelper = null;

    /**
     * Must run before login, pay and the upload methods, which use quickHelper without a null
     * check. The CalberexSdk setup repeats on every call, but the Quick helper is created only
     * once.
     */
    public static void initSDK(Activity activity) {
        CalberexSdk.init(activity);
        CalberexSdk.setPayModule(CalberexSdk.PayType.PAY_ALI, "YOUR_ALIPAY_APP_ID");
        CalberexSdk.setPayModule(CalberexSdk.PayType.PAY_WX, "YOUR_WEIXIN_APP_ID");
        CalberexSdk.addSplashImage();

        if (quickHelper == null) {
            quickHelper = new QuickHelper(activity);
            quickHelper.init("YOUR_QUICK_PRODUCT_CODE", "YOUR_QUICK_PRODUCT_KEY");
        }
    }

    public static void onEngineEnter() {
        CalberexSdk.removeSplashImage(0);
    }

    public static String getChannel() {
        String str = CalberexSdk.channel();
        Log.i("AndroidTool", "channel:" + str);
        return str;
    }

    public static void login() {
        // The same listener also handles logout, which Unity receives as onLogout with the text
        // success.
        quickHelper.login(new LoginListener() {
            @Override
            public void onSuccess(String username, String sessionId) {
                // Success sends the username and the session id, with the session id under the
                // passwd key, e.g. {"uname":"u1","passwd":"s9"}.
                String jsonStr = String.format("{\"uname\":\"%s\",\"passwd\":\"%s\"}", username, sessionId);
                UnityPlayer.UnitySendMessage("AndroidTool", "onLogin", jsonStr);
            }

            @Override
            public void onFail(String message) {
                Log.i("Test", "onLoginFail:" + message);
                // Failure sends an empty string instead of JSON.
                UnityPlayer.UnitySendMessage("AndroidTool", "onLogin", "");
            }

            @Override
            public void onLogout() {
                Log.i("Test", "onLogout");
                UnityPlayer.UnitySendMessage("AndroidTool", "onLogout", "success");
            }
        });
    }

    public static void pay(String orderId, int price) {
        // price arrives in the smallest unit and is passed to Quick in whole units, so 1999
        // becomes 19.99f.
        quickHelper.pay(price / 100.0f, orderId, new PayListener() {
            @Override
            public void onPaySuccess(String orderId) {
                Log.i("Test", "onPaySuccess:" + orderId);
                // Example for order A1: {"orderId":"A1","result":1}. The fail and cancel messages
                // use -1 and -2 in the same format.
                String jsonStr = String.format("{\"orderId\":\"%s\",\"result\":%d}", orderId, 1);
                UnityPlayer.UnitySendMessage("AndroidTool", "onPay", jsonStr);
            }

            @Override
            public void onPayFail(String orderId) {
                Log.i("Test", "onPayFail:" + orderId);
                String jsonStr = String.format("{\"orderId\":\"%s\",\"result\":%d}", orderId, -1);
                UnityPlayer.UnitySendMessage("AndroidTool", "onPay", jsonStr);
            }

            @Override
            public void onPayCancel(String orderId) {
                Log.i("Test", "onPayCancel:" + orderId);
                String jsonStr = String.format("{\"orderId\":\"%s\",\"result\":%d}", orderId, -2);
                UnityPlayer.UnitySendMessage("AndroidTool", "onPay", jsonStr);
            }
        });
    }

    public static void calberexPay(String orderId, int price) {
        // Sends the same result codes as pay(), but CalberexSdk receives the integer price
        // unchanged.
        CalberexSdk.pay(price, orderId, new com.calberex.sdk.pay.PayListener() {
            @Override
            public void onPaySuccess(String orderId) {
                String jsonStr = String.format("{\"orderId\":\"%s\",\"result\":%d}", orderId, 1);
                UnityPlayer.UnitySendMessage("AndroidTool", "onPay", jsonStr);
            }

            @Override
            public void onPayFail(String orderId) {
                String jsonStr = String.format("{\"orderId\":\"%s\",\"result\":%d}", orderId, -1);
                UnityPlayer.UnitySendMessage("AndroidTool", "onPay", jsonStr);
            }

            @Override
            public void onPayCancel(String orderId) {
                String jsonStr = String.format("{\"orderId\":\"%s\",\"result\":%d}", orderId, -2);
                UnityPlayer.UnitySendMessage("AndroidTool", "onPay", jsonStr);
            }
        });
    }

    /**
     * Expects a JSON object string. Any missing key is sent as an empty string. Text that is not
     * valid JSON only prints a stack trace, and nothing is uploaded.
     */
    public static void uploadPlayerInfoWhenCreate(String playerInfo) {
        try {
            JSONObject json = new JSONObject(playerInfo);
            // Role creation sends six fields, a subset of what the enter-game upload sends.
            quickHelper.createRole(
                    json.optString("serverId", ""),
                    json.optString("serverName", ""),
                    json.optString("roleId", ""),
                    json.optString("roleName", ""),
                    json.optString("professionId", ""),
                    json.optString("profession", "")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads ten fields. optString turns numeric JSON values such as roleLevel into text, so they
     * are forwarded as strings.
     */
    public static void uploadPlayerInfoWhenEnter(String playerInfo) {
        try {
            JSONObject json = new JSONObject(playerInfo);
            quickHelper.uploadPlayerInfo(
                    json.optString("serverId", ""),
                    json.optString("serverName", ""),
                    json.optString("roleId", ""),
                    json.optString("roleName", ""),
                    json.optString("roleLevel", ""),
                    json.optString("vip", ""),
                    json.optString("coins", ""),
                    json.optString("army", ""),
                    json.optString("professionId", ""),
                    json.optString("profession", "")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A level-up sends the same payload through the enter-game upload.
     */
    public static void uploadPlayerInfoWhenLevelUp(String playerInfo) {
        uploadPlayerInfoWhenEnter(playerInfo);
    }

    /**
     * Returns true once logout has been requested, not whether it succeeded.
     */
    public static boolean reLogin() {
        quickHelper.logout();
        return true;
    }

    /**
     * Likewise returns true once exit has been requested.
     */
    public static boolean exitGame() {
        quickHelper.exit();
        return true;
    }

}
