/*
 * Runs named timed jobs, each described by an XML command. Each job's XML is appended under
 * /system/threads/tasks in the shared document, and the job is driven by its own uThread. The
 * thread waits for the begin time and queues the begin commands. It then queues the cycle commands
 * each time the cycle period passes, until the end time or an exit request, and finally queues the
 * end commands and removes itself from the list and the document. RunTask replaces a job that has
 * the same name.
 */
package com.android.metro.tools;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

public class uXmlTasks {

	private uDebug udebug = new uDebug(32, "[uXmlWorks]");
	private uXmlDoc mxmldoc = null;
	private Element nodeThreadsTasks = null;
	private CopyOnWriteArrayList<XmlTask> arrayTasks = new CopyOnWriteArrayList<XmlTask>(); // running tasks

	/**
	 * Finds or creates the parent node that every task node is appended to.
	 */
	public uXmlTasks(uXmlDoc doc) {
		mxmldoc = doc;
		nodeThreadsTasks = (Element) mxmldoc.Get("/system/threads/tasks");
		if (nodeThreadsTasks == null) {
			udebug.lm(35, "create node /system/threads/tasks");
			nodeThreadsTasks = (Element) mxmldoc.Set("/system/threads/tasks");
		}
	}

	/**
	 * Linear scan by each task node's name attribute; a task with no node has a null name and
	 * never matches.
	 */
	public Boolean hasTask(String name) {
		if (name == null) {
			return false;
		}
		if (name.length() <= 0) {
			return false;
		}
		Iterator<XmlTask> mytasks = arrayTasks.iterator();
		while (mytasks.hasNext()) {
			XmlTask tmp = mytasks.next();
			if (true == name.equals(tmp.GetName())) {
				return true;
			}
		}
		return false;
	}

	public long RunTask(uXmlCommand cmd) {
		if (cmd == null) {
			udebug.lm(31, "return 0");
			return 0;
		}
		String cur_name = cmd.GetAtt("name");
		if (cur_name == null) {
			udebug.lm(31, "return 0");
			return 0;
		}
		if (cur_name.length() <= 0) {
			udebug.lm(31, "return 0");
			return 0;
		}
		// DelTask only signals the old task, which stays listed with its node until its thread
		// finishes run.
		if (true == hasTask(cur_name)) {
			udebug.lm(31, "DelTask(%s)", cur_name);
			DelTask(cur_name);
		}
		return AddTask(cmd);
	}

	public long AddTask(uXmlCommand cmd) {
		if (cmd == null) {
			udebug.lm(31, "return 0");
			return 0;
		}
		XmlTask task = new XmlTask(cmd);
		task.AddThread();
		return task.GetKey();
	}

	public void DelTask(String name) {
		if (name == null) {
			return;
		}
		if (name.length() <= 0) {
			return;
		}
		XmlTask task = null;
		Iterator<XmlTask> mytasks = arrayTasks.iterator();
		while (mytasks.hasNext()) {
			task = mytasks.next();
			udebug.lm(33, "", name, task.GetName());
			if (true == name.equals(task.GetName())) {
				// Asynchronous exit; only the first task with this name is stopped.
				task.Exit(true);
				break;
			}
		}
	}

	private class XmlTask implements Runnable {

		private uThread thread = null;
		private uXmlCommand mcmd = null;
		private Element task = null;
		private Element begin_cmd = null;
		private Element end_cmd = null;
		private Element cycle_cmd = null;
		private long lbegin = 0;
		private long lcycle = 0;
		private long lend = 0;
		private long lcycle_check = 0;
		/**
		 * Creation time in milliseconds, so two tasks made in the same millisecond share a key.
		 */
		private long key = 0;

		public XmlTask(uXmlCommand cmd) {
			mcmd = cmd;
			key = System.currentTimeMillis();
		}

		public void AddThread() {
			udebug.InFnc();
			// The node comes first so hasTask sees the name, and the list entry is added before
			// the thread starts so DelThread can find it.
			AppendNode(mcmd);
			arrayTasks.add(this);
			thread = new uThread(this);
			thread.setName("XmlTasks.uThread");
			thread.start();
		}

		private void DelNode() {
			udebug.InFnc();
			if (task != null) {
				udebug.lm(33,
						"download.getParentNode().removeChild(download)");
				// try to remove data element from the doc
				task.getParentNode().removeChild(task);
				task = null;
				mxmldoc.update(true);
			}
		}

		public void DelThread() {
			udebug.InFnc();
			Boolean ret = false;
			ret = arrayTasks.remove(this);
			if (false == ret) {
				udebug.lm(31, "Error arrayDownloads.remove(this)");
				if (task != null) {
					udebug.lm(31, "Error name = %s",
							task.getAttribute("name"));
				}
			}
			DelNode();
		}

		private void AppendNode(uXmlCommand cmd) {
			// Appends at most once; with no parent node the task stays nameless and all times stay
			// 0.
			if (task != null) {
				udebug.lm(31, "return");
				return;
			}
			if (nodeThreadsTasks == null) {
				udebug.lm(31, "return");
				return;
			}
			String strvalue = null;
			task = mxmldoc.AppendChild(nodeThreadsTasks, cmd.root());
			Element event_node = null;
			event_node = (Element) mxmldoc.Get(task, "./event/begin");
			if (event_node != null) {
				strvalue = mxmldoc.GetString(event_node, "./time");
				if (strvalue!=null && strvalue.length()>0) {
					// lbegin and lend are compared with System.currentTimeMillis in run; when
					// absent they stay 0, meaning start at once and no end time.
					lbegin = Utils.parseTime(strvalue);
				}
				begin_cmd = (Element) mxmldoc.Get(event_node, "./cmd");
			}
			event_node = (Element) mxmldoc.Get(task, "./event/end");
			if (event_node != null) {
				strvalue = mxmldoc.GetString(event_node, "./time");
				if (strvalue!=null && strvalue.length()>0) {
					lend = Utils.parseTime(strvalue);
				}
				end_cmd = (Element) mxmldoc.Get(event_node, "./cmd");
			}
			event_node = (Element) mxmldoc.Get(task, "./event/cycle");
			if (event_node != null) {
				strvalue = mxmldoc.GetString(event_node, "./time");
				if (strvalue!=null && strvalue.length()>0) {
					// Used as a millisecond gap in run; without a cycle node it stays 0.
					lcycle = Utils.parseLong(strvalue);
				}
				cycle_cmd = (Element) mxmldoc.Get(event_node, "./cmd");
			}
		}

		public Long GetKey() {
			return key;
		}

		public String GetName() {
			if (task != null) {
				return task.getAttribute("name");
			}
			return null;
		}

		public String GetValue(String plain) {
			if (task == null) {
				return "";
			}
			return mxmldoc.GetString(task,"", plain);
		}

		public void Exit(Boolean async) {
			if (thread != null) {
				thread.Exit(async);
			}
		}

		/**
		 * Fetches each child by its index attribute, from 0 up to the child-node count, and hands
		 * a clone to AddCommand; a null parent does nothing.
		 */
		private void On_Run_Cmd(Element parent) {
			if (parent != null) {
				if (true == parent.hasChildNodes()) {
					Element cur_node = null;
					for (int nLoop = 0; nLoop < parent.getChildNodes()
							.getLength(); nLoop++) {
						cur_node = (Element) mxmldoc.Get(parent,
								"./*[@index='%d']", nLoop);
						cur_node = (Element) mxmldoc
								.Clone(cur_node);
						mxmldoc.AddCommand(cur_node);
					}
				}
			}
		}

		public void run() {
			long lcur = 0;
			if (thread != null) {
					// Polls every 10 ms until the clock passes lbegin; with lbegin 0 it leaves
					// after the first sleep.
					while (false == thread.isExit()) {
						Utils.Sleep(10);
						lcur = System.currentTimeMillis();
						if (lbegin < lcur) {
							break;
						} else {
							continue;
						}
					}
				On_Run_Cmd(begin_cmd);
				lcycle_check = lcur;
				while (false == thread.isExit()) {
					Utils.Sleep(10);
					lcur = System.currentTimeMillis();
					// lend 0 means no end time, so only an exit request ends this loop.
					if (0 < lend && lend < lcur) {
						udebug.lm(33, "End Time %s, %s",
								Utils.stringTime(lcur),
								Utils.stringTime(lend));
						break;
					} else {
						// If the clock moved backwards the reference follows it, otherwise the
						// next cycle would wait until the old time came round again.
						if (lcur < lcycle_check) {
							udebug.lm(31,
									"Check Time Change");
							lcycle_check = lcur;
						}
						// For example lcycle 1000, lcycle_check 5000 and lcur 6003 give 1003 >
						// 1000, so the cycle commands run and lcycle_check becomes 6003.
						if (lcur - lcycle_check > lcycle) {
							udebug.lm(33,
									"Cycle Time %s, %d",
									Utils.stringTime(lcur), lcycle);
							On_Run_Cmd(cycle_cmd);
							if (lcur < (lcycle_check + lcycle)) {
								lcycle_check += lcycle;
							}
							else {
								lcycle_check = lcur;
							}
						}
					}
				}
				// Runs after an end time or an exit request, before the task leaves the list and
				// the document.
				On_Run_Cmd(end_cmd);
				DelThread();
			}
			thread = null;
		}

		protected void finalize() throws Throwable {
			if (thread != null) {
				thread.Exit(false);
				thread = null;
			}
			super.finalize();
		}

	}
}
