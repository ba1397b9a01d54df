/*
 * Checks the Manager's named actions. set_action stores an action whose commands are nested by
 * index, and a second set_action with the same name replaces it. action runs the commands with
 * $USB_PATH$ taken from that run's value. reset_action removes the action, after which running or
 * resetting it answers false.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.metro.bridge.uXmlCommand;

import org.junit.Test;

public class ActionsTest extends ManagerHost {
	/**
	 * Builds a set_action from Launcher to Manager whose action node holds the name, with each
	 * command nested under action/cmd at its index.
	 */
	static uXmlCommand setAction(String name, uXmlCommand... cmds) {
		uXmlCommand c = new uXmlCommand();
		c.New("set_action", "from", "Launcher", "to", "Manager");
		c.NewNodeName("", "action");
		c.NewNodeName("action", "name", name);
		for (int i = 0; i < cmds.length; i++) nest(c, "action/cmd", i, cmds[i]);
		return c;
	}

	@Test
	public void aNamedActionRunsItsCommandsInIndexOrderUntilReset() throws Exception {
		start();
		uXmlCommand usb = new uXmlCommand();
		usb.New("callback", "from", "Launcher", "to", "window1");
		usb.NewNodeName("", "value", "javascript:usb('$USB_PATH$')");
		assertEquals("true", request(setAction("a1", mark("o", "old"))));
		// set_action of the same name replaces the stored action
		assertEquals("true", request(setAction("a1", mark("o", "first"),
				cmd("setxmlatt", "system", "path", "/system/temp/o", "name", "n", "value", "2"), usb)));
		// Exactly one action is stored: splitting on the tag leaves one more piece than there are
		// matches.
		assertEquals(1, request(cmd("get2", "system", "query", "/system/actions/action", "type", "NodeList")).split("<action>").length - 1);
		assertEquals("true", request("Manager", "action", "name", "a1", "value", "/mnt/sda1"));
		// index 0 sets the node's text, index 1 its attribute
		assertTrue(waitFor(3000, () -> get("/system/temp/o").equals("<o n=\"2\"><![CDATA[first]]></o>")));
		assertTrue(waitFor(3000, () -> loaded("window1", "usb('/mnt/sda1')")));
		// $USB_PATH$ is the value of each run, not the first one's
		assertEquals("true", request("Manager", "action", "name", "a1", "value", "/mnt/sdb1"));
		assertTrue(waitFor(3000, () -> loaded("window1", "usb('/mnt/sdb1')")));
		assertEquals("true", request("Manager", "reset_action", "name", "a1"));
		// After the reset the name is unknown, so this run and the next reset both answer false.
		assertEquals("false", request("Manager", "action", "name", "a1", "value", ""));
		assertEquals("false", request("Manager", "reset_action", "name", "a1"));
		// a set_action written over lines, as an HTTP client or a file gives it
		assertEquals("true", request(new uXmlCommand(setAction("a2", mark("o2", "two")).GetXml().replaceAll(">(?=<[a-z])", ">\n\t"))));
		assertEquals("true", request("Manager", "action", "name", "a2", "value", ""));
		assertTrue(waitFor(3000, () -> get("/system/temp/o2").equals("<o2><![CDATA[two]]></o2>")));
	}
}
