package com.calberex.wxh5;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import java.util.Locale;

public class WeixinHelper implements H5Callback {
	public static final String TAG = "WeixinHelper";
	private static final String WX_ORDER_QUERY = "https://www.payhost.example/payProxy/weixinPayQuery.php";
	private static final String WX_H5_PROXY = "https://www.payhost.example/payProxy/weixinPayH5.php";
	/**
	 * Sent to the proxy as return_url; navigations to it are swallowed by interceptUri.
	 */
	private static final String RETURN_URL     = "www.payhost.example://payresult";
	/**
	 * A link with this prefix carries out_trade_no, which is compared with the current order id.
	 */
	private static final String PAY_RESULT_SCHEME = "payapp://payresult";

	private static final int SDK_PAY_FLAG  = 1;
	private static final int SDK_AUTH_FLAG = 2;
	private static final int SDK_APP_NOT_INSTALL = 3;
	
	private Activity    mActivity = null;
	private Handler     mHandler  = null;
	
	private WaitProgress mWaitLayer = null;
	private PayResult result = null;
	private String mAppId = "YOUR_APP_ID";
	
	public WeixinHelper(Activity activity,String appId) {
		mActivity = activity;
		mAppId = appId;

		// Bound to the main looper, so dialog, toast and listener work runs on the UI thread
		// whichever thread posts the message.
		mHandler  = new Handler(mActivity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SDK_PAY_FLAG: {
					// Hiding also removes the fragment, whose onDestroy destroys the WebView.
					mWaitLayer.hideProgress();
					PayResult payResult = (PayResult) msg.obj;
					switch (payResult.getResultCode()) {
					case PayResult.PAY_SUCCESS:
						Toast.makeText(mActivity, "微信，支付成功", Toast.LENGTH_SHORT).show();
						break;
					case PayResult.PAY_FAIL:
						Log.e(TAG, payResult.getResultMsg());
						Toast.makeText(mActivity, "微信，支付失败", Toast.LENGTH_SHORT).show();
						break;
					case PayResult.PAY_CANCEL:
						Toast.makeText(mActivity, "微信，支付取消", Toast.LENGTH_SHORT).show();
						break;
					}
					payResult.onTriggerListener();
					break;
				}
				
				// Posted when the pay app could not be started; tapping the button reports a
				// cancel through handleResult.
				case SDK_APP_NOT_INSTALL: {
					new AlertDialog.Builder(mActivity)
				    .setMessage("未检测到微信客户端，请安装后重试。")
				    .setNegativeButton("确定", new DialogInterface.OnClickListener() {
				        
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	handleResult(PayResult.PAY_CANCEL);
				        }
				    })
				    .show();
				}
				default:
					break;
				}
			}
		};
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void pay(int price, String orderId, PayListener listener, String description) {
		// Each call replaces the previous result and wait layer.
		result = new PayResult(orderId, listener);

		mWaitLayer = new WaitProgress(mActivity);
		mWaitLayer.showProgress();
		
		String query = String.format(Locale.getDefault(), "?out_trade_no=%s&total_fee=%d&return_url=%s&subject=示例商城", orderId, price, RETURN_URL);
		// Valid only after showProgress, which creates the fragment that builds this WebView.
		WebView webView = mWaitLayer.webView();
		webView.loadUrl(WX_H5_PROXY + query);
	}
	
    class WaitProgress {
    	private Context  mContext;
		/**
		 * The positive button slot carries the cancel action.
		 */
		private static final int cancelButton = DialogInterface.BUTTON_POSITIVE;
		private ProgressDialog mProgressDialog = null;
		private H5PayFragment fragment = null;

    	WaitProgress(Context context) {
    		mContext = context;
    	}
    	
    	WebView webView() {
    		return fragment.webView(); 
    	}
    	
    	boolean isShowing() { 
    		return mProgressDialog != null && 
    				mProgressDialog.isShowing(); 
    	}
    	
    	/**
    	 * Disables the cancel button; with a positive delay it is re-enabled later, and with 0 it
    	 * stays disabled until the dialog is dismissed.
    	 */
    	void disableButton(int delayMillis) {
    		if(mProgressDialog != null) {
    			Button button = mProgressDialog.getButton(cancelButton);
    			button.setEnabled(false);
    			
    			if(delayMillis > 0) {
    				mHandler.postDelayed(new Runnable(){
    					@Override
						public void run() {
    						if(mProgressDialog != null) {
    							Button button = mProgressDialog.getButton(cancelButton);
    							button.setEnabled(true);
    						}
    					}
    				}, delayMillis);
    			}
    		}
    	}
    	
    	boolean startPayApp(Uri uri) {
    		return fragment.startApp(uri);
    	}

    	void showProgress() {
		   // Repeated calls do nothing while a dialog exists, so each dialog is paired with one
		   // fragment.
		   if (mProgressDialog == null) {
			   mProgressDialog = new ProgressDialog(mActivity);
			   mProgressDialog.setIndeterminate(true);
			   mProgressDialog.setMessage("正在调起支付...");

			   mProgressDialog.setButton(cancelButton, "取消",
					   new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   handleResult(PayResult.PAY_CANCEL);
						   }
					   });

			   // Not cancelable, so the back key cannot dismiss it; only the cancel button or a
			   // delivered result closes it.
			   mProgressDialog.setCancelable(false);
			   
			   mProgressDialog.show();
			   
			   // The context must be an Activity; pay passes mActivity.
			   fragment = new H5PayFragment((Activity)mContext, WeixinHelper.this);
			   fragment.addToActivity();
		   }
		}

		void hideProgress() {
		   if (mProgressDialog != null) {
			   mProgressDialog.dismiss();
			   mProgressDialog = null;
			   
			   fragment.removeSelf();
			   fragment = null;
		   }
		}
	}

    private boolean interceptUri(Uri uri) {
		String url = uri.toString();

		if (url.startsWith("weixin://wap/pay?")) {
			// Once a result is recorded, later pay links are still intercepted but no longer
			// launch the app.
			if(!result.hasResult()) {
				if (mWaitLayer.startPayApp(uri)) {
					// Wait result of the pay app.
					mWaitLayer.disableButton(0);
				}
				else {
					mHandler.sendEmptyMessage(SDK_APP_NOT_INSTALL);
				}
			}
		} else if (url.startsWith(RETURN_URL)) {
			// The return page is swallowed without being loaded.
		} else if (url.startsWith(PAY_RESULT_SCHEME)) {
			String orderId = result.getOrderId();
			String outTradeNo = uri.getQueryParameter("out_trade_no");
			
			// orderId is dereferenced here, so it must be non-null; a mismatch or a missing
			// out_trade_no gives PAY_FAIL.
			if(orderId.equals(outTradeNo)) {
				// Success is posted after 1000 ms, so a handleResult call within that window
				// replaces it.
				handleResult(PayResult.PAY_SUCCESS, 1000);
			}
			else {
				Log.e(TAG, "orderId:" + orderId + ",out_trade_no:" + outTradeNo);
				handleResult(PayResult.PAY_FAIL);
			}
		} else {
			Log.i(TAG, "Keep doing url:" + url);			
			return false;
		}

		Log.i(TAG, "Intercepted url:" + url);
		return true;
	}

    private void handleResult(int resultCode) {
    	handleResult(resultCode, 0);
    }
    
	private void handleResult(int resultCode, int delayMillis) {
		if (result != null) {
			// Dropping any pending SDK_PAY_FLAG means only the latest result is delivered; for
			// example, a cancel during the 1000 ms success delay wins.
			if(mHandler.hasMessages(SDK_PAY_FLAG)){
				mHandler.removeMessages(SDK_PAY_FLAG);
			}
			
			result.setResult(resultCode);
			Message msg = mHandler.obtainMessage(SDK_PAY_FLAG);
			msg.obj = result;

			if(delayMillis > 0) {
				mHandler.sendMessageDelayed(msg, delayMillis);
			}
			else {
				msg.sendToTarget();
			}
		}
	}

	@Override
	public boolean checkInterceptUri(Uri uri) {
		return interceptUri(uri);
	}

	@Override
	public void onBackFromPayApp() {
		// Stops the current page and loads the order query for the stored order id; a later
		// PAY_RESULT_SCHEME navigation is then handled by interceptUri.
		WebView webView = mWaitLayer.webView();
		webView.stopLoading();
		webView.loadUrl(WX_ORDER_QUERY + "?out_trade_no=" + result.getOrderId());
	}
}
