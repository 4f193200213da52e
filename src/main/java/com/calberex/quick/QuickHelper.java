/*
 * Wraps the QuickSDK for one Activity: it forwards that Activity's lifecycle to Sdk, registers SDK
 * notifiers in init, and turns their results into calls on the game's LoginListener and
 * PayListener. A caller constructs it with the Activity, calls init, then login, and later
 * createRole or uploadPlayerInfo, pay, logout and exit. The listeners passed to login and pay are
 * kept in fields and replaced by each later call, and the notifiers read those fields when results
 * arrive. A single GameRoleInfo is filled by createRole and uploadPlayerInfo and is the role data
 * pay sends with each order.
 */
package com.calberex.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

public class QuickHelper {
    private static final String LOGIN_VERIFY_URL = "https://www.game.example/login_verify/login_verify_yijie.php";
    private static final String TAG = "QuickHelper";
    /**
     * What code for toast messages; the handler built in the constructor acts only on this value
     * and ignores any other.
     */
    private static final int MSG_TOAST = 1;

    /**
     * Set by login and read by the login, logout and switch-account notifiers when each result
     * arrives; while it is null those results are dropped.
     */
    private LoginListener loginListener = null;
    /**
     * Set by each pay call and read when a pay result arrives, so a later pay replaces the target
     * for results of earlier orders.
     */
    private PayListener payListener = null;
    private Activity mActivity = null;
    private Handler mHandler = null;
    /**
     * Shared role record: createRole and uploadPlayerInfo overwrite its fields in place and pay
     * passes it to Payment, so an order carries whatever role was last reported; until then it
     * holds a fresh GameRoleInfo's defaults.
     */
    private GameRoleInfo roleInfo = new GameRoleInfo();

    /**
     * Ties the helper to one Activity: only its lifecycle events go to Sdk, and every dialog,
     * toast and SDK call uses it.
     */
    public QuickHelper(Activity activity)
    {
        mActivity = activity;
        // Bound to the main looper, so messages sent from any thread are handled on the UI thread,
        // where the Toast is shown.
        mHandler = new Handler(mActivity.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case MSG_TOAST:
                    Toast.makeText(mActivity, (String)msg.obj, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        };

        // Registered on the Application, so events for every Activity arrive here. The identity
        // checks forward only mActivity's events, up to its destruction, which unregisters it.
        mActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                if (activity == mActivity) {
                    Sdk.getInstance().onCreate(mActivity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (activity == mActivity){
                    Sdk.getInstance().onStart(mActivity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == mActivity) {
                    Sdk.getInstance().onResume(mActivity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == mActivity) {
                    Sdk.getInstance().onPause(mActivity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (activity == mActivity) {
                    Sdk.getInstance().onStop(mActivity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == mActivity) {
                    Sdk.getInstance().onDestroy(mActivity);
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * Posts the text to mHandler instead of showing a Toast here, so it can be called from SDK
     * callback threads; the toast appears once the main thread reaches the message.
     */
    private void toastMsg(String msg)
    {
        Message message = mHandler.obtainMessage(MSG_TOAST);
        message.obj = msg;
        message.sendToTarget();
    }

    /**
     * Registers every SDK notifier and then initializes the SDK with the product code and key;
     * login, logout, pay and exit results reach this class only through the notifiers set here.
     */
    public void init(String productCode, String productKey)
    {
        QuickSDK quickSDK = QuickSDK.getInstance();
        //设置SDK初始化回调
        quickSDK.setInitNotifier(new InitNotifier()
        {
            @Override
            public void onSuccess()
            {
            }

            @Override
            public void onFailed(String message, String trace)
            {
                // On init failure a toast is queued and a dialog is built on the UI thread whose
                // only button finishes mActivity and ends the process.
                toastMsg("游戏相关组件初始化失败");

                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        new AlertDialog.Builder(mActivity)
                                .setTitle("错误")
                                .setMessage("游戏相关组件初始化失败，请重新进入游戏！")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        mActivity.finish();
                                        // finish alone closes only this Activity; System.exit(0)
                                        // ends the whole process, so a relaunch starts from a new
                                        // process.
                                        System.exit(0);
                                    }
                                }).show();
                    }
                });
            }
        });
        //设置登录回调
        quickSDK.setLoginNotifier(new LoginNotifier()
                                  {
                                      @Override
                                      public void onSuccess(UserInfo userInfo)
                                      {
                                          onLogin(userInfo);
                                      }

                                      @Override
                                      public void onCancel()
                                      {
                                          // Cancel and failure both map to onFail and differ only
                                          // in the reason string "cancel" or "fail"; the SDK
                                          // message and trace are not passed on.
                                          if (loginListener != null)
                                          {
                                              loginListener.onFail("cancel");
                                          }
                                      }

                                      @Override
                                      public void onFailed(String message, String trace)
                                      {
                                          if (loginListener != null)
                                          {
                                              loginListener.onFail("fail");
                                          }
                                      }
                                  }
        );
        //设置登出回调
        quickSDK.setLogoutNotifier(new LogoutNotifier()
                                   {
                                       @Override
                                       public void onSuccess()
                                       {
                                           if (loginListener != null)
                                           {
                                               loginListener.onLogout();
                                           }
                                       }

                                       // A failed logout is not reported, so the game keeps its
                                       // logged-in state.
                                       @Override
                                       public void onFailed(String message, String trace)
                                       {
                                       }
                                   }
        );
        //SDK切换账号回调
        quickSDK.setSwitchAccountNotifier(new SwitchAccountNotifier()
                                          {
                                              @Override
                                              public void onSuccess(UserInfo userInfo)
                                              {
                                                  // An account switch is reported through onLogin as a
                                                  // new login success with the new account's id, with
                                                  // no onLogout call before it.
                                                  onLogin(userInfo);
                                              }

                                              @Override
                                              public void onCancel()
                                              {
                                              }

                                              @Override
                                              public void onFailed(String message, String trace)
                                              {
                                              }
                                          }
        );
        //充值结果回调
        quickSDK.setPayNotifier(new PayNotifier()
                                {
                                    @Override
                                    public void onSuccess(final String sdkOrderID, final String cpOrderID, String extrasParams)
                                    {
                                        Log.d(TAG, "Pay success, and delay to call back to game.");
                                        // Success is delayed 3000 ms on the main-thread handler,
                                        // so onPaySuccess runs on the UI thread three seconds
                                        // later; payListener is read only when the runnable runs,
                                        // so if pay is called again within that window the new
                                        // listener receives this order's success.
                                        mHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                payListener.onPaySuccess(cpOrderID);
                                            }
                                        }, 3000);
                                    }

                                    @Override
                                    public void onCancel(String cpOrderId)
                                    {
                                        // Unlike success, cancel and failure are forwarded at once
                                        // on whichever thread the notifier uses, passing only the
                                        // game's order id.
                                        payListener.onPayCancel(cpOrderId);
                                    }

                                    @Override
                                    public void onFailed(String cpOrderId, String message, String trace)
                                    {
                                        payListener.onPayFail(cpOrderId);
                                    }
                                }
        );


        //设置退出回调
        quickSDK.setExitNotifier(new ExitNotifier()
                                 {
                                     @Override
                                     public void onSuccess()
                                     {
                                         // Exit confirmed by the SDK finishes mActivity and ends
                                         // the process; a failed exit is ignored and the game
                                         // keeps running.
                                         mActivity.finish();
                                         System.exit(0);
                                     }

                                     @Override
                                     public void onFailed(String message, String trace)
                                     {
                                     }
                                 }
        );
        // Every notifier is set above before Sdk.init, so callbacks raised once init starts
        // already have handlers; onCreate is then called directly because the lifecycle callback
        // reports mActivity's creation only if it happens after the constructor registered it.
        Sdk.getInstance().init(mActivity, productCode, productKey);
        Sdk.getInstance().onCreate(mActivity);
    }

    /**
     * Builds the game's account id by joining the channel type and the SDK UID, and the partner as
     * "quick" plus the channel type: for channel type 12 and UID "9001" the game gets id "129001"
     * and partner "quick12".
     */
    private void onLogin(UserInfo info)
    {
        if (loginListener != null)
        {
            loginListener.onSuccess(Extend.getInstance().getChannelType() + info.getUID(), "quick" + Extend.getInstance().getChannelType());
        }
    }

    /**
     * Stores the listener before starting login so results go to it; User.login is always invoked
     * on mActivity's main thread, and a call from another thread is posted with runOnUiThread and
     * returns before login starts.
     */
    public void login(LoginListener listener)
    {
        loginListener = listener;
        if (mActivity.getMainLooper().getThread() != Thread.currentThread())
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    User.getInstance().login(mActivity);
                }
            });
        }
        else
        {
            User.getInstance().login(mActivity);
        }
    }

    /**
     * Records a new role: its creation time, in whole seconds since the epoch, is saved under
     * "ct_" plus roleID for uploadPlayerInfo to reuse, and the role is sent with level 1, zero
     * balance, VIP and power, and empty party data. The final true marks creation, where
     * uploadPlayerInfo passes false.
     */
    public void createRole(String serverID, String serverName, String roleID, String roleName, String professionId, String profession)
    {
        long createTime = System.currentTimeMillis() / 1000;
        SharedPreferences roleInfoPref = mActivity.getSharedPreferences("roleInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = roleInfoPref.edit();
        editor.putLong("ct_" + roleID, createTime);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following uploadPlayerInfo already reads this time.
        editor.apply();

        roleInfo.setServerID(serverID);
        roleInfo.setServerName(serverName);
        roleInfo.setGameRoleID(roleID);
        roleInfo.setGameRoleName(roleName);
        roleInfo.setGameUserLevel("1");
        roleInfo.setGameBalance("0");
        roleInfo.setVipLevel("0");
        roleInfo.setPartyId("");
        roleInfo.setPartyName("");
        roleInfo.setRoleCreateTime(String.valueOf(createTime));
        roleInfo.setProfessionId(professionId);
        roleInfo.setProfession(profession);
        // Gender comes from the last decimal digit of professionId: "20" leaves remainder 0 and
        // picks the first string, while "21" or "-3" leave a nonzero remainder and pick the
        // second. A non-numeric professionId makes parseInt throw NumberFormatException before the
        // SDK is called.
        if (Integer.parseInt(professionId)%10 == 0)
        {
            roleInfo.setGameRoleGender("\u7537");
        }
        else
        {
            roleInfo.setGameRoleGender("\u5973");
        }
        roleInfo.setGameRolePower("0");
        roleInfo.setPartyRoleId("");
        roleInfo.setPartyRoleName("");
        roleInfo.setFriendlist("\u65E0");
        User.getInstance().setGameRoleInfo(mActivity, roleInfo, true);
    }

    /**
     * Reports a role's current state by overwriting every field of the shared roleInfo; party id,
     * party role id and role power are always sent as "1", whatever the arguments.
     */
    public void uploadPlayerInfo(String serverID, String serverName, String roleID, String roleName, String roleLevel, String vipLevel, String silver, String unionName, String professionId, String profession)
    {
        SharedPreferences roleInfoPref = mActivity.getSharedPreferences("roleInfo", Context.MODE_PRIVATE);
        long createTime = roleInfoPref.getLong("ct_" + roleID, 0L);
        // 0 is the default for a missing key, so a role not recorded by createRole in this app's
        // preferences gets its first upload time as creation time, and later uploads reuse the
        // stored value.
        if (createTime == 0L)
        {
            createTime = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = roleInfoPref.edit();
            editor.putLong("ct_" + roleID, createTime);
            editor.apply();
        }

        roleInfo.setServerID(serverID);
        roleInfo.setServerName(serverName);
        roleInfo.setGameRoleID(roleID);
        roleInfo.setGameRoleName(roleName);
        roleInfo.setGameUserLevel(roleLevel);
        roleInfo.setGameBalance(silver);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setPartyId("1");
        roleInfo.setPartyName(unionName);
        roleInfo.setRoleCreateTime(String.valueOf(createTime));
        roleInfo.setProfessionId(professionId);
        roleInfo.setProfession(profession);
        // Same last-digit gender rule, and same parseInt exception, as in createRole.
        if (Integer.parseInt(professionId)%10 == 0)
        {
            roleInfo.setGameRoleGender("\u7537");
        }
        else
        {
            roleInfo.setGameRoleGender("\u5973");
        }
        roleInfo.setGameRolePower("1");
        roleInfo.setPartyRoleId("1");
        roleInfo.setPartyRoleName("");
        roleInfo.setFriendlist("\u65E0");
        User.getInstance().setGameRoleInfo(mActivity, roleInfo, false);
    }

    /**
     * Replaces payListener, builds a one-item order and hands it to Payment with the shared
     * roleInfo, so the order carries the role last set by createRole or uploadPlayerInfo.
     */
    public void pay(float price, String cpOrderId, PayListener listener)
    {
        payListener = listener;
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setCpOrderID(cpOrderId);
        // Goods id is the price truncated to an int, so 6.99 gives "6" and 0.5 gives "0", while
        // setAmount keeps the full float.
        orderInfo.setGoodsID(String.valueOf((int) price));
        orderInfo.setGoodsName("\u6E38\u620F\u5145\u503C");
        orderInfo.setCount(1);
        orderInfo.setAmount(price);
        orderInfo.setExtrasParams("");

        Payment.getInstance().pay(mActivity, orderInfo, roleInfo);
    }

    /**
     * The result arrives through the LogoutNotifier set in init, which calls onLogout on the login
     * listener.
     */
    public void logout()
    {
        User.getInstance().logout(mActivity);
    }

    public void exit()
    {
        // Needs the UI thread because it may build a dialog: if the SDK shows its own exit dialog,
        // Sdk.exit is called directly; otherwise this confirmation calls it only from the positive
        // button, and the negative button just dismisses.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (QuickSDK.getInstance().isShowExitDialog()) {
                    Sdk.getInstance().exit(mActivity);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("退出").setMessage("是否退出游戏?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Sdk.getInstance().exit(mActivity);
                        }
                    }).setNegativeButton("取消", null).show();
                }
            }
        };

        // Off the main thread the task is posted and exit returns at once; on it the task runs
        // before exit returns.
        if (mActivity.getMainLooper().getThread() != Thread.currentThread())
        {
            mActivity.runOnUiThread(task);
        }
        else
        {
            task.run();
        }
    }
}
