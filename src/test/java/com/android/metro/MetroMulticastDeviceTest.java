package com.android.metro;

import static com.android.metro.host.TrainPeer.*;
import static com.android.metro.MetroMulticastInterfaceTest.pageReady;
import static com.android.metro.MetroMulticastInterfaceTest.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.android.metro.bridge.Utils;
import com.android.metro.host.MetroHost;
import com.android.metro.metroapp.MainActivity;

import java.net.MulticastSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class MetroMulticastDeviceTest extends MetroHost {
	static byte[] statusReq(int stamp, int tid) {
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(stamp).put((byte) 1).put((byte) tid).array();
	}

	@Test
	public void deviceStatusIsAnsweredPaReachesItsQueueAndTheMmpIsKnown() throws Exception {
		start();
		pageReady();
		String g = "230.0.3.1";
		// a stamp the box's clock agrees with (the sender's clock runs 12600 s behind)
		int stamp = (int) (System.currentTimeMillis() / 1000) - 12600;
		try (MulticastSocket rsp = peerListen("230.0.1.1", 50000)) {
			peerSend(g, 50000, STRUCT_MSGTest.datagram(STRUCT_MSG.DEF.DeviceStatusReq, statusReq(stamp, 7)));
			byte[] d = received(rsp, STRUCT_MSG.DEF.DeviceStatusRsp, 5000);
			assertNotNull(d);
			ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals(84, b.getShort(10));
			assertEquals(12 + 84, d.length);
			assertEquals(7, d[12 + 5]);
			assertArrayEquals(new byte[] { 11, 1, 3, (byte) 197 }, java.util.Arrays.copyOfRange(d, 12 + 16, 12 + 20));
			assertArrayEquals(new byte[] { 2, 0, 11, 1, 3, (byte) 0xc5 }, java.util.Arrays.copyOfRange(d, 12 + 20, 12 + 26));
			// versions from the manifest's 1.0.0.1
			assertEquals(1, b.getInt(12 + 28));
			assertEquals(0, b.getInt(12 + 32));
			assertEquals(1, b.getInt(12 + 40));
			// the next request's stamp is the packet time the page reads
			peerSend(g, 50000, STRUCT_MSGTest.datagram(STRUCT_MSG.DEF.DeviceStatusReq, statusReq(stamp + 1, 8)));
			d = received(rsp, STRUCT_MSG.DEF.DeviceStatusRsp, 5000);
			assertEquals(8, d[12 + 5]);
			assertEquals(Utils.stringTime((stamp + 1 + 12600) * 1000L), js("window1", "Metro", "PacketTime"));
		}
		assertEquals("11.1.1.97", MainActivity.msi.mmp);
		assertTrue(send(g, STRUCT_MSG.DEF.FunctionPAReq, new byte[16], 44, 5000));
		assertTrue(send(g, STRUCT_MSG.DEF.EmergencyEvacuation, new byte[16], 44, 5000));
		assertTrue(((String) js("window1", "Metro", "GetPAMessage")).contains("\"hdr\""));
		assertTrue(((String) js("window1", "Metro", "GetPAMessage")).contains("\"hdr\""));
		assertEquals("", js("window1", "Metro", "GetPAMessage"));
		// a box whose third octet is 128 or more answers too, (128 * 256 + 2) / 3 ms later
		SystemProperties.set("dhcp.eth0.ipaddress", "11.1.128.2");
		try (MulticastSocket rsp = peerListen("230.0.1.1", 50000)) {
			peerSend(g, 50000, STRUCT_MSGTest.datagram(STRUCT_MSG.DEF.DeviceStatusReq, statusReq(stamp + 2, 9)));
			byte[] d = received(rsp, STRUCT_MSG.DEF.DeviceStatusRsp, 15000);
			assertNotNull(d);
			assertEquals(9, d[12 + 5]);
		}
	}
}
