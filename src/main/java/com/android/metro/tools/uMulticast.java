/*
 * Receives UDP multicast datagrams on a background uThread, sends through a uMulticastCore, and
 * reports each received packet to a Callback. Join must come first: it ends any earlier session
 * via Leave, binds the core to the port, joins the group and starts the thread whose run loop
 * polls recv while isenable is set. Leave clears isenable, exits the thread and closes the core,
 * after which every Send returns false. io_uptime is refreshed on join and on each packet, and
 * getIdle reports the time elapsed since then.
 */
package com.android.metro.tools;

import android.os.SystemClock;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class uMulticast implements Runnable {
	/**
	 * Receives the sender's address and port, the core's local IP and port, and the shared receive
	 * buffer with this packet's byte count.
	 */
	public interface Callback{
		void OnMulticastRecv(String remoteip,int remoteport,String localip,int localport,byte[] data, int length);
	}
	
	private uDebug udebug = new uDebug(33,"[uMulticast]");
	private uMulticastCore umc = null;
	private Callback callback = null;
	private uThread thread = null;
	private boolean isenable = false;
	private boolean isjoin = false;
	private long io_uptime = 0;
	
	public uMulticast(){
		udebug.InFnc();
	}
	
	public uMulticast(Callback cb){
		SetCallback(cb);
	}
	
	public void SetCallback(Callback cb){
		callback = cb;
	}
	
	public String getIP(){
		return( umc==null ? "" : umc.getIP() );
	}
	
	public int getPORT(){
		return( umc==null ? 0 : umc.getPORT() );
	}
	
	public void Join(String sip,int port){
		// Leave runs first so a rejoin never keeps an older thread or core. It also sets thread to
		// null, so a new uThread is created below.
		Leave();
		umc = new uMulticastCore();
		umc.bind(port);
		umc.join(sip);
		io_uptime = SystemClock.uptimeMillis();
		isenable = true;
		if( thread == null ){ thread = new uThread(this); }
		thread.setName(Utils.StringFormat("%s:%d", sip,port));
		if( !thread.isRunning() ){ thread.start(); }
		// isjoin is read from the new core after the thread starts, and it stays false until a
		// Join sets it.
		isjoin = umc.IsJoin();
	}
	
	public void Leave(){
		udebug.InFnc();
		isenable = false;
		if( thread != null ){ udebug.lm(33, "call Exit(true) 0");thread.Exit(true); udebug.lm(33, "call Exit(true) 1");thread = null;}
		// umc is closed but still referenced, so getIP and getPORT keep asking the closed core.
		if( umc != null ){ umc.close(); }
		udebug.OutFnc();
	}
	
	public long getIdle(){
		// Before any Join io_uptime is 0, so this returns the whole uptime in milliseconds.
		return ( SystemClock.uptimeMillis() - io_uptime);
	}
	
	/**
	 * Each Send overload returns false without sending when the object is disabled or has no core.
	 */
	public boolean Send(String smsg,String sgroup,int port){
		return( (isenable&&umc!=null) ? umc.Send(smsg, sgroup, port) : false );
	}
	
	public boolean Send(String smsg,InetAddress group,int port){
		return( (isenable&&umc!=null) ? umc.Send(smsg, group, port) : false );
	}
	
	public boolean Send(byte[] buffer,String sgroup,int port){
		return( (isenable&&umc!=null) ? umc.Send(buffer, sgroup, port) : false );
	}
	
	public boolean Send(byte[] buffer,int length){
		return( (isenable&&umc!=null) ? umc.Send(buffer, length) : false );
	}
	
	public boolean Send(byte[] buffer, int length, String sgroup, int port){
		return( (isenable&&umc!=null) ? umc.Send(buffer, length, sgroup, port) : false );
	}
	
	public boolean Send(byte[] buffer, int length, InetAddress group, int port){
		return( (isenable&&umc!=null) ? umc.Send(buffer, length, group, port) : false );
	}
	
	public boolean IsJoin(){
		return isjoin;
	}

	@Override
	public void run() {
		udebug.InFnc();
		// One buffer and packet are reused for every receive, so the data array passed to the
		// callback is overwritten by the next packet. Callbacks should use length and copy
		// whatever they keep.
		byte[] buffer = new byte[1500];
		DatagramPacket rdata = new DatagramPacket(buffer, buffer.length);
		// The loop ends once Leave sets thread to null or the thread reports exit.
		while( thread!=null && !thread.isExit() ){
			synchronized( thread ){
				thread.sleep(10);
			}
			if( isenable && umc != null ){
				// The local IP and port are read before recv, so the callback gets them together
				// with the remote address.
				String ip = umc.getIP();
				int port = umc.getPORT();
				if( umc.recv(rdata) ){
					io_uptime = SystemClock.uptimeMillis();
					if( callback != null ){ callback.OnMulticastRecv(rdata.getAddress().getHostAddress(),rdata.getPort(),ip,port,rdata.getData(),rdata.getLength()); }
				}
			}
		}
		udebug.OutFnc();
	}

}
