/*
 * Receives multicast packets on the maintenance channel and passes only MaintenanceDataSet
 * messages, as JSON, to the manager's SetMaintenanceMessage. The channel methods mirror the
 * interface receiver: Join creates one uMulticast with this object as its callback, and Leave
 * tears it down under the same lock. Of those methods, only Join uses the server and port
 * arguments. Reception is gated by Enable and by the manager's upgrade state, and consecutive
 * identical packets are dropped while mSkip reads true.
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

public class MetroMulticastMaintenance implements uMulticast.Callback {
	private uDebug udebug = new uDebug( 32, "[MetroMulticastMaintenance]" );
	
    private MetroMulticastManager manager = null;
    public STRUCT_MSG msg = new STRUCT_MSG();
    private uLock lock = new uLock();
    private ByteBuffer recv_buffer_new = ByteBuffer.allocate( 8192 );
    private ByteBuffer recv_buffer_old = ByteBuffer.allocate( 8192 );
    /**
     * True while a repeat of the last accepted packet should be dropped; re-armed after each
     * accepted one.
     */
    private uAliveValue mSkip = new uAliveValue( false );
    private boolean benable = false;
    private String msendip = null;
    
	private uMulticast mMulticast = null;
	
	public MetroMulticastMaintenance( MetroMulticastManager parent ) {
		this.manager = parent;
	}
	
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
	
	public uMulticast GetMulticast( String server, int port ) {
		return mMulticast;
	}
	
	public void Join( String server, int port ) {
		udebug.InFnc();
		lock.lock();
    	if( mMulticast == null )
    		mMulticast = new uMulticast(this);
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
		// Stored before any filter, so it reflects the last packet received even if that packet is
		// dropped.
		msendip = sendip;
		if( MetroMulticastManager.getUpgradeState() ) return;
    	if( benable == false ) { udebug.lm( "return benable = %s", benable ); return; }
    	// Buffers of 12 bytes or more must carry header bytes 1,4,15,0 at offsets 4 to 7 or are
    	// dropped; shorter buffers skip this test and reach the length check.
    	if( !(buffer != null && 0x0C <= buffer.length) ) {}
    	else if( !(1 == buffer[4] && 4 == buffer[5] && 15 == buffer[6] && 0 == buffer[7]) ) { return; }
    	// Rejects lengths beyond the source array or the 8192-byte buffer.
    	if( buffer == null || length < 0 || length > buffer.length || length > recv_buffer_new.capacity() ) {
    		udebug.error( "invalid packet length = %d", length );
    		return;
    	}
		recv_buffer_new.clear();
		recv_buffer_new.put( buffer, 0, length );
		recv_buffer_new.flip();
		recv_buffer_new.position(0);
		recv_buffer_old.position(0);
		byte[] data_new = recv_buffer_new.array();
		byte[] data_old = recv_buffer_old.array();
		// Compares the whole 8192-byte backing arrays, not just the received length.
		if( data_old != null && data_new != null && mSkip.Getboolean() && Arrays.equals( data_old, data_new )) {
			udebug.m( 34, "Skip same maintenance signal [%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length, Utils.convertBytes2Hex( buffer, length ));
			return;
		}
		recv_buffer_old.clear();
		recv_buffer_old.put( recv_buffer_new );
		// Resets mSkip, then arms it with 1000 so that an identical next packet can be skipped.
		mSkip.Set(false, 1);
		mSkip.Getboolean();
		mSkip.Set(true, 1000);
		recv_buffer_new.position(0);
		msg.put( recv_buffer_new.array(), 0 );
		String callback;
		switch ( msg.hdr.CommandCode.toInt() ) {
		case STRUCT_MSG.DEF.MaintenanceDataSet : 
			udebug.lm( 36, "MaintenanceDataSet" );
			udebug.m( "[%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length, Utils.convertBytes2Hex( buffer, length ));
			MainActivity.WriteLog( "evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt() );
			MainActivity.WriteLog( "evt", "Hex = %s \r\n", Utils.convertBytes2Hex( buffer, length ));
			callback = msg.toJSON().toString();
			manager.SetMaintenanceMessage( callback );
			break;
		default : 
			// Any other code is logged in decimal and not forwarded.
			udebug.lm( 33, "Received hdr = %d", msg.hdr.CommandCode.toInt() );
			break;
		}
    }
}
