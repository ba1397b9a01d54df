/*
 * Routes messages between named endpoints over Android Messengers. Each bridge wraps itself as an
 * inbound Messenger (mMe) and sends through an outbound Messenger (mTo), which is set once a
 * service binding or a WHAT_CONNECTED message supplies a peer. On connecting, a bridge announces
 * its name and its extra target names to "Manager". Outgoing messages carry from, to and a payload
 * string in a Bundle, with arg2 used as a request id. A WHAT_REQUEST send registers a
 * Request2Response under that id and blocks until handleMessage receives a WHAT_RESPONSE with the
 * same arg2 and stores its payload there; the Command and Response helpers build XML payloads on
 * top of SendTo.
 */
package com.android.metro.bridge;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class uBridge extends Handler implements ServiceConnection {
	private uDebug udebug = new uDebug(33, "[Bridge]");
	public static final int WHAT_COMMAND = 1000;	// command to xml
	public static final int WHAT_CONNECTED	= -9999;
	public static final int WHAT_REQUEST 	= 2000;
	public static final int WHAT_RESPONSE 	= 2001;
	public static final int ARG1_XML = 1;
	public static final int ARG1_TXT = 1;
	/**
	 * Name of this endpoint; IsTarget also counts it as a target, and CommandSendTo uses it as the
	 * sender.
	 */
	private String mname = "";
	/**
	 * Creation time in milliseconds, used only to tell bridges apart in log lines.
	 */
	private long id = 0;
	/**
	 * Extra names this bridge answers for, announced to the peer on connect; AddTargets keeps it
	 * free of duplicates.
	 */
	private ArrayList<String> mtargets = null;
	/**
	 * Pending requests keyed by uptime (the arg2 id); every access synchronizes on the list itself
	 * because callers of SendTo add entries while the handler thread fills them.
	 */
	private ArrayList<Request2Response> marrayRequestTable = null;
	/**
	 * Inbound messenger wrapping this handler; it is set as replyTo on every outgoing message so
	 * the peer can answer.
	 */
	private Messenger mMe = null; 
	/**
	 * Outbound messenger, null until onServiceConnected or WHAT_CONNECTED sets it; every send
	 * returns early while it is null.
	 */
	private Messenger mTo = null;
	/**
	 * Consulted first in handleMessage; returning true suppresses the built-in handling for every
	 * message kind except responses.
	 */
	private Handler.Callback mcallback = null;
	
	/**
	 * One pending request: the uLock is taken in the constructor and released by SetResponse or
	 * Unlock, and response turns true once an answer is stored.
	 */
	public class Request2Response {
		private Request2Response() {}
		public Request2Response(int uptime, Boolean response) {
			this.uptime = uptime;
			this.response = response;
			lock.lock();
		}
		private int uptime = 0;
		private Boolean response = false;
		private Object responseData = null;
		private uLock lock = new uLock();
		
		public void Lock() {
			lock.lock();
		}
		
		public void Unlock() {
			lock.unlock();
		}
		
		public int GetUptime() {
			return uptime;
		}
		
		/**
		 * Stores the payload before raising the flag, so a waiter that sees response as true also
		 * reads the data; then releases the lock taken at construction.
		 */
		public void SetResponse(Object res) {
			this.responseData = res;
			this.response = true;
			lock.unlock();
		}
		
		public Object GetResponse() {
			return responseData;
		}
		
		public Boolean IsResponse() {
			return response;
		}

		/**
		 * Acquires and releases the lock once, then polls the response flag every 100 ms, logging
		 * on each pass, and returns true once the flag is set.
		 */
		public Boolean WaitResponse(int milliseconds) {
			Boolean bResult = false;
			lock.lock();
			lock.unlock();
			while(response == false) {
				udebug.cmd(34, "[%s.%d] %d = %s",
						mname, id, uptime,response);
				Utils.Sleep(100);
			}
			bResult = true;
			return bResult;
		}
	};
	
	/**
	 * Creates the lists on first use and otherwise empties them; the table is cleared under its
	 * own lock like every other access to it.
	 */
	private void init() {
		if (mtargets == null)
			mtargets = new ArrayList<String>();
		else
			mtargets.clear();
		if (marrayRequestTable == null)
			marrayRequestTable = new ArrayList<Request2Response>();
		else
			synchronized(marrayRequestTable) {
				marrayRequestTable.clear();
			}
	}

	
	public uBridge() {
		udebug.InFnc();
		this.id = System.currentTimeMillis();
		CreateMessenger();
		init();
	}

	public uBridge(String name) {
		udebug.InFnc();
		this.id = System.currentTimeMillis();
		CreateMessenger(name);
		init();
	}

	  /**
	   * Constructor associates this handler with the {@link Looper} for the
	   * current thread and takes a callback interface in which you can handle
	   * messages.
	   *
	   * If this thread does not have a looper, this handler won't be able to receive messages
	   * so an exception is thrown.
	   *
	   * @param callback The callback interface in which to handle messages, or null.
	   */
	  public uBridge(Callback callback) {
		udebug.InFnc();
		this.id = System.currentTimeMillis();
	    CreateMessenger();
		init();
		mcallback = callback;
	  }

	  /**
	   * Use the provided {@link Looper} instead of the default one.
	   *
	   * @param looper The looper, must not be null.
	   */
	  public uBridge(Looper looper) {
		super(looper);
		udebug.InFnc();
		this.id = System.currentTimeMillis();
	    CreateMessenger();
		init();
	  }
	  
	  /**
	   * Use the provided {@link Looper} instead of the default one and take a callback
	   * interface in which to handle messages.
	   *
	   * @param looper The looper, must not be null.
	   * @param callback The callback interface in which to handle messages, or null.
	   */
	  public uBridge(Looper looper, Callback callback) {
		super(looper);
		this.id = System.currentTimeMillis();
	    CreateMessenger(); 
		init();
		mcallback = callback;
	  }
	  
	  /**
	   * Reads from, to and payload from the Bundle, lets the callback run first, then applies the
	   * built-in action for the message kind.
	   */
	  @Override
	  public void handleMessage(Message msg) {
		Bundle data = null;
		String to = "";
		String from = "";
		String sxml = "";
		Boolean bresult = false;
		// Missing keys leave from and to null; only the payload is defaulted to "".
		data = msg.getData();
		if (data != null) {
			from = data.getString("from");
			to = data.getString("to");
			sxml = data.getString("data");
			if (sxml == null) sxml = "";
		}
		udebug.cmd(36, ">> [%s.%d] from = %s", mname, this.id, from);
		udebug.cmd(36, ">> [%s.%d] to = %s", mname, this.id, to);
		udebug.cmd(36, ">> [%s.%d] msg.what = %d", mname, this.id, msg.what);
		udebug.cmd(36, ">> [%s.%d] uptime = %d", mname, this.id, msg.arg2);
		udebug.cmd(36, ">> [%s.%d] data = %s", mname, this.id, sxml);

		if (mcallback != null) {
			bresult = mcallback.handleMessage(msg);
		}
		// Responses are always processed here even when the callback consumed them, so the
		// matching pending entry still receives its answer.
		if (WHAT_RESPONSE == msg.what) bresult = false;
		if (!bresult) {
			switch(msg.what) {
			// Commands have no built-in action; only the callback reacts to them.
			case WHAT_COMMAND :
				break;
			case WHAT_REQUEST: 
				udebug.cmd(36, "[%s.%d] WHAT_REQUEST", mname, this.id);
				// A request the callback did not consume is answered automatically: the reply
				// swaps to and from and reuses arg2 so the requester's table entry matches; the
				// payload is formatted from "data" with the argument "true".
				ResponseData(to, from, msg.arg2, "data", "true");
				break;
			case WHAT_RESPONSE: {
				udebug.cmd(36, "[%s.%d] WHAT_RESPONSE", mname, this.id);
				int uptime = msg.arg2;
				// A response whose uptime has no pending entry is dropped.
				if (true == HasResponseTable(uptime)) {
					Object res = data.get("data");
					udebug.cmd(36, "[%s.%d] SetResponseTable data = %s",mname, id, res );
					SetResponseTable(uptime, res);
				}
				} break;
			case WHAT_CONNECTED: {
				udebug.cmd(36, "[%s.%d] WHAT_CONNECTED", mname, this.id);
				if (data == null) {
					udebug.lm(31, "Error null msg.getData");
					break;
				}
				// The payload is the "|"-joined list built by ConnectedMessenger; StringTokenizer
				// skips the empty token before a leading "|", so "|A|B" adds A and B.
				StringTokenizer st = new StringTokenizer(sxml,"|");
				while(st.hasMoreElements()) {
					String starget = st.nextToken();
					udebug.cmd(36, ">> [%s.%d] AddTargets(%s)",mname, this.id , starget);
					AddTargets(starget);
				}
				// The announcing peer's replyTo becomes the outbound messenger, so later sends go
				// back to it.
				mTo = msg.replyTo;
				} break;
			}
		}
		super.handleMessage(msg);
	}
	
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        return super.sendMessageAtTime(msg, uptimeMillis);
	}
	
	/**
	 * Wraps the service binder as the outbound messenger and announces this bridge and its
	 * targets.
	 */
	public void onServiceConnected(ComponentName className, IBinder binder) {
		udebug.InFnc();
		udebug.lm(33, "mname = %s",mname);
		
	    ConnectedMessenger(binder);
	}

	public void onServiceDisconnected(ComponentName className) {
		udebug.InFnc();
		udebug.lm(33, "mname = %s",mname);
	    // Clearing mTo makes every send method return early until a new connection.
	    mTo = null;
	}

	/**
	 * Appends a new locked entry with no response; entries with the same uptime may coexist, and
	 * lookups find the first one. The entry is returned even when the list is null.
	 */
	private Request2Response AddResquestTable(int uptime) {
		Request2Response res = new Request2Response(uptime, false);
		if (marrayRequestTable!= null) {
			synchronized(marrayRequestTable) {
				marrayRequestTable.add(res);
				udebug.cmd(33, "[%s.%d] marrayRequestTable.size() = %d uptime=%d",
						mname, id, marrayRequestTable.size(), uptime);
			}
		}
		return res;
	}
	/**
	 * Stores res in the first entry whose uptime matches and returns; the entry stays in the table
	 * until RemoveRequestTable.
	 */
	private void SetResponseTable(int uptime, Object res) {
		udebug.cmd(33, "[%s.%d] r2r.SetResponse %d ",mname, this.id, uptime);
		if (marrayRequestTable!= null) {
			synchronized(marrayRequestTable) {
				udebug.cmd(33, "[%s.%d] marrayRequestTable.size() = %d ",mname, this.id, marrayRequestTable.size());
				for (Request2Response r2r : marrayRequestTable) {
					udebug.cmd(33, "[%s.%d] check r2r.GetUptime() = %d",mname, this.id, r2r.GetUptime());
					if (r2r.GetUptime() != uptime) continue; // next
					udebug.cmd(33, "[%s.%d] r2r.SetResponse %d",mname, this.id, uptime);
					r2r.SetResponse(res);
					return;
				}
				// no pending request matches this uptime
				udebug.lm(31, "[%s] %d = %s",mname, uptime, (String) res);
				
			}
		}
	}
	/**
	 * Returns the stored response of the first matching entry without waiting; null when nothing
	 * matches or no answer has arrived.
	 */
	private Object GetResponseTable(int uptime) {
		udebug.cmd(33, "[%s.%d] GetResponseTable %d ",mname, this.id, uptime);
		if (marrayRequestTable!= null) {
			synchronized(marrayRequestTable) {
				udebug.cmd(33, "[%s.%d] marrayRequestTable.size() = %d ",mname, this.id, marrayRequestTable.size());
				for (Request2Response r2r : marrayRequestTable) {
					udebug.cmd(33, "[%s.%d] check r2r.GetUptime() : %d = %d",mname, this.id,r2r.GetUptime(),uptime);
					if (r2r.GetUptime() != uptime) continue; // next
					return r2r.GetResponse();
				}
			}
		}	
		return null;
	}
	
	/**
	 * True when any entry has this uptime; handleMessage uses it to ignore unexpected responses.
	 */
	private Boolean HasResponseTable(int uptime) {
		udebug.cmd(33, "[%s.%d] GetResponseTable %d ",mname, this.id, uptime);
		if (marrayRequestTable!= null) {
			synchronized(marrayRequestTable) {
				udebug.cmd(33, "[%s.%d] marrayRequestTable.size() = %d ",mname, this.id, marrayRequestTable.size());
				for (Request2Response r2r : marrayRequestTable) {
					udebug.cmd(33, "[%s.%d] check r2r.GetUptime() : %d = %d",mname, this.id,r2r.GetUptime(),uptime);
					if (r2r.GetUptime() != uptime) continue; // next
					return true;
				}
			}
		}	
		return false;
	}

	/**
	 * Waits on the first entry with this uptime, inside the table lock, and returns its response;
	 * null when no entry matches.
	 */
	private Object ReadyResponseTable(int uptime) {
		if (marrayRequestTable!= null) {
			synchronized(marrayRequestTable) {
				for (Request2Response r2r : marrayRequestTable) {
					if (r2r.GetUptime() != uptime) continue;
					if (true == r2r.WaitResponse(30*1000))
						return r2r.GetResponse();
					else 
						break;
				}
			}
		}
		return null;
	}
	/**
	 * Releases the lock of the first matching entry and removes only that entry.
	 */
	private void RemoveRequestTable(int uptime) {
		if (marrayRequestTable!= null) {
			synchronized(marrayRequestTable) {
				for (Iterator<Request2Response> it = marrayRequestTable.iterator();
					it.hasNext();) {
					Request2Response delr2r = it.next();
					if (delr2r.GetUptime() != uptime) continue;
					delr2r.Unlock();
					it.remove();
					break;
				}
				udebug.cmd(33, "[%s.%d] marrayRequestTable.size() = %d ",mname, this.id, marrayRequestTable.size());
			}
		}
	}	

	/**
	 * Splits on "|" and adds each token that is not already a target; with mname "A", the input
	 * "A|B|B" adds only B.
	 */
	public void AddTargets(String targets) {
		StringTokenizer st = new StringTokenizer(targets,"|");
		while(st.hasMoreElements()) {
			String starget = st.nextToken();
			if (!IsTarget(starget)) mtargets.add(starget);
		}
	}
	
	
	/**
	 * Each argument is checked whole with IsTarget and then split; a call with a single String
	 * resolves to the overload above instead.
	 */
	public void AddTargets(String... args) {
		for(String s : args) if (!IsTarget(s)) AddTargets(s);
	}
	
	/**
	 * Removes every exact match of each name; names are not split on "|", and mname is unaffected.
	 */
	public void DelTargets(String... args) {
		for(String s : args) {
			for (Iterator<String> it = mtargets.iterator();
					it.hasNext();) {
				String deltarget = it.next();
				if (deltarget.equals(s))
					it.remove();
			}
		}
	}
	
	/**
	 * True when the name is in the target list or equals mname.
	 */
	public Boolean IsTarget(String target) {
		Boolean bResult = false;
		for(String s : mtargets) {
			if (true == s.equals(target)) {
				bResult = true;
				return bResult;
			}
		}
		if (mname.equals(target)) {
			udebug.cmd(33, "mname = %s",mname);
			bResult = true;
		}
		return bResult;

	}
	
	
	/**
	 * Creates the inbound messenger once and returns the same instance on later calls.
	 */
	public Messenger CreateMessenger() {
		if (mMe == null)
			mMe = new Messenger(this);

		return mMe;
	}
	
	/**
	 * Sets mname on every call, even when the messenger already exists.
	 */
	public Messenger CreateMessenger(String name) {
		mname = name;
		if (mMe == null) {
			udebug.lm(33, "[%s.%d] mMe = new Messenger(this);",mname, this.id);
			mMe = new Messenger(this);
		}
		return mMe;
	}
	
	public void SetCallBack(Callback cb) {
		mcallback = cb;
	}
	
	public void SetName(String name) {
		mname = name; 
	}
	
	public String GetName() {
		return mname;
	}
	
	
	/**
	 * Binder of the inbound messenger, or null before one is created.
	 */
	public IBinder GetBinder() {
		IBinder result = null;
		if (mMe != null) {
			result = mMe.getBinder();
		}
		return result;
	}

	
	/**
	 * Keeps an existing mTo, then sends WHAT_CONNECTED to "Manager" with the targets as a
	 * "|"-prefixed list that skips empty names. arg1 is the list size plus one, and empty names
	 * are counted: for targets [A, B] the payload is "|A|B" and arg1 is 3. arg2 0 makes SendTo
	 * assign a fresh id.
	 */
	public Messenger ConnectedMessenger(IBinder binder) {
		if (mTo == null) {
			udebug.cmd("[%s.%d] mTo = new Messenger(binder) ",mname, this.id);
			mTo = new Messenger(binder);
		}
		String targets = "";
		if (mtargets.size() > 0) {
			for (String st : mtargets) {
				if (st.length() > 0)
					targets += "|" + st;
			}
		}
		SendTo(mname,"Manager",uBridge.WHAT_CONNECTED, mtargets.size()+1 , 0, "data", targets);

		return mTo;
	}
	
	
	/**
	 * Connected only when both the inbound and the outbound messengers exist.
	 */
	public Boolean IsConnected() {
		Boolean bResult = true;
		if (mMe == null) {
			udebug.lm(31, "[%s.%d] return false to",mname, this.id);
			bResult = false;
		}
		else if (mTo == null) {
			udebug.lm(31, "[%s.%d] return false to",mname, this.id);
			bResult = false;
		}
		return bResult;	
	}
	
	public Object SendTo(String from, String to, int what, int arg1, int arg2) {
		// arg2 0 means "assign a fresh id": the current milliseconds cast to int keep only the low
		// 32 bits, so 4294967396 becomes 100.
		if (arg2 == 0) arg2 = (int) System.currentTimeMillis(); 

		Object res = null;
		if (mTo == null) {
			return res;
			}
		else if (mMe == null) {
			return res;
		}
		Message msg = Message.obtain(this, what, arg1, arg2);
		msg.replyTo = mMe;
		
		Bundle data = new Bundle();
		data.putString("from", from);
		data.putString("to", to);
		msg.setData(data);

		Request2Response r2r = null;
		// The entry must exist before the send, so a response handled on the handler thread finds
		// it through HasResponseTable.
		if (WHAT_REQUEST == msg.what) {
			r2r = AddResquestTable(arg2);
		}

		// Sends on a separate thread; the constructor returns once that thread has started.
		new SendThread(mTo, msg);
		if (WHAT_REQUEST == msg.what) {
			if (true == r2r.WaitResponse(30*1000)) res = r2r.GetResponse(); else res = null;
		}

		return res;
	}
	
	/**
	 * Puts the formatted payload under valuename; format must be non-null, and an empty format
	 * leaves that key out. For requests it blocks like the overload above and returns the response
	 * or null.
	 */
	public Object SendTo(String from, String to, int what, int arg1, int arg2, String valuename, String format, Object... args ) {
		if (arg2 == 0) arg2 = (int) System.currentTimeMillis(); 
		Object res = null;
		if (mTo == null) {
			udebug.lm(31, "return null");
			return res;
			}
		else if (mMe == null) {
			udebug.lm(31, "return null");
			return res;
		}
		Message msg = Message.obtain(this, what, arg1, arg2);
		msg.replyTo = mMe;
		Bundle data = new Bundle();
		data.putString("from", from);
		data.putString("to", to);
		if (format.length() > 0)
		 data.putString(valuename, Utils.StringFormat(format,args));
		msg.setData(data);

		udebug.cmd(35, "<< [%s.%d]send from = %s",mname, this.id, from);
		udebug.cmd(35, "<< [%s.%d]send to = %s",mname, this.id, to);
		udebug.cmd(35, "<< [%s.%d]send msg.what = %d(%d)",mname, this.id, msg.what, what);
		udebug.cmd(35, "<< [%s.%d]send uptime = %d",mname, this.id, msg.arg2);
		udebug.cmd(35, "<< [%s.%d]send %s = %s",mname, this.id, valuename, Utils.StringFormat(format,args));
		
		
		Request2Response r2r = null;
		if (WHAT_REQUEST == what) {
			r2r = AddResquestTable(arg2);
		}
		new SendThread(mTo, msg);
		if (WHAT_REQUEST == what) {
			udebug.cmd(33, "[%s.%d] WAIT WaitResponse %s = %s",mname, this.id, valuename, Utils.StringFormat(format,args));
			if (true == r2r.WaitResponse(30*1000)) {
				res = r2r.GetResponse(); 
				udebug.cmd(33, "[%s.%d] SUCCESS WaitResponse %s = %s",mname, this.id, valuename, Utils.StringFormat(format,args));
				// The entry is removed only after its response has been read.
				RemoveRequestTable(arg2);
				
			} else {
				res = null;
				udebug.cmd(31, "[%s.%d] FAIL WaitResponse %s = %s",mname, this.id, valuename, Utils.StringFormat(format,args));
			}
		}

		return res;
	}
	
	/**
	 * Fire-and-forget: sends on the calling thread with no arg2 substitution and no table entry,
	 * and accepts a null format; a RemoteException is printed and swallowed.
	 */
	public void TossTo(String from, String to, int what, int arg1, int arg2, String valuename, String format, Object... args ) {
		if (mTo == null) {
			udebug.lm(31, "return null");
			return;
		}
		else if (mMe == null) {
			udebug.lm(31, "return null");
			return;
		}
		Message msg = Message.obtain(this, what, arg1, arg2);
		msg.replyTo = mMe;
		Bundle data = new Bundle();
		data.putString("from", from);
		data.putString("to", to);
		if ((format != null) && format.length() > 0)
		 data.putString(valuename, Utils.StringFormat(format,args));
		msg.setData(data);

		udebug.cmd(35, "<< [%s.%d]TossTo from = %s",mname, this.id, from);
		udebug.cmd(35, "<< [%s.%d]TossTo to = %s",mname, this.id, to);
		udebug.cmd(35, "<< [%s.%d]TossTo msg.what = %d(%d)",mname, this.id, msg.what, what);
		udebug.cmd(35, "<< [%s.%d]TossTo uptime = %d",mname, this.id, msg.arg2);
		
		try {
			mTo.send(msg);
		} catch (RemoteException exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * One-shot runnable that starts its own thread and sends a single message through the given
	 * messenger.
	 */
	public class SendThread implements Runnable {
		private Messenger mto = null;
		/**
		 * Set by run just before sending; the constructor polls it.
		 */
		private Boolean bBegin = false;
		private Message msg = null; 
		public SendThread(Messenger to, Message m) {
			mto = to;
			msg = m;
			Thread t = new Thread(this);
			t.setName("Bridge.SendThread");
			t.start();
			// block until the send thread has started
			while(bBegin == false) {
				Utils.Sleep(100);
			}
		}
		@Override
		public void run() {
			if ((mto != null) && (msg != null)) {
				try {
					bBegin = true;
					udebug.cmd(33, "<< %d, %d,%d",msg.what, msg.arg1, msg.arg2);
					mto.send(msg);
				} catch (RemoteException exception) {
					udebug.lm(31,"Error %s",exception.getMessage());
					exception.printStackTrace();
				}
			}
		}
	};
		
	/**
	 * args are name/value pairs; null or an odd count returns "" without sending. The XML is sent
	 * as ARG1_XML under "data", and the result cast to String is the response for requests.
	 */
	public String CommandSend(String from, String to, int what, int arg2, String command, String... args ) {
		if (arg2 == 0) arg2 = (int) System.currentTimeMillis(); 
		String res = "";
		if ((args == null) || !(args.length%2==0)) {
			udebug.lm(31, "return");
			return res;
		}
		Boolean brequest = false;
		String sxml = "";
		if (WHAT_REQUEST == what) brequest = true;
		// The request attribute is true only for WHAT_REQUEST; uptime holds the id that the
		// response must echo.
		sxml += Utils.StringFormat("<%s from='%s' to='%s' uptime='%d' what='%d' request='%s'>",command, from, to, arg2, what, brequest)
;
		if ((args != null) && (args.length > 1)) {
			// For each pair, the name becomes an element wrapping its value in CDATA, so values
			// may contain markup; args {"key","x"} yield one key element holding x.
			for(int i=0;i < args.length;i+=2) {
				sxml += Utils.StringFormat("<%s>",args[i]);
				sxml += Utils.StringFormat("<![CDATA[%s]]>",args[i+1]);
				sxml += Utils.StringFormat("</%s>",args[i]);
			}
		}
		sxml += Utils.StringFormat("</%s>",command);
		res = (String)SendTo(from, to, what, ARG1_XML, arg2, "data", sxml); 
		return res;
	}

	/**
	 * Sends from mname with arg2 0 so a fresh id is assigned; false selects WHAT_COMMAND and true
	 * a blocking request.
	 */
	public String CommandSendTo(Boolean request, String to, String command, String... args ) {
		int what = WHAT_REQUEST;
		if (request == false) what = WHAT_COMMAND;
		return CommandSend(mname, to, what, 0 , command, args);
	}
	
	public String CommandSendTo(Boolean request, uXmlCommand cmd) {
		int what = WHAT_REQUEST;
		if (request == false) what = WHAT_COMMAND;
		String res = "";
		
		// Writes what and request onto cmd before serializing, so the XML attributes agree with
		// the message; cmd's own from, to and uptime are used.
		cmd.SetAtt("what", Integer.toString(what));
		cmd.SetAtt("request", "%s", request);

		res = (String)SendTo(cmd.from(), cmd.to(), what, uBridge.ARG1_XML, cmd.uptime(), "data", cmd.GetXml());

		return res;
	}
	
	/**
	 * Only a request attribute exactly equal to "true" makes a blocking request; any other value
	 * or a missing attribute sends a command.
	 */
	public String CommandSendTo(uXmlCommand cmd) {
		String request = cmd.GetAtt("request");
		Boolean brequest = false;
		if ((request != null) && (true == request.equals("true"))) brequest = true;
		return CommandSendTo(brequest, cmd);
	}
	
	
	/**
	 * Sends the formatted payload as WHAT_RESPONSE with the original uptime so the requester's
	 * entry matches; it does not wait, since this is not a request.
	 */
	public void ResponseData(String from,String to, int uptime, String data, Object... args) {
		String sdata = "";
		if (data != null) sdata = Utils.StringFormat(data, args);
		SendTo(from, to, WHAT_RESPONSE, ARG1_XML, uptime, "data", sdata);
	}

	/**
	 * Replies from cmd's recipient to its sender, once: skipped when cmd is empty or already
	 * answered, then marked as answered.
	 */
	public void ResponseData(uXmlCommand cmd, String value, Object... args ) {
		if ((true != cmd.IsEmpty()) && (true != cmd.isSentResponse())) {
			ResponseData(cmd.to(), cmd.from(), cmd.uptime(), value, args);
			cmd.SetSentResponse(true);
		}
	}
	
	/**
	 * Wraps the value in a "response" element of an XML command named cmd and sends it as
	 * WHAT_RESPONSE through CommandSend.
	 */
	public void ResponseXml(String from,String to, int uptime, String cmd, String value, Object... args) {
		String svalue = "";
		if (value != null) svalue = Utils.StringFormat(value, args);
		CommandSend(from, to, WHAT_RESPONSE, uptime, cmd, "response", svalue);
	}

	public void ResponseXml(uXmlCommand cmd, String value, Object... args ) {
		if ((true != cmd.IsEmpty()) && (true != cmd.isSentResponse())) {
			ResponseXml(cmd.to(), cmd.from(), cmd.uptime(), cmd.cmd(), value, args);
			cmd.SetSentResponse(true);
		}
	}
	
	/**
	 * Sends cmd's own XML back as the response value; the inner overload already marks cmd as
	 * answered.
	 */
	public void ResponseXml(uXmlCommand cmd) {
		if ((true != cmd.IsEmpty()) && (true != cmd.isSentResponse())) {
			ResponseXml(cmd, cmd.GetXml());
			cmd.SetSentResponse(true);
		}
	}
	
	
}
