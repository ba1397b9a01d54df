/*
 * Opens a page in the popup view and checks that hide and show flip is_show. It also checks that
 * go_back replies true and makes exactly one back call once the shadowed WebView reports it can go
 * back.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.metro.host.MetroHost;

import org.junit.Test;

public class PopupTest extends MetroHost {
	@Test
	public void popupOpensShowsHidesAndGoesBack() throws Exception {
		start();
		assertEquals("true", request("popup", "open", "value", "file:///android_asset/setup/splash.html"));
		assertTrue(waitFor(5000, () -> loaded("popup", "setup/splash.html")));
		assertEquals("true", request("popup", "is_show"));
		request("popup", "hide");
		assertEquals("false", request("popup", "is_show"));
		request("popup", "show");
		assertEquals("true", request("popup", "is_show"));
		shadowOf(view("popup")).setCanGoBack(true);
		assertEquals("true", request("popup", "go_back"));
		assertEquals(1, shadowOf(view("popup")).getGoBackInvocations());
	}
}
