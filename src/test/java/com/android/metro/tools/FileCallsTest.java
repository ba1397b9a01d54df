/*
 * Makes AndroidFunction calls as window1's page would, and checks their return values, the files
 * on disk, the callbacks loaded in window1 and the log. filesAndShell works on files under DIR:
 * writing, listing, copying with progress callbacks, moving, renaming, hashing, shell output,
 * debug logging and deleting. httpPagesAndDownloads fetches a page from a local HTTP server, both
 * directly and with a callback and key, and downloads it to a path with a folder and to a bare
 * file name. Both tests remove DIR in a finally block.
 */
package com.android.metro.tools;

import static com.android.metro.host.TrainPeer.httpServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.metro.host.MetroHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** E6 file and shell calls and E3 HTTP calls of AndroidFunction, as a page in window1 makes them. */
public class FileCallsTest extends MetroHost {
	private static final String DIR = "/sdcard/metro/test_files";

	private static Object call(String method, Object... args) throws Exception {
		// The result is whatever js() returns for the call on window1's AndroidFunction interface.
		return js("window1", "AndroidFunction", method, args);
	}

	@Test
	public void filesAndShell() throws Exception {
		start();
		try {
			assertEquals("true", call("MkDir", DIR));
			// MkDir answers the string "true", while FileExist answers the number 1 or 0.
			assertEquals(1, call("FileExist", DIR));
			call("String2File", "abc", DIR + "/a.txt");
			assertEquals("abc", call("Cat", DIR + "/a.txt"));
			// In Dir's JSON, each file is keyed by its name with the dot turned into an
			// underscore, slashes are escaped as \/, and the length is the string "3".
			assertTrue(((String) call("Dir", DIR)).contains("\"a_txt\":{\"path\":\"" + DIR.replace("/", "\\/") + "\\/a.txt\",\"length\":\"3\"}"));
			call("Copy", DIR + "/a.txt", DIR + "/b.txt");
			assertEquals("abc", call("Cat", DIR + "/b.txt"));
			call("Copy", DIR + "/a.txt", DIR + "/c.txt", "progress()");
			// The progress callback gets the source, the destination, the bytes done and the
			// total, each as a quoted string.
			assertTrue(waitFor(5000, () -> loaded("window1", "javascript:progress('" + DIR + "/a.txt','" + DIR + "/c.txt','3','3')")));
			// a callback given by its name alone; a 1 MB copy reports its progress at most once a second
			call("String2File", "x".repeat(1 << 20), DIR + "/big.txt");
			// 1 << 20 is 1048576 bytes. The final grow call reports 1048576 of 1048576, and no
			// more than four grow loads are allowed.
			call("Copy", DIR + "/big.txt", DIR + "/big2.txt", "grow");
			assertTrue(waitFor(5000, () -> loaded("window1", "javascript:grow('" + DIR + "/big.txt','" + DIR + "/big2.txt','1048576','1048576')")));
			assertTrue(loads("window1").stream().filter(l -> l.startsWith("javascript:grow(")).count() <= 4);
			call("Move", DIR + "/c.txt", DIR + "/d.txt");
			call("Rename", DIR + "/d.txt", DIR + "/e.txt");
			// After the move and the rename, only e.txt is left of c.txt.
			assertEquals(0, call("FileExist", DIR + "/d.txt"));
			assertEquals("abc", call("Cat", DIR + "/e.txt"));
			assertEquals("900150983cd24fb0d6963f7d28e17f72", call("GetMd5", DIR + "/a.txt"));
			call("Copy", DIR + "/a.txt", DIR + "/a b.txt");
			// The copy whose name contains a space gives the same digest as the original, and a
			// missing file gives an empty string.
			assertEquals("900150983cd24fb0d6963f7d28e17f72", call("GetMd5", DIR + "/a b.txt"));
			assertEquals("", call("GetMd5", DIR + "/none.txt"));
			assertEquals("hi\n", call("ShellExec", "busybox echo hi"));
			// 1000 lines of 100 characters each make 100000 bytes. The whole output has to come
			// back unchanged.
			String big = "x".repeat(99).concat("\n").repeat(1000);
			call("String2File", big, DIR + "/big.txt");
			uJavaScriptAPI api = (uJavaScriptAPI) shadowOf(view("window1")).getJavascriptInterface("AndroidFunction");
			// ShellExec is called on the interface object directly, on a thread of its own, and
			// the test waits up to 10 s for it to finish.
			FutureTask<String> shell = new FutureTask<String>(() -> api.ShellExec("busybox cat " + DIR + "/big.txt"));
			new Thread(shell).start();
			assertTrue(waitFor(10000, shell::isDone));
			assertEquals(big, shell.get());
			call("DebugOut", 33, "page says hi");
			// DebugOut writes under the log tag "[MJSA]".
			assertTrue(ShadowLog.getLogsForTag("[MJSA]").stream().anyMatch(l -> l.msg.contains("page says hi")));
			call("String2File", "", DIR + "/e.txt");
			// Writing an empty string to a file leaves the file absent.
			assertEquals(0, call("FileExist", DIR + "/e.txt"));
			call("Del", DIR);
			assertEquals(0, call("FileExist", DIR));
		} finally {
			com.android.metro.bridge.Utils.Del(DIR);
		}
	}

	@Test
	public void httpPagesAndDownloads() throws Exception {
		HttpServer server = httpServer("payload");
		// The port is taken from the server, which answers "payload" for the request.
		String url = "http://11.1.1.97:" + server.getAddress().getPort() + "/p.txt";
		File local = new File(DIR, "p.txt");
		try {
			start();
			assertEquals("payload", call("GetHtml2String", url));
			// With a callback, the call returns a key at once. The callback then gets the key,
			// status 200 and length 7, the length of "payload". The text and the URL can then be
			// fetched by that key.
			long key = (Long) call("GetHtml2String", url, "got()");
			assertTrue(waitFor(10000, () -> loaded("window1", "javascript:got(" + key + ",200,7)")));
			assertEquals("payload", call("GetHtml2StringText", key));
			assertEquals(url, call("GetHtml2StringUrl", key));
			// The callback is given by its name alone and still becomes a call.
			long key2 = (Long) call("GetHtml2String", url, "got2");
			assertTrue(waitFor(10000, () -> loaded("window1", "javascript:got2(" + key2 + ",200,7)")));
			local.getParentFile().mkdirs();
			// Download answers 1, and the file holds the served body.
			assertEquals(1, call("Download", url, local.getPath()));
			assertEquals("payload", Files.readString(local.toPath()));
			// a plain file name, without a folder
			assertEquals(1, call("Download", url, "p_plain.txt"));
			// A bare file name resolves against the working folder, which is why the finally block
			// deletes it there.
			assertEquals("payload", Files.readString(new File("p_plain.txt").toPath()));
		} finally {
			new File("p_plain.txt").delete();
			server.stop(0);
			com.android.metro.bridge.Utils.Del(DIR);
		}
	}
}
