package com.android.metro.install;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import com.android.metro.bridge.uDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Installs and removes packages as a system app.
 * install   : PackageInstaller session, the result comes back to OnInstalledPackage (1 = success).
 * uninstall : hidden PackageManager.deletePackage(String, IPackageDeleteObserver, int) by reflection,
 *             the result comes back to OnDeletedPackage.
 */
public class ApplicationManager {

	private static final String ACTION_INSTALLED = "com.android.metro.install.INSTALLED";

	private uDebug udebug = new uDebug(32,"[ApplicationManager]");
	private Context context = null;
	private PackageManager pm = null;
	private Method method_delete = null;
	private OnInstalledPackage onInstalledPackage = null;
	private OnDeletedPackage onDeletedPackage = null;

	public ApplicationManager(Context context) throws SecurityException, NoSuchMethodException {
		this.context = context;
		pm = context.getPackageManager();
		method_delete = pm.getClass().getMethod("deletePackage", String.class, IPackageDeleteObserver.class, int.class);
	}

	public void setOnInstalledPackaged(OnInstalledPackage listener) {
		onInstalledPackage = listener;
	}

	public void setOnDeletedPackage(OnDeletedPackage listener) {
		onDeletedPackage = listener;
	}

	public void installPackage(String apkPath) throws IllegalArgumentException {
		final String packageName = pm.getPackageArchiveInfo(apkPath, 0).packageName;
		File apk = new File(apkPath);
		PackageInstaller installer = pm.getPackageInstaller();
		try {
			int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			PackageInstaller.Session session = installer.openSession(id);

			InputStream in = new FileInputStream(apk);
			OutputStream out = session.openWrite(packageName, 0, apk.length());
			byte[] buf = new byte[64*1024];
			int n;
			while(0 < (n = in.read(buf))) out.write(buf, 0, n);
			session.fsync(out);
			out.close();
			in.close();

			String action = ACTION_INSTALLED + "." + id;
			context.registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context c, Intent intent) {
					c.unregisterReceiver(this);
					int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
					int code = (PackageInstaller.STATUS_SUCCESS == status) ? PackageManager.INSTALL_SUCCEEDED
							: intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS, -status);
					udebug.lm(33,"installed %s status %d code %d",packageName,status,code);
					if(null != onInstalledPackage) onInstalledPackage.packageInstalled(packageName, code);
				}
			}, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);

			Intent intent = new Intent(action).setPackage(context.getPackageName());
			PendingIntent sender = PendingIntent.getBroadcast(context, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			session.commit(sender.getIntentSender());
			session.close();
		} catch (IOException e) {
			udebug.lm(31,"Error %s",e.getMessage());
			e.printStackTrace();
		}
	}

	public void uninstallPackage(String packageName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		method_delete.invoke(pm, packageName, new IPackageDeleteObserver.Stub() {
			@Override
			public void packageDeleted(String name, int returnCode) {
				udebug.lm(33,"deleted %s code %d",name,returnCode);
				if(null != onDeletedPackage) onDeletedPackage.packageDeleted(name, PackageManager.DELETE_SUCCEEDED == returnCode);
			}
		}, 0);
	}
}
