/*
 * Checks that a maintenance data-set datagram sent to its group reaches window1 as key 41 and goes
 * to its own queue, which the page drains with GetMaintenanceMessage until it returns "".
 */
package com.android.metro;

import static com.android.metro.MetroMulticastInterfaceTest.pageReady;
import static com.android.metro.MetroMulticastInterfaceTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.metro.host.MetroHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;

public class MetroMulticastMaintenanceTest extends MetroHost {
	@Test
	public void maintenanceDataSetReachesItsQueueWithKey41() throws Exception {
		start();
		pageReady();
		// The body holds little-endian ints 3, 9 and 8, then a long 5, in 20 bytes; the second
		// int, 9, is the value read back as TestCtrlCode.
		byte[] body = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(3).putInt(9).putInt(8).putLong(5).array();
		assertTrue(send("230.0.1.10", STRUCT_MSG.DEF.MaintenanceDataSet, body, 41, 5000));
		JSONObject m = new JSONObject((String) js("window1", "Metro", "GetMaintenanceMessage"));
		assertEquals(9, m.getJSONObject("body").getInt("TestCtrlCode"));
		assertEquals("", js("window1", "Metro", "GetMaintenanceMessage"));
	}
}
