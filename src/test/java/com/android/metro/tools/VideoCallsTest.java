package com.android.metro.tools;

import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;

import com.android.metro.host.MetroHost;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/** E10 video calls and firmwareUpdate of AndroidFunction, as a page in window1 makes them. */
public class VideoCallsTest extends MetroHost {
	private static Object call(String method, Object... args) throws Exception {
		if (method.startsWith("Play")) idle(600); // the player reports its state at most every 500 ms
		return js("window1", "AndroidFunction", method, args);
	}

	private static boolean info(String part) {
		try {
			return ((String) call("GetVideoPlayInfo")).contains(part);
		} catch (Exception e) {
			return false;
		}
	}

	private static int pos() {
		try {
			return Integer.parseInt(new JSONObject((String) call("GetVideoPlayInfo")).getString("pos"));
		} catch (Exception e) {
			return -1;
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
			SurfaceView surface = app.mviews.GetView(0).GetVideoView();
			assertTrue(waitFor(5000, () -> View.VISIBLE == surface.getVisibility()));
			assertTrue(waitFor(5000, () -> info("\"url\":\"" + media.getPath().replace("/", "\\/") + "\"")));
			assertTrue(waitFor(5000, () -> info("\"state\":\"play\"")));
			call("PlaySeek", 30000);
			assertTrue(waitFor(5000, () -> pos() >= 30000 && pos() < 40000));
			call("PlayPause");
			assertTrue(waitFor(5000, () -> info("\"state\":\"pause\"") && loaded("window1", "\"event\":\"state\",\"error\":\"0,0\",\"state\":\"pause\"")));
			call("PlayStart");
			assertTrue(waitFor(5000, () -> info("\"state\":\"play\"")));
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
