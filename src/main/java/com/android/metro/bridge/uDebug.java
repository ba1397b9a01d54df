package com.android.metro.bridge;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;

import android.util.Log;
import android.view.KeyEvent;

/**
 * The app's logger: lines go to android.util.Log under the tag, coloured with an ANSI colour
 * 31..36 (31 for errors), and are kept for ToFile().
 */
public class uDebug {
	public static boolean is_sdcard_mount = false;
	private static boolean cmd_on = false;
	private static final ArrayList<String> lines = new ArrayList<String>();
	private static final HashMap<String, Long> second_last = new HashMap<String, Long>();

	private int color = 32;
	private String tag;

	public uDebug(int color, String tag) {
		this.color = color;
		this.tag = tag;
	}

	public uDebug(String tag) {
		this.tag = tag;
	}

	/** Mount state and command tracing, read from the sdcard and the test mask. */
	public static void Config() {
		File sd = new File(uDEF.PathSDCARD);
		is_sdcard_mount = sd.isDirectory() && sd.canWrite()
				&& !Utils.hasTestMask(uDEF.MASK_TEST_OPTION_SDCARD_UNMOUNT);
		cmd_on = Utils.hasTestMask(uDEF.MASK_TEST_OPTION_CMD_ON) || new File(uDEF.PathSDCARD_log_cmd_on).exists();
	}

	/** Writes the lines kept since the last call to the sdcard log folder. */
	public static void ToFile() {
		ArrayList<String> out;
		synchronized (lines) {
			out = new ArrayList<String>(lines);
			lines.clear();
		}
		if (!is_sdcard_mount || out.isEmpty()) return;
		File dir = new File(uDEF.PathSDCARD_log);
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "log_" + System.currentTimeMillis() + ".txt"))) {
			for (String s : out) w.write(s + "\n");
		} catch (Exception e) {
			Log.e("[uDebug]", "ToFile " + e);
		}
	}

	/** Nothing records a restart by a signal, so there is none to report. */
	public static boolean IsSignalRestart() {
		return false;
	}

	private static String format(String fmt, Object... args) {
		if (fmt == null) return "null";
		if (args == null || args.length == 0) return fmt;
		try {
			return String.format(fmt, args);
		} catch (IllegalFormatException e) {
			return fmt;
		}
	}

	private void out(int c, String msg) {
		String line = "\033[" + c + "m" + msg + "\033[0m";
		if (31 == c) Log.e(tag, line); else Log.i(tag, line);
		synchronized (lines) {
			if (lines.size() >= 1000) lines.remove(0);
			lines.add(uDEF.TimeFormat.format(new Date()) + " " + tag + " " + msg);
		}
	}

	private static String caller() {
		for (StackTraceElement e : new Throwable().getStackTrace()) {
			if (!e.getClassName().equals(uDebug.class.getName()))
				return e.getMethodName() + " (" + e.getFileName() + ":" + e.getLineNumber() + ")";
		}
		return "";
	}

	public void lm(int c, String fmt, Object... args) { out(c, format(fmt, args)); }
	public void lm(String fmt, Object... args) { out(color, format(fmt, args)); }
	public void m(int c, String fmt, Object... args) { out(c, format(fmt, args)); }
	public void m(String fmt, Object... args) { out(color, format(fmt, args)); }
	public void cmd(int c, String fmt, Object... args) { if (cmd_on) out(c, format(fmt, args)); }
	public void cmd(String fmt, Object... args) { if (cmd_on) out(color, format(fmt, args)); }
	public void error(String fmt, Object... args) { out(31, format(fmt, args)); }
	public void hm(int c, String msg) { out(c, msg); }

	public void second_lm(int c, String fmt, Object... args) {
		String site = caller();
		long now = System.currentTimeMillis();
		synchronized (second_last) {
			Long last = second_last.get(site);
			if (last != null && now - last < 1000) return;
			second_last.put(site, now);
		}
		out(c, format(fmt, args));
	}
	public void second_lm(String fmt, Object... args) { second_lm(color, fmt, args); }

	public void InFnc() { out(color, "+ " + caller()); }
	public void InFnc(String s) { out(color, "+ " + caller() + " " + s); }
	public void OutFnc() { out(color, "- " + caller()); }
	public void OutFnc(String s) { out(color, "- " + caller() + " " + s); }
	public void Line() { out(color, caller()); }

	public void dkey(KeyEvent e) {
		out(color, "key " + (e == null ? "null" : e.getKeyCode() + " action " + e.getAction() + " scan " + e.getScanCode()));
	}
}
