/*
 * Starts the app and checks its embedded HTTP server on port 8090. A GET returns a file named by
 * its path from the working folder, byte for byte. A POSTed XML command goes through the bridge,
 * and the reply is the command's result.
 */
package com.android.metro.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.metro.host.MetroHost;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

public class NanoHTTPDTest extends MetroHost {
	@Test
	public void servesFilesAndSendsPostedCommandsThroughTheBridge() throws Exception {
		start();
		File f = new File("target/www/data.bin");
		f.getParentFile().mkdirs();
		// The bytes include 0, 0xff, '<', LF and CR, so any text conversion along the way would
		// change them.
		byte[] bytes = { 0, 1, (byte) 0xff, '<', 10, 13, 7 };
		Files.write(f.toPath(), bytes);
		try {
			// The request runs off the main thread, and its result is waited for.
			assertArrayEquals(bytes, offMain(() -> new URL("http://127.0.0.1:8090/target/www/data.bin").openStream().readAllBytes()));
		} finally {
			f.delete();
		}
		String splash = "file:///android_asset/setup/splash.html";
		// The splash page is not loaded yet, so its later load can only come from the POST.
		assertFalse(loaded("window1", splash));
		String reply = offMain(() -> {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8090/").openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				// request="true" makes the reply carry the command's result, here "true".
				out.write(("<open to=\"window1\" request=\"true\"><value>" + splash + "</value></open>").getBytes());
			}
			return new String(c.getInputStream().readAllBytes());
		});
		assertEquals("true", reply);
		assertTrue(waitFor(5000, () -> loaded("window1", splash)));
	}
}
