/*
 * Runs an H5 Alipay payment: pay builds a PayResult, shows a blocking progress dialog through
 * WaitProgress (which also adds an H5PayFragment), and loads a proxy page in that fragment's
 * WebView. Each navigation the page makes comes back through checkInterceptUri. It launches the
 * pay app for alipay schemes, checks the order id on the result scheme, and otherwise lets the
 * WebView load. Results funnel through handleResult into mHandler on the main looper, which hides
 * the dialog, shows a toast and fires the PayListener. The shared result and mWaitLayer are
 * replaced on each pay call, so the callbacks assume pay has already run.
 */
package com.calberex.alipayh5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.util.Locale;

public class AlipayHelper implements H5Callback {
    public final static String TAG = "AlipayHelper";
    private final static String ALIPAY_H5_PROXY = "https://payproxy.example/payProxy/alipayWap/wappay/pay.php";
    /**
     * URLs starting with this are treated as the payment return; their out_trade_no query value
     * must equal the order id for success.
     */
    private static final String PAY_RESULT_SCHEME = "calberex://payresult";

    /**
     * Values of Message.what handled by mHandler; an SDK_PAY_FLAG message carries the PayResult in
     * obj.
     */
    private final static int SDK_PAY_FLAG         = 1;
    private final static int SDK_AUTH_FLAG        = 2;
    private final static int SDK_APP_NOT_INSTALL  = 3;

    private Activity    mActivity;

    private String mAppId = "YOUR_ALIPAY_APP_ID";
    private WaitProgress mWaitLayer = null;

    /**
     * Result of the payment in progress, created by pay; once a code is set, its hasResult flag
     * stops further pay app launches.
     */
    private PayResult result = null;

    /**
     * Owns the progress dialog and the H5PayFragment for one payment; showProgress creates both
     * together and hideProgress releases both together.
     */
    class WaitProgress {
        /**
         * Cancel uses the positive slot and the user's completion confirmation uses the negative
         * slot; the latter stays invisible until waitUserInputResult.
         */
        private static final int cancelButton = DialogInterface.BUTTON_POSITIVE;
        private static final int userOkButton = DialogInterface.BUTTON_NEGATIVE;
        private ProgressDialog  mProgressDialog = null;
        private H5PayFragment fragment = null;
        private Context mContext;

        WaitProgress(Context context) {
            mContext = context;
        }

        WebView webView() {
            // fragment is null until showProgress runs, so callers must show the dialog first.
            return fragment.webView();
        }

        boolean isShowing() {
            return mProgressDialog != null && mProgressDialog.isShowing();
        }

        /**
         * Disables cancel; a positive delay re-enables it later, while 0 leaves it disabled until
         * waitUserInputResult turns it back on. The delayed runnable rechecks the dialog because
         * hideProgress may have cleared it in the meantime.
         */
        void disableButton(int delayMS) {
            if (mProgressDialog != null) {
                final Button button = mProgressDialog.getButton(cancelButton);
                button.setEnabled(false);
                if (delayMS > 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressDialog != null) {
                                mProgressDialog.getButton(cancelButton).setEnabled(true);
                            }
                        }
                    }, delayMS);
                }
            }
        }

        boolean startPayApp(Uri url) {
            return fragment.startApp(url);
        }
        /**
         * Called after returning from the pay app: it replaces the message, re-enables and
         * relabels cancel, and reveals the completion button so the user can report the outcome by
         * hand.
         */
        void waitUserInputResult() {
            mProgressDialog.setMessage("若3s内未跳转，请手动选择");
            Button button = mProgressDialog.getButton(cancelButton);
            button.setEnabled(true);
            button.setText("取消支付");
            mProgressDialog.getButton(userOkButton).setVisibility(View.VISIBLE);
        }

        /**
         * The null check means a second call while the dialog is up creates neither a second
         * dialog nor a second fragment.
         */
        void showProgress() {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(mActivity);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage("正在调起支付...");
                mProgressDialog.setButton(cancelButton, "取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                handleResult(PayResult.PAY_CANCEL);
                            }
                        });
                mProgressDialog.setButton(userOkButton, "支付已完成",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                handleResult(PayResult.PAY_SUCCESS);
                            }
                        });
                // Back presses and outside taps cannot close the dialog; it ends only through a
                // result reaching hideProgress.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                // Dialog buttons exist only after show(), so hiding the completion button has to
                // follow it.
                mProgressDialog.getButton(userOkButton).setVisibility(View.INVISIBLE);
                fragment = new H5PayFragment((Activity)mContext, AlipayHelper.this);
                fragment.addToActivity();
            }
        }

        /**
         * Dismisses the dialog and removes the fragment, whose onDestroy releases the WebView;
         * nulling both lets a later showProgress start fresh.
         */
        void hideProgress() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                fragment.removeSelf();
                fragment = null;
            }
        }
    }

    /**
     * 用于接收sdk返回的支付结果
     */
    private Handler mHandler;

    public AlipayHelper(Activity activity, String appId) {
        mActivity = activity;
        mAppId = appId;
        // Bound to the activity's main looper, so messages sent from any thread are handled on the
        // UI thread, where dialogs and toasts run.
        mHandler = new Handler(mActivity.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SDK_PAY_FLAG: {
                        // The dialog closes before anything is reported, so each SDK_PAY_FLAG
                        // message also removes the WebView fragment.
                        mWaitLayer.hideProgress();

                        PayResult payResult = (PayResult)msg.obj;
                        switch (payResult.getResultCode()) {
                            case PayResult.PAY_CANCEL:
                                Toast.makeText(mActivity, "支付宝，支付取消", Toast.LENGTH_SHORT).show();
                                break;
                            case PayResult.PAY_SUCCESS:
                                Toast.makeText(mActivity, "支付宝，支付成功", Toast.LENGTH_SHORT).show();
                                break;
                            case PayResult.PAY_FAIL:
                                Log.e(TAG, payResult.getResultMsg());
                                Toast.makeText(mActivity, "支付宝，支付失败", Toast.LENGTH_SHORT).show();
                                break;
                        }

                        // The listener is triggered for every code; only failures are logged, with
                        // the message PayResult set.
                        payResult.onTriggerListener();
                        break;
                    }
                    // Sent when no activity handles the alipay URL. Install opens a download page
                    // and leaves the progress dialog up, while cancel ends the payment as
                    // PAY_CANCEL.
                    case SDK_APP_NOT_INSTALL:
                        // 未安装支付app时提示
                        new AlertDialog.Builder(mActivity)
                                .setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                                    }
                                }).setNegativeButton("取消", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handleResult(PayResult.PAY_CANCEL);
                            }
                        }).show();

                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Starts a payment, replacing any PayResult and WaitProgress from an earlier call. money is
     * formatted in Locale.US with two decimals, so a price of 12.5f becomes money=12.50 whatever
     * the device locale.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void pay(float price, final String orderId, PayListener callback,  String description) {

        result = new PayResult(orderId, callback);

        mWaitLayer = new WaitProgress(mActivity);
        // Must run before webView(), because it creates the fragment that webView() reads.
        mWaitLayer.showProgress();

        String urlParams = String.format(Locale.US,
                "?orderId=%s&money=%.2f&game=示例游戏", orderId, price);

        String url = ALIPAY_H5_PROXY + urlParams;
        mWaitLayer.webView().loadUrl(url);
  }

    /**
     * Returns true when the URL was consumed here and the WebView must not load it; only URLs
     * matching neither scheme return false.
     */
    private boolean interceptUri(Uri url)
    {
        String urlStr = url.toString();
        if (urlStr.startsWith("alipays://") || urlStr.startsWith("alipay://")) {
            // Once any result is set, further alipay URLs are swallowed without launching the app.
            if (!result.hasResult()) {
                // After a successful launch, cancel is disabled with no timer; onBackFromPayApp
                // enables it again.
                if (mWaitLayer.startPayApp(url)) {
                    // disable the cancel button
                    mWaitLayer.disableButton(0);
                } else {
                    mHandler.sendEmptyMessage(SDK_APP_NOT_INSTALL);
                }
            }
        } else if (urlStr.startsWith(PAY_RESULT_SCHEME)) {
            String expect = result.getOrderId();
            String outTradeNo = url.getQueryParameter("out_trade_no");
            // Calling equals on expect means a missing out_trade_no (null) compares unequal and
            // counts as failure.
            if (expect.equals(outTradeNo)) {
                // Success is delivered after 1000 ms, so a cancel or other result in that window
                // replaces the queued message.
                handleResult(PayResult.PAY_SUCCESS, 1000);
            } else {
                Log.e(TAG, "orderId:" + expect + ",out_trade_no:" + outTradeNo);
                handleResult(PayResult.PAY_FAIL);
            }
        } else {
            Log.i(TAG, "Keep doing url:" + urlStr);
            return false;
        }
        Log.i(TAG, "Intercepted url:" + urlStr);
        return true;
    }

    private void handleResult(final int codeResult) {
        handleResult(codeResult, 0);
    }

    /**
     * Sets the code on the shared PayResult and queues one SDK_PAY_FLAG message, first removing
     * any still pending, so only the latest call reaches the listener. Example: success is queued
     * with a 1000 ms delay and cancel is tapped 300 ms later; the delayed message is dropped and
     * cancel is delivered at once. Before pay has created result, nothing happens.
     */
    private void handleResult(final int codeResult, final int delayMillis) {
        if (result != null) {
            if (mHandler.hasMessages(SDK_PAY_FLAG)) {
                mHandler.removeMessages(SDK_PAY_FLAG);
            }

            result.setResult(codeResult);
            Message msg = mHandler.obtainMessage(SDK_PAY_FLAG);
            msg.obj = result;
            if (delayMillis > 0) {
                mHandler.sendMessageDelayed(msg, delayMillis);
            } else {
                msg.sendToTarget();
            }
        }
    }

    // Implement H5Callback interface
    @Override
    public boolean checkInterceptUri(Uri uri) {
        return interceptUri(uri);
    }

    @Override
    public void onBackFromPayApp() {
        // Reached only after the fragment launched the pay app and received an activity result.
        mWaitLayer.waitUserInputResult();
    }
}
