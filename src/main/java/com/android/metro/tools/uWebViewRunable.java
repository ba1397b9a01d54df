/*
 * Holds a uWebView reference for a Runnable whose run method does nothing, so running it has no
 * effect.
 */
package com.android.metro.tools;

public class uWebViewRunable implements Runnable {
	public uWebView webView = null; 
	//----------------------------------------------------------------------------------------------
	public uWebViewRunable(uWebView mwv) {
		this.webView = mwv;
	}
	//----------------------------------------------------------------------------------------------
	@Override
	public void run() {
	}
}
