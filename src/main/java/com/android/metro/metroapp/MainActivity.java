/*
 * Drives the device's main screen: it hosts the video, window1, window2 and popup views, builds
 * the named uBridge endpoints (Launcher, ShowService, SystemSettings) through uXMLManager, and
 * routes incoming XML commands by target to uCmdLauncher or MetroCmd. Startup is staged: onCreate
 * may reboot or kill the process early, then prepares folders and version data in msi and posts
 * RunnableCreate, which builds bridges and views, starts and binds services, and launches
 * Initialize on its own thread to wait for the bridges before opening the first page. Key events
 * pass through dispatchKeyEvent and OnKeyEvent for hotkeys, digit sequences and forwarding to the
 * focused page. Background threads inject queued keys, clean the firmware download folder and
 * upload rotated logs over FTP, while a timer finishes the activity when a flag file appears. The
 * static thiz, msi and metrolog are shared with other classes.
 */
package com.android.metro.metroapp;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.os.StrictMode;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.metro.MetroCmd;
import com.android.metro.MetroHexControl;
import com.android.metro.MetroLog;
import com.android.metro.MetroMulticastManager;
import com.android.metro.MetroNetwork;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.showservice.uShowService;
import com.android.metro.tools.NanoHTTPD;
import com.android.metro.tools.uFtp;
import com.android.metro.tools.uHotKeyTable;
import com.android.metro.tools.uSurfaceView;
import com.android.metro.tools.uSystemController;
import com.android.metro.tools.uView;
import com.android.metro.tools.uWebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends Activity implements Handler.Callback {
	/**
	 * System property read and incremented 100 ms after each onCreate. An unset or empty value
	 * counts as 0, so the first run writes "1", and "4" becomes "5".
	 */
	private static final String SYS_BOOT_COUNT = "persist.sys.bootcount";
	/**
	 * The what value for mMetroUpdateRspHandler. Upgrade sends it twice, with arg1 70 and then
	 * 100, and the handler forwards arg1 as a byte to UpdateRsp.
	 */
	private static final int MESSAGE_ID_METRO_UPDATE_RSP = 1;
	/**
	 * Base URL for getUrlInfo, which appends "initialize.do?stdMac=" and the eth0 MAC address.
	 */
	public static final String SERVER_URL = "http://update-host.example:8080/UIS/";
	private static uDebug udebug = new uDebug(32,"[MainActivity]");

	/**
	 * Set to the live activity in onCreate and used as the Context in OnStartService and for
	 * thread names. It stays null until onCreate runs.
	 */
	public static MainActivity thiz = null;
	/**
	 * Created once per process in onCreate. Until then, WriteLog's call fails and is caught in its
	 * try block.
	 */
	public static MetroLog metrolog = null;
	/**
	 * Filled by UpdateResorce. Initialize (initurl), UpdateInfo, the version accessors and the log
	 * uploader (mmp) read it.
	 */
	public static SystemInfo msi = new SystemInfo();
	/**
	 * onDestroy unbinds the matching service only when its flag is true, and then clears the flag.
	 */
	public static boolean mShowServiceConnected = false;
	public static boolean mSystemSettingServiceConnected = false;

	/**
	 * Catching Exception covers a metrolog that is still null or a write that fails. Logging never
	 * throws back to the caller.
	 */
	public static void WriteLog(String type, String format, Object...args){
		try {
			metrolog.write(type, format, args);
		} catch (Exception e) {
			udebug.error("Error %s", e.getMessage());
			e.printStackTrace();
		}		
	}

	/**
	 * Created in Initialize on port 8090 and bound to the Launcher bridge. It stays null if
	 * construction throws IOException, which is why onDestroy checks it.
	 */
	NanoHTTPD mHttpd = null;
	/**
	 * Created once in onCreateBridge. OnKeyEvent, setSetupInfo, getSetupInfo and onDestroy all
	 * lock on this object, so setup reads and writes never overlap exit().
	 */
	private uSystemController mSystemControl = null;
	
	/**
	 * Bridge callback for incoming commands. Connection and response notifications return false
	 * without any work; every other message is parsed from its "data" string and dispatched
	 * through Target, and the method returns true.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		if(uBridge.WHAT_CONNECTED == msg.what || uBridge.WHAT_RESPONSE == msg.what) return handled;
		
		String to = "";
		String from = "";
		String sxml = "";
		
		// With no bundle, from, to and sxml keep their empty strings, so uXmlCommand is built from
		// "". Target then sees whatever to() yields for that.
		Bundle data = msg.getData();
		if(data != null){
			from = data.getString("from");
			to = data.getString("to");
			sxml = data.getString("data");
		}
		
		udebug.cmd(36, ">> >> [MainActivity] from = %s", from);		
		udebug.cmd(36, ">> >> [MainActivity] to = %s", to);		
		udebug.cmd(36, ">> >> [MainActivity] msg.what = %d", msg.what);		
		udebug.cmd(36, ">> >> [MainActivity] uptime = %d", msg.arg2);		
		udebug.cmd(36, ">> >> [MainActivity] data = %s", sxml);
		
		
		// The parsed command is released right after dispatch, so no handler may keep a reference
		// to cmd past Target.
		uXmlCommand cmd = new uXmlCommand(sxml);
		Target(cmd);
		cmd.release();
		handled=true;
		return handled;
	}
	
	/**
	 * The command's "to" attribute may name several targets split on "|". For example,
	 * "window1|metro" runs Command("window1", cmd) and then metrorun.Command("metro", cmd). Five
	 * names go to Command, "metro" goes to MetroCmd, and any other name only logs the XML.
	 */
	public void Target(uXmlCommand cmd){
		StringTokenizer to = new StringTokenizer(cmd.to(),"|");
		while(to.hasMoreElements()){
			String starget = to.nextToken();
			if(starget.equals("window1")){
				Command(starget,cmd);
			}else if(starget.equals("window2")){
				Command(starget,cmd);
			}else if(starget.equals("popup")){
				Command(starget,cmd);
			}else if(starget.equals("video")){
				Command(starget,cmd);
			}else if(starget.equals("Launcher")){
				Command(starget, cmd);
			}else if(starget.equals("metro")){
				// metrorun becomes null in onDestroy, so commands for "metro" are dropped after
				// teardown.
				if(metrorun != null) metrorun.Command(starget, cmd);
			}else{
				udebug.lm(31, "UnKnown %s",cmd.GetXml());
			}
		}
	}

	/**
	 * Maps the command name to the uCmdLauncher method of the same name. bcommand stays false for
	 * "UnKnown" and for any name not listed. When the command carries request="true", the result
	 * is sent back through bridge.ResponseData as its string form, so a caller gets "false" even
	 * for an unmatched name.
	 */
	private void Command(String target, uXmlCommand cmd) {
		Boolean bcommand = false;
		
		
		String request = cmd.GetAtt("request");
		String strCmd = cmd.cmd();
		udebug.lm("strCmd = %s",strCmd);		
		if("UnKnown".equals(strCmd)) {
		}else if("action".equals(strCmd)) {
			bcommand = mCmdLauncher.action(target, cmd);
		}else if("callback".equals(strCmd)) {
			bcommand = mCmdLauncher.callback(target, cmd);
		}else if("can_go_back".equals(strCmd)) {
			bcommand = mCmdLauncher.can_go_back(target, cmd);
		}else if("firmwareupdate".equals(strCmd)) {
			bcommand = mCmdLauncher.firmwareupdate(target, cmd);
		}else if("forced_rotation".equals(strCmd)) {
			bcommand = mCmdLauncher.forced_rotation(target, cmd);
		}else if("full_reversion".equals(strCmd)) {
			bcommand = mCmdLauncher.full_reversion(target, cmd);
		}else if("get_forced_rotation".equals(strCmd)) {
			bcommand = mCmdLauncher.get_forced_rotation(target, cmd);				
		}else if("get_pkg_list".equals(strCmd)) {
			bcommand = mCmdLauncher.get_pkg_list(target, cmd);
		}else if("get_pkg_version".equals(strCmd)) {
			bcommand = mCmdLauncher.get_pkg_version(target, cmd);
		}else if("get_setupinfo".equals(strCmd)) {
			bcommand = mCmdLauncher.get_setupinfo(target, cmd);			
		}else if("get_url".equals(strCmd)) {
			bcommand = mCmdLauncher.get_url(target, cmd);				
		}else if("go_back".equals(strCmd)) {
			bcommand = mCmdLauncher.go_back(target, cmd);
		}else if("hide".equals(strCmd)) {
			bcommand = mCmdLauncher.hide(target, cmd);
		}else if("home".equals(strCmd)) {
			bcommand = mCmdLauncher.home(target, cmd);
		}else if("hotkey_table".equals(strCmd)) {
			bcommand = mCmdLauncher.hotkey_table(target, cmd);
		}else if("install".equals(strCmd)) {
			bcommand = mCmdLauncher.install(target, cmd);
		}else if("intent".equals(strCmd)) {
			bcommand = mCmdLauncher.intent(target, cmd);
		}else if("iptv".equals(strCmd)) {
			bcommand = mCmdLauncher.iptv(target, cmd);				
		}else if("is_show".equals(strCmd)) {
			bcommand = mCmdLauncher.is_show(target, cmd);
		}else if("key".equals(strCmd)) {
			bcommand = mCmdLauncher.key(target, cmd);
		}else if("open".equals(strCmd)) {
			bcommand = mCmdLauncher.open(target, cmd);
		}else if("open_done".equals(strCmd)) {
			bcommand = mCmdLauncher.open_done(target, cmd);
		}else if("play".equals(strCmd)) {
			bcommand = mCmdLauncher.play(target, cmd);
		}else if("play_callback".equals(strCmd)) {
			bcommand = mCmdLauncher.play_callback(target, cmd);
		}else if("play_info".equals(strCmd)) {
			bcommand = mCmdLauncher.play_info(target, cmd);			
		}else if("play_pause".equals(strCmd)) {
			bcommand = mCmdLauncher.play_pause(target, cmd);
		}else if("play_pauseplay".equals(strCmd)) {
			bcommand = mCmdLauncher.play_pauseplay(target, cmd);				
		}else if("play_seek".equals(strCmd)) {
			bcommand = mCmdLauncher.play_seek(target, cmd);
		}else if("play_start".equals(strCmd)) {
			bcommand = mCmdLauncher.play_start(target, cmd);
		}else if("play_stop".equals(strCmd)) {
			bcommand = mCmdLauncher.play_stop(target, cmd);
		}else if("play_subtitle".equals(strCmd)) {
			bcommand = mCmdLauncher.play_subtitle(target, cmd);
		}else if("play_subtitle_synctime".equals(strCmd)) {
			bcommand = mCmdLauncher.play_subtitle_synctime(target, cmd);
		}else if("set_setupinfo".equals(strCmd)) {
			bcommand = mCmdLauncher.set_setupinfo(target, cmd);
		}else if("reboot".equals(strCmd)) {
			bcommand = mCmdLauncher.reboot(target, cmd);
		}else if("restart".equals(strCmd)) {
			bcommand = mCmdLauncher.restart(target, cmd);
		}else if("sethome".equals(strCmd)) {
			bcommand = mCmdLauncher.sethome(target, cmd);
		}else if("show".equals(strCmd)) {
			bcommand = mCmdLauncher.show(target, cmd);				
		}else if("softkeyboard".equals(strCmd)) {
			bcommand = mCmdLauncher.softkeyboard(target, cmd);
		}else if("source_reversion".equals(strCmd)) {
			bcommand = mCmdLauncher.source_reversion(target, cmd);
		}else if("toast".equals(strCmd)) {
			bcommand = mCmdLauncher.toast(target, cmd);
		}else if("touch".equals(strCmd)) {
			bcommand = mCmdLauncher.touch(target, cmd);
		}else if("uninstall".equals(strCmd)) {
			bcommand = mCmdLauncher.uninstall(target, cmd);
		}else if("unknown_sources".equals(strCmd)) {
			bcommand = mCmdLauncher.unknown_sources(target, cmd);
		}
		
		// A false result is only logged here. The reply below still goes out if it was requested.
		if(bcommand == false) udebug.lm(31, "bcommand false = %s",cmd.GetXml());
		// Only the exact string "true" asks for a reply. A missing attribute (null) or any other
		// value sends nothing.
		if(true == "true".equals(request)){
			bridge.ResponseData(cmd, "%s", bcommand);
		}
		
	}

	/**
	 * Receives intents from uBroadcastReceiver. Boot completion reschedules startup; every other
	 * action is logged and forwarded to the "Manager" target with the intent's data path. The
	 * non-boot path reads intent.getData() without a null check, so those intents must carry data.
	 */
	public void OnEvent(Intent intent) {
		String saction = intent.getAction();
		if(Intent.ACTION_BOOT_COMPLETED.equals(saction)){
			OnBootCompleted();
		}else{
			udebug.lm("intent.getData().getPath() = %s", intent.getData().getPath());
			udebug.lm("intent.getDataString() = %s", intent.getDataString());
			WriteLog("evt", "%s = %s, %s \r\n", saction, intent.getData().getPath(), intent.getDataString());
			if(null != bridge) bridge.CommandSendTo(false,"Manager","action","name",saction
					,"value",intent.getData().getPath());
			if(saction.equals("android.net.conn.CONNECTIVITY_CHANGE")){
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		udebug.lm(33, "requestCode[%d] resultCode[%d] data[%s]", requestCode, resultCode, data != null ? data.getDataString() : data);
	}
	
	/**
	 * Cancels any pending monCreateRunnable and reposts it with a 100 ms delay, so bridge creation
	 * starts soon after boot instead of after the 3 s or 10 s delay set in onCreate. It does
	 * nothing before onCreate has created m_main_Handler.
	 */
	public void OnBootCompleted(){
		if(m_main_Handler != null) {
			udebug.lm(33,"monCreateHandler.removeCallbacks(monCreateRunnable)");
			m_main_Handler.removeCallbacks(monCreateRunnable);
			udebug.lm(33,"monCreateHandler.postDelayed(monCreateRunnable, 100)");
			m_main_Handler.postDelayed(monCreateRunnable, 100);				
		}		
	}
	
    //------------------------------------------------------------------------------------------------------- Member 
	public uViewGroup mviews = null;
	/**
	 * The Launcher bridge. bridge.SetCallBack(this) routes its messages into handleMessage, and
	 * most outgoing commands go through it.
	 */
	private uBridge bridge = null;

	/**
	 * ShowService bridge. It is also passed to bindService and unbindService as the connection
	 * object, so it must exist before OnStartService runs.
	 */
	private uBridge mShowServiceConn = null;

	/**
	 * Owns the bridge group that Initialize polls for connection state, and the per-name bridges
	 * made by NewAddBridge.
	 */
	private uXMLManager xmlManager = null;
	/**
	 * The last key codes released, at most 10, oldest first. chekKey matches digit sequences
	 * against the tail of this list.
	 */
	private ArrayList<Integer> marrKeyQ = new ArrayList<Integer>();
	/**
	 * While true, dispatchKeyEvent drops every key and Upgrade skips new requests. Upgrade sets it
	 * true only across its final steps.
	 */
	private Boolean bUpgradeWorking = false;
    /**
     * Maps key code and action to a hotkey name. HotkeyUpdate replaces it from JSON, and
     * OnKeyEvent consults it before any other key handling.
     */
    private uHotKeyTable hotkeys = new uHotKeyTable();
    private Intent intentShowService = null;
    private ComponentName cnShowService = null;
    /**
     * A single instance, so removeCallbacks in OnBootCompleted and onDestroy can cancel a pending
     * post of it.
     */
    private RunnableCreate monCreateRunnable = new RunnableCreate();
    /**
     * Main-thread handler created in onCreate. OnBootCompleted and OnToast do nothing while it is
     * null.
     */
    private Handler m_main_Handler = null;
    /**
     * Set at the end of onCreateBridge. Until then, dispatchKeyEvent consumes every key without
     * handling it, which also guarantees that OnKeyEvent finds mSystemControl non-null.
     */
    private Boolean mIsCreate = false;
    private uBridge mSystemSettingService = null;
    /**
     * Configured by onCreateBridge with the Launcher bridge, system controller and views. Command
     * calls it for every window target.
     */
    private uCmdLauncher mCmdLauncher = new uCmdLauncher();
    private MetroCmd metrorun = new MetroCmd();
    /**
     * Created at the end of a full onCreate. OnToast relies on it, so calling it before that point
     * or after an early-return path fails.
     */
    private uToast mtoast = null;
    //------------------------------------------------------------------------------------------------------- Class

	private class uToast{
		/**
		 * Holds the last text and duration set by OnToast. Show builds the Toast at display time,
		 * so a later Set before the post runs replaces the text.
		 */
		private int duration = 0;
		private String stxt = "";
		private Context context = null;
		public uToast(Context c){
			context = c;
		}
		/**
		 * A duration of zero or below is raised to 1. The value goes unchanged to Toast.makeText
		 * as its duration argument.
		 */
		public void Set(int ms,String msg, Object... args){
			duration = ms;
			if(duration <=0 ) duration = 1;
			stxt = Utils.StringFormat(msg, args);
		}
		public void Show(){
			Toast.makeText(context,stxt, duration).show();
		}
	}
    
    /**
     * Posted on m_main_Handler. It builds the bridges and views, starts and binds the services,
     * and then hands the blocking connection waits to a separate thread so the main thread stays
     * free.
     */
    private class RunnableCreate implements Runnable{
		@Override
		public void run() {
			udebug.InFnc();
			onCreateBridge();
			OnStartService();
        	// Initialize polls with sleeps, so running it on its own thread keeps the UI thread
        	// free while the bridges connect.
        	Thread t = new Thread(new Initialize());
        	t.setName(thiz.getClass().getSimpleName()+".RunnableCreate");
        	t.start();
			udebug.OutFnc();
		}

    }
    
    /**
     * Waits for the three bridges in a fixed order, then starts the HTTP server, publishes version
     * info, sets the HDMI resolution and opens the start page if window1 has none. It also starts
     * the key-sender and firmware-check threads.
     */
    private class Initialize implements Runnable{
		@Override
		public void run() {
			udebug.lm(33, "Begin -------------------");
			// Counts only the ShowService waits. It reaches 11 after 11 sleeps of 500 ms, about
			// 5.5 s, and then the process is killed. The Launcher and SystemSettings waits have no
			// limit.
			int count = 0;
			
        	udebug.lm("wait connect %s","Launcher");
			while(false == xmlManager.mBridgeGroup.GetBridge("Launcher").IsConnected()){
				udebug.lm("Utils.Sleep(500)");
				Utils.Sleep(500);
			}
        	udebug.lm("done connect %s","Launcher");
			
        	udebug.lm("wait connect %s","ShowService");
			while(false == xmlManager.mBridgeGroup.GetBridge("ShowService").IsConnected()){
				udebug.lm("Utils.Sleep(500)");
				Utils.Sleep(500);
				// Giving up posts mSelfKillRunnable to the main thread, which finishes the
				// activity and kills the process so it can restart.
				if(10 < ++count){
					udebug.error("Can not connect to %s, kill %s and restart application", "ShowService", "ShowService");
					mSelfKillHandler.post(mSelfKillRunnable);
					return ;
				}
			}
        	udebug.lm("done connect %s","ShowService");

        	udebug.lm("wait connect %s","SystemSettings");
			while(false == xmlManager.mBridgeGroup.GetBridge("SystemSettings").IsConnected()){
				udebug.lm("Utils.Sleep(500)");
				Utils.Sleep(500);
			}
        	udebug.lm("done connect %s","SystemSettings");

    		// The server root is the process's current working directory, taken as an absolute
    		// path.
    		File wwwroot = new File(".").getAbsoluteFile();
    		try {
    			// On IOException the server stays null. Startup continues without it.
    			mHttpd = new NanoHTTPD(MainActivity.this, 8090, wwwroot);
    			mHttpd.SetBridge(bridge);
			} catch (IOException e) {
				e.printStackTrace();
			}   
			
			UpdateInfo();
			// The default "768p" applies when the property is unset. The value is passed to the
			// display_controller target on the SystemSettings bridge.
			String resolution = SystemProperties.get("ro.zenratec.metro.display.mode","768p");
			udebug.m("set hdmi_resolution");
			// The true first argument makes CommandSendTo return the reply, as the string results
			// below show.
			bridge.CommandSendTo(true, "display_controller","set","hdmi_resolution",resolution);

        	udebug.lm(33,"bridge %s",bridge);
        	String start_url = msi.initurl;
        	udebug.lm(33,"System Open %s",start_url);
        	
        	metrorun.mmanager.startIfNotRunning();
        	
        	// Lets a rerun of Initialize, for example after OnBootCompleted reposts creation, keep
        	// a page that is already loaded instead of reopening it.
        	String getResult = bridge.CommandSendTo(true, "window1", "open_done");
        	udebug.lm(33, "Window1 open done = %s", getResult);
        	
        	// Anything other than "true", including null, counts as not done. The current URL
        	// decides what happens next.
        	if(!"true".equals(getResult)) {
	        	getResult = bridge.CommandSendTo(true, "window1", "get_url");
	        	udebug.lm(33, "Opened window1 url = %s", getResult);
	        	// No URL (null or the literal "null") means window1 is empty. window2 is shown
	        	// with the bundled splash while window1 loads msi.initurl.
	        	if(null == getResult || "null".equals(getResult)){
	        		udebug.lm(33,"show TARGET_WINDOW2");
	        		bridge.CommandSendTo(false, "window2", "show");
	        		
	        		udebug.lm(33,"open splash TARGET_WINDOW2");
		        	bridge.CommandSendTo(false, "window2", "open","value", "file:///android_asset/setup/splash.html");
		        	
		        	bridge.CommandSendTo(false, "window1", "open","value",start_url);
	        	}else {
	        		udebug.lm(33, "Already open page : %s, length : %d", getResult, getResult.length());
	        	}
        	}
        	// A Thread can be started only once. Checking for NEW lets Initialize run again
        	// without IllegalThreadStateException.
        	if(Thread.State.NEW == mSendKeyThread.getState()) mSendKeyThread.start();
        	if(Thread.State.NEW == check_saved_md5_thread.getState()) check_saved_md5_thread.start();
        	
			udebug.lm(33, "End -------------------");
		}
    }
 
    /**
     * Runs only while intentShowService is null, so the services are started and bound once per
     * activity. Both binds run on short-lived threads, and both use the bridges made in
     * onCreateBridge as their connection objects.
     */
    private void OnStartService(){
		if(intentShowService == null) {
			intentShowService = new Intent(thiz,uShowService.class);
			intentShowService.putExtra("from", "ShowService");

			// startService returns null when the service cannot be found. In that case the
			// ShowService bind below is skipped.
			cnShowService = thiz.startService(intentShowService);
			udebug.lm(33, "new Thread ");
        	udebug.lm(33, "new Thread ");
			Thread bindShowService = new Thread(new Runnable(){
				@Override
				public void run() {
					udebug.lm(33,"bindService(intentShowService, mShowServiceConn");
					if(null != cnShowService){
						bindService(intentShowService, mShowServiceConn,BIND_AUTO_CREATE);
					}
				}});
    		bindShowService.setName(thiz.getClass().getSimpleName()+".OnStartService.bindShowService");
    		bindShowService.start();  

			udebug.lm(33, "new Thread ");
			Thread bindSystemSettings = new Thread(new Runnable(){
				@Override
				public void run() {
					udebug.lm(33,"bindService(intent, mSettingService");
					// The settings service is reached through an implicit intent built from its
					// action string.
					Intent intent = new Intent("com.android.usystemsettings.uSystemSettingService");
					bindService(intent, mSystemSettingService,BIND_AUTO_CREATE);
				}				
			});
			bindSystemSettings.setName(thiz.getClass().getSimpleName()+".OnStartService.bindSystemSettings");
			bindSystemSettings.start();  
		}
    }
    
    
    
    /**
     * Formats the text on the caller's thread and shows it on the main thread, so any thread may
     * call it once mtoast and m_main_Handler exist.
     */
    public void OnToast(int ms,String msg,Object... args){
    	mtoast.Set(ms,msg, args);
		if(m_main_Handler != null) {
			m_main_Handler.post(new Runnable() {
				
				@Override
				public void run() {
					mtoast.Show();
				}
			});
		}
    }
    
    /**
     * Builds the bridge, controller, views and managers, each only when its field is still null,
     * so repeated runs of RunnableCreate reuse them. Ends by wiring the command handlers and
     * setting mIsCreate.
     */
    private void onCreateBridge(){
		new uBroadcastReceiver();
		
		udebug.lm(35, "===============================");
		udebug.lm(35, "+ R.string.project = %s +", getResources().getString(R.string.project));
		udebug.lm(35, "+ R.string.svnreversion = %s +", getResources().getString(R.string.svnreversion));
		String kernelVersion = SystemProperties.get("ro.build.version.incremental","0");
		udebug.lm(35, "+ ro.build.version.incremental(Kernel build version) = %s +", kernelVersion);
		udebug.lm(35, "===============================");
    	
    	udebug.lm(33,"Begin ============================================");
        	udebug.lm(33,"eth0 = %s", Utils.getMACAddress("eth0"));
        	udebug.lm(33,"wlan0 = %s", Utils.getMACAddress("wlan0"));
        	udebug.lm(33,"ip4 = %s", Utils.getIPAddress(true));
        	udebug.lm(33,"ip6 = %s", Utils.getIPAddress(false));

    	if(mSystemControl == null){
			mSystemControl = new uSystemController(this);
    	}
    	
    	if(marrKeyQ == null){
    		marrKeyQ = new ArrayList<Integer>();
    	}
    	
    	if(bridge == null){
        	bridge = new uBridge("Launcher");
    	}
    	
    	
    	// The four views are registered under the same names that Target routes, and they share
    	// the Launcher bridge.
    	if(mviews == null ){
    		mviews = new uViewGroup();
    		mviews.SetBridge(bridge);
    		mviews.AddView(uViewGroup.VIEW_VIDEO,new uView("video", this, R.id.videoView1, uView.TYPE_VIDEO));
    		mviews.AddView(uViewGroup.VIEW_WINDOW1,new uView("window1", this,R.id.webView1,uView.TYPE_WEB));
    		mviews.AddView(uViewGroup.VIEW_WINDOW2,new uView("window2", this,R.id.webView2,uView.TYPE_WEB));
    		mviews.AddView(uViewGroup.VIEW_POPUP,new uView("popup", this,R.id.popup,uView.TYPE_WEB));
    		
        	uWebView v = mviews.GetView(uViewGroup.VIEW_WINDOW2).GetWebView();
	    	if(null != v){
	    		// A transparent window2 lets whatever lies beneath show through where its page
	    		// draws no background.
	    		v.setBackgroundColor(Color.TRANSPARENT);
	    	}

			// These targets match the names Target and Command handle, so commands addressed to
			// them reach handleMessage.
			if (null != bridge) {
				bridge.SetCallBack(this);
				bridge.AddTargets("video","window1","window2","popup");
				bridge.AddTargets("metro");
			}
    	}
    	
    	// Creates the manager and its bridge for "Launcher". That bridge is then connected to the
    	// Launcher bridge in-process by handing over its binder, not through bindService.
    	// Initialize's first wait depends on this connection.
    	if(xmlManager == null){
	    	xmlManager = new uXMLManager();
	    	
	    	xmlManager.SetDumpPath("%s/system.xml",getCacheDir());
	    	xmlManager.SetSystemReference(mSystemControl);
	    	udebug.lm("xmlManager.CreateThread() " + "\n");
	    	xmlManager.CreateThread();
	    	uBridge Launcher2Manager = xmlManager.NewAddBridge("Launcher");
	    	if(null != bridge){
		    	udebug.lm("bridge.onServiceConnected(null, Launcher2Manager.GetBinder()) " + "\n");
	    		// The null ComponentName is accepted because the connection is made directly with
	    		// the binder.
	    		bridge.onServiceConnected(null, Launcher2Manager.GetBinder());
	    	}
    	}

    	// The ShowService bridge accepts these region and status targets. The same object becomes
    	// the ServiceConnection used in OnStartService.
    	if(mShowServiceConn == null) {
	    	uBridge m = xmlManager.NewAddBridge("ShowService");
	    	m.AddTargets("top","center","bottom");
	    	m.AddTargets("hidden");
	    	m.AddTargets("channel");
	    	m.AddTargets("remain","watch","mute");
	    	
	    	mShowServiceConn = m;
    	}
    	
    	// The SystemSettings bridge serves network_controller and display_controller. Initialize's
    	// hdmi_resolution command goes to display_controller.
    	if(mSystemSettingService == null) {
	    	uBridge m = xmlManager.NewAddBridge("SystemSettings");
	    	m.AddTargets("network_controller","display_controller");
	    	mSystemSettingService = m;
    	}
    	
    	
		// Both command handlers get the same bridge and views. They must be set up before
		// mIsCreate lets keys through and before commands arrive.
		if (mCmdLauncher != null) {
			mCmdLauncher.SetupCmdLauncher(this, bridge, mSystemControl, mviews);
		}
		if (metrorun != null) {
			metrorun.SetupCmdLauncher(this, bridge, mviews);
		}
		// From here on, dispatchKeyEvent hands keys to OnKeyEvent.
		mIsCreate = true;
    }

    /**
     * Returns true to consume a key and false to let Activity handle it. The order is backlight
     * check, hotkey table, digit sequences on key-up, the focused page's key callback, and
     * forwarding media keys to a visible video view.
     */
    public Boolean OnKeyEvent(KeyEvent event){

    	int code = event.getKeyCode();
    	int act = event.getAction();
    	// while the backlight is off every key except ENDCALL is swallowed
    	if(KeyEvent.KEYCODE_ENDCALL != code) {
    		// Locks on the controller shared with setSetupInfo and onDestroy. Only the string
    		// "false" for "backlight" swallows the key; null or any other value lets it through.
    		synchronized (mSystemControl) {
    			String displayOn = mSystemControl.getSetupInfo("backlight");
    			if(true == "false".equals(displayOn)) {    				
    	    		return true;
    			}
    		}
    	}
    	// A non-empty hotkey name skips all other handling. "drop" discards the key, any other
    	// name is sent to "Manager" with the key code, scan code and action, and the key is
    	// consumed in both cases.
    	String hotkey_name = hotkeys.Search(code,act);
    	if((hotkey_name == null)||(hotkey_name.length()<=0)){
	    	switch(act){
	    	case KeyEvent.ACTION_UP:
	    		// Only key-up events enter the queue, and the oldest is removed once it holds 10.
	    		// Releasing 1, 2, 3, 6 and 9 in that order leaves those codes at the tail, which
	    		// matches "12369".
	    		if(10<=marrKeyQ.size()) marrKeyQ.remove(0);
	    		marrKeyQ.add(code);
	    		// Each sequence is checked after every release, so a sequence fires as soon as its
	    		// last digit is released.
	    		if(true == chekKey(marrKeyQ,"12369")){
	    			udebug.lm(36,"On Key 12369");
		        	udebug.lm(33,"android.provider.Settings.ACTION_SETTINGS = [%s]", Settings.ACTION_SETTINGS);
	    			startActivity(new Intent(Settings.ACTION_SETTINGS));
	    		}
	    		// Opens the init page from external storage when that file exists, otherwise the
	    		// bundled setup page.
	    		if(true == chekKey(marrKeyQ,"12347")){
	    			udebug.lm(36,"On Key 12347");
	    			String init_html = uDEF.PathSDCARD_main_init_html;
	    			File file = new File(init_html);
	    			if(null != bridge){
			    		if (file.isFile()) {
				    		bridge.CommandSendTo(false, "window1", "open","value","file://" + file.getAbsolutePath());
			    		}else {
			    			bridge.CommandSendTo(false, "window1", "open","value","file:///android_asset/setup/setup.html");
			    		}	    				
	    			}
	    		}
	    		// Starts an upgrade from the update.zip on the USB path under uDEF.PathSDCARD.
	    		if(true == chekKey(marrKeyQ,"15987")){
	    			udebug.lm(36,"On Key 15987");
	    			String usb_update_zip = uDEF.PathSDCARD + "/sub_sda1/update.zip";
	    			Upgrade(usb_update_zip);
	    		}
	    		break; 
	    	}  
	    	// For a focused web view, GetKeyCallbackDone true consumes the key at once. Otherwise
	    	// the key goes to the page's callback and the media-key handling below still runs.
	    	if(mviews != null){
				if(mviews.GetView(mviews.GetFocusId()) != null){
					int itype = mviews.GetView(mviews.GetFocusId()).GetType();
					if(	(uView.TYPE_WEB == itype)||
							(uView.TYPE_OVERLAY_WEB == itype)){
						boolean done = mviews.GetView(mviews.GetFocusId()).GetWebView().GetKeyCallbackDone();
						if(true == done){return true;}
							mviews.GetView(mviews.GetFocusId()).GetWebView().CallbackKeyEvent(code,event.getScanCode(),act);
					}
				}	    			
	    	}
			// Media keys are dispatched to the video view only while it is shown. The method still
			// returns false for them afterwards.
			switch(code) {
		        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
		        case KeyEvent.KEYCODE_MEDIA_STOP:
		        case KeyEvent.KEYCODE_MEDIA_NEXT:
		        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
		        case KeyEvent.KEYCODE_MEDIA_REWIND:
		        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
		    	    if(mviews != null ) {
		    	    	uSurfaceView msv = mviews.GetView(uViewGroup.VIEW_VIDEO).GetVideoView();
		    	    	if(msv.isShow()) {
	    	    			udebug.lm(33, "show Video View toss key event");
	    	    			msv.dispatchKeyEvent(event);
		    	    	}
		    	    }
		        	break;
		    	default:
		    		break;
	    	}
	    	// MENU and BACK are always consumed, so Activity never sees them. Every other key
	    	// unmatched above falls back to the default handling.
	    	if((KeyEvent.KEYCODE_MENU == code)||(KeyEvent.KEYCODE_BACK == code)) return true;
	    	return false;
    	}else{
        	if(hotkey_name.equals("drop")){    			
        		udebug.lm(36, "Drop Key %d %d", event.getAction(), event.getKeyCode());
        	}else{
            	if(bridge != null) bridge.CommandSendTo(false,"Manager","hotkey_event","name",hotkey_name,"keycode",Integer.toString(code),"scancode",Integer.toString(event.getScanCode()),"action",Integer.toString(act));        			
        	}
    	}
		return true;
    }
    //------------------------------------------------------------------------------------------------- Activity Override
    @Override
    public void onConfigurationChanged (Configuration newConfig){
    	udebug.InFnc();
    	super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Runs in a fixed order. Watchdog and boot count come first, then paths and logging, then
     * three early exits: a signal-restart reboot, a reboot while the other launcher process is
     * alive, and a delayed self-kill when the SD card is not mounted. After those come system
     * setup and the delayed post of monCreateRunnable. On an early exit, m_main_Handler and mtoast
     * stay null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        thiz = this;
        
        // Resumes the hardware watchdog at every start. Upgrade stops it before installing a
        // package from a path other than /nand.
        MetroHexControl.ResumeWatchdog();
	    String watchdogResult = MetroHexControl.Watchdog();
        udebug.lm(33,"watchdogResult = %s",watchdogResult);
        
        // This handler is local and belongs to the main thread. The boot-count update runs 100 ms
        // after onCreate.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
			@Override
			public void run() {
	                String bCount = SystemProperties.get(SYS_BOOT_COUNT);
	                Integer c = 0;
	                if(null != bCount && 0 != bCount.length()) {
	                	c = Integer.valueOf(bCount);
	                }
	                c = c + 1;
	                Log.i("[ModLauncher2]", "" + SYS_BOOT_COUNT + " = " + bCount + " -> " + c);
	                SystemProperties.set(SYS_BOOT_COUNT, c.toString());
			}
		}, 100);  	
        if(mMainView == null) {
    		mMainView = (RelativeLayout)findViewById(R.id.mainView);
    	}

		// Runs before any uDEF path is read below, such as the kill-flag path used by the timer
		// task and the folders in InitializeFolder.
		uDEF.InitPath(getResources().getString(R.string.project));
    	uDebug.Config();
    	uDebug.ToFile();
    	

		// Each activity instance owns its own upload thread and starts it here, before the restart
		// checks. It keeps running even when onCreate exits early.
		if(null != mLogUploadThread && !mLogUploadThread.isAlive()){
			udebug.lm(33, "Start log auto upload thread");
			mLogUploadThread.start();
		}
		
		// signal restart check
		if (uDebug.IsSignalRestart()) {
			
			udebug.error("-----------");
			udebug.error("s i g n a l");
			udebug.error("-----------");
			udebug.error("REBOOT");
			udebug.error("-----------");
			
			// Rebooting ends this onCreate. Nothing after it, including the creation post, runs.
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			pm.reboot(null);
			return ;
		}
		
		// if [metrofirst] is not killed, reboot system immediately
		String spid = Utils.getPID("com.android.metro.metrofirst");
		// A non-empty PID means the other launcher process is still running, and the device
		// reboots.
		if(null != spid && 0 < spid.length()) {
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			pm.reboot(null);
			udebug.error("I am metroapp, metrofirst is still alive! reboot system");
			return ;
		}
		
		udebug.lm("uDebug.is_sdcard_mount = %b",uDebug.is_sdcard_mount);
		// The self-kill runs 5 s later, and the process exits so it can be restarted once storage
		// is mounted.
		if(!uDebug.is_sdcard_mount) {
			Log.e("[MetroLauncher]", "[onCreate] sdcard not mounted, restart after 5 seconds");
			mSelfKillHandler.postDelayed(mSelfKillRunnable, 5000);
			return ;
		}
		
		// finish when the kill-metro flag file appears
		check_kill_metro_timer.schedule(check_kill_metro_task, 5000, KILL_METRO_PERIOD);
		// Lifts StrictMode checks for the main thread on releases newer than Gingerbread, so
		// blocking disk and network calls made there are not flagged.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
    	udebug.lm(33,"Begin ============================================");
    	// setFlags with the same flag as value and mask turns hardware acceleration on for the
    	// window. The addFlags below does the same on releases newer than Ice Cream Sandwich.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

    	// Only the setFlags call above is gated on no release at all. This one runs on releases
    	// newer than Ice Cream Sandwich.
    	if(Build.VERSION_CODES.ICE_CREAM_SANDWICH < Build.VERSION.SDK_INT) {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    	}
    	// start Auto Time disable
		try {
			// Reads the old value only to log it, then turns automatic time off. If the setting
			// does not exist, getInt throws first and the putInt never runs.
			int iautotime = Settings.System.getInt(this.getContentResolver(), Settings.System.AUTO_TIME);
			Settings.System.putInt(this.getContentResolver(), Settings.System.AUTO_TIME, 0);
			udebug.m("iautotime:%d",iautotime);
		} catch (Settings.SettingNotFoundException e1) {
			
			udebug.error("Error %s", e1.getMessage());
			e1.printStackTrace();
		}
		// end Auto Time disable
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LOW_PROFILE);
    	
        // metrolog is static, so the logger is created and started once per process even if a new
        // activity instance is created.
        if(metrolog == null) {
        	metrolog = new MetroLog(this);
        	metrolog.Start();
        }
    	// On a first start, network, msi, folders and IPv4 preference are prepared and creation is
    	// posted after 3 s. Otherwise only the post repeats, delayed 10 s.
    	if(m_main_Handler == null ) {
    		if(!MetroNetwork.isNetworkEnable()){
    			MetroNetwork.DHCP_enable();
    		}
    		udebug.lm(35, "+==================================+");
    		udebug.lm(35, "+ MetroNetwork.isEnableEth0 = %b +", MetroNetwork.isEnableEth0);
    		udebug.lm(35, "+ IP = %s               +", Utils.getIPAddress(true));
    		udebug.lm(35, "+==================================+");
    		UpdateResorce();

        	udebug.lm(33,"InitializeFolder() " + "\n");
        	InitializeFolder();
        	
        	udebug.lm(33,"monCreateHandler.postDelayed(monCreateRunnable, 3000)");
    		// The handler is created here on the main thread, so RunnableCreate and later posts
    		// through it run on the UI thread.
    		m_main_Handler = new Handler();    		
    		m_main_Handler.postDelayed(monCreateRunnable, 3000);

    		// These system properties steer later java.net connections, such as the HTTP request
    		// in getUrlInfo, to IPv4.
    		System.setProperty("java.net.preferIPv6Addresses", "false");
    		System.setProperty("java.net.preferIPv4Stack" , "true");
		}else{
        	udebug.lm(33,"monCreateHandler.postDelayed(monCreateRunnable, 10000)");
    		m_main_Handler.postDelayed(monCreateRunnable, 10000);
		}
        // Created last, so OnToast cannot be used on any early-return path.
        if(mtoast == null) mtoast = new uToast(this);
    	udebug.lm(33,"End ============================================");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	udebug.InFnc();
    	// Mirrors onCreate's storage check. Without a mounted SD card it returns early and does
    	// nothing more.
    	if(!uDebug.is_sdcard_mount) {
    		Log.e("[ModLauncher2]", "[onResume] sdcard not mounted, return");
    		return ;
    	}

    	udebug.OutFnc();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	udebug.InFnc();
    	udebug.OutFnc();
    }
    
    @Override
    protected void onStop() {
   		super.onStop();
    	udebug.InFnc();
    	udebug.OutFnc();
    }

    /**
     * Tears down in a fixed order. Key injection stops first, then views, the self-kill handler
     * and kill timer, MetroCmd, the service bindings (only when their flags say they are
     * connected), and the controller under its lock. Pending creation is cancelled, page threads
     * are stopped and the HTTP server is shut down.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	udebug.InFnc();
		// Dropping queued multicast messages first keeps them from being processed while the
		// activity is torn down.
		MetroMulticastManager.metroAPI.ClearMessage();
		// Clearing the running flag and interrupting ends SendKeyRunnable's loop at its next
		// check.
		if(mSendKeyThread.isAlive() && !mSendKeyThread.isInterrupted()) {
			mSendKeyRunning = false;
			mSendKeyThread.interrupt();
			mSendKeyThread = null;
		}
    	if(mviews!=null)mviews.Destroy();
    	
    	if(null != mSelfKillHandler) {
    		mSelfKillHandler.removeCallbacks(mSelfKillRunnable);
    		mSelfKillHandler = null;
    	}
    	if(null != check_kill_metro_task) {
    		check_kill_metro_task.cancel();
    		check_kill_metro_task = null;
    	}
    	if(null != check_kill_metro_timer) {
    		check_kill_metro_timer.cancel();
    		check_kill_metro_timer.purge();
    		check_kill_metro_timer = null;
    	}
    	if(null != metrorun) {
    		metrorun.Destroy();
    		metrorun = null;
    	}
    	// Unbinding uses the same bridge object passed to bindService. The field is cleared
    	// afterwards, so onCreateBridge would make a new bridge on a later run.
    	if(true == mShowServiceConnected ){
    		unbindService(mShowServiceConn);
    		mShowServiceConnected = false;
    		mShowServiceConn = null;
    	}
    	if(true == mSystemSettingServiceConnected) {
    		unbindService(mSystemSettingService);
    		mSystemSettingServiceConnected = false;
    		mSystemSettingService = null;
    	}
    	// Holding the lock lets any OnKeyEvent or setup call already inside the block finish
    	// before exit() runs.
    	if(null != mSystemControl) synchronized (mSystemControl) {
    		mSystemControl.exit();
    		mSystemControl = null;
		}
    	if(m_main_Handler != null) {
    		udebug.lm(33,"monCreateHandler.removeCallbacks(monCreateRunnable)");
    		m_main_Handler.removeCallbacks(monCreateRunnable);
    		m_main_Handler = null;
    	}
		// Every slot from 0 to VIEW_MAX-1 is checked, and empty slots and non-web views are
		// skipped.
		if(null != mviews) {
			for(int i =0;i<uViewGroup.VIEW_MAX;i++){
				if(null != mviews.GetView(i)) {
					if(null != mviews.GetView(i).GetWebView()) {
						mviews.GetView(i).GetWebView().removeThread();
					}
				}
			}			
		}
		// mHttpd is null when Initialize never ran or the server failed to start.
		if(null != mHttpd)mHttpd.stop();
    	udebug.OutFnc();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * While an upgrade is running, keys are logged and consumed. Before creation finishes, they
     * are consumed silently. Afterwards, OnKeyEvent true consumes the key and false passes it to
     * Activity's default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean handled = true;
    	Boolean bre = false;
    	// handled keeps its initial true here, so every key during an upgrade is consumed.
    	if(true == bUpgradeWorking){
    		udebug.lm(31, "Key Drop Upgrade");
    		udebug.dkey(event);
    	}else{
    		if(mIsCreate){
        		bre = OnKeyEvent(event);
            	handled = true == bre ? bre : super.dispatchKeyEvent(event);
    		}
    	}
    	return handled;
    }
    
    
/**
 * Returns true when the last skey.length entries of keyQ are the digit keys spelling skey. An
 * empty pattern or one longer than the queue returns false.
 */
private Boolean chekKey(ArrayList<Integer> keyQ,String skey){
	byte[] keys = skey.getBytes();
	Boolean bre = false;
	if((keys.length <=0)||(keys.length > keyQ.size())) return bre;
	bre = true;
	// Compares position by position, starting at keyQ.size()-keys.length. For the queue [...,
	// KEYCODE_4, KEYCODE_1, KEYCODE_2, KEYCODE_3, KEYCODE_4, KEYCODE_7] and "12347", the tail from
	// index size-5 maps to '1','2','3','4','7' and matches.
	for(int i=0;i<keys.length;i++){
		// map KEYCODE_0..KEYCODE_9 to the characters '0'..'9'
		int ikey = keyQ.get(keyQ.size() - keys.length + i ).byteValue() - KeyEvent.KEYCODE_0 + '0';
		// The first mismatch ends the scan with false.
		if(keys[i] != ikey){
			bre = false;
			break;
		}
	}
	return bre;
}

/**
 * Creates each project folder under uDEF.PathSDCARD, but only when that root is already a
 * directory. mkdirs also creates missing parents, and a failure is only logged, so startup
 * continues without the folder.
 */
private void InitializeFolder(){
	int index =0;
	// The folders are listed parent before child. Because mkdirs builds the whole chain, the order
	// does not matter for success.
	String[] ftree = {
			uDEF.PathSDCARD_project,
			uDEF.PathSDCARD_main,
			uDEF.PathSDCARD_storage,
			uDEF.PathSDCARD_storage_database,
			uDEF.PathSDCARD_download,
			uDEF.PathSDCARD_download_firmware,
			uDEF.PathSDCARD_download_main,
			uDEF.PathSDCARD_download_apps,
			uDEF.PathSDCARD_log,
			uDEF.PathSDCARD_log_metro
	};
	File root = new File(uDEF.PathSDCARD);
	File mk = null;
	boolean result = true ;
	Environment.getExternalStorageDirectory().getAbsolutePath();  
    udebug.m(33,"ExternalStorage.getPath = %s",Environment.getExternalStorageDirectory().getPath());
    udebug.m(33,"ExternalStorage.getAbsolutePath = %s",Environment.getExternalStorageDirectory().getAbsolutePath());    
    if(null != getCacheDir()){
        udebug.m(33,"getCacheDir.getPath = %s",getCacheDir().getPath());
        udebug.m(33,"getCacheDir.getAbsolutePath = %s",getCacheDir().getAbsolutePath());    
    }else{
        udebug.m(31,"getCacheDir.getPath = %s","null");
    }
	udebug.lm("uDEF.PathSDCARD = " + uDEF.PathSDCARD);
	udebug.lm("root.getPath() = " + root.getPath());
	udebug.lm("root.isDirectory() = " + root.isDirectory());
	// When the storage root is missing, no folder is created. Writes later in startup then depend
	// on those paths existing some other way.
	if(true == root.isDirectory()){
		for(index = 0;index<ftree.length;index++){
			mk = new File(ftree[index]);
			if(mk.isDirectory() == false){
				result = mk.mkdirs();
				if(result){
					udebug.lm(33,"PathSDCARD = [%s]",ftree[index]);
				}else{
					udebug.lm(31,"PathSDCARD = [%s] Error",ftree[index]);
				}
			}else{
				udebug.lm("PathSDCARD = [%s]",ftree[index]);
			}
		}
	}
	// Only logs the public downloads directory and creates nothing there.
	File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	String filePath = path.getAbsolutePath();
	udebug.lm(33,"Environment.DIRECTORY_DOWNLOADS = %s",filePath);
}



/**
 * Mutable holder for device and version data, shared through the static msi.
 */
public static class SystemInfo{
	/**
	 * While this is null, the log uploader skips its FTP step on every pass.
	 */
	public String mmp = null;
	public VERSION version = new VERSION();
	public PVS pvs = new PVS();
	public String projectName = "";
	public String mainurl = "";
	public String initurl = "";
	public String build = "";
	public String modelType = "";
	public class VERSION{
		public String main;
		public String launcher;
		public String source;
	}
	public class PVS{
		public Boolean enable=false;
		public String url ="";
	}
}

/**
 * Reads the whole asset named by formatting sfile with args and returns it as a string. A missing
 * asset or read error is logged and gives null, and the stream is closed in every case.
 */
public String CatAsset(String sfile,Object... args){	
    InputStream is = null;
    AssetManager am = getAssets();
	String stxt = null;
	try{
		  is = am.open(Utils.StringFormat(sfile, args));
		  ByteArrayOutputStream os = new ByteArrayOutputStream();
		  int read;
		  byte[] buffer = new byte[1024];
		  // Copies the asset in 1024-byte chunks until read returns -1.
		  while  ( - 1  != (read = is.read(buffer, 0, buffer.length)))
		  {
			  os.write(buffer, 0, read);
		  }
		  // The bytes are decoded with the platform default charset.
		  stxt = os.toString();
		  os.close();
	  }
	  catch (FileNotFoundException e){
		  Log.v("", "Error " + e.getMessage());
		  e.printStackTrace();
	  }
	  catch (IOException e){
		  Log.v("", "Error " + e.getMessage());
		  e.printStackTrace();
	  }finally{
		  if(is != null) try {
			is.close();
		} catch (IOException e) {
			Log.v("", "Error " + e.getMessage());
			e.printStackTrace();
		}
	  }
	return stxt;
}

/**
 * Fills msi from resources, the display property and package info, and chooses the start page. A
 * version file on the SD card wins only if Utils.convertVersion ranks it above the bundled
 * setup/version. An equal or lower version, or no file at all, keeps the bundled intro page.
 */
private void UpdateResorce(){

	msi.build = getResources().getString(R.string.buildtime);
	msi.projectName = getResources().getString(R.string.project);
	msi.version.source = getResources().getString(R.string.svnreversion);
	msi.projectName = msi.projectName.trim();
	msi.version.source = msi.version.source.trim();
	// A display mode of "1080p" marks the model as "PID"; anything else, including the "768p"
	// default, gives "RD".
	String resolution = android.os.SystemProperties.get("ro.zenratec.metro.display.mode","768p");
	if(resolution != null && "1080p".equals(resolution)) msi.modelType = "PID";
	else msi.modelType = "RD";
	udebug.lm("msi.build= %s",msi.build);
	udebug.lm("msi.projectName= %s",msi.projectName);
	udebug.lm("msi.version.source= %s",msi.version.source);
	udebug.lm("msi.modelType= %s",msi.modelType);
	udebug.lm("resolution= %s", resolution);
	
	
	if(Utils.FileExist("%s/version", uDEF.PathSDCARD_main)) {
		String assetUiVer = CatAsset("setup/version");
		String sdcardUiVer = Utils.Cat("%s/version", uDEF.PathSDCARD_main);
		long curVer = Utils.convertVersion(assetUiVer);
		long newVer = Utils.convertVersion(sdcardUiVer);
		
		// With asset "1.2.3" and sdcard "1.2.4", if convertVersion ranks the second higher, the SD
		// card intro page and its version are used.
		if(curVer < newVer) {
			udebug.lm(33, "There is a newer UI on SDCARD [asset:%s][sdcard:%s]",assetUiVer, sdcardUiVer);
			msi.version.main = sdcardUiVer;
			msi.initurl = "file:///sdcard/metro/main/intro.html";
		}else {
			udebug.lm(33, "There is an older or same UI on SDCARD [asset:%s][sdcard:%s]",assetUiVer, sdcardUiVer);
			msi.initurl = "file:///android_asset/setup/intro.html";
			msi.version.main = assetUiVer;
		}
	}else {
		udebug.lm(33, "There is no UI on SDCARD");
		msi.version.main = CatAsset("setup/version");
		msi.initurl = "file:///android_asset/setup/intro.html";
	}
	// An unreadable or empty version becomes "0.0.0" before trimming.
	if(null == msi.version.main || 0 >= msi.version.main.length())msi.version.main = "0.0.0";
	msi.version.main = msi.version.main.trim();
	PackageInfo info = null;
	PackageManager pm = getPackageManager();
	try {
		// The launcher version is the versionName of this app's own package.
		info = pm.getPackageInfo(getPackageName(),0);
		msi.version.launcher = info.versionName;
	} catch (PackageManager.NameNotFoundException e) {
		udebug.lm(31,"Error = %s",e.getMessage());
		e.printStackTrace();
	}
	
	msi.version.launcher = msi.version.launcher.trim();
	udebug.lm("msi.projectName= %s",msi.projectName);
	udebug.lm("msi.version.main= %s",msi.version.main);
	udebug.lm("msi.version.launcher= %s",msi.version.launcher);
	udebug.lm("msi.version.source= %s",msi.version.source);
}

/**
 * Sends one fire-and-forget "set" to the "system" target at /system/info, carrying the project
 * name and three version nodes from msi. It must run after UpdateResorce has filled msi. Without a
 * bridge, only the PVS fields are logged.
 */
private void UpdateInfo(){
	if(bridge != null){
		uXmlCommand cmd = new uXmlCommand();
		// The from attribute carries the bridge's own name so replies can be routed back to it.
		cmd.New("set","from",bridge.GetName(),"to","system","path","/system/info");
		cmd.NewNodeName("project", "name", msi.projectName);
		cmd.NewNodeName("version", "main", msi.version.main);
		cmd.NewNodeName("version", "launcher", msi.version.launcher);
		cmd.NewNodeName("version", "source", msi.version.source);
        bridge.CommandSendTo(false, cmd);
        cmd.release();
       cmd = null;
	}
	udebug.lm(33,"PVS");
	udebug.lm(33,"PVS enable = %s",msi.pvs.enable);
	udebug.lm(33,"PVS url = %s",msi.pvs.url);
}



/**
 * Starts a firmware install from sfile formatted with args. A second call is ignored while one is
 * already running. It reports 70 and then 100 through the update handler, checks the file, maps
 * the path, syncs storage and posts the recovery install, clearing bUpgradeWorking once the post
 * is queued.
 */
public void Upgrade(String sfile,Object... args){	
	String usb_update_zip = Utils.StringFormat(sfile, args);
	String update_zip = "";

	// Skips the request when an upgrade is already running.
	if(true == bUpgradeWorking){
    	udebug.lm(33,"bUpgradeWorking Skip %s",usb_update_zip);
		
	}else{
		// arg1 70 is the first value forwarded to UpdateRsp, sent before any check of the file.
		Message msg = Message.obtain(null,MESSAGE_ID_METRO_UPDATE_RSP, 70, 0);
		mMetroUpdateRspHandler.sendMessage(msg);
	
		File file;
		// Paths under /nand/ skip the existence and size checks.
		if(usb_update_zip.startsWith("/nand/")){
		}else{
			file = new File(usb_update_zip);
			// A missing file, or one below this fixed minimum length, cancels the upgrade and
			// calls setMulticastStatus('false') in window1's page.
			if((file.isFile() == false)||(file.length() < 73400320L)){
				udebug.lm(31,"upgrade cancel return");
				bUpgradeWorking = false;
				String callback = Utils.StringFormat("javascript:%s('%s')", "setMulticastStatus", "false");
				udebug.lm(31,"callback [%s]",callback);
				if(null != bridge) bridge.CommandSendTo(false,"window1","callback","value",callback);
				return;
			}			
		}
		
		// The zip at the storage root is installed from /nand/update.zip. Other paths are checked
		// to exist, then rewritten before install.
		if(usb_update_zip.equals(uDEF.PathSDCARD+File.separator+"update.zip")){
			update_zip = "/nand/update.zip";
			udebug.lm(33,"update_zip = %s",update_zip);
		}else if(usb_update_zip.equals("/nand/update.zip")){
			
		}else{
			file = new File(usb_update_zip);
			if(file.exists() == false){
				udebug.lm(31,"upgrade cancel return");
				bUpgradeWorking = false;
				String callback = Utils.StringFormat("javascript:%s('%s')", "setMulticastStatus", "false");
				udebug.lm(31,"callback [%s]",callback);
				if(null != bridge) bridge.CommandSendTo(false,"window1", "callback","value",callback);
				return;
			}
			Utils.Sleep(100);
			// Rewrites the path for recovery. For example, "/sdcard/sub_sda1/update.zip" becomes
			// "/data/media/0/sub_sda1/update.zip"; only the first occurrence matters in practice,
			// since replace changes every "sdcard/".
			update_zip = usb_update_zip.replace("sdcard/", "data/media/0/");
			// The hardware watchdog is stopped only on this path. onCreate resumes it on the next
			// start.
			MetroHexControl.StopWatchdog();
			udebug.lm(33,"update_zip = %s, stop HW Watchdog", update_zip);
		}

		// From here until the end of the method, dispatchKeyEvent drops all keys.
		bUpgradeWorking = true;
		
    	udebug.lm(35,"===================================");
    	udebug.lm(35,"                             |     ");
    	udebug.lm(35,".   .,---.,---.,---.,---.,---|,---.");
    	udebug.lm(35,"|   ||   ||   ||    ,---||   ||---'");
    	udebug.lm(35,"`---'|---'`---|`    `---^`---'`---'");
    	udebug.lm(35,"     |    `---'                    ");    	
    	udebug.lm(35,"===================================");
    	udebug.lm(35,"update_zip = %s",update_zip);
		
    	udebug.lm(33,"msg start");
		msg = Message.obtain(null,MESSAGE_ID_METRO_UPDATE_RSP, 100, 0);
		mMetroUpdateRspHandler.sendMessage(msg);
    	udebug.lm(33,"msg end, sync start");
    	// Flushes file buffers to storage before the package is handed to recovery.
    	Utils.exec2("busybox sync");
    	udebug.lm(33,"sync end");
        
    	udebug.lm(33,"Start upgrade reboot handler 0");
    	// The install runs later from mUpgradeRebootHandler, not inside this call.
    	mCheckUpgradeRebootRunnable.setFile(new File(update_zip));
    	mUpgradeRebootHandler.post(mCheckUpgradeRebootRunnable);
    	udebug.lm(33,"Start upgrade reboot handler 1");
    	bUpgradeWorking = false;
	}
}

/**
 * Sends a GET with the eth0 MAC address, reads the body into one string without line breaks, and
 * walks it with a pull parser that only logs events. A non-200 status leaves the string empty. IO
 * and XML errors are caught and logged, and any normal return gives true.
 */
public boolean getUrlInfo(){
	udebug.InFnc();
	URL serverUrl = null;
	HttpURLConnection con = null;
	try{
		String strUrlInfoUrl = SERVER_URL + "initialize.do?stdMac=" + Utils.getMACAddress("eth0");
		udebug.lm("strUrlInfoUrl = " + strUrlInfoUrl);
		serverUrl = new URL(strUrlInfoUrl);
		con = (HttpURLConnection)serverUrl.openConnection();
		con.setRequestMethod("GET");
		// Only the read timeout is set, to 30 s. Connecting uses the library's default.
		con.setReadTimeout(3000*10);
		con.connect();
		
		String strxml = "";
		
		if (HttpURLConnection.HTTP_OK == con.getResponseCode()){
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String strline;
			while ((strline = reader.readLine()) != null) strxml += strline;
			reader.close();
			
			con.disconnect();
			con = null;
		}
		
		udebug.lm("strxml = " + strxml);
		{
		  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		  factory.setNamespaceAware(true);
		  XmlPullParser parser = factory.newPullParser();

		  // The parser reads from the collected string, not from the network stream.
		  parser.setInput(new StringReader( strxml ));
		  
		  int eventType = parser.getEventType();
		  while (eventType != XmlPullParser.END_DOCUMENT){
		    switch(eventType){
		      case XmlPullParser.START_DOCUMENT:
		        udebug.lm("XmlPullParser.START_DOCUMENT");
		        break;
		      case XmlPullParser.END_DOCUMENT:
		        udebug.lm("XmlPullParser.END_DOCUMENT");
		        break;
		      case XmlPullParser.START_TAG:
		        udebug.lm("XmlPullParser.START_TAG");

		        String tag = parser.getName();
		        // The initUrl check has an empty statement, so every tag is only logged.
		        if(tag.equals("initUrl")) ;
		      	
		        udebug.lm(tag);
		        break;
		      case XmlPullParser.END_TAG:
		        udebug.lm("XmlPullParser.END_TAG");
		        break;
		      case XmlPullParser.TEXT:
		        udebug.lm("XmlPullParser.TEXT");
		        break;
		    }
		    eventType = parser.next();
		  } 
		}
		
	}catch (IOException e){
		udebug.lm("IOException" + e.getMessage());
		if (con != null) con.disconnect();
		e.printStackTrace();
	} catch (XmlPullParserException e) {
		udebug.lm("IOException" + e.getMessage());
		e.printStackTrace();
	}
	return true;
}

/**
 * Writes through the controller under its shared lock. When the controller is null, the value is
 * only logged as lost.
 */
public void setSetupInfo(String kind,String value){
    if(mSystemControl == null){
    	udebug.lm(31,"mSystemControl is null");
    }else{
    	synchronized (mSystemControl) {
    		mSystemControl.setSetupInfo(kind, value);
    	}    	
    }
}

/**
 * Returns null when the controller is missing, otherwise the controller's value read under the
 * shared lock.
 */
public String getSetupInfo(String kind){
	if(mSystemControl == null){
		udebug.lm(31,"mSystemControl is null, return \"false\"");
		return null;
	}else{
		synchronized (mSystemControl) {
			return mSystemControl.getSetupInfo(kind);
		}		
	}
}


public uBridge getBridge(){
	return bridge;
}

public String source_version(){
	return msi.version.source;
}

/**
 * Joins launcher and source versions with a dot, for example "2.1" and "1234" give "2.1.1234".
 */
public String full_reversion(){
	return msi.version.launcher + "." + msi.version.source;
}

/**
 * Replaces the table OnKeyEvent consults, so new hotkeys apply from the next key event.
 */
public void HotkeyUpdate(JSONArray json) {
	hotkeys.Update(json);
}

/**
 * True only during the synchronous part of Upgrade.
 */
public Boolean isUprading(){
	return bUpgradeWorking;
}

/**
 * Queues the key for SendKeyRunnable. It is dropped while BlockSendKey(true) is in effect.
 */
public void SendKey(int keycode) {
	mSendKeyThread.addKey(keycode);
}

/**
 * Blocking or unblocking both clear the queued keys and the pending multicast messages.
 */
public void BlockSendKey(boolean block) {
	mSendKeyThread.setBlockAddKey(block);
}

/**
 * Hands the chosen zip to RecoverySystem.installPackage, which reboots into recovery to install
 * it. setFile must be called before the post. A missing file is only logged.
 */
private class UpgradeRebootRunnable implements Runnable {
	private File mFile = null;
	@Override
	public void run() {
		// The file is checked again when the runnable executes, since it may have changed after
		// Upgrade posted it.
		if(null != mFile && mFile.exists()) {
			udebug.lm(33, "RecoverySystem.installPackage(); start");
			try {
				RecoverySystem.installPackage(MainActivity.this, mFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			udebug.lm(33, "RecoverySystem.installPackage(); end");
		} else {
			udebug.error("CheckUpgradeRebootRunnable.mFile is invalid");
		}
	}
	public void setFile(File file) {
		mFile = file;
	}
}

/**
 * Extracts system/build.prop from the given zip into the storage root and compares its incremental
 * build version with the running one. A different version returns the path, and onPostExecute then
 * deletes the whole firmware download folder. A match, a missing key or any read error keeps the
 * files.
 */
private class FirmwareChecker extends AsyncTask<String, Integer, String>{
	@Override
	protected String doInBackground(String... files) {
		String result = null;
		if(files[0] == null) {
			udebug.lm(34, "Param files[0] is null");
		}else {
			String file = files[0];
			File fwFile = new File(file);
			File sdcard = new File(uDEF.PathSDCARD);
			if(!fwFile.exists()) {
				udebug.lm(34, "There is no [%s] on download fw folder", file);
			}else {
				// Unzip writes build.prop straight into uDEF.PathSDCARD, which is where it is
				// loaded from below.
				if(Utils.Unzip(fwFile, sdcard, "system/build.prop")) {
					Properties prop = new Properties();
					
					try {
						prop.load(new FileReader(sdcard.getCanonicalPath() + File.separator + "build.prop"));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						return result;
					} catch (IOException e) {
						e.printStackTrace();
						return result;
					}
					String savedFwVersion = null;
					// The value is trimmed before the comparison, so trailing whitespace in the
					// file does not cause a mismatch.
					if(prop.containsKey("ro.build.version.incremental")) {
						savedFwVersion = prop.getProperty("ro.build.version.incremental", null).trim();
					}
					if(null == savedFwVersion) {
						
					}else {
						String kernelVersion = SystemProperties.get("ro.build.version.incremental",null);
						if(null==kernelVersion || 0 >= kernelVersion.length()) {
							
						}else {
							kernelVersion = kernelVersion.trim();
							udebug.lm("Current fw version: %s", kernelVersion);
							udebug.lm("Downloaded fw version: %s", savedFwVersion);
							// Only an exact string mismatch marks the download as stale.
							if(!savedFwVersion.equals(kernelVersion)) {
								result = file;
							}else {
								udebug.lm("Current/Downloaded FW file is matched! Preserve saved file!");
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Runs on the main thread. A non-empty result deletes every file in the firmware download
	 * folder and syncs storage.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// A null or empty result means keep the downloaded files.
		if((null != result && 0 < result.length()) ) {
			udebug.lm("remove [%s/*] cause it's not same with current installed kernel version", uDEF.PathSDCARD_download_firmware);
			File f = new File(uDEF.PathSDCARD_download_firmware);
			Utils.Del(f, true);
			Utils.exec2("busybox sync");
		}
	}
}

/**
 * Adds queue operations to the sender thread. Each one locks on mKeyCode, the same lock the
 * runnable holds while injecting.
 */
private class SendKeyThread extends Thread{
	public SendKeyThread(Runnable r) {
		super(r);
	}
	/**
	 * While blocked, new keys are silently discarded.
	 */
	public void addKey(int key) {
		synchronized(mKeyCode) {
			if(!mBlockAddKey) {
				mKeyCode.add(key);
			}
		}
	}
	
	/**
	 * Clearing under the lock means no key queued before the change is sent afterwards.
	 */
	public void setBlockAddKey(boolean block) {
		synchronized(mKeyCode) {
			mBlockAddKey = block;
			mKeyCode.clear();
			MetroMulticastManager.metroAPI.ClearMessage();
		}
	}
}
/**
 * Every 100 ms it takes the oldest queued key and injects it as a down/up pair through
 * Instrumentation. Instrumentation's synchronous key injection cannot run on the main thread, so
 * this work needs its own thread.
 */
private class SendKeyRunnable implements Runnable{
	@Override
	public void run() {
		// The loop ends when onDestroy clears mSendKeyRunning. The interrupt alone does not stop
		// it.
		while(mSendKeyRunning) {
			Utils.Sleep(100L);
			synchronized(mKeyCode) {
				int keyCode;
				// With an empty queue, continue leaves the synchronized block and the loop sleeps
				// again.
				if(0 == mKeyCode.size()) continue ;
				Integer kc = mKeyCode.remove(0);
				if(null != kc) {
					keyCode = kc.intValue();
					// Injection happens while holding the lock, so addKey and setBlockAddKey wait
					// until the key has been delivered.
					mInst.sendKeyDownUpSync(keyCode);
				}else {
					udebug.error("Integer remove occurred null");
				}
			}
		}
	}
}
/**
 * Used only by SendKeyRunnable to inject key events.
 */
private Instrumentation mInst = new Instrumentation();
/**
 * FIFO of key codes shared by the sender thread and its runnable, and guarded by its own monitor.
 */
private ArrayList<Integer> mKeyCode = new ArrayList<Integer>();
/**
 * Read and written only while holding mKeyCode's lock.
 */
private boolean mBlockAddKey = false;
/**
 * Cleared once in onDestroy to end the sender loop.
 */
private boolean mSendKeyRunning = true;
/**
 * Started at most once, from Initialize.
 */
private SendKeyThread mSendKeyThread = new SendKeyThread(new SendKeyRunnable());
/**
 * One shared instance. Upgrade sets its file just before posting it.
 */
private UpgradeRebootRunnable mCheckUpgradeRebootRunnable = new UpgradeRebootRunnable();
/**
 * Created with the activity, so the upgrade install runs on the thread that constructed the
 * activity.
 */
private Handler mUpgradeRebootHandler = new Handler();
/**
 * Forwards each MESSAGE_ID_METRO_UPDATE_RSP to the multicast API, with arg1 cut to a byte. 70 and
 * 100 both fit without change. Other what values are ignored.
 */
private static final Handler mMetroUpdateRspHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case MESSAGE_ID_METRO_UPDATE_RSP:
			MetroMulticastManager.metroAPI.UpdateRsp(1, (byte)msg.arg1, (byte)0x00, (byte)0x00, "");
			break;
		}
	}
};
/**
 * Carries the delayed or immediate self-kill. onDestroy removes pending posts and clears the
 * field.
 */
private Handler mSelfKillHandler = new Handler();
/**
 * Moves the task back, finishes and kills the process. Used when the SD card is not mounted and
 * when ShowService never connects.
 */
private Runnable mSelfKillRunnable = new Runnable() {
	@Override
	public void run() {
		moveTaskToBack(true);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
};

/**
 * Waits about 5 s, then inspects the firmware download folder. No .zip file there means the folder
 * is deleted and recreated empty. A .zip file means update.zip is checked by FirmwareChecker,
 * which may remove the folder. A missing or empty folder is only logged.
 */
private Runnable check_saved_md5_runnable = new Runnable() {
	@Override
	public void run() {
		// count runs from 1 to 5, giving five 1-second sleeps.
		int waitsec = 5, count = 1;
		while(waitsec >= count) {
			udebug.lm(33, "Wait initializing for md5 check [%d/%d]", count, waitsec);
			Utils.Sleep(1000);
			count++;
		}
		{
			udebug.lm(33, "[firmware_clean] for %s folder", uDEF.PathSDCARD_download_firmware);
			File fw_download_main = new File(uDEF.PathSDCARD_download_firmware);
			String updatezip = null;
			if(!fw_download_main.exists()) {
				udebug.lm(33, "[firmware_clean] There is no %s folder", uDEF.PathSDCARD_download_firmware);
			}else {
				// list() returns null when the path is not a readable directory, and that case is
				// treated like an empty folder.
				String[] fws = fw_download_main.list();
				if(null != fws && 0 != fws.length) {
					for(int i = 0; i < fws.length; i++) {
						// When several .zip names exist, the last one listed is kept.
						if(fws[i].endsWith(".zip"))updatezip=fws[i];
					}
					// Deleting and recreating the folder removes any partial or non-zip downloads.
					if(null == updatezip || 0==updatezip.length()){
						udebug.lm(33, "[firmware_clean] Can not access update.zip");
						//re-create directory
						Utils.Del(uDEF.PathSDCARD_download_firmware);
						Utils.exec2("busybox sync");
				    	Utils.Sleep(10);
				    	File dir = new File(uDEF.PathSDCARD_download_firmware);
				    	boolean result = dir.mkdirs();
				    	udebug.lm(33, "restore created folder(%s) result = %b", dir.getAbsolutePath(), result);
					}else {
						// The check runs as an AsyncTask, so the unzip happens on a background
						// thread and the cleanup is posted to the main thread.
						FirmwareChecker fc = new FirmwareChecker();
						fc.execute(uDEF.PathSDCARD_download_firmware+"/update.zip");
					}
				}else {
					udebug.lm(33, "[firmware_clean] There is no files in %s folder",uDEF.PathSDCARD_download_firmware);
				}
			}
		}
	}
};

/**
 * Started at most once, from Initialize.
 */
private Thread check_saved_md5_thread = new Thread(check_saved_md5_runnable);

/**
 * Scheduled in onCreate 5 s after start, then every KILL_METRO_PERIOD. onDestroy cancels and
 * purges it.
 */
private Timer check_kill_metro_timer = new Timer();
/**
 * Period in milliseconds between checks for the kill flag file.
 */
private static final int KILL_METRO_PERIOD = 3000;
/**
 * Runs on the timer thread and finishes the activity whenever the kill flag file exists. It keeps
 * checking until onDestroy cancels the timer.
 */
private TimerTask check_kill_metro_task = new TimerTask() {
	@Override
	public void run() {
		File file = new File(uDEF.PathSdcardAppsKillMetro);
		if(file.exists()) {
			finish();
		}
	}
};
// log auto upload
public Runnable mLogUploadRunnable = new Runnable() {
	// Loops once per second while no upgrade is running. It checks that the display-mode line
	// appeared in the rotated log (and reboots if it never did), moves that log aside, picks an
	// FTP host from the device IP, prunes old log folders on three hosts and appends the log. Most
	// failed attempts delete the moved log and the logcat.start marker and retry on the next pass.
	// The marker is created at the end of each pass in which no upload was tried.
	@Override
	public void run() {
		// Once set, either from the marker file or from finding the log line, the log is never
		// scanned again.
		boolean metroComponentSet = false;
		// The check on its own thread stays true from inside, so in practice only an interrupt
		// ends the loop.
		while(null!=mLogUploadThread && mLogUploadThread.isAlive() && !mLogUploadThread.isInterrupted()) {
			Utils.Sleep(1000);
			// The marker file from an earlier run skips the scan for this process.
			if(metroComponentSet) {
				
			}else if(new File("/data/log/display_set_ok").exists()) {
				udebug.lm(33, "[%s] already exists! no need to check component set", "/data/log/display_set_ok");
				metroComponentSet = true;
			}
			// Nothing is uploaded while the multicast API reports an upgrade in progress.
			if(!MetroMulticastManager.metroAPI.GetUpgradeStatus()) {
				long cur_time = System.currentTimeMillis();
				// Below this fixed clock value, uploading is skipped and the marker removed, so no
				// folder is named from an unset clock.
				if(1386264809000L>cur_time) {
					// current time cannot be trusted yet
					if(Utils.FileExist("/data/log/logcat.start")) Utils.Del("/data/log/logcat.start");
					continue ;
				}
				// logcat.txt.1 exists only after a log rotation, so uploads happen once per
				// rotation.
				if(Utils.FileExist("/data/log/logcat.txt.1")) {
					// The first rotated log must contain "METRO COMPONENT_MODE". If it does not,
					// the device reboots and this thread ends.
					if(!metroComponentSet) {
						udebug.m("Check display set...");
						BufferedReader reader = null;
						long skipPos = 0;
						try {
							reader = new BufferedReader(new FileReader("/data/log/logcat.txt.1"));
							reader.skip(skipPos);
							while(reader.ready()) {
								String line = reader.readLine();
								// readLine may return null at the end even though ready() was
								// true, which would throw here. The exception is not one of the
								// two caught below.
								if(line.contains("METRO COMPONENT_MODE")) {
									udebug.lm(33, "=========================================");
									udebug.lm(33, "Display set success!!");
									udebug.lm(33, "=========================================");
									Utils.String2File("1", "/data/log/display_set_ok");
									metroComponentSet = true;
								}
							}
							reader.close();reader = null;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							if(null != reader) {
								try {
									reader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						// Reached also when the file vanished or failed to read, since those leave
						// the flag false.
						if(!metroComponentSet) {
							udebug.error("=========================================");
							udebug.error("Display set failed! Reboot!!");
							udebug.error("=========================================");
							final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
							pm.reboot(null);
							return ;
						}
					}
					
					// Moving the log aside lets logging start a fresh logcat.txt.1 while the old
					// one is uploaded.
					final File from = new File("/data/log/logcat.txt.1");
					final File target = new File("/data/log/logcat.txt.1.bak");
					// If the rename fails, the original file stays put and is retried on the next
					// pass.
					if(!Utils.Rename(from, target)) {
						udebug.error("Cannot move File[%s] to File[%s]", "/data/log/logcat.txt.1", "/data/log/logcat.txt.1.bak");
						if(Utils.FileExist("/data/log/logcat.start")) Utils.Del("/data/log/logcat.start");
						continue ;
					}
					
					String myIp = Utils.getIPAddress(true);
					if(null==myIp || 7>myIp.length()) {
						udebug.error("Invalid IP.");
						target.delete();
						if(Utils.FileExist("/data/log/logcat.start")) Utils.Del("/data/log/logcat.start");
						continue ;
					}
					String[] myIps = myIp.trim().split("\\.");
					if(null == myIps || 4>myIps.length) {
						udebug.error("IP split failed.");
						target.delete();
						if(Utils.FileExist("/data/log/logcat.start")) Utils.Del("/data/log/logcat.start");
						continue ;
					}

					// Without a known host in msi.mmp, the pass ends here. The moved .bak file
					// stays.
					if(null==msi.mmp) continue;
					String mmpMaster = null;
					String mmpSlave = null;
					String targetFtpIp = null;
					if(msi.mmp.endsWith("1.97")) {
						mmpMaster = String.format("%s.%s.1.97", myIps[0], myIps[1]);
						mmpSlave = String.format("%s.%s.6.97", myIps[0], myIps[1]);
					}else {
						mmpMaster = String.format("%s.%s.6.97", myIps[0], myIps[1]);
						mmpSlave = String.format("%s.%s.1.97", myIps[0], myIps[1]);
					}
					// A 0.2 argument is passed to each ping. Only when both fail is the attempt
					// abandoned.
					if(!Utils.Ping(mmpSlave, 0.2f)) {
						udebug.error("Ping to [%s] failed", mmpSlave);
						if(!Utils.Ping(mmpMaster, 0.2f)) {
							udebug.error("Ping to [%s] failed", mmpMaster);
						}else {
							targetFtpIp = mmpMaster;
						}
					}else {
						targetFtpIp = mmpSlave;
					}
					if(null==targetFtpIp) {
						udebug.error("There is no available ftp [%s][%s]", mmpMaster, mmpSlave);
						target.delete();
						if(Utils.FileExist("/data/log/logcat.start")) Utils.Del("/data/log/logcat.start");
						continue ;
					}
					
					uFtp ftp = new uFtp();

					// The credentials are embedded in this URL form, which is used only to build
					// the append and delete targets.
					String LOGCAT_UPLOAD_FTP_SERVER = String.format("ftp://FTP_USER:FTP_PASSWORD@%s/Log", targetFtpIp);
					long ctime = System.currentTimeMillis();
					Date d = new Date(ctime);
					SimpleDateFormat timeFormatForDirYMD = new SimpleDateFormat("yyyyMMdd", Locale.KOREA);
					String stimeYMD = timeFormatForDirYMD.format(d);
					String destName = String.format(java.util.Locale.KOREA, "%s/%03d/%s/%s/%s_%s.txt", LOGCAT_UPLOAD_FTP_SERVER, Integer.valueOf(myIps[2]), stimeYMD, myIp, myIp, stimeYMD);

					// The connection uses port 21. A failed connect or login deletes the moved log
					// so it is never uploaded.
					if(!ftp.connect(targetFtpIp, 21)) {
						target.delete();
						if(Utils.FileExist("/data/log/logcat.start")) Utils.Del("/data/log/logcat.start");
						continue ;
					}
					if(!ftp.login("FTP_USER", "FTP_PASSWORD")) {
						target.delete();
						if(Utils.FileExist("/data/log/logcat.start")) Utils.Del("/data/log/logcat.start");
						continue ;
					}
					// mkdir's result is ignored because the folder may already exist. Only a
					// failed cd skips the pass, with a 9 s wait and the .bak file kept.
					String logDir = String.format("/Log/%03d", Integer.valueOf(myIps[2]));
					ftp.mkdir(logDir);
					// A failed cd leaves the FTP connection open when the loop continues.
					if(!ftp.cd(logDir)) {
						udebug.error("logUploader CD failed, retry after 9 seconds");
						Utils.Sleep(9000L);
						continue ;
					}
					// Only these three host addresses prune the server. Each one walks the
					// 8-character folder names under its own /Log/<octet> folder.
					if(	(myIps[2].equals("1") && myIps[3].equals("177")) ||
						(myIps[2].equals("2") && myIps[3].equals("180")) ||
						(myIps[2].equals("6") && myIps[3].equals("200")) ) {
						if(myIps[2].equals("1")) {
						}else if(myIps[2].equals("2")) {
						}
						FTPFile[] logDateList = ftp.list();
						for(int i = 0; i < logDateList.length; i++) {
							String logDateName = logDateList[i].getName();
							if(null==logDateName || 8!=logDateName.length()) continue ;
							String myDir = String.format("/Log/%03d/%s", Integer.valueOf(myIps[2]), logDateName);
							if(!ftp.cd(myDir)) continue ;
							long year = Long.valueOf(logDateName.substring(0, 4)).longValue();
							long month = Long.valueOf(logDateName.substring(4, 6)).longValue();
							long day = Long.valueOf(logDateName.substring(6, 8)).longValue();
							
							long cur_year = Long.valueOf(stimeYMD.substring(0, 4)).longValue();
							long cur_month = Long.valueOf(stimeYMD.substring(4, 6)).longValue();
							long cur_day = Long.valueOf(stimeYMD.substring(6, 8)).longValue();

							// Folds a yyyyMMdd name into one number, 10000*year+100*month+day, so
							// later names give larger numbers.
							year = 10000 * year;
							month = 100 * month;
							
							cur_year = 10000 * cur_year;
							cur_month = 100 * cur_month;
							
							long days = year + month + day;
							long cur_days = cur_year + cur_month + cur_day;
							
							boolean remove = false;
							
							// A folder is removed when today's number is at least its number plus
							// 3. Across a month or year boundary the numeric gap is larger than
							// the real day gap, so such folders qualify sooner.
							if(cur_days >= days + 3) remove = true;
							
							if(remove) {
								String deleteTarget = String.format("%s/%03d/%s", LOGCAT_UPLOAD_FTP_SERVER, Integer.valueOf(myIps[2]), logDateName);
								udebug.lm(33, "Remove older log directory [%s]", deleteTarget);
								ftp.deleteDir(deleteTarget);
							}
						}
					}
					// Appends the moved log to the destination. A positive size deletes the local
					// copy; otherwise the copy remains until a later rename replaces it.
					long uploadSize = ftp.append("/data/log/logcat.txt.1.bak", destName);
					if(0 < uploadSize) {
						target.delete();
					}						
					ftp.disconnect();
				}
				// The marker is created only when missing. Every failure path above deleted it
				// before continuing.
				if(!Utils.FileExist("/data/log/logcat.start")) {
					udebug.m("Create [%s]", "/data/log/logcat.start");
					Utils.String2File("1", "/data/log/logcat.start");
				}
			}
		}
	}
};
/**
 * Started in onCreate. It runs for the life of the process unless interrupted, since onDestroy
 * does not stop it.
 */
public Thread mLogUploadThread = new Thread(mLogUploadRunnable, "mLogUploadThread");

	/**
	 * Frame time in milliseconds for each colour of the blinking overlay.
	 */
	private int mDoorBrokenBlinkSpeed = 1000;
	private RelativeLayout mMainView = null;
	private View mDoorBrokenView = null;
	public static final int MSG_WHAT_DOOR_BROKEN_SHOW = 10001;
	public static final int MSG_WHAT_DOOR_BROKEN_HIDE = MSG_WHAT_DOOR_BROKEN_SHOW+1;
	/**
	 * Created with the activity, so it handles messages on the main thread. ShowDoorBroken can
	 * therefore be called from any thread. Both cases look up mainView again if it is still
	 * missing and stop when the layout has none.
	 */
	private Handler mDoorBroken = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_WHAT_DOOR_BROKEN_SHOW:
				if(null == mMainView) {
					mMainView = (RelativeLayout)findViewById(R.id.mainView);
					if(null == mMainView) {
						udebug.error("mMainView is null");
						break;
					}
				}
				// The overlay is built once, on the first show, and reused. Later shows only make
				// it visible again.
				if(null == mDoorBrokenView) {
					mDoorBrokenView = new View(MainActivity.this);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					mDoorBrokenView.setLayoutParams(params);
					
					ColorDrawable cdRed = new ColorDrawable(Color.RED);
					ColorDrawable cdWhite = new ColorDrawable(Color.WHITE);
					// Alternates full red and full white frames, mDoorBrokenBlinkSpeed ms each,
					// and repeats until the view is hidden or removed.
					AnimationDrawable animation = new AnimationDrawable();
					animation.addFrame(cdRed, mDoorBrokenBlinkSpeed);
					animation.addFrame(cdWhite, mDoorBrokenBlinkSpeed);
					animation.setOneShot(false);
					mDoorBrokenView.setBackground(animation);
					
					animation.start();
					mMainView.addView(mDoorBrokenView);
				}
				// Runs even when the view already existed, so a show after a hide restores it.
				mDoorBrokenView.setVisibility(View.VISIBLE);
				break;
			case MSG_WHAT_DOOR_BROKEN_HIDE:
				if(null == mMainView) {
					mMainView = (RelativeLayout)findViewById(R.id.mainView);
					if(null == mMainView) {
						udebug.error("mMainView is null");
						break;
					}
				}
				// Hiding before any show has nothing to hide and does nothing.
				if(null != mDoorBrokenView) {
					mDoorBrokenView.setVisibility(View.GONE);
				}
				break;
			}
		}
	};
	/**
	 * Sends the show or hide request to mDoorBroken rather than touching views directly, so the
	 * view changes happen on the main thread.
	 */
	public void ShowDoorBroken(boolean show) {
		if(show) {
			mDoorBroken.sendEmptyMessage(MSG_WHAT_DOOR_BROKEN_SHOW);
		}else {
			mDoorBroken.sendEmptyMessage(MSG_WHAT_DOOR_BROKEN_HIDE);
		}
	}
}
