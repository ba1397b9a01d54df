package com.android.metro.host;

import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

/**
 * Host shadow (not part of the app): the device's input dispatcher. An injected key event
 * (Instrumentation.sendKeySync) reaches the focused activity's dispatchKeyEvent on the main thread,
 * as the system delivers it; Robolectric's own injection delivers nothing. In the wait modes the
 * caller waits (at most 5 s) until the activity has handled it.
 */
@Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false)
public class ShadowHostInputManagerGlobal extends ShadowInputManagerGlobal {
	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode) {
		if (!(event instanceof KeyEvent) || null == MetroHost.app || MetroHost.app.isDestroyed()) return false;
		FutureTask<Boolean> task = new FutureTask<Boolean>(() -> MetroHost.app.dispatchKeyEvent((KeyEvent) event));
		new Handler(Looper.getMainLooper()).post(task);
		if (0 == mode) return true;
		try {
			return task.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			return false;
		}
	}
}
