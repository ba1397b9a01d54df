/*
 * Checks the state right after start: the three bridges are connected, the system document answers
 * a version query, the HTTP server on port 8090 serves the project's pom.xml, the manager thread
 * is running and the start pages are loaded. The second case puts a newer UI version on the sdcard
 * and expects its intro page to open instead of the bundled one.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.host.MetroHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class MainActivityStartTest extends MetroHost {
	@Test
	public void startConnectsTheBridgesAndOpensTheStartPages() throws Exception {
		start();
		uBridgeGroup group = ((uXMLManager) field(app, "xmlManager")).mBridgeGroup;
		for (String name : new String[] { "Launcher", "ShowService", "SystemSettings" })
			assertTrue(name, group.GetBridge(name).IsConnected());
		uXmlCommand get = new uXmlCommand();
		get.New("get", "from", "Launcher", "to", "system", "path", "/system/info/version/launcher");
		assertTrue(request(get).contains("1.0.0.1"));
		try (InputStream in = new URL("http://127.0.0.1:8090/pom.xml").openStream()) {
			assertTrue(new String(in.readAllBytes()).contains("<artifactId>metroapp</artifactId>"));
		}
		Object manager = field(field(app, "metrorun"), "mmanager");
		assertTrue((Boolean) field(field(manager, "mt_thread"), "running"));
		// window2 shows the splash, while window1's first load is the bundled intro.
		assertTrue(loaded("window2", "file:///android_asset/setup/splash.html"));
		assertEquals("file:///android_asset/setup/intro.html", loads("window1").get(0));
	}

	@Test
	public void aNewerUiOnTheSdcardIsOpenedInstead() throws Exception {
		File main = new File("/sdcard/metro/main");
		main.mkdirs();
		Files.writeString(new File(main, "version").toPath(), "9.0.0");
		Files.writeString(new File(main, "intro.html").toPath(), "<html></html>");
		try {
			start();
			assertTrue(loaded("window1", "file:///sdcard/metro/main/intro.html"));
		} finally {
			new File(main, "version").delete();
		}
	}
}
