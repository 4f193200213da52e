/*
 * Shows a payment dialog for one order, lets the user pick among the configured pay types, and
 * starts an Alipay or WeChat H5 payment for the chosen type. The constructor builds the dialog
 * shell and its close paths. showMainUI then fills the child container, wires the buttons and
 * sizes the window. choosePayType overlays a list that writes the choice back to the shared
 * CalberexSdk.curPayType. Success, failure and closing all end in handleResult, which closes the
 * progress and main dialogs and reports to the PayListener with the order id, while cancelling on
 * the payment page only hides the progress. The picker list and the pay button both read the same
 * static payListConfig map.
 */
package com.calberex.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calberex.alipayh5.AlipayHelper;
import com.calberex.sdk.CalberexSdk;
import com.calberex.sdk.R;
import com.calberex.wxh5.WeixinHelper;

public class PayData {

    private static final String TAG = "PayData";

    private Context mContext = null;
    private Dialog dialog = null;
    private ViewGroup childViewRoot = null;
    /**
     * Amount in the smallest currency unit: it is shown and sent to Alipay divided by 100, but
     * passed to the WeChat helper unchanged.
     */
    private int price = 0;
    private String orderId = null;
    private PayListener listener = null;
    /**
     * Created lazily by showProgressDialog and set back to null when dismissed, so each payment
     * attempt builds a fresh progress dialog.
     */
    private ProgressDialog mProgressDialog = null;

    public PayData(Context mContext, int price, String orderId, PayListener listener) {
        this.mContext = mContext;
        this.price = price;
        this.orderId = orderId;
        this.listener = listener;
        // mContext must be an Activity in practice, because the pay button casts it to Activity
        // before creating either helper.
        this.dialog = new Dialog(this.mContext);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        dialog.setContentView(R.layout.pay_main);
        dialog.setCanceledOnTouchOutside(false);//点击旁边不消失

        // Back-key cancellation is reported as a cancel (-2). A plain dismiss() does not fire this
        // listener, so the close button and handleResult do not report a second time.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handleResult(-2);
                dialog.dismiss();
            }
        });

        // Container that showMainUI and choosePayType inflate their views into.
        childViewRoot = dialog.findViewById(R.id.pay_child);
        Button close = dialog.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleResult(-2);
                dialog.dismiss();
            }
        });

    }

    /**
     * Must follow the constructor, which creates the dialog and the container this method fills.
     */
    public void showMainUI() {
        LayoutInflater.from(mContext).inflate(R.layout.pay_do, childViewRoot);

        TextView payType = dialog.findViewById(R.id.pay_type);
        // With no type chosen yet, the label keeps the text from its layout.
        if (CalberexSdk.curPayType != null) {
            payType.setText(CalberexSdk.curPayType.getValue());
        }

        TextView priceText = dialog.findViewById(R.id.price);
        // Example: a price of 1999 is shown as ￥19.99.
        priceText.setText(String.format("￥%.2f", price / 100.0));

        Button choosePayButton = dialog.findViewById(R.id.choose);
        choosePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty config would give the picker list no rows, so a toast is shown instead.
                if (CalberexSdk.payListConfig.isEmpty()) {
                    Toast.makeText(mContext, "Not config anly pay type.", Toast.LENGTH_LONG).show();
                } else {
                    choosePayType();
                }
            }
        });

        Button payBtn = dialog.findViewById(R.id.pay_now);
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog cannot be cancelled by the user, so it stays up until a
                // helper callback or handleResult removes it.
                showProgressDialog();
                // payId is the value stored for the current type in payListConfig. A type that is
                // not in the map yields null.
                final String payId = CalberexSdk.payListConfig.get(CalberexSdk.curPayType);
                switch (CalberexSdk.curPayType) {
                    case PAY_ALI:
                        AlipayHelper aliPay = new AlipayHelper((Activity) PayData.this.mContext, payId);
                        // Alipay takes the amount as a float in whole units, so 1999 becomes
                        // 19.99f.
                        aliPay.pay(price / 100.0f, orderId, new com.calberex.alipayh5.PayListener() {
                            @Override
                            public void onPaySuccess() {
                                handleResult(0);
                            }

                            @Override
                            public void onPayFail() {
                                handleResult(-1);
                            }

                            // Cancelling on the payment page only hides the progress so the user
                            // can try again. The pay dialog stays open and the listener is not
                            // called.
                            @Override
                            public void onPayCancel() {
                                dismissProgressDialog();
                            }
                        }, "https://pay.example/pay_resp/resp.php");
                        break;
                    case PAY_WX:
                        WeixinHelper wxPay = new WeixinHelper((Activity) PayData.this.mContext, payId);
                        // The WeChat helper receives the raw integer price, not the divided
                        // amount.
                        wxPay.pay(price, orderId, new com.calberex.wxh5.PayListener() {
                            @Override
                            public void onPaySuccess() {
                                handleResult(0);
                            }

                            @Override
                            public void onPayFail() {
                                handleResult(-1);
                            }

                            @Override
                            public void onPayCancel() {
                                dismissProgressDialog();
                            }
                        }, "https://pay.example/pay_resp/resp.php");
                        break;
                    default:
                        break;
                }
            }
        });

        dialog.show();

        // The size is set on the window after show(). In landscape on a 1920x1080 screen the
        // dialog is 960 by 756 pixels. In portrait on a 1080x1920 screen it is 864 by 768.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams params = dialogWindow.getAttributes();

        DisplayMetrics d = mContext.getResources().getDisplayMetrics(); // 获取屏幕尺寸
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = (int) (d.widthPixels * 0.5); // 宽度设置为屏幕的0.5
            params.height = (int) (d.heightPixels * 0.7); // 高度设置
        } else {
            params.width = (int) (d.widthPixels * 0.8); // 宽度设置为屏幕的0.8
            params.height = (int) (d.heightPixels * 0.4); // 高度设置
        }
        dialogWindow.setAttributes(params);
    }

    /**
     * Overlays the pay_list view on the container. Picking a row removes the overlay, stores the
     * chosen type and relabels the main view.
     */
    private void choosePayType() {
        // Inflated without a parent and added by hand, so the click handler can remove exactly
        // this view.
        final View rootView = LayoutInflater.from(mContext).inflate(R.layout.pay_list, null);
        childViewRoot.addView(rootView);

        ListView listView = dialog.findViewById(R.id.pay_list);
        listView.setAdapter(new PayListAdapter(mContext));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                childViewRoot.removeView(rootView);
                // Maps the row position to a key by the map's key-set iteration order.
                // PayListAdapter uses the same order to build its rows, so the two must stay in
                // step.
                CalberexSdk.curPayType = (CalberexSdk.PayType) CalberexSdk.payListConfig.keySet().toArray()[position];
                TextView payType = dialog.findViewById(R.id.pay_type);
                payType.setText(CalberexSdk.curPayType.getValue());
            }
        });
    }

    /**
     * Codes are 0 for success, -1 for failure and -2 for cancel. Any other value only closes the
     * dialogs. Both dialogs are closed before the listener is told.
     */
    private void handleResult(int result) {
        dismissProgressDialog();
        dialog.dismiss();
        switch (result) {
            case 0:
                Log.i(TAG, "Pay success.");
                listener.onPaySuccess(orderId);
                break;
            case -1:
                Log.i(TAG, "Pay fail.");
                listener.onPayFail(orderId);
                break;
            case -2:
                Log.i(TAG, "Pay cancel.");
                listener.onPayCancel(orderId);
                Toast.makeText(mContext, "支付取消（关闭）", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }

    /**
     * 显示进度
     */
    private void showProgressDialog() {
        // Built once per attempt and reused while the field is not null.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("正在请求数据...");
            mProgressDialog.setCancelable(false);
        }
        // Prevents a second show when the pay button is pressed again.
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    /**
     * 取消进度
     */
    private void dismissProgressDialog() {
        // The field is nulled only after a dismiss, so the next showProgressDialog builds a new
        // dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
