/*
 * Wraps one multicast UDP socket: bind creates and binds it, join attaches it to a group address,
 * and send and recv then move datagrams through it while holding the socket's monitor. The Send
 * overloads resolve or reuse a target address and wrap the bytes in a packet. They all funnel into
 * Send(byte[], int, InetAddress, int), which checks the socket state before calling send. Three
 * fields carry state between calls: isenable_socket is set by bind and cleared by close or leave,
 * isjoin tracks a successful join, and group holds the joined address. The required order is bind,
 * then join, then recv; sending to an explicit address needs only bind.
 */
package com.android.metro.tools;

import com.android.metro.bridge.uDebug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class uMulticastCore {
	private uDebug  udebug	= new uDebug(33, "[uMulticastCore]");
	
	private MulticastSocket	ms		= null ;
	private InetAddress		group	= null ;
	private int				port	= 0 ;
	
	/**
	 * True only from a successful bind until close or leave; send, recv and the final Send
	 * overload all refuse while it is false.
	 */
	private boolean isenable_socket	= false ;
	/**
	 * Set only by a successful joinGroup; recv returns false until it is true.
	 */
	private boolean isjoin			= false ;
	
	public uMulticastCore() {
	}
	
	public uMulticastCore(int iport) {
		bind(iport);
	}
	
	public String getIP() {
		String sip = null ;
		if( group == null ) {
			return null ;
		} else {
			sip = "127.0.0.1" ;
			synchronized(group) {
				if( group != null ) {
					sip = group.getHostAddress() ;
				}
			}
		}
		
		return sip ;
	}
	
	public int getPORT() {
		return port ;
	}
	
	public boolean IsJoin() {
		return isjoin ;
	}
	
	/**
	 * Closing first drops any group membership. The socket is created unbound so SO_REUSEADDR can
	 * be set before bind, letting other sockets share the port. If bind throws, port already holds
	 * the new value but isenable_socket stays false.
	 */
	public void bind(int iport) {
		close() ;
		
		try {
			port = iport ;
			
			if( ms == null ) {
				ms = new MulticastSocket(null) ;
			}
			
			synchronized(ms) {
				ms.setReuseAddress(true);
				ms.setTimeToLive(5);				
				ms.bind(new InetSocketAddress(iport)) ;
				udebug.lm(33, "ms.bind(%d)", iport) ;
			}			
			if( isenable_socket == false ) {
				isenable_socket = true;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Leaves the group while the socket is still open, then nulls ms so the next bind builds a new
	 * socket.
	 */
	private void _close() {
		udebug.InFnc() ;
		if( isenable_socket == true ) {
			isenable_socket = false ;
		}
		
		if( ms != null ) {
			if( group != null ) {
				_leave() ;
			}
			
			ms.disconnect() ;
			ms.close() ;
			ms = null ;
		}		
		udebug.OutFnc() ;
	}
	
	public void close() {
		udebug.InFnc() ;
		_close() ;
		udebug.OutFnc() ;
	}
	
	/**
	 * Does nothing unless bind succeeded. group is stored before joining, so it stays set even
	 * when joinGroup fails.
	 */
	public void join(String sip) {
		if( ms == null || ms.isBound() == false ) {
			return;
		}
		
		try {		
			udebug.lm(33, "ms.joinGroup(%s:%d)", sip, port) ;
			// If no interface is named eth0, the loop ends with eth0 holding the last interface
			// enumerated, and that one is used for the join.
			Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces() ;
			NetworkInterface eth0 = null ;
			while( enumeration.hasMoreElements() ) {
				eth0 = enumeration.nextElement() ;
				if( eth0.getName().equals("eth0") ) {
					break ;
				}
			}
	
			group = InetAddress.getByName(sip) ;
			synchronized(ms) {
				// Joining sets a 10 000 ms receive timeout; settimeout can change it later.
				ms.setSoTimeout(10000);
				try {
					ms.joinGroup(new InetSocketAddress(group, port), eth0);
					if( isjoin == false ) {
						isjoin = true ;
					}
				} catch (SocketException e) {
					udebug.error("Socket join exception");
					e.printStackTrace();
					if( isjoin == true ) {
						isjoin = false ;
					}
				}
			}
			
		} catch (UnknownHostException e) {
			udebug.error("Error %s", e.getMessage()) ;
			e.printStackTrace();
		} catch (IOException e) {
			udebug.error("Error %s", e.getMessage()) ;
			e.printStackTrace();
		}
	}
	
	public void settimeout(int itimeout) {
		if( ms != null ) {
			synchronized(ms) {
				if( ms.isBound() == true ) {
					try {
						ms.setSoTimeout(itimeout);
					} catch (SocketException e) {
						udebug.error("Error %s", e.getMessage()) ;
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Also clears isenable_socket, so after leave() send and recv refuse until bind runs again;
	 * group and isjoin are cleared only if leaveGroup succeeds.
	 */
	private void _leave() {
		udebug.InFnc() ;
		if( isenable_socket == true ) {
			isenable_socket = false ;
		}
		
		if( ms == null ) {
			udebug.OutFnc() ;
		} else {
			synchronized(ms) { 
				if( ms.isBound() == true ) {
					if( group != null ) {
						try {
							udebug.lm(33, "ms.leaveGroup(%s:%d)", group.getHostAddress(), port) ;
							ms.leaveGroup(group);
							
							if( isjoin == true ) {
								isjoin = false ;
							}
							
							group = null ;
						} catch (IOException e) {
							udebug.error("Error %s", e.getMessage()) ;
							e.printStackTrace();
						}
					}
				}
			}
			
			udebug.OutFnc() ;
		}
	}
	
	public void leave() {
		udebug.InFnc() ;
		_leave() ;
		udebug.OutFnc() ;
	}
	
	public boolean send(DatagramPacket data) {
		boolean bresult = false;

		if( ms == null ) {
			udebug.error("Could not send") ;
			return bresult;
		}

		if( isenable_socket == true ) {
			synchronized(ms) {
				if( ms.isBound() == true ) {
					try {
						ms.send(data);
						bresult = true ;
					} catch (IOException e) {
						udebug.error("Error %s", e.getMessage()) ;
						e.printStackTrace();
					}
				}
			}
		}
		
		return bresult ;
	}
	
	/**
	 * The socket's monitor is held while receive blocks, so a concurrent send or settimeout waits
	 * for a packet or the timeout. A timeout returns false without logging.
	 */
	public boolean recv(DatagramPacket data) {
		boolean bresult = false;
		
		if( data == null || isjoin == false ) {
			return bresult;
		}
		
		if( ms == null ) {
			return bresult;
		}

		if( isenable_socket == true ) {
			synchronized(ms) {
				if( ms.isBound() == true ) {
					try {
						ms.receive(data);
						bresult = true ;
					} catch (SocketTimeoutException e) {
					} catch (IOException e) {
						udebug.error("Error %s", e.getMessage()) ;
						e.printStackTrace();
					}
				}
			}
		}
		
		return bresult ;
	}
	
	/**
	 * Targets the joined group on the bound port; returns false before join has set group.
	 */
	public boolean Send(String smsg) {
		if( group == null) return false ;
		return Send(smsg, group, port) ;
	}
	
	public boolean Send(byte[] buffer) {
		if( group == null) return false ;
		return Send(buffer, buffer.length, group, port) ;
	}
	
	public boolean Send(byte[] buffer, int length) {
		if( group == null) return false ;
		return Send(buffer, length, group, port) ;
	}
	
	/**
	 * An unresolvable host leaves the address null, and the send then returns false.
	 */
	public boolean Send(String smsg, String sgroup, int _port) {
		InetAddress _group = null ;
		try {
			_group = InetAddress.getByName(sgroup) ;
		} catch (UnknownHostException e) {
			udebug.error("Error %s", e.getMessage()) ;
			e.printStackTrace();
		}
		
		return Send(smsg, _group, _port) ;
	}
	
	/**
	 * Uses the platform default charset, so "hi" becomes a 2-byte packet.
	 */
	public boolean Send(String smsg, InetAddress _group, int _port) {
		return Send(smsg.getBytes(), smsg.getBytes().length, _group, _port) ;
	}
	
	public boolean Send(byte[] buffer, String sgroup, int _port) {
		InetAddress _group = null ;
		try {
			_group = InetAddress.getByName(sgroup) ;
		} catch (UnknownHostException e) {
			udebug.error("Error %s", e.getMessage()) ;
			e.printStackTrace();
		}
		
		return Send(buffer, buffer.length, _group, _port) ;
	}
	
	public boolean Send(byte[] buffer, int length, String sgroup, int _port) {
		InetAddress _group = null ;
		try {
			_group = InetAddress.getByName(sgroup) ;
		} catch (UnknownHostException e) {
			udebug.error("Error %s", e.getMessage()) ;
			e.printStackTrace();
		}
		
		return Send(buffer, length, _group, _port) ;
	}
	
	/**
	 * Checks the socket, its open state, the enable flag and the address in turn, then sends the
	 * first length bytes of buffer.
	 */
	public boolean Send(byte[] buffer, int length, InetAddress _group, int _port) {	
		boolean result = false ;
		
		if (ms == null) {
			udebug.lm(31, "return false");
			return result ;
		}
		
		if (ms.isClosed()) {
			udebug.lm(31, "return false");
			return result ;
		}

		if( isenable_socket == false ) {
			udebug.lm(31, "return false");
			return result ;
		}
		
		if (_group == null) {
			udebug.lm(31, "return false");
			return result ;
		}
		
		DatagramPacket dp = new DatagramPacket(buffer, length, _group, _port);
		result = send(dp) ;
		
		return result ;
	}
}
