package com.android.metro.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host launcher (not part of the app): starts the app as the device would and plays the
 * device's inputs and outputs. Commands on standard input, one a line: `key <keycode>`,
 * `js <view> <object>.<method>(args)`, `broadcast <action> [data-uri]`, `quit`. It prints the app's
 * log, each URL or javascript: text a web view loads, toasts, started activities and reboots, and
 * stops on `quit` or after -Dmetro.seconds (default 600).
 */
public class MetroLauncher extends MetroHost {
	private static final Pattern JS = Pattern.compile("js\\s+(\\S+)\\s+(\\w+)\\.(\\w+)\\((.*)\\)\\s*");

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(MetroLauncher.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		LinkedBlockingQueue<String> input = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; null != (line = in.readLine());) input.add(line.trim());
			} catch (Exception e) {
				// no more input
			}
		}, "host-stdin");
		reader.setDaemon(true);
		reader.start();
		start();
		long end = System.currentTimeMillis() + 1000L * Long.getLong("metro.seconds", 600);
		int printed = 0, toasts = 0, reboots = 0;
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		while (System.currentTimeMillis() < end) {
			idle(100);
			synchronized (ShadowHostWebView.loads) {
				for (; printed < ShadowHostWebView.loads.size(); printed++) {
					String[] l = ShadowHostWebView.loads.get(printed);
					System.out.println("[device] " + l[0] + " loads " + l[1]);
				}
			}
			for (; toasts < ShadowToast.shownToastCount(); toasts++) System.out.println("[device] toast " + ShadowToast.getTextOfLatestToast());
			for (Intent i; null != (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());)
				System.out.println("[device] starts activity " + i);
			for (; reboots < shadowOf(pm).getTimesRebooted(); reboots++) System.out.println("[device] reboot " + shadowOf(pm).getRebootReasons());
			String line = input.poll();
			if (null == line || line.isEmpty()) continue;
			if ("quit".equals(line)) break;
			try {
				System.out.println("[device] " + line + " -> " + command(line));
			} catch (Exception e) {
				System.out.println("[device] " + line + " failed: " + e);
			}
		}
	}

	private static Object command(String line) throws Exception {
		String[] w = line.split("\\s+");
		Matcher m = JS.matcher(line);
		if (m.matches()) return js(m.group(1), m.group(2), m.group(3), arguments(m.group(4)).toArray());
		if ("key".equals(w[0]) && 2 == w.length) {
			key(Integer.parseInt(w[1]));
			return "sent";
		}
		if ("broadcast".equals(w[0]) && 2 <= w.length) {
			Intent intent = new Intent(w[1]);
			if (3 == w.length) intent.setData(Uri.parse(w[2]));
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
			return "sent";
		}
		return "unknown command";
	}

	/** String ("..." or '...') and number arguments, comma separated. */
	private static List<String> arguments(String text) {
		List<String> out = new ArrayList<String>();
		Matcher m = Pattern.compile("\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|'((?:[^'\\\\]|\\\\.)*)'|([^,]+?))\\s*(?:,|$)").matcher(text);
		while (m.find() && m.end() > m.start()) {
			out.add(null != m.group(1) ? m.group(1) : null != m.group(2) ? m.group(2) : m.group(3));
			if (m.end() == text.length()) break;
		}
		return out;
	}
}
