/*
 * Creates the main overlay windows and executes XML commands that arrive through a uBridge. The
 * constructor builds the bridge, installs this service as its callback and declares the accepted
 * target names. onCreate then builds a uMainOverlayGroup with four web overlays, publishes their
 * web views in static fields and creates the uCmdShowService that carries out commands. Each
 * bridge message is parsed into a uXmlCommand, split into targets on '|', and run once per target.
 * When request="true", the boolean result is sent back. onDestroy takes the overlay windows off
 * the screen.
 */
package com.android.metro.showservice;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.metroapp.MainActivity;
import com.android.metro.tools.uView;
import com.android.metro.tools.uWebView;

import java.util.StringTokenizer;

//=============================================================================================================
//=============================================================================================================
//=============================================================================================================
public class uShowService extends Service implements Handler.Callback {

	/**
	 * These are static so other classes can reach the overlay web views. They stay null until init
	 * has run.
	 */
	public static uWebView gOverlayViewTop = null;      ///< 윈도우 순서 TOP : TOP, CENTER, BOTTOM, HIDDEN 순으로 출력됨
	public static uWebView gOverlayViewCenter = null;   ///< 윈도우 순서 CENTER
	public static uWebView gOverlayViewBottom = null;   ///< 윈도우 순서 BOTTOM
	public static uWebView gOverlayViewHidden = null;   ///< 윈도우 순서 HIDDEN
	
	private uDebug udebug = new uDebug(32,"[ShowService]");  ///< Debugger
	private uMainOverlayGroup mOverlayViews = null;	///< Overlay Windows
	private uBridge bridge = null;					///< Bridge For Show Service Bridge
	private uCmdShowService mCmdShowService = null;				///< Bridge Command Execute Class
	//
	private int mCurrentTarget = uMainOverlayGroup.OVERLAY_OSD_CHANNEL;

	/**
	 * 현재 대상 View를 숨긴다.
	 */
	Runnable mAutoHideRunnable = new Runnable() {
		@Override
		public void run() {
			// GetView returns null for an id that was never added, and init does not add the OSD
			// text or image views, hence the null check.
			uView mv = mOverlayViews.GetView(mCurrentTarget);
			if (null != mv) { mv.Hide(); }
		}
	};

	public uShowService(){
		// The bridge is created in the constructor, before onCreate, so it already exists when
		// init hands it to the overlay group. The names given to AddTargets are the same ones
		// Target accepts.
		bridge = new uBridge("ShowService");
		bridge.SetCallBack(this);
		bridge.AddTargets("top|center|bottom|hidden|channel|remain|watch|mute");
	}

	//=============================================================================================================
	//=============================================================================================================
	//=============================================================================================================
	/**
	 * Service 생명주기 - configuration change
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		udebug.InFnc();
		super.onConfigurationChanged(newConfig);
	}
	//=============================================================================================================
	/**
	 * Service 생명주기 - Create
	 *
	 * 오버레이 출력용 View 클래스를 생성함
	 * 실제 Command를 수행을 위한 실행 객체를 생성함
	 *
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		udebug.InFnc();
		
		init();
		
	}
	//=============================================================================================================
	/**
	 *  오버레이 출력용 View 클래스를 생성함
	  *  실제 Command를 수행을 위한 실행 객체를 생성함
	 */
	private void init(){
		udebug.InFnc();
		//
		uView tmpView = null;

		mOverlayViews = new uMainOverlayGroup(this);
		// Setting the bridge before any AddView lets the group attach it to each view as that view
		// is created.
		mOverlayViews.SetBridge(bridge);
		// In the group's geometry, the hidden overlay is a 1×1 web window placed at (10,10).
		tmpView = mOverlayViews.AddView(uMainOverlayGroup.OVERLAY_HIDDEN);
		if (null != tmpView){ gOverlayViewHidden = tmpView.GetWebView(); }

		// The cast selects the Rect overload. A null rect leaves any stored rectangle untouched,
		// so the top overlay takes its default: full display width, 100 high, at (0,0).
		tmpView = mOverlayViews.AddView(uMainOverlayGroup.OVERLAY_TOP, (Rect)null);
		if (null != tmpView){ gOverlayViewTop = tmpView.GetWebView(); }

		// The bottom default is full width and 100 high, with its top at display height minus 100,
		// for example 980 on a 1080-high display.
		tmpView = mOverlayViews.AddView(uMainOverlayGroup.OVERLAY_BOTTOM);
		if (null != tmpView){ gOverlayViewBottom = tmpView.GetWebView(); }

		// The center default on a 1920×1080 display is 960×300 at left 1920/2 − 1920/4 = 480 and
		// top 540 − 150 = 390.
		tmpView = mOverlayViews.AddView(uMainOverlayGroup.OVERLAY_CENTER, (Rect)null);
		if (null != tmpView){ gOverlayViewCenter = tmpView.GetWebView(); }

		// This guard stops a repeated init from replacing the existing command executor.
		if (null == mCmdShowService){
			mCmdShowService = new uCmdShowService(mOverlayViews, bridge);
		}
	}
	//=============================================================================================================
	//=============================================================================================================
	//=============================================================================================================
	@Override
	public void onDestroy() {
		// The overlay windows are blanked and removed after super.onDestroy. mOverlayViews is null
		// if onCreate never ran, hence the check.
		udebug.InFnc();
		//
		Utils.Sleep(1);
		//
		super.onDestroy();
		//
		if (null != mOverlayViews){ mOverlayViews.Destroy(); }

	}
	//=============================================================================================================
	@Override
	public void onLowMemory() {
		udebug.InFnc();
		super.onLowMemory();
	}
	//=============================================================================================================
	@Override
	public void onRebind(Intent intent) {
		udebug.InFnc();
		// The "from" extra is only logged here.
		udebug.lm(35, "intent.getStringExtra(from) %s", intent.getStringExtra("from"));

		super.onRebind(intent);
	}
	//=============================================================================================================
	/**
	 *  잘 보면 flags 이랑 startId 는 특별히 사용하는 일이 없는 듯함!
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This returns the default start mode of Service.
		udebug.InFnc();
		//
		return super.onStartCommand(intent, flags, startId);
	}
	//=============================================================================================================
	//=============================================================================================================
	//=============================================================================================================
	/**
	 * Service 생명주기 - Bind
	 *
	 * Intent로 전달된 "from" 값을 기록하고 Bridge의 Binder를 반환한다.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// The "from" extra is only logged. It does not change what is returned.
		String sfrom = intent.getStringExtra("from");
		udebug.lm(35, "from = %s", sfrom);

		udebug.lm(35, "bridge.GetName() = %s", bridge.GetName());
		// A static flag in MainActivity that is set here and cleared in onUnbind.
		MainActivity.mShowServiceConnected = true;
		// Clients receive the bridge's binder. Their messages reach handleMessage through the
		// callback registered in the constructor.
		return bridge.GetBinder();
	}
	//=============================================================================================================
	@Override
	public boolean onUnbind(Intent intent) {
		udebug.InFnc();
		//
		String sfrom = intent.getStringExtra("from");
		udebug.lm(35, "from = %s", sfrom);

		super.onUnbind(intent);
		
		MainActivity.mShowServiceConnected = false;

		// Returning false tells the system not to call onRebind when clients bind again.
		return false;

	}
	//=============================================================================================================
	//=============================================================================================================
	//=============================================================================================================
	//=============================================================================================================
	//=============================================================================================================
	//=============================================================================================================
	/**
	 * Bridge를 통해 전달된 Xml 명령 메시지를 처리한다.
	 * -9999, 2001 메시지는 처리하지 않는다.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Connection and response notices are passed over with false. Every other code is treated
		// as an XML command and returns true.
		switch (msg.what) {
			case uBridge.WHAT_CONNECTED: return false;
			case uBridge.WHAT_RESPONSE: return false;
			default:
				String to = "";
				String from = "";
				String sxml = "";
				// With no bundle, all three strings stay empty. A missing key yields null instead.
				Bundle data = msg.getData();
				if (null != data) {
					from = data.getString("from");
					to = data.getString("to");
					sxml = data.getString("data");
				}
				//
				udebug.cmd(36, ">> >> from = %s", from);
				udebug.cmd(36, ">> >> to = %s", to);
				udebug.cmd(36, ">> >> msg.what = %d", msg.what);
				udebug.cmd(36, ">> >> uptime = %d", msg.arg2);
				udebug.cmd(36, ">> >> data = %s", sxml);
				//
				uXmlCommand cmd = null;
				// The command is released right after Target returns, so Target and Command must
				// finish using it synchronously.
				cmd = new uXmlCommand(sxml);
				Target(cmd);
				cmd.release();
				return true;
		}
	}

	private void Target(uXmlCommand cmd){
		//
		StringTokenizer to = new StringTokenizer(cmd.to(), "|");
		while(to.hasMoreElements()){
			String starget = to.nextToken();
			if (starget.equals("top")) {
				Command(starget, cmd);
			} else if (starget.equals("center")) {
				Command(starget, cmd);
			} else if (starget.equals("bottom")) {
				Command(starget, cmd);
			} else if (starget.equals("hidden")) {
				Command(starget, cmd);
			} else if (starget.equals("channel")) {
				Command(starget, cmd);
			} else if (starget.equals("remain")) {
				Command(starget, cmd);
			} else if (starget.equals("watch")) {
				Command(starget, cmd);
			} else if (starget.equals("mute")) {
				Command(starget, cmd);
			} else {
				udebug.lm(31, "UnKnown %s", cmd.GetXml());
			}
		}
	}
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	/**
	 *  @param target Target identifier
	 *  @param cmd Command Set
	 */
	private void Command(String target, uXmlCommand cmd){
		// A command name with no match, including "UnKnown", leaves the result false, and that is
		// logged below.
		Boolean bcommand = false;
		//
		String strCmd = cmd.cmd();
		udebug.lm("strCmd = %s", strCmd);
		if ("UnKnown".equals(strCmd)){   }
		else if ("can_go_back".equals(cmd.cmd())) { bcommand = mCmdShowService.can_go_back(target, cmd); }
		else if ("callback".equals(cmd.cmd())) 	{ bcommand = mCmdShowService.callback(target, cmd); }
		else if ("go_back".equals(cmd.cmd()))     { bcommand = mCmdShowService.go_back(target, cmd); }
		else if ("hide".equals(cmd.cmd()))          { bcommand = mCmdShowService.hide(target, cmd); }
		else if ("is_show".equals(cmd.cmd()))     { bcommand = mCmdShowService.is_show(target, cmd); }
		else if ("open".equals(cmd.cmd())) 	{ bcommand = mCmdShowService.open(target, cmd); }
		else if ("open_done".equals(cmd.cmd()))   { bcommand = mCmdShowService.open_done(target, cmd); }
		else if ("show".equals(cmd.cmd()))     	{ bcommand = mCmdShowService.show(target, cmd); }
		
		// BCommand가 False일 때 스트링 찍기 사유 확인해 보자..
		if (!bcommand) {
			udebug.lm(31, "bcommand false = %s", cmd.GetXml());
		}
		//
		String request = cmd.GetAtt("request");
		// A reply goes back only when the request attribute is exactly "true". It carries the
		// boolean formatted with %s, giving "true" or "false".
		if ("true".equals(request)) {
			bridge.ResponseData(cmd, "%s", bcommand);
		}
	}
	//===========================================================================================================
}
