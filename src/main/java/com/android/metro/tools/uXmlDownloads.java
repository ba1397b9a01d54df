/*
 * Runs file downloads described by XML commands and keeps their state in an XML document. A
 * running download is a "download" element under /system/threads/downloads, and a finished one is
 * appended under /system/storage/downloads. AddDownload wraps a command in an XmlDownload, which
 * appends the command's root under the threads node, drops any stored entry for the same name or
 * local path, joins arrayDownloads and starts a worker thread. The thread streams the remote value
 * into the local file through uHttp, and the uHttp callbacks write lengths into the element and
 * queue the commands listed under event/begin and event/end. The lookup methods search both nodes
 * by name, and a stored entry wins over a running one.
 */
package com.android.metro.tools;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uHttp;
import com.android.metro.bridge.uXmlCommand;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

public class uXmlDownloads
{
	private uDebug									udebug				= new uDebug ( 32, "[XmlDownloads]" );
	/**
	 * Worker threads remove their own entries while IsDownloadDone iterates, and a
	 * CopyOnWriteArrayList iterator works on a snapshot, so this never throws
	 * ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<XmlDownload>		arrayDownloads		= new CopyOnWriteArrayList<XmlDownload>();
	
	private uXmlDoc									mxmldoc				= null;
	private Element									nodeThreadsDownloads= null;
	private Element									nodeStorageDownloads= null;

	public uXmlDownloads ( uXmlDoc xmldoc )
	{
		this.mxmldoc					= xmldoc;
		// Both parent nodes are looked up first and created through Set only when Get returns
		// null, so later methods can search under them.
		this.nodeThreadsDownloads		= (Element) this.mxmldoc.Get ( "/system/threads/downloads" );
		if ( null == this.nodeThreadsDownloads )
		{
			this.udebug.lm ( 35, "create node /system/threads/downloads" );
			this.nodeThreadsDownloads	= (Element) this.mxmldoc.Set ( "/system/threads/downloads" );
		}
		
		
		
		this.nodeStorageDownloads		= (Element) this.mxmldoc.Get ( "/system/storage/downloads" );
		if ( null == this.nodeStorageDownloads )
		{
			this.udebug.lm ( 35, "create node /system/storage/downloads" );
			this.nodeStorageDownloads	= (Element) this.mxmldoc.Set ( "/system/storage/downloads" );
		}		
	}

	/**
	 * Returns true when the document or either parent node is missing; hasThread, hasDownload and
	 * DelDownloadStorage then report nothing found or do nothing.
	 */
	private Boolean isNull ()
	{
		Boolean bret	= false;
		
		if ( null == this.mxmldoc )
		{
			this.udebug.lm ( 31, "return false" );
			bret	= true;
		}
		else if ( null == this.nodeThreadsDownloads )
		{
			this.udebug.lm ( 31, "return false" );
			bret	= true;
		}
		else if ( null == this.nodeStorageDownloads )
		{
			this.udebug.lm ( 31, "return false" );
			bret	= true;
		}
		
		return bret;
	}

	/**
	 * True only when a download element whose name attribute equals the command's name sits under
	 * the threads node, so the download is still running.
	 */
	public Boolean hasThread ( uXmlCommand cmd )
	{
		Boolean bret		= false;
		
		if ( true == this.isNull () )
			bret	= false;
		else
		{
			Element elDown	= null;
			String name		= cmd.GetAtt ( "name" );
			
			elDown			= (Element) this.mxmldoc.Get ( this.nodeThreadsDownloads, "./download[@name='%s']", name );
			if ( null == elDown )
				bret		= false;
			else
				bret		= true;
		}

		return bret;
	}

	/**
	 * Same lookup as hasThread, but under the storage node, where finished downloads are kept.
	 */
	public Boolean hasDownload ( uXmlCommand cmd )
	{
		Boolean bret		= false;
		
		if ( true == this.isNull () )
			bret	= false;
		else
		{
			Element elDown	= null;
			String name		= cmd.GetAtt ( "name" );
			
			elDown			= (Element) this.mxmldoc.Get ( this.nodeStorageDownloads, "./download[@name='%s']", name );
			if ( null == elDown )
				bret		= false;
			else
				bret		= true;
		}

		return bret;
	}
	
	
	/**
	 * Returns the new download's key, its creation time in milliseconds, or 0 for a null command.
	 * Two downloads created in the same millisecond get equal keys, and IsDownloadDone(long) then
	 * reads the first one in the list.
	 */
	public long AddDownload ( uXmlCommand cmd )
	{
		long ret			= 0;
	
		if ( null == cmd )
			ret				= 0;
		else
		{
			XmlDownload dn	= new XmlDownload ( cmd );
			dn.AddThread ();
			ret				= dn.GetKey ();
		}

		return ret;
	}
	
	/**
	 * Removes the stored entry for the command's download so a new download replaces it; an empty
	 * or missing name attribute leaves storage untouched.
	 */
	public void DelDownloadStorage ( uXmlCommand cmd )
	{
		if ( true == this.isNull () )
			this.udebug.lm ( 31, "return" );
		else if ( null == cmd )
			this.udebug.lm ( 31, "return" );
		else
		{
			Element nodeDel		= null;
			String name			= cmd.GetAtt ( "name" );
			
			if ( null == name || name.length () <= 0 )
			{
				this.udebug.lm ( 31, "return" );
			}
			else
			{
				String local		= cmd.GetNodeValue ( "local" );
				
				this.udebug.lm ( "local = %s", local );
				nodeDel	= (Element) this.mxmldoc.Get ( this.nodeStorageDownloads, "./download[@name='%s']", name );
				if ( null == nodeDel )
				{
					// fall back to matching by local path
					if ( null != local && local.length () > 0 )
						 nodeDel	= (Element) this.mxmldoc.Get ( this.nodeStorageDownloads, "./download[local='%s']", local );
				}
				
				this.udebug.lm ( "Find Node ./download[@name='%s'] = %s", name, nodeDel );
				if ( null != nodeDel )
				{
					// Both versions feed only the log line; the element is removed whatever they
					// are.
					String version_old	= nodeDel.getAttribute ( "version" );
					String version_new	= cmd.GetAtt ( "version" );
					
					this.udebug.lm ( 33, "remove [%s] (%s -> %s)", name, version_old, version_new );
					nodeDel.getParentNode ().removeChild ( nodeDel );
				}
			}
		}		
	}

	/**
	 * Returns true when no listed download has this key. Every finished or failed download calls
	 * DelThread, which takes it off the list, so an unknown key is counted as done.
	 */
	public Boolean IsDownloadDone ( long key )
	{
		Boolean bret		= true;

		Iterator<XmlDownload> iter	= this.arrayDownloads.iterator ();
		while ( iter.hasNext () )
		{
			XmlDownload dn			= iter.next ();
			if ( dn.GetKey () == key )
			{
				bret		= dn.IsDone ();
				break;
			}

		}
		
		return bret;
	}
	
	/**
	 * Done unless an element with this name is still under the threads node; when neither node has
	 * it, the error is logged and true is still returned.
	 */
	public Boolean IsDownloadDone ( String name )
	{
		Boolean bret		= true;
		
		Element el1			= (Element) this.mxmldoc.Get ( this.nodeThreadsDownloads, "./download[@name='%s']", name );
		Element el2			= (Element) this.mxmldoc.Get ( this.nodeStorageDownloads, "./download[@name='%s']", name );
		if ( null != el1 )
			bret			= false;
		else if ( null == el1 && null == el2 )
		{
			this.udebug.lm ( 31, "Error maybe download error" );
			bret			= true;
		}
		else
			bret			= true;
		
		return bret;
	}
	
	/**
	 * Reads the length attribute of the local child; when both nodes hold the name, the stored
	 * value overrides the running one, so a running 100 and a stored 500 give 500. Returns 0 when
	 * neither exists or the attribute is empty.
	 */
	public Long LocalLength ( String name )
	{
		String slength		= "0";
		long length			= 0;
		
		Element el1			= (Element) this.mxmldoc.Get ( this.nodeThreadsDownloads, "./download[@name='%s']", name );
		Element el2			= (Element) this.mxmldoc.Get ( this.nodeStorageDownloads, "./download[@name='%s']", name );
		
		if ( null == el1 && null == el2 )
			return length;
		

		
		if ( null != el1 )
			slength			= mxmldoc.GetString ( el1, "./local/@length" );
		if ( null != el2 )
			slength			= mxmldoc.GetString ( el2, "./local/@length" );
		if ( null != slength && slength.length () > 0 )
			length			= Utils.parseLong ( slength );
		
		return length;		
	}

	/**
	 * Same precedence as LocalLength, but reads the length attribute of the remote child.
	 */
	public Long RemoteLength ( String name )
	{
		String slength		= "0";
		long length			= 0;
	
		Element el1			= (Element) this.mxmldoc.Get ( this.nodeThreadsDownloads, "./download[@name='%s']", name );
		Element el2			= (Element) this.mxmldoc.Get ( this.nodeStorageDownloads, "./download[@name='%s']", name );
		if ( null == el1 && null == el2 )
			return length;
		
		
		
		if ( null != el1 )
			slength			= mxmldoc.GetString ( el1, "./remote/@length" );
		if ( null != el2 )
			slength			= mxmldoc.GetString ( el2, "./remote/@length" );
		
		if ( null != slength && slength.length () > 0 )
			length			= Utils.parseLong ( slength );
	
		return length;
	}

	/**
	 * Stored version wins over the running one; returns "" when neither element exists.
	 */
	public String Version ( String name )
	{
		String version = "", sret_old= "", sret_new	= "";
		
		Element el1			= (Element) this.mxmldoc.Get ( this.nodeThreadsDownloads, "./download[@name='%s']", name );
		Element el2			= (Element) this.mxmldoc.Get ( this.nodeStorageDownloads, "./download[@name='%s']", name );
		if ( null != el1 )
		{
			sret_old		= el1.getAttribute ( "version" );
			version			= sret_old;
		}
		
		if ( null != el2 )
		{
			sret_new		= el2.getAttribute ( "version" );
			version			= sret_new;
		}
		
		if ( null == version )
			version			= "";
		
		return version;
	}
	
	/**
	 * One download: builds its element, runs the transfer on its own thread and, as the uHttp
	 * callback, reports progress into the document.
	 */
	private class XmlDownload implements Runnable, uHttp.Callback
	{
		private uXmlCommand mcmd			= null;
		private Element download			= null;
		private Element event_begin			= null;
		private Element event_end			= null;
		private Element el_local			= null;
		private Element el_remote			= null;
		
		private uHttp	http				= null;
		
		private long	key					= 0;
		private Boolean isdone				= false;
		
		/**
		 * Time of the last progress write, used by httpOnRecv to throttle document updates.
		 */
		private long lrecv_update_time		= 0;
		
		public XmlDownload ( uXmlCommand cmd )
		{
			this.key						= System.currentTimeMillis ();
			
			this.mcmd						= cmd;
		}
		
		/**
		 * The element is appended before the old stored entry is removed and before the thread
		 * starts, so run sees it. Joining arrayDownloads before start makes IsDownloadDone(key)
		 * report false until the thread finishes.
		 */
		public void AddThread ()
		{
			uXmlDownloads.this.udebug.InFnc ();
			
			this.AppendNode ( this.mcmd );
			
			uXmlDownloads.this.DelDownloadStorage ( mcmd );
			
			uXmlDownloads.this.arrayDownloads.add ( this );
	
			Thread t			= new Thread ( this );
			t.setName ( "XmlDownloads.Thread" );
			t.start ();
		}
		
		/**
		 * Clearing download after removal makes a second call do nothing.
		 */
		private void DelNode ()
		{
			uXmlDownloads.this.udebug.InFnc ();
			
			if ( null != download )
			{
				uXmlDownloads.this.udebug.lm ( 33, "download.getParentNode().removeChild(download)" );
				download.getParentNode ().removeChild ( download );
				download = null;
			}		
		}
		
		/**
		 * A failed list removal is only logged; the element is removed either way.
		 */
		public void DelThread ()
		{
			uXmlDownloads.this.udebug.InFnc ();

			Boolean bret			= false;
			bret					= uXmlDownloads.this.arrayDownloads.remove ( this );
			if ( false == bret )
			{
				uXmlDownloads.this.udebug.lm ( 31, "Error arrayDownloads.remove(this)" );
				if ( null != download )
				{
					uXmlDownloads.this.udebug.lm ( 31, "Error name = %s", download.getAttribute ( "name" ) );
				}
			}
			
			this.DelNode ();
		}
		
		/**
		 * Runs only while download is null, so the element, its times nodes and the cached event,
		 * local and remote elements are built once. run aborts through DelThread if any of them is
		 * null.
		 */
		private void AppendNode ( uXmlCommand cmd )
		{
			if ( null == download )
			{
				download			= uXmlDownloads.this.mxmldoc.AppendChild ( uXmlDownloads.this.nodeThreadsDownloads, cmd.root () );
				uXmlDownloads.this.mxmldoc.Set ( download, "./times/create", uDEF.TimeFormat.format ( new Date () ) );
				uXmlDownloads.this.mxmldoc.Set ( download, "./times/begin" );
				uXmlDownloads.this.mxmldoc.Set ( download, "./times/end" );
				
				event_begin			= (Element) uXmlDownloads.this.mxmldoc.Get ( download, "./event/begin" );
				event_end			= (Element) uXmlDownloads.this.mxmldoc.Get ( download, "./event/end" );
				el_local			= (Element) uXmlDownloads.this.mxmldoc.Get ( download, "./local" );
				el_remote			= (Element) uXmlDownloads.this.mxmldoc.Get ( download, "./remote" );

				String remote		= uXmlDownloads.this.mxmldoc.GetCDATA ( el_remote );
				http				= new uHttp ( remote, this );
			}
		}
		
		public Long GetKey ()
		{
			return this.key;
		}
		
		/**
		 * Evaluates the path relative to this download's element; "" when it has none.
		 */
		public String GetValue ( String name )
		{
			String sret = "";
			
			if ( null != download )
				sret = uXmlDownloads.this.mxmldoc.GetString ( download, "./%s", name );
			
			return sret;
		}
		
		/**
		 * Asks uHttp to stop the transfer; nothing happens before AppendNode has created http.
		 */
		public void Cancel ()
		{
			if ( null != http )
				http.setBreak ();
		}
		
		public Boolean IsDone ()
		{
			return this.isdone;
		}
		
		@Override
		public void run ()
		{
			// Without an element, a client or the local and remote nodes there is nothing to do,
			// so the download is dropped and isdone stays false.
			if ( null == download || null == http || null == el_local || null == el_remote )
			{
				this.DelThread ();
			}
			else
			{
				FileOutputStream fos			= null;
				String local					= uXmlDownloads.this.mxmldoc.GetCDATA ( el_local );
				uXmlDownloads.this.udebug.lm ( 33, "Download target path = %s", local );
				
				if ( local == null || local.length () <= 0 )
				{
					this.DelThread ();
				}
				else
				{
					File file						= new File ( local );
					File dir						= file.getParentFile ();
					// Missing parent directories are created; if the parent still isn't a
					// directory, the download is dropped.
					if ( null != dir && dir.isDirectory () == false )
					{
						dir.mkdirs ();
						if ( dir.isDirectory () == false )
						{
							this.DelThread ();
							return;
						}
					}
					
					// A failed open drops the download without touching the local file.
					if ( false == http.Open () )
						this.DelThread ();
					else
					{
						Boolean is_ok					= false;
						try
						{
							// FileOutputStream truncates any existing file at the target path.
							fos = new FileOutputStream ( file );
							
							// The begin time is written only once the file is open, just before
							// streaming.
							Element node_begin		= (Element) uXmlDownloads.this.mxmldoc.Get ( download, "./times/begin" );
							uXmlDownloads.this.mxmldoc.SetCDATA ( node_begin, uDEF.TimeFormat.format ( new Date () ) );
							
							uXmlDownloads.this.udebug.lm ( "begin http.GetStream(fos)" );
							http.GetStream ( fos );
							uXmlDownloads.this.udebug.lm ( "end http.GetStream(fos)" );
							
							Element node_end				= (Element) uXmlDownloads.this.mxmldoc.Get ( download, "./times/end" );
							uXmlDownloads.this.mxmldoc.SetCDATA ( node_end, uDEF.TimeFormat.format ( new Date () ) );

							// Set only when streaming returned without a FileNotFoundException, so
							// it decides whether the file is kept or deleted below.
							is_ok							= true;

						}
						catch ( FileNotFoundException ex )
						{
							uXmlDownloads.this.udebug.lm ( 31, "Error %s", ex.getMessage () );
							ex.printStackTrace ();
						}
						finally
						{
							if ( null != fos )
							{
								try
								{
									fos.close ();
								}
								catch ( IOException ex )
								{
									uXmlDownloads.this.udebug.lm ( 31, "Error %s", ex.getMessage () );
									ex.printStackTrace ();
								}
								fos				= null;
							}
						}
						
						// Only HTTP 200 counts as success.
						uXmlDownloads.this.udebug.lm ( 33, "http.GetResponseCode() = %d", http.GetResponseCode () );
						
						// a target that could not be opened for writing is no finished download, and is
						// left as it was
						if ( true == is_ok && HttpURLConnection.HTTP_OK == http.GetResponseCode () )
						{
							// keep the finished download in storage, without its events
							if ( null != uXmlDownloads.this.nodeStorageDownloads )
							{
								// The element is appended under storage, then its event child is
								// removed from the stored copy so the begin and end commands
								// aren't kept with it.
								Element storage_download	= uXmlDownloads.this.mxmldoc.AppendChild ( uXmlDownloads.this.nodeStorageDownloads, download );
								Element storage_event		= (Element) uXmlDownloads.this.mxmldoc.Get ( storage_download, "./event" );
								if ( null != storage_event )
									storage_event.getParentNode ().removeChild ( storage_event );
							}
						}
						else if ( true == is_ok && true == file.exists () )
						{
							// Streaming ran but the response wasn't 200, so the written file is
							// deleted.
							uXmlDownloads.this.udebug.lm ( 31, "Fail download delete file %s", file.getAbsolutePath () );
							file.delete ();
						}

						uXmlDownloads.this.udebug.lm ( 33, "DelThread()" );
						// DelThread runs before isdone is set; from here on IsDownloadDone(key) no
						// longer finds this download and already returns true.
						this.DelThread ();
						
						isdone							= true;
					}
				}
			}
		}

		/**
		 * Stores the remote length, then queues a clone of each event/begin child. Children are
		 * looked up by index attribute 0, 1 and so on up to the child count; for children indexed
		 * 0 and 1, two commands are queued. If a clone is null the method returns without the
		 * final update.
		 */
		@Override
		public void httpOnConnect ( long length )
		{
			uXmlDownloads.this.udebug.InFnc ();

			if ( null != el_remote )
			{
				el_remote.setAttribute ( "length", Long.toString ( length ) );

				if ( null != event_begin )
				{
					if ( true == event_begin.hasChildNodes () )
					{
						for ( int i = 0; i < event_begin.getChildNodes ().getLength (); i++ )
						{
							Element cmdnode	= (Element) uXmlDownloads.this.mxmldoc.Get ( this.event_begin, "./*[@index='%d']", i );
							Element cmdnode1= (Element) uXmlDownloads.this.mxmldoc.Clone ( cmdnode );
							if ( null == cmdnode1 )
								return;
							cmdnode1.setAttribute ( "from", "Manager" );
							// The cast keeps only the low 32 bits of the current milliseconds.
							cmdnode1.setAttribute ( "uptime", Integer.toString ( (int) System.currentTimeMillis () ) );
							// Only a request attribute exactly "true" gives WHAT_REQUEST; any
							// other value, or none, gives WHAT_COMMAND.
							if ( true == cmdnode1.hasAttribute ( "request" ) )
							{
								if ( true == cmdnode1.getAttribute ( "request" ).equals ( "true" ) )
								{
									cmdnode1.setAttribute ( "what", Integer.toString ( uBridge.WHAT_REQUEST ) );
								}
								else
								{
									cmdnode1.setAttribute ( "what", Integer.toString ( uBridge.WHAT_COMMAND ) );
								}
							}
							else
							{
								cmdnode1.setAttribute ( "what", Integer.toString ( uBridge.WHAT_COMMAND ) );							
							}
							uXmlDownloads.this.udebug.lm ( "cmdnode = %s", uXmlDownloads.this.mxmldoc.ToString ( cmdnode1 ) );
							uXmlDownloads.this.mxmldoc.AddCommand ( cmdnode1 );
						}
						
						uXmlDownloads.this.udebug.lm ( "dns = %s", uXmlDownloads.this.mxmldoc.ToString ( nodeThreadsDownloads ) );
						
						// One document update after all commands have been queued.
						uXmlDownloads.this.mxmldoc.update ( true );
					}
				}
			}
		}

		/**
		 * Writes progress at most every 500 ms. The first call always writes, since the stored
		 * time starts at 0; after a write at 10000 ms, a call at 10300 is skipped and one at 10500
		 * writes.
		 */
		@Override
		public void httpOnRecv ( byte[] bytes, long size, long pos, long totalsize )
		{
			if ( null != el_local )
			{
				long lcur			= System.currentTimeMillis ();
				// refresh progress at most every 500 ms
				if ( lcur - lrecv_update_time >= 500 )
				{
					lrecv_update_time = lcur;
					
					el_local.setAttribute ( "length", Long.toString ( pos ) );

					// With an unknown total size (0 or less), the remote length shows the bytes
					// received so far.
					if ( 0 >= totalsize )
						el_remote.setAttribute ( "length", Long.toString ( pos ) );
					else
						el_remote.setAttribute ( "length", Long.toString ( totalsize ) );
					
					uXmlDownloads.this.mxmldoc.update ( true );
				}
			}
		}

		/**
		 * Writes the final local length, then queues the event/end commands the same way
		 * httpOnConnect queues the begin commands.
		 */
		@Override
		public void httpOnClose ( int what, long length )
		{
			uXmlDownloads.this.udebug.InFnc ();
			
			if ( null == this.el_remote )
				uXmlDownloads.this.udebug.lm ( 31, "return" );
			else
			{
				el_local.setAttribute ( "length", Long.toString ( length ) );
				
				if ( null == event_end )
					uXmlDownloads.this.udebug.lm ( 31, "return" );
				else if ( true == event_end.hasChildNodes () )
				{
					for ( int i = 0; i < event_end.getChildNodes ().getLength (); i++ )
					{
						Element cmdnode	= (Element) uXmlDownloads.this.mxmldoc.Get ( this.event_end, "./*[@index='%d']", i );
						Element cmdnode1= (Element) uXmlDownloads.this.mxmldoc.Clone ( cmdnode );
						if ( null == cmdnode1 )
							return;
						cmdnode1.setAttribute ( "from", "Manager" );
						cmdnode1.setAttribute ( "uptime", Integer.toString ( (int) System.currentTimeMillis () ) );
						if ( true == cmdnode1.hasAttribute ( "request" ) )
						{
							if ( true == cmdnode1.getAttribute ( "request" ).equals ( "true" ) )
							{
								cmdnode1.setAttribute ( "what", Integer.toString ( uBridge.WHAT_REQUEST ) );
							}
							else
							{
								cmdnode1.setAttribute ( "what", Integer.toString ( uBridge.WHAT_COMMAND ) );
							}
						}
						else
						{
							cmdnode1.setAttribute ( "what", Integer.toString ( uBridge.WHAT_COMMAND ) );							
						}
						uXmlDownloads.this.udebug.lm ( "cmdnode = %s", uXmlDownloads.this.mxmldoc.ToString ( cmdnode1 ) );
						uXmlDownloads.this.mxmldoc.AddCommand ( cmdnode1 );
					}
					
					// The document is updated only when end commands exist; with none, only the
					// length attribute changes.
					uXmlDownloads.this.mxmldoc.update ( true );
				}
				else
					uXmlDownloads.this.udebug.lm ( 31, "return" );
			}
		}
		
	}
}
