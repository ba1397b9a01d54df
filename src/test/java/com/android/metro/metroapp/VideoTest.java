/*
 * Drives the video player through bridge commands and checks two things: the state events it
 * reports to window1's onPlay callback, and the play_info JSON it returns. The play helper starts
 * the host, writes a 1 KB file of zeros as the clip, and sends a play command that names window1
 * as the callback target. It then waits for the first play event and requires exactly one open
 * event. Events are counted by scanning every load in window1, so the counts only grow during a
 * test, and checks after an action compare against a count taken before it.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.android.metro.bridge.uXmlCommand;
import com.android.metro.host.MetroHost;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class VideoTest extends MetroHost {
	/**
	 * Both files are deleted after each test, so a later test writes them fresh.
	 */
	private final File clip = new File("/sdcard/metro/download/main/clip.mp4");
	private final File clip2 = new File("/sdcard/metro/download/main/clip2.mp4");

	@After
	public void removeClip() {
		clip.delete();
		clip2.delete();
	}

	private static JSONObject info() throws Exception {
		// The reply is a JSON string whose fields include url, state, duration, pos and visable.
		return new JSONObject(request("video", "play_info"));
	}

	/** How many state events the page callback has had with that state. */
	private static int events(String s) {
		int n = 0;
		for (String l : loads("window1"))
			if (l.startsWith("javascript:onPlay(") && l.contains("\"event\":\"state\"") && l.contains("\"state\":\"" + s + "\"")) n++;
		return n;
	}

	private void play(String option) throws Exception {
		start();
		Files.write(clip.toPath(), new byte[1024]);
		uXmlCommand play = new uXmlCommand();
		play.New("play", "from", "Launcher", "to", "video");
		play.Set("value/open/url", clip.getPath());
		// A null option leaves out the option node.
		if (null != option) play.Set("value/open/option", option);
		play.Set("value/callback/target", "window1");
		play.Set("value/callback/function", "onPlay()");
		bridge().CommandSendTo(false, play);
		assertTrue(waitFor(5000, () -> 0 < events("play")));
		assertEquals(1, events("open"));
	}

	@Test
	public void vodPlaysPausesSeeksAndStops() throws Exception {
		play(null);
		idle(1500);
		JSONObject info = info();
		assertEquals(clip.getPath(), info.getString("url"));
		assertEquals("play", info.getString("state"));
		// The duration comes back as the string "60000", not as a number.
		assertEquals("60000", info.getString("duration"));
		assertTrue(0 < info.getInt("pos"));
		request("video", "play_seek", "pos", "30000");
		idle(1500);
		// After a seek to 30000 and 1.5 s of idling, the position must be at or past the seek
		// point.
		assertTrue(30000 <= info().getInt("pos"));
		request("video", "play_pause");
		assertTrue(waitFor(2000, () -> 1 == events("pause")));
		assertEquals("pause", info().getString("state"));
		idle(600);
		// Plays that happened earlier are already counted, so the wait looks for the count to rise
		// above this snapshot.
		int plays = events("play");
		request("video", "play_pauseplay");
		assertTrue(waitFor(2000, () -> plays < events("play")));
		idle(600);
		request("video", "play_stop");
		assertTrue(waitFor(2000, () -> 1 == events("stop")));
		// After stop, the first view in mviews must stop showing.
		assertTrue(waitFor(2000, () -> !app.mviews.GetView(0).isShow()));
	}

	/** The device's player takes a new file only when idle; the callback may be given by its plain name. */
	@Test
	public void anotherFileOpensAfterAPause() throws Exception {
		// EMULATE makes every new shadow player respond to a call made in a state that forbids it,
		// rather than ignoring it. That lets a second open on the paused player be checked against
		// those state rules.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		play(null);
		idle(600);
		request("video", "play_pause");
		assertTrue(waitFor(2000, () -> 1 == events("pause")));
		Files.write(clip2.toPath(), new byte[1024]);
		uXmlCommand play = new uXmlCommand();
		play.New("play", "from", "Launcher", "to", "video");
		play.Set("value/open/url", clip2.getPath());
		play.Set("value/callback/target", "window1");
		// The function is given as a bare name. The events counter still looks for
		// "javascript:onPlay(", so the bare name has to be turned into a call.
		play.Set("value/callback/function", "onPlay");
		bridge().CommandSendTo(false, play);
		// A second open event shows that the new file was accepted after the pause.
		assertTrue(waitFor(5000, () -> 2 == events("open")));
		idle(600);
		JSONObject info = info();
		assertEquals(clip2.getPath(), info.getString("url"));
		assertEquals("play", info.getString("state"));
	}

	@Test
	public void mediaKeysReachTheShownVideo() throws Exception {
		// With the "defaultcontrol" option, the play/pause media key has to pause the video that
		// is showing.
		play("defaultcontrol");
		idle(600);
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(waitFor(2000, () -> 1 == events("pause")));
		// Once the video is hidden, the same key must produce no new play event within one second.
		request("video", "hide");
		assertFalse(app.mviews.GetView(0).isShow());
		int plays = events("play");
		key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		idle(1000);
		assertEquals(plays, events("play"));
	}

	@Test
	public void iptvOpensTheLiveStreamAndStops() throws Exception {
		start();
		uXmlCommand iptv = new uXmlCommand();
		iptv.New("iptv", "from", "Launcher", "to", "video");
		iptv.Set("value/open/url", "");
		bridge().CommandSendTo(false, iptv); // an open without an address is refused; the player goes on
		iptv.New("iptv", "from", "Launcher", "to", "video");
		iptv.Set("value/open/url", "rtp://230.0.5.1:50010");
		iptv.Set("value/open/option", "live");
		bridge().CommandSendTo(false, iptv);
		// info() can throw before the player has a state, so the wait counts an exception as "not
		// yet".
		assertTrue(waitFor(5000, () -> {
			try {
				return "play".equals(info().getString("state"));
			} catch (Exception e) {
				return false;
			}
		}));
		JSONObject info = info();
		assertEquals("rtp://230.0.5.1:50010", info.getString("url"));
		// "visable" is the key name exactly as the reply spells it.
		assertEquals("show", info.getString("visable"));
		iptv.New("iptv", "from", "Launcher", "to", "video");
		// An empty stop node is enough to ask the live stream to stop.
		iptv.Set("value/stop", "");
		bridge().CommandSendTo(false, iptv);
		assertTrue(waitFor(5000, () -> {
			try {
				return "stop".equals(info().getString("state"));
			} catch (Exception e) {
				return false;
			}
		}));
	}
}
