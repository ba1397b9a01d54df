/*
 * Callback reporting an installed package's name and its integer result code.
 */
package com.android.metro.install;

public interface OnInstalledPackage {
	public void packageInstalled(String packageName, int returnCode);
}
