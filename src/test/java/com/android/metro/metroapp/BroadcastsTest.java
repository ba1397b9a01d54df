/*
 * Checks how the app handles broadcasts. Boot-completed runs the main activity's create step a
 * second time, counted by its Begin and End log lines. Media-mounted runs the commands in that
 * volume's run.xml with $USB_PATH$ set to the volume's path, and unmounting still reaches the app.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.android.metro.host.MetroHost;
import com.android.usystemsettings.uSystemSettingService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class BroadcastsTest extends MetroHost {
	/**
	 * Counts create runs by the Begin marker that the main activity logs.
	 */
	private static long creates() {
		return ShadowLog.getLogsForTag("[MainActivity]").stream().filter(l -> l.msg.contains("Begin -------------------")).count();
	}

	@Test
	public void bootCompletedRunsTheCreateStepAgainOnce() throws Exception {
		start();
		assertEquals(1, creates());
		// The settings map is shared with the service's threads, so it is read and changed under
		// its own lock.
		synchronized (uSystemSettingService.values) {
			// With the key gone, the wait below can see the second create run write it again.
			uSystemSettingService.values.remove("hdmi_resolution");
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(waitFor(10000, () -> {
			synchronized (uSystemSettingService.values) {
				return uSystemSettingService.values.containsKey("hdmi_resolution");
			}
		}));
		// Gives the second run time to log its Begin before the count.
		idle(1000);
		assertEquals(2, creates());
		// the second run goes on to its end with the key and md5 threads already started
		assertTrue(waitFor(10000, () -> 2 == ShadowLog.getLogsForTag("[MainActivity]").stream().filter(l -> l.msg.contains("End -------------------")).count()));
	}

	@Test
	public void mediaMountedRunsTheCommandsOfRunXmlAndUnmountedReachesTheApp() throws Exception {
		start();
		File usb = new File("/sdcard/usb1");
		usb.mkdirs();
		File run = new File(usb, "run.xml");
		Files.writeString(run.toPath(), "<run><open to=\"window1\"><value>file://$USB_PATH$/index.html</value></open></run>");
		try {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard/usb1")));
			assertTrue(waitFor(5000, () -> loaded("window1", "file:///sdcard/usb1/index.html")));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///sdcard/usb1")));
			// The count of two covers the mount broadcast and the unmount broadcast.
			assertTrue(waitFor(5000, () -> 2 == ShadowLog.getLogsForTag("[MainActivity]").stream()
					.filter(l -> l.msg.contains("intent.getData().getPath() = /sdcard/usb1")).count()));
		} finally {
			run.delete();
			usb.delete();
		}
	}
}
