/*
 * Static helpers bring the eth0 Ethernet interface up with DHCP, take it down, and report its
 * connection state. They use the platform ConnectivityManager and EthernetManager obtained from
 * MainActivity.thiz. DHCP_enable and DHCP_disable block the caller, polling every 500 ms until the
 * manager reports the target state or a timeout value created with 10000 reads false. DHCP_refresh
 * runs disable then enable, and isNetworkEnable caches its answer in isEnableEth0.
 */
package com.android.metro;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ethernet.EthernetDevInfo;
import android.net.ethernet.EthernetManager;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uAliveValue;
import com.android.metro.bridge.uDebug;
import com.android.metro.metroapp.MainActivity;

public class MetroNetwork {
	
	private static uDebug udebug = new uDebug( 32, "[MulticastManager]" );
	
    /**
     * Last result of isNetworkEnable; it is set false when the activity or either manager is
     * missing.
     */
    public static boolean isEnableEth0 = false;
    public static boolean isDhcp = true;
    
	public static void DHCP_enable() {
		udebug.InFnc();
    	ConnectivityManager cm = (ConnectivityManager)MainActivity.thiz.getSystemService( "connectivity" );
        EthernetManager em = (EthernetManager)MainActivity.thiz.getSystemService( "ethernet" );
        if( cm == null || em == null ) {
        	udebug.error( "cm=%s em=%s", cm, em );
        	udebug.OutFnc();
        	return;
        }
        udebug.lm( 35, "NetWork Set Enable" );
        em.setHWConnected( true );
        em.setStackConnected( true );
        em.setEthEnabled( true );
        // Null addresses with connect mode dhcp leave the IP, route, mask and DNS settings for
        // eth0 to DHCP.
        EthernetDevInfo info = new EthernetDevInfo();
        info.setIfName( "eth0" );
        info.setConnectMode( "dhcp" );
        info.setIpAddress( null );
        info.setRouteAddr( null );
        info.setNetMask( null );
        info.setDnsAddr( null );
        em.UpdateEthDevInfo( info );
        uAliveValue timeout = new uAliveValue( true, 10000 );
        // A timeout only logs and leaves the loop; the enable log line is written either way.
        while( false == em.ethConfigured() ) {
        	Utils.Sleep( 500 );
        	if( !timeout.Getboolean() ) {
        		udebug.error( "time out!!" );
        		break;
        	}
        }
        MainActivity.WriteLog( "sys", "NetWork enable\n" );
        udebug.OutFnc();
	}
	
	public static void DHCP_disable() {
		udebug.InFnc();
        ConnectivityManager cm = (ConnectivityManager)MainActivity.thiz.getSystemService( "connectivity" );
        EthernetManager em = (EthernetManager)MainActivity.thiz.getSystemService( "ethernet" );
        if( cm == null || em == null ) {
        	udebug.error( "cm=%s em=%s", cm, em );
        	udebug.OutFnc();
        	return;
        }
        udebug.lm( 35, "NetWork Set Disable" );
        // The order is the reverse of DHCP_enable: the software enable is switched off first and
        // the hardware link last.
        em.setEthEnabled( false );
        em.setStackConnected( false );
        em.setHWConnected( false );
        uAliveValue timeout = new uAliveValue( true, 10000 );
        while( 1 != em.getEthState() ) {
        	Utils.Sleep( 500 );
        	if( !timeout.Getboolean() ) {
        		udebug.error( "time out!!" );
        		break;
        	}
        }
        MainActivity.WriteLog( "sys", "NetWork disable\n" );
        udebug.OutFnc();
    }
    
    public static void DHCP_refresh() {
		udebug.InFnc();
    	// Each half waits on its own timeout, so a refresh can block for the sum of both.
    	DHCP_disable();
    	DHCP_enable();
		udebug.OutFnc();
    }
    
    public static boolean isNetworkEnable() {
		if( MainActivity.thiz != null ) {
	        ConnectivityManager cm = (ConnectivityManager)MainActivity.thiz.getSystemService( "connectivity" );
	        EthernetManager em = (EthernetManager)MainActivity.thiz.getSystemService( "ethernet" );
	        if( !(cm != null && em != null )) {
	        	udebug.lm( 33, "Network OFF LINE" );
	        	udebug.lm( 33, "cm == %s", cm );
	        	udebug.lm( 33, "em == %s", em );
	        } else {
		        boolean result = false;
		    	// Only the Ethernet network type is consulted; other connections do not count as
		    	// enabled.
		    	NetworkInfo ni = cm.getNetworkInfo( ConnectivityManager.TYPE_ETHERNET );
		        if( ni != null ) {
		        	result = ni.isConnected();
		        } else {
		        	udebug.lm( 33, "Network OFF LINE" );
		        }
		        isEnableEth0 = result;
		        return result;
	        }
		}
		isEnableEth0 = false;
		return false;
    }
    
}
