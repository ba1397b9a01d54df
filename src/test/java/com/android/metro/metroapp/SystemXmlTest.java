/*
 * Exercises the system document through the Manager: set and setxmlatt, get and get2 in three
 * result types, the storage file written after a change, reset, and saving and loading storage and
 * the whole system. A second case checks that uXmlDoc.SaveStorage fills a %d in its file name. The
 * storage and saved files and their .tmp files are deleted in finally.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.metro.bridge.uDEF;
import com.android.metro.tools.uXmlDoc;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SystemXmlTest extends ManagerHost {
	static String read(File f) {
		try {
			return Files.readString(f.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void theSystemDocumentIsSetReadResetStoredAndSaved() throws Exception {
		File storage = new File(uDEF.PathSDCARD_storage_storage_xml), saved = new File("/sdcard/metro/system-saved.xml");
		try {
			start();
			assertEquals("true", request(cmd("set", "system", "path", "/system/storage/t/x", "node", "abc")));
			// A path without the leading slash is refused with false.
			assertEquals("false", request(cmd("set", "system", "path", "system/storage/t/x", "node", "abc")));
			assertEquals("<x><![CDATA[abc]]></x>", get("/system/storage/t/x"));
			// get2 answers by type: String gives the text, Node gives the node's XML, and NodeList
			// gives the matches wrapped in a result element.
			assertEquals("abc", request(cmd("get2", "system", "query", "/system/storage/t/x", "type", "String")));
			assertEquals("<t><x><![CDATA[abc]]></x></t>", request(cmd("get2", "system", "query", "/system/storage/t", "type", "Node")));
			assertEquals("<result><view name=\"window1\" type=\"windows\" visible=\"show\"><home/></view>"
					+ "<view name=\"window2\" type=\"windows\" visible=\"show\"><home/></view></result>",
					request(cmd("get2", "system", "query", "/system/viewgroups/window/view[@visible='show']", "type", "NodeList")));
			assertEquals("true", request(cmd("setxmlatt", "system", "path", "/system/storage/t/x", "name", "a", "value", "1")));
			// a set with a name sets that attribute of a node that has text
			assertEquals("true", request(cmd("set", "system", "path", "/system/temp/y", "node", "abc")));
			// With a name, set makes the node value that attribute's value, and the text abc
			// stays.
			assertEquals("true", request(cmd("set", "system", "path", "/system/temp/y", "name", "a", "node", "1")));
			assertEquals("<y a=\"1\"><![CDATA[abc]]></y>", get("/system/temp/y"));
			// t is taken after the attribute change, so the check below bounds how long the
			// storage file takes to show it.
			long t = System.currentTimeMillis();
			assertTrue(waitFor(3000, () -> read(storage).contains("<t><x a=\"1\"><![CDATA[abc]]></x></t>")));
			// The file shows it in under 1.5 s, although waitFor allows 3 s.
			assertTrue(System.currentTimeMillis() - t < 1500);
			// setxmlatt on a missing y creates it as an empty element carrying the attribute.
			assertEquals("true", request(cmd("setxmlatt", "system", "path", "/system/storage/t/y", "name", "b", "value", "2")));
			assertEquals("<y b=\"2\"/>", get("/system/storage/t/y"));

			assertEquals("true", request("storage", "save", "value", saved.getPath()));
			// reset removes /system/storage/t and answers ok; a second reset finds nothing and
			// answers fail.
			assertEquals("ok", request(cmd("reset", "system", "path", "/system/storage/t")));
			assertEquals("fail", get("/system/storage/t"));
			assertEquals("fail", request(cmd("reset", "system", "path", "/system/storage/t")));
			assertTrue(waitFor(3000, () -> !read(storage).contains("<t>")));
			// Loading the saved storage file brings t back with its attribute.
			assertEquals("true", request("storage", "load", "value", saved.getPath()));
			assertEquals("<x a=\"1\"><![CDATA[abc]]></x>", get("/system/storage/t/x"));

			// system save writes the whole document, viewgroups and version info included, not
			// only storage.
			assertEquals("true", request("system", "save", "value", saved.getPath()));
			assertTrue(read(saved).contains("<system name=\"metro\"><viewgroups>"));
			assertTrue(read(saved).contains("<launcher><![CDATA[1.0.0.1]]></launcher>"));
		} finally {
			storage.delete();
			saved.delete();
			new File(saved.getPath() + ".tmp").delete();
		}
	}

	@Test
	public void storageIsSavedUnderAFormattedName() {
		uXmlDoc doc = new uXmlDoc();
		doc.Create();
		doc.Set("/system/storage/t/x", "abc");
		File f = new File("target/storage-1.xml");
		try {
			// %d is filled with 1, giving target/storage-1.xml.
			doc.SaveStorage("target/storage-%d.xml", 1);
			assertTrue(read(f).contains("<x><![CDATA[abc]]></x>"));
		} finally {
			f.delete();
			new File(f.getPath() + ".tmp").delete();
		}
	}
}
