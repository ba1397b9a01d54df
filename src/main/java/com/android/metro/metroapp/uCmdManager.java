/*
 * Runs named XML commands against one shared uXmlDoc tree: each public handler takes a target and
 * a uXmlCommand, returns false unless cmd() matches its own name, and then reads or edits parts of
 * the tree such as /system/actions, /system/hotkey, /system/info/media and the view groups.
 * Follow-up work is handed on by stamping elements with from, uptime and what and passing them to
 * AddCommand, while answers to requests go back through the uBridgeGroup. action() replays stored
 * action blocks or a run.xml found on a mounted path, filling $USB_PATH$ in both cases. The hotkey
 * handlers edit key entries and then push the whole key table to the Launcher bridge. The document
 * and bridge group come from a constructor or the setters, and handlers that test for them return
 * false while they are null.
 */
package com.android.metro.metroapp;

import android.os.SystemProperties;

import com.android.metro.bridge.JSON;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uHttp;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.tools.uJavaScriptExec;
import com.android.metro.tools.uXmlDoc;
import com.android.metro.tools.uXmlDownloads;
import com.android.metro.tools.uXmlTasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class uCmdManager {
	
	public static final int FLAG_RECEIVER_REGISTERED_ONLY_BEFORE_BOOT = 268435456;
	
	/**
	 * Used to answer requests and to reach the Launcher bridge; null after the first two
	 * constructors until SetBridgeGroup is called.
	 */
	private uBridgeGroup mBridgeGroup = null;
	/**
	 * Created only by the constructors that take a document, so after the no-argument constructor
	 * download() returns false even if SetXmlDoc is called later.
	 */
	private uXmlDownloads mdownloads = null;
	/**
	 * Built like mdownloads from the constructor's document; task() returns false while it is
	 * null.
	 */
	private uXmlTasks mtasks = null;
	/**
	 * The one tree that every handler reads and changes; most handlers return false while it is
	 * null.
	 */
	private uXmlDoc mxmldoc = null;
	private uDebug udebug = new uDebug(32, "[ComdManager]");

	/**
	 * Leaves the document, bridge group, downloads and tasks all null, so most handlers return
	 * false until the setters are used.
	 */
	public uCmdManager() {
	}
	
	public uCmdManager(uXmlDoc doc) {
		mxmldoc = doc;
		mdownloads = new uXmlDownloads(mxmldoc);
		mtasks = new uXmlTasks(mxmldoc);
	}
	
	public uCmdManager(uXmlDoc doc, uBridgeGroup mbg) {
		mxmldoc = doc;
		mBridgeGroup = mbg;
		mdownloads = new uXmlDownloads(mxmldoc);
		mtasks = new uXmlTasks(mxmldoc);
	}
	
	/**
	 * Returns false when exactly one side is null and otherwise compares with equals; every call
	 * in this class passes a string literal as the second argument.
	 */
	private Boolean CHK(String stxt1, String stxt2) {
		if (null == stxt1 && null != stxt2) {
			return false;
		}
		
		if (null != stxt1 && null == stxt2) {
			return false;
		}
		
		if (true == stxt1.equals(stxt2)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true once commands have been queued, either from run.xml on a newly mounted path or
	 * from one or more stored actions whose name matches. When run.xml is found, the stored
	 * actions are not consulted at all.
	 */
	public Boolean action(String target, uXmlCommand cmd) {
		boolean bcommand = false;
		
		if (null == cmd) {
			return false;
		}
		
		if (!("action".equals(cmd.cmd()))) {
			return false;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		String name = cmd.GetNodeValue("name");
		if (null == name || name.length() <= 0) {
			return false;
		}
		
		// For the two media intents this value is the mount path and is used by the substring
		// calls below; for other names it is only passed on to fill $USB_PATH$.
		String value = cmd.GetNodeValue("value");
		
		Element actions = (Element) mxmldoc.Get("/system/actions");
		Element action;
		Element fileCmd;
		boolean hasRunXmlFile = false;
		if ( (true == "android.intent.action.MEDIA_MOUNTED".equals(name)) ) {
			// The last path segment names the device node, e.g. value "/mnt/usb1" gives
			// lastIndexOf 4 and devName "usb1"; a value with no slash is taken whole because
			// lastIndexOf returns -1.
			String devName = value.substring(value.lastIndexOf("/")+1, value.length());
			udebug.lm(33, "actionValue : [%s], devName : [%s]", value, devName);
			Element mediaNode = (Element) mxmldoc.Get("/system/info/media");
			// The mount path is recorded only when /system/info/media already exists; the
			// per-device child is created on demand and its CDATA is set to the full path.
			if (mediaNode != null)
			{
				Element mediaDevNode = (Element) mxmldoc.Get(Utils.StringFormat("/system/info/media/%s",devName));
				if (mediaDevNode == null)
					mediaDevNode = (Element) mxmldoc.Set(Utils.StringFormat("/system/info/media/%s",devName));
				mxmldoc.SetCDATA(mediaDevNode, value);
				mxmldoc.update(true);								
			}
			// A run.xml at the root of the mounted path switches the handling to the file-driven
			// branch below instead of the action table.
			hasRunXmlFile  = Utils.FileExist(value+"/run.xml");
		} else if(true == "android.intent.action.MEDIA_UNMOUNTED".equals(name)) {
			String devName = value.substring(value.lastIndexOf("/")+1, value.length());
			udebug.lm(33, "actionValue : [%s], devName : [%s]", value, devName);
			Element mediaNode = (Element) mxmldoc.Get(Utils.StringFormat("/system/info/media/%s",devName));
			if (mediaNode != null)
			{
				// The device node is dropped on unmount; hasRunXmlFile stays false, so the stored
				// actions for this intent still run afterwards.
				mediaNode.getParentNode().removeChild(mediaNode);
				mxmldoc.update(true);
			}
		}
		
		if( true == hasRunXmlFile) {
			// 특정디렉토리의 run.xml파일을 읽어들인 뒤 command them을 실행합니다. 
			uXmlCommand mxc = new uXmlCommand(new File(value, "/run.xml"));
			udebug.lm(33, "run.xml : %s", mxc.GetXml());
			NodeList fileCmds = mxc.GetChildren();
					
			if (null != fileCmds) {
				// Each element child of run.xml is one command; text and comment nodes between
				// them are skipped by the type check.
				for ( int i = 0 ; i < fileCmds.getLength() ; i++) {
					Node n = fileCmds.item(i);
					
					if( Node.ELEMENT_NODE != n.getNodeType() ) {
						continue;
					}
					
					fileCmd = (Element) n;
					if (null != fileCmd) {
						// from and to default to Manager only when the file leaves them out,
						// unlike actionCommand, which always overwrites from.
						if (false == fileCmd.hasAttribute("from")) {
							fileCmd.setAttribute("from","Manager");
						}
						if (false == fileCmd.hasAttribute("to")) {
							fileCmd.setAttribute("to","Manager");
						}
						
						// The int cast keeps only the low 32 bits of the millisecond clock, so the
						// stored uptime can be negative.
						fileCmd.setAttribute("uptime",Integer.toString((int) System.currentTimeMillis()));
						// Only request="true" marks the command as a request that expects an
						// answer; any other value or no attribute gives WHAT_COMMAND.
						if ((true == fileCmd.hasAttribute("request")) && (fileCmd.getAttribute("request").equals("true"))) {
							fileCmd.setAttribute("what", Integer.toString(uBridge.WHAT_REQUEST));
						}
						else
						{
							fileCmd.setAttribute("what", Integer.toString(uBridge.WHAT_COMMAND));
						}
						
						 // The placeholder is swapped for the mount path, e.g.
						 // "$USB_PATH$/app.apk" with value "/mnt/usb1" becomes
						 // "/mnt/usb1/app.apk".
						 fillData(fileCmd.getElementsByTagName("dest"),value, "$USB_PATH$");
						 fillData(fileCmd.getElementsByTagName("src"),value, "$USB_PATH$");
						 fillData(fileCmd.getElementsByTagName("value"),value, "$USB_PATH$");
						 fillData(fileCmd.getElementsByTagName("url"),value, "$USB_PATH$");
						 
						 udebug.lm("fileCmd = %s", mxmldoc.ToString(fileCmd));
						mxmldoc.AddCommand(fileCmd);
					}
				}
			}
			
			// The method reports true after this branch even when run.xml holds no command
			// elements.
			mxc.release();
			bcommand = true;
			return bcommand;
		}
	
		if (null != actions) {
			// Actions and their children are stepped by sibling and cast to Element, which is why
			// set_action strips whitespace text from new actions before storing them.
			action = (Element) actions.getFirstChild();
			
			// stops at the first action without children
			while (null != action && true == action.hasChildNodes()) {
				// The break below leaves only this inner loop; the outer loop goes on to later
				// actions, so every stored action with the same name, up to the first empty one,
				// fires.
				Element e = (Element) action.getFirstChild();
				
				while (null != e) {
					if ((true == "name".equals(e.getNodeName())) &&
							(true == name.equals(e.getTextContent()))) {
						
						// The action's cmd child holds the commands to replay, and the intent
						// value fills $USB_PATH$ inside them.
						Element xcmd = (Element) mxmldoc.Get(action,"cmd");
						actionCommand(xcmd, value);
						bcommand = true;
						break;
					}
					
					e = (Element) e.getNextSibling();
				}
				
				action = (Element) action.getNextSibling();
			}
		}
		
		return bcommand;
	}
	
	/**
	 * Replaces the placeholder only in leaf elements, those with no element children, so an
	 * element holding nested elements keeps its text as is; update(true) is called once if
	 * anything changed.
	 */
	private void fillData(NodeList valueList, String addData,String replacement)
	{		
		if (valueList == null || addData == null || replacement == null|| mxmldoc == null)
			return;
		
		boolean updated = false;
		
		for (int i = 0; i < valueList.getLength(); i++)
		{
			Element e = (Element) valueList.item(i);
			if( e != null)
			{
				String v = e.getTextContent();
				
				if (v!= null && 0 == e.getElementsByTagName("*").getLength())
				{
					e.setTextContent(v.replace( replacement, addData));
					updated = true;
				}
			}
		}
		
		if (true == updated)
			mxmldoc.update(true);
	}
	/**
	 * Queues each top-level child of the cmd element in order, after $USB_PATH$ filling, with from
	 * forced to Manager and what set from the request attribute.
	 */
	private void actionCommand(Element cmds, String data) {
	
		if ( (null == cmds) || (null == mxmldoc)) {
			return;
		}

		Element cmdNode;
		// The placeholder fill and attribute stamping below act on the node returned by Clone
		// rather than on the stored cmd element.
		cmds  = (Element) mxmldoc.Clone(cmds);
		fillData(cmds.getElementsByTagName("dest"),data, "$USB_PATH$");
		fillData(cmds.getElementsByTagName("src"),data, "$USB_PATH$");
		fillData(cmds.getElementsByTagName("value"),data, "$USB_PATH$");
		fillData(cmds.getElementsByTagName("url"),data, "$USB_PATH$");
		udebug.cmd("cmds = %s", mxmldoc.ToString(cmds));
		// Children are walked by getNextSibling and cast to Element, so the stored cmd block must
		// contain only elements.
		cmdNode = (Element) cmds.getFirstChild();
		udebug.cmd("cmdNode = %s", cmdNode);
		while (null != cmdNode) {
			cmdNode.setAttribute("from","Manager");
			cmdNode.setAttribute("uptime",Integer.toString((int) System.currentTimeMillis()));
			if ((true == cmdNode.hasAttribute("request")) && (cmdNode.getAttribute("request").equals("true"))) {
				cmdNode.setAttribute("what", Integer.toString(uBridge.WHAT_REQUEST));
			}
			else
			{
				cmdNode.setAttribute("what", Integer.toString(uBridge.WHAT_COMMAND));
			}
			udebug.cmd("cmdNode = %s", mxmldoc.ToString(cmdNode));
			mxmldoc.AddCommand(cmdNode);
			cmdNode = (Element) cmdNode.getNextSibling();
			udebug.cmd("cmdNode = %s", cmdNode);
		}
	}

	/**
	 * Removes a stored action whose leading name element matches action/name and then appends the
	 * command's first child as the new action; it returns true even when nothing matched or no cmd
	 * was given.
	 */
	public Boolean setAction(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return false;
		}
		
		if (!("set_action".equals(cmd.cmd()))) {
			return false;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		String name = cmd.GetNodeValue("action/name");
		if (null == name || name.length() <= 0) {
			return false;
		}
		
		Element actions = (Element) mxmldoc.Get("/system/actions");
		if (null == actions) {
			return bcommand;
		}
		
		Element action = (Element) actions.getFirstChild();
		
		while (null != action && true == action.hasChildNodes()) {
			Element e = (Element) action.getFirstChild();
			
			// Only the run of name elements at the start of an action is checked; the inner loop
			// stops at the first child that is not a name.
			while (null != e && true == "name".equals(e.getNodeName())) {
				String n = e.getTextContent();
				
				if (true == name.equals(n)) {
					// 우선 지금 엘리먼트를 삭제하고
					// 대체버전의 엘리먼트를 추가한다. 
					action.getParentNode().removeChild(action);
					mxmldoc.update(true);
				}
				
				e = (Element) e.getNextSibling();
			}
			
			action = (Element) action.getNextSibling();
		}
		
		// The new action is stored only when the command carries an action/cmd; without one the
		// call just deletes the matching action.
		Element cmds = cmd.GetElement("action/cmd");
		if (null != cmds) {
			Element newNode = cmd.GetFirstChild();
			
			if (null != newNode) {
				// white space between the elements of an action written over lines is left out, as
				// the action loops step from one element to its next sibling
				NodeList blanks = mxmldoc.Gets(newNode, "descendant-or-self::*[*]/text()[normalize-space()='']");
				// The XPath selects only whitespace-only text nodes whose parent has element
				// children, so e.g. the line break and tabs between name and cmd go while leaf
				// text such as the content of name stays.
				for (int i = 0; null != blanks && i < blanks.getLength(); i++)
					blanks.item(i).getParentNode().removeChild(blanks.item(i));
				mxmldoc.AppendChild(actions, newNode);
			}
		}
		
		bcommand = true;
		return bcommand;
	}
	
	/**
	 * Deletes the action that owns the first name element equal to the given name and returns
	 * true; it returns false when nothing matches.
	 */
	public Boolean resetAction(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
			if (null == cmd) {
				return false;
			}
			
			String instr = cmd.cmd();
			if (false == "reset_action".equals(instr) ) {
				return false;
			}
			
			if (null == mxmldoc) {
				return false;
			}
			
			String name = cmd.GetNodeValue("name");
			if (null == name || name.length() <= 0) {
				return false;
			}
			
			udebug.lm(33,"reset_action target name [%s]", name);
			
			Element actions = (Element) mxmldoc.Get("/system/actions");
			if (null != actions) {
				// getElementsByTagName searches every descendant in document order, not just the
				// first child of each action, and the parent of the first match is the element
				// that is removed.
				NodeList elenames = actions.getElementsByTagName("name");
				for (int i=0;i<elenames.getLength();i++) {
					Element names = (Element) elenames.item(i);
					
					if (null == names) {
						continue;
					}
					
					String n = names.getTextContent();
					
					if (true == name.equals(n)) {
						Element paction = (Element) names.getParentNode();
						if (null != paction) {
							paction.getParentNode().removeChild(paction);
							mxmldoc.update(true);
							bcommand = true;
							return true;
						}
					}
				}

			}

		return bcommand;
	}
	
	/**
	 * Queues the download and returns true whatever its outcome; with request="true" the caller's
	 * thread is held in a 500 ms polling loop until IsDownloadDone reports the key done, with no
	 * time limit.
	 */
	public Boolean download(String target, uXmlCommand cmd) {
		boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (!("download".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mdownloads) {
			return bcommand;
		}
		
		bcommand = false;
		String request = cmd.GetAtt("request");
		long key = mdownloads.AddDownload(cmd);
		bcommand = true;
		
		if (true == "true".equals(request)) {
			while (false == mdownloads.IsDownloadDone(key)) {
				udebug.lm("Utils.Sleep(500)");
				 Utils.Sleep(500);
			}
		}
		
		return bcommand;
	}
	
	public Boolean file_copy(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (!("file_copy".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		bcommand = false;
		String src = cmd.GetNodeValue("src");
		String dest = cmd.GetNodeValue("dest");
		
		// When src or dest is not a direct child, one level deeper is tried, e.g. value/src or
		// data/dest.
		if (src.length() <= 0) 
			src = cmd.GetNodeValue("*/src");
		if (dest.length() <= 0) 
			dest = cmd.GetNodeValue("*/dest");
		
		udebug.cmd("[%s] -> [%s]", src, dest);
		
		// Returns false without touching anything when the source path does not exist.
		if (true == Utils.FileExist(src)) {
			File fsrc = new File(src);
			File fdest = new File(dest);
			
			Utils.Copy(fsrc, fdest);
			bcommand = true;
		}
		
		return bcommand;
	}
	
	/**
	 * Reads only a direct src child, unlike file_copy, and returns true only when that path
	 * existed and Utils.Del was called on it.
	 */
	public Boolean file_remove(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (!("file_remove".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		bcommand = false;
		String src = cmd.GetNodeValue("src");
		if (true == Utils.FileExist(src)) {
			File fsrc = new File(src);
			Utils.Del(fsrc);
			bcommand = true;
		}
		
		return bcommand;
	}
	
	/**
	 * Looks up one element by the path attribute, or by value/path when the attribute is empty,
	 * and answers with its serialized XML; every failure after the document and bridge checks
	 * answers "fail".
	 */
	public Boolean get(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (!("get".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		if (null == mBridgeGroup) {
			return false;
		}
		
		bcommand = false;
		
		if (true == "get".equals(cmd.cmd())) {
			String path = cmd.GetAtt("path");
		
			if ((null == path) || (path.length() <= 0)) {
				path = cmd.GetNodeValue("value/path");
			}
			udebug.lm("path = %s", path);
			if ( (null != path) && (path.length() > 0) ) {
				Element el = (Element) mxmldoc.Get(path);
				if (null != el) {
					String nodevalue = mxmldoc.ToString(el);
					
					udebug.cmd("nodevalue = %s", nodevalue);
					mBridgeGroup.ResponseData(cmd, nodevalue);
					bcommand = true;
				}
				
				if (false == bcommand) {
					udebug.lm(31, "FAIL Get %s", path);
				}
			}
		}
		
		if (false == bcommand) {
			mBridgeGroup.ResponseData(cmd, "%s","fail");
		}
		
		return bcommand;
	}
	
	/**
	 * With both value/query and value/type set, the query runs from the root and its result form
	 * follows the type, matched without regard to case; otherwise it falls back to the same path
	 * lookup as get. An unknown type leaves result null, so the answer is "fail".
	 */
	public Boolean get2(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (!("get2".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		if (null == mBridgeGroup) {
			return false;
		}
		
		bcommand = false;
		String query = cmd.GetNodeValue("value/query");
		String type = cmd.GetNodeValue("value/type");
		String path = null;
		if ((null != query) && (null != type) && (query.length()>0) && (type.length()>0)) {
			String result = null;
			if (true == "String".equalsIgnoreCase(type)) {
				result = mxmldoc.GetString(mxmldoc.root(), query);
			} 
			else if (true == "Node".equalsIgnoreCase(type)) {
				Node queryResult = mxmldoc.Get(mxmldoc.root() ,query);
				if (null != queryResult) {
					result = mxmldoc.ToString((Element) queryResult);
				}
			}
			else if (true == "NodeList".equalsIgnoreCase(type)) {
				NodeList queryResult = mxmldoc.Gets(mxmldoc.root() ,query);
				if (null != queryResult) {
					// A NodeList result is returned as one string by appending each element under
					// a new result root, e.g. two matches give a result element holding both.
					uXmlDoc mxd = new uXmlDoc();
					Element resultElement = mxd.CreateRoot("result");
					if (null != resultElement) {
						int cnt = queryResult.getLength();
						for (int i = 0; i < cnt; i++)
						{
							Element e = (Element) queryResult.item(i);
							if (null != e) {
								mxd.AppendChild(resultElement, e);
							}
						}
						result = mxmldoc.ToString(resultElement);
					}
				}
			}
			
			if (null != result) {
				bcommand = true;
				mBridgeGroup.ResponseData(cmd, result);
			}
			else {
				udebug.lm(33, "obj is null");
			}
		}
		else {
			path = cmd.GetAtt("path");
		
			if ((null == path) || (path.length() <= 0)) {
				path = cmd.GetNodeValue("value/path");
			}
			udebug.lm("path = %s", path);
			if ( (null != path) && (path.length() > 0) ) {
				Element el = (Element) mxmldoc.Get(path);
				if (null != el) {
					String nodevalue = mxmldoc.ToString(el);
					
					mBridgeGroup.ResponseData(cmd, nodevalue);
					bcommand = true;
				}
			}
		}
		
		if (false == bcommand) {
			// In the query form path is still null here, so the log shows a null path.
			udebug.lm(31, "FAIL Get %s", path);
			mBridgeGroup.ResponseData(cmd, "%s","fail");
		}
		
		return bcommand;
	}
	
	/**
	 * Resolves one operand for iF from the kind named by type: node reads a path's text, att reads
	 * attribute options[0] of that path, http fetches the URL body, cat reads a file, exist gives
	 * "true" or "false", and text uses the value itself. An unknown type or empty input yields "".
	 */
	private String getvalue(String type, String svalue,String...options) {
		String sresult = "";
		
		if (null == type || true == type.length() <= 0) {
			return sresult;
		}
		
		if (null == svalue || true == svalue.length() <= 0) {
			return sresult;
		}
		
		if (null == mxmldoc) {
			return sresult;
		}
		
		// Every kind sees svalue only after uDEF.Macro has processed it.
		String sresult1 = uDEF.Macro(svalue);
		
		if (true == CHK(type,"node")) {
			sresult = (null == mxmldoc ? "" : mxmldoc.GetString(sresult1));
		}
		else if (true == CHK(type,"att")) {
			if ((null != mxmldoc) && (null != options) && (options.length > 0)) {
				// The attribute is reached by appending it to the path, e.g.
				// "/system/hotkey/key[@name='x']" with option "disable" queries
				// "/system/hotkey/key[@name='x']/@disable".
				sresult = mxmldoc.GetString("%s/@%s", sresult1, options[0]);
			}
		}
		else if (true == CHK(type,"http")) {
			uHttp http = new uHttp(sresult1);
			sresult = http.GetString().trim();
			sresult = ( (null == sresult) ? "" : sresult );
		}
		else if (true == CHK(type,"cat")) {
			sresult = Utils.Cat(sresult1);
			sresult = ( (null == sresult) ? "" : sresult.trim() );
		}
		else if (true == CHK(type,"exist")) {
			sresult = Utils.FileExist(sresult1).toString();
		}
		else if (true == CHK(type,"text")) {
			sresult = sresult1.trim();
		}
		
		return sresult;
	}
	
	/**
	 * Codes accepted by hdmi_resolution and written unchanged to persist.sys.hdmi_resolution; any
	 * other integer is rejected and the property is left alone.
	 */
	public static final String HDMI_RESOLUTION = "hdmi_resolution";
	public static final int HDMI_RESOLUTION_AUTO_DETECT = 125;
	public static final int HDMI_RESOLUTION_1920_1080P = 0;
	public static final int	HDMI_RESOLUTION_1920_1080I = 1;
	public static final int	HDMI_RESOLUTION_1280_720P = 2;
	public static final int	HDMI_RESOLUTION_720_480P = 3;
	public static final int	HDMI_RESOLUTION_640_480P = 4;
	
	/**
	 * Answers with the raw property text, or "-1" when the property is unset; without a bridge
	 * group nothing is sent and false is returned.
	 */
	public boolean get_hdmi_resolution(String target, uXmlCommand cmd) {
		boolean bcommand = false;
		String strScreenMode;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if ( false == ("get_hdmi_resolution".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		bcommand = false;
		strScreenMode = SystemProperties.get("persist.sys.hdmi_resolution", "-1");
		if (null != mBridgeGroup) {
			bcommand = true;
			mBridgeGroup.ResponseData(cmd, "%s", strScreenMode);
		}
		
		return bcommand;
	}
        
	/**
	 * The property is written only for a known code, and the answer "true" or "false" is sent only
	 * when request="true". E.g. "2" logs 1280x720p and stores "2", while "7" or "abc" stores
	 * nothing and gives false.
	 */
	public boolean hdmi_resolution(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		String request;		
		String strValue;

		if (null == cmd) {
			return bcommand;
		}
		
		if (false == "hdmi_resolution".equals(cmd.cmd())) {
			return bcommand;
		}
		
		
		bcommand = false;
		request = cmd.GetAtt("request");

		strValue = cmd.GetNodeValue("value");

		
		if( (null != strValue) && (strValue.length() > 0) ){
			try{
				switch(Integer.valueOf(strValue))
				{
					case HDMI_RESOLUTION_1920_1080P:
						bcommand = true;
			            udebug.lm(33, "HDMI Resolution set: 1920x1080p");
						break;
					case HDMI_RESOLUTION_1920_1080I:
			            udebug.lm(33, "HDMI Resolution set: 1920x1080i");
						bcommand = true;
						break;
					case HDMI_RESOLUTION_1280_720P:
			            udebug.lm(33, "HDMI Resolution set: 1280x720p");
						bcommand = true;
						break;
					case HDMI_RESOLUTION_720_480P:
			            udebug.lm(33, "HDMI Resolution set: 720x480p");
						bcommand = true;
						break;
					case HDMI_RESOLUTION_640_480P:
			            udebug.lm(33, "HDMI Resolution set: 640x480p");
						bcommand = true;
						break;
					case HDMI_RESOLUTION_AUTO_DETECT:
			            udebug.lm(33, "HDMI Resolution set: Auto Detect");
						bcommand = true;
						break;
					default:
			            udebug.lm(31, "HDMI Resolution set: Unknown");
						break;
				}
			}catch(NumberFormatException err)
			{
				err.printStackTrace();
			}
			
		}
		
		if (true == bcommand) {
			// The raw string is stored, not the parsed number, so "02" is accepted as code 2 and
			// written as "02".
			SystemProperties.set("persist.sys.hdmi_resolution", strValue);
		}
		
		if ( (null != mBridgeGroup) && ("true".equals(request)) ) {
			mBridgeGroup.ResponseData(cmd, "%s", bcommand.toString());
		}
		
		return bcommand;
	}
	
	/**
	 * Each key child with a name either deletes the stored key, when it has no children, or adds
	 * or overwrites it with the new content. Other elements and keys without a name are logged and
	 * skipped, and if any key was handled the Launcher table is sent once at the end.
	 */
	public Boolean hotkey(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (false == ("hotkey".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		String name = "";
		NodeList keylist = cmd.GetChildren();
		if (null != keylist && keylist.getLength() > 0) {
			for (int i = 0; i < keylist.getLength(); i++) {
				Node n = keylist.item(i);
				
				if( Node.ELEMENT_NODE != n.getNodeType() ) {
					continue;
				}
				
				Element keynew = (Element) n;
				if (null != keynew && null != keynew.getNodeName()) {
					
					if (false == keynew.getNodeName().equals("key") ) {
						udebug.lm(31, "Error Node %s",keynew.getNodeName());
						continue;
					}
					
					name = keynew.getAttribute("name");
					if (null != name && name.length() > 0)
					{
						// The stored key is looked up by its name attribute under the hotkey node;
						// null means no entry of that name yet.
						Element keynode = (Element) mxmldoc.Get(mxmldoc.Hotkey(), "./key[@name='%s']",name);
														
						if (false == keynew.hasChildNodes()) {
							// keyevent 를 지워야 할 경우.
							udebug.lm(33, "remove key = %s keynode = %s",name,keynode);
							if (null != keynode) {
								udebug.lm(33, "keynode.getParentNode().removeChild(keynode)");
								keynode.getParentNode().removeChild(keynode);
								mxmldoc.update(true);
							}
						}
						else {
							// keyevent 를 추가해야 할 경우.
							// keyevent 의 cmd 키가 지정 된 경우.
							udebug.lm(33, "add key = %s",name);
							if (null == keynode) {
								// 키에러먼트 자체가 기존에 없다면 기존에 정의된 것이 없으므로 추가한다.
								Element keyadd = (Element) mxmldoc.Add(mxmldoc.Hotkey(), "key", "name", name);
								mxmldoc.Copy(keynew, keyadd);
							}
							else {
								// 키에러먼트가 이미 존재한다면 기존에 정의된 것을 덮어씌운다.
								mxmldoc.Copy(keynew, keynode);
							}
						}
						bcommand = true;
					} else {
						udebug.lm(31, "Error Node attribute name");
						continue;
					}
				} else {
					udebug.lm(31, "Error Node");
					continue;
				}
			}
		}
		
		if (true ==  bcommand) {
			hotkey_table_sync();
		}
		
		// name holds only the last name read, so this log names the last key seen, not every key
		// that failed.
		if (false == bcommand) {
			udebug.lm(31, "FAIL Hotkey %s",name);
		}
		return bcommand;
	}
	
	/**
	 * Any disable value other than "true" is stored as "false", and the Launcher table is sent
	 * again after the change.
	 */
	public Boolean hotkey_disable(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (false == ("hotkey_disable".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		bcommand = false;
		String name = cmd.GetNodeValue("value/name");
		String disable = cmd.GetNodeValue("value/disable");
		
		if (null == name || name.length() <= 0) {
			return bcommand;
		}
		
		if (false == "true".equals(disable)) {
			disable = "false";
		}
		
		mxmldoc.Set(Utils.StringFormat("/system/hotkey/key[@name='%s']", name), "disable", disable);
		hotkey_table_sync();
		bcommand = true;
		
		return bcommand;
	}
	
	/**
	 * Finds the stored key matching name, code and action, skips it while disable is "true", and
	 * otherwise marks it disabled and queues its commands. Returns true only when at least one
	 * command was queued.
	 */
	public Boolean hotkey_event(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (false == ("hotkey_event".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		bcommand = false;
		
		String name = cmd.GetNodeValue("name");
		String code = cmd.GetNodeValue("keycode");
		String action = cmd.GetNodeValue("action");
		
		Element keynode = (Element) mxmldoc.Get(mxmldoc.Hotkey(), "./key[@name='%s' and @code='%s' and @action='%s']",name,code,action);
		
		if (null != keynode) {
			udebug.lm(33, "Find Key = %s",name);
			
			if (true == keynode.hasChildNodes())
			{
				if (true == keynode.hasAttribute("disable")) {
					String disable = keynode.getAttribute("disable");
					
					if (true == "true".equals(disable)) {
						udebug.lm(36, "SKIP HOT KEY EVENT disable");
						return bcommand;
					}
				}
								
				// The key stays disabled until the set command queued below, after the key's own
				// commands, is processed, so a repeat event arriving meanwhile hits the skip
				// above.
				keynode.setAttribute("disable","true");
				
				NodeList keylist = keynode.getChildNodes();
				Element cmdnode;
				// Commands are taken by their index attribute from 0 up to the child node count,
				// not in document order; e.g. two commands with indexes 0 and 1 plus three
				// whitespace nodes give five lookups, and indexes 2 to 4 find nothing and are
				// skipped.
				for (int i = 0; i < keylist.getLength(); i++) {
					cmdnode = (Element) mxmldoc.Get(keynode, "./*[@index='%d']", i);
					if (null == cmdnode) {
						udebug.lm(31, "cmd = null");
						continue;
					}
					cmdnode = (Element) mxmldoc.Clone(cmdnode);
					cmdnode.setAttribute("from","Manager");
					cmdnode.setAttribute("uptime",Integer.toString((int) System.currentTimeMillis()));
					if ((true == cmdnode.hasAttribute("request")) && (cmdnode.getAttribute("request").equals("true"))) {
						cmdnode.setAttribute("what", Integer.toString(uBridge.WHAT_REQUEST));
					}
					else
					{
						cmdnode.setAttribute("what", Integer.toString(uBridge.WHAT_COMMAND));
					}
					udebug.lm("cmdnode = %s",mxmldoc.ToString(cmdnode));
					mxmldoc.AddCommand(cmdnode);
					bcommand = true;
				}
				/* ------------------------------------------------------------------------------------
				 * set disable --> false 를 예약한다.
				 * ------------------------------------------------------------------------------------
				 */
				uXmlCommand cmd_working_done = new uXmlCommand();
				cmd_working_done.New("set");
				cmd_working_done.SetAtt("from","Manager");
				cmd_working_done.SetAtt("to","system");
				cmd_working_done.SetAtt("request","true");
				cmd_working_done.Set("value/path",Utils.StringFormat("/system/hotkey/key[@name='%s']/@disable", name));
				cmd_working_done.Set("value/node","false");
				// 생성된 Command 를 Working 에 넣어줍니다. 
				cmdnode = cmd_working_done.root();
				udebug.lm("cmdnode = %s",mxmldoc.ToString(cmdnode));
				mxmldoc.AddCommand(cmdnode);
				cmd_working_done.New("hotkey_table_sync");
				cmd_working_done.SetAtt("from","Manager");
				cmd_working_done.SetAtt("to","Manager");
				cmdnode = cmd_working_done.root();
				udebug.lm("cmdnode = %s",mxmldoc.ToString(cmdnode));
				mxmldoc.AddCommand(cmdnode);
				
				cmd_working_done.release();
				
			} // if (true == keynode.hasChildNodes())
		} // if (null != keynode)
		
		return bcommand;
	}
	
	/**
	 * The queued form of the sync used by hotkey_event; it returns true once the table has been
	 * sent.
	 */
	public Boolean hotkey_table_sync(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (false == ("hotkey_table_sync".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		bcommand = false;
		
		hotkey_table_sync();
		bcommand = true;
		return bcommand;
	}
	
	// Key Event 의 테이블을 Launcher 에 보내준다. 
	private void hotkey_table_sync() {
			
		if (true == ( mxmldoc.Hotkey() != null && true == mxmldoc.Hotkey().hasChildNodes())) {
			JSON jcmd = new JSON();
			String data = null;
			jcmd.put("hotkey_table.to","Launcher");
			jcmd.put("hotkey_table.result","true");
			
			NodeList keylist = mxmldoc.Hotkey().getChildNodes();
			for (int i = 0; i < keylist.getLength(); i++) {
				Element keynode = (Element) keylist.item(i);
				if (null != keynode) {
					String name = keynode.getAttribute("name");
					String code = keynode.getAttribute("code");
					String action = keynode.getAttribute("action");
					String disable = keynode.getAttribute("disable");
					
					if (null != name) {
						// Missing or empty code and action become "0" before parseInt, and any
						// disable other than "true" is sent as "false".
						code = ( (null == code || code.length() <= 0) ? "0" : code );
						action = ( (null == action || action.length() <= 0) ? "0" : action );
						disable = ( (false == "true".equals(disable)) ? "false" : disable );
						jcmd.put("hotkey_table.value.key[]","code",Integer.parseInt(code),"action",Integer.parseInt(action),"name",name,"disable",disable);
					}
				}
			}
			
			uJavaScriptExec jcommand = new uJavaScriptExec("Manager");
			uXmlCommand cmd_hotkey_table = jcommand.Json2Command(jcmd.toJSONObject());
			
			if (null == cmd_hotkey_table) {
				// If the conversion fails, send an empty hotkey_table.
				uBridge bridge = mBridgeGroup.GetBridge("Launcher");
				if (null != bridge) {
					bridge.CommandSendTo(true, "Launcher","hotkey_table","value","");
				}
			}
			else {
				udebug.cmd("cmd_hotkey_table = %s",cmd_hotkey_table.GetXml());
				uBridge bridge = mBridgeGroup.GetBridge("Launcher");
				if (null != bridge) {
					udebug.lm("data = %s",data);
					bridge.CommandSendTo(cmd_hotkey_table);
				}
			}
		}
		else {
			uBridge bridge = mBridgeGroup.GetBridge("Launcher");
			if (null != bridge) {
				bridge.CommandSendTo(true, "Launcher","hotkey_table","value","");
			}
		}
		
	}
	
	// Compares check/value1 and check/value2 by check@type (eq, ne, gt, lt) and queues check/cmd children when it holds.
	public Boolean iF(String target, uXmlCommand cmd) {
		// The result reports that the check was fully given and evaluated, not whether it held:
		// after the comparison it is set to true either way.
		Boolean bcommand = false;
		
		if (null == mxmldoc) {
			return false;
		}
		
		bcommand = false;
		
		String check_type = cmd.GetNodeAtt("check","type");
		// value 1 과 value 2 를 가져오는 타입을 결정합니다.
		String value1_type = cmd.GetNodeAtt("check/value1","type");
		String value2_type = cmd.GetNodeAtt("check/value2","type");
		String value1 = cmd.GetNodeValue("check/value1/value");	
		String value1_attname = cmd.GetNodeValue("check/value1/name"); // Attribute name is Nullable
		String value2 = cmd.GetNodeValue("check/value2/value");
		String value2_attname = cmd.GetNodeValue("check/value2/name"); // Attribute name is Nullable
		Element elcmd = cmd.GetElement("check/cmd");
		
		if ( (null != check_type) && (check_type.length()>0) ) {
			if ( (null != value1) && (value1.length()>0) ) {
				if ( (null != value1_type) && (value1_type.length()>0) ) {
					String value1_result = getvalue(value1_type,value1,value1_attname);
					// value2 may be absent; getvalue then returns "", so eq compares value1
					// against the empty string.
					String value2_result = getvalue(value2_type,value2,value2_attname);
					
					udebug.cmd("value1_result = [%s]", value1_result);
					udebug.cmd("value2_result = [%s]", value2_result);
					
					if (true == CHK(check_type, "eq")) {
						if (true == value1_result.equals(value2_result)) {
							bcommand = true;
						}
					}
					else if (true == CHK(check_type, "ne")) {
						if (false == value1_result.equals(value2_result)) {
							bcommand = true;
						}
					}
					else if (true == CHK(check_type, "gt")) {
						// gt and lt compare the two results as longs via Utils.parseLong; eq and
						// ne compare them as exact strings. An unknown check type runs no commands
						// but still returns true.
						if ( Utils.parseLong(value1_result) > Utils.parseLong(value2_result)) {
							bcommand = true;
						}
					}
					else if (true == CHK(check_type, "lt")) {
						if ( Utils.parseLong(value1_result) < Utils.parseLong(value2_result)) {
							bcommand = true;
						}
					}

					udebug.cmd("bif = %s", bcommand);
					if (true == bcommand && (null != elcmd) && (true == elcmd.hasChildNodes())) {
						// <cmd>
						// 	<display.stop to="j-media">
						// 		<data><value>ad action main</value></data>
						// 	</display.stop>		   
						// </cmd>
						for(int i = 0; i< elcmd.getChildNodes().getLength(); i++)
						{
							Element xmlcmd = (Element) mxmldoc.Get(elcmd, "./*[@index='%d']", i);
							if (null == xmlcmd) {
								udebug.lm(31, "cmd = null");
								continue;
							}
							
							xmlcmd.setAttribute("uptime", Integer.toString((int) System.currentTimeMillis()));
							
							if ((true == xmlcmd.hasAttribute("request")) && (xmlcmd.getAttribute("request").equals("true"))) {
								xmlcmd.setAttribute("what", Integer.toString(uBridge.WHAT_REQUEST));
							}
							else
							{
								xmlcmd.setAttribute("what", Integer.toString(uBridge.WHAT_COMMAND));
							}
							
							mxmldoc.AddCommand(xmlcmd);
						}
					}
					
					bcommand = true;
				}
				else {
					return bcommand;
				}
			}
			else {
				return bcommand;
			}
		}
		else {
			return bcommand;
		}
		
		return bcommand;
	}
	
	/**
	 * Only the storage target is handled: the value is passed to LoadStorage and true returned,
	 * while any other target is logged and gives false.
	 */
	public Boolean load(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (!("load".equals(cmd.cmd()))) {
			return bcommand;
		}
				
		if (null == mxmldoc) {
			return false;
		}
		
		bcommand = false;
		String value = cmd.GetNodeValue("value");
		
		if (target.equals("storage")) {
			udebug.lm(33, "mxmldoc.LoadStorage(sfile) = %s",value);
			mxmldoc.LoadStorage(value);
			bcommand = true;
		}
		else
		{
			udebug.lm(31, "Error Load %s",cmd.GetXml());
		}
		
		udebug.lm("cmd.Uptime = %d \n", cmd.uptime());
		
		return bcommand;
	}
	
	/**
	 * Removes the element found at the path attribute or value/path, answering "ok" on success and
	 * "fail" otherwise; without a bridge group it returns false and sends nothing.
	 */
	public Boolean reset(String target, uXmlCommand cmd) {
		boolean bcommand = false;
		
		if (null == cmd) {
			return false;
		}
		
		if (!("reset".equals(cmd.cmd()))) {
			return false;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		if (null == mBridgeGroup) {
			return false;
		}
		
		bcommand = false;
		String path = cmd.GetAtt("path");
		
		if ((null == path) || (path.length() <= 0)) {
			path = cmd.GetNodeValue("value/path");
		}
		udebug.lm("path = %s", path);
		if ((null != path) && (path.length() > 0)) {
			Element el = (Element) mxmldoc.Get(path);
			if (null != el) {
				el.getParentNode().removeChild(el);
				mxmldoc.update(true);
				mBridgeGroup.ResponseData(cmd, "%s","ok");
				bcommand = true;
			}
		}
		
		if (false == bcommand) {
			udebug.lm(31, "FAIL Get %s",path);
			mBridgeGroup.ResponseData(cmd, "%s","fail");
		}
		
		return bcommand;
	}
	
	/**
	 * The storage target goes to SaveStorage and the system target to Save, each needing a
	 * non-empty value; any other target returns false.
	 */
	public Boolean save(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (!("save".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		bcommand = false;
		String value = cmd.GetNodeValue("value");
		
		if (target.equals("storage")) {
			if (value.length() > 0) {
				udebug.lm(33, "mxmldoc.SaveStorage(%s)",value);
				mxmldoc.SaveStorage(value);
				bcommand = true;
			}
			else {
				udebug.lm(31, "Error SaveStorage %s",cmd.GetXml());
			}
		}
		else
		if (target.equals("system")) {
			if (value.length() > 0) {
				mxmldoc.Save(value);
				bcommand = true;
			}
			else {
				udebug.lm(31, "Error Save %s",cmd.GetXml());
			}
		}
		
		return bcommand;
	}
	
	/**
	 * Takes either a path attribute with the payload as the command's children, or value/path,
	 * value/name and value/node. Element payloads are merged into the target node, while text or
	 * CDATA is written as its value or, when name is given, as that attribute.
	 */
	public Boolean set(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (!("set".equals(cmd.cmd()))) {
			return bcommand;
		}
				
		if (null == mxmldoc) {
			return false;
		}
		
		bcommand = false;
		String name = null;
		String path = "";
		Node node = null;
		NodeList nl = null;
		
		path = cmd.GetAtt("path");
		if ((null != path) && (path.length() > 0)) {
			nl = cmd.GetChildren();
		}
		else {
			path = cmd.GetNodeValue("value/path");
			name = cmd.GetNodeValue("value/name");
			Element el_node = cmd.GetElement("value/node");
			if ((null != el_node) && (el_node.hasChildNodes()) ) {
				nl = el_node.getChildNodes();
			}
		}
		
		if ((null != path) && (path.length() > 0) ) {
			// Relative paths are refused, e.g. "system/x" matches and returns false; the pattern
			// needs at least two characters, so only a path starting with '/' goes on.
			if(true == path.matches("^[^/].+"))
			{
				udebug.lm(31, "return false");
				return false;
			}
			udebug.cmd("path = %s", path);
			udebug.cmd("name = %s", name);
			udebug.cmd("xml = %s", cmd.GetXml());
			
			// A missing path is created first, and Get is the fallback when Set did not return the
			// node.
			if (false == mxmldoc.Has(path)) {
				node = mxmldoc.Set(path);
			}
			
			if (null == node) {
				node = mxmldoc.Get(path);
			}
			
			if (null == node) {
				udebug.lm(31, "return false");
			} else {
				// With no payload the path's value is set to the empty string.
				if (null == nl) {	// no node children
						udebug.lm(33, "mxmldoc.Set(el, \'\')");
						mxmldoc.Set(path, "");
						bcommand = true;					
				} else {
					for (int i = 0; i < nl.getLength(); i++ ) {
						Node n = nl.item(i);
						
						if( Node.ELEMENT_NODE == n.getNodeType() ) {
							if (Node.ELEMENT_NODE == node.getNodeType()) {
								mxmldoc.UpdateChild( (Element) n, (Element) node );
								bcommand = true;
							}
						}
						else {
							if ( (Node.CDATA_SECTION_NODE == n.getNodeType()) 
									|| (Node.TEXT_NODE == n.getNodeType())) {
								if ((null == name) || (name.length() <= 0)) {
									udebug.lm("mxmldoc.Set(%s,%s)",path,n.getTextContent());
									mxmldoc.Set(path, n.getTextContent());
								} else {
									udebug.lm("mxmldoc.Set(%s,%s,%s)",path,name,n.getTextContent());
									mxmldoc.Set(path, name, n.getTextContent());
								}
								bcommand = true;
							}
						}
					}
				}
			}
		} else {
			udebug.lm(31, "return false");
		}
		
		return bcommand;
	}
	
	public Boolean setxmlatt(String target, uXmlCommand cmd) {
		boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (false == ("setxmlatt".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		bcommand = false;
		
		String path = cmd.GetAtt("path");
		if ((null == path) || (path.length() <= 0)) {
			path = cmd.GetNodeValue("value/path");
		}
		
		String name = cmd.GetNodeValue("value/name");
		if ((null == name) || (name.length()<=0)) {
			return false;
		}
		
		String value = cmd.GetNodeValue("value/value");
		if ((null == value) || (value.length()<=0)) {
			return false;
		}
		udebug.lm("path = %s name = %s value = %s", path, name, value);
		udebug.lm("xml = %s", cmd.GetXml());
		if ((null != path) && (path.length() > 0)) {
			// 해당 쿼리 경로가 없는 경우들이 있습니다. 
			Element el = (Element) mxmldoc.Get(path);
			if (null == el) {	
				// 경로만 있으면 엘리먼트를 생성해주도록 합니다.
				if (path.indexOf("[") < 0) {
					// item 등으로 접근하는 경우는 불가하지만, 경로만 있으면 우선 생성합니다.
					udebug.lm("mxmldoc.Set(%s)",path);
					el = (Element) mxmldoc.Set(path);
					
					udebug.lm(31, "FAIL Get %s",path);
				}
			}
			if (null != el) {
				el.setAttribute(name, value);
				mxmldoc.update(true);
				bcommand = true;
			}
		}
		
		return bcommand;
	}
	
	/**
	 * Holds the calling thread for Utils.Sleep with the parsed value; a value that is not an
	 * integer is logged and gives false.
	 */
	public Boolean sleep(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (false == ("sleep".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mxmldoc) {
			return false;
		}
		
		bcommand = false;
		String svalue = cmd.GetNodeValue("value");
		udebug.lm("sleep time = %s", svalue);
		udebug.lm("xml = %s", cmd.GetXml());
		
		try{
			int value = Integer.valueOf(svalue);
			Utils.Sleep(value);
			bcommand = true;
		}catch(NumberFormatException err) {
			err.printStackTrace();
		}
		
		return bcommand;
	}
	public void SetBridgeGroup(uBridgeGroup mbg) {
		mBridgeGroup = mbg;
	}
	
	/**
	 * Only the document is swapped; mdownloads and mtasks stay built on the constructor's
	 * document, or null.
	 */
	public void SetXmlDoc(uXmlDoc doc) {
		mxmldoc = doc;
	}
	
	/**
	 * A task command with no begin, end or cycle cmd deletes the task named by its name attribute;
	 * otherwise it is started and true means RunTask returned a non-zero key.
	 */
	public Boolean task(String target, uXmlCommand cmd) {
		boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
				
		if (false == ("task".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		if (null == mtasks) {
			return bcommand;
		}
		
		bcommand = false;
		Boolean isempty = true;
		String name = cmd.GetAtt("name");
		
		// isempty starts true, so each later check runs only until one cmd block is found.
		if (true == isempty) {
			Element cmdnode = cmd.GetElement("event/begin/cmd");
			if (null != cmdnode) {
				isempty = false;
			}
		}
		
		if (true == isempty) {
			Element cmdnode = cmd.GetElement("event/end/cmd");
			if (null != cmdnode) {
				isempty = false;
			}
		}
		
		if (true == isempty) {
			Element cmdnode = cmd.GetElement("event/cycle/cmd");
			if (null != cmdnode) {
				isempty = false;
			}
		}
		
		udebug.lm("isempty = %s",isempty);
		if (true == isempty) {
			mtasks.DelTask(name);
			bcommand = true;
		}
		else {
			long key = mtasks.RunTask(cmd);
			
			if (0 != key) {
				bcommand = true;
			}
			else
			{
				udebug.lm(31, "cmd = %s", cmd.GetXml());
			}
		}
		
		return bcommand;
	}

	/**
	 * Extracts the zip at local into target, or only the entry named by option. Full mode returns
	 * true after every entry is handled without an IOException; single mode returns true only when
	 * the named entry is found and written. Entries that would land outside the target directory
	 * are skipped.
	 */
	public Boolean unzip(String target, uXmlCommand cmd) {
		boolean bcommand = false;
		
		if (null == cmd) {
			return bcommand;
		}
		
		if (false == ("unzip".equals(cmd.cmd()))) {
			return bcommand;
		}
		
		String slocalfile = cmd.GetNodeValue("local");
		String targetdir = cmd.GetNodeValue("target");
		String option = cmd.GetNodeValue("option");
		
		udebug.lm(33, "Unzip src[%s] to dest[%s] with option[%s]",slocalfile,targetdir,option);
		File locatUnzipOnePath = null;
		File localZipFile = new File(slocalfile);
		File localUnzipPath = new File(targetdir);
		if(null != option)
			locatUnzipOnePath = new File(option);
		
		if (false == localZipFile.isFile()) {
			return bcommand;
		}
		
		if (localZipFile.isFile() && localZipFile.exists()) {
			boolean unzipOne = false;
			
			if ( (null != option) && (option.length()>0) ) {
				unzipOne = true;
			}
			try {
				FileInputStream fis = new FileInputStream(localZipFile);
				ZipInputStream in = new ZipInputStream(fis);
				ZipEntry ze = null;
				File unzipBase = new File(localUnzipPath + File.separator);
				while (null != (ze = in.getNextEntry())) {
					Utils.Sleep(1);
					
					if( true == unzipOne ) {
						// In single mode entries are matched by File equality with option, e.g.
						// option "a/b.txt" matches only the entry named "a/b.txt".
						if (false == locatUnzipOnePath.equals(new File(ze.getName()))) {
							continue;
						}
						
						bcommand = true;
					}
					
					// A separator in the entry name means it lives in a subfolder, so its parent
					// folders are created before writing.
					int slashIndex = ze.getName().indexOf( File.separator );
					String path = localUnzipPath + File.separator + ze.getName();
					
					if (ze.isDirectory()) {
						File targetFile = new File(path);
						if (false == isInsideDir(unzipBase, targetFile)) {
							udebug.lm(31, "Skip entry %s", ze.getName());
							continue;
						}
						if (false == targetFile.exists()) {
							targetFile.mkdirs();
						}
					} else {
						if (true == unzipOne && -1 != slashIndex) {
							// A single extracted file is flattened into the target folder, e.g.
							// entry "a/b.txt" with target "/data/x" is written to "/data/x/b.txt".
							path = localUnzipPath.getCanonicalPath() + ze.getName().substring(ze.getName().lastIndexOf(File.separator),ze.getName().length());
						}
						
						// Checked on the final path, so a flattened single entry is tested too; in
						// single mode a rejected match also clears the result.
						if (false == isInsideDir(unzipBase, new File(path))) {
							udebug.lm(31, "Skip entry %s", ze.getName());
							if (true == unzipOne) {
								bcommand = false;
							}
							continue;
						}
						
						if( -1 != slashIndex ) {
							File parent = (new File(path)).getParentFile();
							
							if (false == parent.exists()) {
								if (false == parent.mkdirs() && false == parent.exists()) {
									in.close();
									fis.close();
									throw new IOException("Unable to create folder " + parent);
								}
							}
						}
						
						File targetFile = new File(path);
						// An existing file is deleted first; if the delete fails, FileOutputStream
						// still truncates and overwrites it.
						if ((targetFile.exists())) {
							if (false == targetFile.delete()) {
							}
						}
						
						FileOutputStream out = new FileOutputStream(path);
						
						byte[] buf = new byte[512];
						int nReadSize = 0;
						// read on the ZipInputStream returns -1 at the end of the current entry,
						// so the loop copies one entry only, 512 bytes at a time.
						nReadSize = in.read(buf);
						while(-1 != nReadSize) {
							out.write(buf, 0, nReadSize);
							nReadSize = in.read(buf);
						}
						out.flush();
						// The data is flushed and synced to the device before the stream is
						// closed.
						out.getFD().sync();
						out.close();
						
						// In single mode the loop stops after the first matching file is written.
						if (true == unzipOne) break;
					}
				}
				if (false == unzipOne) bcommand = true;
				in.close();
			}
			catch(IOException e) {
				e.printStackTrace();
				bcommand = false;
			}
		}
		return bcommand;
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks before comparing; the separator added to the base
	 * keeps a sibling such as /data/x2 from counting as inside /data/x, and an entry like
	 * "../evil" under /data/x resolves to /data/evil and fails.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String p = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return p.equals(base) || p.startsWith(prefix);
	}
	

	/**
	 * Records a command's effect on the named view: open, show and home set visible to show, hide
	 * sets it to gone, and sethome stores the value as the home URL of a window view. Names that
	 * fit no view group change nothing.
	 */
	public void WriteToXML(uXmlCommand cmd, String strTo) {
		if (null == cmd) {
			return;
		}
		
		String strCmd = cmd.cmd();					// open, home
		Element targetNode = null;
		Element homeNode = null;
				
		if ( true == IsWindow(strTo) ) {
			targetNode = (Element) mxmldoc.Get("/system/viewgroups/window/view[@name='%s']", strTo);
			homeNode = (Element) mxmldoc.Get("/system/viewgroups/window/view[@name='%s']/home", strTo);
		} else if (true == IsOverlay(strTo)) {
			targetNode = (Element) mxmldoc.Get("/system/viewgroups/overlay/view[@name='%s']", strTo);
		} else if (true == IsEtc(strTo)) {
			targetNode = (Element) mxmldoc.Get("/system/viewgroups/etc/view[@name='%s']", strTo);
		}
		
		if (null != targetNode) {
			String visible = null;
			
			if ( (true == "open".equals(strCmd)) || (true == "show".equals(strCmd)) ) {
				visible = "show";
			} else if ( true == "hide".equals(strCmd) ) {
				visible = "gone";
			} else if ( true == "home".equals(strCmd) ) {
				visible = "show";
			} else if ( true == "play".equals(strCmd) ) {
				// <play to="app" value="" openurl=""/>
				if ( (true == cmd.GetXml().contains("open")) && (true == cmd.GetXml().contains("url")) ) {
					visible = "show";
				}
			}
			
			if ( (null != visible) && (visible.length()>0) ) {
				mxmldoc.SetAttribute(targetNode, "visible", visible);
			}
			
		}
		
		// home node 쓰기. 
		if ( (null != homeNode) && (true == "sethome".equals(strCmd)) ) {
			String homeURL = cmd.GetNodeValue("value");
			if ( (null != homeURL) && (homeURL.length()>0) ) {
				mxmldoc.SetCDATA(homeNode, homeURL);
			}
		}
	}
	
	/**
	 * True only for window1, window2 and popup, which map to the window view group.
	 */
	private boolean IsWindow(String to) {
		if ( (true == "window1".equals(to)) || (true == "window2".equals(to)) || (true == "popup".equals(to)) ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only for top, center and bottom, which map to the overlay view group.
	 */
	private boolean IsOverlay(String to) {
		if ( (true == "top".equals(to)) || (true == "center".equals(to)) || (true == "bottom".equals(to)) ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True only for video, which maps to the etc view group.
	 */
	private boolean IsEtc(String to) {
		if ( (true == "video".equals(to)) ) {
			return true;
		}
		
		return false;
	}
}
