package com.android.metro.host;

import android.webkit.WebView;

import com.android.metro.tools.uWebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host shadow (not part of the app): the device's web view, keeping every URL or javascript: text
 * that a view loads, with the view's name, as the host prints and tests read them.
 */
@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {
	/** Each load as { view name, url }. */
	public static final List<String[]> loads = new ArrayList<String[]>();

	@RealObject private WebView real;

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		String name = real instanceof uWebView ? ((uWebView) real).getName() : "webview";
		synchronized (loads) {
			loads.add(new String[] { name, url });
		}
	}
}
