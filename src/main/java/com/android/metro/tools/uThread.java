/*
 * Runs a Runnable on its own named Thread. run marks running while the callback executes, and sets
 * exit once it returns. Exit lets other threads ask the callback to stop through the exit flag,
 * which the callback is expected to poll with isExit. It can also wait, with a timeout, for
 * running to clear.
 */
package com.android.metro.tools;

import android.os.SystemClock;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;

/*
 * Thread 를 위한 Wrapper class
*/
public class uThread implements Runnable {
	
	/**
	 * Volatile, as other threads read and set them without locking.
	 */
	private volatile Boolean exit = false;
	private volatile Boolean running = false;	
	private Thread	thread = null;
	private Runnable callback = null;
	private String mName = "Thread";
	private uDebug udebug = new uDebug( 33, "[uThread]" );

	
	public uThread(Runnable runnable)	{
		callback =  runnable;
		thread = new Thread(this);
		thread.setName( mName );
	}
	
	

	// When sync[0] is true, waits up to 10 seconds for the thread to finish, then interrupts it
	public void Exit(Boolean... sync)	{
		boolean bhang	= false;
		udebug.InFnc ( mName );
	
		// Set before any waiting, so a callback polling isExit can see it and return.
		exit = true;

		if (null != sync && 0 < sync.length )	{	
			if ( true == sync[0]	)	{		
				if ( null != thread	)	{
					synchronized (thread)	{
						// Polls every 100 ms and gives up after 10000 ms of uptime, which is
						// counted as a hang.
						long uptime = SystemClock.uptimeMillis();		
						while (running)	{
							udebug.second_lm("wait thread exit");
						
							Utils.Sleep(100);
							if (thread.isInterrupted()) break;
							if ( 10000 < SystemClock.uptimeMillis() - uptime )	{
								udebug.error("Thread Hang Exit -- %s",  mName );
								bhang	= true;
								break;
							} 					
						}	
					}	
					
					// On a hang the thread is interrupted and the reference dropped, so later
					// start, sleep and interrupted calls do nothing.
					if ( true == bhang )	{	
						try	{
						thread.interrupt();	
						thread	= null;
						}	catch (Exception e)	{
							e.printStackTrace();
						}	
					}
				}	
			}
		}
		udebug.OutFnc( mName );
	}
	
	
	public Boolean isExit()	{
		if ( null != thread )	{
			// An interrupted thread is also treated as exiting, and both flags are updated to
			// match.
			if ( true == thread.isInterrupted() )	{
				if ( true != exit )	{
					exit = true;
					running = false;	
				}
			}	
		}
		
		return exit;
	}


	public Boolean isRunning()	{
		return running;	
	}

	public void start()	{
		if ( null != thread )	{
			// A second call while the thread is alive does nothing.
			if ( false == thread.isAlive()	)	{
				thread.start();			
				
			}
		}
	}
	

	public void sleep(int millis)	{
		if ( null != thread )	{
			try {
				// Thread.sleep pauses the calling thread, which is not necessarily the wrapped
				// one.
				Thread.sleep(millis);  //millisecond
			} catch (InterruptedException e) {
				e.printStackTrace();
			}			
		}
	}
	
	
	
	public boolean interrupted()	{		
		boolean ret = false;
		
		udebug.InFnc ( mName );

		if ( null != thread )	{
			
			// Marks the wrapper as stopped whenever a thread exists, whatever the interrupt flag
			// says. It does not interrupt anything itself.
			exit = true;
			running = false;	
			udebug.OutFnc ( mName );
			ret = thread.isInterrupted();
		}
		else	{
			udebug.OutFnc ( mName );
			ret = false;
		}
		
		return ret;
	}
	
	

	@Override
	public void run() {
		udebug.InFnc ( mName );
		
		running = true;
		
		if	( null != callback )	{
			callback.run();	
		}
		
		
		// Set here too, so isExit reports true once the callback finishes on its own.
		if ( true != exit	)	{	
			exit = true;
		}	
			
		running = false;	
			
		udebug.OutFnc ( mName );
	}
	
	public void setName( String name )	{
		mName = name;
		thread.setName( mName );
	}

}
