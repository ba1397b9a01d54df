/*
 * Runs a background worker that owns an XML command document and executes the commands it
 * receives. Bridge messages arrive in handleMessage: responses are forwarded straight to the
 * bridge group, and commands and requests are appended to the document under a shared lock. The
 * worker thread first loads the storage and download nodes. It then polls every 100 ms, takes each
 * ready command under the same lock and splits its target list. Local targets are dispatched by
 * command name to uCmdManager and all other targets go to the bridge group. About once a second it
 * saves the document and the storage file if they are flagged as changed.
 */
package com.android.metro.metroapp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uLock;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.tools.uSystemController;
import com.android.metro.tools.uXmlDoc;

import java.util.StringTokenizer;

public class uXMLManager implements Runnable, Handler.Callback
{
	private uDebug udebug = new uDebug( 32 , "[XMLManager]" );
 

	/**
	 * Polled by the worker loop; setting it true ends run after the current pass, and the thread
	 * then clears bState.
	 */
	public Boolean	bExit			= false;
	/**
	 * Set true by run only after the initial storage, download and preference loads, which is what
	 * CreateThread waits for; reset to false when the loop exits.
	 */
	public  Boolean	bState			= false;
	
	public uBridgeGroup mBridgeGroup	= null;
	
	/**
	 * Guards the document's command queue: held by handleMessage while appending and by run while
	 * taking and executing a command, so the two never touch the queue at once.
	 */
	private uLock lock			= null;
	private uXmlDoc mxmldoc		= null;
	private Thread mThread 		= null;
	private uCmdManager  mCmdManager	= null;
	/**
	 * Optional; when null, the preference sync at the start of run is skipped.
	 */
	private uSystemController msystem	= null;
	/**
	 * Passed to mxmldoc.Save each time the worker finds the document updated.
	 */
	private String sdump		= null;

	
	//	create  thread handler
	public uXMLManager() 
	{
		udebug.InFnc();
		
		lock = new uLock();
		
		mBridgeGroup	= new uBridgeGroup();
		mxmldoc 		= new uXmlDoc();
		mxmldoc.Create();
		
		// The command manager shares this document and bridge group, so the commands it runs
		// change the same state the worker saves.
		mCmdManager		= new uCmdManager( mxmldoc , mBridgeGroup );
	}
	//	-------------------------------------------------

	public void SetDumpPath(String sfile , Object...params)
	{
		sdump = Utils.StringFormat( sfile , params );
	}

	//	add bridge
	public uBridge NewAddBridge(String sname) 
	{
		udebug.InFnc();
		udebug.lm("name= %s" , sname );
		
		uBridge mbridge = mBridgeGroup.NewAddBridge(sname);
		// Registers this object as the bridge's message callback, which is how COMMAND, REQUEST
		// and RESPONSE messages reach handleMessage.
		mbridge.SetCallBack(this);
		
		return mbridge;
	}
	
	//	create thread;
	public Thread CreateThread()
	{
		// Repeated calls return the first thread instead of starting a second worker.
		if( mThread != null ) return mThread;
		
		mThread = new Thread(this);
		mThread.setName( "XMLManager.CreateThread" );
		mThread.start();
		
		//	wait until the worker loop is running
		while( bState == false ) Utils.Sleep( 500 );
		return mThread;
	}
	
	//	handle message
	@Override
	public boolean handleMessage(Message msg) 
	{
		//	connect : left to the bridge
		if( uBridge.WHAT_CONNECTED == msg.what	)	return false;
		
		// Returning false for CONNECTED lets the Handler run its own handleMessage as well;
		// message kinds not listed here fall through and are reported as handled without any
		// action.
		if((uBridge.WHAT_COMMAND == msg.what) ||
		   (uBridge.WHAT_REQUEST == msg.what) ||
		   (uBridge.WHAT_RESPONSE == msg.what)
		   )
		{
			String to = "";
			String from = "";
			String sxml = "";
			
			// Without a bundle all three strings stay empty; Bundle.getString returns null for a
			// missing key, so any of them can still be null.
			Bundle data = msg.getData();
			if( data != null	)
			{
				from 	= data.getString("from");
			    to 		= data.getString("to");
			    sxml	= data.getString("data");
			}	
			    //	2001 : toss directly to the bridge group
			if( uBridge.WHAT_RESPONSE == msg.what	)
			{
			    udebug.cmd( 32 , ">>>> [XMLManager]TossTo from = %s" , from );
			    udebug.cmd( 32 , ">>>> [XMLManager]TossTo to = %s" , to );
			    udebug.cmd( 32 , ">>>> [XMLManager]TossTo msg.what = %d" , msg.what );
			    udebug.cmd( 32 , ">>>> [XMLManager]TossTo uptime = %d" , msg.arg2 );
			    udebug.cmd( 36 , ">>>> [XMLManager] data = %s" , sxml );
			    
				// Responses bypass the command queue and the lock and are forwarded at once, with
				// arg1 and arg2 unchanged and the XML under the key "data".
				mBridgeGroup.TossData( from , to , msg.what , msg.arg1 , msg.arg2 , "data" , sxml );
			    
				return true;
			}
			
			udebug.cmd( 36 , ">>>> [XMLManager] from = %s" , from );
		    udebug.cmd( 36 , ">>>> [XMLManager] to = %s" , to );
		    udebug.cmd( 36 , ">>>> [XMLManager] msg.what = %d" , msg.what );
		    udebug.cmd( 36 , ">>>> [XMLManager] uptime = %d" , msg.arg2 );
		    udebug.cmd( 36 , ">>>> [XMLManager] data = %s" , sxml );
		    
			// The text is only queued here; the worker parses and runs it on a later pass, so
			// handleMessage returns before the command executes.
			lock.lock();
			mxmldoc.AddCommandText( sxml );
			lock.unlock();
		}	
		return true;
	}
	//	-------------------------------------------------
	
	@Override
	public void run() 
	{
		udebug.InFnc();
		
		long ltime = System.currentTimeMillis();
		// 3600000 ms is one hour, so the debug log is first written an hour after the thread
		// starts.
		long ldebug_backup = ltime + 3600000L;
		udebug.Line();
		mxmldoc.SetDefault();
		mxmldoc.LoadStorage( uDEF.PathSDCARD_storage_storage_xml );
		mxmldoc.LoadNode( "/system/info/downloads" ,  uDEF.PathSDCARD_storage_downloads_xml );
		// Runs before bState is set, so CreateThread returns only after preferences have been
		// synced into the document.
		if( msystem != null ) msystem.SyncPreferenceXml( mxmldoc );
		
		udebug.lm( "bState = true \n" );
		bState = true;
		
		udebug.lm( 33 , "while... \n" );
		while( bExit == false )	
		{
			Utils.Sleep(100);
			
			long uptime = System.currentTimeMillis();
			
			//	dump debug log to file once an hour
			if( uptime > ldebug_backup	)
			{
				uDebug.ToFile();
				ldebug_backup = uptime + 3600000L;
			}

			//	once per second, save changed storage to file...
			long ltick = uptime - ltime;
			// Example: ltime 0 and uptime 1050 give ltick 1050, so the block runs and ltime
			// becomes 1050. Its saves therefore happen about once a second, not on every 100 ms
			// pass.
			if( 1000L < ltick	)
			{
				ltime = uptime;
				CheckThread();

				if( true == mxmldoc.isUpdate() 	)
				{
					mxmldoc.Save( sdump );
				}
				
				//	Save Storage.xml
				if( true == mxmldoc.isStorageUpdate() 	)
				{
					udebug.lm( 33 , "mxmldoc.SaveStorage(%s)" , uDEF.PathSDCARD_storage_storage_xml );
					// Target flags storage for set* and reset commands, so those changes reach the
					// storage file within about a second.
					mxmldoc.SaveStorage( uDEF.PathSDCARD_storage_storage_xml );
				}				
			}
			
			//	Read/Write XML Command
			if( mxmldoc.IsReadyCommand() )
			{
				// Only one command is taken per pass. The lock is held across Target, so
				// handleMessage blocks on the lock while a command runs.
				lock.lock();
				uXmlCommand cmd = mxmldoc.GetCommand(); 				
				udebug.cmd( 33 , "cmd.GetCommand() = %s" , cmd.GetXml() );
				Target(cmd);
				
				cmd.release();
				
				lock.unlock();
			}
		}
		udebug.OutFnc();
		
		bState = false;
	}
	
	//	with | 
	private void Target(uXmlCommand cmd) 					
	{
		// A list such as "Manager|window1" gives two passes: "Manager" is handled locally through
		// Command and "window1" is tossed to the bridge group.
		StringTokenizer to = new StringTokenizer( cmd.to() , "|" );
		
		while( to.hasMoreElements()	)
		{
			String starget = to.nextToken();
			String strCmd = cmd.cmd();
			
			// A command without a name stops processing of all remaining targets.
			if( strCmd == null		) return;

			//	Write Xml File , command for overlay view
			if( 	("sethome".equals(strCmd))		||
					("home".equals(strCmd))			||
					("open".equals(strCmd))			||
					("show".equals(strCmd))			||
					("hide".equals(strCmd))			||
					("play".equals(strCmd))
				) 
			{
				// Overlay-view commands are written into the document for each target, whether or
				// not that target is local.
				mCmdManager.WriteToXML( cmd , starget );
			}
			
			// However a target is routed, a command whose name starts with "set" (sethome,
			// set_action and setxmlatt included) or equals "reset" then marks storage as changed.
			if( true ==  IsTarget(starget))
			{
				Command(starget , cmd);
			}
			else
			{
		        udebug.cmd( 32 , "[%s] Toss from[%s] to[%s]"  , "uXMLManager" , cmd.from() , cmd.to() );
				mBridgeGroup.TossXml( starget , cmd );
			}

			//	Manager storage udpated...
			if( strCmd.startsWith( "set") || strCmd.equals( "reset" ) ) mxmldoc.storage_update(true);
		}
	}
	
	
	public void Command(String target , uXmlCommand cmd)
	{
		// Stays false for "UnKnown" and for any unlisted name, so those are logged as failures.
		Boolean bcommand = false;
		
		// Only the exact string "true" sends a reply; a missing attribute means no reply is sent.
		String request = cmd.GetAtt( "request");
		
		String strCmd = cmd.cmd();
		
		if(  	"UnKnown".equals(strCmd)						)
		{
			//	nothing to run
		}
		else if( "action".equals(strCmd) 						)
		{
			bcommand = mCmdManager.action( target , cmd );
		}
		else if( "download".equals(strCmd)					)
		{
			bcommand = mCmdManager.download( target , cmd );
		}
		else if( "file_copy".equals(strCmd)					)
		{
			bcommand = mCmdManager.file_copy( target , cmd );
		}
		else if( "file_remove".equals(strCmd)					)
		{
			bcommand = mCmdManager.file_remove( target , cmd );
		}
		else if( "get".equals(strCmd)							)
		{
			bcommand = mCmdManager.get( target , cmd );
		}
		else if( "get2".equals(strCmd)						)
		{
			bcommand = mCmdManager.get2( target , cmd );
		}
		else if( "get_hdmi_resolution".equals(strCmd)			)
		{
			bcommand = mCmdManager.get_hdmi_resolution( target , cmd );
		}
		else if( "hdmi_resolution".equals(strCmd)				)
		{
			bcommand = mCmdManager.hdmi_resolution( target , cmd );
		}
		else if( "hotkey".equals(strCmd)						)
		{
			bcommand = mCmdManager.hotkey( target , cmd );
		}
		else if( "hotkey_disable".equals(strCmd)				)
		{
			bcommand = mCmdManager.hotkey_disable( target , cmd );
		}
		else if( "hotkey_event".equals(strCmd)				)
		{
			bcommand = mCmdManager.hotkey_event( target , cmd );
		}
		else if( "hotkey_table_sync".equals(strCmd)			)
		{
			bcommand = mCmdManager.hotkey_table_sync( target , cmd );
		}
		else if( "if".equals(strCmd)							)
		{
			bcommand = mCmdManager.iF( target , cmd );
		}
		else if( "load".equals(strCmd)						)
		{
			bcommand = mCmdManager.load( target , cmd );
		}
		else if( "reset".equals(strCmd)						)
		{
			bcommand = mCmdManager.reset( target , cmd );
		}
		else if( "reset_action".equals(strCmd)				)
		{
			bcommand = mCmdManager.resetAction( target , cmd );
		}
		else if( "save".equals(strCmd)						)
		{
			bcommand = mCmdManager.save( target , cmd );
		}
		else if( "set_action".equals(strCmd)					)
		{
			bcommand = mCmdManager.setAction( target , cmd );
		}
		else if( "set".equals(strCmd)							)
		{
			bcommand = mCmdManager.set( target , cmd );
		}
		else if( "setxmlatt".equals(strCmd)						)
		{
			bcommand = mCmdManager.setxmlatt( target , cmd );
		}
		else if( "sleep".equals(strCmd)						)
		{
			bcommand = mCmdManager.sleep( target , cmd );
		}
		else if( "task".equals(strCmd)						)
		{
			bcommand = mCmdManager.task( target , cmd );
		}
		else if( "unzip".equals(strCmd)						)
		{
			bcommand = mCmdManager.unzip( target , cmd );
		}

		if( bcommand == false	)
		{
			udebug.lm( 31 , "bcommand false = %s",  cmd.GetXml() );
		}
		
		if( true == "true".equals(request)	)
		{
			// The reply carries the handler's boolean result as text, "true" or "false".
			mBridgeGroup.ResponseData(cmd, "%s" , bcommand );
		}
	}


	//	Check Thread Process
	public void CheckThread(	)
	{
		
	}
	
	//	is Target
	public  Boolean IsTarget(String starget) 
	{
		// Exact, case-sensitive matches; any other name, window names included, is routed to the
		// bridge group by Target.
		return 	  (true == starget.equals( "Manager" )) 	? true :
				  (true == starget.equals( "system" )) 		? true :
				  (true == starget.equals( "info" ))   		? true :
				  (true == starget.equals( "temp" ))   		? true :	  
				  (true == starget.equals( "storage" )) 	? true : false;	
	}
	
	/**
	 * Takes effect only if called before CreateThread, since run reads msystem once at startup.
	 */
	public void SetSystemReference(uSystemController msc)
	{
		msystem = msc;
	}
	
}
