package com.android.metro.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.metro.host.FtpServers;
import com.android.metro.host.MetroHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;

public class uFtpTest extends MetroHost {
	@Test
	public void pageMovesFilesOverFtpWithProgressAndCanAbort() throws Exception {
		start();
		File home = new File("target/ftp-mmp");
		byte[] data = new byte[300000];
		new Random(1).nextBytes(data);
		home.mkdirs();
		Files.write(new File(home, "a.bin").toPath(), data);
		Files.write(new File(home, "big.bin").toPath(), new byte[4 << 20]);
		FtpServer server = FtpServers.ftpServer("11.1.1.97", home, 1 << 20);
		String url = "ftp://FTP_USER:FTP_PASSWORD@11.1.1.97/";
		File got = new File("/sdcard/a.bin"), part = new File("/sdcard/big.bin");
		try {
			assertEquals(300000L, js("window1", "AndroidFunction", "ftpdownload", url + "a.bin", got.getPath()));
			assertArrayEquals(data, Files.readAllBytes(got.toPath()));
			assertEquals(300000L, js("window1", "AndroidFunction", "ftpupload", got.getPath(), url + "b.bin"));
			assertArrayEquals(data, Files.readAllBytes(new File(home, "b.bin").toPath()));

			long key = (Long) js("window1", "AndroidFunction", "FtpThread", url + "b.bin", got.getPath(), "done()", true);
			String end = ("javascript:done(" + key + ",\"" + url + "b.bin\",\"" + got.getPath() + "\",300000,300000)").replace("/", "\\/");
			assertTrue(waitFor(10000, () -> loads("window1").contains(end)));

			key = (Long) js("window1", "AndroidFunction", "FtpThread", url + "big.bin", part.getPath(), "done()", true);
			String start = "javascript:done(" + key + ",";
			assertTrue(waitFor(5000, () -> loaded("window1", start)));
			js("window1", "AndroidFunction", "FtpThreadAbort", key);
			List<?> running = (List<?>) field(field(view("window1"), "mftpthreads"), "mThreadftp");
			assertTrue(waitFor(5000, running::isEmpty));
			assertFalse(loaded("window1", (4 << 20) + "," + (4 << 20) + ")"));
			assertTrue(part.length() < 4 << 20);
		} finally {
			server.stop();
			got.delete();
			part.delete();
			for (File f : home.listFiles()) f.delete();
			home.delete();
		}
	}
}
