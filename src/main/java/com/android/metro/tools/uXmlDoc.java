/*
 * Builds and maintains an in-memory XML document rooted at "system" that holds view groups, device
 * info, stored preferences and a queue of command elements. Create must run first, since it builds
 * or empties the document and caches the storage, temp, commands and hotkey elements that later
 * methods use directly. SetDefault fills default info and storage nodes. Save and Load write or
 * replace the whole document, while SaveStorage and LoadStorage handle only the storage subtree,
 * and LoadStorage then prunes download entries whose local file is gone. AddCommand and
 * AddCommandText append commands, and GetCommand takes them from the front, oldest first.
 */
package com.android.metro.tools;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.XmlDom;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class uXmlDoc extends XmlDom {
	private uDebug udebug = new uDebug(32,"[uXmlDoc]");
	/**
	 * Cached references to often used nodes so they need no path lookup; every field stays null
	 * until Create fills it.
	 */
	private DirectNode dn = new DirectNode();

	private class DirectNode {
		public Element hotkey = null;
		public Element storage = null;
		public Element temp = null;
		public Element commands = null;
	}
	//----------------------------------------------------------------------------------------------
	private void checkStorage() {
		if (dn.storage == null) {
			udebug.lm(31,"return");
			return;
		}
		Element downloads = (Element)Get(dn.storage,"./downloads");
		if (downloads == null || !downloads.hasChildNodes()) {
			return;
		}
		Boolean bdel;
		bdel = false;
		NodeList nl = downloads.getChildNodes();
		// Walks backwards because removing a child shifts the later indices of the live NodeList;
		// going from the end keeps the indices still to be visited valid.
		for (int i = nl.getLength() - 1 ; i >= 0 ; i--) { 
			bdel = false;
			Element download = (Element)nl.item(i); 
			if (download != null) {
				String name = download.getAttribute("name");
				String version = download.getAttribute("version");
				String local = GetString(download,"./local");

				// The null test comes first so the length test below cannot dereference null, and
				// once bdel is set the later tests are skipped.
				if (!bdel && (name == null || local == null) ) {
					bdel = true;
				}
				// DOM getAttribute returns an empty string for a missing attribute, so this
				// catches entries with no name attribute at all.
				if (!bdel && (name.length() <= 0 || local.length() <= 0) ) {
					bdel = true;
				}
				if (!bdel && !Utils.FileExist(local) ) {
					bdel = true;
				}
				if (true == bdel) {
					udebug.lm(31,"check Node Error");   
					udebug.lm(31,"Delete download Node %s(%s) = %s",name,version,local);
					// Only reached when the entry is invalid for another reason, for example
					// name="" with an existing local file; that file is deleted along with the
					// node.
					if (true == Utils.FileExist(local)) { 
						java.io.File file = new java.io.File(local); 
						Utils.Del(file);	
					} 
					download.getParentNode().removeChild(download);
				}
			}
		} 
	}

	/**
	 * Serializes the whole document into memory with Write and logs it; with no document nothing
	 * is logged.
	 */
	public void DebugPrint() {

		if (xmldoc != null) {
			ByteArrayOutputStream bos = null;
			try {
				bos = new ByteArrayOutputStream();  
				Write(bos);  
				udebug.lm(33,"======================================"); 
				udebug.lm("xml = \n%s", bos.toString());
				// Closing a ByteArrayOutputStream has no effect, so the second close in finally is
				// harmless.
				bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally {
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	public void Create() {
		udebug.InFnc();
		// An existing document is reused by removing its root, because a DOM document may hold
		// only one document element and CreateRoot adds a new one.
		if (xmldoc == null) {
			xmldoc = docbulider.newDocument(); 
		} else {
			if (true == xmldoc.hasChildNodes()) {
				if (xmldoc.getDocumentElement() != null) {
					xmldoc.removeChild(xmldoc.getDocumentElement());
				}
			}	
		}	 

		CreateRoot("system","name","metro");

		// Builds the container paths that the Add calls below attach views to.
		Set("/system/viewgroups/window");
		Set("/system/viewgroups/overlay");
		Set("/system/viewgroups/etc");

		Set("/system/threads/tasks");
		Set("/system/threads/downloads");

		Set("/system/info");
		Set("/system/hotkey");
		Set("/system/actions");
		Set("/system/storage");
		Set("/system/temp");

		Set("/system/commands");


		Element windows;  
		// Each of the three window views gets a home child, and every view here starts with
		// visible="gone".
		windows = (Element) Add("/system/viewgroups/window/view","name","window1","type","windows","visible","gone");
		Add(windows,"/home");
		windows = (Element) Add("/system/viewgroups/window/view","name","window2","type","windows","visible","gone");
		Add(windows,"/home");
		windows = (Element) Add("/system/viewgroups/window/view","name","popup","type","windows","visible","gone");
		Add(windows,"/home");		//as pop

		Add("/system/viewgroups/overlay/view","name","top","type","overlay","visible","gone");
		Add("/system/viewgroups/overlay/view","name","center","type","overlay","visible","gone");
		Add("/system/viewgroups/overlay/view","name","bottom","type","overlay","visible","gone");
		Add("/system/viewgroups/overlay/view","name","alive","type","overlay","visible","gone");

		Add("/system/viewgroups/etc/view","name","osd","type","app","visible","gone");
		Add("/system/viewgroups/etc/view","name","video","type","app","visible","gone");
		Add("/system/viewgroups/etc/view","name","atsc","type","app","visible","gone");

		// Caching is done only after the tree is built, so the references point at nodes of the
		// current document; calling Create again refreshes them.
		dn.storage = (Element)Get("/system/storage");
		dn.temp = (Element)Get("/system/temp");
		dn.commands = (Element)Get("/system/commands");  

		dn.hotkey = (Element)Get("/system/hotkey"); 
	} 

	/**
	 * Relies on the /system tree from Create. Preference defaults are stored as strings, for
	 * example volume "10" and brightness "1".
	 */
	public void SetDefault() {
		udebug.InFnc();
		//Information ******************************************************************
		Set("/system/info/media");

		Set("/system/info/network/ifname");
		Set("/system/info/network/wlan0");
		Set("/system/info/network/eth0");
		Set("/system/info/network/wlan0/ssid");
		Set("/system/info/network/wlan0/netinfo");
		Set("/system/info/network/wlan0/netinfo/ip");
		Set("/system/info/network/wlan0/netinfo/gateway");
		Set("/system/info/network/wlan0/netinfo/subnet");
		Set("/system/info/network/wlan0/netinfo/dns");
		Set("/system/info/network/wlan0/netinfo/mac");
		Set("/system/info/network/eth0/netinfo");
		Set("/system/info/network/eth0/netinfo/type");
		Set("/system/info/network/eth0/netinfo/ip");
		Set("/system/info/network/eth0/netinfo/gateway");
		Set("/system/info/network/eth0/netinfo/subnet");
		Set("/system/info/network/eth0/netinfo/dns");
		Set("/system/info/network/eth0/netinfo/mac");

		//Information ******************************************************************
		//Storage ******************************************************************
		Set("/system/storage/downloads");
		Set("/system/storage/preference/volume_android","false");
		Set("/system/storage/preference/volume","10");
		Set("/system/storage/preference/volume_mute","false");
		Set("/system/storage/preference/brightness","1");
		Set("/system/storage/preference/tvtype","true");
		Set("/system/storage/preference/backlight","true");
		Set("/system/storage/preference/ledcolor","true");

		Set("/system/storage/network/ifname");
		Set("/system/storage/network/wlan0");
		Set("/system/storage/network/eth0");
		Set("/system/storage/network/wlan0/ssid");
		Set("/system/storage/network/wlan0/passwd");
		Set("/system/storage/network/wlan0/netinfo");
		Set("/system/storage/network/wlan0/netinfo/type");
		Set("/system/storage/network/wlan0/netinfo/ip");
		Set("/system/storage/network/wlan0/netinfo/gateway");
		Set("/system/storage/network/wlan0/netinfo/subnet");
		Set("/system/storage/network/wlan0/netinfo/dns"); 

		Set("/system/storage/network/eth0/netinfo");
		Set("/system/storage/network/eth0/netinfo/type");
		Set("/system/storage/network/eth0/netinfo/ip");
		Set("/system/storage/network/eth0/netinfo/gateway");
		Set("/system/storage/network/eth0/netinfo/subnet");
		Set("/system/storage/network/eth0/netinfo/dns");  
		Set("/system/storage/is_updating","version","0","false");
		//Storage ******************************************************************   
		udebug.OutFnc();
	}
	//----------------------------------------------------------------------------------------------
	//Save/Load
	public void Save(String filename,Object... args) { 
		// The document is serialized into memory before the file is touched, so an IOException
		// from Write leaves the old file in place.
		if (xmldoc != null) {
			ByteArrayOutputStream bos = null;
			FileOutputStream fos = null;
			try {
				bos = new ByteArrayOutputStream();   
				Write(bos);
				// The path is the format string filename filled with args through
				// Utils.StringFormat.
				java.io.File file = new java.io.File(Utils.StringFormat(filename,args) );
				if (true == file.isFile()) {
					file.delete();
				}	
				fos = new FileOutputStream(file);  
				fos.write(bos.toByteArray()); 
			} catch (IOException e) {
				udebug.lm(31,"Error %s",e.getMessage());		
				e.printStackTrace();
			}finally {
				try {
					if (fos != null)
						fos.close();
					if(bos != null)
						bos.close();

				} catch (IOException e) {
					udebug.lm(31,"Error %s",e.getMessage());	
					e.printStackTrace();
				}
			}
			// Runs after the write attempt, whether or not it succeeded.
			update(false);
		}
	}

	/**
	 * Reads the whole file in 1024-byte chunks, then parses it and replaces the current document;
	 * when the path is not a regular file the document is left unchanged.
	 */
	public void Load(String filename,Object... args) {
		FileInputStream fis = null;
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		try {
			java.io.File file = new java.io.File(Utils.StringFormat(filename,args) );
			if (file.isFile()) {
				fis = new FileInputStream(file);
				byte[] buffer = new byte[1024];
				int readsize = 0;
				baos = new ByteArrayOutputStream();    						
				while(true){
					readsize = fis.read(buffer, 0, buffer.length);
					// read returns -1 at end of stream, which ends the copy loop.
					if (-1 == readsize) break;
					baos.write(buffer, 0, readsize);
				}	 
				bais = new ByteArrayInputStream(baos.toByteArray()); 
				xmldoc = Read(bais);	 
			} 
		} catch (IOException e) {
			udebug.lm(31,"Error %s",e.getMessage());		
			e.printStackTrace();
		}finally {
			try {
				if(fis != null) fis.close();
				if(bais != null) bais.close();
			}catch (IOException e) {
				udebug.lm(31,"Error %s",e.getMessage());	
				e.printStackTrace();
			}
		}
	}
	//----------------------------------------------------------------------------------------------
	//Storage *********************
	public void SaveStorage(String filename,Object... args){
		// Writes the storage subtree to a .tmp file first, and the target is overwritten only if
		// that file exists. Example: filename "/data/%s.xml" with args "conf" writes
		// "/data/conf.xml.tmp" and then copies it to "/data/conf.xml".
		SaveNode("/system/storage",filename+".tmp",args);
		// The target paths use the same format with args as SaveNode.
		java.io.File of = new java.io.File(Utils.StringFormat(filename,args));  
		java.io.File nf = new java.io.File(Utils.StringFormat(filename+".tmp",args)); 
		if (true == nf.isFile()) {
			Utils.Copy(nf,of);	
		}
		// Runs even when no .tmp file was produced and nothing was copied.
		storage_update(false);
	}
	public void LoadStorage(String filename,Object... args) {
		udebug.InFnc();
		LoadNode("/system/storage",filename,args);
		// checkStorage works on dn.storage, so nothing is pruned unless Create has run.
		checkStorage();
	}

	//----------------------------------------------------------------------------------------------
	//GetString/SetString
	public String GetValue(String format,Object... args) {
		// The path is resolved relative to the root element. A missing node returns "", so a
		// missing value and an empty value look the same to callers.
		Element elvalue = (Element)Get(xmldoc.getDocumentElement(),format,args); 
		return elvalue != null? GetCDATA(elvalue) : "";
	}

	/**
	 * Writes only to nodes that already exist; a missing path is silently ignored and nothing is
	 * created.
	 */
	public void SetValue(String svalue,String format,Object... args) {
		Element elvalue = ((Element)Get(xmldoc.getDocumentElement(),format,args)); 
		if (elvalue != null) {
			SetCDATA(elvalue,svalue);
		}
	}
	//----------------------------------------------------------------------------------------------
	//Hotkey
	public Element Hotkey() {
		return dn.hotkey;
	}
	//----------------------------------------------------------------------------------------------
	//Command
	public Boolean AddCommandText(String stxt) {
		Boolean b = false;
		if (stxt != null && stxt.length() > 0) { 
			Element newel = parseBytes(stxt.getBytes()); 
			if (newel != null) {
				dn.commands.appendChild(newel);
				b = true;
			}
		}
		return b;
	}

	/**
	 * Queues the result of Clone rather than the caller's element. A what attribute is added only
	 * when absent, so an explicit value is kept; for example request="true" with no what gets
	 * WHAT_REQUEST.
	 */
	public Boolean AddCommand(Element command) {
		Boolean b = false;
		if (command != null) {

			Element cmd = (Element)Clone(command);
			// The request flag is read from the element passed in, and "true".equals also handles
			// a null result.
			String request = GetString(command,"./@request");  
			if (!Has(cmd,"./@what")) {
				// requests get their own message code, plain commands the default one
				if ("true".equals(request))  {
					cmd.setAttribute("what",Integer.toString(uBridge.WHAT_REQUEST));
				}else{
					cmd.setAttribute("what",Integer.toString(uBridge.WHAT_COMMAND));
				}
			}
			dn.commands.appendChild(cmd);
			b = true;
		}

		return b;
	}

	public Boolean IsReadyCommand() {
		// True while at least one queued command remains.
		return dn.commands.hasChildNodes();
	}

	/**
	 * Wraps the first child, which is the oldest because commands are appended at the end, and
	 * then removes it from the queue, so each command is returned once. Returns null when the
	 * queue is empty.
	 */
	public uXmlCommand GetCommand() {
		uXmlCommand cmd = null;
		if (dn.commands.hasChildNodes()) {
			Element elcmd = (Element)dn.commands.getFirstChild(); 
			cmd = new uXmlCommand(elcmd);
			if (true == dn.commands.hasChildNodes()) {
				if(elcmd != null)
					dn.commands.removeChild(elcmd);
			}
		}  
		return cmd;
	}
}
