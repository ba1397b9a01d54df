/*
 * Checks how key presses are routed once the app has started: by the Launcher's hot key table, by
 * digit sequences and by a kill flag file, and checks that the boot count is raised at start. Keys
 * are injected one at a time. Results are read from what the windows load or from the Robolectric
 * shadows.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;

import com.android.metro.bridge.uXmlCommand;
import com.android.metro.host.MetroHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

public class KeysTest extends MetroHost {
	private static void keys(int... codes) {
		for (int c : codes) key(c);
	}

	/**
	 * The trailing comma ends the key code, so a check for 13 cannot match a callback carrying
	 * 133.
	 */
	private static boolean pageGotKey(int code) {
		return loaded("window1", "javascript:onKey({\"keyCode\":" + code + ",");
	}

	@Test
	public void hotkeyTableSendsMatchingKeysToManagerAndDropsOthers() throws Exception {
		start();
		request("window2", "hide");
		js("window1", "AndroidFunction", "SetKeyCallBack", "onKey()");
		uXmlCommand hk = new uXmlCommand();
		hk.New("hotkey", "from", "Launcher", "to", "Manager");
		hk.Set("key/open/value", "file:///android_asset/setup/hot.html");
		hk.GetElement("key").setAttribute("name", "hot1");
		hk.GetElement("key").setAttribute("code", "131");
		hk.GetElement("key").setAttribute("action", "1");
		hk.GetElement("key/open").setAttribute("to", "window1");
		hk.GetElement("key/open").setAttribute("index", "0");
		request(hk);
		idle(500);
		// The table lists 131, which the Manager has just been given a hot key for, and 132, named
		// drop, which has no Manager hot key.
		request("Launcher", "hotkey_table", "value", "[{\"name\":\"hot1\",\"code\":131,\"action\":1,\"disable\":\"false\"},"
				+ "{\"name\":\"drop\",\"code\":132,\"action\":1,\"disable\":\"false\"}]");
		// 133 is absent from the table, so it reaches the page's key callback.
		key(133);
		assertTrue(pageGotKey(133));
		key(132);
		key(131);
		assertTrue(waitFor(3000, () -> loaded("window1", "file:///android_asset/setup/hot.html")));
		// Keys listed in the table are not passed to the page: 132 goes nowhere, and 131 opens
		// hot.html instead.
		assertFalse(pageGotKey(132));
		assertFalse(pageGotKey(131));
	}

	@Test
	public void digitSequencesOpenSetupAndSettings() throws Exception {
		start();
		// With no init.html on the sdcard, the sequence 1-2-3-4-7 opens the bundled setup page.
		keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7);
		assertTrue(waitFor(2000, () -> loaded("window1", "file:///android_asset/setup/setup.html")));
		File init = new File("/sdcard/metro/main/init.html");
		Files.writeString(init.toPath(), "<html></html>");
		try {
			// Once /sdcard/metro/main/init.html exists, the same sequence opens that file instead.
			keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7);
			assertTrue(waitFor(2000, () -> loaded("window1", "file:///sdcard/metro/main/init.html")));
		} finally {
			init.delete();
		}
		// The sequence 1-2-3-6-9 starts the system Settings activity.
		keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_9);
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void killFlagFinishesAndBootCountGoesUp() throws Exception {
		// Start raises the stored boot count by one, from 41 to 42.
		ShadowSystemProperties.override("persist.sys.bootcount", "41");
		start();
		assertEquals("42", SystemProperties.get("persist.sys.bootcount"));
		File flag = new File("/sdcard/manager/storage/kill_metro");
		flag.getParentFile().mkdirs();
		// Writing the kill flag makes the activity finish within 8 s; finally removes the flag so
		// it cannot end a later test's activity.
		Files.writeString(flag.toPath(), "1");
		try {
			assertTrue(waitFor(8000, app::isFinishing));
		} finally {
			flag.delete();
		}
	}
}
