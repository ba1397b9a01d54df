/*
 * Sets setup values through the Launcher and checks where each one lands. Volume reaches the music
 * stream, the reply, the page's GetSetupInfo and the storage file. Mute reaches the music stream.
 * Backlight decides whether the 1-2-3-4-7 sequence opens the setup page.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.android.metro.host.MetroHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SetupValuesTest extends MetroHost {
	static final int[] KEYS_12347 = { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_7 };

	@Test
	public void setupValuesReachAudioStorageThePageAndTheKeys() throws Exception {
		File storage = new File("/sdcard/metro/storage/storage.xml");
		try {
			start();
			AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			// The reply is the stored node, with the value wrapped in CDATA.
			assertEquals("<volume><![CDATA[7]]></volume>",
					request("Launcher", "set_setupinfo", "setupinfo", "volume", "setupvalue", "7"));
			assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
			assertEquals("<volume><![CDATA[7]]></volume>", request("Launcher", "get_setupinfo", "setupinfo", "volume"));
			assertEquals("7", js("window1", "AndroidFunction", "GetSetupInfo", "volume"));
			request("Launcher", "set_setupinfo", "setupinfo", "volume_mute", "setupvalue", "true");
			assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
			assertTrue(waitFor(5000, () -> read(storage).contains("<![CDATA[7]]></volume>")));

			request("Launcher", "set_setupinfo", "setupinfo", "backlight", "setupvalue", "false");
			for (int k : KEYS_12347) key(k);
			// With backlight false, the digit sequence opens no setup page.
			assertFalse(loaded("window1", "setup/setup.html"));
			request("Launcher", "set_setupinfo", "setupinfo", "backlight", "setupvalue", "true");
			for (int k : KEYS_12347) key(k);
			assertTrue(waitFor(2000, () -> loaded("window1", "setup/setup.html")));
		} finally {
			stop();
			storage.delete();
			new File(storage + ".tmp").delete();
		}
	}

	/**
	 * Any read failure, such as a file that does not exist yet, gives an empty string, so a
	 * polling check just keeps waiting.
	 */
	static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}
}
