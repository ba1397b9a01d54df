/*
 * Kicks a watchdog through MetroHexControl and through two system binaries when they exist, at
 * most once per ten seconds per instance. Two system properties gate each kick. A positive
 * tcc.metro.watchdog.skip_count uses up one skip instead of kicking. A positive
 * tcc.metro.watchdog.stop suppresses kicks, and the value 1 also calls StopWatchdog once by
 * turning it into 2. The static ignoreWatchdog path runs the same checks every ten seconds on a
 * background thread until stopIgnoreWatchdog clears the shared flag and interrupts that thread.
 */
package com.android.metro.metroapp;

import android.os.SystemClock;
import android.os.SystemProperties;

import com.android.metro.MetroHexControl;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;

public class uMetroWatchdog {
	private static final uDebug udebug = new uDebug("[uMetroWatchdog]");
	/**
	 * Uptime of the last kick, skip or stop decision, shared by both write methods. A call to
	 * either method within ten seconds of it does nothing.
	 */
	private long writeUptime = 0;
	// Keeps kicking the watchdog every 10s while it is being ignored
	private static final Runnable mDisableWatchdogRunnable = new Runnable() {
		@Override
		public void run() {
			// Raised on start so isIgnoreWatchdog reports true while this loop runs.
			if (!mDisableWatchdog) {
				mDisableWatchdog = true;
			}

			// The outer loop ends once stopIgnoreWatchdog nulls the thread field; the inner loop
			// ends once it clears mDisableWatchdog, after the current ten-second sleep.
			while ((mDisableWatchdogThread != null) && !mDisableWatchdogThread.isInterrupted()) {
				Utils.Sleep(10);

				while (mDisableWatchdog) {
					Utils.Sleep(10*1000); // 10s

					String watchdog_skip = SystemProperties.get("tcc.metro.watchdog.skip_count", "0");

					// Here a positive skip count uses up one skip and then ends the thread, rather
					// than skipping a single cycle; a non-numeric value makes parseInt throw.
					if(0 < Integer.parseInt(watchdog_skip)) {
						SystemProperties.set("tcc.metro.watchdog.skip_count", Integer.toString(Integer.parseInt(watchdog_skip)-1));
						udebug.lm(33,"Skip Watchdog %s",Integer.toString(Integer.parseInt(watchdog_skip)-1));
						return;
					}

					String watchdog_stop = SystemProperties.get("tcc.metro.watchdog.stop", "0");

					if(0 < Integer.parseInt(watchdog_stop)) {
						udebug.lm(33,"STOP Watchdog %s",watchdog_stop);
						// Only the value 1 triggers StopWatchdog, and moving it to 2 keeps that
						// one-off; any positive value ends the thread.
						if(1 == Integer.parseInt(watchdog_stop)) {
							SystemProperties.set("tcc.metro.watchdog.stop", Integer.toString(2));
							MetroHexControl.StopWatchdog();
						}
						return;
					}
					
					boolean appWatchdog = Utils.FileExist("/system/bin/metrowatchdog");
					if (appWatchdog) {
						String cmd = "/system/bin/metrowatchdog -a";
						Utils.exec2(cmd);
					}
					
					boolean appWatchdog2 = Utils.FileExist("/system/bin/uWatchDog");
					if (appWatchdog2) {
						String cmd = "/system/bin/uWatchDog -a";
						Utils.exec2(cmd);
					}
					
					String watchdogResult = MetroHexControl.Watchdog();
					udebug.lm(33,"watchdogResult = %s",watchdogResult);
				}
			}
		};
	};
	/**
	 * A thread can be started only once, so stopIgnoreWatchdog drops it and ignoreWatchdog builds
	 * a new one when it is dropped or has ended.
	 */
	private static Thread mDisableWatchdogThread = new Thread(mDisableWatchdogRunnable, "IgnoreMetroWatchdogThread");
	/**
	 * Shared static flag: set by the background thread, cleared by stopIgnoreWatchdog and read by
	 * isIgnoreWatchdog.
	 */
	private static Boolean mDisableWatchdog = false;

	public uMetroWatchdog() {
		udebug.InFnc();


		udebug.OutFnc();
	}

	/**
	 * The event text is used only in the log line.
	 */
	public void writeWatchdog(String event) {
		long nowTime = SystemClock.uptimeMillis();

		// For example, a kick at uptime 25000 blocks calls until uptime passes 35000; a call at
		// 30000 differs by 5000 and returns without action.
		if(10*1000 < Math.abs(nowTime - writeUptime))
		{
			String watchdog_skip = SystemProperties.get("tcc.metro.watchdog.skip_count", "0");

			if(0 < Integer.parseInt(watchdog_skip)) {
				SystemProperties.set("tcc.metro.watchdog.skip_count", Integer.toString(Integer.parseInt(watchdog_skip)-1));
				writeUptime = nowTime;
				udebug.lm(33,"Skip Watchdog %s",Integer.toString(Integer.parseInt(watchdog_skip)-1));
			} else {
				String watchdog_stop = SystemProperties.get("tcc.metro.watchdog.stop", "0");

				if(0 < Integer.parseInt(watchdog_stop)) {
					udebug.lm(33,"STOP Watchdog %s",watchdog_stop);
					writeUptime = nowTime;
					if(1 == Integer.parseInt(watchdog_stop)) {
						SystemProperties.set("tcc.metro.watchdog.stop", Integer.toString(2));
						MetroHexControl.StopWatchdog();
					}
				} else {

					if((event != null)&&(0 < event.length())) {
						udebug.second_lm(33,"writeWatchdog [%s]", event);
					} else {
						udebug.second_lm(33,"writeWatchdog");
					}

					boolean appWatchdog = Utils.FileExist("/system/bin/metrowatchdog");
					if (appWatchdog) {
						String cmd = "/system/bin/metrowatchdog -a";
						Utils.exec2(cmd);
					}

					boolean appWatchdog2 = Utils.FileExist("/system/bin/uWatchDog");
					if (appWatchdog2) {
						String cmd = "/system/bin/uWatchDog -a";
						Utils.exec2(cmd);
					}

					String watchdogResult = MetroHexControl.Watchdog();
					udebug.lm(33,"watchdogResult = %s",watchdogResult);
					
					writeUptime = nowTime;
				}
			}
		}
	}
	
	/**
	 * Same gating as writeWatchdog, but it kicks only through MetroHexControl and skips the two
	 * binaries.
	 */
	public void writeMainboardWatchdog(String event) {
		long nowTime = SystemClock.uptimeMillis();

		if(10*1000 < Math.abs(nowTime - writeUptime))
		{
			String watchdog_skip = SystemProperties.get("tcc.metro.watchdog.skip_count", "0");

			if(0 < Integer.parseInt(watchdog_skip)) {
				SystemProperties.set("tcc.metro.watchdog.skip_count", Integer.toString(Integer.parseInt(watchdog_skip)-1));
				writeUptime = nowTime;
				udebug.lm(33,"Skip Watchdog %s",Integer.toString(Integer.parseInt(watchdog_skip)-1));
			} else {
				String watchdog_stop = SystemProperties.get("tcc.metro.watchdog.stop", "0");

				if(0 < Integer.parseInt(watchdog_stop)) {
					udebug.lm(33,"STOP Watchdog %s",watchdog_stop);
					writeUptime = nowTime;
					if(1 == Integer.parseInt(watchdog_stop)) {
						SystemProperties.set("tcc.metro.watchdog.stop", Integer.toString(2));
						MetroHexControl.StopWatchdog();
					}
				} else {

					if((event != null)&&(0 < event.length())) {
						udebug.second_lm(33,"write mainboard Watchdog [%s]", event);
					} else {
						udebug.second_lm(33,"write mainboard Watchdog");
					}

					String watchdogResult = MetroHexControl.Watchdog();
					udebug.lm(33,"watchdogResult = %s",watchdogResult);
					
					writeUptime = nowTime;
				}
			}
		}
	}

	/**
	 * A finished Thread cannot be restarted, so a new one is built when the field is null or dead;
	 * an already running thread is left alone.
	 */
	public static void ignoreWatchdog() {
		if(mDisableWatchdogThread == null || !mDisableWatchdogThread.isAlive())
			mDisableWatchdogThread = new Thread(mDisableWatchdogRunnable, "IgnoreMetroWatchdogThread");
		if (!mDisableWatchdogThread.isAlive()) {
			mDisableWatchdogThread.start();
		}
	}

	/**
	 * True only while the flag is set and the thread is alive and not interrupted.
	 */
	public static boolean isIgnoreWatchdog() {
		if(mDisableWatchdogThread != null) {
			boolean isAlive = mDisableWatchdogThread.isAlive();
			boolean isInterrupted = mDisableWatchdogThread.isInterrupted();

			if(mDisableWatchdog && isAlive && !isInterrupted)
				return true;
		}

		return false;
	}

	public static void stopIgnoreWatchdog() {
		// The flag is cleared before the interrupt so the inner loop stops after its current
		// sleep; nulling the field then ends the outer loop.
		mDisableWatchdog = false;
		if(mDisableWatchdogThread != null) {
			mDisableWatchdogThread.interrupt();
			mDisableWatchdogThread = null;
		}
	}
}
