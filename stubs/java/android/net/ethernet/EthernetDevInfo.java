// Stand-in for android.net.ethernet.EthernetDevInfo (vendor platform class); the settings of one
// ethernet interface handed to EthernetManager.UpdateEthDevInfo.
package android.net.ethernet;

public class EthernetDevInfo {
	private String mIfName;
	private String mConnectMode;
	private String mIpAddress;
	private String mRouteAddr;
	private String mNetMask;
	private String mDnsAddr;

	public void setIfName(String ifname) { mIfName = ifname; }

	public String getIfName() { return mIfName; }

	/** "dhcp" or "manual". */
	public void setConnectMode(String mode) { mConnectMode = mode; }

	public String getConnectMode() { return mConnectMode; }

	public void setIpAddress(String ip) { mIpAddress = ip; }

	public void setRouteAddr(String route) { mRouteAddr = route; }

	public void setNetMask(String mask) { mNetMask = mask; }

	public void setDnsAddr(String dns) { mDnsAddr = dns; }
}
