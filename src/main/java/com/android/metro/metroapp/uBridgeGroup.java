/*
 * Keeps an ordered list of uBridge objects and routes messages to them by target name. Outgoing
 * sends split the "to" string on "|" and offer each token to every bridge whose IsTarget accepts
 * it, so one token can reach several bridges. Responses go back only to the first bridge that
 * accepts the command's sender. Bridges are created and registered through NewAddBridge and
 * removed by name through DelBridge, and every lookup scans the list in insertion order.
 */
package com.android.metro.metroapp;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class uBridgeGroup {
	private uDebug             udebug  = new uDebug(32, "[BridgeGroup]");
	private ArrayList<uBridge> mbridges  = new ArrayList<uBridge>();
	
	public uBridgeGroup()
	{
	}

	public uBridge NewAddBridge()
	{
		uBridge bridge = new uBridge();
		
		mbridges.add(bridge);
		
		return bridge;
	}

	public uBridge NewAddBridge(String Name)
	{
		uBridge bridge = new uBridge(Name);
		
		mbridges.add(bridge);
		
		return bridge;
	}

	/**
	 * Removes only the first bridge whose name matches and returns false when none does; a later
	 * bridge with the same name is left in place.
	 */
	public Boolean DelBridge(String Name)
	{
		Iterator<uBridge> it = mbridges.iterator();
		while(it.hasNext())
		{
			uBridge b = it.next();

			if(b.GetName().equals(Name))
			{
				it.remove();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the first bridge with this exact name, or null when none matches.
	 */
	public uBridge GetBridge(String sname)
	{
		uBridge bridge = null;
		Iterator<uBridge> it = mbridges.iterator();
		while(it.hasNext())
		{
			bridge = it.next();
			
			if(bridge.GetName().equals(sname))
			{
				return bridge;
			}
		}
		
		return null;
	}
	/**
	 * Unlike CommandSendTo, this stops at the first bridge that accepts the target, even if others
	 * would accept it too.
	 */
	public uBridge GetBridgeforTarget(String target)
	{
		uBridge bridge = null;
		Iterator<uBridge> it = mbridges.iterator();
		while(it.hasNext())
		{
			bridge = it.next();
			
			if(true == bridge.IsTarget(target))
			{
				return bridge;
			}
		}
		
		return null;
	}
	
	public void CommandSendTo(Boolean self, String to, String command, String ... params)
	{
		// StringTokenizer skips empty tokens, so "a||b" yields just "a" and "b"; a bridge
		// accepting both receives two calls, each naming one target.
		StringTokenizer st = new StringTokenizer(to, "|");
    	
    	while(st.hasMoreElements())
    	{
			String starget = st.nextToken();

    		Iterator<uBridge> it = mbridges.iterator();
        	while(it.hasNext())
        	{
        		uBridge b = it.next();
        		
                if(true == b.IsTarget(starget))
                {
            		b.CommandSendTo(self, starget, command, params); 
                }	
        	}
		}
	}

	public void SendTo(String from, String to, int msgid, int msgflag, int extraflag, String name, String format, Object ... params)
	{
		StringTokenizer st = new StringTokenizer(to, "|");
    	
    	while(st.hasMoreElements())
    	{
			String starget = st.nextToken();

    		Iterator<uBridge> it = mbridges.iterator();
        	while(it.hasNext())
        	{
        		uBridge b = it.next();

        		if(true == b.IsTarget(starget))
                {
            		b.SendTo(from, starget, msgid, msgflag, extraflag, name, format, params);
                }
        	}
		}
	}
	
	/**
	 * The reply is routed by the command's sender, and the loop breaks after the first accepting
	 * bridge, so each reply is delivered at most once.
	 */
	public void ResponseData(uXmlCommand xmlCMD, String data, Object ... params)
	{
		String starget = xmlCMD.from();

    	Iterator<uBridge> it = mbridges.iterator();
    	while(it.hasNext())
    	{
    		uBridge b = it.next();

    		if(true == b.IsTarget(starget))
            {
        		b.ResponseData(xmlCMD, data, params);
        		break;
            }
    	}
	}
	
	public void ResponseXml(uXmlCommand xmlCMD, String xml, Object ... params)
	{
		String starget = xmlCMD.from();

    	Iterator<uBridge> it = mbridges.iterator();
    	while(it.hasNext())
    	{
    		uBridge b = it.next();

    		if(true == b.IsTarget(starget))
            {
        		b.ResponseXml(xmlCMD, xml, params);
        		break;
            }
    	}
	}
	
	public void TossData(String from, String to, int msgid, int msgflag, int extraflag, String name, String xml, Object ... params)
	{
		StringTokenizer st = new StringTokenizer(to, "|");
		
		// Logged once for the whole route before splitting; each actual delivery is logged again
		// below.
		udebug.cmd("%s -> %s %d, %d,%d,%s,%s",from,to,msgid,msgflag,extraflag,name,Utils.StringFormat(xml, params));
		
    	while(st.hasMoreElements())
    	{
			String starget = st.nextToken();
			
	    	Iterator<uBridge> it = mbridges.iterator();
	    	while(it.hasNext())
	    	{
	    		uBridge b = it.next();
	    		
	    		if(true == b.IsTarget(starget))
	            {
	    			udebug.cmd("Toos(%s,%s,%d,%d,%d,%s,%s)",from,starget,msgid,msgflag,extraflag,name,Utils.StringFormat(xml, params));
	        		b.TossTo(from, starget, msgid, msgflag, extraflag, name, xml, params);
	            }
	    	}
		}
	}
	
	/**
	 * Non-command messages are dropped; commands are re-sent to the given target, addressed to it
	 * alone, with flag 1 and their uptime as extraflag.
	 */
	public void TossXml(String to, uXmlCommand xmlCMD)
	{
		if(xmlCMD.IsCommand())
		{
			String sto = xmlCMD.to();
			// The "to" attribute is rewritten before GetXml so the serialized XML names the new
			// target, then restored so the caller's command keeps its original addressee.
			xmlCMD.SetAtt("to", "%s", to);
			TossData(xmlCMD.from(), to, xmlCMD.what(), 1, xmlCMD.uptime(), "data", xmlCMD.GetXml());
			xmlCMD.SetAtt("to", "%s", sto);
		}
	}
}
