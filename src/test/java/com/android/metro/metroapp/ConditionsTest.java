/*
 * Checks the Manager's if command. Each check compares value1 with value2 under eq, ne, gt or lt.
 * A value is literal text, a node or attribute of the system tree, an HTTP body, a file's
 * contents, whether a file exists, or text with $IPV4$ or $MAC$ filled in. Only a check that holds
 * runs its nested command, which marks its name under /system/temp. The request answers true
 * whether or not the check holds.
 */
package com.android.metro.metroapp;

import static com.android.metro.host.TrainPeer.httpServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.metro.bridge.uXmlCommand;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConditionsTest extends ManagerHost {
	/** An if as uJavaScriptExec.iF builds it; a check that holds sets /system/temp/mark. */
	static String check(String mark, String type, String t1, String v1, String t2, String v2, String... att) throws Exception {
		uXmlCommand c = new uXmlCommand();
		c.New("if", "from", "Launcher", "to", "Manager");
		c.NewNodeName("", "check", "type", type);
		c.NewNodeName("check", "value1", "type", t1);
		c.NewNodeName("check/value1", "value", v1);
		if (att.length > 0) c.NewNodeName("check/value1", "name", att[0]);
		c.NewNodeName("check", "value2", "type", t2);
		c.NewNodeName("check/value2", "value", v2);
		nest(c, "check/cmd", 0, mark(mark, "yes"));
		return request(c);
	}

	@Test
	public void onlyAHoldingCheckRunsItsCommands() throws Exception {
		// The HTTP body ends in a newline and the file has spaces around 7, yet the checks read
		// them as 42 and 7: 42 > 41 holds, 7 < 8 holds and 7 < 7 fails.
		HttpServer http = httpServer("42\n");
		File f = new File("/sdcard/metro/download/cond.txt");
		Files.writeString(f.toPath(), " 7 \n");
		try {
			start();
			assertEquals("true", check("node", "eq", "node", "/system/info/version/launcher", "text", "1.0.0.1"));
			check("att", "eq", "att", "/system/storage/is_updating", "text", "0", "version");
			check("http", "gt", "http", "http://11.1.1.97:" + http.getAddress().getPort() + "/n", "text", "41");
			check("cat", "lt", "cat", f.getPath(), "text", "8");
			check("exist", "eq", "exist", f.getPath(), "text", "true");
			check("ip", "eq", "text", "$IPV4$", "text", "11.1.3.197");
			check("mac", "eq", "text", "mac $MAC$", "text", "mac 02:00:0B:01:03:C5");
			check("ne", "ne", "text", "a", "text", "b");
			// The x checks must not hold: a differs from b, ne on an equal version fails, 7 > 8
			// and 7 < 7 fail, and a missing file neither exists nor reads as 7; none of them shows
			// up in the final node.
			check("x1", "eq", "text", "a", "text", "b");
			check("x2", "ne", "node", "/system/info/version/launcher", "text", "1.0.0.1");
			check("x3", "gt", "text", "7", "text", "8");
			check("x4", "lt", "cat", f.getPath(), "text", "7");
			check("x5", "eq", "exist", f.getPath() + ".no", "text", "true");
			assertEquals("true", check("x6", "eq", "cat", f.getPath() + ".no", "text", "7"));
			// an if written by hand: white space between its commands
			uXmlCommand ws = new uXmlCommand("<if from='Launcher' to='Manager'>\n<check type='eq'>\n"
					+ "<value1 type='text'><value>a</value></value1>\n<value2 type='text'><value>a</value></value2>\n<cmd>\n"
					+ "<set index='0' from='Launcher' to='system'><value><path>/system/temp/ws</path><node>yes</node></value></set>\n"
					+ "</cmd>\n</check>\n</if>");
			// The int cast keeps only the low 32 bits of the current time.
			ws.SetAtt("uptime", "%d", (int) System.currentTimeMillis());
			assertEquals("true", request(ws));
			for (String m : new String[] { "node", "att", "http", "cat", "exist", "ip", "mac", "ne", "ws" })
				assertTrue(m, waitFor(3000, () -> get("/system/temp/" + m).contains("yes")));
			// The temp node holds only the marks of the checks that held, in the order of the
			// checks.
			assertEquals("<temp><node><![CDATA[yes]]></node><att><![CDATA[yes]]></att><http><![CDATA[yes]]></http>"
					+ "<cat><![CDATA[yes]]></cat><exist><![CDATA[yes]]></exist><ip><![CDATA[yes]]></ip>"
					+ "<mac><![CDATA[yes]]></mac><ne><![CDATA[yes]]></ne><ws><![CDATA[yes]]></ws></temp>", get("/system/temp"));
		} finally {
			// Stops the server and removes the file even when an assertion fails.
			http.stop(0);
			f.delete();
		}
	}
}
