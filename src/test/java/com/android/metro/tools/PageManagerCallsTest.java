package com.android.metro.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.metro.bridge.uXmlCommand;
import com.android.metro.host.MetroHost;

import org.junit.Test;

public class PageManagerCallsTest extends MetroHost {
	@Test
	public void actionRunsTheNamedCommandsWithTheValue() throws Exception {
		start();
		uXmlCommand set = new uXmlCommand();
		set.New("set_action", "from", "Launcher", "to", "Manager");
		set.Add("action/name", "usb");
		set.Add("action/cmd/open", "index", "0", "to", "window1");
		set.Add("action/cmd/open/value", "file://$USB_PATH$/run.html");
		assertEquals("true", request(set));
		js("window1", "AndroidFunction", "Action", "usb", "/sdcard/usb1");
		assertTrue(waitFor(5000, () -> loaded("window1", "file:///sdcard/usb1/run.html")));
	}

	@Test
	public void task2OpensThePageWhileTheCheckDiffersAndIsReplacedAndDeleted() throws Exception {
		start();
		String check = "http://127.0.0.1:8090/pom.xml";
		js("window1", "AndroidFunction", "Task2", "pagetask", "window1", "", "", "300", check, "text", "old", "file:///one.html");
		assertTrue(waitFor(5000, () -> loaded("window1", "one.html")));
		js("window1", "AndroidFunction", "Task2", "pagetask", "window1", "", "", "300", check, "text", "old", "file:///two.html");
		assertTrue(waitFor(5000, () -> loaded("window1", "two.html")));
		int ones = count("one.html");
		js("window1", "AndroidFunction", "Task2", "pagetask", "window1", "", "", "300", "", "", "", "");
		idle(1000);
		int twos = count("two.html");
		idle(1000);
		assertEquals(ones, count("one.html"));
		assertEquals(twos, count("two.html"));
		uXmlCommand get = new uXmlCommand();
		get.New("get", "from", "Launcher", "to", "system", "path", "/system/threads/tasks");
		String tasks = request(get);
		assertTrue(tasks, null != tasks && tasks.contains("tasks") && !tasks.contains("pagetask"));
	}

	static int count(String page) {
		int n = 0;
		for (String l : loads("window1")) if (l.contains(page)) n++;
		return n;
	}
}
