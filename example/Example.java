/*
 * Runs the game's Android side in one Robolectric pass and prints a trace of it. The splash
 * activity is built and the main looper's clock is moved past its delay. The intent the splash
 * started is resolved to the game activity, which is then built. The plug-in's static entry points
 * are called in the order a game uses them: initSDK, onEngineEnter, login, two role reports, two
 * payments and reLogin. After each step, print writes the step and then each new message logged
 * under Unity's tag.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calberex.quick.SplashActivity;
import com.calberex.sdk.R;
import com.calberex.shenling.AndroidTool;
import com.quicksdk.QuickSdkSplashActivity;
import com.quicksdk.User;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/**
 * The Unity game's part, on Android under Robolectric: the app starts, the splash opens the game
 * activity, and the game's scripts call AndroidTool. Each value returned and each message that
 * Unity receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts the Unity-tagged log messages already printed. print moves it forward, so each
     * message appears once, under the step that caused it.
     */
    private int heard = 0;

    private void print(String line) {
        System.out.println(line);
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Starts at the first unprinted message and stops at the current log size; messages logged
        // later are printed by the next call.
        for (; heard < messages.size(); heard++) {
            System.out.println("    Unity receives " + messages.get(heard).msg);
        }
    }

    @Test
    public void playGame() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the paused main looper's clock forward by the splash delay, so the splash's
        // delayed start of the next activity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QuickSdkSplashActivity.SPLASH_MILLIS));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // Resolves the started intent through the package manager to learn which activity class it
        // opens, then loads that class by name.
        String name = splash.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // Built with the splash's intent, so the game activity gets the same intent a real launch
        // would deliver.
        Activity game = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        print("Splash done, finishing: " + splash.isFinishing() + "; game activity: " + name);

        AndroidTool.initSDK(game);
        print("initSDK");
        AndroidTool.onEngineEnter();
        // Runs the work onEngineEnter posted to the main thread before the step is printed.
        shadowOf(Looper.getMainLooper()).idle();
        print("onEngineEnter");
        print("getChannel() = " + AndroidTool.getChannel());

        // The player signs in on the channel's page as account 1001.
        User.getInstance().signIn("1001");
        AndroidTool.login();
        print("login");

        // Left without its closing brace, so each report below can end it with its own extra
        // fields.
        String role = "{\"serverId\":\"1\",\"serverName\":\"S1\",\"roleId\":\"77\",\"roleName\":\"Hero\","
                + "\"professionId\":\"20\",\"profession\":\"Warrior\"";
        AndroidTool.uploadPlayerInfoWhenCreate(role + "}");
        print("uploadPlayerInfoWhenCreate");
        AndroidTool.uploadPlayerInfoWhenEnter(role + ",\"roleLevel\":\"12\",\"vip\":\"1\",\"coins\":\"300\",\"army\":\"\"}");
        print("uploadPlayerInfoWhenEnter");

        // The price is in cents: 600 reaches the channel payment as amount 6.0.
        AndroidTool.pay("Q1", 600);
        print("pay(\"Q1\", 600)");

        AndroidTool.calberexPay("A100", 1999);
        // The latest dialog is the pay dialog; 1999 cents appears in its price field as ￥19.99.
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("calberexPay(\"A100\", 1999): pay dialog shows "
                + ((TextView) dialog.findViewById(R.id.price)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.pay_type)).getText());
        dialog.dismiss();

        print("reLogin() = " + AndroidTool.reLogin());
    }
}
