/*
 * Uses MetroSerial, uSerialControl and uWebMulticast directly, without going through the app's
 * commands. Before any serial object exists, the serial part points the serialport.root property
 * at target/serial, where empty files sit at the device paths. It then checks what a send writes,
 * what a receiver reads back, and the bytes of one LED command, and removes both the property and
 * the folder afterwards. The multicast part starts the app and checks that a datagram sent to a
 * group joined for window1 becomes a JSON callback in that page.
 */
package com.android.metro.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.android.metro.MetroSerial;
import com.android.metro.host.MetroHost;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** F5 library classes with no caller in the app: MetroSerial, uSerialControl and uWebMulticast. */
public class LibraryTest extends MetroHost {
	@Test
	public void serialClassesWriteToTheDeviceAndPageMulticastBecomesCallback() throws Exception {
		// the serial devices under target/, before the app (whose watchdog also uses /dev/ttyTCC4) starts
		File root = new File("target/serial").getAbsoluteFile();
		File tty = new File(root, "dev/ttyTCC4"), uart = new File(root, uSerialControl.SERIAL_UART1);
		tty.getParentFile().mkdirs();
		tty.createNewFile();
		uart.createNewFile();
		// The property has to be set before the serial objects are built, and it is cleared in the
		// finally block.
		System.setProperty("serialport.root", root.getPath());
		try {
			MetroSerial serial = new MetroSerial();
			serial.Start();
			assertTrue(waitFor(5000, serial::isOpen));
			// The offset is 1 and the count is 5, so the leading 9 is skipped and the file grows
			// to exactly 5 bytes.
			serial.Send(new byte[] { 9, 0x10, 0x02, 0x41, 0x10, 0x03 }, 1, 5);
			assertTrue(waitFor(5000, () -> 5 == tty.length()));
			serial.Stop();
			assertArrayEquals(new byte[] { 0x10, 0x02, 0x41, 0x10, 0x03 }, Files.readAllBytes(tty.toPath()));
			// what waits on the port reaches the receiver's callback
			List<byte[]> got = new Vector<byte[]>();
			// The receiver reads back what the earlier send left in the same file. copyOf keeps
			// only the first n bytes reported.
			MetroSerial rx = new MetroSerial((d, n) -> got.add(Arrays.copyOf(d, n)));
			rx.Start();
			assertTrue(waitFor(5000, () -> !got.isEmpty()));
			rx.Stop();
			assertArrayEquals(new byte[] { 0x10, 0x02, 0x41, 0x10, 0x03 }, got.get(0));

			uSerialControl control = new uSerialControl();
			control.SerialOpen(uSerialControl.SERIAL_UART1);
			control.LEDBrightnessSelect(uSerialControl.LedBrighteness.LED_LIGHT);
			control.SerialClose();
			// Selecting LED_LIGHT must leave exactly the two bytes 0x9A and 0x9A in the UART file.
			assertArrayEquals(new byte[] { (byte) 0x9A, (byte) 0x9A }, Files.readAllBytes(uart.toPath()));
		} finally {
			System.clearProperty("serialport.root");
			com.android.metro.bridge.Utils.Del(root);
		}

		start();
		uWebMulticast pages = new uWebMulticast(view("window1"));
		pages.NewMulticast("230.0.9.1", 50099, "onGroup");
		try (MulticastSocket out = new MulticastSocket()) {
			byte[] b = "hello".getBytes();
			out.send(new DatagramPacket(b, b.length, InetAddress.getByName("230.0.9.1"), 50099));
		}
		assertTrue(waitFor(5000, () -> loaded("window1", "javascript:onGroup({")
				&& loaded("window1", "\"data\":\"hello\"") && loaded("window1", "\"port\":50099")));
		pages.clear();
	}
}
