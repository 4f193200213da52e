/*
 * Tests the login dialog against a local AccountServer, started before each test and stopped after
 * it. Each test opens a fresh dialog whose listener records successes and fails the test on
 * onFail. It types into fields, clicks, and checks the toast that follows. Clicks that reach the
 * server are awaited by watching the toast count, since the answer arrives from another thread.
 * The tests cover account login with remembered credentials, phone login by SMS code with its
 * 60-second resend countdown, input checks that stop before any request, registration with its
 * saved file, password recovery by mail, and a stopped server.
 */
package com.calberex.sdk.login;

import static com.calberex.GameRunner.click;
import static com.calberex.GameRunner.idleUntil;
import static com.calberex.GameRunner.startGame;
import static com.calberex.GameRunner.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import cn.smssdk.SMSSDK;

import com.calberex.sdk.CalberexSdk;
import com.calberex.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import studio.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    /**
     * The dialog accepts this number as well formed, unlike 12345 and 12800138000 below.
     */
    private static final String PHONE = "13800138000";

    private Activity game;
    private AccountServer server;
    /**
     * Records channelId and channel for each onSuccess, in order, so tests can count the logins
     * that succeeded.
     */
    private final List<String> successes = new ArrayList<String>();
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        server = AccountServer.start();
        game = startGame();
        CalberexSdk.init(game);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() {
        // onFail fails the test at once, so every expected failure here must show up as a toast,
        // not through the listener.
        new LoginData(game, new LoginListener() {
            @Override
            public void onSuccess(String channelId, String channel) {
                successes.add(channelId + " " + channel);
            }

            @Override
            public void onFail(String errInfo) {
                fail(errInfo);
            }
        }).showMainUI();
        // Each open replaces this field, so later steps act on the newest dialog.
        dialog = ShadowDialog.getLatestDialog();
    }

    private void type(int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /** Clicks and returns the toast that follows, waiting for the server where it is asked. */
    private String toastAfterClick(int id) throws Exception {
        // Taken before the click. Waiting for the count to grow avoids reading an older toast with
        // the same text.
        final int before = ShadowToast.shownToastCount();
        click(dialog, id);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > before;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    private String register(String account, String passwd, String mail) throws Exception {
        open();
        click(dialog, R.id.quick_register);
        type(R.id.account, account);
        type(R.id.passwd, passwd);
        type(R.id.mail, mail);
        return toastAfterClick(R.id.register);
    }

    @Test
    public void accountLoginSucceedsAndIsRemembered() throws Exception {
        // The account must exist on the freshly started server before it can log in. The success
        // recorded by registering is dropped.
        register("player01", "secret1", "");
        successes.clear();
        open();
        type(R.id.account, "player01");
        type(R.id.passwd, "secret1");
        assertEquals("登陆成功", toastAfterClick(R.id.login_now));
        assertFalse(dialog.isShowing());
        // Exactly one success, channel id 10001 on channel sdk_calberex, comes from this login.
        assertEquals(Arrays.asList("10001 sdk_calberex"), successes);

        // Reopening shows the last account and password already filled in, so they were kept after
        // the successful login.
        open();
        assertEquals("player01", text(dialog, R.id.account));
        assertEquals("secret1", text(dialog, R.id.passwd));
        type(R.id.passwd, "wrong1");
        // The server rejects the wrong password. The answer is only a toast, and the dialog stays
        // open.
        assertEquals("账号不存在或密码错误，忘记密码请联系客服QQ：123456789", toastAfterClick(R.id.login_now));
        type(R.id.account, "");
        // An empty account is rejected locally before any request, so the success count stays at
        // one.
        assertEquals("账号不能为空", toastAfterClick(R.id.login_now));
        assertTrue(dialog.isShowing());
        assertEquals(1, successes.size());
    }

    @Test
    public void phoneLoginWithSentCode() throws Exception {
        open();
        click(dialog, R.id.switch_login);
        // After one switch, the switcher shows child 0, the form that holds the phone field.
        assertEquals(0, ((ViewSwitcher) dialog.findViewById(R.id.account_switcher)).getDisplayedChild());
        type(R.id.phone, "12345");
        assertEquals("请输入正确的手机号码", toastAfterClick(R.id.get_auth));
        // The malformed number is rejected before any code is requested, so none is recorded for
        // it.
        assertNull(SMSSDK.codeSentTo("12345"));

        type(R.id.phone, PHONE);
        // Clicked without idling, so the countdown's first label can be read before any time
        // passes.
        dialog.findViewById(R.id.get_auth).performClick();
        assertEquals("获取验证码(60s)", text(dialog, R.id.get_auth));
        assertFalse(dialog.findViewById(R.id.get_auth).isEnabled());
        // Moving the looper 60 s ahead ends the countdown, restoring the plain label and enabling
        // the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", text(dialog, R.id.get_auth));
        assertTrue(dialog.findViewById(R.id.get_auth).isEnabled());
        String code = SMSSDK.codeSentTo(PHONE);
        // Picks a code sure to differ from the one sent: 0000, or 1111 if 0000 was sent.
        type(R.id.auth, code.equals("0000") ? "1111" : "0000");
        assertEquals("账号不存在或密码错误，忘记密码请联系客服QQ：123456789", toastAfterClick(R.id.login_now));
        type(R.id.auth, code);
        assertEquals("登陆成功", toastAfterClick(R.id.login_now));
        assertEquals(Arrays.asList("10001 sdk_calberex"), successes);

        open();
        // The dialog reopens on the phone form with the last phone number filled in.
        assertEquals(0, ((ViewSwitcher) dialog.findViewById(R.id.account_switcher)).getDisplayedChild());
        assertEquals(PHONE, text(dialog, R.id.phone));
    }

    @Test
    public void inputRulesStopBeforeSending() throws Exception {
        open();
        click(dialog, R.id.switch_login);
        assertEquals("手机号码不能为空", toastAfterClick(R.id.login_now));
        type(R.id.phone, "12800138000");
        assertEquals("请输入正确的手机号码", toastAfterClick(R.id.login_now));
        type(R.id.phone, PHONE);
        assertEquals("验证码不能为空", toastAfterClick(R.id.login_now));
        // 17912345678 also passes the number check, so the next missing field, the code, is
        // reported.
        type(R.id.phone, "17912345678");
        assertEquals("验证码不能为空", toastAfterClick(R.id.login_now));
        click(dialog, R.id.switch_login);
        type(R.id.account, "player05");
        assertEquals("密码不能为空", toastAfterClick(R.id.login_now));

        click(dialog, R.id.quick_register);
        // The account has 19 characters (8 + 8 + 3), one more than the 18 allowed.
        type(R.id.account, "player05player05abc");
        type(R.id.passwd, "secret5");
        assertEquals("账号长度不能大于18", toastAfterClick(R.id.register));
        assertTrue(dialog.isShowing());
        assertEquals(Collections.emptyList(), successes);
    }

    @Test
    public void registerChecksInputAndTakenAccount() throws Exception {
        // External storage is mounted, so the checks below show the file went to internal storage
        // even though external storage was available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("账号密码已截图保存到内部存储", register("player02", "secret2", "p2@mail.example"));
        assertTrue(ShadowToast.showedToast("注册成功"));
        assertFalse(dialog.isShowing());
        // The saved file lands in the app's files directory with the prefix Studio_.
        assertTrue(game.getFilesDir().list()[0].startsWith("Studio_"));
        assertEquals(0, Environment.getExternalStorageDirectory().list().length);
        // Registering also logs the player in, so one success is recorded.
        assertEquals(Arrays.asList("10001 sdk_calberex"), successes);

        // The server refuses the taken account, and the register form stays open, so its fields
        // can be retyped below.
        assertEquals("该用户已经被占用", register("player02", "other22", ""));
        type(R.id.account, "short");
        // "short" has 5 characters, under the minimum of 6.
        assertEquals("账号或密码长度不能少于6", toastAfterClick(R.id.register));
        type(R.id.account, "player03");
        type(R.id.mail, "not-a-mail");
        assertEquals("邮箱不合法", toastAfterClick(R.id.register));
        assertEquals(1, successes.size());

        // back_login swaps the register form out: its button is gone and the account switcher is
        // back.
        click(dialog, R.id.back_login);
        assertNull(dialog.findViewById(R.id.register));
        assertNotNull(dialog.findViewById(R.id.account_switcher));
    }

    @Test
    public void findPasswordByMail() throws Exception {
        register("player04", "secret4", "p4@mail.example");
        open();
        click(dialog, R.id.find_passwd);
        // Only the registered mail succeeds. An unknown mail fails on the server, and p5@mail
        // fails the local address check.
        type(R.id.phone_or_mail, "p4@mail.example");
        assertEquals("密码已发送到对应邮箱", toastAfterClick(R.id.find_now));
        type(R.id.phone_or_mail, "p5@mail.example");
        assertEquals("找回密码失败", toastAfterClick(R.id.find_now));
        type(R.id.phone_or_mail, "p5@mail");
        assertEquals("请输入正确的邮箱地址", toastAfterClick(R.id.find_now));
    }

    @Test
    public void serverDownFailsRequest() throws Exception {
        // With the server stopped, the request fails, a network-failure toast appears and the
        // listener is not called.
        server.stop();
        open();
        type(R.id.account, "player01");
        type(R.id.passwd, "secret1");
        assertEquals("网络请求失败", toastAfterClick(R.id.login_now));
        assertEquals(Collections.emptyList(), successes);
        // Restarted so that tearDown has a running server to stop.
        server = AccountServer.start();
    }
}
