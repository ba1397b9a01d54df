package com.android.metro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.metro.host.MetroHost;
import com.android.usystemsettings.uSystemSettingService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** E9 network calls of AndroidFunction, as a page in window1 makes them; settings go to the SystemSettings app. */
public class NetworkCallsTest extends MetroHost {
	private static Object call(String method, Object... args) throws Exception {
		return js("window1", "AndroidFunction", method, args);
	}

	private static String setting(String name) {
		synchronized (uSystemSettingService.values) {
			return uSystemSettingService.values.get(name);
		}
	}

	@Test
	public void networkCalls() throws Exception {
		start();
		assertEquals("11.1.3.197", call("IPv4"));
		assertEquals("02:00:0B:01:03:C5", call("MacAddress"));
		assertEquals(0, call("IsWifi"));
		assertEquals(true, call("NetworkConnected"));
		assertEquals(1, call("Ping", "11.1.1.97"));
		assertEquals(0, call("Ping", "11.1.1.98"));
		assertEquals("{\"aplist\":[]}", call("GetApList"));

		try {
			assertEquals("true", call("SetNetwork", "true", "eth0", "", "", "static", "11.1.3.198", "11.1.1.1", "255.0.0.0", "11.1.1.1"));
			assertEquals("11.1.3.198", setting("ip"));
			call("SetNetwork", "eth0", "", "", "static", "11.1.3.199", "11.1.1.1", "255.0.0.0", "11.1.1.2");
			assertTrue(waitFor(5000, () -> "11.1.3.199".equals(setting("ip")) && "11.1.1.2".equals(setting("gateway"))));
			String stored = (String) call("GetNetwork", "false");
			assertTrue(stored, stored.contains("\"ifname\":\"eth0\"") && stored.contains("\"ip\":\"11.1.3.199\""));
			assertEquals("false", call("SetNetwork", "true", "wlan0", "", "", "dhcp", "", "", "", ""));
			assertEquals("true", call("SetNetworkDisable", "true", "wlan0"));
			assertEquals("wlan0", setting("ifname"));

			call("SetTimeZone", "Asia/Seoul");
			assertEquals("Asia/Seoul", TimeZone.getDefault().getID());
			// online over wifi only
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, null);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
			shadowOf(cm).setActiveNetworkInfo(wifi);
			assertEquals(true, call("NetworkConnected"));
		} finally {
			stop();
			new File("/sdcard/metro/storage/storage.xml").delete(); // the network settings stored
		}
	}
}
