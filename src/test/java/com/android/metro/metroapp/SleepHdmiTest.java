/*
 * Checks that a sleep command holds back the Manager's next command. Also checks that the HDMI
 * resolution property can be read and set, and that an invalid value leaves it unchanged.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

public class SleepHdmiTest extends ManagerHost {
	@Test
	public void sleepDelaysTheNextCommandAndHdmiResolutionIsReadAndSet() throws Exception {
		start();
		long t = System.currentTimeMillis();
		// The get after the sleep has to wait behind it, so at least 1500 ms pass before it
		// returns.
		bridge().CommandSendTo(false, "Manager", "sleep", "value", "1500");
		get("/system/info");
		assertTrue(System.currentTimeMillis() - t >= 1500);

		ShadowSystemProperties.override("persist.sys.hdmi_resolution", "2");
		assertEquals("2", request("Manager", "get_hdmi_resolution"));
		assertEquals("true", request("Manager", "hdmi_resolution", "value", "3"));
		assertEquals("3", request("Manager", "get_hdmi_resolution"));
		// 7 is refused with false, and the value stays 3.
		assertEquals("false", request("Manager", "hdmi_resolution", "value", "7"));
		assertEquals("3", request("Manager", "get_hdmi_resolution"));
	}
}
