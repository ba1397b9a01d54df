/*
 * Checks the network helpers against the shadowed ethernet service. Disabling DHCP sets the
 * ethernet state to 1 and clears the IPv4 address, and enabling it configures the interface and
 * restores the lease. A DHCP refresh from the manager must rejoin the live stream and the
 * manager's sockets. Network availability must follow the connectivity manager's ethernet state.
 */
package com.android.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;

import com.android.metro.bridge.Utils;
import com.android.metro.host.MetroHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MetroNetworkTest extends MetroHost {
	@Test
	public void dhcpIsSwitchedThroughTheEthernetServiceAndARefreshRejoins() throws Exception {
		start();
		EthernetManager em = (EthernetManager) app.getSystemService("ethernet");
		// offMain takes a call that returns a value; DHCP_disable returns nothing, so the lambda
		// returns null.
		offMain(() -> { MetroNetwork.DHCP_disable(); return null; });
		assertEquals(1, em.getEthState());
		assertEquals("", Utils.getIPAddress(true));
		offMain(() -> { MetroNetwork.DHCP_enable(); return null; });
		assertTrue(em.ethConfigured());
		assertEquals("11.1.3.197", Utils.getIPAddress(true));
		// the supervisor's refresh: sockets closed, DHCP cycled, sockets open again once the lease is back
		MetroMulticastManager m = (MetroMulticastManager) field(field(app, "metrorun"), "mmanager");
		// Refresh_DHCP answers 0 right away and the rejoin comes later, so the next line polls for
		// up to 15 s.
		assertEquals(0, MetroMulticastManager.Refresh_DHCP());
		assertTrue(waitFor(15000, () -> m.live_stream.isJoin() && MetroMulticastManager.ManagerInfo.is_join_socket.Getboolean()));
		assertTrue(MetroNetwork.isNetworkEnable());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marking ethernet disconnected in the connectivity shadow is all it takes for
		// isNetworkEnable to turn false.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_ETHERNET, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(MetroNetwork.isNetworkEnable());
	}
}
