package com.android.metro.metroapp;

import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.host.MetroHost;

import java.io.File;

import org.junit.After;

/** What the Manager tests share: commands built as the page's AndroidFunction builds them. */
public abstract class ManagerHost extends MetroHost {
	/** A set stores /system/storage within a second: let it, then remove what it wrote. */
	@After
	public void removeStorage() {
		// Waits 1.2 s so the store finishes before its file and the .tmp beside it are removed.
		idle(1200);
		new File(uDEF.PathSDCARD_storage_storage_xml).delete();
		new File(uDEF.PathSDCARD_storage_storage_xml + ".tmp").delete();
	}

	/** A command from the Launcher with value/<k> children, e.g. cmd("get", "system", "path", "/system/info"). */
	static uXmlCommand cmd(String name, String to, String... kv) {
		uXmlCommand c = new uXmlCommand();
		c.New(name, "from", "Launcher", "to", to);
		c.NewNodeName("", "value");
		for (int i = 0; i < kv.length; i += 2) {
			c.NewNodeName("value", kv[i]);
			c.SetNodeValue("value/" + kv[i], kv[i + 1]);
		}
		return c;
	}

	/** A command to run later, put under path of parent with its index, as uJavaScriptExec nests them. */
	static void nest(uXmlCommand parent, String path, int index, uXmlCommand child) {
		// The index attribute gives the nested command its position.
		child.SetAtt("index", "%d", index);
		parent.AppendChild(child.root(), path);
	}

	/** A set of /system/temp/name to value, to run later. */
	static uXmlCommand mark(String name, String value) {
		return cmd("set", "system", "path", "/system/temp/" + name, "node", value);
	}

	/** The node at path in the system document as XML, or "fail". */
	static String get(String path) {
		try {
			return request(cmd("get", "system", "path", path));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
