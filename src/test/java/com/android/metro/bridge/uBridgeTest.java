/*
 * Checks a request round trip between two bridges joined through the responder's binder. The
 * responder answers a request to its target with a reply built from the request's value, and the
 * requester's waiting CommandSendTo returns that reply. A bridge built with no targets gets its
 * reply the same way.
 */
package com.android.metro.bridge;

import static org.junit.Assert.assertEquals;

import com.android.metro.host.MetroHost;

import org.junit.Test;

public class uBridgeTest extends MetroHost {
	@Test
	public void requestIsAnsweredWithTheRespondersReply() throws Exception {
		uBridge responder = new uBridge("Responder");
		responder.AddTargets("echo");
		responder.SetCallBack(msg -> {
			// Only requests are answered here; any other message returns false.
			if (uBridge.WHAT_REQUEST != msg.what) return false;
			uXmlCommand cmd = new uXmlCommand(msg.getData().getString("data"));
			responder.ResponseData(cmd, "%s", "reply to " + cmd.GetNodeValue("value"));
			return true;
		});
		uBridge requester = new uBridge("Requester");
		requester.AddTargets("asker");
		requester.onServiceConnected(null, responder.GetBinder());
		idle(200);
		// With true the send waits for the reply and returns it, so it runs through offMain and
		// not on the test thread.
		assertEquals("reply to ping", offMain(() -> requester.CommandSendTo(true, "echo", "ask", "value", "ping")));
		// a peer with no targets, and a callback given to the constructor that reports every message as handled
		uBridge bare = new uBridge(msg -> true);
		bare.SetName("Bare");
		bare.onServiceConnected(null, responder.GetBinder());
		idle(200);
		assertEquals("reply to pong", offMain(() -> bare.CommandSendTo(true, "echo", "ask", "value", "pong")));
	}
}
