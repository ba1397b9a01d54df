/*
 * Receives multicast packets on the interface channel, drops some by header bytes or as repeats,
 * decodes the rest into the shared msg struct and hands its JSON to the manager. Join creates one
 * uMulticast with this object as its callback, and uMulticast then calls OnMulticastRecv. Nothing
 * is processed until Enable(true) has been called, and nothing while the manager reports an
 * upgrade. InterfaceDataNotify packets also drive processDoorFaulty. It works out this unit's door
 * flag positions from its own IPv4 address and switches window1's home page when the flags change
 * state.
 */
package com.android.metro;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uAliveValue;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uLock;
import com.android.metro.metroapp.MainActivity;
import com.android.metro.tools.uMulticast;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MetroMulticastInterface implements uMulticast.Callback {
	private uDebug udebug = new uDebug( 32, "[MetroMulticastInterface]" );
	
    private MetroMulticastManager manager = null;
    /**
     * Decoded form of the last accepted packet; it is public and is overwritten by each packet
     * that passes the filters.
     */
    public STRUCT_MSG msg = new STRUCT_MSG();
    private uLock lock = new uLock();
    /**
     * The backing arrays of these two buffers are compared whole, all 8192 bytes, to spot a repeat
     * of the previous packet; a packet longer than 8192 bytes is rejected.
     */
    private ByteBuffer recv_buffer_new = ByteBuffer.allocate(8192);
    private ByteBuffer recv_buffer_old = ByteBuffer.allocate(8192);
    /**
     * While this reads true, a packet identical to the last accepted one is dropped; it is
     * re-armed after each accepted packet.
     */
    private uAliveValue mSkip = new uAliveValue(false);
    private boolean benable = false;
    private String msendip = null;
    private String myIp = null;
    /**
     * Dotted parts of myIp, cached on first use together with myIp; processDoorFaulty needs at
     * least four of them.
     */
    private String[] myIps = null;
    /**
     * These two fields hold the byte offset and bit number of this unit's door flags, derived in
     * processDoorFaulty and only read there.
     */
    private int mDoorFaultyValid = 0;
    private int mDoorFaulty = 0;
    /**
     * Set from the third IP octet (true below 4) but not read in this class.
     */
    private boolean mIsForward = true;
    
	private uMulticast mMulticast = null;
	
	public MetroMulticastInterface(MetroMulticastManager parent) {
		this.manager = parent;
	}
	
	/**
	 * Same teardown as Leave, but without taking the lock.
	 */
	public void Destroy( ) {
		udebug.InFnc();
    	if( mMulticast != null ) {
    		mMulticast.Leave();
    		mMulticast = null;
    	}
		udebug.OutFnc();
	}
	
	public String getSendIP() {
		return msendip;
	}
	
	/*---------------------------------------------------------------------------
		multicast
	---------------------------------------------------------------------------*/
	public long GetIdle( String server, int port ) {
		uMulticast m = mMulticast;	// Leave may null the field meanwhile
		if( m == null ) return -1;
    	return m.getIdle();
	}
	
	/**
	 * Server and port are ignored here; the method returns null when not joined.
	 */
	public uMulticast GetMulticast( String server, int port ) {
		return mMulticast;
	}
	
	public void Join( String server, int port ) {
		udebug.InFnc();
		// The lock makes this create-and-join step and Leave's teardown run one at a time.
		lock.lock();
    	if( mMulticast == null )
    		mMulticast = new uMulticast(this);
    	// An existing uMulticast is reused, so a repeated Join goes through the same object.
    	mMulticast.Join( server, port );
		lock.unlock();
		udebug.OutFnc();
	}
	
	public boolean isJoin( String server, int port ) {
		uMulticast m = mMulticast;
		if( m == null ) return false;
    	return m.IsJoin( );
	}
	
	public void Leave( String server, int port ) {
		udebug.InFnc();
		lock.lock();
    	if( mMulticast != null ) {
    		mMulticast.Leave();
    		mMulticast = null;
    	}
		lock.unlock();
		udebug.OutFnc();
	}
	
	/**
	 * Gate for OnMulticastRecv: while false, every packet is logged and dropped. The log line is
	 * written only on an actual change.
	 */
	public void Enable( boolean enable ) {
		if ( benable != enable ) {
			udebug.lm ( "enable = %s", enable );
			benable = enable;
		}
	}
	
	/*****************************************************************************/
	/** multicast callback function 
	 ******************************************************************************/
    @Override
    public void OnMulticastRecv( String sendip, int sendport, String recvip, int recvport, byte[] buffer, int length ) {
		// Recorded before any filter, so getSendIP gives the sender of the last packet seen, even
		// one dropped below.
		msendip = sendip;
		if( MetroMulticastManager.getUpgradeState() ) return;
    	if( benable == false ) { udebug.lm( "return benable = %s", benable ); return; }
    	// Header bytes 4 to 7 are only inspected when the buffer has at least 17 bytes; shorter
    	// buffers go straight to the length check. Headers 1 or 3,1,1,0 and 1,4,15,0 are dropped,
    	// while 1,4,2,0 and any other header continue.
    	if( !(buffer != null && 0x11 <= buffer.length) ) {}
    	else if( 1 == buffer[4] && 4 == buffer[5] && 2 == buffer[6] && 0 == buffer[7] ) {
    		if( !(62 < buffer.length && 0x00 != buffer[61] && 0x00 != buffer[62]) ) {}
    	}
    	else if( (1 == buffer[4] || 3 == buffer[4]) && 1 == buffer[5] && 1 == buffer[6] && 0 == buffer[7] ) { return; }
    	else if( 1 == buffer[4] && 4 == buffer[5] && 15 == buffer[6] && 0 == buffer[7] ) { return; }
    	// Rejects lengths that would overrun the source array or the 8192-byte receive buffer.
    	if( buffer == null || length < 0 || length > buffer.length || length > recv_buffer_new.capacity() ) {
    		udebug.error( "invalid packet length = %d", length );
    		return;
    	}
		// After clear, put and flip, the new buffer holds length bytes with its limit at length,
		// so the put into recv_buffer_old below copies exactly those bytes.
		recv_buffer_new.clear();
		recv_buffer_new.put( buffer, 0, length );
		recv_buffer_new.flip();
		recv_buffer_new.position(0);
		recv_buffer_old.position(0);
		byte[] data_new = recv_buffer_new.array();
		byte[] data_old = recv_buffer_old.array();
		// Arrays.equals compares the full backing arrays, not just the first length bytes.
		if( data_old != null && data_new != null && mSkip.Getboolean() && Arrays.equals( data_old, data_new )) {
			udebug.m( 34, "Skip same interface signal [%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length, Utils.convertBytes2Hex( buffer, length ));
			return;
		}
		recv_buffer_old.clear();
		recv_buffer_old.put( recv_buffer_new );
		// Re-arms the duplicate window: mSkip is reset, read once, then set true with a 1000
		// argument for the next comparison.
		mSkip.Set(false, 1);
		mSkip.Getboolean();
		mSkip.Set(true, 1000);
		recv_buffer_new.position(0);
		// Decodes from offset 0 of the backing array into msg; its header CommandCode selects the
		// branch below.
		msg.put( recv_buffer_new.array(), 0 );
		String callback;
		switch ( msg.hdr.CommandCode.toInt() ) {
		case STRUCT_MSG.DEF.UpgradeReq :
			udebug.lm( 36, "UpgradeReq" );
			udebug.m( "[%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length, Utils.convertBytes2Hex( buffer, length ));
			MainActivity.WriteLog( "evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt() );
			MainActivity.WriteLog( "evt", "Hex = %s \r\n", Utils.convertBytes2Hex( buffer, length ));
			// UpgradeReq and LogReq go to SetCommandMessage, and the notify, image, OSD and stream
			// messages go to SetInterfaceMessage. Responses are only logged, and any other code is
			// ignored.
			callback = msg.toJSON().toString();
			manager.SetCommandMessage( callback );
			break;
		case STRUCT_MSG.DEF.UpgradeRsp : udebug.lm( 36, "UpgradeRsp" ); break;
		case STRUCT_MSG.DEF.LogReq : 
			udebug.lm( 36, "LogReq" );
			udebug.m( "[%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length, Utils.convertBytes2Hex( buffer, length ));
			MainActivity.WriteLog( "evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt() );
			MainActivity.WriteLog( "evt", "Hex = %s \r\n", Utils.convertBytes2Hex( buffer, length ));
			callback = msg.toJSON().toString();
			manager.SetCommandMessage( callback );
			break;
		case STRUCT_MSG.DEF.LogRsp : udebug.lm( 36, "LogRsp" ); break;
		case STRUCT_MSG.DEF.InterfaceDataNotify :
			// Door handling needs more than 57 received bytes; the message is forwarded either
			// way.
			if ( 0x39 < length ) {
				processDoorFaulty( data_new );
			}
			MainActivity.WriteLog( "evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt() );
			MainActivity.WriteLog( "evt", "Hex = %s \r\n", Utils.convertBytes2Hex( buffer, length ));
			callback = msg.toJSON().toString();
			manager.SetInterfaceMessage( callback );
			break;
		case STRUCT_MSG.DEF.ImageFile : 
			udebug.lm( 36, "ImageFile" );
			udebug.m( "[%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length, Utils.convertBytes2Hex( buffer, length ));
			MainActivity.WriteLog( "evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt() );
			MainActivity.WriteLog( "evt", "Hex = %s \r\n", Utils.convertBytes2Hex( buffer, length ));
			// ImageFile is the only case that wraps the JSON in a cb_multicast('recvip',json) call
			// string.
			callback = Utils.StringFormat( "cb_multicast('%s',%s)", recvip, msg.toJSON() );
			manager.SetInterfaceMessage( callback );
			break;
		case STRUCT_MSG.DEF.OSD : 
			udebug.lm( 36, "OSD" );
			udebug.m( "[%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length, Utils.convertBytes2Hex( buffer, length ));
			MainActivity.WriteLog( "evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt() );
			MainActivity.WriteLog( "evt", "Hex = %s \r\n", Utils.convertBytes2Hex( buffer, length ));
			callback = msg.toJSON().toString();
			manager.SetInterfaceMessage( callback );
			break;
		case STRUCT_MSG.DEF.StreamPlay :
			udebug.lm( 36, "StreamPlay" );
			udebug.m( "[%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length, Utils.convertBytes2Hex( buffer, length ));
			MainActivity.WriteLog( "evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt() );
			MainActivity.WriteLog( "evt", "Hex = %s \r\n", Utils.convertBytes2Hex( buffer, length ));
			callback = msg.toJSON().toString();
			manager.SetInterfaceMessage( callback );
			break;
		default : break;
		}
    }
    
    /**
     * Precondition: at least 76 bytes and data[16] equal to 1; otherwise it returns with no state
     * change.
     */
    private void processDoorFaulty( byte[] data ) {
        if ( data == null ) { udebug.error( "data is null" ); return; }
        if ( data.length < 76 ) { udebug.cmd( "data is short" ); return; }
        if ( 1 != data[16] ) { return; }
        // The own address is looked up once and cached. An address shorter than 7 characters, or
        // one with fewer than four parts, makes the manager restart the app.
        if ( myIp == null ) {
        	myIp = Utils.getIPAddress( true );
        	if( myIp == null || myIp.length() < 7 ) {
    			udebug.error( "Invalid IP. app restart" );
    	    	manager.restart();
        		return;
        	}
        }
        if( myIps == null ) {
        	myIps = myIp.trim().split( "[.]" );
        	if(myIps == null || myIps.length < 4 ) {
    			udebug.error( "IP split failed. app restart" );
    	    	manager.restart();
    			return;
        	}
        }
        boolean is3car = false;
        // With coupling value 4 in data[42] and a third octet of 6, the octet is treated as 3
        // further down.
        if ( ( data[42] == 0x04 ) && ( Integer.valueOf( myIps[2] ).intValue() == 6 ) ) {
        	is3car = true;
            udebug.lm( "Coupling unit is 4 (3 car composition), ip 3 digit 6 changed to 3" );
        }
        int ips3 = Integer.valueOf( myIps[2] ).intValue();
        int ips4 = Integer.valueOf( myIps[3] ).intValue();
        // Only units whose last octet is 193 to 200 take part; all others return here.
        if ( ( ips4 < 193 ) || ( ips4 > 200 ) ) {
        	return;
        }
        // Direction uses the third octet before the 3-car adjustment, so a third octet of 6 still
        // gives false.
        if( ips3 < 4 ) {
        	mIsForward = true;
        } else {
        	mIsForward = false;
        }
        if ( is3car ) {
        	ips3 -= 3;
        }
    	// Example for x.x.2.197: ips3 2 gives couplingPrefix 65 and mDoorFaultyValid 71. myIdx is
    	// 5 and tmpVal 3, which is odd, so mDoorFaulty is 1, and the getbit2int positions checked
    	// are 569, 617 and 521.
    	int couplingPrefix = ips3 + 63;
    	mDoorFaultyValid = ips3 + 69;
        int myIdx = ips4 - 192;
        int tmpVal = Math.abs( 8 - myIdx );
        // Even indexes map to 4 plus half the distance from 8 (194 gives 7, 200 gives 4); odd ones
        // map to half the distance (193 gives 3).
        if ( ( myIdx % 2 ) == 0 ) {
        	if( tmpVal != 0 ) {
            	mDoorFaulty = 4 + ( tmpVal / 2 );
        	} else {
        		mDoorFaulty = 4;
        	}
        } else {
        	mDoorFaulty = tmpVal / 2;
        }
    	// The fault state is entered when both valid flags are set or the coupling flag is set.
    	// The else branch tests the exact negation, so each call either keeps the state or flips
    	// it once.
    	if ( !manager.getDoorFaulty() ) {
            if (( STRUCT_MSG.getbit2int( data, (mDoorFaultyValid * 8 + mDoorFaulty)) != 0 ) && ( STRUCT_MSG.getbit2int( data, ((mDoorFaultyValid + 6) * 8 + mDoorFaulty)) != 0) ||
                    (STRUCT_MSG.getbit2int( data, (couplingPrefix * 8 + mDoorFaulty)) != 0) ) {
                udebug.lm( 33, "MyCar DoorFaulty! open intro2.html to WINDOW1" );
                manager.setDoorFaulty( true );
                // Clears pending messages before pointing window1's home at intro2.html and
                // navigating there.
                MetroMulticastManager.metroAPI.ClearMessage();
		manager.bridge.CommandSendTo( false, "window1", "sethome", "value", "file:///android_asset/setup/intro2.html" );
		manager.bridge.CommandSendTo( false, "window1", "home" );
            }
    	}
    	else {
            if ((( STRUCT_MSG.getbit2int( data, (mDoorFaultyValid * 8 + mDoorFaulty)) == 0 ) || ( STRUCT_MSG.getbit2int( data, ((mDoorFaultyValid + 6) * 8 + mDoorFaulty)) == 0))
                    && (STRUCT_MSG.getbit2int( data, (couplingPrefix * 8 + mDoorFaulty)) == 0) ) {
                udebug.lm( 33, "MyCar DoorFaulty no longer" );
                manager.setDoorFaulty( false );
                MetroMulticastManager.metroAPI.ClearMessage();
		// Restores intro.html as window1's home page and navigates back to it.
		manager.bridge.CommandSendTo( false, "window1", "sethome", "value", "file:///android_asset/setup/intro.html" );
		manager.bridge.CommandSendTo( false, "window1", "home" );
    		}
    	}
    }
}
