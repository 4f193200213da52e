/*
 * Hosts a WebView inside a tag-only fragment so a payment web page can run and hand control to an
 * external pay app. Every URL the page navigates to goes to H5Callback.checkInterceptUri, and its
 * answer decides whether the WebView loads it. startApp launches the external app with
 * startActivityForResult, so the app's return arrives in onActivityResult, which then calls
 * onBackFromPayApp. webView() builds the WebView lazily, and the lifecycle methods pause, resume
 * and finally destroy that same instance.
 */
package com.calberex.wxh5;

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
	/**
	 * Set by the two-argument constructor as well as by onAttach, so webView() can build the
	 * WebView before the fragment transaction has run.
	 */
	private Activity mActivity;
	private H5Callback callback = null;
	private WebView webView_ = null;
	/**
	 * True only while the last startApp call succeeded; it gates onActivityResult so a failed
	 * launch never triggers the return callback.
	 */
	private boolean startAppOk = false;

	public H5PayFragment(Activity activity, H5Callback callback) {
		mActivity = activity;
		this.callback = callback;
	}

	public H5PayFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@SuppressWarnings("deprecation")
	public void addToActivity(){
		FragmentTransaction t = mActivity.getFragmentManager().beginTransaction();
		t.add(this, "h5pay_fragment");
		t.commit();
	}
	
	@SuppressWarnings("deprecation")
	public void removeSelf(){
		FragmentTransaction t = mActivity.getFragmentManager().beginTransaction();
		t.remove(this);
		t.commit();
	}

	@SuppressLint("SetJavaScriptEnabled")
	public WebView webView() {
		// Built on the first call and reused afterwards; onCreateView returns this same instance,
		// so a URL loaded before attachment keeps running.
		if (webView_ == null) {
			webView_ = new WebView(mActivity);

			WebSettings webSettings = webView_.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccess(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setDomStorageEnabled(true);
			webSettings.setGeolocationEnabled(true);

			webView_.setWebViewClient(new WebViewClient() {
				// The first overload to fire sets its flag, and from then on the other overload
				// returns false, so only one overload ever forwards URLs to checkInterceptUri.
				boolean oldApiHandled = false;
				boolean newApiHandled = false;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					Log.d(TAG,
							"Callback to WebViewClient.shouldOverrideUrlLoading(WebView view, String url)");
					if (!newApiHandled) {
						oldApiHandled = true;
						Uri uri = Uri.parse(url);
						// Returning true stops the WebView from loading the URL; false lets it
						// load.
						return callback.checkInterceptUri(uri);
					}
					Log.i(TAG,
							"New api handle the callBack and here ignore.");
					return false;
				}

				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						WebResourceRequest request) {
					Log.d(TAG,
							"Callback to WebViewClient.shouldOverrideUrlLoading(WebView view, WebResourceRequest request)");
					if (!oldApiHandled) {
						newApiHandled = true;
						Uri uri = request.getUrl();
						return callback.checkInterceptUri(uri);
					}
					Log.i(TAG, "Old api handle the callBack and here ignore.");

					return false;
				}
			});

		}
		return webView_;
	}

    boolean startApp(Uri uri){
    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	try{
    		startActivityForResult(intent, 1);
    	}catch(ActivityNotFoundException e){
    		startAppOk = false;
    		return false;
    	}
    	
    	startAppOk = true;
    	return true;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return webView();
	}
	
    @Override
    public void onResume() {
        Log.i(TAG, "PayFragment onResume()");

        super.onResume();

        // webView_ exists here because onCreateView, which runs before onResume, has created it at
        // the latest.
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
    	// Timers are resumed before destroy because pauseTimers acts on every WebView in the
    	// process, not only this one.
    	webView_.resumeTimers();
    	webView_.destroy();
    	webView_ = null;
    	
    	super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.i(TAG, "Come back from pay app. requestCode:" + requestCode + ",resultCode:" + resultCode);
        // Calls back only after a successful launch; requestCode and resultCode are logged but do
        // not decide the outcome.
        if(startAppOk) {
        	callback.onBackFromPayApp();
        }
    }
}
