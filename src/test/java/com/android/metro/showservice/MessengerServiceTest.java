/*
 * Binds uMessengerService under Robolectric and acts as two clients, each a Messenger on the main
 * looper that records "what:arg1" for every message it gets. Each send puts the sending client in
 * replyTo, then idles the main looper so that any relayed message arrives before the asserts. The
 * asserts show the following: messages 11 and 1 make the launcher and ATSC clients known, and
 * messages 12 and 2 make them unknown again. While both are known, messages pass between them,
 * with some values of what rewritten on the way.
 */
package com.android.metro.showservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.metro.host.MetroHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A4: a launcher client and an ATSC client bound to uMessengerService get each other's messages. */
public class MessengerServiceTest extends MetroHost {
	private final List<String> launcher = new ArrayList<String>(), atsc = new ArrayList<String>();
	private Messenger service;

	private Messenger client(List<String> got) {
		// got.add returns true, so the handler's callback reports every message as handled.
		return new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(m.what + ":" + m.arg1)));
	}

	private void send(Messenger from, int what, int arg1) throws Exception {
		Message m = Message.obtain(null, what, arg1, 0);
		m.replyTo = from;
		service.send(m);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clientsRegisterAndMessagesAreRelayed() throws Exception {
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), uMessengerService.class);
		service = new Messenger(Robolectric.buildService(uMessengerService.class, bind).create().get().onBind(bind));
		Messenger l = client(launcher), a = client(atsc);
		// No client is known yet, so 1010 reaches neither list.
		send(a, 1010, 1);
		assertTrue(launcher.isEmpty());
		send(l, 11, 0);
		send(a, 1, 0);
		for (int what : new int[] { 1010, 2020, 2021, 5 }) send(a, what, 7);
		send(a, 3, 8);
		send(l, 13, 9);
		send(l, 4, 10);
		// From ATSC, 1010, 2020, 2021 and 5 reach the launcher unchanged, while 3 with arg 8
		// arrives as 13:8. From the launcher, 13 with arg 9 reaches ATSC as 3:9, and 4 arrives as
		// 4:10.
		assertEquals(List.of("1010:7", "2020:7", "2021:7", "5:7", "13:8"), launcher);
		assertEquals(List.of("3:9", "4:10"), atsc);
		send(l, 12, 0);
		send(a, 2, 0);
		send(a, 2020, 11);
		send(l, 13, 12);
		// After 12 and 2, neither list grows: it stays at five entries for one and two for the
		// other.
		assertEquals(5, launcher.size());
		assertEquals(2, atsc.size());
	}
}
