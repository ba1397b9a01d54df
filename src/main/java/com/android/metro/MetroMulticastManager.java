/*
 * Runs a once-per-second supervisory loop that joins several multicast groups, watches network,
 * IPTV and message activity, and recovers by refreshing DHCP, reopening sockets, restarting the
 * app or rebooting the device. StartSocket and StopSocket join and leave groups for three handler
 * objects plus a send-only socket that is registered with the shared MetroAPI. On each check,
 * run() collects their idle times into the static ManagerInfo fields through GetManagerInfo and
 * compares them with fixed thresholds. Marker files under the log directory switch on test
 * behaviours. Upgrade state is a static flag whose changes are posted to a Handler, which starts
 * or stops ResetUpgradeState, a thread that clears the flag after a countdown.
 */
package com.android.metro;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uAliveValue;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uTimeValue;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.metroapp.MainActivity;
import com.android.metro.metroapp.uMetroWatchdog;
import com.android.metro.tools.uIPTVPlayer;
import com.android.metro.tools.uJavaScriptExec;
import com.android.metro.tools.uMulticast;
import com.android.metro.tools.uMulticastSendOnly;
import com.android.metro.tools.uPlayer;
import com.android.metro.tools.uThread;
import com.android.metro.tools.uWebView;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * run() is executed by mt_thread, the uThread created in the constructor. The single instance is
 * published in thiz so that static code such as the Refresh_DHCP worker can reach it.
 */
public class MetroMulticastManager
	implements Runnable
{
	private static uDebug udebug = new uDebug(0x20, "[MulticastManager]");
	/**
	 * Marker files polled by run(), mostly only for their existence. The content of
	 * TEST_MOTHERBOARD is also read, and TEST_MOTHERBOARD_ON, TEST_MSG_TIMEOUT and TEST_RESTART
	 * are deleted once acted on.
	 */
	private static final String TEST_LOCK                     = "/sdcard/metro/log/test_lock";
	private static final String TEST_DHCP                     = "/sdcard/metro/log/net_test_dhcp";
	private static final String TEST_MESSAGE                  = "/sdcard/metro/log/test_message";
	private static final String TEST_WATCHDOG                 = "/sdcard/metro/log/break_watchdog";
	private static final String TEST_STREAM                   = "/sdcard/metro/log/test_stream";
	private static final String TEST_MOTHERBOARD              = "/sdcard/metro/log/test_motherboard";
	private static final String TEST_MOTHERBOARD_ON           = "/sdcard/metro/log/test_motherboard_on";
	private static final String TEST_OFF_LIVE2                = "/sdcard/metro/log/test_off_live2";
	private static final String TEST_OFF_LIVE2_ON_STREAM      = "/sdcard/metro/log/test_off_live2_on_stream";
	/**
	 * Static flag set through setUpgradeState and reset to false by the constructor; while it is
	 * true, run() skips all network control after the IPTV checks.
	 */
	private static Boolean is_upgrade = false;
	/**
	 * While this file exists, run() stops writing the watchdog.
	 */
	private static final String TEST_MICOM_STOP               = "/mnt/sdcard/micom.upgrading";
	private static final String TEST_MSG_TIMEOUT              = "/sdcard/metro/log/test_msg_timeout";
	private static final String TEST_RESTART                  = "/sdcard/metro/log/test_restart";

	private static final boolean flag_check_friend_device = true;
	/**
	 * Thirty-second grace period before run() starts its checks, and also the idle threshold used
	 * when deciding whether to reopen the sockets.
	 */
	private static final long WAIT_MULTICAST_TIME = 30000;

	/**
	 * Shared with ResetUpgradeState and the socket code; StartSocket hands it the send-only
	 * response socket and StopSocket clears it again.
	 */
	public static MetroAPI metroAPI = new MetroAPI();
	public static MetroMulticastManager thiz = null;

	/**
	 * True while a Refresh_DHCP worker is running. Its recorded uptime lets a later call report
	 * how long the current refresh has been running.
	 */
	private static uTimeValue isworking = new uTimeValue(false);
	public uBridge bridge = null;

	private uThread mt_thread = null;
	private uPlayer	mPlayer = null;

	/**
	 * When false, run() still feeds the watchdog and handles test markers but skips every step
	 * after them.
	 */
	private boolean benable_thread = true;
	/**
	 * Stays true until the end of the first full check pass; during that pass a TX/RX stall forces
	 * a network refresh.
	 */
	private boolean first_time_open = true;
	/**
	 * Uptime deadline in ms; before it is reached, run() skips the IPTV, network and socket
	 * checks.
	 */
	private long wait_time_check_multicast = 0;
	/**
	 * Set to 1 by SyncTime after it changes the clock; reported once by the next DeviceRsp and
	 * then reset to 0.
	 */
	private byte is_sync_time = 0;
	/**
	 * MAC of eth0, looked up lazily by DeviceRsp and cached.
	 */
	private byte[] mac_address = null;
	/**
	 * One-shot guards, so reboot and restart act only on their first call.
	 */
	private boolean is_reboot = false;
	private boolean is_restart = false;
	/**
	 * When true, run() forces the message-timeout values for the current pass.
	 */
	private Boolean is_faulty = false;

	/**
	 * Reused send buffer; the header and body of a device response together must fit in 8 KiB, or
	 * put() throws.
	 */
	private ByteBuffer send_data = ByteBuffer.allocate(8 * 1024);
	private MetroNetWorkInfo net_info = new MetroNetWorkInfo();
	/**
	 * Header and body objects reused by every DeviceRsp call.
	 */
	private STRUCT_MSG.STRUCT_HDR rsp_hdr = new STRUCT_MSG.STRUCT_HDR();
	private STRUCT_MSG.STRUCT_DEVICE_STATUS_RSP rsp_device = new STRUCT_MSG.STRUCT_DEVICE_STATUS_RSP();

	/**
	 * Sixty seconds: the clock-skew threshold in SyncTime, the message I/O timeout in run(), and,
	 * multiplied by 5, the uptime at which DHCP test mode reboots.
	 */
	private static final long MSG_PULL_TIMEOUT = 60000;

	/**
	 * Delay applied after opening or stopping IPTV before run() checks again.
	 */
	private static final long IPTV_OPEN_DELAY = 3000;

	/**
	 * run() sets this system property to "1" when the loop starts.
	 */
	private static final String SYSTEM_PROP_METRO_START = "tcc.metro.start";

	private uMulticastSendOnly mm_device_rsp = null;
	public Live_Stream live_stream = new Live_Stream();

	private MetroMulticastInterface mc_interface = new MetroMulticastInterface(this);
	private MetroMulticastDevice mc_device = new MetroMulticastDevice(this);
	private MetroMulticastMaintenance mc_maintenance = new MetroMulticastMaintenance(this);

	/**
	 * Once set, run() calls factoryTest on every pass and skips all later checks.
	 */
	private boolean is_factory_test = false;
	private uMetroWatchdog metro_wdt = new uMetroWatchdog();

	/**
	 * True until IPTV is first seen playing; the first time it plays, window2 is blanked and
	 * hidden.
	 */
	private boolean firstPlay = true;

	/**
	 * Set when the TEST_DHCP marker is found. It puts the loop into a DHCP test mode that records
	 * results in log files and reboots.
	 */
	private boolean testStopNetworkRefresh = false;
	/**
	 * In DHCP test mode, limits run() to a single network refresh.
	 */
	private boolean testStopNetworkRefreshFirst = true;

	/**
	 * Creates the worker thread without starting it; startIfNotRunning or StartSocket starts it.
	 */
	public MetroMulticastManager()
	{
		mt_thread = new uThread(this);
		is_upgrade = false;
		thiz = this;
	}

	/**
	 * Disables and destroys the three handlers, clears the send socket from metroAPI, stops the
	 * worker thread and cancels any upgrade countdown. The live stream probe is not left here.
	 */
	public void Destroy()
	{
		mc_interface.Destroy();
		mc_device.Destroy();
		mc_maintenance.Destroy();
		ManagerInfo.is_join_socket.SetBoolean(false);

		if(mm_device_rsp != null) {
			metroAPI.SetMulticast(null);
			mm_device_rsp = null;
		}

		if(mt_thread != null) {
			mt_thread.Exit(false);
			mt_thread = null;
		}

		ResetUpgradeState.destroy();
	}

	/**
	 * Only the bridge and player are kept. IPTV_open, IPTV_stop, StopSocket and the factory-test
	 * branch call the bridge directly, so it must be set before they run.
	 */
	public void SetBridge(MainActivity main, uBridge mb, uPlayer player, uWebView cbwebview)
	{
		udebug.InFnc();

		this.bridge = mb;
		this.mPlayer = player;
	}

	/**
	 * Allows one refresh at a time. If a refresh is running, it returns the ms elapsed since
	 * isworking recorded its uptime; otherwise it starts a worker and returns 0. Example: called
	 * 4000 ms after a refresh began, it returns 4000. run() reboots once this value passes its
	 * limit.
	 */
	public static long Refresh_DHCP()
	{
		long network_refresh_time = 0;
		if(isworking.Getboolean())
		{
			long cur = SystemClock.uptimeMillis();
			network_refresh_time = cur - isworking.Getuptime();
		}
		else
		{
			isworking.SetBoolean(true);

			Thread task = new Thread(new Runnable() {
				@Override
				public void run()
				{
					udebug.InFnc();

					// The sockets are stopped before the DHCP refresh, so the groups are rejoined
					// on the new address.
					MetroMulticastManager.thiz.StopSocket();
					MetroNetwork.DHCP_refresh();

					// Polls for up to 10 s, with a 1 s sleep between tries, for an IP string of at
					// least 6 characters.
					uAliveValue timeout = new uAliveValue(true, 10000);
					String sip = null;
					while(timeout.Getboolean())
					{
						sip = Utils.getIPAddress(true);
						if(sip == null || (6 > sip.length()))
						{
							Utils.Sleep(1000);
						}
						else
						{
							break;
						}
					}

					// Sockets are restarted only if an address was obtained. Otherwise they stay
					// stopped, and run() reopens them on a later pass.
					if(sip == null || (6 > sip.length()))
					{
						udebug.error("DHCP Network empty IP");
					}
					else
					{
						MetroMulticastManager.thiz.StartSocket();
					}

					// Clearing the flag lets the next call start a fresh refresh.
					isworking.SetBoolean(false);
					udebug.OutFnc();
				}
			});
			task.start();
		}
		return network_refresh_time;
	}

	public void startIfNotRunning()
	{
		if(!mt_thread.isRunning())
		{
			mt_thread.start();
		}
	}

	/**
	 * Sets the check deadline to now plus lms, whether that is earlier or later than the current
	 * deadline.
	 */
	private void SetWaitMulticastCheckTime(long lms)
	{
		this.wait_time_check_multicast = SystemClock.uptimeMillis() + (lms);
	}

	/**
	 * With ignore false, the deadline can only be extended. Example: if 5000 ms remain, lms 3000
	 * leaves it unchanged, and lms 8000 moves it to now+8000.
	 */
	private void SetWaitMulticastCheckTime(long lms, boolean ignore)
	{
		if(ignore)
		{
			SetWaitMulticastCheckTime(lms);
			return;
		}

		if(wait_time_check_multicast < (SystemClock.uptimeMillis() + lms))
			SetWaitMulticastCheckTime(lms);
	}

	/**
	 * Records when friend traffic was last received. run() suppresses network refreshes and socket
	 * reopens within 10 s of that time.
	 */
	private uMulticast.Callback mDeviceCallback = new uMulticast.Callback() {
		@Override
		public void OnMulticastRecv(String local_ip, int local_port, String sip, int port, byte[] data, int length) {
			ManagerInfo.idle_friend = SystemClock.uptimeMillis();
		}
	};

	/**
	 * Creates the send socket and joins the three groups only when they are not already joined.
	 * is_join_socket becomes true only if all three report joined. Every call ensures the thread
	 * is running, enables the handlers and rejoins the live probe.
	 */
	public void StartSocket()
	{
		udebug.InFnc();
		if(!ManagerInfo.is_join_socket.Getboolean())
		{
			if(mm_device_rsp != null)
				mm_device_rsp = null;
			mm_device_rsp = new uMulticastSendOnly();
			mm_device_rsp.setTargetInfo("230.0.1.1", 50000);
			metroAPI.SetMulticast(mm_device_rsp);

			mc_interface.Join("230.0.1.2", 50000);
			boolean isJoin = mc_interface.isJoin("230.0.1.2", 50000);

			mc_device.Join("230.0.3.1", 50000);
			isJoin &= mc_device.isJoin("230.0.3.1", 50000);

			mc_maintenance.Join("230.0.1.10", 50000);
			isJoin &= mc_maintenance.isJoin("230.0.1.10", 50000);
			// A single failed join leaves the flag false, and run() then retries through its
			// reopen logic.
			ManagerInfo.is_join_socket.SetBoolean(isJoin);
		}

		if(!mt_thread.isRunning()) mt_thread.start();

		mc_device.Enable(true);
		mc_interface.Enable(true);
		mc_maintenance.Enable(true);

		// Join first leaves any existing live socket, so a repeated call does not stack sockets.
		live_stream.Join("230.0.5.1", 50010);
		// A deadline more than 1500 ms away is pulled in to 1000 ms. Example: 30000 ms left after
		// a DHCP refresh becomes 1000 ms, so checks resume soon.
		if(1500 < (wait_time_check_multicast - SystemClock.uptimeMillis()))
			SetWaitMulticastCheckTime(1000, true);
		udebug.OutFnc();
	}

	/**
	 * Handlers are disabled first. The groups are left and the send socket is dropped only if they
	 * were joined. IPTV is then stopped and the live probe is left.
	 */
	public void StopSocket()
	{
		udebug.InFnc();

		mc_interface.Enable(false);
		mc_device.Enable(false);
		mc_maintenance.Enable(false);
		if(ManagerInfo.is_join_socket.Getboolean())
		{
			ManagerInfo.is_join_socket.SetBoolean(false);
			mc_device.Leave("230.0.3.1", 50000);
			mc_interface.Leave("230.0.1.2", 50000);
			mc_maintenance.Leave("230.0.1.10", 50000);

			if(mm_device_rsp != null) {
				metroAPI.SetMulticast(null);
				mm_device_rsp = null;
			}
		}
		this.IPTV_stop();
		// Pauses 500 ms between stopping IPTV and leaving the live group, the same pause used
		// elsewhere around live socket changes.
		Utils.Sleep(500);
		live_stream.Leave();
		udebug.OutFnc();
	}

	/**
	 * Sends a reboot command to "Launcher" once. If bridge is null, nothing happens and the guard
	 * stays unset, so a later call can still reboot.
	 */
	public void reboot()
	{
		if((false == is_reboot) && (null != bridge))
		{
			udebug.error("============================================");
			udebug.error("==============   Reboot STB   ==============");
			udebug.error("============================================");
			is_reboot = true;
			bridge.CommandSendTo(false, "Launcher", "reboot");
		}
	}

	/**
	 * Moves the task to the back, finishes the activity and kills the process, which ends this
	 * thread as well. MainActivity.thiz must be non-null.
	 */
	public void restart()
	{
		if(false == is_restart)
		{
			is_restart = true;
			udebug.error("=============================================");
			udebug.error("==============   Restart App   ==============");
			udebug.error("=============================================");
			
			MainActivity.thiz.moveTaskToBack(true);
			MainActivity.thiz.finish();

			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Toggles whether run() goes past the test-marker handling; it logs only on a change.
	 */
	public void Enable(boolean enable)
	{
		if(benable_thread != enable)
		{
			udebug.InFnc();
			benable_thread = enable;
			udebug.OutFnc();
		}
	}

	public uBridge getBridge()
	{
		return bridge;
	}

	/**
	 * Asks the thread to exit and drops the reference; run() also stops when it sees mt_thread
	 * null after its sleep.
	 */
	public void Close()
	{
		udebug.InFnc();

		if(mt_thread != null)
		{
			if(!mt_thread.isExit())
			{
				mt_thread.Exit(false);
			}
			mt_thread = null;
		}

		udebug.OutFnc();
	}

	public void SetInterfaceMessage(String smg)
	{
		metroAPI.SetInterfaceMessage(smg);
	}

	public void SetCommandMessage(String smg)
	{
		metroAPI.SetCommandMessage(smg);
	}

	public void SetMaintenanceMessage(String smg)
	{
		metroAPI.SetMaintenanceMessage(smg);
	}

	public void SetPAMessage(String smg)
	{
		metroAPI.SetPAMessage(smg);
	}

	public String SetNetworkEth0(String type, String ip, String subnet, String gateway, String dns)
	{
		String result = "";
		this.net_info.type = type;
		this.net_info.ip = ip;
		this.net_info.subnet = subnet;
		this.net_info.gateway = gateway;
		this.net_info.dns = dns;

		udebug.lm(33, "net_info.type(%s), net_info.ip(%s), net_info.dns(%s), net_info.subnet(%s), net_info.gateway(%s)", 
												  net_info.type,     net_info.ip,     net_info.dns,     net_info.subnet,     net_info.gateway);

		if(ip.equals(Utils.getIPAddress(true)) && "255.0.0.0".equals(subnet))
		{
			udebug.lm(33, "skip SetNetorkEth0()");
		}
		else
		{
			result = SetNetworkEth0();
			MainActivity.WriteLog("sys", "SetIP %s\r\n", ip);
		}

		return result;
	}

	/**
	 * If ethernet is not connected, it power-cycles the ethernet layers before sending the
	 * configuration. The set command goes to "network_controller" even when the system services
	 * are unavailable, and its result is returned.
	 */
	private String SetNetworkEth0()
	{
		udebug.InFnc();

		String result = "";
		ConnectivityManager cm = (ConnectivityManager) MainActivity.thiz.getSystemService("connectivity");
		EthernetManager em = (EthernetManager) MainActivity.thiz.getSystemService("ethernet");

		if((cm == null) || (em == null)) {
			udebug.lm(35, "cm == %s", cm);
			udebug.lm(35, "em == %s", em);
		}
		else
		{
			boolean enable_eth0 = false;

			String status = "";
			// The state is mapped to a label only for the log line; other values leave it as "".
			switch(em.getEthState())
			{
				case 0: status = "ETH_STATE_UNKNOWN";	break;
				case 1: status = "ETH_STATE_DISABLED";	break;
				case 2: status = "ETH_STATE_ENABLED";	break;
				case 3: status = "ETH_STATE_ENABLING";	break;
			}
			NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if(ni != null) {
				enable_eth0 = ni.isConnected();
			} else {
				udebug.lm(33, "Network OFF LINE");
			}

			udebug.lm(33, "%s, %s", status, enable_eth0 ? "connect":"disconnect");

			if(!enable_eth0)
			{
				udebug.lm(35, "NetWork Refresh");

				udebug.lm(35, "NetWork Set Disable");
				// Layers are turned off from ethernet down to hardware, then back on in reverse
				// order, with a 500 ms pause in between.
				em.setEthEnabled(false);
				em.setStackConnected(false);
				em.setHWConnected(false);
				Utils.Sleep(500);
				udebug.lm(35, "NetWork Set Enable");
				em.setHWConnected(true);
				em.setStackConnected(true);
				em.setEthEnabled(true);

				MainActivity.WriteLog("sys", "NetWork Refresh");
			}
		}

		// Wired configuration, so ssid and passwd are sent empty.
		result = this.bridge.CommandSendTo(true, "network_controller", "set",
			"ifname", "eth0",
			"ssid", "",
			"passwd", "",
			"type", net_info.type,
			"ip", net_info.ip,
			"dns", net_info.dns,
			"subnet", net_info.subnet,
			"gateway", net_info.gateway
		);


		udebug.OutFnc();
		return result;
	}

	/**
	 * Resets the system clock when the supplied time differs from it by at least MSG_PULL_TIMEOUT.
	 * Example: a server time 90 s ahead stops IPTV, delays checks by 3 s, sets the clock, flags
	 * the sync and sends window1 home; a time 30 s off changes nothing.
	 */
	public void SyncTime(long lsync)
	{
		long ltime = lsync;

		long cur_time = System.currentTimeMillis();
		String system_time = Utils.stringTime(cur_time);
		String server_time = Utils.stringTime(ltime);

		// Values below this fixed cutoff are replaced by the current time, which makes the
		// difference zero and skips the change.
		if(ltime < 1386264809000L)
			ltime = cur_time; // ignore wrong time

		if(MSG_PULL_TIMEOUT <= Math.abs(cur_time - ltime))
		{
			IPTV_stop();
			Utils.Sleep(500);

			// ignore true sets the deadline to exactly now+3000, even if it was later.
			SetWaitMulticastCheckTime(IPTV_OPEN_DELAY, true);

			if(!SystemClock.setCurrentTimeMillis(ltime))
			{
				udebug.error("SystemClock.setCurrentTimeMillis(%d) failed", ltime);
			}

			cur_time = System.currentTimeMillis();

			MainActivity.WriteLog("sys", "ChangeTime %s -> %s\r\n", system_time, server_time);
			is_sync_time = 1;

			if(bridge != null)
				bridge.CommandSendTo(false, "window1", "home");
			else
				udebug.error("bridge is null, can not go home window1");
		}
	}
	
	/**
	 * Builds a JSON request for "video" that opens the URL in live mode in a 1280x720 window at
	 * 0,0, with playCallBack on window1 as the callback. uJavaScriptExec converts it to an XML
	 * command sent over the bridge. A null result is logged as an error.
	 */
	private void IPTV_open(String url)
	{
		udebug.InFnc();

		com.android.metro.bridge.JSON jcmd = new com.android.metro.bridge.JSON();
		jcmd.put("iptv.to", "video");
		jcmd.put("iptv.request", "true");
		jcmd.put("iptv.value.open.url", url);
		jcmd.put("iptv.value.open.option", "live");
		jcmd.put("iptv.value.callback.target", "window1");
		jcmd.put("iptv.value.callback.function", "playCallBack(info)");
		jcmd.put("iptv.value.windowpos.x", "0");
		jcmd.put("iptv.value.windowpos.y", "0");
		jcmd.put("iptv.value.windowpos.w", "1280");
		jcmd.put("iptv.value.windowpos.h", "720");

		String result = null;
		uJavaScriptExec jcommand = new uJavaScriptExec(bridge.GetName());
		uXmlCommand cmd = jcommand.Json2Command(jcmd.toJSONObject());
		if(cmd != null)
		{
			result = bridge.CommandSendTo(cmd);
		}

		if(result != null)
		{
			udebug.cmd("iptv open command result = %s", result);
		}
		else
		{
			udebug.error("iptv open command error");
		}

		udebug.OutFnc();
	}

	/**
	 * Uses the same JSON-to-command path as IPTV_open, with request "false" and a stop value; the
	 * result is ignored.
	 */
	private void IPTV_stop()
	{
		udebug.InFnc();

		com.android.metro.bridge.JSON jcmd = new com.android.metro.bridge.JSON();
		jcmd.put("iptv.to", "video");
		jcmd.put("iptv.request", "false");
		jcmd.put("iptv.value.stop", "true");

		uJavaScriptExec jcommand = new uJavaScriptExec(bridge.GetName());
		uXmlCommand cmd = jcommand.Json2Command(jcmd.toJSONObject());
		if(cmd != null)
		{
			bridge.CommandSendTo(cmd);
		}
		udebug.OutFnc();
	}

	/**
	 * Builds and multicasts a device status response that echoes tid. The caller is blocked by the
	 * IP-derived delay, which is at most (255*256+255)/3 = 21845 ms.
	 */
	public void DeviceRsp(byte tid)
	{
		String sip = Utils.getIPAddress(true);

		String Version_app = MainActivity.msi.version.launcher;
		udebug.cmd("Version_app = %s", Version_app);

		// The IP is set first because the delay and the board location are both read from the
		// bytes of ulIp.
		rsp_device.IP(sip);

		byte[] ips = rsp_device.ulIp.array();
		// Delay in ms from the last two IPv4 octets divided by 3, so devices on one subnet answer
		// at staggered times. The octets are read unsigned. Example: x.x.1.50 gives
		// (256 + 50) / 3 = 102 ms.
		int idelay = (((ips[2] & 0xFF) * 256) + (ips[3] & 0xFF)) / 3;
		// A negative sum is clamped to zero; a delay of zero answers at once.
		if(idelay < 0)
			idelay = 0;

		if(idelay >= 0)
		{
			Utils.Sleep(idelay);

			long ltime = System.currentTimeMillis();
			long luptime = SystemClock.uptimeMillis();

			String[] vs = null;

			// The launcher version is split on dots; all four fields are filled only when there
			// are at least four parts.
			if(Version_app != null && Version_app.length() > 0)
			{
				vs = Version_app.split("\\.");
			}

			// Wall time and uptime are both sent as whole seconds truncated to int.
			rsp_device.TimeStamp(	(int)(ltime / 1000));
			// The time-valid flag is reported once and then cleared, so only the first response
			// after a clock change carries 1.
			rsp_device.TimeValid(	is_sync_time);		is_sync_time = 0;
			rsp_device.TID(			tid);
			rsp_device.Uptime(	(int)(luptime / 1000));

			// Model type "PID" sends 11; every other model sends 12.
			if(("PID").equals(MainActivity.msi.modelType))
				rsp_device.DeviceID((byte) 11);
			else
				rsp_device.DeviceID((byte) 12);

			// Low 4 bits of the last octet; example .50 is 0x32, which gives 2.
			rsp_device.BoardLocation((byte)(ips[3] & 0x0F));

			// A null lookup is not cached, so the next call tries again.
			if(mac_address == null)
			{
				mac_address = Utils.getMACAddress2Byte("eth0");
			}
			if(mac_address != null)
			{
				rsp_device.Mac(mac_address);
			}

			rsp_device.FailureFlag((byte)(0x00));
			rsp_device.ProgramID((byte)(0x00));

			// With fewer than four parts, this call leaves the version fields untouched.
			if(vs != null && 3 < vs.length)
			{
				udebug.cmd("app version = %s.%s.%s.%s", vs[0], vs[1], vs[2], vs[3]);
				rsp_device.VersionMain(Utils.parseInt(vs[0]));
				rsp_device.VersionSub(Utils.parseInt(vs[1]));
				rsp_device.VersionDetail(Utils.parseInt(vs[2]));
				rsp_device.VersionBuild(Utils.parseInt(vs[3]));
			}

			rsp_device.BuildTime(MainActivity.msi.build);

			// Values are narrowed through int to a single byte.
			rsp_device.CPU((byte)(int) MetroLog.CPU);
			rsp_device.Network((byte)(int) MetroLog.Network);

			rsp_device.Memory(MetroLog.MemoryUsage);

			byte[] body = rsp_device.toBytes();
			// Header: signature, command code category 1, type 2, id 1, and the body length as a
			// short.
			rsp_hdr.signature("HS00");
				rsp_hdr.CommandCode.category((byte)(1));
				rsp_hdr.CommandCode.type((byte)(2));
				rsp_hdr.CommandCode.id((short)(1));
			rsp_hdr.bodysize((short)(body.length));

			byte[] head = rsp_hdr.toBytes();

			// clear, put and flip leave the limit at the header plus body length. The buffer comes
			// from allocate, so array() starts at offset 0 and exactly those bytes are sent and
			// logged in hex.
			send_data.clear();
			send_data.put(head);
			send_data.put(body);
			send_data.flip();

			if(mm_device_rsp != null)
			{
				mm_device_rsp.Send(send_data.array(), send_data.limit());
				MainActivity.WriteLog("evt", "CommandCode = %x \r\n", rsp_hdr.CommandCode.toInt());
				MainActivity.WriteLog("evt", "Hex = %s \r\n", Utils.convertBytes2Hex(send_data.array(), send_data.limit()));
			}
			else
			{
				udebug.error("mm_device_rsp is null");
			}
		}
	}	// end of DeviceRsp();

	/**
	 * Refreshes the ManagerInfo snapshot: address, network state, TX/RX counts, message I/O time,
	 * idle time of each group, CPU and joined state. It then logs them. run() calls it at most
	 * once every 10 s.
	 */
	private void GetManagerInfo()
	{
		long uptime = SystemClock.uptimeMillis();

		ManagerInfo.myip = Utils.getIPAddress(false);
		ManagerInfo.is_enable_network.SetBoolean(MetroNetwork.isNetworkEnable());
		ManagerInfo.SetTxRx();

		ManagerInfo.msg_iotime = metroAPI.GetMessageIoTime();
		ManagerInfo.idle_device = mc_device.GetIdle("230.0.3.1", 50000);
		ManagerInfo.idle_interface = mc_interface.GetIdle("230.0.1.2", 50000);
		ManagerInfo.idle_maintenance = mc_maintenance.GetIdle("230.0.1.10", 50000);

		ManagerInfo.cpu.SetDouble(MetroLog.getCpuInfo());

		boolean isJoin = mc_interface.isJoin("230.0.1.2", 50000);
		isJoin &= mc_device.isJoin("230.0.3.1", 50000);
		isJoin &= mc_maintenance.isJoin("230.0.1.10", 50000);
		// The joined flag is recomputed from the handlers, so a group that dropped clears it and
		// run() reopens the sockets.
		ManagerInfo.is_join_socket.SetBoolean(isJoin);

		udebug.m(35,"METROINFO Net(%b(%d)), IFCONFIG(TX:%d, RX:%d), Live(%b(%d),%b(%d),%b(%d))",
			ManagerInfo.is_enable_network.Getboolean(), ((uptime - ManagerInfo.is_enable_network.Getuptime()) / 1000),
			ManagerInfo.ifconfig_tx.GetLong(), ManagerInfo.ifconfig_rx.GetLong(),
			ManagerInfo.is_iptv_create.Getboolean(), ((uptime - ManagerInfo.is_iptv_create.Getuptime()) / 1000),
			ManagerInfo.is_iptv_open.Getboolean(), ((uptime - ManagerInfo.is_iptv_open.Getuptime()) / 1000),
			ManagerInfo.is_iptv_playing.Getboolean(), ((uptime - ManagerInfo.is_iptv_playing.Getuptime()) / 1000));

		// The F column prints the time since the last friend packet.
		udebug.m(35,"METROINFO join(%b(%d)) Idle(D:%4d,I:%4d,F:%4d) mio:%d cpu:%f (%d)",
			ManagerInfo.is_join_socket.Getboolean(), ((uptime - ManagerInfo.is_join_socket.Getuptime()) / 1000),
			ManagerInfo.idle_device,
			ManagerInfo.idle_interface,
			Math.abs(uptime - ManagerInfo.idle_friend),
			ManagerInfo.msg_iotime,
			ManagerInfo.cpu.GetDouble(), ManagerInfo.cpu.GetIdle());
	}

	/**
	 * One pass per second until mt_thread is null or exited. Each pass feeds the watchdog and
	 * handles test markers. If the loop is enabled and past the check deadline, it tracks the live
	 * stream and IPTV, skips the rest during upgrades, and enters factory mode when a suitable
	 * address appears. At most every 10 s it checks for network refresh, socket reopen and
	 * message-timeout restart. It ends through restart, reboot, return or exit.
	 */
	@Override
	public void run()
	{
		udebug.InFnc();
		long curr_check_network = 0;

		// Gives the device 30 s after start before any checks run.
		wait_time_check_multicast = SystemClock.uptimeMillis() + WAIT_MULTICAST_TIME;
		SystemProperties.set(SYSTEM_PROP_METRO_START, "1");

		boolean skipTestingMotherboard = false;

		while(mt_thread != null && !mt_thread.isExit())
		{
			Utils.Sleep(1000);

			// Close may clear mt_thread during the sleep.
			if(mt_thread == null) break;

			long uptime = SystemClock.uptimeMillis();

			// The watchdog is written on each pass unless TEST_WATCHDOG exists or a micom upgrade
			// marker is present.
			if(!Utils.FileExist(TEST_WATCHDOG))
			{
				if(null == metro_wdt)
					metro_wdt = new uMetroWatchdog();

				if (!Utils.FileExist(TEST_MICOM_STOP)) {
					metro_wdt.writeWatchdog("MetroMulticastManager run()");
				}
			}

			// Each TEST_MOTHERBOARD command runs once, because the skip flag is then set. Creating
			// TEST_MOTHERBOARD_ON re-arms it: that marker is deleted and the file is read again on
			// the next pass.
			if (!skipTestingMotherboard)
			{
				if (Utils.FileExist(TEST_MOTHERBOARD))
				{
					//Turn Heater On/Off: heater/false , heater/true
					//SET Backlight: backlight/true , backlight/false
					//Set Backlight Brightness: brightness/25
					//Get Temperature: temperature
					String config = Utils.Cat(TEST_MOTHERBOARD);
					if(config != null && config.length() > 0)
					{
						String[] configs;
						config = config.trim();
						// Example: "brightness/25" gives two parts, handled as a hex byte through
						// getHexByte; "temperature" gives one part.
						configs = config.split("/");
						if(configs != null)
						{
							if(2 <= configs.length)
							{
								if("heater".equals(configs[0]))
								{
									// Boolean.valueOf yields false for anything other than "true",
									// ignoring case.
									boolean is_heater_on = Boolean.valueOf(configs[1]);
									String result = MetroHexControl.TurnOnHeater(is_heater_on);
									udebug.lm(34, "[Test Motherboard] Turn Heater On[%b] result[%s]", is_heater_on, result);
								}
								else if("backlight".equals(configs[0]))
								{
									boolean is_backlight_on = Boolean.valueOf(configs[1]);
									String result = MetroHexControl.TurnOnBacklight(is_backlight_on);
									udebug.lm(34, "[Test Motherboard] Turn Backlight On[%b] result[%s]", is_backlight_on, result);
								}
								else if("brightness".equals(configs[0]))
								{
									Byte brihgtness = Utils.getHexByte(configs[1]);
									String result = MetroHexControl.SetBacklightBrightness(brihgtness);
									udebug.lm(34, "[Test Motherboard] Set Backlight brightness[0x%X] result[%s]", brihgtness, result);
								}
							}
							else if(1 == configs.length)
							{
								if("temperature".equals(configs[0]))
								{
									String temperature = MetroHexControl.GetTemperature();
									udebug.lm(34, "[Test Motherboard] GetTemperature = [%s]", temperature);
								}
							}
						}
					}
					// The skip is set even when the content is empty or not recognised.
					skipTestingMotherboard = true;
				}
			}
			else
			{
				if (Utils.FileExist(TEST_MOTHERBOARD_ON))
				{
					Utils.Del(TEST_MOTHERBOARD_ON);
					Utils.exec2("busybox sync");
					skipTestingMotherboard = false;
				}
			}

			// DHCP test start: net_test.log holds "success/total", and total is bumped. Example:
			// "3/7" becomes "3/8"; a missing file becomes "0/1". The file must contain a slash.
			if (!testStopNetworkRefresh && Utils.FileExist(TEST_DHCP))
			{
				udebug.lm(36, "test_network_refresh");
				int total = 0;
				if (Utils.FileExist("/sdcard/metro/log/net_test.log"))
				{
					String content = Utils.Cat("/sdcard/metro/log/net_test.log");
					content = content.trim();
					String stxts[] = content.split("/");
					total = Integer.valueOf(stxts[1]);
					total = total + 1;
					content = Utils.StringFormat("%s/%d", stxts[0], total);
					Utils.String2File(content, "/sdcard/metro/log/net_test.log");
				}
				else
				{
					String content = Utils.StringFormat("0/%d", total + 1);
					Utils.String2File(content, "/sdcard/metro/log/net_test.log");
				}

				Utils.exec2("busybox sync");
				// Test mode is entered once per process, because this branch requires the flag to
				// be false.
				testStopNetworkRefresh = true;
			}

			// In test mode, once uptime exceeds 300000 ms, the device reboots whatever the test
			// result.
			if (testStopNetworkRefresh && uptime > (MSG_PULL_TIMEOUT * 5))
			{
				Utils.exec2("busybox sync");

				udebug.lm(31, "======= reboot for network refresh test");
				reboot();
				break;
			}

			if(!benable_thread)
			{
				udebug.second_lm("benable_thread = %b", benable_thread);
				continue;
			}

			// Before the deadline, the IPTV, network and socket checks are skipped, but the
			// watchdog and test markers above still run.
			if(uptime < wait_time_check_multicast)
			{
				udebug.second_lm("wait check multicast = %d", wait_time_check_multicast - uptime);
				continue;
			}

			// Mirrors the player state into ManagerInfo. If getIPTVPlayer returns null, the flags
			// keep their previous values.
			if(mPlayer != null)
			{
				uIPTVPlayer iptv = mPlayer.getIPTVPlayer();
				if(iptv != null)
				{
					boolean iptv_create = iptv.isCreate();
					ManagerInfo.is_iptv_create.SetBoolean(iptv_create);

					if(!iptv_create)
					{
						ManagerInfo.is_iptv_open.SetBoolean(false);
						ManagerInfo.is_iptv_playing.SetBoolean(false);
					}
					else
					{
						ManagerInfo.is_iptv_open.SetBoolean(iptv.isOpen());
						ManagerInfo.is_iptv_playing.SetBoolean(iptv.isPlaying());
					}
				}

				if(ManagerInfo.is_enable_network.Getboolean())
				{
					boolean check_live_stream = false;
					// The first stage missing among create, open and playing triggers the
					// live-stream probe.
					if(!ManagerInfo.is_iptv_create.Getboolean())
					{
						udebug.lm(33, "ManagerInfo.is_iptv_create is false, check_live_stream -> true");
						check_live_stream = true;
					}
					else if(!ManagerInfo.is_iptv_open.Getboolean())
					{
						udebug.lm(33, "ManagerInfo.is_iptv_open is false, check_live_stream -> true");
						check_live_stream = true;
					}
					else if(!ManagerInfo.is_iptv_playing.Getboolean())
					{
						udebug.lm(33, "ManagerInfo.is_iptv_playing is false, check_live_stream -> true");
						check_live_stream = true;
					}

					if(check_live_stream)
					{
						udebug.lm(33, "check_live_stream = %b", check_live_stream);
						// The first pass joins the probe group; a later pass decides from its idle
						// time.
						if(false == live_stream.isJoin())
						{
							udebug.lm(33, "live_stream.Join(230.0.5.1, 50010)");
							live_stream.Join("230.0.5.1", 50010);
						}
						else
						{
							// Idle below 100 ms means a packet arrived very recently, so the
							// stream is present. The probe is left, IPTV is opened on the RTP URL
							// and checks are delayed. Otherwise, when the address is valid, IPTV
							// is stopped and the probe is left, so a later pass rejoins it. With
							// no packets, iotime is 0 and idle equals uptime.
							if(100 > live_stream.getIdle())
							{
								live_stream.Leave();
								Utils.Sleep(500); // mutli-cast socket bind 

								MainActivity.WriteLog("evt", "LiveStream 230.0.5.1:50010 ON\r\n");
								
								IPTV_open("rtp://230.0.5.1:50010");
								SetWaitMulticastCheckTime(IPTV_OPEN_DELAY);
							}
							else
							{
								udebug.lm(33, "live_stream idle is over than 100 (%dms)", live_stream.getIdle());

								if(ManagerInfo.myip != null && 6 < ManagerInfo.myip.length())
								{
									IPTV_stop();
									Utils.Sleep(500);
									live_stream.Leave();
								}
							}
						}
					}


					// On the first playing state, playing is reported, then after 1 s window2 is
					// blanked and hidden. After that, playing reports true, and false is reported
					// only once the playing flag's GetIdle exceeds 30000 ms.
					if(firstPlay)
					{
						if(ManagerInfo.is_iptv_playing.Getboolean())
						{
							metroAPI.setIPTVIsPlaying(true);
							Utils.Sleep(1000);
							if(bridge != null)
							{
								udebug.lm(33, "hide window2");
								bridge.CommandSendTo(false, "window2", "open", "value", "about:blank");
								bridge.CommandSendTo(false, "window2", "hide");
							}
							firstPlay = false;
						}
					}
					else if(ManagerInfo.is_iptv_playing.Getboolean())
					{
						metroAPI.setIPTVIsPlaying(true);
					}
					else if(30000 < ManagerInfo.is_iptv_playing.GetIdle())
					{
						metroAPI.setIPTVIsPlaying(false);
					}
				}
			}

			// While an upgrade runs, every later check is skipped and msg_iotime is held at 1.
			if(is_upgrade || MainActivity.thiz.isUprading())
			{
				// skip all network control during upgrate STB and Micom
				ManagerInfo.msg_iotime = 1; // start 1MSec
				udebug.second_lm("UpdateRsp... skip run thread");
				continue;
			}

			// Factory mode starts when the network is up (or factory mode is already active) and
			// the address is longer than 6 characters and does not start with "11.". Normal
			// operation therefore needs an 11.x address.
			if(is_factory_test || ManagerInfo.is_enable_network.Getboolean())
			{
				String ip  = Utils.getIPAddress(true);
				if(ip != null &&
				   6 < ip.length() &&
				   false == ip.startsWith("11."))
				{
					// Entering factory mode hides window2, disables the three handlers and opens
					// the factory page in window1, all once.
					if(false == is_factory_test)
					{
						udebug.lm(33, "===============================================================");
						udebug.lm(33, "FACTORY TEST");
						udebug.lm(33, "===============================================================");

						if(bridge != null)
						{
							udebug.lm(33, "hide window2");
							bridge.CommandSendTo(false, "window2", "open", "value", "about:blank");
							bridge.CommandSendTo(false, "window2", "hide");
						}

						is_factory_test = true;
						mc_interface.Enable(false);
						mc_device.Enable(false);
						mc_maintenance.Enable(false);

						bridge.CommandSendTo(false, "window1", "open", "value", "file:///android_asset/setup/factory.html");
					}

					factoryTest();
					continue;
				}
			}

			// Checks below this point run at most once every 10 s. Example: curr_check_network
			// starts at 0, so the first pass past the deadline runs them.
			if(10000 < Math.abs(uptime - curr_check_network))
				curr_check_network = uptime;
			else
				continue;

			GetManagerInfo();

			if(!Utils.FileExist(TEST_LOCK))
			{
				udebug.lm("check ls -al /sdcard/metro 0");
				Utils.exec2("ls -al /sdcard/metro/log");
				udebug.lm("check ls -al /sdcard/metro 1");
			}

			// TEST_RESTART forces msg_iotime above 180000, so the check just below restarts the
			// app on this pass.
			File f = new File(TEST_RESTART);
			if(f.exists())
			{
				f.delete();
				ManagerInfo.msg_iotime = 180001;
			}	

			// Three minutes without WebView message I/O restarts the app, and the loop ends.
			if(180000 < ManagerInfo.msg_iotime) //  3 minute
			{
				udebug.error("call restart() cause WebView did not get message during %d", ManagerInfo.msg_iotime);
				this.restart();
				break;
			}

			if(Utils.FileExist(TEST_MESSAGE))
			{
				udebug.lm(36, "test_message");
			}

			if(Utils.FileExist(TEST_STREAM))
			{
				udebug.lm(36, "test_stream");
			}

			if(Utils.FileExist(TEST_OFF_LIVE2))
			{
				udebug.lm(36, "test_off_live2");
			}

			if(Utils.FileExist(TEST_OFF_LIVE2_ON_STREAM))
			{
				udebug.lm(36, "test_off_live2_on_stream");
			}

			// A refresh is needed when the address is missing or 6 characters or shorter, or when
			// the network is reported disabled.
			boolean bnetwork_refresh = false;

			if(!bnetwork_refresh)
			{
				if(null == ManagerInfo.myip || (6 >= ManagerInfo.myip.length()))
					bnetwork_refresh = true;
			}

			if(!bnetwork_refresh)
			{
				if(!ManagerInfo.is_enable_network.Getboolean()) // NetworkRefresh
					bnetwork_refresh = true;
			}

			// In DHCP test mode, only the first such refresh is done, because
			// testStopNetworkRefreshFirst is cleared here.
			if(bnetwork_refresh && testStopNetworkRefreshFirst) // NetworkRefresh
			{
				if(testStopNetworkRefresh) testStopNetworkRefreshFirst = false;

				udebug.lm(33, "Network Refresh");
				ManagerInfo.is_enable_network.Update();
				// A refresh still running after more than 300000 ms reboots the device, and run()
				// returns. Otherwise the check deadline is extended to at least 30 s.
				long network_refresh_time = this.Refresh_DHCP();
				SetWaitMulticastCheckTime(WAIT_MULTICAST_TIME); // check multicast after 30sec

				if(300000 < network_refresh_time)
				{
					udebug.lm(31, "======= reboot for network refresh error");
					reboot();
					return;
				}

				continue;
			}

			if(ManagerInfo.is_enable_network.Getboolean())
			{
				boolean refresh_check_network = false;
				if(null != ManagerInfo.myip && (6 < ManagerInfo.myip.length()))
				{
					// A TX/RX stall is either counter's idle time above IFCONFIG_TX_RX_ERROR_IDLE
					// (30000 ms).
					if((ManagerInfo.ifconfig_tx.GetIdle() > ManagerInfo.IFCONFIG_TX_RX_ERROR_IDLE) ||
					   (ManagerInfo.ifconfig_rx.GetIdle() > ManagerInfo.IFCONFIG_TX_RX_ERROR_IDLE))
					{
						refresh_check_network = true;

						if(testStopNetworkRefresh)
						{
							udebug.lm(36, "=================================================");
							udebug.lm(36, "TX or RX Packet is zero");
							udebug.lm(36, "=================================================");
							int count = 0;
							String txzerolog = "/sdcard/metro/log/tx_rx_zero.log";
							// In test mode the stall count in tx_rx_zero.log is bumped before
							// rebooting; an unreadable count restarts at 1.
							if (Utils.FileExist(txzerolog))
							{
								txzerolog = Utils.Cat(txzerolog);
								if(txzerolog != null && txzerolog.length() > 0)
								{
									try
									{
										txzerolog = Utils.Cat("/sdcard/metro/log/tx_rx_zero.log");
										txzerolog = txzerolog.trim();
										count = Integer.valueOf(txzerolog);
									}
									catch(NumberFormatException nfe)
									{
										nfe.printStackTrace();
									}
								}
							}
							count++;
							Utils.String2File(Integer.toString(count), "/sdcard/metro/log/tx_rx_zero.log");

							Utils.exec2("busybox sync");

							udebug.lm(31, "======= reboot for network packet error");
							reboot();
							break;
						}

						if(first_time_open)
						{
							udebug.lm(33, "first_time_open=%b refresh_check_network=%b", first_time_open, refresh_check_network);
							refresh_check_network = true;
						}
					}
					else
					{
						if(testStopNetworkRefresh)
						{
							udebug.lm("network config ok, write log -> /sdcard/metro/log/net_test.log, reboot");
							String content = Utils.Cat("/sdcard/metro/log/net_test.log");
							// Test mode with healthy counters records a success, for example "3/8"
							// becomes "4/8", then reboots.
							content = content.trim();
							String stxts[] = content.split("/");
							int success = Integer.valueOf(stxts[0]);
							success++;
							content = Utils.StringFormat("%d/%s", success, stxts[1]);
							Utils.String2File(content, "/sdcard/metro/log/net_test.log");

							Utils.exec2("busybox sync");

							udebug.lm(31, "======= reboot for network refresh test");
							reboot();
							break;
						}
					}

					// Friend traffic within the last 10 s cancels the refresh, since the link is
					// evidently alive.
					if(10000 > Math.abs(uptime - ManagerInfo.idle_friend) && refresh_check_network)
						refresh_check_network = false;
				}

				// ignore true sets the deadline to exactly 30 s. The reboot limit here is 180000
				// ms, lower than the 300000 ms used above.
				if(!testStopNetworkRefresh && refresh_check_network) // NetworkRefresh
				{
					udebug.lm(33, "Network Refresh");
					ManagerInfo.is_enable_network.Update();
					long network_refresh_time = this.Refresh_DHCP();
					SetWaitMulticastCheckTime(WAIT_MULTICAST_TIME, true); // check multicast after 30sec

					if(180000 < network_refresh_time)
					{
						udebug.lm(31, "======= reboot for network refresh error");
						this.reboot();
						return;
					}

					// NetworkRefresh... Done
					first_time_open = false;
					continue;
				}
			}

			if(ManagerInfo.is_enable_network.Getboolean()) // device and interface
			{
				boolean reopen_socket = false;
				if((null != ManagerInfo.myip) && (6 < ManagerInfo.myip.length()))
				{
					// Reopen when the interface and device groups are both idle above 30 s, or
					// both still negative (never measured), and a TX or RX counter has also been
					// idle above 30 s.
					if(
						((WAIT_MULTICAST_TIME < ManagerInfo.idle_interface && WAIT_MULTICAST_TIME < ManagerInfo.idle_device) ||
						(0 > ManagerInfo.idle_interface && 0 > ManagerInfo.idle_device)) &&
						(ManagerInfo.ifconfig_tx.GetIdle() > WAIT_MULTICAST_TIME || ManagerInfo.ifconfig_rx.GetIdle() > WAIT_MULTICAST_TIME)
					  )
						reopen_socket = true; // MulticastRefresh
				}

				if(ManagerInfo.is_join_socket.Getboolean())
				{
					// A socket joined less than 30 s ago is not reopened. A missing join forces a
					// reopen, and friend traffic within 10 s cancels any reopen.
					if(WAIT_MULTICAST_TIME > ManagerInfo.is_join_socket.GetIdle() && reopen_socket)
						reopen_socket = false;

				}
				else if(!reopen_socket)
				{
					reopen_socket = true; // MulticastRefresh
				}

				if(10000 > Math.abs(uptime - ManagerInfo.idle_friend) && reopen_socket)
					reopen_socket = false;

				if(reopen_socket)
				{
					udebug.lm(33, "reopen interface/device socket");
					StopSocket();
					StartSocket();
				}
			}

			if(!testStopNetworkRefresh) // chekc interface and device
			{
				if(ManagerInfo.is_enable_network.Getboolean()) // interface reset test
				{
					// The test marker and the door-fault flag both set idle_interface to 0 and
					// msg_iotime to 30001 for this pass.
					if(Utils.FileExist(TEST_MSG_TIMEOUT))
					{
						Utils.Del(TEST_MSG_TIMEOUT);
						udebug.lm(36, "test_msg_timeout");
						ManagerInfo.idle_interface = 0;
						ManagerInfo.msg_iotime = 30001;
					}

					if(getDoorFaulty())
					{
						ManagerInfo.idle_interface = 0;
						ManagerInfo.msg_iotime = 30001;
					}

					// Restart when interface traffic was seen within 30 s but no message I/O has
					// happened for over 60 s. Example: idle_interface 5000 with msg_iotime 61000
					// stops the sockets and restarts.
					if(WAIT_MULTICAST_TIME > ManagerInfo.idle_interface && MSG_PULL_TIMEOUT < ManagerInfo.msg_iotime)
					{
						udebug.lm(31, "msg time out restart");
						StopSocket();
						this.restart();
						break;
					}
				}
			}

			if(first_time_open)
				first_time_open = false;
		}

		if(mt_thread != null)
		{
			udebug.lm(33, "mt_thread.isExit() = %s", mt_thread.isExit());
			mt_thread = null;
		}

		udebug.OutFnc();
	}

	/**
	 * Factory-mode counterpart of the IPTV logic in run(). It mirrors the player flags, setting
	 * them false when there is no player. When data arrived within 100 ms, it opens IPTV and
	 * delays checks by 10 s. Unlike run(), a silent probe is left joined and IPTV is not stopped.
	 */
	private void factoryTest()
	{
		if(mPlayer != null)
		{
			if(mPlayer.getIPTVPlayer() == null)
			{
				ManagerInfo.is_iptv_create.SetBoolean(false);
				ManagerInfo.is_iptv_open.SetBoolean(false);
				ManagerInfo.is_iptv_playing.SetBoolean(false);
			}
			else
			{
				ManagerInfo.is_iptv_create.SetBoolean(mPlayer.getIPTVPlayer().isCreate());
				ManagerInfo.is_iptv_open.SetBoolean(mPlayer.getIPTVPlayer().isOpen());
				ManagerInfo.is_iptv_playing.SetBoolean(mPlayer.getIPTVPlayer().isPlaying());
			}
		}

		if(ManagerInfo.is_enable_network.Getboolean())
		{
			boolean check_live_stream = false;
			if(!ManagerInfo.is_iptv_create.Getboolean())
			{
				udebug.lm(33, "is_iptv_create is false, check_live_stream true");
				check_live_stream = true;
			}
			else if(!ManagerInfo.is_iptv_open.Getboolean())
			{
				udebug.lm(33, "is_iptv_open is false, check_live_stream true");
				check_live_stream = true;
			}

			if(check_live_stream)
			{
				udebug.lm(33, "check_live_stream = %b", check_live_stream);
				if(false == live_stream.isJoin())
				{
					udebug.lm(33, "live_stream.Join(230.0.5.1, 50010)");
					live_stream.Join("230.0.5.1", 50010);
				}
				else
				{
					if(100 > live_stream.getIdle())
					{
						live_stream.Leave();
						Utils.Sleep(500); // mutli-cast socket bind 

						MainActivity.WriteLog("evt", "LiveStream 230.0.5.1:50010 ON\r\n");
						
						IPTV_open("rtp://230.0.5.1:50010");
						SetWaitMulticastCheckTime(10000);
					}
				}
			}
		}
	}

	/**
	 * Receives the delayed messages from setUpgradeState: what 1 starts the countdown and any
	 * other value stops it.
	 */
	static Handler mResetUpgradeStatusHandler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					ResetUpgradeState.start();
					break;


				default:
					ResetUpgradeState.destroy();
					break;
			}
		}
	};

	/**
	 * Owns one static thread that clears metroAPI messages every second. While countDown is true,
	 * it calls setUpgradeState(false) once mDelay ms of uptime have passed. That call posts a
	 * stop, which ends the thread through destroy.
	 */
	public static class ResetUpgradeState {

		private static uDebug log = new uDebug("[ResetUpgradeState]");
		private static volatile Thread mThread = null;
		private static volatile boolean countDown = false;
		/**
		 * 3 x 5 minutes = 900000 ms.
		 */
		private static final long DELAY_DEFAULT = (3 * 5) * 60 * 1000; // 5min* 3
		private static long mDelay = DELAY_DEFAULT;

		private static Runnable mRunnable = new Runnable() {

			@Override
			public void run()
			{
				long uptime = 0;
				long reserved_time = 0;
				// The thread keeps running only while it is still the registered mThread and not
				// interrupted; destroy breaks both conditions.
				while (mThread == Thread.currentThread() && !Thread.currentThread().isInterrupted())
				{
					Utils.Sleep(1000);
					if(MetroMulticastManager.metroAPI != null)
						MetroMulticastManager.metroAPI.ClearMessage();
					while (countDown && mThread == Thread.currentThread())
					{
						Utils.Sleep(1000);
						uptime = SystemClock.uptimeMillis();
						// The first inner pass only sets the deadline. Example: a start at uptime
						// 100000 with the default delay clears the state at or after 1000000.
						if (uptime >= reserved_time)
						{
							if (0 == reserved_time)
							{
								reserved_time = uptime + mDelay;
								continue;
							}
							countDown = false;
							MetroMulticastManager.setUpgradeState(false);
						}
					}
				}

			}
		};

		private ResetUpgradeState()
		{
		}

		/**
		 * Calls BackLight(1), restores the default delay and creates the thread if needed. If no
		 * countdown is running it starts one; otherwise it destroys the current thread and starts
		 * again, so the countdown begins anew.
		 */
		public static void start()
		{
			log.InFnc();
			MetroMulticastManager.metroAPI.BackLight(1);
			Utils.Sleep(10);
			if ((DELAY_DEFAULT) != mDelay) mDelay = DELAY_DEFAULT;
			if (mThread == null)
			{
				mThread = new Thread(mRunnable);
				mThread.setName("ResetUpgradeState");
			}
			if (!countDown)
			{
				countDown = true;
				mThread.start();
			}
			else
			{
				destroy();
				start();
			}
			log.OutFnc();
		}

		/**
		 * Same as start() but with a caller-supplied delay in ms, which stays in mDelay until the
		 * next start().
		 */
		public static void start(long delay)
		{
			log.InFnc();
			MetroMulticastManager.metroAPI.BackLight(1);
			Utils.Sleep(10);
			if (mDelay != delay) mDelay = delay;
			if (mThread == null)
			{
				mThread = new Thread(mRunnable);
				mThread.setName("ResetUpgradeState");
			}
			if (!countDown)
			{
				countDown = true;
				mThread.start();
			}
			else
			{
				destroy();
				start(delay);
			}
			log.OutFnc();
		}

		/**
		 * Stops the countdown, interrupts a live thread and clears mThread so its loop ends on the
		 * identity check.
		 */
		public static void destroy()
		{
			log.InFnc();
			if (countDown) countDown = false;
			if (mThread != null && mThread.isAlive() && !mThread.isInterrupted())
			{
				Utils.Sleep(10);
				mThread.interrupt();
				mThread = null;
			}
			log.OutFnc();
		}

	}

	/**
	 * Each call posts a message after 1 s, even when the state is unchanged, so repeated true
	 * calls restart the countdown.
	 */
	public static synchronized void setUpgradeState(boolean state)
	{
		if (is_upgrade.booleanValue() != state) is_upgrade = state;

		if (is_upgrade)
		{
			mResetUpgradeStatusHandler.sendEmptyMessageDelayed(1, 1000);
		}
		else
		{
			mResetUpgradeStatusHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	public static boolean getUpgradeState()
	{
		return is_upgrade;
	}

	/**
	 * Read by run() on each message-timeout check; true makes that check force the timeout values.
	 */
	public synchronized void setDoorFaulty(boolean state)
	{
		if (is_faulty.booleanValue() != state) is_faulty = state;
	}

	public boolean getDoorFaulty()
	{
		return is_faulty;
	}

	/**
	 * Static snapshot shared between run(), GetManagerInfo and the receive callbacks. An idle
	 * value of -1 means not yet measured, which the negative checks in run() rely on.
	 */
	public static class ManagerInfo
	{
		public static final long IFCONFIG_TX_RX_ERROR_IDLE = 30000L;
		public static String myip = "127.0.0.1";
		public static uTimeValue is_join_socket = new uTimeValue(false);
		public static uTimeValue is_enable_network = new uTimeValue(false);
		public static uTimeValue is_iptv_create = new uTimeValue(false);
		public static uTimeValue is_iptv_open = new uTimeValue(false);
		public static uTimeValue is_iptv_playing = new uTimeValue(false);
		/**
		 * Long.MIN_VALUE until the first ifconfig parse stores a count.
		 */
		public static uTimeValue ifconfig_tx = new uTimeValue(Long.MIN_VALUE);
		public static uTimeValue ifconfig_rx = new uTimeValue(Long.MIN_VALUE);
		public static uTimeValue cpu = new uTimeValue(Double.MIN_VALUE);
		public static long idle_friend = -1;
		public static long idle_device = -1;
		public static long idle_interface = -1;
		public static long idle_maintenance = -1;
		public static long msg_iotime = 0;

		/**
		 * Runs ifconfig and takes the text after "TX packets:" or "RX packets:" up to the next
		 * space. Example: "TX packets:12345 errors:0" stores 12345. Tokens of one character or
		 * less are skipped, and unparsable ones store 0.
		 */
		public static void SetTxRx()
		{
			String ifconfigEth0 = Utils.exec("busybox ifconfig eth0");
			if(ifconfigEth0 != null && ifconfigEth0.contains("TX packets:"))
			{
				String[] stxt = ifconfigEth0.trim().split("TX packets:");
				if(stxt != null && stxt.length > 1)
				{
					String txPacket = stxt[1].split(" ")[0];
					if(txPacket != null && txPacket.length() > 1)
					{
						long tx = 0;
						try
						{
							tx = Long.valueOf(txPacket);
						}
						catch(NumberFormatException nfe)
						{
							nfe.printStackTrace();
							tx = 0;
						}
						finally
						{
							ifconfig_tx.SetLong(tx);
						}
					}
				}
			}

			if(ifconfigEth0 != null && ifconfigEth0.contains("RX packets:"))
			{
				String[] srxt = ifconfigEth0.trim().split("RX packets:");
				if(srxt != null && srxt.length > 1)
				{
					String rxPacket = srxt[1].split(" ")[0];
					if(rxPacket != null && rxPacket.length() > 1)
					{
						long rx = 0;
						try
						{
							// Parsed as long, like the TX count.
							rx = Long.valueOf(rxPacket);
						}
						catch(NumberFormatException nfe)
						{
							nfe.printStackTrace();
							rx = 0;
						}
						finally
						{
							ifconfig_rx.SetLong(rx);
						}
					}
				}
			}
		}
	}

	/**
	 * Probe receiver for the live group. Each packet updates iotime, and getIdle returns ms since
	 * the last packet, or uptime itself when none has arrived since the last Join or Leave.
	 */
	public class Live_Stream implements uMulticast.Callback
	{
		public uMulticast live = null;
		public long iotime = 0;

		public boolean isJoin() { return (live != null) ? true:false; }

		public void Leave()
		{
			udebug.InFnc();
			if(live != null)
			{
				live.Leave();
				live = null;
				iotime = 0;
			}
			udebug.OutFnc();
		}

		/**
		 * Any existing socket is left first, so only one probe socket exists; iotime keeps its old
		 * value until a packet arrives.
		 */
		public void Join(String ip, int port)
		{
			udebug.InFnc();

			if(live != null)
			{
				live.Leave();
				live = null;
			}
			live = new uMulticast(this);
			live.Join(ip, port);

			udebug.OutFnc();
		}

		public long getIdle()
		{
			return Math.abs(SystemClock.uptimeMillis() - iotime);
		}

		@Override
		public void OnMulticastRecv(String sendip, int sendport, String recvip, int recvport, byte[] buffer, int length)
		{
			iotime = SystemClock.uptimeMillis();
		}
	}



	/**
	 * Holds the last values passed to SetNetworkEth0; before that call it defaults to "dhcp" with
	 * empty fields.
	 */
	private class MetroNetWorkInfo
	{
		public String type;
		public String ip;
		public String subnet;
		public String gateway;
		public String dns;

		public MetroNetWorkInfo()
		{
			type = "dhcp";
			ip = "";
			subnet = "";
			gateway = "";
			dns = "";
		}
	}
}
