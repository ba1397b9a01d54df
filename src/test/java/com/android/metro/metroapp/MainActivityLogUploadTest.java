package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import com.android.metro.STRUCT_MSG;
import com.android.metro.STRUCT_MSGTest;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.host.FtpServers;
import com.android.metro.host.MetroHost;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;

public class MainActivityLogUploadTest extends MetroHost {
	/**
	 * Gives the date ago days before now as yyyyMMdd; the L keeps ago times a day's milliseconds
	 * in long arithmetic, so day(3) is the date three days back.
	 */
	private static String day(int ago) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - ago * 86400000L));
	}

	/**
	 * Writes text to dir/path, creating the parent folders first, and returns the file.
	 */
	private static File file(File dir, String path, String text) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	/** The MMP's device status request on its multicast group, sent from 11.1.1.97 (out on eth0, where it
	 * loops back: what crosses the veth from peer0 has a local source and is dropped). */
	private static boolean mmpSends(MulticastSocket s) {
		byte[] d = STRUCT_MSGTest.datagram(STRUCT_MSG.DEF.DeviceStatusReq, new byte[8]);
		try {
			s.send(new DatagramPacket(d, d.length, InetAddress.getByName("230.0.3.1"), 50000));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return "11.1.1.97".equals(MainActivity.msi.mmp);
	}

	@Test
	public void theLogIsAppendedOnTheMmpAndABox177PrunesOldDays() throws Exception {
		start();
		// the page starts the train side, which joins the multicast groups
		assertEquals("true", request(new uXmlCommand(String.format(
				"<metro from='Launcher' to='metro' uptime='%d'><value><start>true</start></value></metro>", (int) System.nanoTime() & 0xfffffff))));
		File home = new File("target/ftp-log"), log = new File("/data/log/logcat.txt.1"), bak = new File(log.getPath() + ".bak");
		String today = day(0), old = day(3);
		File mine = file(home, "Log/003/" + today + "/11.1.3.197/11.1.3.197_" + today + ".txt", "before\n");
		// The two getParentFile steps climb from the address folder to the day folder, so keep3,
		// old1 and today1 are day folders under groups 003 and 001.
		File keep3 = file(home, "Log/003/" + old + "/11.1.3.197/x.txt", "x").getParentFile().getParentFile();
		File old1 = file(home, "Log/001/" + old + "/11.1.1.177/x.txt", "x").getParentFile().getParentFile();
		File today1 = file(home, "Log/001/" + today + "/11.1.1.178/x.txt", "x").getParentFile().getParentFile();
		FtpServer server = FtpServers.ftpServer("11.1.1.97", home, 0);
		try (MulticastSocket s = new MulticastSocket(new InetSocketAddress("11.1.1.97", 0))) {
			s.setNetworkInterface(NetworkInterface.getByName("eth0"));
			assertTrue(waitFor(10000, () -> mmpSends(s)));
			Files.writeString(log.toPath(), "METRO COMPONENT_MODE\nlog one\n");
			// mine starts as "before\n", which is 7 bytes, so a length above 7 shows that the
			// upload appended to it.
			assertTrue(waitFor(20000, () -> !bak.exists() && mine.length() > 7));
			// The whole log text follows the existing line, unchanged.
			assertEquals("before\nMETRO COMPONENT_MODE\nlog one\n", Files.readString(mine.toPath()));
			assertTrue(keep3.isDirectory());

			SystemProperties.set("dhcp.eth0.ipaddress", "11.1.1.177");	// the DHCP lease of a box at 1.177
			Files.writeString(log.toPath(), "log two\n");
			File mine1 = new File(today1, "11.1.1.177/11.1.1.177_" + today + ".txt");
			// "log two\n" is 8 bytes, so a length of 8 means the new file under the 001 day folder
			// holds just this upload.
			assertTrue(waitFor(20000, () -> !bak.exists() && mine1.length() == 8));
			// The box at 1.177 removed the three-day-old 001 folder but kept today's 001 folder
			// and the old 003 folder.
			assertFalse(old1.exists());
			assertTrue(today1.isDirectory() && keep3.isDirectory());
		} finally {
			server.stop();
			// Clears these names from /data/log so the next run finds none of them.
			for (String f : new String[] { "logcat.txt.1", "logcat.txt.1.bak", "display_set_ok", "logcat.start" })
				new File("/data/log", f).delete();
			delete(home);
		}
	}

	/**
	 * Deletes depth first, children before their folder, since a folder must be empty to be
	 * deleted; listFiles gives null for a plain file, which ends the recursion.
	 */
	private static void delete(File f) {
		File[] in = f.listFiles();
		if (null != in) for (File c : in) delete(c);
		f.delete();
	}
}
