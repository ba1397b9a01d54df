/*
 * Keeps a table of hot keys in one list. Each entry holds a key code, an action, a name and a
 * disable flag, and every change to the list goes through uLock. Update rebuilds the whole table
 * from JSON, Add and the two Del methods edit single entries, and hasKey and Search look entries
 * up. The private add keeps each key code and action pair, and each name, to one entry. Search
 * sets the flag on an entry it reports, so a key gives its name once until the table is reloaded.
 */
package com.android.metro.tools;

import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uLock;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class uHotKeyTable {
	private uDebug	udebug	= new uDebug(32, "[HotKey]");

	private class HotKey {
		boolean disable = false;
		int keyCode = 0;
		int action	= 0;
		String name	= "";

		/* Constructor */
		public HotKey() {
		}

		public HotKey(int keyCode, int action, String name, boolean disable) {
			this.keyCode	= keyCode;
			this.action		= action;
			this.name		= name;
			this.disable	= disable;
		}
	}

	private uLock lock	= new uLock();
	private ArrayList<HotKey> hotkeys = new ArrayList<HotKey>();

	/**
	 * Replaces rather than duplicates. Adding (66, 0, "ok") over an existing (66, 0, "back") and
	 * an existing (70, 1, "ok") drops both of them first. It takes no lock itself, so only Add and
	 * Update call it.
	 */
	private void add(int keyCode, int action, String name, boolean disable) {
		//1. find key && action, or name
		if (0 < hotkeys.size()) {
			Iterator<HotKey> it = hotkeys.iterator();
			while(it.hasNext()) {
				HotKey hotkey = it.next();

				if (keyCode  == hotkey.keyCode && action == hotkey.action){
					udebug.lm(33, "it.remove() %s ", name);
					it.remove();
				}
				else if (true == hotkey.name.equals(name)) {
					udebug.lm(33, "it.remove() %s ", name);
					it.remove();
				}
			}
		}

		//2. Add HotKey
		udebug.lm(33, "Hotkey %s %d, %d, %s", name, keyCode, action, disable);
		hotkeys.add(new HotKey(keyCode, action, name, disable));
	}

	private void delall() {
		if (null == hotkeys)
			return;

		if (0 >= hotkeys.size())
			return ;

		udebug.lm("hotkeys.size() = %d", hotkeys.size());
		Iterator<HotKey> it = hotkeys.iterator();
		while(it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	public void DelAll() {
		lock.lock();
		delall();
		lock.unlock();
	}

	/**
	 * The clear and the rebuild run under one lock, so a locked lookup sees either the old table
	 * or the new one. An element that throws JSONException, such as one missing a key, is logged
	 * and skipped while the rest still load. Only the exact string "true" sets disable.
	 */
	public void Update(JSONArray jsonarray)
	{
		if (null != jsonarray && 0 < jsonarray.length())
		{

			lock.lock();

			/* 전체 삭제 */
			delall();

			/* 최신정보 */
			for (int i= 0; i < jsonarray.length(); i++)
			{
				try
				{
					JSONObject jsonobj	= jsonarray.getJSONObject(i);
					String jname		= jsonobj.getString("name");
					int jcode			= jsonobj.getInt("code");
					int jaction			= jsonobj.getInt("action");
					String jdisable		= jsonobj.getString("disable");
					boolean disable		= "true".equals(jdisable);

					add(jcode, jaction, jname, disable);
				}
				catch (JSONException e)
				{
					udebug.lm(31, "Error %s", e.getMessage());
					e.printStackTrace();
				}
			}

			lock.unlock();
		}
		else
		{
			/* jsonarray 가 없을 경우 전체 삭제 */
			DelAll();
		}

		return ;
	}

	/**
	 * Reads the list under the lock, as Update, Add and DelAll change it.
	 */
	public Boolean hasKey(String name) {

		//1. 기본적인 오류 체크
		if (null == hotkeys) {
			return false;
		}

		if (0 >= hotkeys.size()) {
			return false;
		}

		if (null == name) {
			return false;
		}

		if(0 >= name.length()) {
			return false;
		}

		//2. find name
		lock.lock();
		// Names are unique in the table, so the first equal name settles the answer. The lock is
		// released on both exits.
		Iterator<HotKey> it = hotkeys.iterator();
		while(it.hasNext()) {
			HotKey hotkey = it.next();

			if (true == hotkey.name.equals(name)) {
				lock.unlock();
				return true;
			}
		}
		lock.unlock();
		return false;
	}

	public void Add(int keyCode, int action, String name, boolean disable) {
		lock.lock();
		add(keyCode, action, name, disable);
		lock.unlock();
	}

	/**
	 * Removing one entry and stopping is enough, because add never leaves two entries with the
	 * same pair.
	 */
	public void Del(int keyCode, int action) {

		//1. 기본적인 오류 체크
		if (0 >= hotkeys.size())
			return ;

		//2. find keyCode && action
		lock.lock();
		Iterator<HotKey> it = hotkeys.iterator();
		while(it.hasNext()) {
			HotKey hotkey = it.next();

			if (keyCode == hotkey.keyCode && action == hotkey.action) {
				it.remove();
				lock.unlock();
				return ;
			}
		}
		lock.unlock();
	}

	public void Del(String name) {

		//1. 기본적인 오류 체크
		if (null == name)
			return ;

		if (0 >= hotkeys.size())
			return ;

		//2. find name
		lock.lock();
		Iterator<HotKey> it = hotkeys.iterator();
		while(it.hasNext()) {
			HotKey hotkey = it.next();

			if (true == hotkey.name.equals(name)) {
				it.remove();
				lock.unlock();
				return ;
			}
		}
		lock.unlock();
	}

	/**
	 * Only the first entry with this key code is consulted. If its action matches, the first call
	 * returns the name and sets disable, and later calls return "drop". A different action also
	 * returns "drop", and null means no entry has the key code. For example, with (66, 0, "ok")
	 * listed before (66, 1, "menu"), Search(66, 1) stops at the first entry and returns "drop".
	 */
	public String Search(int keyCode, int action) {

		//1. 기본적인 오류 체크
		if (null == hotkeys)
			return null;

		if (0 >= hotkeys.size())
			return null;

		//2. find keyCode && action
		lock.lock();
		Iterator<HotKey> it = hotkeys.iterator();
		while(it.hasNext()) {
			HotKey hotkey = it.next();

			if (keyCode == hotkey.keyCode) {
				if (action == hotkey.action) {
					if (true == hotkey.disable) {
						lock.unlock();
						return "drop";
					}

					/* Disable 설정 */
					hotkey.disable	= true;
					lock.unlock();
					return hotkey.name;
				}

				lock.unlock();
				return "drop";
			}
		}

		lock.unlock();
		return null;
	}
}
