/*
 * Hosts the payment WebView in a fragment so its lifecycle follows the activity and the pay app
 * can be launched for a result. webView lazily builds the WebView and routes navigations reported
 * through shouldOverrideUrlLoading to the H5Callback. startApp and onActivityResult tell the
 * callback when the user comes back from the pay app. The owner calls addToActivity after
 * construction and removeSelf when done, and onDestroy then releases the WebView.
 */
package com.calberex.alipayh5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("ValidFragment")
public class H5PayFragment extends Fragment {
    private static final String TAG = "H5PayFragment";

    private Activity mActivity;
    private H5Callback callback = null;
    private WebView webView_ = null;
    private boolean startAppOk = false;

    public H5PayFragment(Activity context, H5Callback callback) {
        mActivity = context;
        this.callback = callback;
    }

    /**
     * Empty constructor; on this path callback stays null and mActivity is only set in onAttach.
     */
    public H5PayFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps mActivity pointing at the activity the fragment is actually attached to, which
        // addToActivity and removeSelf use.
        mActivity = activity;
    }

    /**
     * Added by tag without a container view; FragmentTransaction.commit applies the change
     * asynchronously.
     */
    public void addToActivity() {
        FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
        transaction.add(this, "h5pay_fragment");
        transaction.commit();
    }

    public void removeSelf() {
        FragmentTransaction transaction = mActivity.getFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public  WebView webView() {
        // Created once and reused, so the settings and client are applied only on the first call.
        if (webView_ == null) {
            webView_ = new WebView(mActivity);
            WebSettings webSettings = webView_.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDomStorageEnabled(true);
            webSettings.setGeolocationEnabled(true);

            webView_.setWebViewClient(new WebViewClient() {
                // Only one overload handles URLs. Whichever the platform calls first sets its
                // flag, and the other then returns false without asking the callback. Example: if
                // the WebResourceRequest form runs first, newApiHandled becomes true and later
                // String-form calls only log.
                boolean oldApiHandled = false;
                boolean newApiHandled = false;
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "Callback to WebViewClient.shouldOverrideUrlLoading(WebView view, String url)");
                    if (!newApiHandled) {
                        oldApiHandled = true;
                        if (callback.checkInterceptUri(Uri.parse(url))) {
                            return true;
                        }
                    } else {
                        Log.i(TAG, "New api handle the callBack and here ignore.");
                    }
                    return false;
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)  {
                    Log.d(TAG, "Callback to WebViewClient.shouldOverrideUrlLoading(WebView view, WebResourceRequest request)");

                    if (!oldApiHandled) {
                        newApiHandled = true;
                        if (callback.checkInterceptUri(request.getUrl())) {
                            return true;
                        }
                    } else {
                        Log.i(TAG, "Old api handle the callBack and here ignore.");
                    }
                    return false;
                }
            });
        }
        return  webView_;
    }

    /**
     * Launches with request code 1. If no activity handles the scheme, ActivityNotFoundException
     * is caught and false is returned. startAppOk records whether the launch happened, so
     * onActivityResult reports only real returns.
     */
    boolean startApp(Uri url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            startActivityForResult(intent, 1);
            startAppOk = true;
            return true;
        } catch (ActivityNotFoundException exception) {
            startAppOk = false;
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        return webView();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "PayFragment onResume()");
        super.onResume();
        // resumeTimers and pauseTimers act on all WebViews in the process; here they are paired
        // with the fragment's resume and pause.
        webView_.onResume();
        webView_.resumeTimers();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "PayFragment onPause()");
        super.onPause();
        webView_.onPause();
        webView_.pauseTimers();
    }

    @Override
    public void onDestroy() {
        // Timers may still be paused from onPause; resuming them before destroy keeps them from
        // staying paused for other WebViews in the process.
        webView_.resumeTimers();
        webView_.destroy();
        webView_ = null;

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "Come back from pay app. requestCode:" + requestCode + ",resultCode:" + resultCode);

        // Any result code counts as a return; the callback then lets the user confirm or cancel by
        // hand.
        if (startAppOk) {
            callback.onBackFromPayApp();
        }
    }

}
