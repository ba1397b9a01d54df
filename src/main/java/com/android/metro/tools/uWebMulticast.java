/*
 * Manages multicast group listeners on behalf of a web page. NewMulticast joins a group, stores
 * the listener under a unique id and returns that id for the page to pass to close later; clear
 * leaves every group. Each listener built with the no-argument constructor turns received packets
 * into a call of the page's named JavaScript function. Listeners are held in a TreeMap keyed by
 * id, which is the only record of open groups.
 */
package com.android.metro.tools;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class uWebMulticast
{
	private uDebug udebug = new uDebug(33, "[WebMulticast]");
	private uWebView mParentWebView = null;

	private class MWebMulticast extends uMulticast
	{
		private long id = 0;
		private long io_time = 0;
		private String onmessage = null;

		public MWebMulticast()
		{
			super();
			init();
			/*
			** [Instead of] static CallBack()
			*/
			SetCallback
			(
				new uMulticast.Callback()
				{
					@Override
					public void
					OnMulticastRecv(
						final String sendIpAddress,
						final int sendPort,
						final String deliveryIpAddress,
						final int deliveryPort,
						final byte[] message,
						final int length
					)
					{
						if (mParentWebView != null) {
							io_time = System.currentTimeMillis();

							if (onmessage != null && onmessage.length()>0)
							{
								String scb = null;
								JSONObject jo = new JSONObject();
								try
								{
									jo.put("ip", deliveryIpAddress);
									jo.put("port", deliveryPort);
									jo.put("data", new String(message, 0, length));
									jo.put("length", length);

									// For onmessage "onMcast" and a five-byte packet "hello", the
									// page runs
									// onMcast({"ip":...,"port":...,"data":"hello","length":5}); ip
									// and port are the delivery address, not the sender's.
									scb = Utils.StringFormat("%s(%s)", onmessage, jo.toString());
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								mParentWebView.JavaScriptCallback(scb);
							}
						}
					}
				}
			);
		}
		
		/**
		 * Takes a caller-supplied callback, so no JavaScript forwarding is installed for this
		 * listener.
		 */
		public MWebMulticast(uMulticast.Callback cb)
		{
			super(cb);
			init();
		}
		
		private void init()
		{
			// The millisecond creation time is used as the id; a second multicast created in the
			// same millisecond takes the next free id, so none replaces another in the map.
			id = System.currentTimeMillis();
			while (mwebmulticasts.containsKey(id)) id++;
			io_time = System.currentTimeMillis();
		}
		
		public void setevent(String smessage)
		{
			onmessage = smessage;
		}

		public long getID()
		{
			return id;
		}
		
		/**
		 * Milliseconds since the last received packet, or since creation if none has arrived.
		 */
		public long io_idle()
		{
			return (System.currentTimeMillis() - io_time);
		}
	}
	
	private TreeMap<Long, MWebMulticast> mwebmulticasts = new TreeMap<Long, MWebMulticast>();
	
    public uWebMulticast(uWebView mwv)
    {
    	udebug.InFnc();
    	mParentWebView = mwv;
    }
    
	public long NewMulticast(String ip, int port, String onmessage)
	{
		udebug.InFnc();
		MWebMulticast mm = new MWebMulticast();
		// Until setevent runs, onmessage is null, so packets received in between are not forwarded
		// to the page.
		mm.Join(ip, port);
		mm.setevent(onmessage);
		// add multicast to list
		mwebmulticasts.put(mm.getID(), mm);
		return mm.getID();
	}

    public void clear()
    {
		udebug.InFnc();
		if (mwebmulticasts.size() > 0)
		{
			Iterator<Long> it = mwebmulticasts.keySet().iterator();
			while (it.hasNext())
			{
				Long key = it.next();
				MWebMulticast mm = mwebmulticasts.get(key);
				// Removing through the iterator before Leave empties the map during the walk
				// without a ConcurrentModificationException.
				it.remove();
				if (mm != null)
				{
					mm.Leave();
					udebug.lm(33, "close id = %d", mm.getID());
				}
			}
		}
    }

    public void close(long id)
    {
		udebug.InFnc();
		MWebMulticast mm = mwebmulticasts.remove(id);
		if (mm != null) {
			mm.Leave();
			udebug.lm(33, "MWebMulticast count = %d", mwebmulticasts.size());
		}
	}
}
