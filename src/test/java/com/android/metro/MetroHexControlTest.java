package com.android.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.android.metro.bridge.Utils;
import com.android.metro.host.MetroHost;
import com.android.metro.metroapp.uMetroWatchdog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MetroHexControlTest extends MetroHost {
	/** A raw pseudo-terminal whose slave is linked at ROOT/dev/ttyTCC4; its master is relayed to stdin/stdout. */
	static final String PTY = "import os,pty,tty,sys,select\n"
			+ "m,s=pty.openpty(); tty.setraw(s); os.symlink(os.ttyname(s), sys.argv[1])\n"
			+ "while True:\n"
			+ " r=select.select([m,0],[],[])[0]\n"
			+ " if m in r: sys.stdout.buffer.write(os.read(m,1024)); sys.stdout.flush()\n"
			+ " if 0 in r:\n"
			+ "  d=os.read(0,1024)\n"
			+ "  if not d: break\n"
			+ "  os.write(m,d)\n";
	static final File ROOT = new File("target/serial").getAbsoluteFile();

	/** The micom: each frame 10 02 cmd data 10 03 is kept as {cmd, data, time} and answered 10 02 cmd 5A 10 03. */
	final List<long[]> frames = new ArrayList<long[]>();
	Process micom;

	void micom() throws Exception {
		File link = new File(ROOT, "dev/ttyTCC4");
		link.getParentFile().mkdirs();
		link.delete();
		micom = new ProcessBuilder("python3", "-c", PTY, link.getPath()).start();
		System.setProperty("serialport.root", ROOT.getPath());
		assertTrue(waitFor(5000, link::exists));
		InputStream in = micom.getInputStream();
		OutputStream out = micom.getOutputStream();
		new Thread(() -> {
			try {
				byte[] f = new byte[6];
				for (int n = 0, b; (b = in.read()) >= 0;) {
					if (0 == n && 0x10 != b) continue;
					f[n++] = (byte) b;
					if (6 > n) continue;
					n = 0;
					synchronized (frames) {
						frames.add(new long[] { f[2] & 0xff, f[3] & 0xff, System.currentTimeMillis() });
					}
					out.write(new byte[] { 0x10, 0x02, f[2], 0x5A, 0x10, 0x03 });
					out.flush();
				}
			} catch (Exception e) {
				// the micom went away
			}
		}, "micom").start();
	}

	int count(int cmd, int data) {
		int n = 0;
		synchronized (frames) {
			for (long[] f : frames) if (f[0] == cmd && f[1] == data) n++;
		}
		return n;
	}

	void done() {
		micom.destroy();
		new File(ROOT, "dev/ttyTCC4").delete();
	}

	@Test
	public void pageCallsWriteTheirFramesAndReturnTheReplyAsHex() throws Exception {
		micom();
		try {
			start();
			// right after a watchdog feed, so no feed shares the port with the calls
			assertTrue(waitFor(15000, () -> count(0xD0, 0x01) > 0));
			idle(500);
			Object[][] calls = { { "HexSwitch", 0x30, 0x30, 0x05, new Object[] { 0x30, 5 } }, { "BackLightLevel", 0x70, 0x70, 20, new Object[] { 20 } },
					{ "Heater", 0x50, 0x50, 1, new Object[] { 1 } }, { "BackLight", 0x60, 0x60, 1, new Object[] { 1 } },
					{ "Temperature", 0x40, 0x40, 0, new Object[0] } };
			for (Object[] c : calls) {
				String reply = Utils.convertBytes2Hex(new byte[] { 0x10, 0x02, (byte) (int) (Integer) c[1], 0x5A, 0x10, 0x03 }, 6);
				assertEquals((String) c[0], reply, js("window1", "Metro", (String) c[0], (Object[]) c[4]));
				assertEquals((String) c[0], 1, count((Integer) c[2], (Integer) c[3]));
			}
			// without the port a call has no reply
			new File(ROOT, "dev/ttyTCC4").delete();
			assertEquals("", js("window1", "Metro", "Temperature"));
		} finally {
			done();
		}
	}

	/** Ignoring the watchdog again after a skip count ended the ignoring thread starts a new one. */
	@Test
	public void ignoringTheWatchdogAgainAfterASkipStartsANewThread() {
		SystemProperties.set("tcc.metro.watchdog.skip_count", "1");
		uMetroWatchdog.ignoreWatchdog();
		assertTrue(waitFor(1000, uMetroWatchdog::isIgnoreWatchdog));
		assertTrue(waitFor(15000, () -> !uMetroWatchdog.isIgnoreWatchdog()));
		uMetroWatchdog.ignoreWatchdog();
		assertTrue(waitFor(1000, uMetroWatchdog::isIgnoreWatchdog));
		uMetroWatchdog.stopIgnoreWatchdog();
	}

	@Test
	public void theWatchdogIsFedAtMostEvery10Seconds() throws Exception {
		micom();
		try {
			start();
			assertTrue(waitFor(25000, () -> count(0xD0, 0x01) >= 2));
			synchronized (frames) {
				List<Long> feeds = new ArrayList<Long>();
				for (long[] f : frames) if (f[0] == 0xD0 && f[1] == 0x01) feeds.add(f[2]);
				for (int i = 1; i < feeds.size(); i++) assertTrue(feeds.get(i) - feeds.get(i - 1) >= 9500);
			}
		} finally {
			done();
		}
	}
}
