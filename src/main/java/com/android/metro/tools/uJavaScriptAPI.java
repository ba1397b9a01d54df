/*
 * Lets pages in the host WebView call native code through methods marked @JavascriptInterface.
 * Most calls become messages for other parts of the app: some build a JSON with dotted paths and
 * pass it to JsonRun, which turns it into a uXmlCommand through uJavaScriptExec; others build a
 * uXmlCommand directly and address it to "system", "Manager", "Launcher", "video" or
 * "network_controller". Both routes send through the shared uBridge, so SetBridge must run before
 * any such call. The remaining methods act locally on files, the parent uWebView or Android system
 * services.
 */
package com.android.metro.tools;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import com.android.metro.bridge.JSON;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uHttp;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.metroapp.MainActivity;
import com.android.metro.showservice.uShowService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one uWebView. Each call builds its own fresh uXmlCommand or JSON, so calls
 * share no message state; the only shared state is the bridge and the parent view.
 */
public class uJavaScriptAPI {

	/**
	 * Stays null until SetBridge is called. Only GetApList, GetNetwork, SetHome and SetSetupInfo
	 * test it for null; every other method that sends a message or reads bridge.GetName() uses it
	 * directly.
	 */
	private uBridge 		bridge = null;
	/**
	 * Set once by the constructor. Methods that test it for null fall back to an empty string,
	 * zero, false, or no action.
	 */
	private uWebView	mParentWebView = null;

	private uDebug			udebug = new uDebug(32,"[MJSA]");

    /**
     * Keeps only the host view; the bridge is attached later through SetBridge.
     */
    public uJavaScriptAPI(uWebView xweb) {

        mParentWebView = xweb;
    }

	/**
	 * Sends an "action" message to Manager, tagged with the bridge name as sender, carrying the
	 * name and value as child nodes. A null or empty name sends nothing, while a null value is
	 * passed on unchanged.
	 */
	@JavascriptInterface
    public void Action(String name, String value) {
    	if (name != null && name.length() > 0) {
	        uXmlCommand 	command = new uXmlCommand();

	        command.New("action","from",bridge.GetName(),"to","Manager");
	        command.NewNodeName("","name",name);
	        command.NewNodeName("","value",value);
	        // false is passed and the return value is dropped, so the page gets no reply. The
	        // command is released right after sending and is never reused.
	        bridge.CommandSendTo(false,command);
	        command.release();
    	}
    }

    /**
     * Returns the app's cache directory path, or "" when there is no parent view to supply a
     * Context.
     */
    @JavascriptInterface
    public String CachePath()
    {
    	String s;

    	if (mParentWebView == null) {
    		s = "";
    	} else {
    		File	cache = mParentWebView.getContext().getCacheDir();

    		s = cache.getPath();
    	}

        return s;
    }

    /**
     * The JSON is routed through JsonRun with request set to "true", and the string the bridge
     * sends back is handed straight to the page.
     */
    @JavascriptInterface
    public String CanGoBack(String target) {
        JSON jcmd = new JSON();

        jcmd.put("can_go_back.to",target);
        jcmd.put("can_go_back.request","true");
    	return JsonRun(jcmd.toString());
    }

    /**
     * Hands the path to Utils.Cat and returns its text unchanged.
     */
    @JavascriptInterface
    public String Cat(String sfile) {
        return Utils.Cat(sfile);
    }

    /**
     * Recursively deletes files below path: subdirectories are descended into and only plain files
     * are deleted, so the directory tree itself is kept. A null path starts at the app cache
     * directory. Without a parent view nothing is touched.
     */
    @JavascriptInterface
    public void ClearAppCache(File path) {
    	Context	context = null;

    	if (mParentWebView != null) {
    		context = mParentWebView.getContext();
    	}
        if (context == null) {
        	udebug.lm(31,"get Context failed..");
        } else {
        	if (path == null)
	        	path = context.getCacheDir();

	        if (path != null) {
		        File[] children = path.listFiles();

		        // An exception anywhere in the loop is caught here, which also stops the remaining
		        // entries at this level.
		        try {
			        for (int i = 0; i < children.length; i++) {
		            	if (children[i].isDirectory()) {
			                ClearAppCache(children[i]);
		            	} else {
		            		children[i].delete();
		            	}
			        }
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
	        }
        }
    }

    /**
     * Hands the flag to WebView.clearCache; true also clears the disk cache, false clears only the
     * in-memory cache.
     */
    @JavascriptInterface
    public void ClearWebCache(boolean include_disk_files)
    {
    	if (mParentWebView != null) {
    		mParentWebView.clearCache(include_disk_files);
    	}
    }

    /**
     * Recursive helper for the three-argument Copy. For a directory it reports that folder once
     * through the callback with sizes 0 and 0, creates the target if missing, and recurses into
     * each entry. A plain file goes to filecopy. A missing source copies nothing.
     */
    private void copy(File from, File to, String cb)
    {
		if (from.exists()) {
        	if (true == from.isDirectory()) {
        		if (cb != null && cb.length() > 0) {
        			if (mParentWebView != null) {
	        			// Loads a javascript: URL that calls the page callback. For example, cb
	        			// "javascript:onCopy" with from /a and to /b becomes
	        			// javascript:onCopy('/a','/b','0','0').
	        			String	callback = String.format("%s('%s','%s','%d','%d')",cb,from.getPath(),to.getPath(),0,0);
		        		mParentWebView.loadUrl(callback);
		        	}
        		}

        		// mkdirs also creates any missing parents, so a deep target path such as /x/y/z
        		// works in one step.
        		if (!to.exists()) {
        			to.mkdirs();
        		}

    			String[]	slist = from.list();

    			for (int i=0;i<slist.length;i++) {
    				File	fromfile = new File(from,slist[i]);
    				File	tofile = new File(to,slist[i]);

    				copy(fromfile,tofile,cb);
    			}
    		} else {
    			filecopy(from,to,cb);
        	}
        }
    }

    /**
     * Copies without progress by handing both Files to Utils.Copy. It does nothing when the source
     * does not exist.
     */
    @JavascriptInterface
    public void Copy(String fromfile,String tofile)
    {
    	File	from = new File(fromfile);
    	File	to = new File(tofile);

		if (from.exists()) {
			udebug.lm("copy %s %s",fromfile,tofile);
			Utils.Copy(from,to);

			udebug.OutFnc();
        }
    }

    /**
     * Copies a file or a whole tree and reports progress to the page function named in cb.
     */
    @JavascriptInterface
    public void Copy(String fromfile,String tofile,String cb)
    {
    	File	from = new File(fromfile);
    	File	to = new File(tofile);

		if (from.exists()) {
			// Keeps only the part of cb before its first "(", so "onCopy(a,b)" becomes
			// "javascript:onCopy". copy and filecopy then append their own four-argument list.
			String	callback = "javascript:"+cb.split("\\(", 2)[0];

			udebug.lm("copy %s %s %s",fromfile,tofile,callback);
			copy(from,to,callback);

			udebug.OutFnc();
        }
    }

    @JavascriptInterface
    public void DebugOut(int icolor,String msg) {
    	udebug.hm(icolor, msg);
    }

    /**
     * Wraps the path in a File and hands it to Utils.Del.
     */
    @JavascriptInterface
    public void Del(String path)
    {
    	File	file = new File(path);
    	Utils.Del(file);
    }

    /**
     * Returns the listing from Utils.Dir as a JSON string. A null or empty path, or a null result
     * from Utils.Dir, gives "".
     */
    @JavascriptInterface
    public String Dir(String path) {
    	String	stxt;

    	if (path == null) {
    		stxt = "";
    	} else if (path.length() <= 0) {
    		stxt = "";
    	} else {
	    	File		dir = new File(path);
	    	JSONObject	jdir = Utils.Dir(dir);

	    	if (jdir == null){
	    		stxt = "";
	    	} else {
	    		stxt = Utils.convertJson(jdir);
	    		udebug.lm("dir = %s",stxt);
	    	}
    	}

    	return	stxt;
    }

    /**
     * Fetches url into the local file with a new uHttp on the calling thread. It returns 1 when
     * Save reports true and 0 otherwise.
     */
    @JavascriptInterface
    public int Download(String url,String local) {

		Boolean http_ret = false;
		udebug.Line();
		uHttp	http = new uHttp(url);

		udebug.Line();
		http_ret = http.Save(local);

		return http_ret ? 1 : 0;
    }

    /**
     * Starts a managed download by filling the "download" JSON template and sending it through
     * Exec. A callback command that loads event_end in target is appended to the template's
     * event.end list. It returns 1 whether or not building or sending succeeded.
     */
    @JavascriptInterface
    public int Download(String name,String version,String remote,String local,String target,String event_end)
    {
    	String jsons = GetJsonTemplet("download");
    	udebug.lm("sjson= %s",jsons); 

    	try {

	    	JSONObject	jcmd = new JSONObject(jsons);

	    	jcmd.put("cmd","download");
	    	jcmd.put("name",name);
	    	jcmd.put("version",version);
	    	jcmd.put("remote",remote);
	    	jcmd.put("local",local);

	    	JSONObject	jevent_data = new JSONObject();
	    	JSONObject	jevent_cmd = new JSONObject();
	    	JSONObject	jevent_cmds = new JSONObject();
	    	String	event_value = event_end;

	    	// A bare function gets the javascript: prefix, so "done()" becomes
	    	// "javascript:done()". Values that already start with "http" or "javascript:" are left
	    	// as they are.
	    	if (event_value.startsWith("http") == false &&
	    		event_value.startsWith("javascript:") == false) {
	    		event_value = "javascript:"+event_value;
	    	}

	    	jevent_data.put("value",event_value);

	    	jevent_cmd.put("index","0");
	    	jevent_cmd.put("from",name);
	    	jevent_cmd.put("to",target);
	    	jevent_cmd.put("request","false");
	    	jevent_cmd.put("data",jevent_data);

	    	// The callback command is wrapped under its command name, the same shape as other
	    	// entries in an event list.
	    	jevent_cmds.put("callback",jevent_cmd);

	    	// The callback is added only when the template already has an event.end array.
	    	// Otherwise it is silently left out and the download is still sent.
	    	if (jcmd.has("event") == true) {
	    		if (jcmd.getJSONObject("event").has("end") == true) {
			    	jcmd.getJSONObject("event").getJSONArray("end").put(jevent_cmds);
	    		}
	    	}

	    	udebug.lm("sjson= %s",jcmd.toString());

	    	Exec(jcmd.toString());
    	} catch(JSONException e) {
			udebug.lm(31,"Error %s",e.getMessage());
    		e.printStackTrace();
    	}

    	return 1;
    }

    /**
     * Parses sjson with uJavaScriptExec and handles only cmd "download", which it turns into a
     * command and sends. A parse failure, a missing cmd (JSONException) or any other cmd value
     * returns "". Otherwise it returns the bridge's reply.
     */
    @JavascriptInterface
    public String Exec(String sjson) {
        uJavaScriptExec	jcmd = new uJavaScriptExec(bridge.GetName());
    	uXmlCommand		command = null;
    	JSONObject		json = jcmd.String2Json(sjson);
    	String			ret_value = "";

    	if (json == null) {
	    	udebug.lm(31,"Error json %s", sjson);
    	} else {
			try {
				if (json.getString("cmd").equals("download")) {
					command = jcmd.download(bridge.GetName(),json);
				}
			} catch (JSONException e) {
				udebug.lm(31,"Error %s",e.getMessage());
				e.printStackTrace();
			}

			if (command == null) {
				udebug.lm(31,"Error json %s",sjson);
			} else {
				udebug.lm("xmlcmd = %s",command.GetXml());
				ret_value = bridge.CommandSendTo(command);
			}
		}

    	return ret_value;
    }

    /**
     * Hands the command string to Utils.exec and returns its result.
     */
    @JavascriptInterface
    public String ShellExec(String scmd) {
        return Utils.exec(scmd);
    }

    /**
     * Tells Launcher to run the atsc "exit" command; the reply from JsonRun is ignored.
     */
    @JavascriptInterface
    public void ExitTV() {
       	JSON    jcmd = new JSON();

    	jcmd.put("atsc.to","Launcher");
    	jcmd.put("atsc.data.command","exit");
    	JsonRun(jcmd.toString());
    }

    /**
     * Copies one file in 8 KiB chunks and reports to cb three ways: once at the start with sizes 0
     * and 0, during the copy, and once at the end. It returns 1 after a full copy, and 0 if the
     * source is not a readable regular file or an IOException occurs.
     */
    private int filecopy(File fsrc,File fdst,String cb) {

    	FileInputStream	in = null;
    	FileOutputStream out = null;
    	Boolean			ret_value = false;

		if (true != fsrc.isFile()) {
			Log.e("","isfile return false");
		} else if (true != fsrc.canRead()) {
			Log.e("","canRead return false");
		} else {
			// An existing destination file is removed first, so the copy never leaves stale
			// trailing bytes from an older, longer file.
			if (true == fdst.isFile()) {
				fdst.delete();
			}

			byte[]	buffer = new byte[1024*8];
            int 	iread;
            long	iotime = System.currentTimeMillis();

	    	try {
	    		if (cb != null && cb.length() > 0) {
	    			if (mParentWebView != null) {
		    			String	callback = String.format("%s('%s','%s','%d','%d')",cb,fsrc.getPath(),fdst.getPath(),0,0);
			    		mParentWebView.loadUrl(callback);
			    	}
	    		}

				in = new FileInputStream(fsrc);
				out = new FileOutputStream(fdst);

	            while (true) {
	            	iread = in.read(buffer);

	            	// read returns -1 at end of file; 0 is impossible with a non-empty buffer, so
	            	// <= 0 simply means done.
	            	if (iread <= 0)	break;

	                out.write(buffer,0,iread);

	    	    	// progress at most once a second, as the FTP transfers report it
	    	    	if (cb != null && cb.length() > 0 && System.currentTimeMillis() - iotime > 1000) {
	    	    		iotime = System.currentTimeMillis();
	    	    		if (mParentWebView != null) {
			    			// The first size is the whole source and the second is what has been
			    			// written so far. For example, a 10 MiB copy might report
			    			// '10485760','4194304' partway through.
			    			String	callback = String.format("%s('%s','%s','%d','%d')",cb,fsrc.getPath(),fdst.getPath(),fsrc.length(),fdst.length());
				    		mParentWebView.loadUrl(callback);
				    	}
	    	    	}
	            }

	    	    if (cb != null && cb.length() > 0) {
	    	    	if (mParentWebView != null) {
		    			String	callback = String.format("%s('%s','%s','%d','%d')",cb,fsrc.getPath(),fdst.getPath(),fsrc.length(),fdst.length());
			    		mParentWebView.loadUrl(callback);
			    	}
	    	    }

	            ret_value = true;
        	} catch (IOException e) {
    			e.printStackTrace();
    		} finally {
    			try {
	    			if (in != null) {
	    				in.close();
	    			}
	    			if (out != null) {
	    				out.close();
	    			}
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
        	}
		}

        return ret_value ? 1 : 0;
    }

    /**
     * Returns 1 or 0 from Utils.FileExist, because numbers cross the bridge to JavaScript more
     * plainly than Boolean objects.
     */
    @JavascriptInterface
    public int FileExist(String sfile) {
        return Utils.FileExist(sfile) ? 1 : 0;
    }

    /**
     * Hands the local path to Launcher as a firmwareupdate value and ignores the reply.
     */
    @JavascriptInterface
    public void firmwareUpdate(String localfilepath) {
        JSON    jcmd = new JSON();

        jcmd.put("firmwareupdate.to","Launcher");
        jcmd.put("firmwareupdate.value",localfilepath);
        JsonRun(jcmd.toString());
    }

    /**
     * Uses a new uFtp for every call and returns the long result of its download unchanged.
     */
    @JavascriptInterface
    public long ftpdownload(String remote_file,String local_file) {
		uFtp	ftp = new uFtp();

		return ftp.download(remote_file,local_file);
    }

    /**
     * Same as ftpdownload, but for the upload direction.
     */
    @JavascriptInterface
    public long ftpupload(String local_file,String remote_file) {
		uFtp	ftp = new uFtp();

		return ftp.upload(local_file,remote_file);
    }

    /**
     * Reads the static MainActivity.msi.version.main field directly, without any bridge message.
     */
    @JavascriptInterface
    public String GetUiVersion() {

        return MainActivity.msi.version.main;
    }

	/**
	 * Returns "false" when there is no bridge. Otherwise it asks network_controller for the aplist
	 * and returns it re-serialized through Utils.convertJson. A null, empty or unparseable reply
	 * returns null instead.
	 */
	@JavascriptInterface
    public String GetApList() {
		String	result = "false";

	    udebug.InFnc();

		if (bridge == null) {
    		result = "false";
    	} else {
    		String data = bridge.CommandSendTo(true,"network_controller","get","value","aplist");

    	    udebug.lm(33,"Return value : %s",data);
    		result = null;

		    if (data != null) {
		        if (data.length() > 0) {
		            try {
		                JSONObject json = new JSONObject(data);

		                result = Utils.convertJson(json);
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		        }
		    }

		    udebug.lm(33,"Real value : %s",result);
		}

		return result;
    }

	/**
	 * Maps the view's zoom density to 0 for CLOSE, 1 for MEDIUM and 2 for FAR, and to -1 for
	 * anything else. SetDefaultZoom uses the same numbers.
	 */
	@JavascriptInterface
    public int GetDefaultZoom() {

		udebug.InFnc();

    	WebSettings ws = null;

		if (mParentWebView != null) {
        	ws = mParentWebView.getSettings();
    	}

    	WebSettings.ZoomDensity curDensity = ws.getDefaultZoom();
    	int density = -1;

    	if (WebSettings.ZoomDensity.CLOSE == curDensity) {
    		density = 0;
    	} else if (WebSettings.ZoomDensity.MEDIUM == curDensity) {
    		density = 1;
    	} else if (WebSettings.ZoomDensity.FAR == curDensity) {
    		density = 2;
    	}

		return density;
    }

    /**
     * Returns download record as JSON with name, version, remote, local, times, pos and length.
     * Defaults are filled in first, so a record that is found under another name or none still
     * gives a complete object. A null name or an empty or "fail" reply gives "".
     */
    @JavascriptInterface
    public String GetDownloadInfo(String name) {
    	String	sxml;
    	JSONObject	jo = new JSONObject();

    	try {
    		JSONObject	jtime = new JSONObject();

    		jtime.put("create","");
    		jtime.put("begin","");
    		jtime.put("end","");

			jo.put("name","");
			jo.put("version","");
			jo.put("remote","");
			jo.put("local","");
			jo.put("times",jtime);
			jo.put("pos",0);
			jo.put("length",0);
		} catch (JSONException e) {
			udebug.lm(31, "Error %s",e.getMessage());
			e.printStackTrace();
		}

    	if (name == null) {
    		sxml = "";
    	} else {
		    uXmlCommand	command = new uXmlCommand();
		    // The name is placed between single quotes in the XPath, so the query matches the
		    // download element whose name attribute equals it.
		    String	query = Utils.StringFormat("//downloads/download[@name='%s']",name);

    		command.New("get","from",bridge.GetName(),"to","system",
    						  "path",query);
    		sxml = bridge.CommandSendTo(true,command);
    	    udebug.lm("data = %s",sxml);

		    if (sxml == null) {
		    	sxml = "";
		    } else if (sxml.length() <= 0) {
		    	sxml = "";
		    } else if (true == sxml.equals("fail")) {
		    	sxml = "";
		    } else {
			   	command.SetXml(sxml);

		        String dnname = command.GetAtt("name");

			    // A reply without a matching name attribute returns the default object, not "".
			    // The page can therefore tell "no record" (empty pos and length) from "no reply".
			    if (dnname == null || dnname.length() <= 0) {
				    sxml = "";

				    udebug.lm(31,"Error %s == %s",dnname,name);
				    sxml = Utils.convertJson(jo);
			    } else if(dnname.equals(name) != true) {
				    sxml = "";

				    udebug.lm(31,"Error %s == %s",dnname,name);
				    sxml = Utils.convertJson(jo);
			    } else {
			    	try {
					    jo.put("name",name);
					    jo.put("version",command.GetAtt("version"));
						jo.put("remote",command.GetNodeValue("remote"));
						jo.put("local",command.GetNodeValue("local"));
						// pos comes from the local node's length attribute and length from the
						// remote node's. A partial download of 512 out of 2048 bytes therefore
						// gives pos 512 and length 2048.
						jo.put("pos",Utils.parseLong(command.GetNodeAtt("local","length")));
						jo.put("length",Utils.parseLong(command.GetNodeAtt("remote","length")));
				    	jo.getJSONObject("times").put("create",command.GetNodeValue("times/create"));
				    	jo.getJSONObject("times").put("begin",command.GetNodeValue("times/begin"));
				    	jo.getJSONObject("times").put("end",command.GetNodeValue("times/end"));
					} catch (JSONException e) {
						udebug.lm(31, "Error %s",e.getMessage());
						e.printStackTrace();
					}

				    command.release();
				    sxml = Utils.convertJson(jo);
			    }
    		}
    	}

    	return sxml;
    }

    /**
     * Uses the same download query as GetDownloadInfo but returns only the version attribute. It
     * returns "" on a null name, an empty or "fail" reply, a name mismatch or a missing version.
     */
    @JavascriptInterface
    public String GetDownloadsLocalVersion(String name) {
    	String	sxml;

	    if (name == null) {
	    	sxml = "";
	    } else {
		    uXmlCommand	command = new uXmlCommand();
		    String	query = Utils.StringFormat("//downloads/download[@name='%s']",name);

		    command.New("get","from",bridge.GetName(),"to","system",
		                      "path",query);
		    sxml = bridge.CommandSendTo(true,command);
		    udebug.lm("data = %s",sxml);

		    if (sxml == null) {
		        sxml = "";
		    } else if (sxml.length() <= 0) {
		        sxml = "";
		    } else if (true == sxml.equals("fail")) {
		        sxml = "";
		    } else {
		       	command.SetXml(sxml);

		        String dnname = command.GetAtt("name");

		        if (dnname == null || dnname.length() <= 0) {
		            sxml = "";

		            udebug.lm(31,"Error %s == %s",dnname,name);
		        } else if(dnname.equals(name) != true) {
		            sxml = "";

		            udebug.lm(31,"Error %s == %s",dnname,name);
		        } else {
	        	    sxml = command.GetAtt("version");

	        	    if (sxml == null) {
	        	    	sxml = "";
	        	    }

		            command.release();
		        }
		    }
	    }

	    return sxml;
    }

    /**
     * Fetches url on the calling thread and returns the body text. A null or empty body becomes
     * "".
     */
    @JavascriptInterface
    public String GetHtml2String(String url) {
	    uHttp	http = new uHttp(url);
	    String	stxt;

	    stxt = http.GetString();

	    if (stxt == null || stxt.length() <= 0) {
	    	udebug.lm(31,"return");
	    	stxt = "";
	    }

	    return	stxt;
    }

    /**
     * Starts the fetch on a thread owned by the parent view and returns its key. The page later
     * passes that key to GetHtml2StringText and GetHtml2StringUrl. Without a parent view the key
     * is 0.
     */
    @JavascriptInterface
    public long GetHtml2String(String url,String callback) {
    	long	lkey;

    	if (mParentWebView == null) {
    		lkey = 0;
    	} else {
    		udebug.InFnc();

		    lkey = mParentWebView.AddHttpThread(url,callback);

    		udebug.OutFnc();
    	}

    	return	lkey;
    }

    /**
     * Returns the system property ro.build.version.incremental, or "0" when it is not set.
     */
    @JavascriptInterface
    public String GetKernelVersion() {
    	String kernelVersion = "0";

    	udebug.InFnc();
    	kernelVersion = SystemProperties.get("ro.build.version.incremental","0");
    	udebug.lm(33,"kernelVersion = %s",kernelVersion);
    	udebug.OutFnc();

    	return kernelVersion;
    }

    /**
     * Starts an FTP transfer on a thread owned by the parent view; bdownload picks the direction.
     * The key returned can be passed to FtpThreadAbort, and 0 means there was no parent view.
     */
    @JavascriptInterface
    public long FtpThread(String remote,String local,String callback,boolean bdownload) {
    	long	lkey;

    	if (mParentWebView == null) {
    		lkey = 0;
    	} else {
    		udebug.InFnc();

		    lkey = mParentWebView.AddFtpThread(remote,local,callback,bdownload);

    		udebug.OutFnc();
    	}

    	return	lkey;
    }

    @JavascriptInterface
    public void FtpThreadAbort(long key) {
        mParentWebView.AbortFtpThread(key);
    }

    /**
     * Looks up the text fetched by the thread whose key GetHtml2String(url, callback) returned.
     */
    @JavascriptInterface
    public String GetHtml2StringText(long key) {
        return mParentWebView.GetHttpThreadString(key);
    }

	@JavascriptInterface
    public String GetHtml2StringUrl(long key) {
        return mParentWebView.GetHttpThreadUrl(key);
    }

	/**
	 * Builds a new uJsonTemplet for each call. Download and Task2 start from these templates
	 * before filling in their fields.
	 */
	@JavascriptInterface
    public String GetJsonTemplet(String cmd) {

		udebug.InFnc();

		return	(new uJsonTemplet()).GetTemplet(cmd);
    }

	@JavascriptInterface
    public String GetLauncherVersion() {
        uXmlCommand	command = new uXmlCommand();
        String 		sversion = "0.0.0.0";
        String 		sxml;
        String		squery;

        squery = Utils.StringFormat("/system/info/version");

        command.New("get","from",bridge.GetName(),"to","system",
          			"path",squery);
        sxml = bridge.CommandSendTo(true,command);
        udebug.lm("data = %s",sxml);
        if (sxml == null) {
            sversion = "0.0.0.0";
        } else if (sxml.length() <= 0) {
            sversion = "0.0.0.0";
        } else if (true == sxml.equals("fail")) {
            sversion = "0.0.0.0";
        } else {
        	command.SetXml(sxml);

            sversion = command.GetNodeValue("launcher");
            udebug.lm("value = %s",sversion);

            if (sversion == null || sversion.length() <= 0) {
            	sversion = "0.0.0.0";
            }

            command.release();
        }

    	return sversion;
    }

    // check the md5 of the given file path
    @JavascriptInterface
    public String GetMd5(String sfilepath) {
        // Stays null for a null or empty path. If md5sum cannot be started, the IOException leaves
        // it "", which the steps below keep as "".
        String sCheck = null;

        udebug.InFnc();
        if (sfilepath == null || sfilepath.length() == 0) {
            udebug.error("invalid path, null or empty");
        } else {
        	sCheck = "";
        	try {
        		Process process = Runtime.getRuntime().exec(new String[] { "busybox", "md5sum", sfilepath });
        		BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        		// Collects every stdout line of md5sum, each ending in a newline; stderr is not
        		// read.
        		for (String line; null != (line = br.readLine()); ) sCheck += line + "\n";
        		process.destroy();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
            // a missing or unreadable file gives no output: no checksum
            sCheck = sCheck.substring(0,Math.max(0,sCheck.indexOf("  ")));
            sCheck = sCheck.trim();
            udebug.lm(33,"md5 = %s",sCheck);
        }
        udebug.OutFnc();

        return sCheck;
    }

	/**
	 * Same query as GetLauncherVersion, but it reads the main node and falls back to "0.0.0".
	 */
	@JavascriptInterface
    public String MainVersion() {
        uXmlCommand	command = new uXmlCommand();
        String 		sversion = "0.0.0";
        String 		sxml;
        String 		squery;

        squery = Utils.StringFormat("/system/info/version");

        command.New("get","from",bridge.GetName(),"to","system",
          			"path",squery);
        sxml = bridge.CommandSendTo(true,command);
        udebug.lm("data = %s",sxml);
        if (sxml == null) {
            sversion = "0.0.0";
        } else if (sxml.length() <= 0) {
            sversion = "0.0.0";
        } else if (true == sxml.equals("fail")) {
            sversion = "0.0.0";
        } else {
        	command.SetXml(sxml);

            sversion = command.GetNodeValue("main");
            udebug.lm("value = %s",sversion);

            if (sversion == null || sversion.length() <= 0) {
            	sversion = "0.0.0";
            }

            command.release();
        }

    	return sversion;
    }

    /**
     * Returns "true" or "false" as a string. A null or empty directory name is "false" without
     * calling Utils.MkDir.
     */
    @JavascriptInterface
    public String MkDir(String sdir) {
    	Boolean	ret_value = false;
    	
    	if (sdir != null) {
    		if (sdir.length() > 0) {
    			ret_value = Utils.MkDir(sdir);
    		}
    	}
    	
    	return ret_value.toString();
    }

    /**
     * Converts both version strings with Utils.convertVersion and compares them as numbers. It
     * returns true only when the new value is strictly greater, so equal versions need no
     * download.
     */
    @JavascriptInterface
    public boolean GetNeedDownload(String old_ver, String new_ver){
    	boolean		need_download = false;
    	long		oldversion = Utils.convertVersion(old_ver);
    	long		newversion = Utils.convertVersion(new_ver);

    	if(oldversion < newversion){
    		need_download = true;
    	}

    	return need_download;
    }

    /**
     * Reads network settings from the system tree and returns them as JSON. Boolean.valueOf gives
     * true only for "true" in any letter case: that reads the live /system/info/network, and
     * anything else reads the stored /system/storage/network.
     */
    @JavascriptInterface
    public String GetNetwork(String checkbox) {
        String 	sxml = "";

        if (bridge == null) {
    		sxml = "";
    	} else {
            uXmlCommand	command = new uXmlCommand();
            String 		squery = "";
            
            if (Boolean.valueOf(checkbox) == true) {
            	squery = "/system/info/network";
            } else {
            	squery = "/system/storage/network";
            }

            command.New("get","from",bridge.GetName(),"to","system",
            				  "path",squery);
            sxml = bridge.CommandSendTo(true,command);
            udebug.lm("sxml = %s",sxml);

            if (sxml == null) {
                sxml = "";
            } else if (sxml.length() <= 0) {
                sxml = "";
            } else {
            	String    data;
		    	JSONObject	eth0 = new JSONObject(),
		    				eth0netinfo = new JSONObject(),
		    				wlan0 = new JSONObject(),
                            wlan0netinfo = new JSONObject(),
		    				network = new JSONObject();

            	// A "fail" reply skips filling, so the page receives Utils.convertJson of an empty
            	// object instead of "".
            	if (sxml.equals("fail") == false) {
                	command.SetXml(sxml);

	    		    try {
	    		    	// Every field is first set to "", so the JSON keeps the same keys even
	    		    	// when the XML lacks a node. The reads below only overwrite fields whose
	    		    	// node exists.
	    		    	network.put("ifname","");

	    		    	wlan0.put("ssid","");
	    		    	wlan0.put("passwd","");

	    		    	wlan0netinfo.put("type","");
	    		    	wlan0netinfo.put("ip","");
	    		    	wlan0netinfo.put("gateway","");
	    		    	wlan0netinfo.put("subnet","");
	    		    	wlan0netinfo.put("dns","");
	    		    	wlan0netinfo.put("mac","");

	    		    	eth0netinfo.put("type","");
	    		    	eth0netinfo.put("ip","");
	    		    	eth0netinfo.put("gateway","");
	    		    	eth0netinfo.put("subnet","");
	    		    	eth0netinfo.put("dns","");
	    		    	eth0netinfo.put("mac","");

	    		    	data = command.GetNodeValue("ifname");
	    		    	if (data != null) {
	    		    		network.put("ifname",data);
	    		    	}

	    		    	data = command.GetNodeValue("wlan0/ssid");
	    		    	if (data != null) {
	    		    		wlan0.put("ssid",data);
	    		    	}

	    		    	data = command.GetNodeValue("wlan0/passwd");
	    		    	if (data != null) {
	    		    		wlan0.put("passwd",data);
	    		    	}

	    		    	data = command.GetNodeValue("wlan0/netinfo/type");
	    		    	if (data != null) {
	    		    		wlan0netinfo.put("type",data);
	    		    	}

	    		    	data = command.GetNodeValue("wlan0/netinfo/ip");
	    		    	if (data != null) {
	    		    		wlan0netinfo.put("ip",data);
	    		    	}

	    		    	data = command.GetNodeValue("wlan0/netinfo/gateway");
	    		    	if (data != null) {
	    		    		wlan0netinfo.put("gateway",data);
	    		    	}

	    		    	data = command.GetNodeValue("wlan0/netinfo/subnet");
	    		    	if (data != null) {
	    		    		wlan0netinfo.put("subnet",data);
	    		    	}

	    		    	data = command.GetNodeValue("wlan0/netinfo/dns");
	    		    	if (data != null) {
	    		    		wlan0netinfo.put("dns",data);
	    		    	}

	    		    	data = command.GetNodeValue("wlan0/netinfo/mac");
	    		    	if (data != null) {
	    		    		wlan0netinfo.put("mac",data);
	    		    	}

	    		    	data = command.GetNodeValue("eth0/netinfo/type");
	    		    	if (data != null) {
	    		    		eth0netinfo.put("type",data);
	    		    	}

	    		    	data = command.GetNodeValue("eth0/netinfo/ip");
	    		    	if (data != null) {
	    		    		eth0netinfo.put("ip",data);
	    		    	}

	    		    	data = command.GetNodeValue("eth0/netinfo/gateway");
	    		    	if (data != null) {
	    		    		eth0netinfo.put("gateway",data);
	    		    	}

	    		    	data = command.GetNodeValue("eth0/netinfo/subnet");
	    		    	if (data != null) {
	    		    		eth0netinfo.put("subnet",data);
	    		    	}

	    		    	data = command.GetNodeValue("eth0/netinfo/dns");
	    		    	if (data != null) {
	    		    		eth0netinfo.put("dns",data);
	    		    	}

	    		    	data = command.GetNodeValue("eth0/netinfo/mac");
	    		    	if (data != null) {
	    		    		eth0netinfo.put("mac",data);
	    		    	}

	    		    	// The netinfo objects are attached only after they are filled. If put
	    		    	// throws partway, the catch leaves later nesting undone.
	    		    	wlan0.put("netinfo",wlan0netinfo);

	    		    	eth0.put("netinfo",eth0netinfo);

	    		    	network.put("wlan0",wlan0);
	    		    	network.put("eth0",eth0);
	    		    } catch (JSONException e) {
	    		        e.printStackTrace();
	    		    }
            	}

                udebug.lm(33,"network : %s", network.toString());

                command.release();
            	sxml = Utils.convertJson(network);
            }
        }

        return sxml;
    }

	/**
	 * Asks Launcher for one setup value and returns the value of the reply XML. A null or empty
	 * key or reply returns null.
	 */
	@JavascriptInterface
    public String GetSetupInfo(String setupinfo) {
        String 	returnValue = null;

        if (setupinfo != null && setupinfo.length() > 0) {
            String retMsg = bridge.CommandSendTo(true,"Launcher","get_setupinfo","setupinfo",setupinfo);

            if (retMsg != null && retMsg.length() > 0) {
	            uXmlCommand command = new uXmlCommand(retMsg);

	            returnValue = command.GetValue();
	            command.release();
            }
        }

        return returnValue;
    }

    /**
     * Returns the raw reply for the whole /system tree, which may be null or "fail"; no checks are
     * applied.
     */
    @JavascriptInterface
	public String GetSystemXml() {
    	uXmlCommand	command = new uXmlCommand();
    	String 		sxml;

    	udebug.InFnc();
    	command.New("get","from",bridge.GetName(),"to","system",
  						  "path","/system");
		sxml = bridge.CommandSendTo(true,command);
    	udebug.lm("sxml = %s",sxml);
    	command.release();

    	return sxml;
    }

    /**
     * Asks Launcher for get_tvopen and returns the value of the reply XML, or null when there is
     * no reply text.
     */
    @JavascriptInterface
    public String GetTVOpen() {
    	String	sretmsg, value = null;

    	udebug.InFnc();
    	sretmsg = bridge.CommandSendTo(true,"Launcher","get_tvopen");

    	if (sretmsg != null) {
    		 if (sretmsg.length() > 0) {
    			 uXmlCommand    xmlvalue = new uXmlCommand(sretmsg);

    			 value = xmlvalue.GetValue();
    			 xmlvalue.release();
    		 }
    	}

    	udebug.lm("sxml = %s",value);

    	return value;
    }

    /**
     * Returns the video module's play_info reply verbatim, with null turned into "".
     */
    @JavascriptInterface
    public String GetVideoPlayInfo() {

    	String stxt = bridge.CommandSendTo(true,"video","play_info");

    	if (stxt == null) {
    		stxt = "";
    	}

    	return stxt;
    }

    /**
     * Sends an is_show request with request "true" and returns the reply as the page's visibility
     * answer.
     */
    @JavascriptInterface
    public String GetVisible(String target) {
        JSON jcmd = new JSON();

        jcmd.put("is_show.to",target);
        jcmd.put("is_show.request","true");

    	return JsonRun(jcmd.toString());
    }

    /**
     * The query path travels as the text of value/path instead of as an attribute. The chosen
     * attribute of the reply is passed through uDEF.Macro before it is returned. An empty or
     * "fail" reply gives "".
     */
    @JavascriptInterface
    public String GetXmlNodeAtt(String path,String att)
    {
    	uXmlCommand		command = new uXmlCommand();
    	String 			sxml = "";

    	udebug.InFnc();
    	command.New("get","from",bridge.GetName(),"to","system");
    	command.NewNodeName("","value");
    	command.NewNodeName("value","path");
    	command.SetNodeValue("value/path",path);
		sxml = bridge.CommandSendTo(true,command);
    	udebug.lm("data = %s",sxml);

		if (sxml == null) {
			sxml = "";
		} else if (sxml.length() <= 0) {
        	sxml = "";
        } else if (true == sxml.equals("fail")) {
        	sxml = "";
        } else {
           	command.SetXml(sxml);

    		sxml = command.GetAtt(att);
			sxml = uDEF.Macro(sxml);

	    	udebug.lm("xmlvalue.GetValue() = %s",sxml);
	    	command.release();
        }

    	return sxml;
    }

    /**
     * Same request as GetXmlNodeAtt, but it returns the reply's value, also passed through
     * uDEF.Macro.
     */
    @JavascriptInterface
    public String GetXmlNodeValue(String path)
    {
    	uXmlCommand		command = new uXmlCommand();
    	String 			sxml = "";

    	udebug.InFnc();
    	command.New("get","from",bridge.GetName(),"to","system");
    	command.NewNodeName("","value");
    	command.NewNodeName("value","path");
    	command.SetNodeValue("value/path",path);
		sxml = bridge.CommandSendTo(true,command);
    	udebug.lm("data = %s",sxml);

		if (sxml == null) {
			sxml = "";
		} else if (sxml.length() <= 0) {
        	sxml = "";
        } else if (true == sxml.equals("fail")) {
        	sxml = "";
        } else {
           	command.SetXml(sxml);

           	sxml = command.GetValue();
			sxml = uDEF.Macro(sxml);

    		udebug.lm("value = %s",sxml);
    		command.release();
        }

    	return sxml;
    }

    /**
     * Sends go_back to target through JsonRun and ignores the reply.
     */
    @JavascriptInterface
    public void GoBack(String target) {
        JSON jcmd = new JSON();

        jcmd.put("go_back.to",target);
    	JsonRun(jcmd.toString());
    }

	/**
	 * "bottom" and "window1" are hidden locally; every other target is sent a hide message.
	 */
	@JavascriptInterface
    public void Hide(String target) {

        if ("bottom".equals(target)) {
        	
            // JavaScript interface methods run off the UI thread, so the view change is posted to
            // MainActivity's UI thread.
            MainActivity.thiz.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uShowService.gOverlayViewBottom.setVisibility(View.GONE);
                }
            });
        } else if ("window1".equals(target)) {
            MainActivity.thiz.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.thiz.mviews.GetView("window1").GetWebView().setVisibility(View.GONE);
                }
            });
        }else {
        	
            JSON jcmd = new JSON();

            jcmd.put("hide.to",target);
            JsonRun(jcmd.toString());
        	
        }
    }

    /**
     * Sends home to target through JsonRun and ignores the reply.
     */
    @JavascriptInterface
    public void Home(String target) {
        JSON jcmd = new JSON();

        jcmd.put("home.to",target);
    	JsonRun(jcmd.toString());
    }

    /**
     * Tells Manager to turn a hotkey on or off, with disable sent as "true" or "false".
     */
    @JavascriptInterface
    public void HotkeyDisable(String hotkey_name, boolean disable) {
        JSON jcmd = new JSON();

        jcmd.put("hotkey_disable.to","Manager");
        jcmd.put("hotkey_disable.value.name",hotkey_name);
        jcmd.put("hotkey_disable.value.disable",Boolean.toString(disable));
        JsonRun(jcmd.toString());
    }

    /**
     * Expands macros in sjson with uDEF.Macro, turns each top-level key into a child node of an
     * "intent" message for Launcher, and sends it. Invalid JSON sends nothing, but the command is
     * still released.
     */
    @JavascriptInterface
    public void Intent(String sjson) {
        uXmlCommand	command = new uXmlCommand();

        sjson = uDEF.Macro(sjson);
        udebug.lm("uDEF.Macro sjson : %s",sjson);

        try {
    	    JSONObject  json = new JSONObject(sjson);

    	    command.New("intent","from",bridge.GetName(),"to","Launcher");
    	    Iterator<?>	it = json.keys();

    	    // json 을 xml 로 변환
    	    while (it.hasNext()) {
    	        String  skey = (String)it.next();
    	        // getString turns non-string values such as numbers or nested objects into their
    	        // text, so each becomes one node value.
    	        String  svalue = json.getString(skey);

    	        command.NewNodeName("",skey);
    	        command.SetNodeValue(skey,svalue);
    	    }

    	    bridge.CommandSendTo(command);
    	} catch(JSONException e) {
    	    udebug.lm(31,"Exec Error %s",e.getMessage());

    	    e.printStackTrace();
    	}

    	command.release();
    }

	/**
	 * Sends only when the root name of jobj is "intent"; any other root is dropped without a
	 * message.
	 */
	@JavascriptInterface
    public void Intent2(JSONObject jobj) {
    	uXmlCommand	command = null;
        JSON		jcmd = new JSON(jobj);
        uJavaScriptExec	jcommand = new uJavaScriptExec(bridge.GetName());

    	if ("intent".equals(jcmd.rootName())) {
    		command = jcommand.intent(bridge.GetName(),jcmd);
    	}

    	if (command != null) {
    		bridge.CommandSendTo(command);
    	}
    }

	@JavascriptInterface
    public String IPv4()
    {
        return Utils.getIPAddress(true);
    }

    /**
     * Returns 1 only when eth0 has no MAC address and wlan0 has one. For example, an empty eth0
     * and a wlan0 MAC give 1, while both empty give 0.
     */
    @JavascriptInterface
    public int IsWifi() {
        String	ifname = "eth0";
        String	smac = Utils.getMACAddress(ifname);

        if (smac != null) {
        	smac = smac.trim();
        }

        // a wired MAC address means the box is not on wifi
        if (smac != null && smac.length() > 0) {
        	return 0;
        }

        ifname = "wlan0";
        smac = Utils.getMACAddress(ifname);

        return (smac != null && smac.length() > 0) ? 1 : 0;
    }

    /**
     * Returns 1 when the system gives any non-empty reply other than "fail". The content of the
     * reply is not checked.
     */
    @JavascriptInterface
    public int IsXmlNode(String path)
    {
    	uXmlCommand		command = new uXmlCommand();
    	int				ret_value = 0;
    	String 			sxml;

    	udebug.InFnc();
    	command.New("get","from",bridge.GetName(),"to","system");
    	command.NewNodeName("","value");
    	command.NewNodeName("value","path");
    	command.SetNodeValue("value/path",path);
		sxml = bridge.CommandSendTo(true,command);
    	udebug.lm("data = %s",sxml);

		if (sxml == null) {
			ret_value = 0;
		} else if (sxml.length() <= 0) {
        	ret_value = 0;
        } else if (true == sxml.equals("fail")) {
        	ret_value = 0;
        } else {
    		ret_value = 1;
        	command.release();
        }
        
    	return ret_value;
    }


	// json command from javascript
    @JavascriptInterface
    public String JsonExec(String strJson) {
    	uXmlCommand xml = null;
        JSON jcmd = new JSON(strJson);
        uJavaScriptExec	jcommand = new uJavaScriptExec(bridge.GetName());
        String ret_value = "";

        if ("task".equals(jcmd.rootName())) {
            xml = jcommand.task(bridge.GetName(),jcmd);
        }

        if (xml == null) {
        	ret_value = "";
        } else {
       		ret_value = bridge.CommandSendTo(xml);
    	}

    	return ret_value;
    }

	/**
	 * Common path for the one-line wrappers in this class. It converts the JSON to a command with
	 * Json2Command and returns the bridge's reply, or "" when conversion gives null.
	 */
	@JavascriptInterface
    public String JsonRun(String strJson)
    {
		String			ret_value = "";
        JSON			jcmd = new JSON(strJson);
        uJavaScriptExec	jcommand = new uJavaScriptExec(bridge.GetName());
        uXmlCommand		xml;

        xml = jcommand.Json2Command(jcmd.toJSONObject());
        if (xml == null) {
        	ret_value = "";
        } else {
       		ret_value = bridge.CommandSendTo(xml);
    	}

        return ret_value;
    }

    /**
     * Lets the page build JSON step by step: pass back the previous result as sjo to add further
     * paths, or null to start a new object.
     */
    @JavascriptInterface
    public String JSONs(String sjo,String spath,String svalue)
    {
    	JSON	j;

    	if (sjo == null) {
    		j = new JSON();
    	} else {
    		j = new JSON(sjo);
    	}

    	j.put(spath,svalue);

    	return j.toString();
    }

    /**
     * Integer form of JSONs, so the value is stored as a number rather than text.
     */
    @JavascriptInterface
    public String JSONi(String sjo,String spath,int ivalue)
    {
    	JSON	j;

    	if (sjo == null) {
    		j = new JSON();
    	} else {
    		j = new JSON(sjo);
    	}

    	j.put(spath,ivalue);

    	return j.toString();
    }

    /**
     * Sends a callback message to target that carries the name of the page function.
     */
    @JavascriptInterface
    public void JavaScriptCallback(String target,String fnc) {
        JSON jcmd = new JSON();

    	jcmd.put("callback.to",target);
    	jcmd.put("callback.value",fnc);
    	JsonRun(jcmd.toString());
    }

	/**
	 * Prefers the trimmed eth0 address and otherwise returns wlan0's, untrimmed. It may return
	 * null when neither interface has one.
	 */
	@JavascriptInterface
    public String MacAddress()
    {
        String	ifname = "eth0";
        String	smac = Utils.getMACAddress(ifname);

        if (smac != null) {
        	smac = smac.trim();
        }

        // fall back to the wifi interface
        if (smac == null || smac.length() <= 0) {
	        ifname = "wlan0";
	        smac = Utils.getMACAddress(ifname);
        }

        return smac;
    }

    /**
     * Wraps both paths in Files and hands them to Utils.Move.
     */
    @JavascriptInterface
    public void Move(String fromfile,String tofile)
    {
    	File	from = new File(fromfile);
    	File	to = new File(tofile);

    	Utils.Move(from,to);
    }

    /**
     * Returns true only when ConnectivityManager reports an active network that is connected. No
     * parent view, Context, manager or active network all give false.
     */
    @JavascriptInterface
    public boolean NetworkConnected() {

		if (mParentWebView != null) {
			Context context = mParentWebView.getContext();

			if (context != null) {
	    	    ConnectivityManager connectivityManager = 
	    	                                     (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    	    if (connectivityManager != null) {
	    	        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
	    	        boolean ret = false;

	    	        if (activeNetwork != null) {
	    	        	ret = activeNetwork.isConnected();
	    	        }

		            udebug.lm(33,"Network connected = %b",ret);

		            return ret;
		        }
			}
    	}

    	return false;
    }

    /**
     * Sends open with the URL to target; the other two Open forms add an option or a position.
     */
    @JavascriptInterface
    public void Open(String target,String url) {
        JSON jcmd = new JSON();

        jcmd.put("open.to",target);
    	jcmd.put("open.value",url);
    	JsonRun(jcmd.toString());
    }

    @JavascriptInterface
    public void Open(String target,String url,String option) {
        JSON jcmd = new JSON();

        jcmd.put("open.to",target);
    	jcmd.put("open.value",url);
    	jcmd.put("open.data.option",option);
    	JsonRun(jcmd.toString());
    }

    /**
     * Adds x, y, w and h under open.data in one put, so the target can place the page in that
     * rectangle.
     */
    @JavascriptInterface
    public void OpenPos(String target,int x,int y,int w, int h, String url) {
        JSON jcmd = new JSON();

        jcmd.put("open.to",target);
        jcmd.put("open.value",url);
        jcmd.put("open.data","x",x,"y",y,"w",w,"h",h);
        JsonRun(jcmd.toString());
    }

    /**
     * Returns 1 when Utils.Ping succeeds and 0 otherwise.
     */
    @JavascriptInterface
    public int Ping(String sIP) {
    	return (Utils.Ping(sIP) != true) ? 0 : 1;
    }

    /**
     * The message always goes to video; target and the function name travel as data, so video can
     * call back into that view.
     */
    @JavascriptInterface
    public void PlayCallback(String target,String sfunction)
    {
    	JSON	jcmd = new JSON();

    	jcmd.put("play_callback.to","video");
    	jcmd.put("play_callback.data.target",target);
    	jcmd.put("play_callback.data.function",sfunction);
    	JsonRun(jcmd.toString());
    }

    /**
     * Each Play method sends one message to video through JsonRun and ignores its reply.
     */
    @JavascriptInterface
    public void PlayPause() {
        JSON jcmd = new JSON();

        jcmd.put("play_pause.to","video");
        JsonRun(jcmd.toString());
    }

    @JavascriptInterface
    public void PlayPausePlay() {
        JSON jcmd = new JSON();

        jcmd.put("play_pauseplay.to","video");
        JsonRun(jcmd.toString());
    }

    /**
     * The seek position is put as an int, not as text.
     */
    @JavascriptInterface
    public void PlaySeek(int pos) {
        JSON jcmd = new JSON();

        jcmd.put("play_seek.to","video");
        jcmd.put("play_seek.data.pos",pos);
        JsonRun(jcmd.toString());
    }

    @JavascriptInterface
    public void PlayStart() {
        JSON jcmd = new JSON();

    	jcmd.put("play_start.to","video");
    	JsonRun(jcmd.toString());
    }

    @JavascriptInterface
    public void PlayStop() {
        JSON jcmd = new JSON();

    	jcmd.put("play_stop.to","video");
    	JsonRun(jcmd.toString());
    }


    @JavascriptInterface
    public void PlayStop(String data) {
        JSON jcmd = new JSON();

        jcmd.put("play_stop.to","video");
        jcmd.put("play_stop.data.option", data);
        JsonRun(jcmd.toString());
    }

    @JavascriptInterface
    public void PlaySubtitle(String data) {
        JSON jcmd = new JSON();

    	jcmd.put("play_subtitle.to","video");
    	jcmd.put("play_subtitle.data.url", data);
    	JsonRun(jcmd.toString());
    }


    /**
     * The sync time is sent as decimal text, for example 1500 becomes "1500".
     */
    @JavascriptInterface
    public void PlaySubtitleSyncTime(long sync_time) {
        JSON jcmd = new JSON();

    	jcmd.put("play_subtitle_synctime.to","video");
    	jcmd.put("play_subtitle_synctime.data.time", Long.toString(sync_time));
    	JsonRun(jcmd.toString());
    }


    /**
     * Tells Manager to reset the RFID reader; nothing is returned.
     */
    @JavascriptInterface
    public void ResetRFIDCallback()
    {
    	udebug.lm(33,"ResetRFIDCallback");
		bridge.CommandSendTo(false,"Manager","reset_rfid");
    }

    /**
     * Asks the system to reset the node at path; the reply is only traced and never reaches the
     * page.
     */
    @JavascriptInterface
    public void ResetXmlNode(String path)
    {
    	uXmlCommand		command = new uXmlCommand();
    	String 			sxml;

    	udebug.InFnc();
    	command.New("reset","from",bridge.GetName(),"to","system");
    	command.NewNodeName("","value");
    	command.NewNodeName("value","path");
    	command.SetNodeValue("value/path",path);
		sxml = bridge.CommandSendTo(true,command);
    	udebug.lm("data = %s",sxml);
    	command.release();
    }

    /**
     * The result of renameTo is dropped, so a failed rename is not reported.
     */
    @JavascriptInterface
    public void Rename(String fromfile,String tofile)
    {
       	File		from = new File(fromfile);
       	File		to = new File(tofile);

       	from.renameTo(to);
    }

    /**
     * Sends Manager a set_action message built from JSON with a name and a cmd array. Null or
     * empty input, a null cmd or an empty name sends nothing. A missing name or a malformed entry
     * throws JSONException, which is caught, and nothing is sent.
     */
    @JavascriptInterface
    public void SetAction(String sjson) {

    	if (sjson == null) {
    	} else if (sjson.length() <= 0) {
    	} else {
			Boolean			bsync = false;
	    	uXmlCommand		command;

	    	udebug.InFnc();
	    	udebug.lm("sjson : %s",sjson);

	    	try {
	    	    JSONObject	json = new JSONObject(sjson),
	              			jcmd;

	    	    if (true == json.isNull("cmd")) {
					udebug.lm(31,"None Command %s",sjson);
	    	    } else {
		    	    String name = json.getString("name");

		    	    if (name == null || name.length() <= 0) {
				    } else {
				    	String		scmd;

				    	command = new uXmlCommand();
				    	command.New("set_action",
				    				"from",bridge.GetName(),
				    				"to","Manager");
				    	command.NewNodeName("","action");
				    	command.NewNodeName("action","name");
				    	command.SetNodeValue("action/name",json,"name");
				    	command.NewNodeName("action","cmd");
				    	{
					    	String	skey;
						    JSONArray cmds = json.getJSONArray("cmd");

						    udebug.lm("cmds = %s",cmds);

						    // isNull(0) is true for an empty array, so an empty cmd list sends the
						    // action with no child commands.
						    if (cmds != null && cmds.isNull(0) == false) {
					    		for (int idx=0;idx<cmds.length();idx++) {
					    			jcmd = cmds.getJSONObject(idx);
					    			// Each entry becomes a child named after its own cmd value and
					    			// is found again by XPath on its index. For example,
					    			// {"index":2,"cmd":"open"} becomes action/cmd/open[@index=2],
					    			// so indexes should differ between entries.
					    			scmd = Utils.StringFormat("action/cmd/*[@index=%d]",jcmd.getInt("index"));
					    			command.NewNodeName("action/cmd",jcmd.getString("cmd"),"index",Integer.toString(jcmd.getInt("index")));
					    			command.SetNodeAtt(scmd,jcmd,"to");

					    			if (true == jcmd.has("data")) {
					    				JSONObject	jdata = jcmd.getJSONObject("data");
					    				Iterator<?>	it = jdata.keys();

										while (it.hasNext()) {
											skey = (String)it.next();
											String  svalue = jdata.getString(skey);
											command.NewNodeName(scmd,skey);
											command.SetNodeValue(scmd+"/"+skey,svalue);
										}
									}
					    		}
						    }
				    	}
				    	udebug.lm("command : %s",command.GetXml());
				    	bridge.CommandSendTo(bsync,command);
				    	command.release();
				    }
	    	    }
			} catch(JSONException e) {
		    	udebug.lm(31,"Exec Error %s",e.getMessage());
	    		e.printStackTrace();
	    	}
    	}
    }

	/**
	 * Same purpose as SetAction, but it sends the JSON unchanged through JsonRun.
	 */
	@JavascriptInterface
    public void SetAction2(String sjson) {
		JsonRun(sjson);
    }

    /**
     * Sends show_text first and then show, so the number is set before the channel display
     * appears.
     */
    @JavascriptInterface
    public void SetChannelNumber(String number) {

    	bridge.CommandSendTo(false,"channel","show_text","value",number);
    	bridge.CommandSendTo(false,"channel","show");
    }

    // 0:close, 1:medium, 2:far
    @JavascriptInterface
    public void SetDefaultZoom(int density) {

    	udebug.m(33,"SetDefaultZoom...... %d",density);
    	WebSettings ws = null;

  		if (mParentWebView != null) {
        	ws = mParentWebView.getSettings();
        	if (GetDefaultZoom() == density) {
        		return;
        	}
        }

    if(ws != null) {
        switch(density) {
            case 0:
                ws.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
                break;
            case 1:
                ws.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
                break;
            case 2:
                ws.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                break;
            default:
                break;
        }
      }
      else{
    	  udebug.m(31,"Can not get websettings, parent webview is null");
      }
    }

	@JavascriptInterface
    public void SetFocusHtml() {
		mParentWebView.setFocusHtml();
    }

	/**
	 * Sends sethome with the URL to target, but only when a bridge is attached.
	 */
	@JavascriptInterface
    public void SetHome(String target,String url) {
        if (bridge != null) {
            bridge.CommandSendTo(false,target,"sethome","value",url);
        }
    }

    /**
     * Builds a Manager message whose root name is the JSON cmd. Unlike SetAction, the command list
     * here is read from "cmds". Each entry becomes a child of key with index, to and request
     * attributes and its data as child nodes. Macros are expanded first, and a missing name, code,
     * action or cmds stops the send through the JSONException catch.
     */
    @JavascriptInterface
    public void SetHotKey(String sjson)
    {
    	Boolean			bsync = false;
    	uXmlCommand		command;

    	udebug.InFnc();
    	udebug.lm("sjson : %s",sjson);

    	sjson = uDEF.Macro(sjson);
    	udebug.lm("uDEF.Macro sjson : %s",sjson);

    	try {
    	    JSONObject  json = new JSONObject(sjson);

    	    if (true == json.isNull("cmd")) {
				udebug.lm(31,"None Command %s",sjson);
    	    } else {
	    	    String name = json.getString("name");
	    	    if (name == null || name.length() <= 0) {
	    	    } else {
	    	    	String		scmd;

	    	    	command = new uXmlCommand();
	    	    	command.New(json.getString("cmd"),"from",bridge.GetName(),"to","Manager");
	    	    	command.NewNodeName("","key");
	    	    	command.SetNodeAtt("key",json,"name");
	    	    	command.SetNodeAtt("key",json,"code");		// add code for hotkey
	    	    	// getInt accepts a number or numeric text, and the value is written back as
	    	    	// decimal text.
	    	    	command.SetNodeAtt("key","action",Integer.toString(json.getInt("action")));
	    	    	{
				    	String	skey;
					    JSONArray cmds = json.getJSONArray("cmds");
					    JSONObject	jcmd;

					    udebug.lm("cmds = %s",cmds);

					    if (cmds != null && cmds.isNull(0) == false) {
				    		for (int idx=0;idx<cmds.length();idx++) {
				    			jcmd = cmds.getJSONObject(idx);
				    			scmd = Utils.StringFormat("key/*[@index=%d]",jcmd.getInt("index"));
				    			command.NewNodeName("key",jcmd.getString("cmd"),"index",Integer.toString(jcmd.getInt("index")));
				    			command.SetNodeAtt(scmd,jcmd,"to");
				    			command.SetNodeAtt(scmd,jcmd,"request");

				    			if (true == jcmd.has("data")) {
				    				JSONObject	jdata = jcmd.getJSONObject("data");
				    				Iterator<?>	it = jdata.keys();

									while (it.hasNext()) {
										skey = (String)it.next();
										String  svalue = jdata.getString(skey);
										command.NewNodeName(scmd,skey);
										command.SetNodeValue(scmd+"/"+skey,svalue);
									}
								}
				    		}
					    }
					}
	    	    	udebug.lm("command : %s",command.GetXml());
	    	    	bridge.CommandSendTo(bsync,command);
	    	    	command.release();
	    	    }
    	    }
		} catch(JSONException e) {
	    	udebug.lm(31,"Exec Error %s",e.getMessage());
    		e.printStackTrace();
    	}
    }

	/**
	 * Sends the JSON unchanged through JsonRun instead of building the key message here.
	 */
	@JavascriptInterface
    public void SetHotKey2(String sjson) {
		JsonRun(sjson);
    }

	@JavascriptInterface
    public void SetKeyCallBack(String function) {

    	if (mParentWebView != null) {
        	mParentWebView.SetCallBackKeyFunction(function);
        }
    }

    /**
     * Switches the parent view between a transparent and a white background on the UI thread. It
     * does nothing without a parent view.
     */
    @JavascriptInterface
    public void SetBackgroundTransparent(boolean transparent) {

        if (mParentWebView != null) {

            MainActivity.thiz.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(transparent)
                        mParentWebView.setBackgroundColor(Color.TRANSPARENT);
                    else
                        mParentWebView.setBackgroundColor(Color.WHITE);

                    // Invalidating the view makes it redraw with the new background at once.
                    mParentWebView.refreshDrawableState();
                    mParentWebView.postInvalidate();
                    mParentWebView.invalidate();
                }
            });

        }
    }

    public void SetBridge(uBridge mb) {
		bridge = mb;
    }

    /**
     * For wlan0 an empty SSID, or the text "false", "undefined" or "null" a page gets when it
     * converts such values to strings, is refused and returns "false". A checkbox of "true" waits
     * for network_controller and returns its reply; anything else sends without waiting and
     * returns "".
     */
    @JavascriptInterface
    public String SetNetwork(String checkbox,String ifname,String ssid,String passwd,String type,String ip,String dns,String subnet,String gateway) {
        String 		sxml = "";

        udebug.lm(33,"ifname[%s] ssid[%s] passwd[%s] type[%s] ip[%s] dns[%s] subnet[%s] gateway[%s]",
        							ifname,ssid,"****",type,ip,dns,subnet,gateway);

        // check whether if ssid is valid or not
        if (ifname != null && true == "wlan0".equals(ifname) && (ssid == null || ssid.length() <= 0 
        															||  true == "false".equals(ssid)
        															|| true == "undefined".equals(ssid)
        															|| true == "null".equals(ssid))) {
            udebug.lm(31,"Can not connect Wifi to invalid ssid [%s]",ssid);
            sxml = "false";
        } else{
        	if (checkbox != null && true == Boolean.valueOf(checkbox)) {
        		sxml = bridge.CommandSendTo(true,"network_controller","set",
    														   "ifname",ifname,
    														   "ssid",ssid,
    														   "passwd",passwd,
    														   "type",type,
    														   "ip",ip,
    														   "dns",dns,
    														   "subnet",subnet,
    														   "gateway",gateway);
            } else {
            	bridge.CommandSendTo(false,"network_controller","set",
	              									   "ifname",ifname,
		                        	    			   "ssid",ssid,
		                        	    	           "passwd",passwd,
		                        	    	           "type",type,
		                        	    	           "ip",ip,
		                        	    	           "dns",dns,
		                        	    	           "subnet",subnet,
		                        	    	           "gateway",gateway);
            }
        }

        return sxml;
    }

    /**
     * Stores the settings under /system/storage and then tells network_controller to apply them.
     * Each of the wlan0 and eth0 branches blanks the other interface's fields, so only the chosen
     * interface keeps values. An invalid SSID or an unknown ifname is only traced.
     */
    @JavascriptInterface
    public void SetNetwork(String ifname,String ssid,String passwd,String type,String ip,String dns,String subnet,String gateway) {
    	uXmlCommand	xmlcommand;

        udebug.lm(33,"ifname[%s] ssid[%s] passwd[%s] type[%s] ip[%s] dns[%s] subnet[%s] gateway[%s]",
        							ifname,ssid,"****",type,ip,dns,subnet,gateway);

        // check whether if ssid is valid or not
        if (ifname != null && true == "wlan0".equals(ifname) && (ssid == null || ssid.length() <= 0 
        															||  true == "false".equals(ssid)
        															|| true == "undefined".equals(ssid)
        															|| true == "null".equals(ssid))) {
            udebug.lm(31,"Can not connect Wifi to invalid ssid [%s]",ssid);
        } else if (true == "wlan0".equals(ifname)) {
		    xmlcommand = new uXmlCommand();

		    xmlcommand.New("set","from",bridge.GetName(),"to","system",
		    					 "path","/system/storage");
		    xmlcommand.NewNodeName("","network");
		    xmlcommand.NewNodeName("network","ifname");
		    xmlcommand.NewNodeName("network","wlan0");
		    xmlcommand.NewNodeName("network/wlan0","ssid");
		    xmlcommand.NewNodeName("network/wlan0","passwd");
		    xmlcommand.NewNodeName("network/wlan0","netinfo");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","type");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","ip");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","gateway");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","subnet");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","dns");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","mac");

		    xmlcommand.NewNodeName("network","eth0");
		    xmlcommand.NewNodeName("network/eth0/netinfo","type");
		    xmlcommand.NewNodeName("network/eth0/netinfo","ip");
		    xmlcommand.NewNodeName("network/eth0/netinfo","gateway");
		    xmlcommand.NewNodeName("network/eth0/netinfo","subnet");
		    xmlcommand.NewNodeName("network/eth0/netinfo","dns");
		    xmlcommand.NewNodeName("network/eth0/netinfo","mac");

		    xmlcommand.SetNodeValue("network/ifname",ifname);
		    xmlcommand.SetNodeValue("network/wlan0/ssid",ssid);
		    xmlcommand.SetNodeValue("network/wlan0/passwd",passwd);
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/type",type);
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/ip",ip);
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/gateway",gateway);
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/subnet",subnet);
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/dns",dns);

		    xmlcommand.SetNodeValue("network/eth0/netinfo/type","");
		    xmlcommand.SetNodeValue("network/eth0/netinfo/ip","");
		    xmlcommand.SetNodeValue("network/eth0/netinfo/gateway","");
		    xmlcommand.SetNodeValue("network/eth0/netinfo/subnet","");
		    xmlcommand.SetNodeValue("network/eth0/netinfo/dns","");
		    xmlcommand.SetNodeValue("network/eth0/netinfo/mac","");
		    udebug.lm(33,"setCmd [%s]",xmlcommand.GetXml());

		    // true is passed here and false below, so the stored copy is sent before
		    // network_controller gets the live settings.
		    bridge.CommandSendTo(true, xmlcommand);

		    bridge.CommandSendTo(false,"network_controller","set",
	        	    									   "ifname",ifname,
	        	    									   "ssid",ssid,
	        	    									   "passwd",passwd,
	        	    									   "type",type,
	        	    									   "ip",ip,
	        	    									   "dns",dns,
	        	    									   "subnet",subnet,
	        	    									   "gateway",gateway);
	        xmlcommand.release();
        } else if (true == "eth0".equals(ifname)) {
		    xmlcommand = new uXmlCommand();

		    xmlcommand.New("set","from",bridge.GetName(),"to","system",
		    					 "path","/system/storage");
		    xmlcommand.NewNodeName("","network");
		    xmlcommand.NewNodeName("network","ifname");
		    xmlcommand.NewNodeName("network","eth0");

		    xmlcommand.NewNodeName("network/eth0/netinfo","type");
		    xmlcommand.NewNodeName("network/eth0/netinfo","ip");
		    xmlcommand.NewNodeName("network/eth0/netinfo","gateway");
		    xmlcommand.NewNodeName("network/eth0/netinfo","subnet");
		    xmlcommand.NewNodeName("network/eth0/netinfo","dns");
		    xmlcommand.NewNodeName("network/eth0/netinfo","mac");

		    xmlcommand.NewNodeName("network","wlan0");
		    xmlcommand.NewNodeName("network/wlan0","ssid");
		    xmlcommand.NewNodeName("network/wlan0","passwd");
		    xmlcommand.NewNodeName("network/wlan0","netinfo");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","type");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","ip");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","gateway");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","subnet");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","dns");
		    xmlcommand.NewNodeName("network/wlan0/netinfo","mac");

		    xmlcommand.SetNodeValue("network/ifname",ifname);
		    xmlcommand.SetNodeValue("network/eth0/netinfo/type",type);
		    xmlcommand.SetNodeValue("network/eth0/netinfo/ip",ip);
		    xmlcommand.SetNodeValue("network/eth0/netinfo/gateway",gateway);
		    xmlcommand.SetNodeValue("network/eth0/netinfo/subnet",subnet);
		    xmlcommand.SetNodeValue("network/eth0/netinfo/dns",dns);

		    xmlcommand.SetNodeValue("network/wlan0/ssid","");
		    xmlcommand.SetNodeValue("network/wlan0/passwd","");
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/type","");
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/ip","");
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/gateway","");
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/subnet","");
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/dns","");
		    xmlcommand.SetNodeValue("network/wlan0/netinfo/mac","");
		    udebug.lm(33,"setCmd [%s]",xmlcommand.GetXml());

		    bridge.CommandSendTo(true, xmlcommand);

		    bridge.CommandSendTo(false,"network_controller","set",
		    										   "ifname",ifname,
													   "ssid",ssid,
													   "passwd",passwd,
													   "type",type,
													   "ip",ip,
													   "dns",dns,
													   "subnet",subnet,
													   "gateway",gateway);
		    xmlcommand.release();
        } else {
        	udebug.lm(31,"unknown device name : %s", ifname);
        }
    }

    /**
     * Sends network_controller a set that carries only ifname. A checkbox of "true" waits and
     * returns the reply; otherwise it returns "".
     */
    @JavascriptInterface
    public String SetNetworkDisable(String checkbox,String ifname) {
    	String 		sxml = "";

        udebug.lm(33,"ifname[%s]",ifname);

    	if (checkbox != null && true == Boolean.valueOf(checkbox)) {
    		sxml = bridge.CommandSendTo(true,"network_controller","set","ifname",ifname);
        } else {
        	bridge.CommandSendTo(false,"network_controller","set","ifname",ifname);
        }

        return sxml;
    }

    /**
     * Asks Manager to reset the named action. It returns true only when the reply is "true" in any
     * letter case; a null or empty name, a null reply or any other text give false.
     */
    @JavascriptInterface
    public Boolean ResetAction(String name)
    {
    	Boolean	ret_value = false;

    	if (name == null || name.length() <= 0) {
    	} else {
	    	uXmlCommand		command;

	    	udebug.InFnc();
	    	udebug.lm("name : %s",name);

	    	command = new uXmlCommand();
	    	command.New("reset_action","from",bridge.GetName(),"to","Manager");
	    	command.NewNodeName("","name");
	    	command.SetNodeValue("name",name);

	    	udebug.lm("command : %s",command.GetXml());

	    	String ret_str = bridge.CommandSendTo(true,command);
	    	command.release();
	    	
	    	if (ret_str != null)
	    		ret_value = Boolean.valueOf(ret_str);
		}

    	return ret_value;
    }

    /**
     * The arguments are renamed on the way: fncname goes as target, port as devName, baudrate as
     * baudRate and cyclecount as callback.
     */
    @JavascriptInterface
    public void SetRFIDCallback(String fncname,String port,String baudrate,String cyclecount)		
    {
    	udebug.lm(33,"SetRFIDCallback target[%s] devName[%s] baudRate[%s] callback[%s]",fncname,port,baudrate,cyclecount);

    	bridge.CommandSendTo(false,"Manager","read_rfid",
    											 "target",fncname,
    											 "devName",port,
    											 "baudRate",baudrate,
    											 "callback",cyclecount);
	}

	/**
	 * Sends a setup value to Launcher without waiting. An empty key or a missing bridge sends
	 * nothing.
	 */
	@JavascriptInterface
    public void SetSetupInfo(String setupinfo,String setupvalue) {
		if (setupinfo != null && setupinfo.length() > 0) {
			if (bridge == null) {
				udebug.error("bridge is null");
	    	} else {
	    		bridge.CommandSendTo(false,"Launcher","set_setupinfo",
	    														 "setupinfo",setupinfo,
	    														 "setupvalue",setupvalue);
	    	}
    	}
    }

    /**
     * Hands the zone ID straight to AlarmManager.setTimeZone, which needs the SET_TIME_ZONE
     * permission and rejects unknown IDs by throwing.
     */
    @JavascriptInterface
    public void SetTimeZone(String timezone) {

        udebug.lm("timezone = %s",timezone);

        if (mParentWebView != null) {
        	AlarmManager alarm = (AlarmManager)mParentWebView.getContext().getSystemService(Context.ALARM_SERVICE);
        	alarm.setTimeZone(timezone);
        }
    }

    @JavascriptInterface
    public void SetTouchCallBack(String function) {

    	if (mParentWebView != null) {
    		mParentWebView.SetCallBackTouchFunction(function);
    	}
    }

	@JavascriptInterface
    public void SetVisibleSoftInput(boolean bvisible) {
		mParentWebView.SetVisibleSoftInput(bvisible);
    }

    /**
     * Returns 0 only for a null or "fail" reply, so an empty reply counts as success, unlike the
     * getters above. This form sends an empty value/node.
     */
    @JavascriptInterface
    public int SetXmlNode(String path)
    {
    	uXmlCommand		command = new uXmlCommand();
    	String 			sxml;

    	udebug.InFnc();
    	command.New("set","from",bridge.GetName(),"to","system");
    	command.NewNodeName("","value");
    	command.NewNodeName("value","path");
    	command.NewNodeName("value","node");
    	command.SetNodeValue("value/path",path);
		sxml = bridge.CommandSendTo(true,command);
		command.release();

		if (sxml == null) return 0;
		if (sxml != null && sxml.equals("fail") == true)	return 0;

		return 1;
    }

    /**
     * Puts an empty element named node inside value/node.
     */
    @JavascriptInterface
    public int SetXmlNode(String path,String node)
    {
    	uXmlCommand		command = new uXmlCommand();
    	String 			sxml;

    	udebug.InFnc();
    	command.New("set","from",bridge.GetName(),"to","system");
    	command.NewNodeName("","value");
    	command.NewNodeName("value","path");
    	command.NewNodeName("value","node");
    	command.SetNodeValue("value/path",path);
    	command.NewNodeName("value/node",node);
		sxml = bridge.CommandSendTo(true,command);
		command.release();

		if (sxml == null) return 0;
		if (sxml != null && sxml.equals("fail") == true)	return 0;

		return 1;
    }

    /**
     * Puts element node, with attribute att set to value, inside value/node.
     */
    @JavascriptInterface
    public int SetXmlNodeAtt(String path,String node,String att,String value)
    {
    	uXmlCommand		command = new uXmlCommand();
    	String 			sxml;

    	udebug.InFnc();
    	command.New("set","from",bridge.GetName(),"to","system");
    	command.NewNodeName("","value");
    	command.NewNodeName("value","path");
    	command.NewNodeName("value","node");
    	command.SetNodeValue("value/path",path);
    	command.NewNodeName("value/node",node,att,value);
		sxml = bridge.CommandSendTo(true,command);
		command.release();

		if (sxml == null) return 0;
		if (sxml != null && sxml.equals("fail") == true)	return 0;

		return 1;
    }

    /**
     * Sends value as the text of value/node itself, with no child element.
     */
    @JavascriptInterface
    public int SetXmlNodeValue(String path,String value)
    {
    	uXmlCommand		command = new uXmlCommand();
    	String 			sxml;

    	udebug.InFnc();
    	command.New("set","from",bridge.GetName(),"to","system");
    	command.NewNodeName("","value");
    	command.NewNodeName("value","path");
    	command.NewNodeName("value","node");
    	command.SetNodeValue("value/path",path);
    	command.SetNodeValue("value/node",value);
		sxml = bridge.CommandSendTo(true,command);
		command.release();

		if (sxml == null) return 0;
		if (sxml != null && sxml.equals("fail") == true)	return 0;

		return 1;
    }

    @JavascriptInterface
    public int SetXmlNodeValue(String path,String name,String value)
    {
    	uXmlCommand		command = new uXmlCommand();
    	String 			sxml;

    	udebug.InFnc();
    	command.New("set","from",bridge.GetName(),"to","system");
    	command.NewNodeName("","value");
    	command.NewNodeName("value","path");
    	command.NewNodeName("value","node");
    	command.SetNodeValue("value/path",path);
    	command.NewNodeName("value/node",name);
    	command.SetNodeValue(String.format("value/node/%s",name),value);
		sxml = bridge.CommandSendTo(true,command);
		command.release();

		if (sxml == null) return 0;
		if (sxml != null && sxml.equals("fail") == true)	return 0;

		return 1;
    }

    /**
     * Mirror of Hide: "bottom" and "window1" are made visible on the UI thread, and other targets
     * get a show message.
     */
    @JavascriptInterface
    public void Show(String target)
    {
        if ("bottom".equals(target)) {
            MainActivity.thiz.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uShowService.gOverlayViewBottom.setVisibility(View.VISIBLE);
                }
            });
        } else if ("window1".equals(target)) {
            MainActivity.thiz.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	MainActivity.thiz.mviews.GetView("window1").GetWebView().setVisibility(View.VISIBLE);
                }
            });
        } else {

            JSON jcmd = new JSON();

            jcmd.put("show.to",target);
            JsonRun(jcmd.toString());

        }
    }

	/**
	 * Returns Launcher's source_reversion reply, or "" when there is none.
	 */
	@JavascriptInterface
    public String SourceReversion() {

    	String stxt = bridge.CommandSendTo(true,"Launcher","source_reversion");

    	if (stxt == null) {
    		stxt = "";
    	} else {
    		udebug.lm("data = %s",stxt);
    	}

    	return stxt;
    }

    /**
     * Writes text to a file. A null or empty filename does nothing. The cases are: text present
     * writes and overwrites the file; empty text with an existing file deletes it; empty text with
     * no file creates an empty file.
     */
    @JavascriptInterface
    public void String2File(String stxt,String sfilename)
    {
    	FileOutputStream	fos = null;
    	File				file;

    	if (sfilename == null) return;
    	if (sfilename.length() <= 0) return;

    	udebug.lm("sfilename = %s",sfilename);

    	file = new File(sfilename);

    	// empty text removes an existing file, otherwise the text is written out
    	if ((stxt != null && stxt.length() > 0) || true != file.exists()) {
    		try {
    			fos = new FileOutputStream(file);
            	// FileOutputStream truncates first, so shorter text leaves no old bytes. getBytes
            	// uses the platform's default charset.
            	fos.write(stxt.getBytes());
			} catch (FileNotFoundException e) {
				udebug.lm(31,"Error %s",e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				udebug.lm(31,"Error %s",e.getMessage());
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						udebug.lm(31,"Error %s",e.getMessage());
						e.printStackTrace();
					}
				}
			}
    	} else {
    		file.delete();
    	}
    }

    /**
     * Fills the "task" template with the begin, end and cycle times and sends it through JsonExec.
     * When checkurl is given, each cycle compares what http fetches from checkurl with the type
     * and value pair, using check type "ne", and its nested command opens openurl in to. It
     * returns JsonExec's reply.
     */
    @JavascriptInterface
    public String Task2(
    		String	name,
    		String	to,
    		String	begin,
    		String	end,
    		String	cycle,
    		String	checkurl,
    		String	type,
    		String	value,
    		String	openurl
    	) {
    	String	stxt = (new uJsonTemplet()).GetTemplet("task");
    	JSON	jcmd = new JSON(stxt);

    	jcmd.put("task",
	    	"name",name,
			"from",bridge.GetName(),
			"to","Manager",
			"result","false");
    	jcmd.put("task.event.begin.time",begin);
    	jcmd.put("task.event.end.time",end);
    	jcmd.put("task.event.cycle.time",cycle);

    	// Without a checkurl the task carries only its times, with no cycle command.
    	if (checkurl != null && checkurl.length() > 0) {
    		jcmd.put("task.event.cycle.cmd[0].if",
  					"index","0",
 					"from",bridge.GetName(),
 					"to","Manager",
 					"request","false");
    		jcmd.put("task.event.cycle.cmd[0].if.check.type","ne");
    		jcmd.put("task.event.cycle.cmd[0].if.check.value1",
    					"type","http",
    					"value",checkurl);
    		jcmd.put("task.event.cycle.cmd[0].if.check.value2",
    					"type",type,
    					"value",value);
    		jcmd.put("task.event.cycle.cmd[0].if.check.cmd[0].open",
    					"index","0",
    					"from",bridge.GetName(),
    					"to",to,
    					"request","false");
    		jcmd.put("task.event.cycle.cmd[0].if.check.cmd[0].open.value",openurl);
    	}

    	udebug.lm("sjson = %s",jcmd.toString());

    	return JsonExec(jcmd.toString());
    }

	/**
	 * Asks Launcher to show a toast; duration is passed through as text under data.time.
	 */
	@JavascriptInterface
    public void ToastMessage(String msg,String duration) {
        JSON jcmd = new JSON();

        jcmd.put("toast.to","Launcher");
        jcmd.put("toast.value",msg);
        jcmd.put("toast.data.time",duration);
        JsonRun(jcmd.toString());
    }

	/**
	 * Hands the flag to the parent view, where GetKeyCallbackDone can read it back. It does
	 * nothing without a parent view.
	 */
	@JavascriptInterface
    public void SetKeyCallbackDone(boolean done) {

        if (mParentWebView != null) {
            mParentWebView.SetKeyCallbackDone(done);
        }
    }

	/**
	 * Returns the flag stored in the parent view, or false when there is none.
	 */
	@JavascriptInterface
    public boolean GetKeyCallbackDone() {
        boolean isdone = false;

        if (mParentWebView != null) {
            isdone = mParentWebView.GetKeyCallbackDone();
        }

		return isdone;
    }

    /**
     * Asks Manager to unzip localname into target, but only when both names are non-empty and the
     * file exists. Only an execstart of exactly "true" makes the send wait; a missing value counts
     * as "false". It always returns "", whatever the reply.
     */
    @JavascriptInterface
    public String Unzip(String localname,String target,String execstart,String option)
    {
    	String			sretmsg = "";

    	if (execstart == null || execstart.length() <= 0)		execstart = "false";

		if (localname != null && localname.length() > 0) {
			if (target != null && target.length() > 0) {
				Boolean	bexecstart = false;

				if (true == execstart.equals("true")) {
					bexecstart = true;
				}

				if (Utils.FileExist(localname) == true) {
					bridge.CommandSendTo(bexecstart,"Manager","unzip", "local",localname, "target",target, "option",option);
				}
			}
		}
		return	sretmsg;
    }
}
