/*
 * Samples device load on a background loop and buffers timestamped event-log lines in memory.
 * Start runs the uThread built in the constructor, and run first calls init, then once a second
 * refreshes memory use, refreshes CPU use when the interval flag allows, and computes the network
 * receive rate, publishing results in the static CPU, Memory and Network fields. write appends
 * formatted lines to the shared static mEvtLog vector and initLog empties it; both change the
 * vector only while holding its monitor.
 */
package com.android.metro;

import android.app.ActivityManager;
import android.net.TrafficStats;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uAliveValue;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uLock;
import com.android.metro.metroapp.MainActivity;
import com.android.metro.tools.uThread;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class MetroLog implements Runnable
{
	/**
	 * Load figures scaled so that 100 means full use; Network can pass 100 when traffic exceeds
	 * the 100·1024·1024 bit/s reference.
	 */
	public static double CPU = 0.0, Memory = 0.0, Network = 0.0;
	public static boolean mWriteLog = false;
	public static Vector<String> mEvtLog = new Vector<String>();
	/**
	 * Running size of mEvtLog counted in String characters, not bytes, kept in step with the
	 * vector under its monitor.
	 */
	public static long mEvtLogSize = 0;
	private uDebug udebug = new uDebug(32, "[MetroLog]");
	private MainActivity main = null;
	private String IP = null;
	private NetworkTraffice rx = new NetworkTraffice(), tx = new NetworkTraffice();
	private uThread thread = null;
	private uLock lock = new uLock();
	/**
	 * Soft cap on mEvtLogSize in characters, 4·1024·1024 = 4,194,304.
	 */
	private final long EVENT_LOG_SIZE_MAX = 4 * 1024 * 1024;

	public MetroLog(MainActivity main)
	{
		this.main = main;
		thread = new uThread(this);
	}

	public void init()
	{
		// Empties any buffered events before sampling starts and caches the IP that write uses to
		// derive the id.
		MetroLog.initLog();

		IP = Utils.getIPAddress(true);

		// A leftover log at this path is deleted and busybox sync flushes the deletion to storage.
		File metroLog = new File("/sdcard/metro/log/metro");
		if (metroLog.exists())
		{
			Utils.Del(metroLog);
			Utils.exec2("busybox sync");
		}
	}

	public void Start()
	{
		thread.start();
	}

	synchronized public static void initLog()
	{
		// An empty vector is left alone; otherwise it is cleared, swapped for a new one and the
		// size counter zeroed.
		if (null != mEvtLog && mEvtLog.size() > 0)
		{
			synchronized (mEvtLog)
			{
				mEvtLog.clear();

				mEvtLog = null;

				mEvtLog = new Vector<String>();

				if (0 != mEvtLogSize)
				{
					mEvtLogSize = 0;
				}
			}
		}
	}

	public void CheckLock()
	{
		udebug.InFnc();
		// Takes the lock and releases it at once, so the call returns only after any current
		// holder has let go.
		lock.lock();
		lock.unlock();
		udebug.OutFnc();
	}

	public static int MemoryUsage = 0;

	/**
	 * 메모리 정보를 획득한다.
	 */
	public void memofyinfo()
	{
		ActivityManager am = (ActivityManager) main.getSystemService(main.ACTIVITY_SERVICE);
		if (null != am)
		{
			ActivityManager.MemoryInfo meminfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(meminfo);
			// Example: totalMem 2000 and availMem 500 give lusage 1500 and Memory 75.0.
			long ltotal = meminfo.totalMem;
			long lusage = ltotal - meminfo.availMem;
			MemoryUsage = (int) (lusage);
			Memory = (double) (100 * lusage) / (double) ltotal;
		}
	}

	/**
	 * CPU 정보를 획득한다.
	 */
	public void usecpuinfo()
	{
		try
		{
			RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
			String load = reader.readLine();

			// The /proc/stat line starts with "cpu" and two spaces, so split leaves toks[1] empty;
			// toks[2..8] are user, nice, system, idle, iowait, irq and softirq, with idle kept out
			// of the busy sum.
			String[] toks = load.split(" ");
			long idle1 = Long.parseLong(toks[5]);
			long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
				+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			try
			{
				// The two reads 360 ms apart give jiffy deltas; the sampling thread blocks for
				// this span.
				Thread.sleep(360);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			reader.seek(0);
			load = reader.readLine();
			reader.close();

			toks = load.split(" ");
			long idle2 = Long.parseLong(toks[5]);
			long cpu2 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4])
				+ Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

			// Busy delta over total delta: cpu 1000→1100 and idle 3000→3300 give 100/400 = 0.25,
			// so CPU = 25.
			double usecpu = (double) (cpu2 - cpu1) / (double) ((cpu2 + idle2) - (cpu1 + idle1));

			CPU = 100 * usecpu;
		} catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public static Double getCpuInfo()
	{
		return CPU;
	}

	private class NetworkTraffice
	{
		long uptime = 0;
		long iobytes = 0;
	}

	public void networktraffice()
	{
		long ctime = System.currentTimeMillis();
		long lrx = TrafficStats.getTotalRxBytes();
		long ltx = TrafficStats.getTotalTxBytes();

		// The first call only records baseline counters, since a rate needs a previous sample.
		if (0 < rx.uptime && 0 < tx.uptime)
		{
			// Byte delta per elapsed second times 8; 1,310,720 bytes in 1000 ms gives 10,485,760
			// bit/s and Network = 10. Only rx feeds the figure; tx is just recorded.
			double bps_rx = (double) (lrx - rx.iobytes) / ((double) (ctime - rx.uptime) / 1000.0) * 8;

			Network = 100 * bps_rx / (100 * 1024 * 1024);

			rx.uptime = ctime;
			rx.iobytes = lrx;

			tx.uptime = ctime;
			tx.iobytes = ltx;
		} else
		{
			rx.uptime = ctime;
			rx.iobytes = lrx;

			tx.uptime = ctime;
			tx.iobytes = ltx;
		}
	}

	synchronized public void write(String type, String format, Object... args)
	{
		// Lines of type "sys" are kept only while mWriteLog is set; every other type is kept.
		if ((mWriteLog) || (!("sys").equals(type)))
		{
			String stxt = Utils.StringFormat(format, args);

			long ctime = System.currentTimeMillis();

			SimpleDateFormat tfFilename = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
			Date d = new Date(ctime);
			tfFilename.format(d);

			String[] ips = IP.split("\\.");
			String stbId = "999";
			if (null != ips && 1 < ips.length)
			{
				stbId = Utils.StringFormat("%03d", Integer.valueOf(ips[1]));
			}

			// A "999" id drops the line and re-reads the IP for later calls.
			if (("999").equals(stbId))
			{
				udebug.lm(31, "Ignore wrong ip log(999).");
				IP = Utils.getIPAddress(true);
			} else
			{
				stxt = Utils.stringTime(ctime) + " - " + stxt;
				synchronized (mEvtLog)
				{
					// At most one oldest entry is dropped per call, so the size can stay above the
					// cap until later writes trim it.
					if (mEvtLogSize > EVENT_LOG_SIZE_MAX)
					{
						String removedString = mEvtLog.remove(0);
						mEvtLogSize -= removedString.length();
					}

					mEvtLog.add(stxt);
					mEvtLogSize += stxt.length();
				}
			}
		}
	}

	@Override
	public void run()
	{
		init();

		uAliveValue cpuCheckInterval = new uAliveValue(false);
		while (!thread.isExit())
		{
			thread.sleep(1000);

			memofyinfo();

			// usecpuinfo runs only while the flag reads false, and each run sets it true with a
			// 10000 ms argument, so CPU sampling is spaced out across the 1 s loop.
			if (!cpuCheckInterval.Getboolean())
			{
				cpuCheckInterval.Set(true, 10000L);
				usecpuinfo();
			}

			networktraffice();
		}
		thread = null;
	}
}
