/*
 * Chrome client for a uWebView that records page-load progress. Once first-highlight is enabled,
 * it asks the web view to focus its HTML when loading is nearly done. Alerts and database quota go
 * to the default WebChromeClient handling.
 */
package com.android.metro.tools;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.android.metro.bridge.uDebug;

public class uWebChromeClient extends WebChromeClient
{
	private uDebug udebug = new uDebug(32, "[WebChromeClient]");
	public uWebView webView = null;

	private Boolean mSetFirstHighlight = false;
	private Integer mProgress = 0;
	
    public uWebChromeClient(uWebView mwv)
    {
    	webView = mwv;
    }

	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		mProgress = newProgress;

		// The check fires on every callback at 99 or 100, so setFocusHtml can run more than once
		// per load; the cast needs this client to be attached to a uWebView.
		if (true == mSetFirstHighlight.booleanValue() && 99 <= newProgress) {
			udebug.lm("mHandler.postDelayed(mRunnable, 200)");
                ((uWebView)view).setFocusHtml();
		}
		
		super.onProgressChanged(view, newProgress);
	}
	
	public Integer getProgress() {
		return mProgress;
	}

	public void setProgress(Integer progress) {
		mProgress = progress;
	}
	
	@Override
	public boolean onJsAlert(	WebView view,
								String url,
								String message,
								JsResult result)
	{
		return super.onJsAlert(view, url, message, result);
	}
	
	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		
		super.onExceededDatabaseQuota(url, databaseIdentifier, currentQuota,
				estimatedSize, totalUsedQuota, quotaUpdater);
	}

	public void SetFirstHighlight(Boolean lock) {
		mSetFirstHighlight = lock;
	}

}
