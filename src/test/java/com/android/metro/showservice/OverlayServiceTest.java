/*
 * Drives the four overlay windows (top, center, bottom, hidden) with the same requests and page
 * calls used for web windows. These cover opening, callbacks, hide and show, placement, going back
 * and load-done state. Visibility is read from each overlay's view, and waits allow for changes
 * that arrive later. The second test creates the service without the app, checks that its overlay
 * views are in the window manager, and checks that destroy removes them.
 */
package com.android.metro.showservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.android.metro.host.MetroHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A3: XML commands sent through the Launcher bridge reach the overlay windows of uShowService. */
public class OverlayServiceTest extends MetroHost {
	/**
	 * A fragment with the window name is added per window, so each window's load URL is distinct
	 * for loaded().
	 */
	private static final String PAGE = "file:///android_asset/setup/intro2.html";

	@Test
	public void overlayCommands() throws Exception {
		start();
		for (String name : new String[] { "top", "center", "bottom", "hidden" }) {
			assertEquals(name, "true", request(name, "open", "value", PAGE + "#" + name));
			// An open must both load the page and leave the view visible.
			assertTrue(name, waitFor(5000, () -> loaded(name, PAGE + "#" + name) && View.VISIBLE == view(name).getVisibility()));
			assertEquals(name, "true", request(name, "callback", "value", "cb_" + name + "()"));
			assertTrue(name, waitFor(5000, () -> loaded(name, "javascript:cb_" + name + "()")));
			assertEquals(name, "true", request(name, "hide"));
			assertTrue(name, waitFor(5000, () -> View.GONE == view(name).getVisibility()));
			assertEquals(name, "true", request(name, "show"));
			assertTrue(name, waitFor(5000, () -> View.VISIBLE == view(name).getVisibility()));
		}
		// A page in window1 can hide and show another overlay through the page API.
		js("window1", "AndroidFunction", "Hide", "bottom");
		assertTrue(waitFor(5000, () -> View.GONE == view("bottom").getVisibility()));
		js("window1", "AndroidFunction", "Show", "bottom");
		assertTrue(waitFor(5000, () -> View.VISIBLE == view("bottom").getVisibility()));
		// The callback call is made from the top overlay's page and runs in window1.
		js("top", "AndroidFunction", "JavaScriptCallback", "window1", "fromTop()");
		assertTrue(waitFor(5000, () -> loaded("window1", "javascript:fromTop()")));
		assertEquals("false", request("top", "open_done"));
		// This runs the view's client callbacks for a successful load, which is why open_done
		// answers true at the end.
		shadowOf(view("top")).performSuccessfulPageLoadClientCallbacks(); // the device's pages load
		// The x, y, w and h attributes become the window layout's x, y, width and height.
		assertEquals("true", request("top", "open", "value", PAGE, "x", "10", "y", "20", "w", "300", "h", "100"));
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view("top").getLayoutParams();
		assertEquals(10, lp.x);
		assertEquals(20, lp.y);
		assertEquals(300, lp.width);
		assertEquals(100, lp.height);

		assertEquals("true", request("center", "is_show"));
		request("center", "hide");
		assertEquals("false", request("center", "is_show"));
		assertEquals("false", request("bottom", "can_go_back"));
		// Once the shadow reports that it can go back, can_go_back answers true, and go_back calls
		// goBack exactly once.
		shadowOf(view("bottom")).setCanGoBack(true);
		assertEquals("true", request("bottom", "can_go_back"));
		request("bottom", "go_back");
		assertEquals(1, shadowOf(view("bottom")).getGoBackInvocations());
		assertEquals("true", request("top", "open_done"));
	}

	/** The service's overlay windows leave the window manager when the service is destroyed. */
	@Test
	public void destroyRemovesTheOverlayWindows() {
		ServiceController<uShowService> service = Robolectric.buildService(uShowService.class).create();
		// The shadow window manager lists the views added to it.
		ShadowWindowManagerImpl wm = (ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
		// These static views are filled in by the service's create.
		View[] overlays = { uShowService.gOverlayViewTop, uShowService.gOverlayViewCenter, uShowService.gOverlayViewBottom, uShowService.gOverlayViewHidden };
		for (View v : overlays) assertTrue(wm.getViews().contains(v));
		service.destroy();
		for (View v : overlays) assertFalse(wm.getViews().contains(v));
	}
}
