/*
 * Plays video on a uSurfaceView through a uMediaPlayer and serves it to a MediaController, a
 * worker thread and a web page. Other threads queue space-separated text commands with cmdSend,
 * which blocks until answered, or cmdPost, which does not. The worker thread runs run(): every 200
 * ms it samples the playback position, reports progress, then takes and executes one queued
 * command. State changes, errors and progress go out as a JSON payload, as a javascript call on a
 * uWebView or through a uBridge. The surface callbacks create the player, controller and worker
 * when a surface appears and release all three when it goes away.
 */
package com.android.metro.tools;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.widget.MediaController;

import com.android.metro.bridge.JSON;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class uVideoPlayer implements
		MediaController.MediaPlayerControl,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener,
		uSurfaceView.Callback,			
		Runnable {

	/**
	 * Values kept in info.state and sent as the "state" field of every callback payload.
	 */
	public static final String STATE_PLAY					= "play";
	public static final String STATE_PAUSE					= "pause";
	public static final String STATE_STOP					= "stop";
	public static final String STATE_OPEN					= "open";
	
	/**
	 * Values written to the "event" field of the callback payload; EVENT_POS is also the key that
	 * carries the position in milliseconds.
	 */
	public static final String EVENT_STATE					= "state";
	public static final String EVENT_POS					= "playtime";
	public static final String EVENT_ERROR					= "error";
	public static final String EVENT_COMPLETE				= "complete";
	public static final String EVENT_SUBTITLE				= "subtitle";

	/**
	 * First token of a command line as parsed by run(); any further space-separated tokens are its
	 * arguments.
	 */
	public static final String CMD_SEEK						= "seek";
	public static final String CMD_PLAY						= "play";
	public static final String CMD_PAUSE					= "pause";
	public static final String CMD_STOP						= "stop";
	public static final String CMD_OPEN						= "open";
	public static final String CMD_OPTION					= "option";
	public static final String CMD_SUBTITLE_OPEN			= "subtitle.open";
	public static final String CMD_SUBTITLE_CLOSE			= "subtitle.close";
	public static final String CMD_SUBTITLE_SYNC			= "subtitle.sync";
	public static final String CMD_RESET					= "reset";
	public static final String CMD_VOLUME					= "volume";
	public static final String CMD_SLEEP					= "sleep";
	
	private uDebug udebug									= new uDebug(32, "[VideoView]");
	private final SimpleDateFormat TimeFormat 				= new SimpleDateFormat("HH:mm:ss.SSS", Locale.KOREA);
	private final SimpleDateFormat TimeFormatGMT0 			= new SimpleDateFormat("HH:mm:ss.SSS", Locale.UK);
	
	/**
	 * View whose holder the player draws on; _create builds nothing while this is null.
	 */
	private uSurfaceView msurfaceview 						= null;
	/**
	 * Intended visibility, reapplied when SurfaceViewSet installs a new view.
	 */
	private boolean bshow									= false;

	// 명령어 라인
	private ArrayList<Command> cmdlines						= new ArrayList<Command>();
	/**
	 * Request commands from cmdSend, keyed by their clock-based id, until cmdWait removes them;
	 * cmdlines is the lock used for both collections.
	 */
	private Map<Long, Command> cmdresult					= Collections.synchronizedMap(new TreeMap<Long, Command>());
	
	/**
	 * Worker running run(); cmdWait stops waiting as soon as this becomes null.
	 */
	private uThread thread									= null;
	private MediaPlayerInfo info							= new MediaPlayerInfo();
	private MediaCallback mplay_callback					= new MediaCallback();
	
	/**
	 * Time of the last real isPlaying query; bget_isplay holds its answer for the next 500 ms.
	 */
	private long lget_isplay_time							= 0;
	private boolean bget_isplay								= false;
	private long lgetcurrentpos_time						= 0;
	/**
	 * Estimated clock time playback began, set once in run as clock minus position, e.g. clock
	 * 100000 with position 4000 gives 96000.
	 */
	private long lplayStart_time							= 0;
	
	
	/**
	 * Player state shared by the worker, the MediaPlayer listeners and the public getters.
	 */
	private class MediaPlayerInfo {
		/**
		 * Set to the clock when an open command is handled and returned as that command's answer.
		 */
		public long ID										= 0;
		/**
		 * Used only by onPrepared to post the controller display; the post is skipped while this
		 * is null.
		 */
		public Handler handler 								= null;
		public uMediaPlayer player  						= null;
		public uMediaController controller					= null;

		public String url									= null;
		public boolean canPause								= true;
		public boolean canSeekBackward						= true;
		public boolean canSeekForward						= true;
		public boolean enableDefaultControl					= false;
		public boolean enablelive							= false;
		
		public int iBufferPercentage						= 0;
		public int iCurrentPosition							= 0;
		public int iDuration								= 0;
		/**
		 * Milliseconds passed to the controller's show call in onPrepared.
		 */
		public int icontrol_show_time						= 10000;
		
		public String state									= null;
		/**
		 * Set by the worker when the position moved; cleared after the playtime check.
		 */
		public boolean update								= false;
		
		/**
		 * Restores the defaults that option overrides, so options from an earlier open do not
		 * carry over.
		 */
		public void reset_opt() {
			canPause = true;
			canSeekBackward = true;
			canSeekForward = true;
			enableDefaultControl = false;
			enablelive = false;
		}
	}

	/**
	 * Callback payload plus where to deliver it; keys keep their last value between events until
	 * reset clears them.
	 */
	private class MediaCallback {
		public String target								= "";
		public String sfunction								= "";
		public uWebView webview								= null;
		public uBridge bridge								= null;
		public JSON jdata 									= null;
		
		/**
		 * Seeds all five keys, so every callback carries each of them.
		 */
		public MediaCallback() {
			jdata  = new JSON();
			
			SetData("event", "0");
			SetData("error", "0");
			SetData("state", "0");
			SetData("type", "");
			SetData("subtitle", "");
		}
		
		
		/**
		 * The outer OnCallback delivers only when this is false, so a webview, a bridge and a
		 * function name must all be set.
		 */
		public Boolean IsNull() {
			if (null == webview) {
				return true;
			} else if (null == bridge) {
				return true;
			} else if (null == sfunction || 0>= sfunction.length()) {
				return true;
			}
			
			return false;
		}
		
		/**
		 * Builds "javascript:name(payload)", e.g. name onPlayer gives javascript:onPlayer({...}).
		 * It prefers the webview; otherwise the bridge sends the same string to target as a
		 * "callback" command.
		 */
		public void OnCallback() {
			if (null!= sfunction && 0< sfunction.length()) {
				String scallfnc = Utils.StringFormat("javascript:%s(%s)", sfunction, jdata.toString());
				udebug.cmd("cb = %s", scallfnc);
				
				if (null!= webview) {
					webview.JavaScriptCallback(scallfnc);
				} else {
					if (null!= bridge) {
						bridge.CommandSendTo(false, target, "callback", "value", scallfnc);
					}
				}
			}
		}
		
		
		/**
		 * Same as the constructor, except error starts as "0,0" in the "what,extra" shape that
		 * onError writes.
		 */
		public void reset() {
			SetData("event", "0");
			SetData("error", "0,0");
			SetData("state", "0");
			SetData("type", "");
			SetData("subtitle", "");
		}
		
		
		/**
		 * Formats the value through Utils.StringFormat and stores the resulting string under name.
		 */
		public void SetData(String name, String format, Object... args) {
			String svalue = Utils.StringFormat(format, args);
			jdata.put(name, svalue);
		}
	}
	

	/**
	 * One queued text command; request means a caller in cmdWait is polling for its response.
	 */
	private class Command {
		public long id								= 0;
		public String cmd							= null;
		public String result						= null;

		private boolean request						= false;
		/**
		 * Volatile because the worker sets it while the caller's thread polls it.
		 */
		private volatile boolean response			= false;
		
		public Command () {
			
		}

		
		public void Set(boolean request, String cmd, Object... args) {
			Set(request, System.currentTimeMillis(), cmd, args);
		}
		
		
		/**
		 * The id becomes the cmdresult key, which cmdResult uses to find the waiting command.
		 */
		public void Set(boolean request, long id, String cmd, Object... args) {
			this.id = id;
			this.cmd = Utils.StringFormat(cmd, args);				
			this.request = request;
			// keeps ids taken from the clock distinct
			Utils.Sleep(1);
			response = false;
		}		
		
		
		/**
		 * result is written before the volatile response flag, so a thread that sees response true
		 * also sees result.
		 */
		public void Response(String result, Object... args) {
			this.result = Utils.StringFormat(result, args);
			udebug.lm("id=%d response = true", id);			
			response = true;
		}
		
		
		public boolean isrequest() {
			return request;
		}
		

		public boolean isresponse() {
			return response;
		}
		
		
	}

	/**
	 * Builds each missing piece at most once, so the repeated calls from the surface callbacks are
	 * harmless. Nothing is built until a surface view is set. The player draws on the view's
	 * holder and reports prepared, completion, size and buffering events to this object.
	 */
	private void _create() {
		if (null!= msurfaceview) {
			if (null == info.player) {
				info.player = new uMediaPlayer();
				info.player.reset();
				
				info.player.setOnPreparedListener(this);
				info.player.setOnCompletionListener(this);
				info.player.setOnVideoSizeChangedListener(this);
				info.player.setOnBufferingUpdateListener(this);
				info.player.setDisplay(msurfaceview.getHolder());
			}
			
			if (null == info.controller) {
				info.controller = new uMediaController(msurfaceview.getContext());	
				info.controller.setMediaPlayer(this);
				info.controller.setAnchorView(msurfaceview);
			}
			
			// The worker runs this object's run(), the command loop.
			if (null == thread) {
				thread = new uThread(this);
				thread.setName("VideoPlayer.Thread");
				thread.start();
			}
		}
	}
	
	
	/**
	 * Stops the worker before touching the player. Clearing thread also ends every cmdWait loop,
	 * so blocked cmdSend callers return. The player is then stopped, reset and released, and the
	 * option flags are restored.
	 */
	private void _release() {
		if (null!= thread) {
			thread.Exit(true);
			thread = null;
		}
		
		if (null!= info.controller) {
			info.controller.removeAllViews();	
			info.controller = null;
		}
		
		if (null != info.player) {
			// isPlaying can report a value up to 500 ms old.
			if (true == isPlaying()) {
				info.player.stop();
			}
						
			info.player.reset();
			info.player.release();
			info.player = null;
			info.reset_opt();
		}
	}
	
	
	private void _sleep(long lms) {
		try {
			Thread.sleep(lms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
	}
	

	public void SetBridge(uBridge mb) {
		mplay_callback.bridge = mb;
	}
	
	
	public long GetID() {
		return info.ID;
	}


	public String GetUrl() {
		return info.url;
	}

	
	public String GetState() {
		return info.state;
	}


	public boolean SurfaceViewIsSet() {
		return (null!= msurfaceview) ? true : false;
	}
	
	
	/**
	 * Detaches the old view's callback before switching. A null view releases everything and
	 * forgets visibility. A new view receives the earlier visibility, and if it is shown, the
	 * player, controller and worker are created for it.
	 */
	public void SurfaceViewSet(uSurfaceView psv) {
		if (null == psv) {
			if (null!= msurfaceview) {
				msurfaceview.SetCallback(null);
				_release();
			}
			
			bshow = false;
		} else if (null!= msurfaceview) {
			msurfaceview.SetCallback(null);
		}

		msurfaceview = psv;
		
		if (null!= msurfaceview) {
			msurfaceview.SetCallback(this);
			if (true == bshow) {
				msurfaceview.show();
			}
							
			if (true == msurfaceview.isShow()) {
				bshow = true;
				_create();
			}
		}
	}
	
	
	/**
	 * Releases everything and hides and detaches the view, so a later SurfaceViewSet starts from
	 * scratch.
	 */
	public void SurfaceViewReset() {
		_release();
		
		if (null!= msurfaceview) {
			msurfaceview.SetCallback(null);
			msurfaceview.hide();
			msurfaceview = null;
		}
		bshow = false;
	}
	
	
	public void SurfaceViewVisible(boolean show) {
		if (null!= msurfaceview) {
			if (true == show) {
				bshow = true;
				msurfaceview.show();
			} else {
				bshow = false;
				msurfaceview.hide();
			}
		}
	}	
	
	// hide
	public void hide() {
		SurfaceViewVisible(false);		
	}
	
	// show
	public void show() {
		SurfaceViewVisible(true);		
	}
	
	
	public boolean isShow() {
		return bshow;
	}
	

	@Override
	public void onSurfaceView_Attached() {
		udebug.InFnc();
	}


	/**
	 * Same teardown as surfaceDestroyed, so losing the view's window also stops the worker and
	 * frees the player.
	 */
	@Override
	public void onSurfaceView_Detached() {
		udebug.InFnc();
		bshow = false;
		_release();
		
		if (null!= msurfaceview) {
			msurfaceview.SetCallback(null);
			msurfaceview = null;
		}
	}
	
	
	@Override
	public void onSurfaceView_surfaceCreated(SurfaceHolder holder) {
		udebug.InFnc();
		bshow = true;
		_create();
		// Points the player at the holder given by this callback, which may differ from the one
		// _create used.
		info.player.setDisplay(holder);			
	}


	@Override
	public void onSurfaceView_surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		udebug.InFnc();
		bshow = true;
		_create();
		info.player.setDisplay(holder);
	}
	
	
	@Override
	public void onSurfaceView_surfaceDestroyed(SurfaceHolder holder) {
		udebug.InFnc();
		bshow = false;
		_release();
		
		if (null!= msurfaceview) {
			msurfaceview.SetCallback(null);
			msurfaceview = null;
		}
	}
	

	/**
	 * Forwards keys to the controller when default control is on, but always returns false so the
	 * view keeps processing the key.
	 */
	@Override
	public boolean onSurfaceView_dispatchKeyEvent(KeyEvent event) {
		if (true == info.enableDefaultControl) {
			if (null!= info.controller) {
			    info.controller.dispatchKeyEvent(event);
			}
		}		
		return false;
	}
	

	/**
	 * Reports a key as handled whenever default control is on, even without a controller to
	 * receive it.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bresult	= true;
		if (true == info.enableDefaultControl) {
			if (null!= info.controller) {
			    info.controller.dispatchKeyEvent(event);
			}
		} else {
			bresult = false;
		}
		return bresult;
	}	


	/**
	 * These flags come from option; a live option turns all three off.
	 */
	@Override
	public boolean canPause() {
		udebug.InFnc();
		return info.canPause;
	}

	
	@Override
	public boolean canSeekBackward() {
		udebug.InFnc();
		return info.canSeekBackward;
	}

	
	@Override
	public boolean canSeekForward() {
		udebug.InFnc();
		return info.canSeekForward;
	}


	@Override
	public int getBufferPercentage() {
		return info.iBufferPercentage;
	}

	@Override
	public int getAudioSessionId() {
		return null != info.player ? info.player.getAudioSessionId() : 0;
	}


	/**
	 * Outside the one-second window, the player is asked only while playing, and only then is the
	 * timestamp renewed. While paused, each call after the window checks isPlaying again and
	 * returns the last cached position. For example, a query at 5000 ms serves cached values until
	 * 6000 ms.
	 */
	@Override
	public int getCurrentPosition() {
		int result	= 0;
		
		// the player is queried at most once a second
		long lctime = System.currentTimeMillis();
		if (lctime - lgetcurrentpos_time < 1000) {
			result = info.iCurrentPosition;
		} else {
			if (null == info.player) {
				udebug.lm(31, "return 0");
			} else {
				if (true == isPlaying()) {
					lgetcurrentpos_time = lctime;
					int ipos = info.player.getCurrentPosition();
					
					if (ipos != info.iCurrentPosition) {
						info.iCurrentPosition = ipos;
					}
				}
				result	= info.iCurrentPosition;
			}
		}
		
		return result;
	}


	/**
	 * Duration is fetched once, while playing, and cached until open sets it back to 0. Without a
	 * player the result is 0.
	 */
	@Override
	public int getDuration() {
		int result	= 0;
		
		if (null == info.player) {
			udebug.lm(31, "return 0");
		} else {
			if (true == isPlaying()) {
				if (info.iDuration <= 0) {
					info.iDuration = info.player.getDuration();
					udebug.lm("info.iDuration = %d", info.iDuration);
				}
			}
			result = info.iDuration;
		}
		return result;
	}


	/**
	 * The timestamp is renewed in both branches. Math.abs keeps a clock that jumps back within 500
	 * ms on the cache. A state change from start, pause or stop can take up to 500 ms to show
	 * here.
	 */
	@Override
	public boolean isPlaying() {
		// the player is queried at most every 500 ms
		long uptime					= System.currentTimeMillis();
		boolean bresult				= false;
		
		if (Math.abs(uptime - lget_isplay_time) < 500) {
			bresult = bget_isplay;
		} else {
			lget_isplay_time = uptime;
			
			if (null!= info.player) {
				bget_isplay = info.player.isPlaying();
				bresult = bget_isplay;
			} else {
				bget_isplay = false;
				bresult = false;
			}
		}
		
		return bresult;
	}


	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		udebug.lm(36, "percent = %d", percent);
		info.iBufferPercentage = percent;
	}


	/**
	 * Fills in only event and state; other payload keys keep what callers set earlier, e.g. run
	 * stores playtime before calling. Nothing at all happens while IsNull reports true.
	 */
	private void OnCallback(String event, String format, Object... args) {
		if (null!= mplay_callback) {			
			if (Boolean.FALSE == mplay_callback.IsNull()) {
				mplay_callback.SetData("event", event);
				mplay_callback.SetData("state", info.state);
				
				if (EVENT_SUBTITLE.equals(event)) {
					mplay_callback.SetData(EVENT_SUBTITLE, format, args);
				} else if (EVENT_ERROR.equals(event)) {
					mplay_callback.SetData(EVENT_ERROR, Utils.StringFormat(format, args));
				}
				mplay_callback.OnCallback();				
			}
		}
	}
	
	
	/**
	 * Marks the stream stopped and reports a state event; live streams are treated the same.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		udebug.InFnc();
		udebug.lm(35, "enablelive = %s", info.enablelive);
		info.state = STATE_STOP;
		OnCallback(EVENT_STATE, "");
		udebug.OutFnc();
	}


	/**
	 * Returning true marks the error as handled for MediaPlayer. The payload gets "what,extra",
	 * e.g. what 1 and extra 2 give "1,2".
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		udebug.lm(31, "what = %d, extra = %d", what, extra);
		info.state = STATE_STOP;
		OnCallback(EVENT_ERROR, "%d,%d", what, extra);
		return true;
	}


	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		udebug.lm(31, "what = %d, extra = %d", what, extra);
		return false;
	}


	/**
	 * Runs the controller enable and show through the handler rather than on the thread that
	 * delivered the prepared event.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		udebug.InFnc();
		
		if (true == info.enableDefaultControl) {		
			if (null!= info.controller && null!= info.handler) {
				info.handler.post(
					new Runnable() {
						@Override
						public void run() {
							info.controller.setEnabled(info.enableDefaultControl);
							info.controller.show(info.icontrol_show_time);
						}
					});
			}
		}
	}


	@Override
	public void onSeekComplete(MediaPlayer mp) {
		udebug.InFnc();		
	}


	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		udebug.cmd("%d x %d", width, height);
	}
	
	
	/**
	 * Returns false without touching state when no player exists. Otherwise it clears position,
	 * duration and buffer, resets the payload and stops playback. It then resets the player, sets
	 * the source and blocks in prepare. On success the state becomes open and is reported; on any
	 * caught exception it stays stop and false is returned.
	 */
	public Boolean open(String url) {
		udebug.lm(33, "url = %s", url);

		Boolean bresult = false;
		
		if (null == info.player) {
		} else {
			
			info.url = url;
			info.state = "stop";
			mplay_callback.reset();
			
			try {	
				info.iCurrentPosition = 0;
				info.iDuration = 0;
				info.iBufferPercentage = 0;
				
				if (true == isPlaying()) {
					udebug.lm(33, "stop");
					stop();
					udebug.lm(33, "reset");
					reset();
				}
				// a paused or completed player takes a new data source only once reset to idle
				info.player.reset();
				
				udebug.lm(33, "info.player.setDataSource(%s)", info.url);
				info.player.setDataSource(info.url);
			
				udebug.lm(33, "info.player.prepare()");
				info.player.prepare();
				
				info.state =  STATE_OPEN;
				OnCallback(EVENT_STATE, "");
				
				bresult = true;
				udebug.lm(33, "result = true");							
			} catch (IllegalArgumentException e1) {
				udebug.lm(31, "Error %s", e1.getMessage());
				e1.printStackTrace();
			} catch (IllegalStateException e2) {
				udebug.lm(31, "Error %s", e2.getMessage());
				e2.printStackTrace();
			} catch (IOException e3) {
				udebug.lm(31, "Error %s", e3.getMessage());
				e3.printStackTrace();
			}	
		}
		
		return bresult;
	}
	
	
	/**
	 * Each string is a substring match: "defaultcontrol" enables the controller, "live" disables
	 * controller, pause and seeking. Because "live" is checked second, "live,defaultcontrol" ends
	 * with default control off. The type is set per string, so the last string decides between
	 * live and vod.
	 */
	public void option(String... opt) {
		info.reset_opt();
		mplay_callback.reset();
		
		for (String equation : opt) {
			if (true == equation.matches(".*defaultcontrol.*")) {
				info.enableDefaultControl = true;
			}
						
			if (true == equation.matches(".*live.*")) {
				info.enableDefaultControl = false;
				info.enablelive = true;
				info.canPause = false;
				info.canSeekBackward = false;
				info.canSeekForward = false;
				
				mplay_callback.SetData("type", "live");
			} else {
				mplay_callback.SetData("type", "vod");
			}
			
			if (null!= info.controller) {
				info.controller.setEnabled(info.enableDefaultControl);
			}
		}
	}
		
	
	/**
	 * Saves the position first so the cached getters hold the pause point; skipped entirely when
	 * canPause is off, as for live streams.
	 */
	@Override
	public void pause() {
		udebug.InFnc();
		if (true == canPause()) {
			if (null!= info.player) {
				info.iCurrentPosition = getCurrentPosition();
				info.player.pause();	
				info.state = STATE_PAUSE;
				OnCallback(EVENT_STATE, "");
			}
		}
	}

	
	/**
	 * These getters return the fields the worker keeps current and never query the player.
	 */
	public int Play_getCurrentPos() {
		return info.iCurrentPosition;
	}
	
	
	public int Play_getDurateion() {
		return info.iDuration;
	}
	
	
	public String Play_GetState() {
		return info.state;
	}
	
	
	public String Play_GetUrl() {
		return info.url;
	}

	
	/**
	 * Blocks through cmdSend, including a stop and a reset first when playing. The formatted text
	 * becomes the tokens after "open": Play_Open("%s live", url) yields url as the source and
	 * "live" as its option. Always returns true; GetID gives the resulting ID.
	 */
	public Boolean Play_Open(String surl, Object... args) {
		if (true == isPlaying()) {
			cmdSend(CMD_STOP);
			cmdSend(CMD_RESET);
		}
		cmdSend("%s %s", CMD_OPEN, Utils.StringFormat(surl, args));

		return true;
	}

	
	/**
	 * The arguments are ignored; the pause is queued and this returns at once.
	 */
	public Boolean Play_Pause(String surl, Object... args) {
		cmdPost(CMD_PAUSE);
		return true;
	}
	

	public Boolean Play_Play(String surl, Object... args) {
		cmdPost(CMD_PLAY);
		return true;
	}
	

	/**
	 * Replaces all four delivery settings together; a null or empty callback clears the function
	 * name, which silences every callback.
	 */
	public void Play_SetCallback(String target, String callback, uWebView webview, uBridge mb) {
		if (null!= callback && 0<callback.length()) {
			// Keeps only the name before "("; a callback without "(" is the name itself.
			int iparen							= callback.indexOf("(");
			mplay_callback.sfunction			= (0 > iparen) ? callback : callback.substring(0, iparen);
			udebug.lm(33, "mplay_callback.sfunction = [%s]", mplay_callback.sfunction);
		} else {
			mplay_callback.sfunction			= null;
		}
		
		mplay_callback.target				= target;
		mplay_callback.webview				= webview;
		mplay_callback.bridge				= mb;
	}
	
		
	/**
	 * Waits for the close to be dequeued before queueing the open, so the two run in that order.
	 */
	public void Play_SetSubtitle(String url) {
		cmdSend(CMD_SUBTITLE_CLOSE);
		cmdPost("%s %s", CMD_SUBTITLE_OPEN, url); 
	}
	
	
	public void Play_SetSubtitleSyncTime(long lms) {
		cmdPost("%s %d", CMD_SUBTITLE_SYNC, lms);
	}


	public void Play_Stop(String surl, Object... args) {
		cmdPost(CMD_STOP);
	}
	
	
	/**
	 * Returns the player to idle and restores the option flags, but keeps the player allocated and
	 * leaves info.state and the payload unchanged.
	 */
	public void reset() {
		udebug.InFnc();
		
		if (null!= info.player) {
			if (true == isPlaying()) {
				info.player.stop();
			}
			
			info.player.reset();
			info.reset_opt();
		}
	}
	

	@Override
	public void run() {
		udebug.InFnc();
		
		// 명령어가 처리되는 스레드 동안만 실행 됨

		if (null!= thread) {
			// A playtime callback fires only once the position is more than this many ms past the
			// last one reported.
			long play_time_callback_cycle			= 1000;
			long play_time_callback					= 0;
			
			while (false == thread.isExit()) {
				// The 200 ms tick bounds command latency, since each pass executes at most one
				// command.
				_sleep(200);
				if (null == info.player) {
					udebug.lm("continue");
					continue;
				}
				
				long lcur_time						= System.currentTimeMillis();
				
				if (true == isPlaying()) {
					int prev_pos					= info.iCurrentPosition;
					int cur_pos						= getCurrentPosition();
					
					if (cur_pos != info.iCurrentPosition) {
						info.iCurrentPosition = cur_pos;
					}
					
					if (info.iDuration <= 0) {
						int duration				= getDuration();
						
						if (duration != info.iDuration) {
							info.iDuration			= duration;
						}
					}
					
					// The cached getCurrentPosition changes at most about once a second, so update
					// is set at that rate.
					if (prev_pos != cur_pos) {
						if (0 >= lplayStart_time) {
							lplayStart_time			= lcur_time - info.iCurrentPosition;
						}
						
						info.update				= true;
					}
				}
				
				if (info.update) {
					if (null!= mplay_callback) {
						// After a backward seek below the last report, the baseline drops to 0.
						// For example, with last report 3000 and a seek to 500, the next report
						// comes once the position passes 1000.
						if (info.iCurrentPosition < play_time_callback) {
							play_time_callback		= 0;
						}
						
						if (play_time_callback_cycle < info.iCurrentPosition - play_time_callback) {
							mplay_callback.SetData(EVENT_POS, "%d", info.iCurrentPosition);
							// The position is stored first because OnCallback writes only event
							// and state.
							OnCallback(EVENT_POS, null);
							play_time_callback = info.iCurrentPosition;
						}
					}					
					
					info.update						 = false;
				}
				
				Command cmd							= cmdRecv();
				if (null!= cmd) {
					udebug.lm(35, "cmdline = [%s.%d][%s]", cmd.request,cmd.id,cmd.cmd);
														
					String cmdline		= cmd.cmd.trim();
					// Splits on single spaces after trimming the ends; a URL containing spaces
					// would be cut apart.
					String[] scmds		= cmdline.split(" ");
					if (null==scmds || 0>= scmds.length) {
					} else {
						String scmd				= scmds[0].trim();
						
						if ("Unknown".equals(scmd)) {
							// Null
						} else if (CMD_OPEN.equals(scmd)) {
							// An "open" with no URL token does nothing, and a request is answered
							// false below.
							if (null!= info.url) {
								info.url = null;
							}
							
							if (1 < scmds.length) {
								info.url = scmds[1];
							}
							
							if (null!= info.url) {
								if (2 < scmds.length) {
									option(scmds[2]);
								}
								
								if (true == open(info.url)) {
									start();
								}
								
								// The ID is refreshed and returned whether or not open succeeded.
								info.ID		= System.currentTimeMillis();	
								
								if (cmd.isrequest()) {
									udebug.lm(33, "cmd.Response(%d)", info.ID);
									cmd.Response("%d", info.ID);
								}
							}						
						} else if (CMD_OPTION.equals(scmd)) {
							if (1 < scmds.length) {
								option(scmds[1]);
							}
						} else if (CMD_PLAY.equals(scmd)) {
							if (!isPlaying()) {
								start();
							}
						} else if (CMD_PAUSE.equals(scmd)) {
							if (true== isPlaying()) {
								pause();
							}
						} else if (CMD_RESET.equals(scmd)) {
							reset();
						} else if (CMD_SEEK.equals(scmd)) {
							// With no argument it seeks to 0; seeks arrive only while playing.
							if (true== isPlaying()) {
								if (1>= scmds.length) {
									seekTo(0);
								} else {
									int ms = Integer.parseInt(scmds[1]);
									seekTo(ms);
								}
							}
						} else if (CMD_SLEEP.equals(scmd)) {
							// Sleeping here stalls the whole loop, delaying later commands and
							// position updates by ms.
							if (true== isPlaying() && 1 < scmds.length) {
								int ms = Integer.parseInt(scmds[1]);
								_sleep(ms);
							}
						} else if (CMD_STOP.equals(scmd)) {
							if (true== isPlaying()) {
								stop();
							}
						} else if (CMD_VOLUME.equals(scmd)) {
							if (true== isPlaying() && 1 < scmds.length) {
								float vol = Float.parseFloat(scmds[1]);
								volume(vol, vol);
							}
						}
						
						// Any request left unanswered gets false, so its cmdSend caller returns
						// promptly instead of polling until release.
						if (true == cmd.isrequest()) {
							if (false == cmd.isresponse()) {
								cmdResult(cmd.id, "%s", false);
							}
						}
					}
				}
			}
			
			udebug.OutFnc();
		}
	}
	

	/**
	 * Refreshes the cached position, then seeks only if the direction is allowed. A target equal
	 * to the current position does nothing. For example, at 10000 ms, seekTo(5000) needs
	 * canSeekBackward; live options turn both directions off.
	 */
	@Override
	public void seekTo(int position) {
		udebug.lm(33, "seek %d", position);

		if (null!= info.player) {
			int ipos = getCurrentPosition();								
			if (ipos != info.iCurrentPosition) {
				info.iCurrentPosition = ipos;
			}
			
			if (info.iCurrentPosition < position) {
				if (true ==  canSeekForward()) {
					info.player.seekTo(position);
				}
			} else if (position < info.iCurrentPosition ) {
				if (true == canSeekBackward()) {
					info.player.seekTo(position);
				}
			}			
		}
	}
	

	/**
	 * Queued commands are dropped without running.
	 */
	public void cmdClear() {
		udebug.InFnc();
		
		if (null != cmdlines) {
			synchronized (cmdlines) {
				cmdlines.clear();
				cmdresult.clear();
			}
		}
	}


	/**
	 * Takes commands first in, first out; returns null for an empty queue or a command without
	 * text.
	 */
	public Command cmdRecv() {
		Command cmd							= null;

		if (null==cmdlines) {
		} else {
			synchronized (cmdlines) {
				if (0>= cmdlines.size()) {
					return null;
				}
				
				cmd = cmdlines.remove(0);
				udebug.lm(33, "cmd = [%d][%s]", cmd.id, cmd.cmd);
				if (null== cmd) {
					return null;
				}
			}
			
			if (null== cmd.cmd) {
				cmd = null;
			}
		}

		return cmd;
	}
	

	/**
	 * The command is registered in cmdresult before being queued, so the worker's response always
	 * finds it. Returns the answer text, or null when no worker exists. Called on the worker
	 * thread itself, it would block that thread, since only the worker answers.
	 */
	public String cmdSend(String scmd, Object... args) {
		String result							= null;
		
		if (null!= cmdlines) {
			Command cmd							= new Command();
			cmd.Set(true, scmd, args);
			
			synchronized (cmdlines) {
				udebug.lm(33, "scmd = [%d][%s]", cmd.id, cmd.cmd);
				cmdresult.put(cmd.id, cmd);
				cmdlines.add(cmd);
			}
			
			cmd									= cmdWait(cmd);
			if (null!= cmd) {
				result							= cmd.result;
			}
		}
			
		return result;
	}
	

	/**
	 * No cmdresult entry is made, so any response for it is dropped by cmdResult.
	 */
	public void cmdPost(String cmd, Object... args) {
		if (null!= cmdlines) {
			Command c = new Command();
			c.Set(false, cmd, args);
			
			synchronized (cmdlines) {
				udebug.lm(33, "scmd = [%d][%s]", c.id, c.cmd);
				cmdlines.add(c);
			}			
		}
	}
	

	/**
	 * A missing id, such as one cmdWait already removed, is only logged.
	 */
	private void cmdResult(long id, String result, Object... args) {
		Command cmd = cmdresult.get(id);		
		if (null== cmd) {
			udebug.lm(31, "return");			
		} else {
			cmd.Response(result, args);
		}
	}
	

	/**
	 * Blocks the caller until the worker thread answers the command, cmdresult becomes empty
	 * (cmdClear empties it) or the worker is released, polling every 50 ms. Returns null without
	 * waiting when no worker thread exists, so cmdSend then yields null. The entry is removed from
	 * cmdresult afterwards, so later responses for this id are dropped.
	 */
	private Command cmdWait(Command cmd) {
		if (null== cmd) {
			cmd = null;
		} else if (null== thread) {
			udebug.lm("Cancel Wait cmd %d, %s, %s", cmd.id, cmd.request, cmd.response);
			cmd = null;
		} else {
			udebug.lm("Wait cmd %d, %s, %s", cmd.id, cmd.request, cmd.response);
			// The do-while sleeps at least 50 ms even when the answer is already in.
			do {
				Utils.Sleep(50);
			} while (0< cmdresult.size() && false == cmd.isresponse() && null!= thread);
			
			cmdresult.remove(cmd.id);
		}
		return cmd;
	}
	

	/**
	 * The cached isPlaying can skip the start call for up to 500 ms after playback ends; the state
	 * play is reported only when the player is started.
	 */
	@Override
	public void start() {
		udebug.InFnc();		
		if (null!= info.player) {
			if (false == isPlaying()) {
				info.player.start();
				info.state = STATE_PLAY;
				OnCallback(EVENT_STATE, "");
			}
		}
	}
	

	/**
	 * Acts only while playing, so a paused player is not stopped and its state stays pause.
	 */
	public void stop() {
		udebug.InFnc();
		
		if (null!= info.player) {
			if (true == isPlaying()) {
				info.player.stop();
				info.state = STATE_STOP;
				OnCallback(EVENT_STATE, "");
				udebug.OutFnc();
			}
		}
	}
	

	/**
	 * The volume is applied only while playing; the values go straight to the player.
	 */
	public void volume(float leftVolume, float rightVolume) {
		udebug.lm(33, "%f %f", leftVolume, rightVolume);
				
		if (null!= info.player) {
			if (true == isPlaying()) {
				info.player.setVolume(leftVolume, rightVolume);
			}
		}
	}


	public boolean isSubtitle() {
		return false;		
	}
	

	public boolean getSubtitle() {
		return false;
	}
	

	public int getSubtitleMode() {
		return 0;
	}

	
	public void setCommandProcess(int cmd) {

	}
	

	public int getNumofSubtitleStream(){
		return 0;
	}
	

	/**
	 * Returns 0 unless the player exists and is playing.
	 */
	public int getNumofAudioStream(){
		int inresult = 0;
				
		if (null!= info.player) {
			if (true == isPlaying()) {
				inresult = info.player.getNumAudioStreamsAvail();
			}
		}
		
		return inresult;
	}
}
