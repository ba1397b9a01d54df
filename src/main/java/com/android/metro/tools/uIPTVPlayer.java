/*
 * Plays an RTP multicast stream with IPTVPlayer on a uSurfaceView, and serializes control through
 * a worker thread. Surface callbacks drive the lifecycle. When a surface exists, _create builds
 * the player and worker and _set_display binds the surface; when it goes, _close, _reset_display
 * and _release run in that order. Callers queue text commands with cmdSend, which blocks for the
 * answer, or cmdPost, which does not, and run() executes them one per pass. While a stream is
 * open, run() also stops it if the player reports it is not playing after a grace period.
 */
package com.android.metro.tools;

import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.telechips.android.iptv.IPTVPlayer;
import com.telechips.android.iptv.IPTVSIData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class uIPTVPlayer implements	IPTVPlayer.OnErrorListener,
									IPTVPlayer.OnDVBParsingCompletionListener,
									uSurfaceView.Callback, Runnable{
	private static final int IPTV_CMD_THREAD_SLEEP		= 500;
	private static final int IPTV_ACTIVEMODE_STANDBY	= 0;
	private static final int IPTV_ACTIVEMODE_PLAY		= 1;
	private static final int IPTV_ACTIVEMODE_TRICKPLAY	= 2;
	private static final int IPTV_ACTIVEMODE_PAUSE		= 3;
	private static final int IPTV_ACTIVEMODE_SEEK		= 4;
	private static final int REOPEN_DELAY				= 10000;

	private uDebug udebug	= new uDebug(32, "[IPTVPlayer]");
	private uSurfaceView msurfaceview	= null;
	private uBridge mbridge		= null;
	private boolean bshow				= false;

	/* cmdline */
	private ArrayList<Command> cmdlines	= new ArrayList<Command>();
	/**
	 * Holds the cmdSend requests still waiting, keyed by Command.id, so the worker can find the
	 * object it must answer. cmdPost commands are never entered here.
	 */
	private Map<Long, Command> cmdresult	= Collections.synchronizedMap(new TreeMap<Long, Command>());

	private uThread thread	= null;

	private class MediaPlayerInfo {
		public long ID				= 0;
		public IPTVPlayer player	= null;
		public boolean isopen		= false;
		public boolean iscreate		= false;
		public String url			= null;
		public String state			= "";
	}
 	private MediaPlayerInfo info = new MediaPlayerInfo();

	private String iptv_ip = "";
	private int iptv_port = 0;

	private class Command{
		public long id				= 0;
		public String cmd			= null;
		public String result		= null;
		private boolean request		= false;
		private volatile boolean response	= false;

		public Command() {
		}

		public void Set(boolean request, String cmd, Object...args) {
			Set(request, System.currentTimeMillis(), cmd, args);
		}

		/**
		 * The id is the wall-clock millisecond, and cmdSend files the command under it in
		 * cmdresult.
		 */
		public void Set(boolean request, long id, String cmd, Object...args) {
			this.id				= id;
			this.cmd			= Utils.StringFormat(cmd, args);
			this.request		= request;
			Utils.Sleep(1);
			this.response		= false;
		}

		/**
		 * result is written before the volatile response flag, so a thread that sees isresponse()
		 * as true in cmdWait also sees the result.
		 */
		public void Response(String result, Object...args) {
			this.result	= Utils.StringFormat(result, args);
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

	public static final String CMD_OPEN		= "open";
	public static final String CMD_STOP		= "stop";
	public static final String CMD_OPTION	= "option";

	public static final String STATE_PLAY	= "play";
	public static final String STATE_STOP	= "stop";

	public void SetBridge(uBridge mb) {
		mbridge = mb;
	}

	/**
	 * Both collections are emptied only while the queue still holds a command. A request the
	 * worker has already taken stays in cmdresult and is still answered in run().
	 */
	public void cmdClear() {
		if (null == cmdlines) {
			return;
		}

		synchronized(cmdlines) {
			if (0 < cmdlines.size()) {
				cmdlines.clear();
				cmdresult.clear();
			}
		}
	}

	public Command cmdRecv() {

		if (null == cmdlines) {
			return null;
		}

		//Lock
		Command command	= null;
		synchronized(cmdlines) {
			if (0 >= cmdlines.size()) {
				return null;
			}

			//Get Cmdline
			command = cmdlines.remove(0);
			udebug.lm(33, "cmd = [%d][%s]", command.id, command.cmd);
			if (null == command) {
				return null;
			}

			if (null == command.cmd) {
				return null;
			}
		}
		return command;
	}

	/**
	 * The command enters cmdresult before the queue, under the same lock, so the worker never
	 * takes a request it cannot look up. The caller gets the stream ID as decimal text for an
	 * accepted open, and false (formatted with %s) otherwise. It gets null when no worker exists
	 * or cmdClear cancels the wait.
	 */
	public String cmdSend(String scmd, Object...args) {

		if (null == cmdlines) {
			return null;
		}

		//1. 명령어 전송
		Command	command	= new Command();
		command.Set(true, scmd, args);

		//Lock
		synchronized(cmdlines) {
		      udebug.lm(33, "scmd = [%d][%s]", command.id, command.cmd);
			cmdresult.put(command.id, command);
			cmdlines.add(command);
		}

		//2. 결과값을 기다린다.
		command = cmdWait(command);
		if (null == command) {
			return null;
		}

		return command.result;
	}

	/**
	 * No cmdresult entry and isrequest() false, so run() skips the answer step and the caller
	 * returns at once.
	 */
	public void cmdPost(String cmd, Object...args) {

		Command command = null;
		if (null == cmdlines) {
			return ;
		}

		//1. 명령어 전송
		command	= new Command();
		command.Set(false, cmd, args);

		//Lock
		synchronized(cmdlines) {
	      udebug.lm(33, "scmd = [%d][%s]", command.id, command.cmd);
			cmdlines.add(command);
		}

		//2. 결과값을 기다리지 않는다.
	}

	private void cmdResult(long id, String result, Object...args) {

		Command cmd = cmdresult.get(id);
		if (null == cmd) {
			udebug.lm(31, "return");
			return ;
		}

		cmd.Response(result, args);
	}

	/**
	 * This command's own entry stays in cmdresult until the remove below. So the 50 ms poll ends
	 * only when the worker answers or cmdClear empties the map, and in the second case the caller
	 * gets a null result.
	 */
	private Command cmdWait(Command command) {

		//1. 기본적인 오류 체크
		if (null == command) {
			return null;
		}

		if (null == thread) {
			udebug.lm("Cancel Wait cmd %d, %s, %s", command.id, command.request, command.response);
			return null;
		}

		//2. cmdresult 를 기다린다.
		udebug.lm("Wait cmd %d, %s, %s", command.id, command.request, command.response);
		do {
			Utils.Sleep(50);

			//Command result 가 없어졌다면 리턴.
		} while(0 < cmdresult.size() && true != command.isresponse());
		cmdresult.remove(command.id);

		//3. Success
		return command;
	}

	/**
	 * The player and the worker are each built only when missing, so repeated surface-created and
	 * SurfaceViewSet calls do not stack them. The thread field is set before start(), which run()
	 * checks on entry.
	 */
	private void _create() {
		udebug.InFnc();
		//1. create playback
		if (null == info.player) {
			info.player	= new IPTVPlayer();
			info.player.setOnErrorListener(this);
			info.player.setOnDVBParsingCompletionListener(this);
			info.player.prepare();
			info.player.setScreenOnWhilePlaying(true);

			/* start */
			info.player.start();
		}

		//2. create thread
		if (null == thread){
			thread	= new uThread(this);
			thread.setName("IPTVPlayer.Thread");
			thread.start();
		}
		udebug.OutFnc();
	}

	private void _set_display(SurfaceHolder holder) {
		udebug.InFnc();

		if (null != info.player)
		{	// display 를 설정합니다.
			info.player.setDisplay(holder);
			info.player.setSurface();
			info.player.useSurface();
		}
		udebug.OutFnc();
	}

	private void _reset_display() {

		if (null != info.player) {	// display 를 해제합니다.
			info.player.releaseSurface();
		}
	}

	private void _sleep(long ms) {
		try {
			Thread.sleep(ms);
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters: execute, then address and mode, then socket init before socket start, then
	 * play mode. isopen is what arms the not-playing check in run().
	 */
	private void _open(String ip, int port) {
		if(null == info.player) {
			return ;
		}

		udebug.InFnc();
		int PlayerMode = 0;

		info.player.execute();
		info.player.setIPInfo(port, ip, PlayerMode);

		iptv_ip		= ip;
		iptv_port	= port;

		//Set protocol information and start processing using object member socket.
		info.player.setSocketInit();
		info.player.setSocketStart();

		//Player mode changes to IPTV play mode.
		info.player.setActiveMode(IPTV_ACTIVEMODE_PLAY);

		info.isopen	= true;
        udebug.OutFnc();
	}

	/**
	 * Same sequence as _open, preceded by _close and a 500 ms pause. Because _close calls
	 * cmdClear, waiting commands are dropped.
	 */
	private void _reopen(String ip, int port) {
		if(null == info.player) {
			return ;
		}

		udebug.InFnc();
		int PlayerMode = 0;

		/* close */
		_close();

		Utils.Sleep(500);

		info.player.execute();
		info.player.setIPInfo(port, ip, PlayerMode);

		iptv_ip		= ip;
		iptv_port	= port;

		//Set protocol information and start processing using object member socket.
		info.player.setSocketInit();
		info.player.setSocketStart();

		//Player mode changes to IPTV play mode.
		info.player.setActiveMode(IPTV_ACTIVEMODE_PLAY);

		info.isopen	= true;
        udebug.OutFnc();
	}

	/**
	 * cmdClear runs first, even with no player. Only the socket stops; the player object stays for
	 * a later _open.
	 */
	private void _close() {
		cmdClear();

		if(null == info.player) {
			return ;
		}

		udebug.InFnc();
		info.player.setSocketStop();

		info.isopen = false;
		iptv_ip		= "";
		iptv_port	= 0;

		udebug.OutFnc();
	}

	/**
	 * The worker is told to exit before the player is stopped and released. With thread null,
	 * cmdWait returns at once.
	 */
	private void _release() {
		udebug.InFnc();

		if (null != thread) {
			thread.Exit(true);
			thread	= null;
		}

		/* player */
		if (null != info.player) {
			info.player.stop();
			info.player.release();
			info.player	= null;
			info.isopen	= false;
		}
		udebug.OutFnc();
	}

	public long GetID() {
		return info.ID;
	}

	public boolean SurfaceViewIsSet() {
		return (null != msurfaceview);
	}

	/**
	 * A null view clears bshow and tears down playback if a view was set. A replacement view only
	 * takes over the callback and leaves the player running. If the new surface is already
	 * showing, playback is created and bound here, as onSurfaceView_surfaceCreated would do.
	 */
	public void SurfaceViewSet(uSurfaceView psv) {

		/* 이전에 SurfaceView 가 설정되었는지 확인 */
		if (null == psv) {
		  if (null != msurfaceview) {
				msurfaceview.SetCallback(null);

				/* release; */
				_close();
				_reset_display();
				_release();
		  }
		  bshow = false;
		}
		else if (null != msurfaceview) {
			msurfaceview.SetCallback(null);
		}
		msurfaceview	= psv;


		/* 새로운 SurfaceView 설정 */
		if (null != msurfaceview) {
			msurfaceview.SetCallback(this);

			/* if visible */
			if (true == bshow) {
				msurfaceview.show();
			}

			/* surface 가 이미 준비되었다면 */
			if (true == msurfaceview.isShow()) {
				bshow = true;

				/*로딩 */
				_create();

				/* 모드 설정 */
				SurfaceHolder holder	= msurfaceview.getHolder();
				_set_display(holder);
			}
		}
	}

	public void SurfaceViewReset() {

		/* release; */
		_close();
		_reset_display();
		_release();


		if (null != msurfaceview) {
			msurfaceview.SetCallback(null);
			msurfaceview.hide();
			msurfaceview	= null;
		}

		bshow = false;
	}

	public void SurfaceViewVisible(boolean show) {
		if (null != msurfaceview) {
			if (show) {
				msurfaceview.show();
			}
			else {
				msurfaceview.hide();
			}
			bshow = show;
		}
	}

	public void hide() {
		SurfaceViewVisible(false);
	}

	public void show() {
		SurfaceViewVisible(true);
	}

	public boolean isShow() {
		return bshow;
	}

	public boolean isCreate() {
		return info.iscreate;
	}

	/**
	 * run() sets iscreate true on entry and false on exit, so this and isPlaying answer false
	 * whenever no worker is looping.
	 */
	public boolean isOpen() {
		if(info.iscreate) {
			return info.isopen;
		}		
		return false;
	}

	/**
	 * An IllegalStateException from the player is logged and read as not playing.
	 */
	public boolean isPlaying() {
		if(null == info.player) {
			return false;
		}
		
		if(info.iscreate) {
			try{
				return info.player.isPlaying();
			}
			catch (IllegalStateException e) {
	            e.printStackTrace();
	            udebug.error("IllegalStateException can not get info.player.isPlaying()");
	        }
		}
		return false;
	}
	
	public String GetUrl() {
		return info.url;
	}

	@Override
	public void onSurfaceView_Attached() {
		udebug.InFnc();
	}

	@Override
	public void onSurfaceView_Detached() {
		udebug.InFnc();

		bshow = false;
		/*release; */
		_close();
		_reset_display();
		_release();

		/* callback clear */
		if (null != msurfaceview) {
			msurfaceview.SetCallback(null);
			msurfaceview	= null;
		}
	}

	@Override
	public void onSurfaceView_surfaceCreated(SurfaceHolder holder) {
		udebug.InFnc();

		bshow = true;
		/*로딩 */
		_create();

		/* 모드 설정 */
		_set_display(holder);
	}

	@Override
	public void onSurfaceView_surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		udebug.InFnc();
		/* 모드 설정 */
		_set_display(holder);
	}

	/**
	 * The view reference is dropped after teardown, so playback needs another SurfaceViewSet
	 * before it can restart.
	 */
	@Override
	public void onSurfaceView_surfaceDestroyed(SurfaceHolder holder) {
		udebug.InFnc();
		
		bshow = false;
		/* release; */
		_close();
		_reset_display();
		_release();
		/* callback clear */
		if (null != msurfaceview) {
			msurfaceview.SetCallback(null);
			msurfaceview	= null;
		}
	}

	@Override
	public boolean onSurfaceView_dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	@Override
	public void onDVBParsingCompletion(IPTVPlayer mp, IPTVSIData data) {
		udebug.InFnc();
	}

	@Override
	public boolean onError(IPTVPlayer mp, int what, int extra) {
		udebug.InFnc();

		return false;
	}

	/**
	 * Every 500 ms it samples the player, then takes at most one queued command, so commands run
	 * in order, one per pass.
	 */
	@Override
	public void run() {
		udebug.InFnc();

		if (null == thread)
		{
			return ;
		}

		/* 실행중입니다. */
		info.iscreate = true;

		long uptime 			= 0;
		long open_delay_uptime 	= 0;

		boolean isplaying = false;

		/* running */
		while(false == thread.isExit()) {

			/* Check delay */
			_sleep(IPTV_CMD_THREAD_SLEEP);
			uptime = SystemClock.uptimeMillis();		//ms

			if(null != info.player) {
				/* bplaying */
				boolean bplaying = info.player.isPlaying();			
				// After an open's grace period, a player that is not playing gets a stop posted
				// and taken later in this same pass. cmdPost is used because only this thread
				// answers, so a blocking cmdSend here would wait on itself.
				if(true == info.isopen)
				{
					/* 동작 지연시간 확인 */
					if (open_delay_uptime > uptime) {
						udebug.second_lm("break (delay: %d > %d)",
								open_delay_uptime,
								uptime);
					}
					/* 영상 출력 오류 확인 */
					else if(false == bplaying) {
						cmdPost(CMD_STOP);
					}
				}
				if(isplaying != bplaying)
				{
					isplaying = bplaying;
				}
			}

			/* 명령어 처리 */
			Command command = cmdRecv();
			if(null!=command) {
	            
				udebug.lm(35, "cmdline = [%s.%d][%s]", command.request, command.id, command.cmd);

				//1. cmdline 의 문자열의 좌우 공란을 제거한다.
				String cmdline = command.cmd.trim();

				//2. ' ' 분리자 확인.
				String[] scmds = cmdline.split(" ");
				if (null != scmds) {

					if (0 < scmds.length) {
						String scmd = scmds[0].trim();

						//3. scmd 비교 및 처리 진행.
						if ("Unknown".equals(scmd)) {
							// ignored
						}
						else if (CMD_OPEN.equals(scmd)) {
							// An open with no URL parses as no scheme and is answered false below.
							String surl	= (1 < scmds.length) ? scmds[1] : "";
							Uri uri			= Uri.parse(surl);
							udebug.lm(33, "surl = %s", surl);
							udebug.lm(33, "uri.getScheme() = %s", uri.getScheme());
							udebug.lm(33, "uri.getHost() = %s", uri.getHost());
							udebug.lm(33, "uri.getPort() = %d", uri.getPort());

							// Each check breaks out of this single pass. Only an rtp URL with a
							// positive port and a multicast host reaches _open; any break leaves
							// the request to be answered false in step 4. A URL without a port
							// gets -1 from getPort.
							do {
								if (null == uri.getScheme()) {
									break;
								}

								if (false == "rtp".equals(uri.getScheme())) {
									break;
								}

								String sip	= uri.getHost();
								int port	= uri.getPort();
								if (port <= 0) {
									break;
								}

								/* multicast 주소(224.0.0.0 ~ 239.255.255.255)만 허용 */
								if (false == sip.matches("^(22[4-9]|23\\d)\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$")) {
									udebug.lm(31, "Error ip = %s", sip);
									break;
								}

								//Send 가 성공된 경우 처리
								info.ID = System.currentTimeMillis();
								info.url = surl;

								if (true == command.isrequest()) {
									udebug.lm(33, "cmd.Response(%d)", info.ID);
									command.Response("%d", info.ID);
								}

								_open(sip, port);
								// REOPEN_DELAY is 10000 ms, so at 500 ms per pass the check stays
								// quiet for about twenty passes.
								open_delay_uptime = uptime + REOPEN_DELAY;
							} while(false);
						}
						else if (CMD_STOP.equals(scmd)) {
							_close();
						}
						else {
							udebug.lm(31, "Unknown cmd %s", scmd);
						}

						//4. 명령어가 응답되었다고 알려준다.
						if (true == command.isrequest() &&
							false == command.isresponse()) {
							// Covers every stop and each rejected open sent with cmdSend.
							cmdResult(command.id, "%s", false);
						}
					}
				}
			}
		}

	    /* 실행중이 아닙니다. */
		info.iscreate = false;
		udebug.OutFnc();
	}
}
