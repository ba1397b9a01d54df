/*
 * Checks that one task command sent to the Manager runs its begin command at the begin time, its
 * cycle command once per cycle period, and its end command at the end time, each as a call in
 * window1. A helper builds each of these commands as a window1 callback, and the test then reads
 * window1's page loads to check both the timing and the order of the calls.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uXmlCommand;

import java.util.Date;
import java.util.List;

import org.junit.Test;

public class TasksTest extends ManagerHost {
	/** A page callback into window1, as a task's event command. */
	static uXmlCommand call(String fn) {
		// The command goes from Launcher to window1 with a javascript: URL as its value, so each
		// run of it shows up as a page load in window1.
		uXmlCommand c = new uXmlCommand();
		c.New("callback", "from", "Launcher", "to", "window1");
		c.NewNodeName("", "value", "javascript:" + fn + "()");
		return c;
	}

	@Test
	public void aTaskRunsBeginThenEveryCycleThenEnd() throws Exception {
		start();
		long t0 = System.currentTimeMillis();
		uXmlCommand c = new uXmlCommand();
		c.New("task", "from", "Launcher", "to", "Manager", "name", "t1");
		// Begin is 1500 ms from now and end is 4800 ms from now, with a period of 1000. The 3300
		// ms between them leaves room for the three ticks that the list below expects.
		c.NewNodeName("event/begin", "time", uDEF.TimeFormat.format(new Date(t0 + 1500)));
		c.NewNodeName("event/end", "time", uDEF.TimeFormat.format(new Date(t0 + 4800)));
		c.NewNodeName("event/cycle", "time", "1000");
		nest(c, "event/begin/cmd", 0, call("begin"));
		nest(c, "event/cycle/cmd", 0, call("tick"));
		nest(c, "event/end/cmd", 0, call("end"));
		assertEquals("true", request(c));
		assertTrue(get("/system/threads/tasks/task[@name='t1']").contains("tick()"));
		assertTrue(waitFor(3000, () -> loaded("window1", "begin()")));
		long begun = System.currentTimeMillis() - t0;
		assertTrue(waitFor(5000, () -> loaded("window1", "end()")));
		long ended = System.currentTimeMillis() - t0;
		// The lower bounds 1400 and 4700 allow 100 ms of slack before the scheduled 1500 and 4800.
		assertTrue(begun + " " + ended, begun >= 1400 && ended >= 4700);
		List<String> calls = loads("window1");
		// Only the begin, tick and end calls are kept, so other loads in window1 cannot change the
		// order being compared.
		calls.removeIf(l -> !l.matches("javascript:(begin|tick|end)\\(\\)"));
		assertEquals("[javascript:begin(), javascript:tick(), javascript:tick(), javascript:tick(), javascript:end()]", calls.toString());
		// After the end call has run, the test waits for a lookup of the task node to answer
		// "fail".
		assertTrue(waitFor(2000, () -> get("/system/threads/tasks/task").equals("fail")));
	}
}
