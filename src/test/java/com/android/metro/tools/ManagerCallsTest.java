/*
 * Makes AndroidFunction calls as window1's page would, and checks how the Manager and the XML
 * store respond. The first test covers tracked downloads, unzipping, JSON commands, actions,
 * hotkeys, starting an activity and the JSON helpers. The second covers reading and writing the
 * XML store, version queries and setup values. The systemXml and att helpers catch exceptions, so
 * they can be used inside waitFor predicates.
 */
package com.android.metro.tools;

import static com.android.metro.host.TrainPeer.httpServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.android.metro.bridge.Utils;
import com.android.metro.host.MetroHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** E5 Manager work, E7 XML store and setup, E8 versions: AndroidFunction calls as a page in window1 makes them. */
public class ManagerCallsTest extends MetroHost {
	private static final String DIR = "/sdcard/metro/test_manager";

	private static Object call(String method, Object... args) throws Exception {
		return js("window1", "AndroidFunction", method, args);
	}

	@Test
	public void downloadsActionsHotkeysAndJson() throws Exception {
		// The local server answers "package" for the request.
		HttpServer server = httpServer("package");
		try {
			start();
			new File(DIR).mkdirs();
			String url = "http://11.1.1.97:" + server.getAddress().getPort() + "/pkg.zip";
			// The arguments are name, version, URL, local path, callback target and callback
			// function. The callback is checked only after the file has been written.
			call("Download", "pkg", "1.0.2", url, DIR + "/pkg.bin", "window1", "dl_done()");
			assertTrue(waitFor(10000, () -> loaded("window1", "javascript:dl_done()")));
			assertEquals("package", Files.readString(new File(DIR, "pkg.bin").toPath()));
			String info = (String) call("GetDownloadInfo", "pkg");
			assertTrue(info, info.contains("\"name\":\"pkg\"") && info.contains("\"version\":\"1.0.2\"") && info.contains("pkg.bin"));
			assertEquals("1.0.2", call("GetDownloadsLocalVersion", "pkg"));
			// An unknown name gives an empty version.
			assertEquals("", call("GetDownloadsLocalVersion", "none"));
			// Versions are compared part by part as numbers, so 1.0.10 counts as newer than 1.0.2
			// and equal versions give false.
			assertEquals(true, call("GetNeedDownload", "1.0.2", "1.0.10"));
			assertEquals(false, call("GetNeedDownload", "1.0.2", "1.0.2"));

			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(DIR + "/z.zip"))) {
				zip.putNextEntry(new ZipEntry("u/x.txt"));
				zip.write("zipped".getBytes());
			}
			// The zip entry's folder u/ is created under out.
			call("Unzip", DIR + "/z.zip", DIR + "/out", "true", "");
			assertEquals("zipped", Files.readString(new File(DIR, "out/u/x.txt").toPath()));

			// JsonRun takes an object keyed by the command name. Here it sends a callback to
			// window1.
			call("JsonRun", "{\"callback\":{\"to\":\"window1\",\"value\":\"jr()\"}}");
			assertTrue(waitFor(5000, () -> loaded("window1", "javascript:jr()")));
			// SetAction takes a flat form and SetAction2 a nested one. Both end up as named
			// actions in the system XML, and Manager action commands then run them.
			call("SetAction", "{\"name\":\"a1\",\"cmd\":[{\"cmd\":\"callback\",\"index\":0,\"to\":\"window1\",\"data\":{\"value\":\"a1()\"}}]}");
			call("SetAction2", "{\"set_action\":{\"action\":{\"name\":\"a2\",\"cmd\":[{\"callback\":{\"index\":\"0\",\"to\":\"window1\",\"value\":\"a2()\"}}]}}}");
			assertTrue(waitFor(5000, () -> systemXml().contains("<name><![CDATA[a1]]></name>") && systemXml().contains("<name><![CDATA[a2]]></name>")));
			bridge().CommandSendTo(false, "Manager", "action", "name", "a1");
			bridge().CommandSendTo(false, "Manager", "action", "name", "a2");
			assertTrue(waitFor(5000, () -> loaded("window1", "javascript:a1()") && loaded("window1", "javascript:a2()")));
			// ResetAction answers true while the action exists and false once it has been removed.
			assertEquals(true, call("ResetAction", "a1"));
			assertFalse(systemXml().contains("<name><![CDATA[a1]]></name>"));
			assertEquals(false, call("ResetAction", "a1"));

			// The hotkey codes 131 and 132 are KEYCODE_F1 and KEYCODE_F2, which are the keys
			// pressed below.
			call("SetHotKey", "{\"cmd\":\"hotkey\",\"name\":\"hk\",\"code\":\"131\",\"action\":1,\"cmds\":[{\"cmd\":\"callback\",\"index\":0,"
					+ "\"to\":\"window1\",\"request\":\"false\",\"data\":{\"value\":\"hk()\"}}]}");
			call("SetHotKey2", "{\"hotkey\":{\"name\":\"hk2\",\"att\":{\"code\":132,\"action\":1},\"cmd\":[{\"callback\":{\"index\":\"0\","
					+ "\"to\":\"window1\",\"value\":\"hk2()\"}}]}}");
			// The idle gives the two hotkeys a second to be stored before the keys are pressed.
			idle(1000);
			key(KeyEvent.KEYCODE_F1);
			key(KeyEvent.KEYCODE_F2);
			assertTrue(waitFor(5000, () -> loaded("window1", "javascript:hk()") && loaded("window1", "javascript:hk2()")));
			call("HotkeyDisable", "hk", true);
			// Disabling a hotkey shows up as disable="true" on its key node.
			assertTrue(waitFor(5000, () -> "true".equals(att("/system/hotkey/key[@name='hk']", "disable"))));

			// pkage becomes the action of the started intent, and page becomes a string extra.
			call("Intent", "{\"pkage\":\"com.example.viewer\",\"page\":\"2\"}");
			assertTrue(waitFor(5000, () -> null != shadowOf(app).peekNextStartedActivity()));
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals("com.example.viewer", started.getAction());
			assertEquals("2", started.getStringExtra("page"));

			assertTrue(((String) call("GetJsonTemplet", "download")).contains("\"cmd\":\"download\""));
			// With a null source, JSONs starts from an empty object, and a dotted path creates the
			// nested objects. JSONi sets a number. The bracket form a['c'] adds a key beside the
			// existing one.
			assertEquals("{\"a\":{\"b\":\"x\"}}", call("JSONs", null, "a.b", "x"));
			assertEquals("{\"a\":{\"n\":5}}", call("JSONi", "{\"a\":{}}", "a.n", 5));
			assertEquals("{\"a\":{\"b\":\"x\",\"c\":\"y\"}}", call("JSONs", "{\"a\":{\"b\":\"x\"}}", "a['c']", "y"));
			// members that are JSON null are left out
			call("JsonRun", "{\"set\":{\"value\":{\"path\":\"/system/temp/jn\",\"node\":{\"a\":{\"att\":{\"k\":\"v\",\"m\":null}},\"b\":null}}}}");
			assertTrue(waitFor(5000, () -> "v".equals(att("/system/temp/jn/a", "k"))));
			// A null att does not stop the open from loading.
			call("JsonRun", "{\"open\":{\"to\":\"window1\",\"att\":null,\"value\":\"file:///null-att.html\"}}");
			assertTrue(waitFor(5000, () -> loaded("window1", "file:///null-att.html")));
			call("JsonRun", "{\"callback\":{\"to\":\"window1\",\"data\":{\"value\":\"jn()\",\"x\":null}}}");
			assertTrue(waitFor(5000, () -> loaded("window1", "javascript:jn()")));
		} finally {
			server.stop(0);
			Utils.Del(DIR);
		}
	}

	@Test
	public void xmlStoreSetupAndVersions() throws Exception {
		start();
		// SetXmlNode adds the child "page" under the given path and answers 1.
		assertEquals(1, call("SetXmlNode", "/system/temp", "page"));
		assertEquals(1, call("IsXmlNode", "/system/temp/page"));
		assertEquals(1, call("SetXmlNodeValue", "/system/temp/page", "color", "red"));
		assertEquals("red", call("GetXmlNodeValue", "/system/temp/page/color"));
		// With two arguments, SetXmlNodeValue replaces the value at the path. With three, it
		// writes a named child, as above.
		assertEquals(1, call("SetXmlNodeValue", "/system/temp/page/color", "blue"));
		assertEquals("blue", call("GetXmlNodeValue", "/system/temp/page/color"));
		assertEquals(1, call("SetXmlNodeAtt", "/system/temp/page", "font", "size", "12"));
		assertEquals("12", call("GetXmlNodeAtt", "/system/temp/page/font", "size"));
		assertTrue(((String) call("GetSystemXml")).contains("<color><![CDATA[blue]]></color>"));
		// Resetting page removes its color child.
		call("ResetXmlNode", "/system/temp/page");
		assertEquals(0, call("IsXmlNode", "/system/temp/page/color"));

		assertEquals(com.android.metro.metroapp.MainActivity.msi.version.main, call("GetUiVersion"));
		assertEquals("1.0.0.1", call("GetLauncherVersion"));
		assertEquals(com.android.metro.metroapp.MainActivity.msi.version.main, call("MainVersion"));
		assertEquals(app.source_version(), call("SourceReversion"));
		// The kernel version is read from ro.build.version.incremental, with "0" as the default.
		assertEquals(android.os.SystemProperties.get("ro.build.version.incremental", "0"), call("GetKernelVersion"));
		try {
			call("SetSetupInfo", "volume", "5");
			call("SetSetupInfo", "tvtype", "hd");
			assertTrue(waitFor(5000, () -> "hd".equals(app.getSharedPreferences("setupinfo", Context.MODE_PRIVATE).getString("tvtype", null))));
			assertEquals("5", app.getSharedPreferences("setupinfo", Context.MODE_PRIVATE).getString("volume", null));
		} finally {
			// The app is stopped before the stored setup file is deleted.
			stop();
			new File("/sdcard/metro/storage/storage.xml").delete(); // the setup values stored
		}
	}

	private static String systemXml() {
		try {
			return (String) call("GetSystemXml");
		} catch (Exception e) {
			return "";
		}
	}

	private static String att(String path, String name) {
		try {
			return (String) call("GetXmlNodeAtt", path, name);
		} catch (Exception e) {
			return null;
		}
	}
}
