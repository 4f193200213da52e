/*
 * Tests AndroidTool, the static bridge the Unity game calls into the quicksdk layer. setUp builds
 * a fresh game activity, runs initSDK and calls signIn(null), so no account is signed in. Results
 * are read from Robolectric's logs by tag: QuickSdkApplication and YvSdkApplication for the
 * application proxies, QuickSdk for lifecycle forwarding, QuickPayment and QuickUser for payments
 * and role reports, and Unity's tag for what the game receives.
 */
package com.calberex.shenling;

import static com.calberex.GameRunner.logs;
import static com.calberex.GameRunner.startGame;
import static com.calberex.GameRunner.unityMessages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import com.calberex.quick.QuickHelper;
import com.calberex.quick.SplashActivity;
import com.quicksdk.Payment;
import com.quicksdk.QuickSdkSplashActivity;
import com.quicksdk.User;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolTest {
    /**
     * Left without its closing brace so each report can append its own fields.
     */
    private static final String ROLE = "{\"serverId\":\"s1\",\"serverName\":\"一区\",\"roleId\":\"77\","
            + "\"roleName\":\"云\",\"professionId\":\"20\",\"profession\":\"剑客\"";

    private Activity game;

    @Before
    public void setUp() {
        game = startGame();
        AndroidTool.initSDK(game);
        User.getInstance().signIn(null);
    }

    @Test
    public void launchRunsApplicationProxiesAndOpensGame() {
        // A configuration change is sent so the log shows all three callbacks, each forwarded to
        // both proxies in the same order.
        RuntimeEnvironment.getApplication().onConfigurationChanged(new Configuration());
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("QuickSdkApplication") || item.tag.equals("YvSdkApplication")) {
                calls.add(item.tag + " " + item.msg);
            }
        }
        assertEquals(Arrays.asList("QuickSdkApplication attachBaseContext", "YvSdkApplication attachBaseContext",
                "QuickSdkApplication onCreate", "YvSdkApplication onCreate",
                "QuickSdkApplication onConfigurationChanged", "YvSdkApplication onConfigurationChanged"), calls);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing starts before the splash delay passes. Then the splash starts the MAIN action,
        // which resolves to UnityPlayerActivity, and finishes.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QuickSdkSplashActivity.SPLASH_MILLIS));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.calberex.quick.MAIN", next.getAction());
        assertEquals(UnityPlayerActivity.class.getName(),
                splash.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void initSdkForwardsOnlyItsActivityLifecycle() {
        // Cleared so that this test's initSDK creates a new helper. A second initSDK on the same
        // activity keeps that helper.
        AndroidTool.quickHelper = null;
        List<?> callbacks = ReflectionHelpers.getField(game.getApplication(), "mActivityLifecycleCallbacks");
        int registered = callbacks.size();
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).create();
        Activity activity = controller.get();
        AndroidTool.initSDK(activity);
        QuickHelper helper = AndroidTool.quickHelper;
        AndroidTool.initSDK(activity);
        assertSame(helper, AndroidTool.quickHelper);

        // A second activity runs its whole lifecycle first. Only the activity given to initSDK
        // appears in the QuickSdk log.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup().pause().stop().destroy();
        controller.start().resume().pause().stop().destroy();
        // Entries 2 to 8 are the init line and the six lifecycle callbacks in order. Nine entries
        // in all means nothing came from the other activity.
        assertEquals(Arrays.asList("init productCode=YOUR_QUICK_PRODUCT_CODE", "onCreate " + activity,
                "onStart " + activity, "onResume " + activity, "onPause " + activity,
                "onStop " + activity, "onDestroy " + activity), logs("QuickSdk").subList(2, 9));
        assertEquals(9, logs("QuickSdk").size());
        // After onDestroy, the application's lifecycle callback list is back to its starting size.
        assertEquals(registered, callbacks.size());
    }

    @Test
    public void initFailureShowsErrorDialog() {
        // An empty second argument makes init fail, and an alert titled 错误 appears once the looper
        // runs.
        new QuickHelper(game).init("YOUR_QUICK_PRODUCT_CODE", "");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("错误", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void loginReportsChannelAccountAndSwitches() {
        // A login before any signIn sends an empty payload. After signIn("1001"), the uname is the
        // account prefixed with 24, 241001. reLogin after switching to 1002 gives the 241002 login
        // and then a logout.
        AndroidTool.login();
        User.getInstance().signIn("1001");
        AndroidTool.login();
        User.getInstance().signIn("1002");
        assertTrue(AndroidTool.reLogin());
        assertEquals(Arrays.asList("AndroidTool.onLogin ",
                "AndroidTool.onLogin {\"uname\":\"241001\",\"passwd\":\"quick24\"}",
                "AndroidTool.onLogin {\"uname\":\"241002\",\"passwd\":\"quick24\"}",
                "AndroidTool.onLogout success"), unityMessages());
    }

    @Test
    public void payAnswersUnpaidUnlessPaidOrCancelled() {
        // An order of 600 reaches the payment log as goodsID 6 and amount 6.0.
        AndroidTool.pay("Q1", 600);
        assertTrue(logs("QuickPayment").get(0).contains("goodsID=6, goodsName=游戏充值, count=1, amount=6.0"));
        // With no answer queued, the first pay reports -1. PAID is delivered only after 3000 ms:
        // 2999 ms is not enough, so the later CANCELLED (-2) arrives first, and the last
        // millisecond brings result 1.
        Payment.getInstance().answerNextPay(Payment.PAID);
        AndroidTool.pay("Q1", 600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        Payment.getInstance().answerNextPay(Payment.CANCELLED);
        AndroidTool.pay("Q1", 600);
        assertEquals(Arrays.asList("AndroidTool.onPay {\"orderId\":\"Q1\",\"result\":-1}",
                "AndroidTool.onPay {\"orderId\":\"Q1\",\"result\":-2}"), unityMessages());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("AndroidTool.onPay {\"orderId\":\"Q1\",\"result\":1}", unityMessages().get(2));
    }

    @Test
    public void roleIsReportedCreatedThenUpdatedWithItsCreationTime() {
        AndroidTool.uploadPlayerInfoWhenCreate(ROLE + "}");
        // Creating a role stores its creation time under ct_77 in the roleInfo preferences, and
        // later reports reuse that time.
        long created = game.getSharedPreferences("roleInfo", 0).getLong("ct_77", 0);
        assertTrue(created > 0);
        AndroidTool.uploadPlayerInfoWhenEnter(ROLE.replace("\"20\"", "\"21\"")
                + ",\"roleLevel\":\"30\",\"vip\":\"2\",\"coins\":\"500\",\"army\":\"青龙\"}");
        AndroidTool.uploadPlayerInfoWhenLevelUp("{\"roleId\":\"77\",\"professionId\":\"20\"}");
        // Unparseable input logs no report, so only the create, enter and level-up reports are
        // counted.
        AndroidTool.uploadPlayerInfoWhenEnter("not json");

        List<String> roles = logs("QuickUser");
        assertEquals(3, roles.size());
        // A created role goes out with defaults: level 1, balance 0, VIP 0, an empty party and
        // power 0.
        assertEquals("role created {serverID=s1, serverName=一区, gameRoleID=77, gameRoleName=云, gameUserLevel=1, "
                + "gameBalance=0, vipLevel=0, partyId=, partyName=, roleCreateTime=" + created
                + ", professionId=20, profession=剑客, gameRoleGender=男, gameRolePower=0, partyRoleId=, "
                + "partyRoleName=, friendlist=无}", roles.get(0));
        // Entering maps roleLevel, coins and vip to level, balance and VIP level. A non-empty army
        // gives party id 1 and names the party. The profession id comes from this report (21), and
        // the creation time is the stored one.
        assertEquals("role updated {serverID=s1, serverName=一区, gameRoleID=77, gameRoleName=云, gameUserLevel=30, "
                + "gameBalance=500, vipLevel=2, partyId=1, partyName=青龙, roleCreateTime=" + created
                + ", professionId=21, profession=剑客, gameRoleGender=女, gameRolePower=1, partyRoleId=1, "
                + "partyRoleName=, friendlist=无}", roles.get(1));
        // The level-up report leaves the server fields empty but keeps the role id and the stored
        // creation time.
        assertTrue(roles.get(2).startsWith("role updated {serverID=, serverName=, gameRoleID=77"));
        assertTrue(roles.get(2).contains("roleCreateTime=" + created + ","));
    }

    @Test
    public void exitAsksFirstAndCancelKeepsGame() {
        // exitGame returns true and asks first. The negative button dismisses the question without
        // finishing the activity.
        assertTrue(AndroidTool.exitGame());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出游戏?", shadowOf(dialog).getMessage().toString());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());
    }
}
