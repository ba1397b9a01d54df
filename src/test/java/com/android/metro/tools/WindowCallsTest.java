package com.android.metro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.metro.host.MetroHost;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** E1 window calls and E2 input callbacks of AndroidFunction, as a page in window1 makes them. */
public class WindowCallsTest extends MetroHost {
	private static final String SETUP = "file:///android_asset/setup/setup.html";

	@Test
	public void windowCallsOpenShowHideAndAnswer() throws Exception {
		start();
		js("window1", "AndroidFunction", "Open", "window1", SETUP);
		assertTrue(waitFor(5000, () -> loaded("window1", SETUP)));
		js("window1", "AndroidFunction", "OpenPos", "top", 10, 20, 640, 360, "file:///android_asset/setup/intro2.html");
		assertTrue(waitFor(5000, () -> loaded("top", "intro2.html") && 640 == view("top").getLayoutParams().width));
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view("top").getLayoutParams();
		assertEquals(10, lp.x);
		assertEquals(360, lp.height);
		js("window1", "AndroidFunction", "Show", "window2");
		assertTrue(waitFor(5000, () -> View.VISIBLE == view("window2").getVisibility()));
		assertEquals("true", js("window1", "AndroidFunction", "GetVisible", "window2"));
		js("window1", "AndroidFunction", "Hide", "window2");
		assertTrue(waitFor(5000, () -> View.GONE == view("window2").getVisibility()));
		assertEquals("false", js("window1", "AndroidFunction", "GetVisible", "window2"));
		js("window1", "AndroidFunction", "Show", "window2");
		assertTrue(waitFor(5000, () -> View.VISIBLE == view("window2").getVisibility()));

		assertEquals("false", js("window1", "AndroidFunction", "CanGoBack", "window1"));
		shadowOf(view("window1")).setCanGoBack(true); // the page has a history
		assertEquals("true", js("window1", "AndroidFunction", "CanGoBack", "window1"));
		js("window1", "AndroidFunction", "GoBack", "window1");
		assertTrue(waitFor(5000, () -> 1 == shadowOf(view("window1")).getGoBackInvocations()));
		js("window1", "AndroidFunction", "SetHome", "window1", "file:///android_asset/setup/factory.html");
		js("window1", "AndroidFunction", "Home", "window1");
		assertTrue(waitFor(5000, () -> loaded("window1", "factory.html")));
		js("window1", "AndroidFunction", "JavaScriptCallback", "window2", "fn(1)");
		assertTrue(waitFor(5000, () -> loaded("window2", "javascript:fn(1)")));
		js("window1", "AndroidFunction", "ToastMessage", "hello", "1");
		assertTrue(waitFor(5000, () -> "hello".equals(ShadowToast.getTextOfLatestToast())));

		js("window1", "AndroidFunction", "SetBackgroundTransparent", true);
		assertTrue(waitFor(5000, () -> 0 == shadowOf(view("window1")).getBackgroundColor()));
		js("window1", "AndroidFunction", "SetBackgroundTransparent", false);
		assertTrue(waitFor(5000, () -> 0xffffffff == shadowOf(view("window1")).getBackgroundColor()));
		js("window1", "AndroidFunction", "SetDefaultZoom", 2);
		assertEquals(2, js("window1", "AndroidFunction", "GetDefaultZoom"));
		js("window1", "AndroidFunction", "ClearWebCache", true);
		assertTrue(waitFor(5000, () -> shadowOf(view("window1")).didClearCacheIncludeDiskFiles()));
		File cached = new File((String) js("window1", "AndroidFunction", "CachePath"), "page.tmp");
		assertTrue(cached.createNewFile());
		js("window1", "AndroidFunction", "ClearAppCache", new Object[] { null });
		assertFalse(cached.exists());
	}

	@Test
	public void keysAndTouchesReachThePageUntilItHoldsThemBack() throws Exception {
		start();
		js("window1", "AndroidFunction", "Show", "window1");
		js("window1", "AndroidFunction", "Hide", "window2");
		assertTrue(waitFor(5000, () -> View.GONE == view("window2").getVisibility()));
		js("window1", "AndroidFunction", "SetKeyCallBack", "onKey(e)");
		js("window1", "AndroidFunction", "SetTouchCallBack", "onTouch(e)");
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(waitFor(5000, () -> loaded("window1", "javascript:onKey({\"keyCode\":19,\"scanCode\":0,\"action\":1})")));
		long t = SystemClock.uptimeMillis();
		view("window1").dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 40, 0));
		assertTrue(waitFor(5000, () -> loaded("window1", "javascript:onTouch({\"posX\":30,\"posY\":40")));

		js("window1", "AndroidFunction", "SetKeyCallbackDone", true);
		assertEquals(true, js("window1", "AndroidFunction", "GetKeyCallbackDone"));
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertFalse(loaded("window1", "\"keyCode\":20"));
		js("window1", "AndroidFunction", "SetKeyCallbackDone", false);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(waitFor(5000, () -> loaded("window1", "\"keyCode\":20")));
	}
}
