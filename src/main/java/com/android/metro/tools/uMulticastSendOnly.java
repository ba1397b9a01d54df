/*
 * Sends single UDP datagrams without keeping a socket open. Each Send opens a fresh DatagramSocket
 * on an ephemeral port, sends one packet and closes it in finally. The first Send uses the target
 * stored by setTargetInfo and allows broadcast; the second takes the target on each call.
 */
package com.android.metro.tools;

import com.android.metro.bridge.uDebug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class uMulticastSendOnly {
	private uDebug			udebug	= new uDebug(33, "[uMulticastSendOnly]");
	
	private DatagramSocket 	dSocket = null;
	private String 			mIp 	= null;
	/**
	 * -1 marks an unset port; Send(byte[], int) returns false until setTargetInfo stores one.
	 */
	private int				mPort	= -1;
	
	public uMulticastSendOnly() {
		
	}
	
	public void setTargetInfo(String sip, int iport) {
		mIp		= sip;
		mPort	= iport;
		udebug.lm(33, "sip[%s] iport[%d]", sip, iport) ;
	}

	public String getIP() {
		return mIp;
	}

	public int getPORT() {
		return mPort;
	}
	
	public boolean Send(byte[] buffer, int bufferLength) {
		boolean result = false; 
		
		if( mIp == null ) {
			return result;
		}
		
		if( mPort == -1 ) {
			return result;
		}
		
		if (dSocket != null) {
			dSocket.close();
			dSocket = null;
		}

		try {
			dSocket = new DatagramSocket();
			dSocket.setReuseAddress(true);
			dSocket.setBroadcast(true);
			// InetSocketAddress resolves the host here; an unresolvable name makes send throw, so
			// the result is false. A port above 65535 throws IllegalArgumentException, which is
			// not caught.
			DatagramPacket data = new DatagramPacket(buffer, bufferLength, new InetSocketAddress(mIp, mPort));
			try {
				dSocket.send(data);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();		
			} finally {
				dSocket.close();
				dSocket = null;				
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		return result;
	}

	public boolean Send(byte[] buffer, int bufferLength, String sip, int iport) {
		boolean result = false; 
		
		if( sip == null ) {
			return result;
		}
		
		if( iport < 0 ) {
			return result;
		}
		
		if (dSocket != null) {
			dSocket.close();
			dSocket = null;
		}

		try {
			dSocket = new DatagramSocket();
			dSocket.setReuseAddress(true);
			DatagramPacket data = new DatagramPacket(buffer, bufferLength, new InetSocketAddress(sip, iport));
			try {
				dSocket.send(data);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();		
			} finally {
				dSocket.close();
				dSocket = null;				
			}
		} catch (SocketException e1) {
			e1.printStackTrace();
		}

		return result;
	}
}
