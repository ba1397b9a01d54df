// Stand-in for android.net.ethernet.EthernetManager (vendor platform class, system service
// "ethernet"); DHCP on eth0 is reflected in the properties init.svc.dhcpcd_eth0 ("running" or
// "stopped") and dhcp.eth0.ipaddress, whose lease is the IPv4 address the machine's eth0 has.
package android.net.ethernet;

import android.os.SystemProperties;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class EthernetManager {
	private static final String IFNAME = "eth0";

	private static final int ETH_STATE_DISABLED = 1;
	private static final int ETH_STATE_ENABLED = 2;

	private boolean mEnabled = true;
	private boolean mHWConnected = true;
	private boolean mStackConnected = true;
	private String mConnectMode = "dhcp";
	private String mLease = "";

	/**
	 * Starts as the device boots: eth0 enabled, connected, on DHCP.
	 */
	public EthernetManager() {
		updateDhcp();
	}

	public synchronized void setHWConnected(boolean connected) {
		mHWConnected = connected;
		updateDhcp();
	}

	public synchronized void setStackConnected(boolean connected) {
		mStackConnected = connected;
		updateDhcp();
	}

	public synchronized void setEthEnabled(boolean enable) {
		mEnabled = enable;
		updateDhcp();
	}

	/** 0 unknown, 1 disabled, 2 enabled, 3 enabling. */
	public synchronized int getEthState() {
		return mEnabled ? ETH_STATE_ENABLED : ETH_STATE_DISABLED;
	}

	/**
	 * Applying the settings restarts DHCP, which takes a fresh lease.
	 */
	public synchronized void UpdateEthDevInfo(EthernetDevInfo info) {
		mConnectMode = info.getConnectMode();
		updateDhcp();
	}

	/** True once eth0 is enabled and DHCP holds a lease. */
	public synchronized boolean ethConfigured() {
		return mEnabled && !mLease.isEmpty();
	}

	private void updateDhcp() {
		boolean run = mEnabled && mHWConnected && mStackConnected && "dhcp".equals(mConnectMode);
		mLease = run ? eth0Address() : "";
		SystemProperties.set("init.svc.dhcpcd_" + IFNAME, run ? "running" : "stopped");
		SystemProperties.set("dhcp." + IFNAME + ".ipaddress", mLease);
	}

	private static String eth0Address() {
		try {
			NetworkInterface intf = NetworkInterface.getByName(IFNAME);
			if(intf != null && intf.isUp()) {
				for(InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if(addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return "";
	}
}
