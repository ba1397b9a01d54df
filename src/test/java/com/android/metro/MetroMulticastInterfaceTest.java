package com.android.metro;

import static com.android.metro.host.TrainPeer.*;
import static com.android.metro.STRUCT_MSGTest.datagram;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.metro.host.MetroHost;

import org.json.JSONObject;
import org.junit.Test;

public class MetroMulticastInterfaceTest extends MetroHost {
	/** The page is up: the splash (window2) hidden, window1's key callback set, the groups joined. */
	public static void pageReady() throws Exception {
		bridge().CommandSendTo(false, "window2", "hide");
		assertTrue(waitFor(3000, () -> 1 == app.mviews.GetFocusId()));
		js("window1", "AndroidFunction", "SetKeyCallBack", "onKey(e)");
		assertEquals("true", request(MetroCmdTest.metro("start", "true")));
	}

	/** Sends the datagram to the group and tells whether window1 got the key within ms. */
	public static boolean send(String group, int code, byte[] body, int key, long ms) throws Exception {
		// The count is taken before sending, so keys an earlier datagram already logged do not
		// count: the wait needs a strict rise above it.
		int before = keys(key);
		peerSend(group, 50000, datagram(code, body));
		return waitFor(ms, () -> keys(key) > before);
	}

	static int keys(int key) {
		int n = 0;
		// The comma after the code keeps 31 from matching 310, and action 1 counts each press
		// once.
		for (String l : loads("window1")) if (l.contains("\"keyCode\":" + key + ",") && l.contains("\"action\":1")) n++;
		return n;
	}

	static int code(String json) throws Exception {
		JSONObject c = new JSONObject(json).getJSONObject("hdr").getJSONObject("CommandCode");
		// Category goes in the top byte, Type in the next and ID in the low bits: Category 3, Type
		// 1, ID 0x200 gives 0x03010200.
		return c.getInt("Category") << 24 | c.getInt("Type") << 16 | c.getInt("ID");
	}

	@Test
	public void interfaceDatagramsReachTheirQueuesWithTheirKeys() throws Exception {
		start();
		pageReady();
		String g = "230.0.1.2";
		assertTrue(send(g, STRUCT_MSG.DEF.UpgradeReq, new byte[64], 31, 5000));
		assertTrue(send(g, STRUCT_MSG.DEF.LogReq, new byte[40], 31, 5000));
		assertTrue(send(g, STRUCT_MSG.DEF.StreamPlay, new byte[16], 37, 5000));
		assertTrue(send(g, STRUCT_MSG.DEF.OSD, new byte[16], 37, 5000));
		assertTrue(send(g, STRUCT_MSG.DEF.InterfaceDataNotify, new byte[80], 37, 5000));
		assertTrue(send(g, STRUCT_MSG.DEF.ImageFile, new byte[16], 37, 5000));
		// the page pulls each queue in arrival order, then gets ""
		assertTrue(((String) js("window1", "Metro", "GetCommandMessage")).contains("\"hdr\""));
		assertTrue(((String) js("window1", "Metro", "GetCommandMessage")).contains("\"hdr\""));
		// The two key-31 datagrams fill the command queue, so a third pull finds it empty.
		assertEquals("", js("window1", "Metro", "GetCommandMessage"));
		String[] in = new String[4];
		for (int i = 0; i < 4; i++) in[i] = (String) js("window1", "Metro", "GetInterfaceMessage");
		assertEquals("", js("window1", "Metro", "GetInterfaceMessage"));
		// The queue keeps arrival order, so in[3] is ImageFile, the fourth datagram sent with key
		// 37.
		assertTrue(in[3].startsWith("cb_multicast('230.0.1.2',{"));
		// the page runs the ImageFile callback in window1
		js("window1", "Metro", "Callback", "window1", in[3]);
		assertTrue(waitFor(3000, () -> loaded("window1", "javascript:cb_multicast('230.0.1.2',{")));
		// a repeat within a second is dropped, after it passes again; ClearMessage empties the queues
		assertTrue(send(g, STRUCT_MSG.DEF.UpgradeReq, new byte[64], 31, 5000));
		// 300 ms is inside the one-second window, so no key is expected; the idle below lets the
		// next repeat pass.
		assertFalse(send(g, STRUCT_MSG.DEF.UpgradeReq, new byte[64], 31, 300));
		idle(1000);
		assertTrue(send(g, STRUCT_MSG.DEF.UpgradeReq, new byte[64], 31, 5000));
		js("window1", "Metro", "ClearMessage");
		assertEquals("", js("window1", "Metro", "GetCommandMessage"));
	}

	@Test
	public void aDoorFaultOfThisCarSendsWindow1HomeToIntro2AndItsEndBack() throws Exception {
		start();
		pageReady();
		// TIMS data for car x.x.3.197: valid at body[4], coupling bit at byte 66 (bit 1 from the top)
		byte[] body = new byte[80];
		body[4] = 1;
		// Body offsets are datagram offsets less the 12-byte header: byte 66 is body[54], and 0x40
		// is bit 1 from the top.
		body[66 - 12] = 0x40;
		assertTrue(send("230.0.1.2", STRUCT_MSG.DEF.InterfaceDataNotify, body, 37, 5000));
		assertTrue(waitFor(3000, () -> loaded("window1", "file:///android_asset/setup/intro2.html")));
		body[66 - 12] = 0;
		assertTrue(send("230.0.1.2", STRUCT_MSG.DEF.InterfaceDataNotify, body, 37, 5000));
		// Index above 0 requires intro.html to load again after earlier loads, not only as the
		// first page.
		assertTrue(waitFor(3000, () -> loads("window1").lastIndexOf("file:///android_asset/setup/intro.html") > 0));
	}
}
