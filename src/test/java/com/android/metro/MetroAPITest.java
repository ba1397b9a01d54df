package com.android.metro;

import static com.android.metro.host.TrainPeer.*;
import static com.android.metro.MetroMulticastInterfaceTest.pageReady;
import static com.android.metro.MetroMulticastInterfaceTest.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.metro.host.MetroHost;

import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class MetroAPITest extends MetroHost {
	static int visibility() throws Exception {
		View v = (View) field(app, "mDoorBrokenView");
		return null == v || null == v.getParent() ? -1 : v.getVisibility();
	}

	@Test
	public void pageCallsAnswerSendTheirRepliesAndHoldMulticastWhileUpgrading() throws Exception {
		start();
		pageReady();
		assertEquals("RD", js("window1", "Metro", "ModelType"));
		try (MulticastSocket rsp = peerListen("230.0.1.1", 50000)) {
			js("window1", "Metro", "UpdateRsp", 1, 50, 0, 2, "ok");
			byte[] d = received(rsp, STRUCT_MSG.DEF.UpgradeRsp, 3000);
			assertNotNull(d);
			assertArrayEquals(new byte[] { 11, 1, 3, (byte) 197 }, Arrays.copyOfRange(d, 12, 16));
			assertEquals(50, d[12 + 8]);
			js("window1", "Metro", "LogRsp", 1, 2, 3, 4, "20240101", "20240102", "log.txt");
			d = received(rsp, STRUCT_MSG.DEF.LogRsp, 3000);
			assertNotNull(d);
			assertTrue(new String(d, StandardCharsets.ISO_8859_1).contains("log.txt"));
		}
		js("window1", "Metro", "SetUpgradeStatus", true);
		assertEquals(true, js("window1", "Metro", "GetUpgradeStatus"));
		assertFalse(send("230.0.1.2", STRUCT_MSG.DEF.UpgradeReq, new byte[64], 31, 1500));
		js("window1", "Metro", "SetUpgradeStatus", false);
		assertEquals(false, js("window1", "Metro", "GetUpgradeStatus"));
		idle(2500);
		assertTrue(send("230.0.1.2", STRUCT_MSG.DEF.UpgradeReq, new byte[64], 31, 5000));
		// the door view shows, hides and shows again
		js("window1", "Metro", "ShowDoorBroken", true);
		assertTrue(waitFor(2000, () -> { try { return View.VISIBLE == visibility(); } catch (Exception e) { return false; } }));
		js("window1", "Metro", "ShowDoorBroken", false);
		assertTrue(waitFor(2000, () -> { try { return View.GONE == visibility(); } catch (Exception e) { return false; } }));
		js("window1", "Metro", "ShowDoorBroken", true);
		assertTrue(waitFor(2000, () -> { try { return View.VISIBLE == visibility(); } catch (Exception e) { return false; } }));
		// the page hides and shows the bottom overlay
		js("window1", "Metro", "Callback", "bottom", "hide");
		assertTrue(waitFor(2000, () -> View.GONE == view("bottom").getVisibility()));
		js("window1", "Metro", "Callback", "bottom", "show");
		assertTrue(waitFor(2000, () -> View.VISIBLE == view("bottom").getVisibility()));
	}
}
