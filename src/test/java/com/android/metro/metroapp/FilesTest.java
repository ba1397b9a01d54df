/*
 * Drives the Manager's file_copy, file_remove and unzip commands against real files under
 * /sdcard/metro/download/files, and checks each reply and the files left behind. A source file and
 * a three-entry zip are written first. Copy, remove, then a copy from the removed file run in that
 * order, since the last step relies on b being gone. Unzip runs once for the whole archive and
 * once with an option that names a single entry.
 */
package com.android.metro.metroapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class FilesTest extends ManagerHost {
	@Test
	public void filesAreCopiedRemovedAndUnzipped() throws Exception {
		File dir = new File("/sdcard/metro/download/files"), a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
		File zip = new File(dir, "z.zip"), all = new File(dir, "all"), one = new File(dir, "one");
		dir.mkdirs();
		Files.writeString(a.toPath(), "A");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The third entry's name climbs out of the target, and the check after the full unzip
			// expects no evil.txt in dir, one level above it.
			for (String e : new String[] { "d/x.txt", "d/y.txt", "../evil.txt" }) {
				out.putNextEntry(new ZipEntry(e));
				// Each entry holds its own name as text, so a read of d/y.txt must give back
				// "d/y.txt".
				out.write(e.getBytes());
			}
		}
		try {
			start();
			assertEquals("true", request("Manager", "file_copy", "src", a.getPath(), "dest", b.getPath()));
			assertEquals("A", Files.readString(b.toPath()));
			assertEquals("true", request("Manager", "file_remove", "src", b.getPath()));
			assertFalse(b.exists());
			assertEquals("false", request("Manager", "file_copy", "src", b.getPath(), "dest", a.getPath()));

			assertEquals("true", request("Manager", "unzip", "local", zip.getPath(), "target", all.getPath()));
			assertEquals("d/y.txt", Files.readString(new File(all, "d/y.txt").toPath()));
			assertTrue(new File(all, "d/x.txt").isFile());
			assertFalse(new File(dir, "evil.txt").exists());
			// With an option naming one entry, that entry lands directly in the target as y.txt,
			// without its d/ folder, and it is the only file there.
			assertEquals("true", request("Manager", "unzip", "local", zip.getPath(), "target", one.getPath(), "option", "d/y.txt"));
			assertEquals("d/y.txt", Files.readString(new File(one, "y.txt").toPath()));
			assertEquals(1, one.list().length);
			// An option naming an entry the archive lacks gives false.
			assertEquals("false", request("Manager", "unzip", "local", zip.getPath(), "target", one.getPath(), "option", "d/z.txt"));
		} finally {
			// rm -rf also removes the extracted subfolders, and waitFor blocks until the process
			// ends.
			Runtime.getRuntime().exec(new String[] { "rm", "-rf", dir.getPath() }).waitFor();
		}
	}
}
