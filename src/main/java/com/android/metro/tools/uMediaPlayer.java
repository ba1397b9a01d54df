/*
 * Extends MediaPlayer only to declare one native method.
 */
package com.android.metro.tools;

import android.media.MediaPlayer;

public class uMediaPlayer extends MediaPlayer {
	public native int getNumAudioStreamsAvail();
}
