/*
 * Callback reporting a deleted package's name and whether deletion succeeded.
 */
package com.android.metro.install;

public interface OnDeletedPackage {
	public void packageDeleted(String packageName, boolean succeeded);
}
