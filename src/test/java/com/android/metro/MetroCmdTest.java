package com.android.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.metro.bridge.uXmlCommand;
import com.android.metro.host.MetroHost;

import org.junit.Test;

public class MetroCmdTest extends MetroHost {
	/** The metro command as the Launcher's pages send it: <metro><value><k>v</k></value></metro>. */
	public static uXmlCommand metro(String k, String v) {
		return new uXmlCommand(String.format("<metro from='Launcher' to='metro' uptime='%d'><value><%s>%s</%s></value></metro>",
				(int) System.nanoTime() & 0xfffffff, k, v, k));
	}

	@Test
	public void startJoinsAndLeavesTheGroupsAndManagerSwitchesTheSupervisor() throws Exception {
		start();
		MetroMulticastManager m = (MetroMulticastManager) field(field(app, "metrorun"), "mmanager");
		MetroMulticastInterface mi = (MetroMulticastInterface) field(m, "mc_interface");
		MetroMulticastDevice md = (MetroMulticastDevice) field(m, "mc_device");
		MetroMulticastMaintenance mm = (MetroMulticastMaintenance) field(m, "mc_maintenance");
		assertEquals("true", request(metro("start", "true")));
		assertTrue(mi.isJoin("230.0.1.2", 50000) && md.isJoin("230.0.3.1", 50000) && mm.isJoin("230.0.1.10", 50000));
		assertTrue(m.live_stream.isJoin());
		assertEquals("true", request(metro("start", "false")));
		assertFalse(mi.isJoin("230.0.1.2", 50000) || md.isJoin("230.0.3.1", 50000) || mm.isJoin("230.0.1.10", 50000));
		assertFalse(m.live_stream.isJoin());
		assertEquals("true", request(metro("manager", "false")));
		assertFalse((Boolean) field(m, "benable_thread"));
		assertEquals("true", request(metro("manager", "true")));
		assertTrue((Boolean) field(m, "benable_thread"));
		assertEquals("false", request(metro("start", "yes")));
	}
}
