/*
 * Tests the pay dialog and its web pay flow. setUp builds a fresh game, runs initSDK and opens the
 * dialog for order A100 at 1999 cents. Pressing pay now adds a fragment tagged h5pay_fragment
 * whose WebView loads the channel page. The tests feed URLs to that WebView's client to play the
 * page moving to an app scheme or a result URL. They then check the progress dialog, the intents
 * started and the onPay messages Unity receives. Other tests cover picking a channel, closing,
 * going back, having no channel configured, and the splash image.
 */
package com.calberex.sdk.pay;

import static com.calberex.GameRunner.click;
import static com.calberex.GameRunner.startGame;
import static com.calberex.GameRunner.text;
import static com.calberex.GameRunner.unityMessages;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calberex.sdk.CalberexSdk;
import com.calberex.sdk.R;
import com.calberex.shenling.AndroidTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PayDialogTest {
    /**
     * These are the exact messages Unity gets for order A100. Results 1, -1 and -2 stand for paid,
     * failed and cancelled.
     */
    private static final String PAID = "AndroidTool.onPay {\"orderId\":\"A100\",\"result\":1}";
    private static final String FAILED = "AndroidTool.onPay {\"orderId\":\"A100\",\"result\":-1}";
    private static final String CANCELLED = "AndroidTool.onPay {\"orderId\":\"A100\",\"result\":-2}";

    private Activity game;
    private Dialog payDialog;

    @Before
    public void setUp() {
        game = startGame();
        AndroidTool.initSDK(game);
        AndroidTool.calberexPay("A100", 1999);
        payDialog = ShadowDialog.getLatestDialog();
    }

    /** 立即支付: the channel's page opens in the fragment's WebView. */
    private WebView payNow() {
        click(payDialog, R.id.pay_now);
        return (WebView) fragment().getView();
    }

    private Fragment fragment() {
        // Idles first so pending fragment transactions are applied before the lookup. After a
        // finished flow, the lookup gives null.
        shadowOf(Looper.getMainLooper()).idle();
        return game.getFragmentManager().findFragmentByTag("h5pay_fragment");
    }

    /** The page goes to url; true when the helper took it over. */
    private static boolean pageGoesTo(WebView webView, String url) {
        // Calls the client set on the WebView directly, as the WebView would when the page
        // navigates.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static AlertDialog payProgress() {
        // After payNow, the latest dialog is the progress alert shown over the pay dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogShowsPriceAndPicksChannel() {
        // 1999 cents shows as ￥19.99, and the first configured channel is preselected.
        assertEquals("￥19.99", text(payDialog, R.id.price));
        assertEquals("支付宝", text(payDialog, R.id.pay_type));

        click(payDialog, R.id.choose);
        ListView list = (ListView) payDialog.findViewById(R.id.pay_list);
        // The list has two rows in configuration order, and only the current channel's row carries
        // the √ mark.
        assertEquals(2, list.getAdapter().getCount());
        View ali = list.getAdapter().getView(0, null, list);
        View wx = list.getAdapter().getView(1, null, list);
        assertEquals("支付宝", ((TextView) ali.findViewById(R.id.payType)).getText().toString());
        assertEquals("√", ((TextView) ali.findViewById(R.id.isChosen)).getText().toString());
        assertEquals("微信", ((TextView) wx.findViewById(R.id.payType)).getText().toString());
        assertEquals("", ((TextView) wx.findViewById(R.id.isChosen)).getText().toString());

        // Picking row 1 closes the list, shows that channel and sets curPayType, which later
        // payments read.
        shadowOf(list).performItemClick(1);
        assertNull(payDialog.findViewById(R.id.pay_list));
        assertEquals("微信", text(payDialog, R.id.pay_type));
        assertEquals(CalberexSdk.PayType.PAY_WX, CalberexSdk.curPayType);
    }

    @Test
    @Config(qualifiers = "de")
    public void alipayAppReturnsAndPlayerConfirms() {
        WebView page = payNow();
        // For PAY_ALI, the page URL carries the price in yuan: 1999 becomes money=19.99.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("?orderId=A100&money=19.99&"));
        AlertDialog progress = payProgress();
        assertTrue(progress.isShowing());

        assertTrue(pageGoesTo(page, "alipays://platformapi/startApp?appId=1"));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals("alipays://platformapi/startApp?appId=1", started.getDataString());
        // Coming back from the app reports nothing by itself. The progress dialog relabels its
        // positive button and shows the negative one, and Unity has heard nothing.
        fragment().onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals("取消支付", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, progress.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(Collections.emptyList(), unityMessages());

        // The negative button reports PAID, closes the pay dialog and removes the fragment.
        press(progress, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(PAID), unityMessages());
        assertFalse(payDialog.isShowing());
        assertNull(fragment());
    }

    @Test
    public void alipayResultPageDecidesByOrderId() {
        // A result URL for this order reports PAID only once the looper moves ahead, here by one
        // second. Before that, Unity hears nothing.
        assertTrue(pageGoesTo(payNow(), "calberex://payresult?out_trade_no=A100"));
        assertEquals(Collections.emptyList(), unityMessages());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(PAID), unityMessages());

        AndroidTool.calberexPay("A100", 1999);
        payDialog = ShadowDialog.getLatestDialog();
        // A second payment for the same order: a result naming another order, B200, reports
        // FAILED.
        assertTrue(pageGoesTo(payNow(), "calberex://payresult?out_trade_no=B200"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(PAID, FAILED), unityMessages());
        // An ordinary https navigation returns false, so the WebView loads it itself.
        assertFalse(pageGoesTo(payNow(), "https://payproxy.example/next.php"));
    }

    @Test
    public void missingAlipayAppIsReported() {
        // checkActivities makes startActivity throw when no activity resolves the intent, as when
        // the app is absent.
        shadowOf(game.getApplication()).checkActivities(true);
        assertTrue(pageGoesTo(payNow(), "alipays://platformapi/startApp"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notInstalled = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未检测到支付宝客户端，请安装后重试。", shadowOf(notInstalled).getMessage().toString());

        // Dismissing the not-installed alert leaves the pay dialog open and reports nothing.
        press(notInstalled, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(payDialog.isShowing());
        assertEquals(Collections.emptyList(), unityMessages());
    }

    @Test
    public void weixinAppReturnsToOrderQuery() {
        // Set directly, skipping the chooser, to take the PAY_WX path.
        CalberexSdk.curPayType = CalberexSdk.PayType.PAY_WX;
        WebView page = payNow();
        // For PAY_WX, the page gets the amount in cents: total_fee=1999.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("?out_trade_no=A100&total_fee=1999&"));

        assertTrue(pageGoesTo(page, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(game).getNextStartedActivity().getDataString());
        fragment().onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("weixinPayQuery.php?out_trade_no=A100"));

        assertTrue(pageGoesTo(page, "payapp://payresult?out_trade_no=A100"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(PAID), unityMessages());
    }

    @Test
    public void gameRecreatedDuringWeixinPay() {
        CalberexSdk.curPayType = CalberexSdk.PayType.PAY_WX;
        payNow();
        game.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void weixinResultForAnotherOrderFails() {
        CalberexSdk.curPayType = CalberexSdk.PayType.PAY_WX;
        assertTrue(pageGoesTo(payNow(), "payapp://payresult?out_trade_no=B200"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(FAILED), unityMessages());
    }

    @Test
    public void closeAndBackCancel() {
        // close cancels with a toast. Back on a second dialog also cancels, so Unity gets
        // CANCELLED twice.
        click(payDialog, R.id.close);
        assertFalse(payDialog.isShowing());
        assertEquals("支付取消（关闭）", ShadowToast.getTextOfLatestToast());

        AndroidTool.calberexPay("A100", 1999);
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(CANCELLED, CANCELLED), unityMessages());
    }

    @Test
    public void cancelInPayProgressKeepsPayDialog() {
        payNow();
        // The positive button, pressed before any app return, closes only the progress dialog. The
        // pay dialog stays up and Unity hears nothing, on both channels.
        press(payProgress(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(payDialog.isShowing());

        CalberexSdk.curPayType = CalberexSdk.PayType.PAY_WX;
        payNow();
        press(payProgress(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(payDialog.isShowing());
        assertEquals(Collections.emptyList(), unityMessages());
    }

    @Test
    public void noChannelConfiguredOnlyToasts() {
        payDialog.dismiss();
        // With no channel configured and a null listener, choose only shows a toast: no list
        // appears and the channel label stays empty.
        CalberexSdk.payListConfig.clear();
        CalberexSdk.curPayType = null;
        CalberexSdk.pay(1999, "A100", null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog, R.id.choose);
        assertEquals("Not config anly pay type.", ShadowToast.getTextOfLatestToast());
        assertNull(dialog.findViewById(R.id.pay_list));
        assertEquals("", text(dialog, R.id.pay_type));
    }

    @Test
    public void splashCoversGameUntilEngineEnters() {
        ViewGroup content = game.findViewById(android.R.id.content);
        // initSDK runs here and also in setUp, yet the content view holds a single full-size
        // ImageView.
        AndroidTool.initSDK(game);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof ImageView);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getChildAt(0).getLayoutParams().height);

        AndroidTool.onEngineEnter();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper runs after onEngineEnter, the image is gone, and getChannel then gives
        // calberex.
        assertEquals(0, content.getChildCount());
        assertEquals("calberex", AndroidTool.getChannel());
    }
}
