/*
 * Fronts two players, one for VOD and one for IPTV, that share a single surface view. OpenVod and
 * OpenIPTV switch the active type: they call cmdClear on the outgoing player, take the surface
 * back from it and hand it to the incoming one. Queries and commands are then routed by mplay_type
 * to whichever player is active. Before either Open call the type is null, so commands are dropped
 * and queries return false, 0 or null.
 */
package com.android.metro.tools;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;

public class uPlayer {
	private uDebug	 			udebug				= new uDebug(32, "[Player]") ;
	
	private uSurfaceView		msurfaceview		= null ;
	
	private uBridge				mbridge				= null ;
	
	private uVideoPlayer		mvideoplayer		= new uVideoPlayer() ;
	private uIPTVPlayer			miptvplayer		    = new uIPTVPlayer() ;
	
	private String     			mplay_type			= null ;
	
	// play arg 
	public static final String	TYPE_VOD			= "vod" ;
	public static final String	TYPE_IPTV			= "iptv" ;
	
	
	// command
	public final static String  CMD_OPEN			= "open" ;					// open
	public final static String  CMD_STOP			= "stop" ;					// stop
	public final static String  CMD_CLOSE			= "close" ;					// close
		
	
	public void SetBridge(uBridge mb) {
		mbridge = mb ;
		mvideoplayer.SetBridge(mbridge) ;
		miptvplayer.SetBridge(mbridge) ;
	}
	
	/**
	 * Only stored here; a player receives it on the next Open call, so set it before opening or
	 * the player is given null.
	 */
	public void SurfaceViewSet(uSurfaceView msv) {
		udebug.InFnc() ;
		msurfaceview = msv ;
	}
	
	public void OpenIPTV() {
		udebug.InFnc() ;
		
		if( TYPE_VOD.equals(mplay_type) ) {
			mvideoplayer.cmdClear() ;
		}
		
		if( mvideoplayer.SurfaceViewIsSet() ) {
			mvideoplayer.SurfaceViewReset() ;
		}
		
		// Re-opening the type that is already active keeps its player's state, since cmdClear runs
		// only on a change of type.
		if( !TYPE_IPTV.equals(mplay_type) ) {
			miptvplayer.cmdClear() ;
			mplay_type = TYPE_IPTV ;
		}
		
		if( !miptvplayer.SurfaceViewIsSet() ) {
			miptvplayer.SurfaceViewSet(msurfaceview) ;
		}
		
		udebug.OutFnc() ;
	}
	
	public void OpenVod() {
		udebug.InFnc() ;
		
		if( TYPE_IPTV.equals(mplay_type) ) {
			miptvplayer.cmdClear() ;
		}
		
		if( miptvplayer.SurfaceViewIsSet() ) {
			miptvplayer.SurfaceViewReset() ;
		}
		
		if( !TYPE_VOD.equals(mplay_type) ) {
			mvideoplayer.cmdClear() ;
			mplay_type = TYPE_VOD ;
		}
		
		if( !mvideoplayer.SurfaceViewIsSet() ) {
			mvideoplayer.SurfaceViewSet(msurfaceview) ;
		}
		
		udebug.OutFnc() ;
	}
	
	public String GetType() {
		return mplay_type ;
	}
	
	public boolean isVod() {
		return TYPE_VOD.equals(mplay_type) ;
	}
	
	public boolean isIPTV() {
		return TYPE_IPTV.equals(mplay_type) ;
	}
	
	public uVideoPlayer getVideoPlayer() {
		if( !TYPE_VOD.equals(mplay_type) ) {
			return null ;
		}
		
		return mvideoplayer ;
	}
	
	public uIPTVPlayer getIPTVPlayer() {
		if( !TYPE_IPTV.equals(mplay_type) ) {
			return null ;
		}
		
		return miptvplayer ;
	}
	
	public boolean isPlaying() {
		boolean playing = false ;
		
		if( TYPE_IPTV.equals(mplay_type) ) {
			playing = miptvplayer.isPlaying() ;
		} else if( TYPE_VOD.equals(mplay_type) ) {
			playing = mvideoplayer.isPlaying() ;
		}
		
		return playing ;
	}
	
	/**
	 * Unlike isPlaying(), asks the named player whichever type is active.
	 */
	public boolean isPlaying(String type) {
		boolean playing = false ;
		
		if( TYPE_IPTV.equals(type) ) {
			playing = miptvplayer.isPlaying() ;
		} else if( TYPE_VOD.equals(type) ) {
			playing = mvideoplayer.isPlaying() ;
		}
		
		return playing ;
	}
	
	public long GetID() {
		if( !TYPE_VOD.equals(mplay_type) ) {
			return 0 ;
		}
		
		return mvideoplayer.GetID() ;
	}
	
	public void cmdPost(String scmd, Object... args) {
		if( TYPE_VOD.equals(mplay_type) ) {
			mvideoplayer.cmdPost(scmd, args) ;
		} else if( TYPE_IPTV.equals(mplay_type) ) {
			miptvplayer.cmdPost(scmd, args) ;
		}
	}
	
	/**
	 * Only a VOD reply is returned; with IPTV active or no type set the result is null.
	 */
	public String cmdSend(String scmd, Object... args) {
		String result = null ;
		
		if( TYPE_VOD.equals(mplay_type) ) {
			result = mvideoplayer.cmdSend(scmd, args) ;
		} else if( TYPE_IPTV.equals(mplay_type) ) {
			miptvplayer.cmdSend(scmd, args) ;
		}
		
		return result ;
	}
	
	/**
	 * Only the IPTV player is queried; any other type, including vod, yields false.
	 */
	public boolean isOpen(String type) {
		boolean isopen = false ;
		
		if( TYPE_IPTV.equals(type) ) {
			isopen = miptvplayer.isOpen() ;
		}
		
		return isopen ;
	}
}
