/*
 * Shared test helpers. startGame resets the plug-in's static fields before building a fresh game
 * activity, so one test's channel list, current pay channel and helper don't carry into the next.
 * logs and unityMessages turn Robolectric's captured log items for a tag into plain strings.
 * idleUntil, click and text drive dialogs and read them on the main looper.
 */
package com.calberex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.calberex.sdk.CalberexSdk;
import com.calberex.shenling.AndroidTool;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Helpers for the tests: the game's activity with the plug-in's static state cleared, the
 * messages that Unity received, and waiting on the main looper.
 */
public class GameRunner {
    public static Activity startGame() {
        AndroidTool.quickHelper = null;
        CalberexSdk.payListConfig.clear();
        CalberexSdk.curPayType = null;
        // setup() takes the activity through create, start and resume, so it is ready for initSDK.
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    public static List<String> unityMessages() {
        return logs(UnityPlayer.TAG);
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until the condition holds; the network answers on other threads. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is measured in real time, ten seconds from now, not on the looper's clock.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails once the deadline passes. Otherwise it sleeps briefly so background threads
            // can post their result before the next idle.
            assertTrue("Timed out.", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static void click(Dialog dialog, int id) {
        // performClick returns false when the view has no click listener, so the assert catches an
        // unwired button. Idling afterwards runs what the click posted.
        assertTrue(dialog.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
