/*
 * Bridges web pages and native code on a metro display. Pages call the @JavascriptInterface
 * methods, while native code queues interface, command, maintenance and PA messages that pages
 * pull one at a time. Each Set*Message appends under that list's lock, stamps the shared enqueue
 * time and sends a per-queue key event (I, C, M or P) through MainActivity. The matching
 * Get*Message removes the oldest entry, stamps the dequeue time and resends the key while entries
 * remain. UpdateRsp and LogRsp build a header-plus-body frame and send it on the sender given to
 * SetMulticast, and hardware calls go through MetroHexControl's serial exchange.
 */
package com.android.metro;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uDebug;
import com.android.metro.metroapp.MainActivity;
import com.android.metro.showservice.uShowService;
import com.android.metro.tools.uMulticastSendOnly;
import com.android.metro.tools.uView;
import com.android.metro.tools.uWebView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MetroAPI
{
	private uDebug udebug = new uDebug(32, "[MetroAPI]");

	/**
	 * Response sender. It is null until SetMulticast is called, and while it is null UpdateRsp and
	 * LogRsp build their frame but send nothing.
	 */
	private uMulticastSendOnly mc_rsp = null;

	/**
	 * Value formatted by PacketTime through Utils.stringTime; only SetPacketTime changes it.
	 */
	private long lpacket_time = 0;

	private boolean is_iptv_playing = false;

	/**
	 * Each queue is FIFO: setters append and getters remove index 0. Each list is its own lock, so
	 * the four queues do not block one another.
	 */
	private ArrayList<String> interface_messages = new ArrayList<>();
	private ArrayList<String> command_messages = new ArrayList<>();
	private ArrayList<String> maintenance_messages = new ArrayList<>();
	private ArrayList<String> pa_messages = new ArrayList<>();

	/**
	 * Uptime millis of the latest enqueue and dequeue. They are shared by all four queues, so they
	 * describe whichever queue moved last; 0 means unset, as after ClearMessage.
	 */
	private long smessage_uptime_out = 0;
	private long smessage_uptime_in = 0;

	public void SetMulticast(uMulticastSendOnly mc) {
		this.mc_rsp = mc;
	}

	public void SetPacketTime(long ltime) {
		lpacket_time = ltime;
	}

	/**
	 * Returns the gap between the last enqueue and the last dequeue, or 0 until something has been
	 * dequeued. For example, in=1000 and out=1250 gives 250; abs covers the case where the enqueue
	 * is the later of the two.
	 */
	public long GetMessageIoTime() {
		long uptime = 0;

		if(0 < smessage_uptime_out) {
			uptime = Math.abs(smessage_uptime_in - smessage_uptime_out);
		}

		return uptime;
	}

	@JavascriptInterface
	public String GetPackageName()
	{
		return "metroapp";
	}

	/**
	 * Empties all four queues and resets both timestamps, so GetMessageIoTime returns 0 until the
	 * next dequeue. It locks this object and then each list in turn, but setters and getters take
	 * only the list locks, so they can interleave between the per-list clears.
	 */
	@JavascriptInterface
	synchronized public void ClearMessage() {
		// 인터페이스 메시지
		synchronized ( interface_messages ) {
			if ( interface_messages.size() > 0 ) {
				interface_messages.clear();
			}
		}

		// 명령 메시지
		synchronized ( command_messages ) {
			if ( command_messages.size() > 0 ) {
				command_messages.clear();
			}
		}

		// 정기보수 메시지
		synchronized ( maintenance_messages ) {
			if ( maintenance_messages.size() > 0 ) {
				maintenance_messages.clear();
			}
		}

		// 방송 메시지
		synchronized ( pa_messages ) {
			if ( pa_messages.size() > 0 ) {
				pa_messages.clear();
			}
		}

		// 메시지 시각 초기화
		if ( 0 != this.smessage_uptime_in ) {
			this.smessage_uptime_in = 0;
		}
		if ( 0 != this.smessage_uptime_out ) {
			this.smessage_uptime_out = 0;
		}
	}

	@JavascriptInterface
	public void Callback(String target, String callback)
	{
		if((null == target) || (0 == target.length()))		// target 을 못 찾음
		{
			udebug.error("Invalid target");
			return;
		}

		if("window1".equals(target))
		{
			if((null == callback) || (callback.length() == 0))	// callback 이 없음
			{
				sendKey(KeyEvent.KEYCODE_I);
				return;
			}

			// MainActivity.thiz and its view group must already exist; a missing view or web view
			// drops the callback without error.
			uView v = MainActivity.thiz.mviews.GetView("window1");
			if(null != v)
			{
				uWebView wv = v.GetWebView();
				if(null != wv)
				{
					wv.JavaScriptCallback(callback);
				}
			}
		}
		else if("top".equals(target))
		{
			sendKey(KeyEvent.KEYCODE_T);
			return;
		}
		else if("bottom".equals(target))
		{
			if((null == callback) || (callback.length() == 0))				// callback 이 없음
			{
				udebug.error("Invalid callback");
				return;
			}

			// Pages call this on a bridge thread; the view is changed on the UI thread.
			if("show".equals(callback))
			{
				MainActivity.thiz.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						uShowService.gOverlayViewBottom.setVisibility(View.VISIBLE);
					}
				});
			}
			else if("hide".equals(callback))
			{
				MainActivity.thiz.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						uShowService.gOverlayViewBottom.setVisibility(View.GONE);
					}
				});
			}

			// Runs for every non-empty bottom callback, including show and hide, on the calling
			// thread. Because the visibility change was only posted, this call can run before that
			// change takes effect.
			uShowService.gOverlayViewBottom.JavaScriptCallback(callback);
		}
		else
		{
			udebug.error("Invalid target [%s] with callback [%s]", target, callback);
		}
	}

	/**
	 * The key is sent while the list lock is held, so a getter on this queue waits until this
	 * setter returns.
	 */
	public void SetInterfaceMessage(String smg) {
		synchronized ( interface_messages ) {
			interface_messages.add(smg);

			smessage_uptime_in = SystemClock.uptimeMillis();

			sendKey(KeyEvent.KEYCODE_I);
		}
	}

	@JavascriptInterface
	public String GetInterfaceMessage()
	{
		String sm = "";

		synchronized ( interface_messages ) {
			if ( interface_messages.size() > 0 ) {
				sm = interface_messages.remove(0);

				smessage_uptime_out = SystemClock.uptimeMillis();

				if ( interface_messages.size() > 0 ) {
					sendKey(KeyEvent.KEYCODE_I);
				}
			}
		}

		return sm;
	}

	/**
	 * Same pattern as SetInterfaceMessage with key C, wrapped in debug entry and exit logging.
	 */
	public void SetCommandMessage(String smg) {
		synchronized ( command_messages ) {
			udebug.InFnc();

			command_messages.add(smg);

			smessage_uptime_in = SystemClock.uptimeMillis();

			sendKey(KeyEvent.KEYCODE_C);

			udebug.OutFnc();
		}
	}

	/**
	 * Same FIFO pull as GetInterfaceMessage. An empty string means the command queue was empty,
	 * and key C is resent while entries remain.
	 */
	@JavascriptInterface
	public String GetCommandMessage()
	{
		String sm = "";

		synchronized ( command_messages ) {
			if ( command_messages.size() > 0 ) {
				sm = command_messages.remove(0);

				smessage_uptime_out = SystemClock.uptimeMillis();

				if ( command_messages.size() > 0 ) {
					udebug.lm(33, "Has more untaken command_messages");
					sendKey(KeyEvent.KEYCODE_C);
				}
			}
		}

		return sm;
	}

	/**
	 * Same pattern as SetCommandMessage with key M.
	 */
	public void SetMaintenanceMessage(String smg) {
		synchronized ( maintenance_messages ) {
			udebug.InFnc();

			maintenance_messages.add(smg);

			smessage_uptime_in = SystemClock.uptimeMillis();

			sendKey(KeyEvent.KEYCODE_M);

			udebug.OutFnc();
		}
	}

	/**
	 * Same FIFO pull with key M; entry and exit are logged only when an entry is taken.
	 */
	@JavascriptInterface
	public String GetMaintenanceMessage()
	{
		String sm = "";

		synchronized ( maintenance_messages ) {
			if ( maintenance_messages.size() > 0 ) {
				udebug.InFnc();

				sm = maintenance_messages.remove(0);

				smessage_uptime_out = SystemClock.uptimeMillis();

				if ( maintenance_messages.size() > 0 ) {
					udebug.lm(33, "Has more untaken maintenance_messages");
					sendKey(KeyEvent.KEYCODE_M);
				}

				udebug.OutFnc();
			}
		}

		return sm;
	}

	/**
	 * Same pattern for the PA queue with key P.
	 */
	public void SetPAMessage(String smg) {
		synchronized ( pa_messages ) {
			pa_messages.add(smg);

			smessage_uptime_in = SystemClock.uptimeMillis();

			sendKey(KeyEvent.KEYCODE_P);
		}
	}

	/**
	 * Same FIFO pull with key P.
	 */
	@JavascriptInterface
	public String GetPAMessage()
	{
		String sm = "";

		synchronized ( pa_messages ) {
			if ( pa_messages.size() > 0 ) {
				sm = pa_messages.remove(0);

				smessage_uptime_out = SystemClock.uptimeMillis();

				if ( pa_messages.size() > 0 ) {
					udebug.lm(33, "Has more untaken pa_messages");
					sendKey(KeyEvent.KEYCODE_P);
				}
			}
		}

		return sm;
	}

	/**
	 * Reflects the last value given to setIPTVIsPlaying; false until then.
	 */
	@JavascriptInterface
	public boolean IsIPTVPlaying()
	{
		return is_iptv_playing;
	}

	@JavascriptInterface
	public String PacketTime()
	{
		return Utils.stringTime(lpacket_time);
	}

	/**
	 * Reads MainActivity.msi, which must already be set when a page calls this.
	 */
	@JavascriptInterface
	public String ModelType()
	{
		return MainActivity.msi.modelType;
	}

	@JavascriptInterface
	public void SetUpgradeStatus(boolean state)
	{
		MetroMulticastManager.setUpgradeState(state);
	}

	@JavascriptInterface
	public boolean GetUpgradeStatus()
	{
		return MetroMulticastManager.getUpgradeState();
	}

	/**
	 * Appends msg plus CRLF to the evt log through MainActivity.
	 */
	@JavascriptInterface
	public void WriteLog(String msg)
	{
		MainActivity.WriteLog("evt", Utils.StringFormat("%s\r\n", msg));
	}

	/**
	 * Builds an upgrade response and multicasts it. The body holds this device's IP plus the given
	 * fields. The header carries signature HS00, category 0x01, type 0x02, id 0x0003 and the body
	 * length.
	 */
	@JavascriptInterface
	public void UpdateRsp(final int status, final byte progress, final byte reserved, final byte group, final String reason)
	{
		STRUCT_MSG.STRUCT_HDR hdr = new STRUCT_MSG.STRUCT_HDR();
		STRUCT_MSG.STRUCT_UPGRADE_RSP ursp = new STRUCT_MSG.STRUCT_UPGRADE_RSP();

		udebug.lm("ip = %s", Utils.getIPAddress(true));
		udebug.lm("status = %d", status);
		udebug.lm("progress = %d", progress);
		udebug.lm("reserved = %d", reserved);
		udebug.lm("group = %d", group);
		udebug.lm("reason = %s", reason);

		ursp.ip(Utils.getIPAddress(true));
		ursp.struct(status);
		ursp.progress(progress);
		ursp.reserved(reserved);
		ursp.group(group);
		ursp.reason(reason);

		byte[] body = ursp.toBytes();

		hdr.signature("HS00");
		hdr.CommandCode.category((byte) 0x01);
		hdr.CommandCode.type((byte) 0x02);

		hdr.CommandCode.id((short) 0x0003);

		// The body length is stored as a short, so the body must stay under 32768 bytes to fit.
		hdr.bodysize((short) body.length);
		byte[] head = hdr.toBytes();

		// The frame is the header bytes followed directly by the body; with an H-byte header, the
		// body starts at offset H.
		byte[] data = new byte[head.length + body.length];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(body, 0, data, head.length, body.length);

		if(null != this.mc_rsp)
		{
			this.mc_rsp.Send(data, data.length);

			MainActivity.WriteLog("evt", Utils.StringFormat("UpdateRsp\r\n"));
			MainActivity.WriteLog("evt", Utils.StringFormat("hex = %s\r\n"), Utils.convertBytes2Hex(data));
		}
	}

	/**
	 * Only logs on the UI thread; callback is not used.
	 */
	@JavascriptInterface
	public void LogToFile(String callback)
	{
		MainActivity.thiz.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				udebug.lm(33, "Log moved to ramdisk, so can not make to file now");
			}
		});
	}

	/**
	 * Builds the log response with the same framing as UpdateRsp but command id 0x0004. start and
	 * end are yyyyMMdd strings converted to epoch seconds. When current is 100, log_*.txt files in
	 * uDEF.PathSDCARD_log are then deleted on the UI thread.
	 */
	@JavascriptInterface
	public void LogRsp(final int deviceflg, final int logflg, final short total, final short current, final String start, final String end, final String sfilename)
	{
		STRUCT_MSG.STRUCT_HDR hdr = new STRUCT_MSG.STRUCT_HDR();
		STRUCT_MSG.STRUCT_LOG_RSP lrsp = new STRUCT_MSG.STRUCT_LOG_RSP();

		udebug.lm("ip = %s", Utils.getIPAddress(true));
		udebug.lm("deviceflg = %d", deviceflg);
		udebug.lm("logflg = %d", logflg);
		udebug.lm("total = %d", total);
		udebug.lm("current = %d", current);
		udebug.lm("start = %s", start);
		udebug.lm("end = %s", end);
		udebug.lm("sfilename = %s", sfilename);

		lrsp.ip(Utils.getIPAddress(true));
		lrsp.deviceflag(deviceflg);
		lrsp.logreqflag(logflg);
		lrsp.totalpacketnumber(total);
		lrsp.currentpacketnumber(current);

		// SimpleDateFormat uses the device's default time zone, so each value is midnight local
		// time of that day.
		SimpleDateFormat TimeFormat = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
		try
		{
			// If either date fails to parse, starttime and endtime are left unset, and the frame
			// is still built and sent.
			long lstart = TimeFormat.parse(start).getTime();
			long lend = TimeFormat.parse(end).getTime();

			/// 1000 이거 하는 이유는 ms 를 s 로 표시변경
			lrsp.starttime((int)(lstart / 1000));
			lrsp.endtime((int)(lend / 1000));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		lrsp.data(sfilename);

		byte[] body = lrsp.toBytes();

		hdr.signature("HS00");
		hdr.CommandCode.category((byte) 0x01);
		hdr.CommandCode.type((byte) 0x02);

		hdr.CommandCode.id((short) 0x0004);

		hdr.bodysize((short) body.length);
		byte[] head = hdr.toBytes();

		byte[] data = new byte[head.length + body.length];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(body, 0, data, head.length, body.length);

		if(null != this.mc_rsp)
		{
			this.mc_rsp.Send(data, data.length);

			MainActivity.WriteLog("evt", Utils.StringFormat("LogRsp\r\n"));
			MainActivity.WriteLog("evt", Utils.StringFormat("hex = %s\r\n"), Utils.convertBytes2Hex(data));
		}

		// Deletion happens whether or not the frame was sent, including when mc_rsp is null.
		if(100 == current)
		{
			MainActivity.thiz.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					File adb_log_dir = new File(uDEF.PathSDCARD_log);
					File adb_logs[] = adb_log_dir.listFiles();
					// listFiles returns null when the directory is missing or unreadable, and
					// nothing is deleted then.
					if (null == adb_logs) {
						return;
					}
					for (File adb_log : adb_logs) {
						if (adb_log.getName().startsWith("log_") && adb_log.getName().endsWith(".txt")) {
							adb_log.delete();
						}
					}
				}
			});
		}
	}

	/**
	 * cmd and data are cast to bytes, so only the low 8 bits count (0x170 becomes 0x70). The
	 * result is the hex of whatever the device answered within MetroHexControl's 300 ms wait, and
	 * the callback only logs it. The call blocks on the page's bridge thread for at least that
	 * wait.
	 */
	@JavascriptInterface
	public String HexSwitch(int cmd, int data)
	{
		udebug.lm(33, "MetroHexControl.HexSwitch 0x%2x 0x%2x", (byte) cmd, (byte) data);

		return MetroHexControl.HexSwitch((byte) cmd, (byte) data, new MetroHexControl.Callback()
		{
			@Override
			public void OnRecv(byte[] data, int length)
			{
				udebug.lm("MetroHexControl.HexSwitch = %s", Utils.convertBytes2Hex(data, length));
			}
		});
	}

	/**
	 * Fixed command 0x70, with data sent as given; unlike MetroHexControl.SetBacklightBrightness,
	 * values above 31 are not replaced by 0.
	 */
	@JavascriptInterface
	public String BackLightLevel(int data)
	{
		int cmd = 0x70;

		udebug.lm(33, "MetroHexControl.HexSwitch 0x%2x 0x%2x", (byte) cmd, (byte) data);

		return MetroHexControl.HexSwitch((byte) cmd, (byte) data, new MetroHexControl.Callback()
		{
			@Override
			public void OnRecv(byte[] data, int length)
			{
				udebug.lm("MetroHexControl.HexSwitch = %s", Utils.convertBytes2Hex(data, length));
			}
		});
	}

	/**
	 * Fixed command 0x50, with data sent as given.
	 */
	@JavascriptInterface
	public String Heater(int data)
	{
		int cmd = 0x50;

		udebug.lm(33, "MetroHexControl.HexSwitch 0x%2x 0x%2x", (byte) cmd, (byte) data);

		return MetroHexControl.HexSwitch((byte) cmd, (byte) data, new MetroHexControl.Callback()
		{
			@Override
			public void OnRecv(byte[] data, int length)
			{
				udebug.lm("MetroHexControl.HexSwitch = %s", Utils.convertBytes2Hex(data, length));
			}
		});
	}

	/**
	 * Fixed command 0x60, with data sent as given.
	 */
	@JavascriptInterface
	public String BackLight(int data)
	{
		int cmd = 0x60;

		udebug.lm(33, "MetroHexControl.HexSwitch 0x%2x 0x%2x", (byte) cmd, (byte) data);

		return MetroHexControl.HexSwitch((byte) cmd, (byte) data, new MetroHexControl.Callback()
		{
			@Override
			public void OnRecv(byte[] data, int length)
			{
				udebug.lm("MetroHexControl.HexSwitch = %s", Utils.convertBytes2Hex(data, length));
			}
		});
	}

	/**
	 * Same exchange as MetroHexControl.GetTemperature (0x40, 0x00), but with a logging callback.
	 */
	@JavascriptInterface
	public String Temperature()
	{
		int cmd = 0x40;
		int data = 0x00;

		udebug.lm(33, "MetroHexControl.HexSwitch 0x%2x 0x%2x", (byte) cmd, (byte) data);

		return MetroHexControl.HexSwitch((byte) cmd, (byte) data, new MetroHexControl.Callback()
		{
			@Override
			public void OnRecv(byte[] data, int length)
			{
				udebug.lm("MetroHexControl.HexSwitch = %s", Utils.convertBytes2Hex(data, length));
			}
		});
	}

	/**
	 * Sends key S only when the state actually changes, so repeated reports of the same state do
	 * not notify the page.
	 */
	public void setIPTVIsPlaying(boolean isplaying) {
		if ( is_iptv_playing != isplaying ) {
			is_iptv_playing = isplaying;

			sendKey(KeyEvent.KEYCODE_S);
		}
	}

	// the web side is notified through key events
	private void sendKey(int keycode) {
		// Requires MainActivity.thiz to be set; every queue and state notification passes through
		// here.
		MainActivity.thiz.SendKey(keycode);
	}

	@JavascriptInterface
	public void ShowDoorBroken(boolean show)
	{
		MainActivity.thiz.ShowDoorBroken(show);
	}
}
