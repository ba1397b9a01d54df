/*
 * Carries out XML commands on the launcher's activity, its named views, the video player and
 * system settings, with one public handler per command name. Each handler first returns false
 * unless cmd.cmd() equals its own name, then usually checks the collaborators it needs, reads
 * child nodes or attributes from the uXmlCommand, acts, and returns true when it has done
 * something. The four collaborators are set only by SetupCmdLauncher, so that call must come after
 * construction and before any handler. Where a command carries request="true", the result goes
 * back through uBridge.ResponseData. The to attribute may name several views joined by '|'.
 */
package com.android.metro.metroapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.metro.bridge.JSON;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.XmlDom;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.install.ApplicationManager;
import com.android.metro.install.OnDeletedPackage;
import com.android.metro.install.OnInstalledPackage;
import com.android.metro.tools.uIPTVPlayer;
import com.android.metro.tools.uPlayer;
import com.android.metro.tools.uSystemController;
import com.android.metro.tools.uVideoPlayer;
import com.android.metro.tools.uView;
import com.android.metro.tools.uWebView;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class uCmdLauncher {

  //define instance of metro object
  private MainActivity main = null;
  /**
   * Holds setup values; in this class every getSetupInfo and setSetupInfo call on it runs inside
   * synchronized(mSystemControl), so the object is also the lock for those reads and writes.
   */
  private uSystemController mSystemControl = null;
  /**
   * Sends replies for commands that ask for one; most handlers that reply return false while it is
   * null.
   */
  private uBridge bridge = null;
  /**
   * Resolves view names such as window1 or video through GetView; most view handlers return false
   * while it is null.
   */
  private uViewGroup mviews = null;
  
  //define DEBUG utilities
  private uDebug udebug = new uDebug(32,"[ComdLauncher]");

  /**
   * Leaves every collaborator null, so the handlers can do nothing useful until SetupCmdLauncher
   * has run.
   */
  public uCmdLauncher(){
	  
  }
  
  /**
   * Stores the four collaborators that all handlers share; a later call simply overwrites them, so
   * handlers then use the new objects.
   */
  public void SetupCmdLauncher(MainActivity main, uBridge bridge, uSystemController sysControl, uViewGroup mviews){
	  this.main = main;
	  this.bridge = bridge;
	  this.mSystemControl = sysControl;
	  this.mviews = mviews;
  }


 /**
  * Builds an Intent whose action is the name node and whose data is the value node parsed as a
  * Uri, and hands it to main.OnEvent instead of sending it to the system. With name
  * android.intent.action.TIMEZONE_CHANGED and value 11, OnEvent receives that action with data Uri
  * "11". A missing or empty name returns false without building anything.
  */
 public Boolean action(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//  <cmd target="Launcher" cmd="action" failcallback="" callback="">
//  	<name>android.intent.action.TIMEZONE_CHANGED</name>
//  	<value>11</value>
//  </cmd>	  
	  
	  if(false == "action".equals(cmd.cmd())) return false;
	  
	    String action = cmd.GetNodeValue("name");
	    String eventVlue = cmd.GetNodeValue("value");

	    if(null == action || 1 > action.length()){
	    	
		} else {

			Intent intent = new Intent();
			intent.setAction(action);      
		    intent.setData(Uri.parse(eventVlue)); 
		    
		    // OnEvent receives the intent directly, so only the activity's own event handling sees
		    // it.
		    main.OnEvent(intent);
			bcommand = true;
		}
		
    return bcommand;
 }
   
 /**
  * Runs the function named in the value node as a JavaScript callback in each listed view that has
  * a web view. The result is true if at least one target accepted it; unknown names and views
  * without a web view are only logged, so to="window1|nope" still returns true when window1
  * exists.
  */
 public Boolean callback(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//  <cmd to="window1" cmd="callback" failcallback="" callback="">
//   <value>test</value>
//  </cmd>	  
  
	  if(false == "callback".equals(cmd.cmd())) return false;

	  // This check comes before the targets are read, so a launcher that is not set up reports
	  // false without logging.
	  if(null == this.mviews) return false;

	  String sfunction = cmd.GetNodeValue("value");
	  // StringTokenizer returns no empty tokens, so "window1||window2" gives two targets, and an
	  // empty to gives none and a false result.
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
		 String starget = to.nextToken();
		 
		 uView mv = this.mviews.GetView(starget);
		 if(null != mv && mv.GetWebView() != null){
		    mv.GetWebView().JavaScriptCallback(sfunction);
		    bcommand = true;			
		} else {
		    udebug.lm(31,"UnKnown Target %s", cmd.GetXml());
		}
	    
	  }//while(to.hasMoreElements()){
	 
     return bcommand;
	  
 }
  
 /**
  * Answers whether each listed web view can navigate back. Names outside the six accepted by
  * isWebview are skipped without a log, and "Launcher" is skipped explicitly. When there are
  * several web views and request="true", one reply is sent for each web view found.
  */
 public Boolean can_go_back(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//  <cmd to="window1" request="true" cmd="can_go_back" failcallback="" callback=""/>
	  
	  if(false == "can_go_back".equals(cmd.cmd())) return false;

	  if(null == this.mviews) return false;
	  if(null == bridge) return false;
	  
	  String request = cmd.GetAtt("request");
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
		 String starget = to.nextToken();
		 
		 // A target of Launcher names no view here and is passed over without logging.
		 if(true == starget.equals("Launcher")) ;
		 else if(true == isWebview(starget)){
		 
		     uWebView mv = null;
		     
		     // GetView is called twice, so it must return the same view both times for the null
		     // check to cover the second call.
		     if(null != mviews.GetView(starget)) mv = mviews.GetView(starget).GetWebView();
	         
		     if(null != mv){
		    	 // String.valueOf turns the boolean into "true" or "false", and that text is the
		    	 // reply.
		    	 String result = String.valueOf(mv.canGoBack());
		    	 if("true".equals(request)) bridge.ResponseData(cmd, result);
		    	 bcommand = true;
		     } else {
		    	 udebug.lm(31,"UnKnown Target %s", cmd.GetXml());
		     }
		    
		}//if(true == starget.equals("Launcher")) ; else{
	    
	  }//while(to.hasMoreElements()){
	  
      return bcommand;
	  
  }

 /**
  * Trims the value node, a file path such as /sdcard/Download/upgrade.pkg, and passes it to
  * main.Upgrade. The result is true whenever main is set, whatever Upgrade then does with the
  * path.
  */
 public Boolean firmwareupdate(String target, uXmlCommand cmd){

 	  Boolean bcommand = false;
 	  
// 	  <cmd target="Launcher" request="false" cmd="firmwareupdate" failcallback="" callback="">
// 	  	<value>/sdcard/Download/upgrade.pkg</value>
// 	  </cmd>	  
 	  
 	  if(false == "firmwareupdate".equals(cmd.cmd())) return false;
 	  if(null == main) return false;
 	  
 	  String path = cmd.GetNodeValue("value");
 	  // Trimming removes the spaces and line breaks that surround the path when the value element
 	  // is written across several lines.
 	  path = path.trim();
 	  udebug.lm("firmwareupdate path = [%s]",path);
 	  main.Upgrade(path);
 	  bcommand = true;
      return bcommand;
   }
 
 /**
  * Writes the secure setting forced_rotation as 1 or 0. Boolean.valueOf gives true only for "true"
  * in any letter case, so "yes" or "1" store 0. A missing or empty value writes nothing and
  * returns false.
  */
 public Boolean forced_rotation(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" cmd="forced_rotation" failcallback="" callback="">
//	  	<value>true</value>
//	  </cmd>	  
	  	  
	  if(false == "forced_rotation".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  if(null == main) return false;
	  
	  boolean isTrue = false;
	  String value = cmd.GetNodeValue("value");
	  
	  if(null == value || 1 > value.length()){
		  ;
	  } else {
	  
	    udebug.lm("value = %s",value);
	    
	    // For example, "TRUE" stores 1 and "on" stores 0.
	    isTrue = Boolean.valueOf(value);
	    Settings.Secure.putInt(main.getContentResolver(),
             			"forced_rotation", isTrue ? 1 : 0);
	    
	    bcommand = true;
	  }
	  
     return bcommand;
	  
 }

 /**
  * Returns true whenever main and bridge are set. Only request="true" makes it fetch
  * main.full_reversion() and send it back, so request="false" or a missing request attribute
  * succeeds without doing anything.
  */
 public Boolean full_reversion(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" cmd="full_reversion" request="true" failcallback="" callback=""></cmd>
//	  <cmd target="Launcher" cmd="full_reversion" request="false" failcallback="" callback=""></cmd>
	  	  
	  if(false == "full_reversion".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  if(null == bridge) return false;
	  
	  String request = cmd.GetAtt("request");
	  bcommand = true;
	  
	  // This early return gives the same true as the end of the method but skips the lookup and
	  // the reply.
	  if(null == request || true != request.equals("true")) return true;
	  
	  String full_reversion = main.full_reversion();
	  bridge.ResponseData(cmd, full_reversion);
		
     return bcommand;
 }
  
 /**
  * Reads the secure setting forced_rotation, using 1 when it is unset, and sends it back as a
  * decimal string such as "0" or "1" whatever the request attribute says.
  */
 public Boolean get_forced_rotation(String target, uXmlCommand cmd){
		  Boolean bcommand = false;
		  
//		  <cmd target="Launcher" request="true" cmd="get_forced_rotation" failcallback="" callback=""></cmd>
//		  <cmd target="Launcher" request="false" cmd="get_forced_rotation" failcallback="" callback=""></cmd>
		  	  
		  if(false == "get_forced_rotation".equals(cmd.cmd())) return false;
		  if(null == main) return false;
		  
		  // The default of 1 means a device that never stored the setting reports forced rotation
		  // as on.
		  int resourceNumber = Settings.Secure.getInt(main.getContentResolver(),
	             			"forced_rotation", 1);

		  
		  bcommand = true;
		  
		  if(true == bcommand)	bridge.ResponseData(cmd,Integer.toString(resourceNumber));
		  else bridge.ResponseData(cmd,"%s","fail");

		  
	   return bcommand;
}   
  
 /**
  * Looks up the setup value whose key is the setupinfo node through mSystemControl. Only for
  * request="true" it replies, wrapping the value in an element named after the key: key sethome
  * with value V gives <sethome><![CDATA[V]]></sethome>. The result is true only when a reply was
  * sent, so request="false" returns false even after a successful lookup.
  */
 public Boolean get_setupinfo(String target, uXmlCommand cmd){
  	  Boolean bcommand = false;
  	  
  //	  <cmd target="Launcher" request="true" cmd="get_setupinfo" failcallback="" callback=""><setupinfo>sethome</setupinfo></cmd>
  //  	  <cmd target="Launcher" request="false" cmd="get_setupinfo" failcallback="" callback=""><setupinfo>sethome</setupinfo></cmd>

      if(false == "get_setupinfo".equals(cmd.cmd())) return false;
  	  if(null == bridge) return false;
  	  
  	  String request = cmd.GetAtt("request");
  	  // With no mSystemControl the command is logged and returns false, and no reply is sent even
  	  // when one was requested.
  	  if(null == mSystemControl){
  	     udebug.lm(31,"mSystemControl is null");
  	  } else {
  	    String setupinfo = cmd.GetNodeValue("setupinfo");
  	    
  	    if(null == setupinfo){
  		  udebug.lm(31,"Cannot find cmd.to() target [%s]",cmd.to());
  		  
  		} else {
  		  String result;
	  	  // Takes the same lock as setSetupInfo, so a read here cannot interleave with a write
	  	  // made through this class.
	  	  synchronized(mSystemControl){
	  			result = mSystemControl.getSetupInfo(setupinfo);
	  	  }//synchronized(mSystemControl){
	  			
	  	  if(true != "true".equals(request)) ;
	  	  else{
			   // CDATA keeps characters such as < and & in the value from being read as markup in
			   // the reply.
			   bridge.ResponseData(cmd, "<%s><![CDATA[%s]]></%s>", setupinfo, result, setupinfo);
			   bcommand = true;
	  	  }
  		}//if(null == setupinfo){ ... } else { ...
  	    
  	  }//if(null == mSystemControl){ ... } else {
  	  
       return bcommand;
  	  
   }   

 /**
  * Looks up an installed package by the name in the value node and builds
  * <version><name>…</name><code>…</code></version> from its versionName and versionCode. A package
  * that is not installed gives a stack trace and false. A package that is found gives true even
  * when request is not "true" and nothing is sent.
  */
 public Boolean get_pkg_version(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" request="true" cmd="get_pkg_version" failcallback="" callback=""><value>packagename</value></cmd>
//	  <cmd target="Launcher" request="false" cmd="get_pkg_version" failcallback="" callback=""><value>packagename</value></cmd>
	  	  
	  if(false == "get_pkg_version".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  if(null == bridge) return false;

	  String request = cmd.GetAtt("request");
	  String packageName = cmd.GetNodeValue("value");
	  
	  if(null == packageName || 1 > packageName.length()){
	  	  
	  }else {
	      PackageInfo pi = null;
		  try {
			  // Flags 0 asks only for basic package data; NameNotFoundException is the only
			  // failure caught here.
			  pi = main.getPackageManager().getPackageInfo(packageName, 0);
		  } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		  }
		
		  if(null != pi) {
			  
             // create xml
		  	 XmlDom xmlDom = new XmlDom();
			 xmlDom.CreateRoot("version");
			 xmlDom.Set("/version/name", pi.versionName);
			 // versionCode is an int, so it is turned into text before it is stored in the
			 // document.
			 xmlDom.Set("/version/code", Integer.toString(pi.versionCode));

			 String getPkgVersionResult = xmlDom.ToString();

			 if("true".equals(request)) bridge.ResponseData(cmd, getPkgVersionResult);
			  
		     bcommand = true;
		  }
		  

	  } //if(null == packageName || 1 > packageName.length()){ ... } else {

     return bcommand;

  }  

 /**
  * Lists the installed packages whose sourceDir starts with /data/app, each as a pkg element under
  * a pkglist root with its name, version name and code, and source and data directories. Any
  * non-empty package list gives true, even if no package passes the filter, and the reply is then
  * an empty pkglist.
  */
 public Boolean get_pkg_list(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" request="true" cmd="get_pkg_list" failcallback="" callback=""></cmd>
//	  <cmd target="Launcher" request="false" cmd="get_pkg_list" failcallback="" callback=""></cmd>
	  	  
	  if(false == "get_pkg_list".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  if(null == bridge) return false;
	  
	  String request = cmd.GetAtt("request");
	  String response = "";
	  
      PackageManager appPackageManager = main.getPackageManager();
      
      List<PackageInfo> appPackages = appPackageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
      
      if(null == appPackages || 0 >= appPackages.size()) ;
      else {
         
		 XmlDom xmlDom = new XmlDom();

		 xmlDom.CreateRoot("pkglist");

		 for(PackageInfo packageInfo : appPackages) {
		 
			// The test is only a prefix match on the APK path, so packages whose APK sits
			// elsewhere, such as under /system, are left out.
			if(true == packageInfo.applicationInfo.sourceDir.startsWith("/data/app")){
			
			    // A new pkg element is appended for each matching package, and the Set calls below
			    // use paths relative to it, so each package gets its own children.
			    Element newpkg = (Element)xmlDom.Add(xmlDom.root(), "pkg");
			
			    xmlDom.Set(newpkg, "./name", packageInfo.packageName);
			    xmlDom.Set(newpkg, "./version/name", packageInfo.versionName);
			    xmlDom.Set(newpkg, "./version/code", Integer.toString(packageInfo.versionCode));
			    xmlDom.Set(newpkg, "./path/sourcedir", packageInfo.applicationInfo.sourceDir);
			    xmlDom.Set(newpkg, "./path/datadir", packageInfo.applicationInfo.dataDir);
			
			}//if(true == packageInfo.applicationInfo.sourceDir.startsWith("/data/app")){
			
		 }//for(PackageInfo packageInfo : appPackages){
		
		 response = xmlDom.ToString();
		 
		 bcommand = true;
      } //if(null == appPackages || 0 >= appPackages.size()) ;else {
	  
	  // A reply is sent only for request="true"; the text "fail" goes out when the package manager
	  // returned no packages.
	  if("true".equals(request)){
	    if(true == bcommand){
	       bridge.ResponseData(cmd,response);
	    } else {
	 	   bridge.ResponseData(cmd,"%s","fail");
	    }
	  }//if("true".equals(request)){
      
      return bcommand;
  } //public Boolean get_pkg_list(String target, uXmlCommand cmd){
 
  /**
   * Unlike most view handlers, this one reads the target argument, not cmd.to(), and acts only
   * when it is one of the six web-view names. It replies with the current URL whatever the request
   * attribute says. It returns true once the view exists, even if the view has no web view and
   * nothing was sent.
   */
  public Boolean get_url(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
	  //  <cmd to="Btn1" request="true" cmd="get_url" failcallback=""  callback=""/>
	 
	  if(false == "get_url".equals(cmd.cmd())) return false;

	  if(null == this.mviews) return false;
	  if(null == bridge) return false;
	 
	  if(false == isWebview(target)) ;
	  else {
	     uView mv = mviews.GetView(target);
	     if(null != mv){
	    	uWebView webView = mv.GetWebView();
	    	
		    if(null != webView){
		    	String url = webView.getUrl();
		        bridge.ResponseData(cmd,"%s",url);
		      }
		      bcommand = true;
		  } else {
		      udebug.lm(31,"UnKnown Target %s", cmd.GetXml());
		  } //if(null != mv){ ... } else {
		} //if(false == isWebview(target)) ; else {
	 
      return bcommand;
	  
  } //public Boolean get_url(String target, uXmlCommand cmd){

  
  /**
   * Navigates back in each listed web view. A name outside isWebview's six is skipped without a
   * log, while an accepted name with no view or no web view is logged. The result is true if any
   * web view went back.
   */
  public Boolean go_back(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="Btn1|Btn2" cmd="go_back" failcallback="" callback=""></cmd>
	  
	  if(false == "go_back".equals(cmd.cmd())) return false;

	  if(null == this.mviews) return false;
	  
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
	     String starget = to.nextToken();
	     
	     if(true == starget.equals("Launcher")) ;
	     else if(true == isWebview(starget)){
	     
		     uWebView mv = null;
		     if(null != mviews.GetView(starget)) mv = mviews.GetView(starget).GetWebView();
		     if(null != mv){
		    	 mv.goBack();
	     	     bcommand = true;
		     } else {
		    	 udebug.lm(31,"UnKnown Target %s", cmd.GetXml());
		     }
		    
		}//if(true == starget.equals("Launcher")) ; else{
	    
	  }//while(to.hasMoreElements()){
	  
      return bcommand;
	  
  }//public Boolean go_back(String target, uXmlCommand cmd){
  
 /**
  * Hides every listed view of any kind, not only web views; the result is true if at least one
  * name was found.
  */
 public Boolean hide(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="Btn1" cmd="hide" failcallback="" callback=""></cmd>
	  
	  if(false == "hide".equals(cmd.cmd())) return false;

	  if(null == this.mviews) return false;
	  
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
	     String starget = to.nextToken();
	     
	     if(true == starget.equals("Launcher")) ;
	     else {

		     uView mv = mviews.GetView(starget);
		     if(null != mv){
		    	 mv.Hide();
	     	     bcommand = true;
		     } else {
		    	 udebug.lm(31,"UnKnown Target %s", cmd.GetXml());
		     }
		    
		}//if(true == starget.equals("Launcher")) ; else{
	    
	  }//while(to.hasMoreElements()){
	  
      return bcommand;
	  
  }//public Boolean hide(String target, uXmlCommand cmd){

 /**
  * For each listed view that has a web view, this optionally replaces the home URL with the
  * trimmed value node, navigates home and shows the view. A blank or missing value keeps the
  * existing home, so the command then only returns those views to their current home page. Listed
  * names without a web view are skipped without a log.
  */
 public Boolean home(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" request="false" cmd="home" failcallback="" callback="">
//		  <value>http://datadir/html/index/index.html</value>
//	  </cmd>
	  
	  if(false == "home".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  String surl = cmd.GetNodeValue("value");
 	  // Trimming first means a value made only of spaces counts as empty below and does not
 	  // overwrite the home URL.
 	  if(null != surl) surl = surl.trim();
 	  udebug.lm("surl = [%s]",surl);
 	 
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
	     String starget = to.nextToken();
	     
	     uView mv = mviews.GetView(starget);
	     if(null == mv || null == mv.GetWebView()) ;
	     else {
	    	 if(null != surl && 0 < surl.length()){
	    	   udebug.lm("[%s] mv.GetWebView().SetHome(%s)",mv.GetName(),surl);
	 		   // SetHome comes before Home, so the navigation right after it already uses the new
	 		   // URL.
	 		   mv.GetWebView().SetHome(surl);
	    	 }
			 udebug.lm("[%s] mv.GetWebView().Home()",mv.GetName());
			 
	    	 mv.GetWebView().Home();
	     	 bcommand = true;
	     	 
	     	 // The view is shown after navigation starts, so a hidden view reappears on its home
	     	 // page.
	     	 mv.Show();
	     	 
		}//if(null == mv || null == mv.GetWebView()) ; else{
	    
	  }//while(to.hasMoreElements()){
	  
	 
      return bcommand;
 }//public Boolean home(String target, uXmlCommand cmd){
 
 /**
  * Parses the value node as a JSON array of key mappings, such as the sample's key and route_value
  * pairs, and passes it to main.HotkeyUpdate; an empty value passes null instead. Any value that
  * is present returns true, even one that fails to parse. In that case HotkeyUpdate is not called
  * and the error is only logged. A missing value node returns false.
  */
 public Boolean hotkey_table(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" request="false" cmd="hotkey_table" failcallback="" callback="">
//	  	<value>[{"key":"KEYCODE_MENU"    ,"route_value":"KEYCODE_HOME"},
//	  	      {"key":"KEYCODE_BACK"	  ,"route_value":"action.exit"},
//	  	      {"key":"KEYCODE_SEARCH"	  ,"route_value":"action.subtile.toggle"},
//	  	      {"key":"KEYCODE_TV"	 	  ,"route_value":"action.exit"},
//	  	      {"key":"KEYCODE_VOLUME_UP"  ,"route_value":"KEYCODE_VOLUME_MUTE"},
//	  	      {"key":"KEYCODE_VOLUME_DOWN","route_value":"KEYCODE_VOLUME_UNMUTE;action.bar.show"}
//	  	    ]
//	  	</value>
//	  </cmd>
	  
	  if(false == "hotkey_table".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  
	  String value = cmd.GetNodeValue("value");
	  
	  if(null != value){
	    bcommand = true;
	  
	    if(0 < value.length()){
	      try {
	    	udebug.lm("json = %s",value);
			
	    	// JSONArray throws JSONException for text that is not a JSON array, for example a
	    	// single object in braces, and the catch below turns that into a log entry.
	    	JSONArray jsonarray = new JSONArray(value);
	    	main.HotkeyUpdate(jsonarray);
	    	
			
		  } catch (JSONException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
		  }
	  
	    } else {
			main.HotkeyUpdate(null);
	    }
	  }
	  
      return bcommand;
	  
  }//public Boolean hotkey_table(String target, uXmlCommand cmd){		  

/**
 * Installs the APK at the path in the value node through ApplicationManager, whose listeners
 * report the outcome later as toasts. If the same package is already installed with an equal
 * versionName and versionCode, that copy is uninstalled first. True means the install was started,
 * not that it succeeded. A missing file, an archive that cannot be read, or one of the reflection
 * exceptions caught below gives false.
 */
public Boolean install(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
  	  
//  	  <cmd target="Launcher" request="false" cmd="install" failcallback="" callback="">
//  		<value>/sdcard/Download/app.apk</value>
//  	  </cmd>
 	  
  	  if(false == "install".equals(cmd.cmd())) return false;
  	  if(null == main) return false;

  	  String apk = cmd.GetNodeValue("value");
  	  udebug.lm(33,"apk = %s",apk);
  	 
  	  // The file is checked before any package manager work, so a bad path ends early with only a
  	  // log.
  	  if(false == Utils.FileExist(apk)){
  		udebug.lm(31,"Not Find file %s",apk);
  		return bcommand;
  	  }
  	  
  	  PackageInfo info_in = null;
  	  PackageManager pm = main.getPackageManager();
  	  try {
		
		  ApplicationManager am = new ApplicationManager(main);
		  
		  // This listener runs when the install completes, which may be after this method has
		  // returned, so its toast is the only report of the result; a failure shows the numeric
		  // return code.
		  am.setOnInstalledPackaged(new OnInstalledPackage(){
			@Override
			public void packageInstalled(String packageName, int returnCode) {
			  if(PackageManager.INSTALL_SUCCEEDED != returnCode){
				udebug.lm(31,"Install Fail : %d",returnCode);
				main.OnToast(3*1000,"install Fail %d",returnCode);

			  } else {
			    udebug.lm(35,"Install Success %s",packageName);
				main.OnToast(3*1000,"install %s",packageName);
			  }
			};
		  });
		  
		  // The delete listener reports the uninstall that may be started below for an identical
		  // build.
		  am.setOnDeletedPackage(new OnDeletedPackage() {
				@Override
				public void packageDeleted(String packageName, boolean succeeded) {
			    	udebug.lm(35,"uninstall Success %s %s",packageName,Boolean.toString(succeeded) );
					main.OnToast(3*1000,"uninstall %s %s",packageName,Boolean.toString(succeeded));
				}
		  });
			
    	  // getPackageArchiveInfo reads the package name and version from the APK file itself
    	  // without installing it; null means the file could not be read as a package.
    	  PackageInfo info_file = pm.getPackageArchiveInfo(apk, PackageManager.GET_ACTIVITIES);
    	  if(null == info_file){
    		 udebug.lm(31,"Not getPackageArchiveInfo %s", apk);
    		 return bcommand;
    	  } //if(null == info_file){ 	
    	 
    	  try{
		     info_in = pm.getPackageInfo(info_file.packageName, 0);
		     udebug.lm(33,"Has installed package %s",info_file.packageName);
		  } catch (PackageManager.NameNotFoundException e) {
			 udebug.lm(33,"Not Has installed package %s",info_file.packageName);
		  }
		
		  udebug.lm(33,"packageName = %s",info_file.packageName);
		  udebug.lm(33,"versionName = %s",info_file.versionName);
		  udebug.lm(33,"versionCode = %d",info_file.versionCode);
		  
		  
		  // Both version fields must match. An installed 1.0 with code 5 and a file 1.0 with code
		  // 6 skip the uninstall and go straight to installing over the existing copy.
		  if(null != info_in){
			  if(true == info_in.versionName.equals(info_file.versionName)){
				  if(info_in.versionCode == info_file.versionCode){
					  udebug.lm(33,"has package %s = %s.%d",info_in.packageName,info_in.versionName,info_in.versionCode);
		    		  udebug.lm(33,"am.uninstallPackage(%s)",info_in.packageName);
		    		  am.uninstallPackage(info_in.packageName);
				  }
			  }
		  }//if(null != info_in){ 	  		
		  
    	  udebug.lm(33,"am.installPackage(%s)",apk);
    	  // installPackage is called right after uninstallPackage without waiting for the delete
    	  // listener, so the two are only issued in order.
    	  am.installPackage(apk);
    	  bcommand = true;
	  
		  
	  } catch (SecurityException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  } catch (NoSuchMethodException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  } catch (IllegalArgumentException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  } catch (IllegalAccessException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  } catch (InvocationTargetException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  }
  	  
      return bcommand;
  }//public Boolean install(String target, uXmlCommand cmd){

 /**
  * Starts the launch activity of the package named in the pkage node. If the package has no launch
  * intent, it starts an intent that uses that name as its action instead. Each node returned by
  * GetNodes("*"), pkage included, is added as a string extra keyed by its node name. The result is
  * true once startActivity has been called.
  */
 public Boolean intent(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd cmd="intent" failcallback="" callback="">
//	  	<pkage>com.metro.analytics</pkage>
//	  	<Coupon>1234567</Coupon>
//	  	<LotNo>2008-09-29 01:49:45</LotNo>
//	  	<Class namespace="www.google.com" type="set">
//	  		<LotNo>2008-09-29 01:49:45</LotNo>
//	  		<Store>store</Store>
//	  		<Value>0</Value>
//	  		<Expt>2011:03:01 18:35:17</Expt>
//	  		<PriceK>0</PriceK>
//	  		<PriceU>0</PriceU>
//	  		<PriceSum>0</PriceSum>
//	  		<Coupon>train</Coupon>
//	  	</Class>
//	  </cmd>
	  
	  if(false == "intent".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  
	  String pkage = cmd.GetNodeValue("pkage");
	  udebug.lm(33,"pkage = %s",pkage);
	  if(0 < pkage.length() ){
		
	    Intent intent = main.getPackageManager().getLaunchIntentForPackage(pkage);
	    
	    //packageManager 로 알 수 없는 패키지일 경우엔 널포인터 에러 발생하므로 action으로 받도록 New Intent 생성해 줌.
	    if(null == intent){
	    	// new Intent(String) sets the string as the intent's action, so the name is then
	    	// resolved like an action, not like a package.
	    	intent = new Intent(pkage); 
	    }
	    
	    udebug.lm(33,"intent = %s",intent);
	    
	    if(null != intent){
	    	
	    	// For an element that has child elements, such as Class in the sample, getTextContent
	    	// joins all the text beneath it into one extra.
	    	NodeList nl = cmd.GetNodes("*");
	    	if(null != nl ){
	    		for(int i=0; nl.getLength( ) > i; i++ ) {
	    			Node n = nl.item( i );
	    			
	    			String value = "";
	    			// A null text content is stored as an empty string, so every extra has a
	    			// value.
	    			if(null != n.getTextContent() ) value = n.getTextContent();
	    			
	    			intent.putExtra(n.getNodeName(), value);
	    		}
	    	}//if(null != nl ){
		
	        //start activity
	        main.startActivity(intent);
            bcommand = true;
        }//if(null != intent){
	    
	  }//if(0 < pkage.length() ){
	  
      return bcommand;
	  
 }//public Boolean intent(String target, uXmlCommand cmd){
 
 /**
  * Drives the IPTV side of the player in the video view, and handles only to="video". An open
  * element first calls OpenIPTV. Then an optional windowpos shows and moves the view, open/url
  * starts a stream (the url reopen restarts the one already playing), and stop stops it.
  * request="true" sends player commands through cmdSend, otherwise through cmdPost. The reply is
  * the player's ID when open/url was given and a player exists, otherwise "fail". A video view
  * with no player or no IPTV player still returns true.
  */
 public Boolean iptv(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="video" request="false" cmd="iptv" failcallback="" callback="">
//	  	<value>
//	  		<open><url>rtsp-url</url><option></option></open>
//	  		<stop><option>hide</option></stop>
//	  		<windowpos><x>70</x><y>70</y><w>180</w><h>180</h></windowpos>
//	  	</value>		
//	  </cmd>
//	  
//	  <cmd to="video" request="false" cmd="iptv" failcallback="" callback="">
//		<value>
//			<open><url>reopen</url></open>
//			<windowpos>
//				<x>70</x><y>70</y><w>180</w><h>180</h>
//			</windowpos>
//		</value>		
//	  </cmd>
	    
	  if(false == "iptv".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  if(null == bridge) return false;
	  
	  String request = cmd.GetAtt("request");
	  

	  uPlayer mplayer = null;
	  if(cmd.to().equals("video")){
		  // GetView("video") is used without a null check, so a video view must exist whenever to
		  // is video.
		  mplayer = mviews.GetView("video").GetPlayer();
		 if(null == mplayer){
			 bcommand = true;
		 } else {
			 
		     // getIPTVPlayer is read only after OpenIPTV, so an open element lets the steps below
		     // see any IPTV player that OpenIPTV sets up.
		     if(null != cmd.GetNode("value/open")) mplayer.OpenIPTV();
		     
		     if(null == mplayer.getIPTVPlayer()){
		    	 bcommand = true;
		     } else {
		    	 
			     if(null != cmd.GetNode("value/windowpos")){
					String sx = cmd.GetNodeValue("value/windowpos/x");
					String sy = cmd.GetNodeValue("value/windowpos/y");
					String sw = cmd.GetNodeValue("value/windowpos/w");
					String sh = cmd.GetNodeValue("value/windowpos/h");
					
					uView mv = mviews.GetView("video");
					// The view is shown before it is moved, so a hidden video view appears at the
					// new position.
					if(false == mv.isShow()) mv.Show();
					
					udebug.lm(33,"%s,%s,%s,%s",sx,sy,sw,sh );
					
					// The sample windowpos x 70, y 70, w 180, h 180 becomes SetWindowPos(70, 70,
					// 180, 180).
					int x = Utils.parseInt(sx);
					int y = Utils.parseInt(sy);
					int w = Utils.parseInt(sw);
					int h = Utils.parseInt(sh);
					udebug.lm(35,"%d,%d,%d,%d",x,y,w,h );
					mv.SetWindowPos(x,y,w,h);
			     }

			 	 if("true".equals(request)){

		    	     if(null != cmd.GetNode("value/open/url")){
			             String url = cmd.GetNodeValue("value/open/url");
			             String option = cmd.GetNodeValue("value/open/option");
			             
			             uView mv = mviews.GetView("video");
			             
			             // The url reopen restarts the current stream. If the player is playing a
			             // non-empty URL, stop is sent, Utils.Sleep(1) runs, and open is sent with
			             // the same URL. When nothing is playing, reopen does nothing, and in this
			             // branch the view is not shown either.
			             if("reopen".equals(url)){
			            	 udebug.lm(33,"mplayer.getIPTVPlayer().isPlaying() = %b",mplayer.getIPTVPlayer().isPlaying());
			            	 if(mplayer.getIPTVPlayer().isPlaying()){
			            		 String surl = mplayer.getIPTVPlayer().GetUrl();
			            		 
			            		 if(null != surl && 0 < surl.length()){
	 		            			mplayer.cmdSend("%s","stop");
					                Utils.Sleep(1);
			            			mplayer.cmdSend("%s %s","open",surl);
			            		 }
			            	 }
			             } else { //if("reopen".equals(url)){
			            	 
			            	 if(false == mv.isShow()) mv.Show();
			            	 // The option is added only when it is non-empty, so the command is
			            	 // "open rtsp-url" or "open rtsp-url OPTION".
			            	 if(null != option && 1 <= option.length())
			            		 mplayer.cmdSend("%s %s %s", "open",url,option);
			            	 else
			            		 mplayer.cmdSend("%s %s", "open",url);
			             
			             }
			    	 }
			    	 
			    	 // stop is handled after open, so a command with both elements opens first and
			    	 // then stops.
			    	 if(null != cmd.GetNode("value/stop")){
			    		 String option = cmd.GetNodeValue("value/stop/option");
			    		 
			    		 if(null != option && 1 <= option.length())
			    			 mplayer.cmdSend("%s %s", "stop",option);
			    		 else
			    			 mplayer.cmdSend("%s", "stop");
			    	 }
			    	 
			 	 } else { //if("true".equals(request)){
			 		 
			 	   // option is declared outside both blocks so the stop handling below can reuse
			 	   // the same variable.
			 	   String option = "";
				   if(null != cmd.GetNode("value/open/url")){
			             String url = cmd.GetNodeValue("value/open/url");
			             option = cmd.GetNodeValue("value/open/option");

				 	     uView mv = mviews.GetView("video");
						 // In this cmdPost branch the view is shown before the reopen check, so
						 // even a reopen that finds nothing playing makes the view visible.
						 if(false == mv.isShow()) mv.Show();

				   	     if("reopen".equals(url)){
				   	    	 udebug.lm(33,"mplayer.getIPTVPlayer().isPlaying() = %s",mplayer.getIPTVPlayer().isPlaying());
				   	    	 if(mplayer.getIPTVPlayer().isPlaying()){
				   	    		 String surl = mplayer.getIPTVPlayer().GetUrl();
				            		 
				            	 if(null != surl && 0 < surl.length()) {
			 		            			mplayer.cmdPost("%s","stop");
			 					            Utils.Sleep(1);
			 			            		mplayer.cmdPost("%s %s","open",surl);
				            	 }
				   	    	 }
				   	     } else  {
					 		 if(null != option && 1 <= option.length())
					 			 mplayer.cmdPost("%s %s %s", "open",url,option);
					 		 else
					 			 mplayer.cmdPost("%s %s", "open",url);
				   	     }
			    	 }
			    	 
			    	 if(null != cmd.GetNode("value/stop")){
			    		 option =  cmd.GetNodeValue("value/stop/option");
			    		 
			    		 if(null != option && 1 <= option.length())
			    			 mplayer.cmdPost("%s %s", "stop",option);
			    		 else
			    			 mplayer.cmdPost("%s", "stop");
			    	 }
			 	 }
			 	 
			     bcommand = true;
		     } //if(null == mplayer.getIPTVPlayer()){ ... } else {
		     
		 } // if(null == mplayer){ ... } else {
		 
	  } //if(cmd.to().equals("video")){
	  
	  // The reply depends only on open/url being present and a player existing, not on whether the
	  // stream started.
	  if("true".equals(request)){
	      if(null != cmd.GetNode("value/open/url") && null != mplayer)
	    	  bridge.ResponseData(cmd,"%s",mplayer.GetID());
	      else 
	    	  bridge.ResponseData(cmd, "%s", "fail"); 
	  }
	  
 	  return bcommand;
 } //public Boolean iptv(String target, uXmlCommand cmd){
 
 

 
  /**
   * Reports whether the listed web views are VISIBLE; INVISIBLE and GONE both count as false. With
   * several targets the reply reflects only the last web view found. Exactly one reply is sent for
   * request="true", and it is "false" when no web view was found.
   */
  public Boolean is_show(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="window1" request="true" cmd="is_show" failcallback="" callback=""/>
	  
	  if(false == "is_show".equals(cmd.cmd())) return false;

	  if(null == this.mviews) return false;
	  if(null == bridge) return false;
	  
	  String request = cmd.GetAtt("request");
	  String visibleResult = null;
	  
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
	     String starget = to.nextToken();
	     
	     if(true == starget.equals("Launcher")) ;
	     else if(true == isWebview(starget)){
	     
		     uWebView mv = null;
		     if(null != mviews.GetView(starget)) mv = mviews.GetView(starget).GetWebView();
		     if(null != mv){
		    	 
		    	 // Any value other than View.VISIBLE falls to the default branch.
		    	 switch(mv.getVisibility()){
		    	 case View.VISIBLE:
		    		 visibleResult = "true";
		    		 break;
		    	 default:
		    		 visibleResult = "false";
		    		 break;
		    	 }//swich(){...}
		    	  
		    	 bcommand = true;
		     } else {
		    	 udebug.lm(31,"UnKnown Target %s", cmd.GetXml());
		     }
		    
		}//if(true == starget.equals("Launcher")) ; else{
	    
	  }//while(to.hasMoreElements()){
	  
	  if("true".equals(request)){
	     if("true".equals(visibleResult) ) bridge.ResponseData(cmd,visibleResult);
	     else bridge.ResponseData(cmd, "false");
	  }
	  
      return bcommand;
	  
  }//public Boolean is_show(String target, uXmlCommand cmd){
    
  /**
   * Fixed list of the six names that can_go_back, get_url, go_back and is_show accept. Any other
   * name, video for example, is ignored by those handlers even if its view has a web view.
   */
  private boolean isWebview(String name){
    boolean bwebview = false;
  
    if(true == "window1".equals(name)) 	  bwebview = true;
    else if(true == "window2".equals(name))   bwebview = true;
    else if(true == "popup".equals(name))     bwebview = true;
    else if(true == "top".equals(name))       bwebview = true;
    else if(true == "center".equals(name))    bwebview = true;
    else if(true == "bottom".equals(name))    bwebview = true;
	
    return bwebview;
  }

  /**
   * Passes keycode, scancode and action unchanged as strings to CallbackKeyEvent on each listed
   * view that has a web view. Views without one are skipped without a log, and the result is true
   * if any view received the event.
   */
  public Boolean key(String target, uXmlCommand cmd){
	  Boolean bcommand = false;	
	  
//	  <cmd target="xxxx" cmd="key" failcallback="" callback="">
//	  	<keycode>keycode</keycode>
//	  	<scancode>scancode</scancode>
//	  	<action>action</action>
//	  </cmd>
	  
	  if(false == "key".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  String keycode = cmd.GetNodeValue("keycode");
	  String scancode = cmd.GetNodeValue("scancode");
	  String action = cmd.GetNodeValue("action");
	  
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
	    String starget = to.nextToken();
	     
	    uView mv = mviews.GetView(starget);
	    if(null == mv || null == mv.GetWebView()) ;
	    else {
	    	 udebug.lm("[%s] mv.GetWebView().CallbackKeyEvent(%s,%s,%s)",mv.GetName(),keycode,scancode,action);
	    	 mv.GetWebView().CallbackKeyEvent(keycode,scancode,action);
	     	 bcommand = true;
		}//if(null == mv || null == mv.GetWebView()) ; else{
	    
	  }//while(to.hasMoreElements()){

      return bcommand;
	  
  }

 /**
  * Opens the value URL with the option node in each listed view of any type and then shows it.
  * Open receives the raw strings, which are null when the nodes are missing; the result is true if
  * any view was found.
  */
 public Boolean open(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="window1" cmd="open" failcallback="" callback="">
//	  	<value>http://www.android.com</value>
//	  	<option>back</option>
//	  </cmd>
	  
	  if(false == "open".equals(cmd.cmd())) return false;

	  if(null == this.mviews) return false;
	  
	  String surl = cmd.GetNodeValue("value");
	  String option = cmd.GetNodeValue("option");
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
	     String starget = to.nextToken();
	     
	     if(true == starget.equals("Launcher")) ;
	     else {

		     uView mv = mviews.GetView(starget);
		     if(null != mv){
		    	 mv.Open(surl,option);
		    	 mv.Show();
	     	     bcommand = true;
		     } else {
		    	 udebug.lm(31,"UnKnown Target %s", cmd.GetXml());
		     }
		    
		}//if(true == starget.equals("Launcher")) ; else{
	    
	  }//while(to.hasMoreElements()){
	  
      return bcommand;
	  
  }
 
  /**
   * Replies "true" or "false" from each listed web view's page-load flag whatever the request
   * attribute says, one reply per web view. A view that exists but has no web view is neither
   * logged nor counted.
   */
  public Boolean open_done(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="window1" request="true" cmd="open_done" failcallback="" callback=""></cmd>
	  	  
	  if(false == "open_done".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  if(null == bridge) return false;
	  
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
	     String starget = to.nextToken();
	     
	     if(true == starget.equals("Launcher")) ;
	     else {

		     uView mv = mviews.GetView(starget);
		     if(null != mv){
		    	 uWebView webView = mv.GetWebView();
		    	 if(null != webView){
			         Boolean isDone = webView.getPageLoadFinished();
			         bridge.ResponseData(cmd,"%s",isDone.toString());

		     	     bcommand = true;
		    	 }//if(null != webView){
		     } else {
		    	 udebug.lm(31,"UnKnown Target %s", cmd.GetXml());
		     }//if(null != mv){ ... } else {...}
		    
		}//if(true == starget.equals("Launcher")) ; else{
	    
	  }//while(to.hasMoreElements()){
	  
      return bcommand;	  
  }

 /**
  * The VOD counterpart of iptv, and it too handles only to="video". OpenVod is called first, then
  * the elements under value are applied in a fixed order whatever their order in the XML:
  * callback, windowpos, open/url, open/subtitle, stop, pause, start, seek, subtitle/synctime,
  * reset. Only presence is tested, so the sample's two start elements produce one play command.
  * request="true" uses cmdSend, anything else cmdPost, and the reply follows the same rule as
  * iptv.
  */
 public Boolean play(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="video" request="false" cmd="play" failcallback="" callback=""></cmd>
//      <cmd to="video" request="true" cmd="play" callback="">
//      	<value>
//	  		<open>
//	  		   <url>Preset.MP4</url>
//	  		   <subtitle>subtitle.srt</subtitle>
//		  	   <option></option>
//	  		</open>
//	  	    <start/>
//	  		<callback>
//	  			<target>Video</target>
//	  			<function>playCallback</function>
//	  		</callback>
//	  		<seek>
//	  		  <time>142222</time>
//	  		</seek> 
//	  	    <start/>
//	  	    <pause/>
//	  	    <stop>
//	  	      <option>front</option>
//	  	    </stop>
//	  	    <reset/>
//	  	    <subtitle>
//	  	    <synctime>1111111</synctime>
//	  	    </subtitle>
//	  	    <windowpos>
//	  	      <x>30</x>
//	  	      <y>30</y>
//	  	      <w>300</w>
//	  	      <h>300</h>
//	  	    </windowpos>
//	  	</value>
//	  </cmd>
	    
	  if(false == "play".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  if(null == bridge) return false;
	  
	  String request = cmd.GetAtt("request");
	  
	  uPlayer mplayer = null;
	  if(cmd.to().equals("video")){
		 mplayer = mviews.GetView("video").GetPlayer();
		 if(null == mplayer){
			 
		 } else {
			 
		     // OpenVod runs on every play command, before any element is read, whereas iptv calls
		     // OpenIPTV only when an open element is present.
		     mplayer.OpenVod();
		     
		     if(null == mplayer.getVideoPlayer()){
		    	 
		     } else {
		    	 
			     // A callback target that names no view is still registered, with null in place of
			     // the web view; bridge is passed in both cases.
			     if(null != cmd.GetNode("value/callback")){
					String starget = cmd.GetNodeValue("value/callback/target");
					String callback = cmd.GetNodeValue("value/callback/function");
					
					uView mv = mviews.GetView(starget);
					if(null != mv)
					   mplayer.getVideoPlayer().Play_SetCallback(starget,callback,mv.GetWebView(),bridge);
					else 
					   mplayer.getVideoPlayer().Play_SetCallback(starget,callback,null,bridge);
			     }

			     
			     if(null != cmd.GetNode("value/windowpos")){
					String sx = cmd.GetNodeValue("value/windowpos/x");
					String sy = cmd.GetNodeValue("value/windowpos/y");
					String sw = cmd.GetNodeValue("value/windowpos/w");
					String sh = cmd.GetNodeValue("value/windowpos/h");
					
					uView mv = mviews.GetView("video");
					if(false == mv.isShow()) mv.Show();
					
					udebug.lm(33,"%s,%s,%s,%s",sx,sy,sw,sh );
					
					int x = Utils.parseInt(sx);
					int y = Utils.parseInt(sy);
					int w = Utils.parseInt(sw);
					int h = Utils.parseInt(sh);
					udebug.lm(35,"%d,%d,%d,%d",x,y,w,h );
					mv.SetWindowPos(x,y,w,h);
			     }
			     

			 	 if("true".equals(request)){

		    	     if(null != cmd.GetNode("value/open/url")){
			             String url = cmd.GetNodeValue("value/open/url");
			             String option = cmd.GetNodeValue("value/open/option");
			             
			             uView mv = mviews.GetView("video");
						 if(false == mv.isShow()) mv.Show();
		            	 if(null != option && 1 <= option.length())
		            		 mplayer.cmdSend("%s %s %s", "open",url,option);
		            	 else
		            		 mplayer.cmdSend("%s %s", "open",url);
			    	 }

		    	     if(null != cmd.GetNode("value/open/subtitle")){
			             String subtitle = cmd.GetNodeValue("value/open/subtitle");
		            	 mplayer.cmdSend("%s %s", "subtitle.open",subtitle);
			    	 }

			    	 if(null != cmd.GetNode("value/stop")){
			    		 String option = cmd.GetNodeValue("value/stop/option");
			    		 
			    		 if(null != option && 1 <= option.length())
			    			 mplayer.cmdSend("%s %s", "stop",option);
			    		 else
			    			 mplayer.cmdSend("%s", "stop");
			    	 }
			    	 
			    	 if(null != cmd.GetNode("value/pause"))	 mplayer.cmdSend("%s", "pause");
			    	 if(null != cmd.GetNode("value/start"))  mplayer.cmdSend("%s", "play");
			    	 
			    	 if(null != cmd.GetNode("value/seek")){
			    		 String seektime = cmd.GetNodeValue("value/seek/time");
		            	 // The seek time is parsed as a long and formatted with %d, so 142222 is
		            	 // sent as "seek 142222".
		            	 mplayer.cmdSend("%s %d", "seek", Utils.parseLong(seektime) );
			    	 }//if(null != cmd.GetNode("value/seek")){ ..

			    	 if(null != cmd.GetNode("value/subtitle/synctime")){
			    		 String synctime = cmd.GetNodeValue("value/subtitle/synctime");
		            	 // A synctime of 1111111 is sent as "subtitle.sync 1111111".
		            	 mplayer.cmdSend("%s %d", "subtitle.sync", Utils.parseLong(synctime) );
			    	 }//if(null != cmd.GetNode("value/subtitle/synctime")){ ..

			    	 if(null != cmd.GetNode("value/reset"))  mplayer.cmdSend("%s","reset");
			    	 
			 	 } else { //if("true".equals(request)){
			 		 
				   if(null != cmd.GetNode("value/open/url")){
			             String url = cmd.GetNodeValue("value/open/url");
			             String option = cmd.GetNodeValue("value/open/option");

				 	     uView mv = mviews.GetView("video");
						 if(false == mv.isShow()) mv.Show();
				
				 		 if(null != option && 1 <= option.length())
				 			 mplayer.cmdPost("%s %s %s", "open",url,option);
				 		 else
				 			 mplayer.cmdPost("%s %s", "open",url);
			    	 }

		    	     if(null != cmd.GetNode("value/open/subtitle")){
			             String subtitle = cmd.GetNodeValue("value/open/subtitle");
		            	 mplayer.cmdPost("%s %s", "subtitle.open",subtitle);
			    	 }

			    	 if(null != cmd.GetNode("value/stop")){
			    		 String option = cmd.GetNodeValue("value/stop/option");
			    		 
			    		 if(null != option && 1 <= option.length())
			    			 mplayer.cmdPost("%s %s", "stop",option);
			    		 else
			    			 mplayer.cmdPost("%s", "stop");
			    	 }
			    	 
			    	 if(null != cmd.GetNode("value/pause")) mplayer.cmdPost("%s", "pause");;
			    	 if(null != cmd.GetNode("value/start")) mplayer.cmdPost("%s", "play");;
			    	 
			    	 if(null != cmd.GetNode("value/seek")){
			    		 String seektime = cmd.GetNodeValue("value/seek/time");
		            	 mplayer.cmdPost("%s %d", "seek", Utils.parseLong(seektime));
			    	 }//if(null != cmd.GetNode("value/seek")){ ..
			    	 
			    	 if(null != cmd.GetNode("value/subtitle/synctime")){
			    		 String synctime = cmd.GetNodeValue("value/subtitle/synctime");
		            	 mplayer.cmdPost("%s %d", "subtitle.sync", Utils.parseLong(synctime) );
			    	 }//if(null != cmd.GetNode("value/subtitle/synctime")){ ..

			    	 if(null != cmd.GetNode("value/reset"))  mplayer.cmdPost("%s","reset");
			    	 
			 	 } // if("true".equals(request)){
			 	 
			     // Reaching this point means a video player existed, whichever elements were
			     // present, so an empty value still returns true.
			     bcommand = true;
		     } //if(null == mplayer.getVideoPlayer()){ ... } else {
		     
		 } // if(null == mplayer){ ... } else {
		 
	  } //if(cmd.to().equals("video")){
	  
	  if("true".equals(request)){
	      if(null != cmd.GetNode("value/open/url") && null != mplayer)
	    	  bridge.ResponseData(cmd,"%s",mplayer.GetID());
	      else 
	    	  bridge.ResponseData(cmd, "%s", "fail"); 
	  }
	  
 	  return bcommand;
 } //public Boolean play(String target, uXmlCommand cmd){

 /**
  * Registers the function in the function node for playback callbacks, passing the web view of the
  * named target view, or null when no view has that name. OpenVod runs before getVideoPlayer is
  * read, the same order play uses. It handles only to="video" and then always returns true.
  */
 public Boolean play_callback(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <!-- 동영상에서 재생시간을 알려주는데 이것을 위한 설정을 한다. 이이상의 값이 나오려면 debug -->
//	  <cmd cmd="play_callback" to="video" failcallback="" callback="">
//	  	<target>window1</target>
//	  	<function>uiGPlayerCallback</function>
//	  	<!-- MsgInfo RESULT -->
//	  </cmd>
	    
	  if(false == "play_callback".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  if(true == cmd.to().equals("video")){
	     String starget = cmd.GetNodeValue("target");
		 String callback = cmd.GetNodeValue("function");
		 
		 uPlayer mplayer = mviews.GetView("video").GetPlayer();
		 mplayer.OpenVod();
		 
		 uView mv = mviews.GetView(starget);
		 if(null != mv)
		    mplayer.getVideoPlayer().Play_SetCallback(starget,callback,mv.GetWebView(),bridge);
		 else
		    mplayer.getVideoPlayer().Play_SetCallback(starget,callback,null,bridge);
		    
		 bcommand = true;
	  } //if(true == cmd.to().equals("video")){
	  
 	  return bcommand;
 } //public Boolean play_callback(String target, uXmlCommand cmd){
 

 /**
  * Reports the state of whichever player mode is active. For VOD with a non-empty URL it builds
  * JSON with url, state, pos and duration, the last two as strings, and replies only for
  * request="true". For IPTV it builds url, state (play or stop) and visable (show or hide) and
  * replies whatever request says. A VOD player with no URL gives false and no reply.
  */
 public Boolean play_info(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="video" request="true" cmd="play_info" failcallback="" callback=""></cmd>
//	  <cmd to="video" request="false" cmd="play_info" failcallback="" callback=""></cmd>
	  	  
	  if(false == "play_info".equals(cmd.cmd())) return false;
	  if(null == bridge) return false;
	  
	  String request = cmd.GetAtt("request");
	  
	  if(true == cmd.to().equals("video")){

		 uPlayer mplayer = mviews.GetView("video").GetPlayer();

		 // isVod is tested first, so if both isVod and isIPTV are true, only the VOD report is
		 // made.
		 if(mplayer.isVod()) {
			 String info = null;
			 String surl = null;
			 uVideoPlayer videoplayer = mplayer.getVideoPlayer();
			 
			 if(null != videoplayer) surl = videoplayer.GetUrl();
			 if(null == surl || 1 > surl.length()){
				
			 } else {
		    	 int iDuration = videoplayer.getDuration();
		    	 int iCurrentPosition = videoplayer.getCurrentPosition();

		    	 String sState = videoplayer.GetState();
		    	
				 if(null != request && true == request.equals("true")){
				     JSONObject json = new JSONObject();
				     try{
					     json.put("url", surl);
					     json.put("state", sState);
					     // Position and duration are stored as text, for example pos "4256" and
					     // duration "90000", not as JSON numbers.
					     json.put("pos",Integer.toString( iCurrentPosition));
					     json.put("duration", Integer.toString(iDuration));
				     } catch (JSONException e) {
				    	udebug.lm(31,"Error %s", e.getMessage() );
						e.printStackTrace();
					}
					
			        info = Utils.convertJson(json);
			
			        if(null != bridge) bridge.ResponseData(cmd,info);
				 }
			     bcommand = true;
			 }
		 } else if(mplayer.isIPTV()) {
			 String surl = null;
			 JSON json = new JSON();
			 uIPTVPlayer iptv = mplayer.getIPTVPlayer();
			 if(null != iptv){
				 surl = iptv.GetUrl();
			 }

			 if(null != surl && 0 < surl.length()){
			    json.put("url",surl);
			 } else {
			    // An empty URL still puts the key in the reply, so an IPTV reply always has the
			    // same three fields.
			    json.put("url","");
			 }
			 
			 json.put("state",(iptv.isPlaying())? "play":"stop");
			 json.put("visable",(iptv.isShow())? "show":"hide");
			 
		     String response = json.toString();

		     if(null != bridge) bridge.ResponseData(cmd,response);

		     bcommand = true;
		 } //if(mplayer.isVod()) { ...} else {...}
	  }//if(cmd.to().equals("video")){
	  
 	  return bcommand;

 } //public Boolean play_info(String target, uXmlCommand cmd){ 

 /**
  * Sends pause through cmdSend without setting bcommand, so it returns false in every case,
  * including when pause was sent.
  */
 public Boolean play_pause(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd cmd="play_pause" to="video" failcallback="" callback=""></cmd>
	  	  
	  if(false == "play_pause".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  if(true == cmd.to().equals("video")){
		 uPlayer mplayer = mviews.GetView("video").GetPlayer();
		 mplayer.cmdSend("pause");
	  }
	  
 	  return bcommand;
 } //public Boolean play_pause(String target, uXmlCommand cmd){
 
 /**
  * Posts play through cmdPost and returns true whenever to is video.
  */
 public Boolean play_pauseplay(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd cmd="play_pauseplay" to="video" failcallback="" callback=""></cmd>
	  	  
	  if(false == "play_pauseplay".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  if(true == cmd.to().equals("video")){
	     uPlayer mplayer = mviews.GetView("video").GetPlayer();
	     mplayer.cmdPost("play");
	     bcommand = true;
	  }
	  
 	  return bcommand;
 } //public Boolean play_pauseplay(String target, uXmlCommand cmd){
 
 /**
  * Posts a seek with the pos node passed on as text, so 4256452 gives "seek 4256452"; an absent or
  * empty pos seeks to 0.
  */
 public Boolean play_seek(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd cmd="play_seek" to="video" failcallback="" callback="">
//	  	<pos>4256452</pos>
//	  </cmd>
	  	  
	  if(false == "play_seek".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  if(true == cmd.to().equals("video")){
		 String pos = cmd.GetNodeValue("pos");
		 
		 uPlayer mplayer = mviews.GetView("video").GetPlayer();
		 if(null == pos || 1 > pos.length())
		    mplayer.cmdPost("%s 0", "seek");
		 else
		    mplayer.cmdPost("%s %s", "seek",pos);
		 
		 bcommand = true;	
	  } //if(true == cmd.to().equals("video")){
	  
 	  return bcommand;
 } //public Boolean play_seek(String target, uXmlCommand cmd){

 /**
  * Sends play through cmdSend, whereas play_pauseplay posts the same command through cmdPost.
  */
 public Boolean play_start(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="video" cmd="play_start" failcallback="" callback=""></cmd>
	  	  
	  if(false == "play_start".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  if(true == cmd.to().equals("video")){
	     uPlayer mplayer = mviews.GetView("video").GetPlayer();
	     mplayer.cmdSend("play");
	  
	     bcommand = true;
	  }
	  
 	  return bcommand;
 } //public Boolean play_start(String target, uXmlCommand cmd){

 /**
  * Posts stop, with the option added when present, for example "stop front". The video view is
  * then hidden through mviews.Hide(uViewGroup.VIEW_VIDEO) whatever the option.
  */
 public Boolean play_stop(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="video" cmd="play_stop" failcallback="" callback=""></cmd>
//	  <cmd to="video" cmd="play_stop" failcallback="" callback=""><option>front</option></cmd>
//	  <cmd to="video" cmd="play_stop" failcallback="" callback=""><option>back</option></cmd>
	  	  
	  if(false == "play_stop".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  if(true == cmd.to().equals("video")){
		 String option = cmd.GetNodeValue("option");
		 
	     uPlayer mplayer = mviews.GetView("video").GetPlayer();
	     
	     if(null == option || 1 > option.length()){
	    	 mplayer.cmdPost("%s", "stop");
	     } else { 
	    	 mplayer.cmdPost("%s %s", "stop",option);//option => "front/back"
	     }
		  
		 mviews.Hide(uViewGroup.VIEW_VIDEO);
	     bcommand = true;
	  }
	  
 	  return bcommand;
 } //public Boolean play_stop(String target, uXmlCommand cmd){

 /**
  * An empty or absent url closes the subtitle; otherwise it is opened, for example "subtitle.open
  * subtitle.srt". Both go through cmdPost.
  */
 public Boolean play_subtitle(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="video" cmd="play_subtitle" failcallback="" callback=""><url>subtitle.srt</url></cmd>
//	  <cmd to="video" cmd="play_subtitle" failcallback="" callback=""></cmd>
	  	  
	  if(false == "play_subtitle".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  if(true == cmd.to().equals("video")){
		 String url = cmd.GetNodeValue("url");
		 	 
		 uPlayer mplayer = mviews.GetView("video").GetPlayer();
		 if(null == url || 1 > url.length()){
		    mplayer.cmdPost("%s","subtitle.close");
		 } else {
		    mplayer.cmdPost("%s %s", "subtitle.open",url);
		 }
		 
		 bcommand = true;	
	  } //if(true == cmd.to().equals("video")){
	  
 	  return bcommand;
 } //public Boolean play_subtitle(String target, uXmlCommand cmd){
 
 /**
  * A time of 222222 is parsed as a long and posts "subtitle.sync 222222"; an empty or missing time
  * does nothing and returns false.
  */
 public Boolean play_subtitle_synctime(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd to="video" cmd="play_subtitle_synctime" failcallback="" callback=""><time>222222</time></cmd>
	  	  
	  if(false == "play_subtitle_synctime".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  if(true == cmd.to().equals("video")){
		 String stime = cmd.GetNodeValue("time");
		 	 
		 if(null != stime && 0 < stime.length()){

	 		uPlayer mplayer = mviews.GetView("video").GetPlayer();
	 		mplayer.cmdPost("%s %d", "subtitle.sync", Utils.parseLong(stime));
	    
	 		bcommand = true;	
		 }//if(null != stime && 0 < stime.length()){
	  } //if(true == cmd.to().equals("video")){
	  
 	  return bcommand;
 } //public Boolean play_subtitle_synctime(String target, uXmlCommand cmd){

 /**
  * Chooses by the value node. recovery, firmware, update and upgrade all reboot into recovery.
  * launcher finishes only the activity held in MainActivity.thiz. Anything else, including a
  * missing value, does an ordinary reboot. While main.isUprading() is true, nothing is done and
  * true is returned, so the repeated command still counts as handled.
  */
 public Boolean reboot(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" cmd="reboot" failcallback="" callback="">
//		  <value>recovery</value>
//	  </cmd>
	  	  
	  if(false == "reboot".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  
	  if(main.isUprading()){
		  udebug.lm(34,"reboot command already received");
		  
		  return true;
	  }

	  udebug.lm(34,"STB reboot command");
	  
	  String option = cmd.GetNodeValue("value");
	  if(true == "recovery".equals(option) || 
	     true == "firmware".equals(option) ||
	     true == "update".equals(option)   ||
	     true == "upgrade".equals(option) 
	  ){
	    // "power" is the value of Context.POWER_SERVICE, so the cast to PowerManager matches the
	    // service returned.
	    PowerManager pManager = (PowerManager)main.getSystemService("power");
        pManager.reboot("recovery");
        
        bcommand = true;
        
	  } else if(true == "launcher".equals(option)){
		  MainActivity.thiz.finish();
		  
		  bcommand = true;
		  
	  } else {
		  PowerManager pManager = (PowerManager)main.getSystemService("power");
		  // A null reason asks PowerManager for an ordinary restart without a special boot mode.
		  pManager.reboot(null);

		  bcommand = true;
	  }
	  
 	  return bcommand;
 } //public Boolean reboot(String target, uXmlCommand cmd){

 /**
  * Ends the app in three steps: the task is moved to the back, the activity is finished, and then
  * the process is killed by its own pid. The activity's finish is requested before the process
  * ends.
  */
 public Boolean restart(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd cmd="restart" failcallback="" callback=""></cmd>
	  	  
	  if(false == "restart".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  
	  udebug.lm(33,"Application restart command");
	  
	  main.moveTaskToBack(true);
	  main.finish();
	  android.os.Process.killProcess(android.os.Process.myPid());
	  bcommand = true;
	 
	  
 	  return bcommand;
 } //public Boolean restart(String target, uXmlCommand cmd){


 /**
  * Accepts two forms. In the first, a setupinfo key with a setupvalue is stored through
  * setSetupInfo and, for request="true", echoed back as <key><![CDATA[value]]></key>. In the
  * second, each child node of a value element is stored with its node name as key and its text as
  * value, so <a>100</a> stores (a, 100). The setupinfo form wins when both are present, and the
  * result is true once any value has been passed to setSetupInfo.
  */
 public Boolean set_setupinfo(String target, uXmlCommand cmd){
 	  Boolean bcommand = false;
 	  
//	  <cmd target="Launcher" request="true" cmd="set_setupinfo" failcallback="" callback="">
//		  <setupinfo>sethome</setupinfo>
//		  <setupvalue>http://datadir/html/index/index.html</setupvalue>
//	  </cmd>
//	  <cmd target="Launcher" request="false" cmd="set_setupinfo" failcallback="" callback="">
//		  <value>
//		    <a>100</a>
//		    <b>200</b>
//		    <c>300</c>
//		  </value>
//	  </cmd>	  

 	  if(false == "set_setupinfo".equals(cmd.cmd())) return false;
 	  if(null == bridge) return false;
 	  
 	  String request = cmd.GetAtt("request");
 	  if(null != cmd.GetNode("setupinfo")){
 		  String setupinfo = cmd.GetNodeValue("setupinfo");
 		  
 		  if(null == setupinfo){
 			 udebug.lm(31,"Error cmd [%s]",cmd.GetXml());
 			 
		  } else {
	 		  
	 		 String setupval = cmd.GetNodeValue("setupvalue");
			 
	 		 // bcommand becomes true after this call even when setSetupInfo could only log a
	 		 // missing mSystemControl.
	 		 setSetupInfo(setupinfo,setupval);
	 		 
	 		 bcommand = true;
	
	 		 if(null == request || true != request.equals("true")) ;
	 		 else {
				 String response = "";
				 response += Utils.StringFormat("<%s><![CDATA[%s]]></%s>",setupinfo,setupval,setupinfo);
						 
				 bridge.ResponseData(cmd,response);
	 		 }
 		  }
 	  } else if(null != cmd.GetNode("value")){
 		  // getChildNodes returns every direct child node of value, and getNodeName of each is
 		  // used unchanged as the key.
 		  NodeList nl = cmd.GetNode("value").getChildNodes();
 		  if(null != nl ){
 			 for(int i=0; nl.getLength( ) > i; i++ ) {
					Node n = nl.item( i );
	
					String value = "";
					if(null != n.getTextContent() ) value = n.getTextContent();

					udebug.cmd("%s = %s",n.getNodeName(),value );
					
					setSetupInfo(n.getNodeName(),value);
					bcommand = true;
 			 }
 		  } else {
				 udebug.lm(31,"Error cmd [%s]",cmd.GetXml());
 		  }
 	  } else {
		 udebug.lm(31,"Error cmd [%s]",cmd.GetXml());
 	  }
 	  	  	  
 	  
  	  return bcommand;
 } //public Boolean set_setupinfo(String target, uXmlCommand cmd){

 /**
  * Sets the trimmed value as the home URL of each listed web view without navigating, unlike home.
  * A blank or missing value changes nothing and returns false, and names without a web view are
  * skipped without a log.
  */
 public Boolean sethome(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" request="false" cmd="sethome" failcallback="" callback="">
//		  <value>http://datadir/html/index/index.html</value>
//	  </cmd>
	  
	  if(false == "sethome".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  String surl = cmd.GetNodeValue("value");
 	  if(null != surl) surl = surl.trim();
 	  udebug.lm("surl = [%s]",surl);
 	  
 	  if(null != surl && 0 < surl.length()){

 		  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
 		  
 		  while(to.hasMoreElements()){
 		     String starget = to.nextToken();
 		     
 		     uView mv = mviews.GetView(starget);
    	     if(null == mv || null == mv.GetWebView()) ;
	    	 else {
		    	 udebug.lm("[%s] mv.GetWebView().SetHome(%s)",mv.GetName(),surl);
		 		 mv.GetWebView().SetHome(surl);
		    	 bcommand = true;
	     	 }

 		  }//while(to.hasMoreElements()){
	  }//if(null != surl && 0 < surl.length()){
 	 
	  return bcommand;
 } //public Boolean sethome(String target, uXmlCommand cmd){

 /**
  * Single writer used by both forms of set_setupinfo. With no mSystemControl it only logs, and the
  * caller still counts the command as handled.
  */
 private void setSetupInfo(String kind,String val){
  		if(null == mSystemControl){
  		    udebug.lm(31,"mSystemControl is null");
		} else {
	  	    synchronized(mSystemControl){
	  			mSystemControl.setSetupInfo(kind,val);
	  		}
		}
  }
 
 /**
  * Shows each listed view of any kind; the sample name source is looked up through GetView like
  * any other name.
  */
 public Boolean show(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
	  //	  <cmd to="source" cmd="show" failcallback="" callback=""></cmd>
	  
	  if(false == "show".equals(cmd.cmd())) return false;

	  if(null == this.mviews) return false;
	  
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
	     String starget = to.nextToken();
	     
	     if(true == starget.equals("Launcher")) ;
	     else {

		     uView mv = mviews.GetView(starget);

		     if(null != mv){
		    	 mv.Show();
	     	     bcommand = true;
		     } else {
		    	 udebug.lm(31,"UnKnown Target %s", cmd.GetXml());
		     }
		    
		}//if(true == starget.equals("Launcher")) ; else{
	    
	  }//while(to.hasMoreElements()){
	  
      return bcommand;
	  
  }//public Boolean show(String target, uXmlCommand cmd){

 /**
  * Sets the window's soft input mode to visible for the value show and to always hidden for
  * anything else, including a missing value. For request="true" it replies "true" in every case,
  * and it always returns true once main and bridge are set.
  */
 public Boolean softkeyboard(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <!-- "show" 이면 소프트 키보드를 보이고, 그 외에는 숨긴다. -->
//	  <cmd target="Launcher" request="true" cmd="softkeyboard" failcallback="" callback="">
//	  	<value>show</value>	<!-- hide or show -->
//	  </cmd>
	  	  
	  if(false == "softkeyboard".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  if(null == bridge) return false;
	  
	  udebug.InFnc();

	  String request = cmd.GetAtt("request");
	  String value = cmd.GetNodeValue("value");

	  if("show".equals(value)){
	      main.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	  } else {
	      main.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	  }

	  bcommand = true;

	  
	  if(null == request || true != request.equals("true")) ;
	  else if("true".equals(request) ){
		  Boolean response = true;
		  
		  // The reply is the fixed Boolean true formatted with %s, not a reading of the keyboard's
		  // actual state.
		  bridge.ResponseData(cmd,"%s",response);
	  }
	  
     return bcommand;
 } //public Boolean softkeyboard(String target, uXmlCommand cmd){
  
/**
 * Same shape as full_reversion, but the reply for request="true" is main.source_version(). Any
 * other request value returns true without a reply.
 */
public Boolean source_reversion(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" request="true" cmd="source_reversion" failcallback="" callback=""></cmd>
//	  <cmd target="Launcher" request="false" cmd="source_reversion" failcallback="" callback=""></cmd>
	  	  
	  if(false == "source_reversion".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  if(null == bridge) return false;
	  
	  String request = cmd.GetAtt("request");
	  bcommand = true;
	  
	  if(null == request || true != request.equals("true")) return true;
	  
	  String source_version = main.source_version();
	  
	  if("true".equals(request)) bridge.ResponseData(cmd,source_version);
      
      return bcommand;
}
  
  /**
   * Shows the value text as a toast. A time node is parsed with Utils.parseInt and passed as the
   * duration argument; without one, Toast.LENGTH_LONG is used. An empty or missing value shows
   * nothing and returns false.
   */
  public Boolean toast(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" request="false" cmd="toast" failcallback="" callback="">
//	  	<value>true</value>
//	  	<time>7000</time>
//	  </cmd>	  
	  	  
	  if(false == "toast".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  
	  String value = cmd.GetNodeValue("value");
	  String time = cmd.GetNodeValue("time");
	  
	  if(null != value && 0 < value.length() ){
		udebug.lm("value = %s",value);
	     
		if(null != time && 0 < time.length() ){
 			int duration = Utils.parseInt(time);
 			Toast.makeText(main,value,duration).show();
		} else {			
 			Toast.makeText(main,value,Toast.LENGTH_LONG).show();
		}
		  
        bcommand = true;
	  }

      return bcommand;
  }

  /**
   * Passes posX, posY, posRawX, posRawY and action unchanged as strings to CallbackTouchEvent on
   * each listed view that has a web view. Views without one are skipped without a log, and the
   * result is true if any view received the event.
   */
  public Boolean touch(String target, uXmlCommand cmd){
	  Boolean bcommand = false;	
	  
//	  <cmd target="xxxx" cmd="touch" failcallback="" callback="">
//	  	<posX>posX</posX>
//	  	<posY>posY</posY>
//	  	<posRawX>posRawX</posRawX>
//	  	<posRawY>posRawY</posRawY>
//	  	<action>action</action>
//	  </cmd>
	  
	  if(false == "touch".equals(cmd.cmd())) return false;
	  if(null == this.mviews) return false;
	  
	  String posX = cmd.GetNodeValue("posX");
	  String posY = cmd.GetNodeValue("posY");
	  String posRawX = cmd.GetNodeValue("posRawX");
	  String posRawY = cmd.GetNodeValue("posRawY");
	  String action = cmd.GetNodeValue("action");
	  
	  StringTokenizer to = new StringTokenizer( cmd.to( ), "|" ) ;
	  
	  while(to.hasMoreElements()){
	    String starget = to.nextToken();
	     
	    uView mv = mviews.GetView(starget);
	    if(null == mv || null == mv.GetWebView()) ;
	    else {
	    	 udebug.lm("[%s] mv.GetWebView().CallbackTouchEvent(%s,%s,%s,%s,%s)",mv.GetName(),posX,posY,posRawX, posRawY,action);
	    	 mv.GetWebView().CallbackTouchEvent(posX,posY,posRawX,posRawY,action);
	     	 bcommand = true;
		}//if(null == mv || null == mv.GetWebView()) ; else{
	    
	  }//while(to.hasMoreElements()){

      return bcommand;
	  
  }

/**
 * Uninstalls the named package through ApplicationManager if it is installed. A name that is not
 * installed returns false at once. Otherwise true means the uninstall was started, and the delete
 * listener shows the outcome later as a toast.
 */
public Boolean uninstall(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
  	  
//      <cmd target="Launcher" request="false" cmd="uninstall" failcallback="" callback="">
//  		<value>packagename</value>
//  	  </cmd>

 	  
  	  if(false == "uninstall".equals(cmd.cmd())) return false;
  	  if(null == main) return false;

  	  String pkg = cmd.GetNodeValue("value");
  	  udebug.lm(33,"pkg = %s",pkg);
  	  
  	  PackageInfo info_in = null;
  	  PackageManager pm = main.getPackageManager();
  	  try {
		
		  ApplicationManager am = new ApplicationManager(main);
		  
		  // The install listener is registered with the same handling as in install, although only
		  // an uninstall is started here.
		  am.setOnInstalledPackaged(new OnInstalledPackage(){
			@Override
			public void packageInstalled(String packageName, int returnCode) {
			  if(PackageManager.INSTALL_SUCCEEDED != returnCode){
				udebug.lm(31,"Install Fail : %d",returnCode);
				main.OnToast(3*1000,"install Fail %d",returnCode);

			  } else {
			    udebug.lm(35,"Install Success %s",packageName);
				main.OnToast(3*1000,"install %s",packageName);
			  }
			};
		  });
		  
		  am.setOnDeletedPackage(new OnDeletedPackage() {
				@Override
				public void packageDeleted(String packageName, boolean succeeded) {
			    	udebug.lm(35,"uninstall Success %s %s",packageName,Boolean.toString(succeeded) );
					main.OnToast(3*1000,"uninstall %s %s",packageName,Boolean.toString(succeeded));
				}
		  });
			
		  
		  try{
		     // Unlike install, a NameNotFoundException here ends the command, because there is
		     // nothing to remove.
		     info_in = pm.getPackageInfo(pkg, 0);
		     udebug.lm(33,"Has installed package %s",pkg);
		  } catch (PackageManager.NameNotFoundException e) {
			 udebug.lm(31,"Not Has installed package %s",pkg);
			 return bcommand;
		  }
		
		  udebug.lm(33,"packageName = %s",info_in.packageName);
		  udebug.lm(33,"versionName = %s",info_in.versionName);
		  udebug.lm(33,"versionCode = %d",info_in.versionCode);
		  
		  
    	  udebug.lm(33,"am.uninstallPackage(%s)",pkg);
    	  am.uninstallPackage(pkg);
    	  bcommand = true;
		  
		  
	  } catch (SecurityException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  } catch (NoSuchMethodException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  } catch (IllegalArgumentException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  } catch (IllegalAccessException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  } catch (InvocationTargetException e) {
			udebug.lm(31,"Error %s", e.getMessage() );
			e.printStackTrace();
	  }
  	  
      return bcommand;
  }//public Boolean uninstall(String target, uXmlCommand cmd){

  
 /**
  * Writes the secure setting install_non_market_apps as 1 or 0, with the same Boolean.valueOf
  * parsing as forced_rotation, so only "true" in any letter case stores 1. A missing or empty
  * value writes nothing and returns false.
  */
 public Boolean unknown_sources(String target, uXmlCommand cmd){
	  Boolean bcommand = false;
	  
//	  <cmd target="Launcher" cmd="unknown_sources" failcallback="" callback="">
//	  	<value>true</value>
//	  </cmd>	  
	  	  
	  if(false == "unknown_sources".equals(cmd.cmd())) return false;
	  if(null == main) return false;
	  
	  boolean isTrue = false;
	  String value = cmd.GetNodeValue("value");
	  
	  if(null != value && 0 < value.length() ){
	  
	    udebug.lm("value = %s",value);
	    
	    isTrue = Boolean.valueOf(value);
	    Settings.Secure.putInt(main.getContentResolver(),
             			"install_non_market_apps", isTrue ? 1 : 0);
	    
	    bcommand = true;
	  }
	  
     return bcommand;
	  
 }
 
  
} //public class uCmdLauncher {
