/*
 * Forwards WebView page-lifecycle callbacks to a uWebView: the page load is marked unfinished when
 * a page starts and finished when it ends, so the owning view can tell whether a load is in
 * progress. Every override calls the WebViewClient default first or returns its result, so
 * navigation, key handling and error handling keep the platform behaviour, and URL loads and error
 * codes are only logged.
 */
package com.android.metro.tools;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.metro.bridge.uDebug;

public class uWebViewClient extends WebViewClient {
	private uDebug udebug = new uDebug(32,"[WebViewClient]");
	/**
	 * View whose load flag the page callbacks update; when it is null they only log.
	 */
	public uWebView webView = null; 

	//----------------------------------------------------------------------------------------------
	public uWebViewClient(uWebView mwv) {
		this.webView = mwv;
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		udebug.InFnc();
		super.onPageStarted(view, url, favicon);
		if (this.webView != null) {
			// The flag is cleared before any content arrives, so the view reads it as loading
			// until onPageFinished sets it again.
			this.webView.setPageLoadFinished(false);
		}
	}
	//----------------------------------------------------------------------------------------------
	@Override 
	public void onPageFinished(WebView view, String url) { 
		udebug.InFnc();
		super.onPageFinished(view, url);
		if (this.webView != null) {
			this.webView.setPageLoadFinished(true);
		}
	}
	//----------------------------------------------------------------------------------------------
	@Override 
	public boolean shouldOverrideKeyEvent (WebView view, KeyEvent event) { 
		return super.shouldOverrideKeyEvent(view, event);
	}
	//----------------------------------------------------------------------------------------------
	@Override 
	public boolean shouldOverrideUrlLoading (WebView view, String url) { 
		udebug.lm("url="+url);
		// Returning the default result leaves the WebView to load the URL itself.
		return super.shouldOverrideUrlLoading(view, url);
	}
	//----------------------------------------------------------------------------------------------
	@Override 
	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) { 
		udebug.lm(31,"errorCode = %d", errorCode); 	
		super.onReceivedError(view, errorCode, description, failingUrl);
	}
	//----------------------------------------------------------------------------------------------
}
