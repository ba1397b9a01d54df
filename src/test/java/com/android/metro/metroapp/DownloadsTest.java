/*
 * Checks the Manager's download command against a peer HTTP server that serves only /f.txt. A
 * fetched file is written to its local path, its end event calls the page back, and a storage
 * record without the event is kept, while its threads entry reads fail. A 404 and a folder as the
 * local path both leave a fail record and no file written.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.metro.bridge.uXmlCommand;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadsTest extends ManagerHost {
	/** A download as AndroidFunction.Download builds it, with a page callback as its end event. */
	static uXmlCommand download(String name, String remote, String local) {
		// The name is used for the download and as the sender of the callback, so each end event
		// calls done_<name>() in window1.
		uXmlCommand c = new uXmlCommand();
		c.New("download", "from", "Launcher", "to", "Manager", "name", name, "version", "0.0.1");
		c.NewNodeName("", "remote", remote);
		c.NewNodeName("", "local", local);
		// The end node is made first so that the callback can be nested under it at index 0.
		c.NewNodeName("event", "end");
		uXmlCommand done = new uXmlCommand();
		done.New("callback", "from", name, "to", "window1");
		done.NewNodeName("", "value", "javascript:done_" + name + "()");
		nest(c, "event/end", 0, done);
		return c;
	}

	@Test
	public void aFileIsFetchedRecordedAndAnnouncedAndA404LeavesNothing() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("11.1.1.97", 0), 0);
		http.createContext("/", ex -> {
			byte[] body = "hello train".getBytes();
			// Every other path gets a 404 with the same body, so g.txt must not be written even
			// though a body arrives.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/f.txt") ? 200 : 404, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
		String url = "http://11.1.1.97:" + http.getAddress().getPort();
		File f = new File("/sdcard/metro/download/t/f.txt"), g = new File("/sdcard/metro/download/t/g.txt"), d = new File("/sdcard/metro/download/t/d");
		try {
			start();
			assertEquals("true", request(download("f", url + "/f.txt", f.getPath())));
			assertEquals("hello train", Files.readString(f.toPath()));
			assertTrue(waitFor(3000, () -> loaded("window1", "done_f()")));
			String rec = get("/system/storage/downloads/download[@name='f']");
			// The record keeps the local path and a times element but not the event's commands.
			assertTrue(rec, rec.contains(f.getPath()) && rec.contains("<times>") && !rec.contains("<event>"));
			assertEquals("fail", get("/system/threads/downloads/download[@name='f']"));

			assertEquals("true", request(download("g", url + "/g.txt", g.getPath())));
			assertFalse(g.exists());
			assertEquals("fail", get("/system/storage/downloads/download[@name='g']"));

			// a local path the file cannot be written to (a folder): not recorded as done, folder kept
			assertTrue(d.mkdirs());
			assertEquals("true", request(download("d", url + "/f.txt", d.getPath())));
			assertEquals("fail", get("/system/storage/downloads/download[@name='d']"));
			// The folder is left in place and not replaced by a file.
			assertTrue(d.isDirectory());
		} finally {
			http.stop(0);
			f.delete();
			g.delete();
			d.delete();
			// Removes the t folder last; File.delete on a folder works only once the folder is
			// empty.
			f.getParentFile().delete();
		}
	}
}
