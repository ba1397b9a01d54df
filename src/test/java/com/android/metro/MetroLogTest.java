package com.android.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.android.metro.host.MetroHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

public class MetroLogTest extends MetroHost {
	@Test
	public void figuresAreFilledAndWriteLogKeepsTheEventLine() throws Exception {
		// the device's memory (2 GiB, 1 GiB free) and traffic counters
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		mi.totalMem = 2L << 30;
		mi.availMem = 1L << 30;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		ShadowTrafficStats.setTotalRxBytes(1000);
		start();
		idle(1500);
		ShadowTrafficStats.setTotalRxBytes(1000 + 1310720);
		assertTrue(waitFor(5000, () -> MetroLog.Network > 0 && MetroLog.CPU > 0));
		assertEquals(50.0, MetroLog.Memory, 0.01);
		assertEquals(1 << 30, MetroLog.MemoryUsage);
		js("window1", "Metro", "WriteLog", "door 3 fault");
		String last = MetroLog.mEvtLog.lastElement();
		assertTrue(last, last.endsWith(" - door 3 fault\r\n"));
	}
}
