/*
 * Checks the web windows' command set through the bridge: opening pages, show and hide state, load
 * completion, history and home pages, callbacks, and key and touch forwarding. It also checks
 * commands addressed to several targets at once. Pages in the Robolectric web view do not finish
 * by themselves, so pageFinished adds the history entry and calls the client's onPageFinished by
 * hand. Both windows go through the same sequence.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.metro.host.MetroHost;
import com.android.metro.tools.uWebView;

import org.junit.Test;

public class WebWindowsTest extends MetroHost {
	/** The device's web view finishing a page: it enters the history and the client hears of it. */
	private static void pageFinished(String name, String url) {
		uWebView w = view(name);
		// The history entry is added first, so the view's history already holds the URL when the
		// client is told the page finished.
		shadowOf(w).pushEntryToHistory(url);
		shadowOf(w).getWebViewClient().onPageFinished(w, url);
	}

	@Test
	public void windowCommandsOpenShowHideAndNavigate() throws Exception {
		start();
		for (String win : new String[] { "window1", "window2" }) {
			String a = "file:///android_asset/setup/a_" + win + ".html", b = "file:///android_asset/setup/b.html";
			// Hiding first makes is_show start from false, whatever state start() left behind.
			assertEquals("true", request(win, "hide"));
			assertEquals("false", request(win, "is_show"));
			assertEquals("true", request(win, "open", "value", a));
			assertTrue(loaded(win, a));
			assertEquals("true", request(win, "is_show"));
			// open_done stays false until the client hears of the finished page.
			assertEquals("false", request(win, "open_done"));
			pageFinished(win, a);
			assertEquals("true", request(win, "open_done"));
			assertEquals(a, request(win, "get_url"));
			assertEquals("false", request(win, "can_go_back"));
			request(win, "open", "value", b);
			pageFinished(win, b);
			// After b finishes there are two history entries, so going back is possible and
			// returns to a.
			assertEquals("true", request(win, "can_go_back"));
			assertEquals("true", request(win, "go_back"));
			assertEquals(a, request(win, "get_url"));
			assertEquals("true", request(win, "callback", "value", "onNews(1)"));
			assertTrue(loaded(win, "javascript:onNews(1)"));
			request(win, "hide");
			// Setting a home while hidden turns can_go_back to false. Home then loads that URL and
			// shows the window again.
			assertEquals("true", request(win, "sethome", "value", b + "?home"));
			assertEquals("false", request(win, "can_go_back"));
			assertEquals("true", request(win, "home"));
			assertEquals(b + "?home", loads(win).get(loads(win).size() - 1));
			assertEquals("true", request(win, "is_show"));
			// A home request that carries a value loads that value instead, and it becomes the
			// newest load.
			request(win, "home", "value", a + "?home2");
			assertEquals(a + "?home2", loads(win).get(loads(win).size() - 1));
		}
	}

	/** A command for several targets: the hub runs or passes on each once, and no target it lacks stops a window command. */
	@Test
	public void aCommandForSeveralTargetsReachesEachOnce() throws Exception {
		start();
		// The targets are pipe-separated, so the single call has to arrive at window1, window2 and
		// top.
		js("window1", "AndroidFunction", "JavaScriptCallback", "window1|window2|top", "both()");
		assertTrue(waitFor(5000, () -> loaded("window1", "javascript:both()") && loaded("top", "javascript:both()")));
		// The extra second gives a duplicate delivery time to appear before each target is
		// required to have exactly one.
		idle(1000);
		assertEquals(1, loads("window1").stream().filter("javascript:both()"::equals).count());
		assertEquals(1, loads("window2").stream().filter("javascript:both()"::equals).count());
		assertEquals(1, loads("top").stream().filter("javascript:both()"::equals).count());
		// GoBack and GetVisible with a target list must both return, and GetVisible must not
		// return null.
		js("window1", "AndroidFunction", "GoBack", "window1|top");
		assertNotNull(js("window1", "AndroidFunction", "GetVisible", "window1|top"));

		// Both listed windows turn gone. The expected XML also shows popup as gone.
		offMain(() -> bridge().CommandSendTo(false, "window1|window2", "hide"));
		assertTrue(waitFor(3000, () -> ManagerHost.get("/system/viewgroups/window").equals("<window>"
				+ "<view name=\"window1\" type=\"windows\" visible=\"gone\"><home/></view>"
				+ "<view name=\"window2\" type=\"windows\" visible=\"gone\"><home/></view>"
				+ "<view name=\"popup\" type=\"windows\" visible=\"gone\"><home/></view></window>")));
		// The set command reaches the store at /system/temp/both even though its target list also
		// names a window.
		offMain(() -> bridge().CommandSendTo(false, ManagerHost.cmd("set", "temp|window1", "path", "/system/temp/both", "node", "yes")));
		assertTrue(waitFor(3000, () -> ManagerHost.get("/system/temp/both").contains("yes")));
	}

	@Test
	public void keyAndTouchCommandsReachThePageCallbacks() throws Exception {
		start();
		js("window1", "AndroidFunction", "SetKeyCallBack", "onKey()");
		js("window1", "AndroidFunction", "SetTouchCallBack", "onTouch()");
		// The key fields come back as the numbers keyCode, scanCode and action in the JSON passed
		// to the key callback.
		assertEquals("true", request("window1", "key", "keycode", "21", "scancode", "105", "action", "1"));
		assertTrue(loaded("window1", "javascript:onKey({\"keyCode\":21,\"scanCode\":105,\"action\":1})"));
		assertEquals("true", request("window1", "touch", "posX", "10", "posY", "20", "posRawX", "11", "posRawY", "21", "action", "0"));
		assertTrue(loaded("window1", "javascript:onTouch({\"posX\":10,\"posY\":20,\"posRawX\":11,\"posRawY\":21,\"action\":0})"));
	}
}
