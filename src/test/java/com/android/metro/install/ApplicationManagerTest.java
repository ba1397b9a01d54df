/*
 * Builds a minimal APK with aapt, then drives the Launcher's install and uninstall requests
 * against the shadow package manager. A missing file is refused. An install over the same version
 * shows an uninstall of the old package first, and an uninstall of a package that is not there is
 * refused. The test runs the shadow's pending uninstall callbacks itself and re-adds the package
 * where the system would.
 */
package com.android.metro.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.metro.host.MetroHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ApplicationManagerTest extends MetroHost {
	private static final String PKG = "com.example.tiny";

	private static boolean installed(PackageManager pm) {
		try {
			// Installed means the package is known at version code 3, the one written into the
			// manifest below.
			return 3 == pm.getPackageInfo(PKG, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Test
	public void launcherInstallsReplacingTheSameVersionAndUninstalls() throws Exception {
		File dir = new File("target/tiny"), apk = new File(dir, "tiny.apk");
		dir.mkdirs();
		Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ PKG + "\" android:versionCode=\"3\" android:versionName=\"1.3\"><application/></manifest>");
		// aapt must be on the path and the framework resources must be at that location; a nonzero
		// exit fails the test before the app starts.
		assertEquals(0, new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start().waitFor());
		start();
		PackageManager pm = app.getPackageManager();
		assertEquals("false", request("Launcher", "install", "value", dir + "/none.apk"));

		// The archive's own info is installed first, so the install request replaces a package of
		// the same version.
		PackageInfo same = pm.getPackageArchiveInfo(apk.getPath(), 0);
		shadowOf(pm).installPackage(same);
		assertEquals("true", request("Launcher", "install", "value", apk.getPath()));
		assertTrue(waitFor(5000, () -> ShadowToast.showedToast("install " + PKG)));
		shadowOf(pm).doPendingUninstallCallbacks();	// the host removes the old one,
		assertTrue(waitFor(5000, () -> ShadowToast.showedToast("uninstall " + PKG + " true")) && !installed(pm));
		// Taking the package off the deleted list lets the shadow accept it again.
		shadowOf(pm).getDeletedPackages().remove(PKG);	// and completes the install
		shadowOf(pm).installPackage(same);
		// Resetting keeps the uninstall check below from matching the toast of the replace step.
		ShadowToast.reset();

		assertEquals("true", request("Launcher", "uninstall", "value", PKG));
		shadowOf(pm).doPendingUninstallCallbacks();
		assertTrue(waitFor(5000, () -> ShadowToast.showedToast("uninstall " + PKG + " true")) && !installed(pm));
		assertEquals("false", request("Launcher", "uninstall", "value", PKG));
		apk.delete();
		new File(dir, "AndroidManifest.xml").delete();
		dir.delete();
	}
}
