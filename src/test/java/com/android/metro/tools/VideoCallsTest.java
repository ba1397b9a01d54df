package com.android.metro.tools;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.metro.host.MetroHost;

import java.io.File;

import org.junit.Test;

/** E10 video calls and firmwareUpdate of AndroidFunction, as a page in window1 makes them. */
public class VideoCallsTest extends MetroHost {
	private static Object call(String method, Object... args) throws Exception {
		return js("window1", "AndroidFunction", method, args);
	}

	private static boolean info(String part) {
		try {
			return ((String) call("GetVideoPlayInfo")).contains(part);
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void videoCalls() throws Exception {
		File media = new File("/sdcard/metro/test_video.mp4");
		media.getParentFile().mkdirs();
		media.createNewFile();
		try {
			start();
			call("PlayCallback", "window1", "onPlay()");
			call("JsonRun", "{\"play\":{\"to\":\"video\",\"value\":{\"open\":{\"url\":\"" + media.getPath() + "\"}}}}");
			assertTrue(waitFor(5000, () -> info("\"url\":\"" + media.getPath() + "\"")));
			call("PlayStart");
			assertTrue(waitFor(5000, () -> info("\"state\":\"play\"") && loaded("window1", "javascript:onPlay({\"event\":\"state\",\"state\":\"play\"")));
			call("PlaySeek", 1500);
			assertTrue(waitFor(5000, () -> info("\"pos\":\"1500\"")));
			call("PlayPause");
			assertTrue(waitFor(5000, () -> info("\"state\":\"pause\"")));
			call("PlayPausePlay");
			assertTrue(waitFor(5000, () -> info("\"state\":\"play\"")));
			call("PlayStop");
			assertTrue(waitFor(5000, () -> info("\"state\":\"stop\"") && View.GONE == app.mviews.GetView(0).GetView().getVisibility()));

			call("firmwareUpdate", media.getPath());
			assertTrue(waitFor(5000, () -> loaded("window1", "javascript:setMulticastStatus('false')")));
		} finally {
			media.delete();
		}
	}
}
