package com.android.metro.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

/** The other train hosts of the tests, on the peer side of the train LAN. */
public class TrainPeer {
	/**
	 * Another train host (11.1.1.97) sends a datagram to the group. It goes out on eth0 and loops
	 * back to the box: the kernel drops what crosses the veth from peer0, whose source is local.
	 */
	public static void peerSend(String group, int port, byte[] data) throws IOException {
		// Bound to the peer address so the box sees that source; port 0 takes any free port.
		try (MulticastSocket s = new MulticastSocket(new InetSocketAddress("11.1.1.97", 0))) {
			// Multicast goes out on eth0, where it loops back to the box.
			s.setNetworkInterface(NetworkInterface.getByName("eth0"));
			s.send(new DatagramPacket(data, data.length, InetAddress.getByName(group), port));
		}
	}

	/** A listener for what the box sends to the group (joined on eth0, where it loops back). */
	public static MulticastSocket peerListen(String group, int port) throws IOException {
		MulticastSocket s = new MulticastSocket(null);
		// Reuse is set before the bind, which is why the socket is made unbound, so the port can
		// be shared with a socket already on it.
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(port));
		s.joinGroup(new InetSocketAddress(InetAddress.getByName(group), port), NetworkInterface.getByName("eth0"));
		// The short timeout lets received check its deadline and idle between tries.
		s.setSoTimeout(20);
		return s;
	}

	/** The next datagram with that command code (bytes 4-7) the listener gets within ms, or null. */
	public static byte[] received(MulticastSocket s, int code, long ms) throws IOException {
		long end = System.currentTimeMillis() + ms;
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		while (System.currentTimeMillis() < end) {
			try {
				s.receive(p);
				byte[] d = java.util.Arrays.copyOf(p.getData(), p.getLength());
				// The code is read big-endian at bytes 4 to 7, as datagram writes it; datagrams
				// shorter than a header are skipped.
				if (d.length >= 12 && java.nio.ByteBuffer.wrap(d).getInt(4) == code) return d;
			} catch (SocketTimeoutException e) {
				// Idling while waiting lets the box's main looper run.
				MetroHost.idle(10);
			}
		}
		return null;
	}

	/** An HTTP server of another train host (11.1.1.97) that answers every path with body. */
	public static HttpServer httpServer(String body) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("11.1.1.97", 0), 0);
		http.createContext("/", ex -> {
			byte[] b = body.getBytes();
			// The length is given exactly, so the reply has a fixed length and no chunking.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		return http;
	}
}
