/*
 * Logs each received broadcast's action and data string, then passes the intent to the
 * MainActivity instance held in MainActivity.thiz, dropping it when none is set.
 */
package com.android.metro.metroapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.metro.bridge.uDebug;

public class uBroadcastReceiver extends BroadcastReceiver {
	private uDebug udebug = new uDebug(32, "[BroadcastReceiver]");

	@Override
	public void onReceive(Context context, Intent intent)
	{
		udebug.lm(33,"intent.getAction = %s", intent.getAction());
		udebug.lm(33,"intent.getDataString = %s", intent.getDataString());
		
		MainActivity mainActivity = MainActivity.thiz;
		if (mainActivity != null) {
			mainActivity.OnEvent(intent);
		}
	}
}
