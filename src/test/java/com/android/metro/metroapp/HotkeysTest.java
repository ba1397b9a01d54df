package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.android.metro.bridge.uXmlCommand;
import com.android.metro.tools.uHotKeyTable;

import java.util.List;

import org.junit.Test;

public class HotkeysTest extends ManagerHost {
	/** A hot key as AndroidFunction.SetHotKey builds it; no commands removes the key. */
	static uXmlCommand hotkey(String name, uXmlCommand... cmds) {
		uXmlCommand c = new uXmlCommand();
		c.New("hotkey", "from", "Launcher", "to", "Manager");
		c.NewNodeName("", "key");
		c.SetNodeAtt("key", "name", name, "code", Integer.toString(KeyEvent.KEYCODE_F1), "action", "1");
		for (int i = 0; i < cmds.length; i++) nest(c, "key", i, cmds[i]);
		return c;
	}

	/** The Launcher's entry for the F1 key: its disable flag, or null when the table has none. */
	static Boolean launcherKey() throws Exception {
		for (Object k : (List<?>) field(field(app, "hotkeys"), "hotkeys"))
			if (KeyEvent.KEYCODE_F1 == (Integer) field(k, "keyCode")) return (Boolean) field(k, "disable");
		return null;
	}

	/**
	 * The identity test covers null on both sides; equals covers two distinct Boolean objects.
	 * Checked exceptions are rethrown unchecked so this can run inside the waitFor lambdas.
	 */
	static boolean launcherKeyIs(Boolean disable) {
		try {
			return disable == launcherKey() || (null != disable && disable.equals(launcherKey()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void aHotKeyRunsItsCommandsAndTheLauncherTableFollows() throws Exception {
		start();
		uHotKeyTable table = (uHotKeyTable) field(app, "hotkeys");
		assertEquals("true", request(hotkey("hk", mark("hk", "pressed"))));
		assertTrue(waitFor(3000, () -> launcherKeyIs(false)));
		key(KeyEvent.KEYCODE_F1);
		assertTrue(waitFor(3000, () -> get("/system/temp/hk").contains("pressed")));
		// the event disables the key while it runs, then the Manager enables it and syncs again
		assertTrue(waitFor(3000, () -> launcherKeyIs(false)));

		assertEquals("true", request(cmd("hotkey_disable", "Manager", "name", "hk", "disable", "true")));
		assertTrue(waitFor(3000, () -> launcherKeyIs(true)));
		assertEquals("true", request(cmd("hotkey_disable", "Manager", "name", "hk", "disable", "false")));
		assertTrue(waitFor(3000, () -> launcherKeyIs(false)));

		// The sync request that follows is what must put hk back in the table.
		app.HotkeyUpdate(null);
		assertEquals("true", request("Manager", "hotkey_table_sync"));
		assertTrue(waitFor(3000, () -> table.hasKey("hk")));

		// With no commands the key is removed: F1 leaves the Launcher table and /system/hotkey/key
		// is gone.
		assertEquals("true", request(hotkey("hk")));
		assertTrue(waitFor(3000, () -> launcherKeyIs(null)));
		assertEquals("fail", get("/system/hotkey/key"));

		// a key given without code or action, as SetHotKey sends a page's key without them
		uXmlCommand nocode = new uXmlCommand();
		nocode.New("hotkey", "from", "Launcher", "to", "Manager");
		nocode.NewNodeName("", "key");
		nocode.SetNodeAtt("key", "name", "nocode");
		nest(nocode, "key", 0, mark("nc", "x"));
		assertEquals("true", request(nocode));
		assertTrue(waitFor(3000, () -> table.hasKey("nocode")));
	}
}
