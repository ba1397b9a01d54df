/*
 * Sets a node under /system/temp, then waits up to 5 s for system.xml in the cache dir to contain
 * it. The file is read with SetupValuesTest.read, which gives an empty string until the file
 * exists.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertTrue;

import com.android.metro.bridge.uXmlCommand;
import com.android.metro.host.MetroHost;

import java.io.File;

import org.junit.Test;

public class SystemDumpTest extends MetroHost {
	@Test
	public void aChangedSystemDocumentIsDumpedToTheCacheDir() throws Exception {
		start();
		File dump = new File(app.getCacheDir(), "system.xml");
		uXmlCommand set = new uXmlCommand();
		set.New("set", "from", "Launcher", "to", "temp", "path", "/system/temp");
		set.Add("dumpcheck", "on");
		request(set);
		assertTrue(waitFor(5000, () -> SetupValuesTest.read(dump).contains("dumpcheck")));
		dump.delete();
	}
}
