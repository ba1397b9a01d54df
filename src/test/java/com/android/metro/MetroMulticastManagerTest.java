/*
 * Drives the multicast manager through the running app. A steady feed of 188-byte packets on a
 * live group must make the box open an RTP player on that group and report key 47. A DHCP lease
 * outside the train LAN must send window1 to the factory page, after which group datagrams no
 * longer reach the page as keys. A log folder with a long listing must not keep the supervisor
 * from logging its next check.
 */
package com.android.metro;

import static com.android.metro.host.TrainPeer.*;
import static com.android.metro.MetroMulticastInterfaceTest.keys;
import static com.android.metro.MetroMulticastInterfaceTest.pageReady;
import static com.android.metro.MetroMulticastInterfaceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.android.metro.host.MetroHost;
import com.android.metro.tools.uIPTVPlayer;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MetroMulticastManagerTest extends MetroHost {
	/**
	 * The IPTV player of view 0, or null while no stream has been opened; the waits below poll it
	 * until it appears and plays.
	 */
	static uIPTVPlayer iptv() {
		return app.mviews.GetView(0).GetPlayer().getIPTVPlayer();
	}

	@Test
	public void liveStreamPacketsOpenTheStreamAndReportKey47() throws Exception {
		start();
		pageReady();
		// no live packets: nothing is opened
		idle(3000);
		assertTrue(null == iptv());
		AtomicBoolean live = new AtomicBoolean(true);
		// Sends a 188-byte packet every 20 ms, at most 2000 of them (about 40 s), and stops early
		// once the flag is cleared or a send throws.
		new Thread(() -> {
			for (int i = 0; i < 2000 && live.get(); i++) {
				try {
					peerSend("230.0.5.1", 50010, new byte[188]);
					Thread.sleep(20);
				} catch (Exception e) {
					return;
				}
			}
		}).start();
		try {
			assertTrue(waitFor(15000, () -> null != iptv()));
			assertTrue(waitFor(15000, () -> "rtp://230.0.5.1:50010".equals(iptv().GetUrl()) && iptv().isPlaying()));
			assertTrue(waitFor(10000, () -> keys(47) > 0));
			assertEquals(true, js("window1", "Metro", "IsIPTVPlaying"));
		} finally {
			// Clears the flag even when an assertion fails, so the feeder thread does not outlive
			// this test.
			live.set(false);
		}
	}

	@Test
	public void anAddressOutsideTheTrainLanOpensTheFactoryPage() throws Exception {
		start();
		pageReady();
		// the box got a lease from outside the train LAN (11.x)
		SystemProperties.set("dhcp.eth0.ipaddress", "127.0.0.1");
		assertTrue(waitFor(15000, () -> loaded("window1", "file:///android_asset/setup/factory.html")));
		// After the switch to the factory page a datagram to the group no longer reaches window1
		// as a key, so this send must time out.
		assertFalse(send("230.0.1.2", STRUCT_MSG.DEF.UpgradeReq, new byte[64], 31, 1000));
	}

	@Test
	public void theSupervisorGoesOnPastALongListingOfTheLogFolder() throws Exception {
		File log = new File("/sdcard/metro/log");
		log.mkdirs();
		// 1500 entries with 48-character names make the listing long; the wait passes only once
		// the supervisor logs its check after reading it.
		for (int i = 0; i < 1500; i++) new File(log, String.format("listing-%040d", i)).createNewFile();
		try {
			start();
			assertTrue(waitFor(60000, () -> ShadowLog.getLogsForTag("[MulticastManager]").stream()
					.anyMatch(l -> l.msg.contains("check ls -al /sdcard/metro 1"))));
		} finally {
			// Deletes only the entries this test made, leaving the folder itself.
			for (File f : log.listFiles((d, n) -> n.startsWith("listing-"))) f.delete();
		}
	}
}
