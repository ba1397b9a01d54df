/*
 * Sends the Launcher's system commands and checks their effects through Robolectric shadows:
 * version strings, package queries, launching another app, secure settings, rotation, the soft
 * keyboard, toasts, a firmware update, actions, reboot and restart. installApp registers a package
 * and a launcher activity for it. The two tests that query or launch that package call it after
 * start.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.WindowManager;

import com.android.metro.bridge.uXmlCommand;
import com.android.metro.host.MetroHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class SystemCommandsTest extends MetroHost {
	private static final String PKG = "com.metro.analytics";

	/** An app installed on the box under /data/app, with a launcher activity. */
	private static void installApp() {
		// The package carries a versionName, a sourceDir under /data/app and a dataDir;
		// get_pkg_list is checked against the sourceDir.
		PackageInfo pi = new PackageInfo();
		pi.packageName = PKG;
		pi.versionName = "2.1";
		pi.versionCode = 21;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = PKG;
		pi.applicationInfo.sourceDir = "/data/app/" + PKG + "-1.apk";
		pi.applicationInfo.dataDir = "/data/data/" + PKG;
		shadowOf(app.getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = PKG;
		ri.activityInfo.name = PKG + ".Main";
		ri.activityInfo.applicationInfo = pi.applicationInfo;
		// Registers PKG.Main as the answer to a MAIN/LAUNCHER intent limited to PKG, so the intent
		// command can find the activity to start.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), ri);
	}

	@Test
	public void versionsAndPackages() throws Exception {
		start();
		installApp();
		// The resource is trimmed so surrounding whitespace does not break the comparisons.
		String source = app.getString(R.string.svnreversion).trim();
		assertEquals(source, request("Launcher", "source_reversion"));
		// The full revision is the app version, a dot and the source revision, as in
		// 1.0.0.1.<source>.
		assertEquals("1.0.0.1." + source, request("Launcher", "full_reversion"));
		String v = request("Launcher", "get_pkg_version", "value", "com.android.metro.metroapp");
		assertEquals("<version><name><![CDATA[1.0.0.1]]></name><code><![CDATA[1]]></code></version>", v);
		String list = request("Launcher", "get_pkg_list");
		assertTrue(list, list.contains("<name><![CDATA[" + PKG + "]]></name>") && list.contains("/data/app/" + PKG + "-1.apk"));
		// The list holds the installed app but leaves out this app's own package.
		assertFalse(list, list.contains("com.android.metro.metroapp"));
	}

	@Test
	public void appsAndSettings() throws Exception {
		start();
		installApp();
		// Extra parameters such as Coupon are passed on as string extras of the started activity.
		assertEquals("true", request("Launcher", "intent", "pkage", PKG, "Coupon", "1234567"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PKG + ".Main", started.getComponent().getClassName());
		assertEquals("1234567", started.getStringExtra("Coupon"));
		request("Launcher", "unknown_sources", "value", "true");
		// unknown_sources true writes 1 to install_non_market_apps.
		assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), "install_non_market_apps"));
		request("Launcher", "forced_rotation", "value", "false");
		// forced_rotation false reads back as 0, and true reads back as 1.
		assertEquals("0", request("Launcher", "get_forced_rotation"));
		request("Launcher", "forced_rotation", "value", "true");
		assertEquals("1", request("Launcher", "get_forced_rotation"));
		assertEquals("true", request("Launcher", "softkeyboard", "value", "show"));
		// show and hide map to the window's visible and always-hidden soft input modes.
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE, app.getWindow().getAttributes().softInputMode);
		request("Launcher", "softkeyboard", "value", "hide");
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, app.getWindow().getAttributes().softInputMode);
	}

	@Test
	public void systemCommands() throws Exception {
		start();
		request("Launcher", "toast", "value", "Hello train", "time", "7000");
		assertEquals("Hello train", ShadowToast.getTextOfLatestToast());

		File small = new File("/sdcard/metro/download/small.zip");
		// A 100-byte file of zeros is given as the update; the page is then told the multicast
		// status is false, and no upgrade is running.
		Files.write(small.toPath(), new byte[100]);
		try {
			request("Launcher", "firmwareupdate", "value", small.getPath());
			assertTrue(waitFor(2000, () -> loaded("window1", "javascript:setMulticastStatus('false')")));
			assertFalse(app.isUprading());
		} finally {
			small.delete();
		}

		uXmlCommand set = new uXmlCommand();
		set.New("set_action", "from", "Launcher", "to", "Manager");
		set.Set("action/name", "com.metro.action.TEST");
		// $USB_PATH$ is filled from the action's value when the action runs.
		set.Set("action/cmd/open/value", "file://$USB_PATH$/a.html");
		set.GetElement("action/cmd/open").setAttribute("to", "window1");
		request(set);
		request("Launcher", "action", "name", "com.metro.action.TEST", "value", "file:///sdcard/usb9");
		assertTrue(waitFor(3000, () -> loaded("window1", "file:///sdcard/usb9/a.html")));

		PowerManager pm = (PowerManager) app.getSystemService("power");
		request("Launcher", "reboot", "value", "recovery");
		request("Launcher", "reboot");
		// Two reboots happen: the first with the reason recovery, the second with no reason.
		assertEquals(2, shadowOf(pm).getTimesRebooted());
		assertEquals("recovery", shadowOf(pm).getRebootReasons().get(0));
		assertNull(shadowOf(pm).getRebootReasons().get(1));
		assertFalse(app.isFinishing());
		// reboot with the value launcher finishes the activity without rebooting the device, so
		// the count stays at 2.
		request("Launcher", "reboot", "value", "launcher");
		assertTrue(app.isFinishing());
		assertEquals(2, shadowOf(pm).getTimesRebooted());
		// The finishing flag is reset so that the restart's own finish can be seen.
		shadowOf(app).resetIsFinishing();
		request("Launcher", "restart");
		assertTrue(app.isFinishing());
		// restart both finishes the activity and kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
