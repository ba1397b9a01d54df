/*
 * Converts JSON command descriptions into uXmlCommand XML commands and can pass them to a uBridge
 * for delivery. Json2Command chooses a handler by the root name of the JSON. Most handlers only
 * confirm that name and delegate to json2cmd, which turns att entries into attributes and data and
 * value entries into child nodes. hotkey, hotkey_table, if, set_action and task build their own
 * layouts instead. Nested command lists inside those layouts are converted by calling Json2Command
 * again through Json2CommandElement, so commands can nest to any depth. The module name given to
 * the constructor is passed as from to every handler that Json2Command dispatches, and SendCommand
 * runs the whole path in one call.
 */
package com.android.metro.tools;

import com.android.metro.bridge.JSON;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

  
/**
 * The only state is the module name and the logger, so one instance can convert many commands in
 * turn. The static SendCommand creates a fresh instance for each call.
 */
public class uJavaScriptExec {
	/**
	 * Logger for every trace and error message in this class, including the XML dumps written
	 * after each nested append.
	 */
	private uDebug udebug = new uDebug(32,"[Exec]");
	
	/**
	 * Module name set by the constructor. Json2Command passes it as the from argument to whichever
	 * handler it picks, so one instance stamps the same sender on every command it builds.
	 */
	private String name;
	public uJavaScriptExec(String moduleName){
		name = moduleName;
		
	}
	
	/**
	 * Expands macros in the text with uDEF.Macro, then parses the result. Returns null when
	 * parsing throws or when the top-level cmd or to key is missing or holds JSON null, so the
	 * caller gets either a usable object or null and never an exception. For example,
	 * {"cmd":"toast"} with no to key is logged and yields null.
	 */
	public JSONObject String2Json(String sjson) {
		JSONObject jcmd = null;
		String strjson = uDEF.Macro(sjson);
		udebug.lm("DEF.Macro sjson : %s", strjson);
		try {
			jcmd = new JSONObject(strjson);
			if (true == jcmd.isNull("cmd")) {
				udebug.lm(31,"None Command %s", strjson);
				jcmd = null;
			} else		
			if (true == jcmd.isNull("to")) {
				udebug.lm(31,"None Command %s", strjson);
				jcmd = null;
			}
		} catch (JSONException e) {
			udebug.lm(31,"Exec Error %s", e.getMessage());
			e.printStackTrace();
			jcmd = null;
		}
		return jcmd;
	}

	/**
	 * Picks a handler by comparing JSON.rootName() against each listed command name in turn. A
	 * name not in the chain falls through to the generic json2cmd, so hotkey_disable, for example,
	 * is converted there rather than by its own method. A null input, a handler that rejects the
	 * input, or the _null name all end with a logged error and a null return. Json2CommandElement
	 * and SendCommand treat that null as failure.
	 */
	public uXmlCommand Json2Command(JSONObject json)  {
		JSON jcmd;
		String scmd;
		uXmlCommand cmd;
		
		if (null==json) return null;
		cmd = null;
		jcmd = new JSON(json);
		scmd = jcmd.rootName();
		udebug.cmd("jcmd = %s",jcmd.toString());		
		// The empty branch leaves cmd null, so a _null root reaches the error log and the null
		// return below.
		if ("_null".equals(scmd)) {
   		} else
   	    if ("action".equals(scmd)) {
   	    	cmd = action(name,jcmd);
   	    } else
   	    if ("atsc".equals(scmd)) {
   	    	cmd = atsc(name,jcmd);
   	    } else
	    if ("callback".equals(scmd)) {
	    	cmd = callback(name,jcmd);
		} else
	    if ("download".equals(scmd)) {
	    	// Because jcmd is declared as a JSON, this call resolves to the JSON overload of
	    	// download. Nested event commands are therefore converted generically and are not
	    	// expanded the way the JSONObject overload expands them.
	    	cmd = download(name,jcmd);
		} else
		if ("file_copy".equals(scmd)) {
			cmd = file_copy(name,jcmd);
		} else
	    if ("file_remove".equals(scmd)) {
	    	cmd = file_remove(name,jcmd);
	    } else
	    if ("firmwareupdate".equals(scmd)) {
	    	cmd = firmwareupdate(name,jcmd);
	    } else 	    	    	    
	    if ("forced_rotation".equals(scmd)) {
	    	cmd = forced_rotation(name,jcmd);
	     } else
	   	 if ("full_reversion".equals(scmd)) {
	   	    	cmd = full_reversion(name,jcmd);
	   	 } else
		 if ("get2".equals(scmd)) {
			cmd = get2(name,jcmd);
		 } else		     	    	 
		 if ("get_forced_rotation".equals(scmd)) {
			cmd = get_forced_rotation(name,jcmd);
		 } else		     	    	 
		 if ("get_hdmi_resolution".equals(scmd)) {
			cmd = get_hdmi_resolution(name,jcmd);
		 } else		     	    	 
		 if ("get_setupinfo".equals(scmd)) {
			cmd = get_setupinfo(name,jcmd);
		 } else		     	    	 
		 if ("get_pkg_list".equals(scmd)) {
			cmd = get_pkg_list(name,jcmd);
		 } else		     	    	 
		 if ("get_pkg_version".equals(scmd)) {
			cmd = get_pkg_version(name,jcmd);
		 } else		     	    	 
		 if ("get_unknown_sources".equals(scmd)) {
			cmd = get_unknown_sources(name,jcmd);
		 } else
	    if ("get_url".equals(scmd)) {
	        cmd = get_url(name,jcmd);
        } else
	    if ("go_back".equals(scmd)) {
	    	cmd = go_back(name,jcmd);
	    } else
		if ("hdmi_resolution".equals(scmd)) {
			cmd = hdmi_resolution(name,jcmd);
		} else
	    if ("hide".equals(scmd)) {
	    	cmd = hide(name,jcmd);
	    } else
		if ("home".equals(scmd)) {
			cmd = home(name,jcmd);
		} else		
	    if ("hotkey".equals(scmd)) {
	    	cmd = hotkey(name,jcmd);
		} else
	    if ("hotkey_table".equals(scmd)) {
	    	cmd = hotkey_table(name,jcmd);
	    } else		 
		 if ("install".equals(scmd)) {
			cmd = install(name,jcmd);
	    } else		
	    if ("intent".equals(scmd)) {
	    	cmd = intent(name,jcmd);
	    } else		    	    	 	    	    
		if ("is_show".equals(scmd)) {
			cmd = is_show(name,jcmd);
		} else
		if ("if".equals(scmd)) {
			// The handler for if is called iF because if is a Java keyword.
			cmd = iF(name,jcmd);
		} else		
	    if ("key".equals(scmd)) {
	    	cmd = key(name,jcmd);
	    } else		
		if ("open".equals(scmd)) {
			cmd = open(name,jcmd);
		} else
	    if ("open_done".equals(scmd)) {
	    	cmd = open_done(name,jcmd);
	    } else
	    if ("play".equals(scmd)) {
	    	cmd = play(name,jcmd);
	    } else
		if ("play_callback".equals(scmd)) {
			cmd = play_callback(name,jcmd);
		} else
	    if ("play_info".equals(scmd)) {
	    	cmd = play_info(name,jcmd);
	    } else
		if ("play_pause".equals(scmd)) {
			cmd = play_pause(name,jcmd);
		} else
	    if ("play_pauseplay".equals(scmd)) {
	    	cmd = play_pauseplay(name,jcmd);
	    } else
		if ("play_seek".equals(scmd)) {
			cmd = play_seek(name,jcmd);
		} else		     	 	  
		if ("play_start".equals(scmd)) {
			cmd = play_start(name,jcmd);
		} else		     	 	    
	    if ("play_stop".equals(scmd)) {
	    	cmd = play_stop(name,jcmd);
	    } else		
		if ("play_subtitle".equals(scmd)) {
			cmd = play_subtitle(name,jcmd);
		} else		     	 	    	    
	    if ("play_subtitle_synctime".equals(scmd)) {
	    	cmd = play_subtitle_synctime(name,jcmd);
	    } else
		if ("reboot".equals(scmd)) {
			cmd = reboot(name,jcmd);
		} else		     	 	  
		if ("restart".equals(scmd)) {
			cmd = restart(name,jcmd);
		} else		     	 	    
	    if ("scan_channel".equals(scmd)) {
	    	cmd = scan_channel(name,jcmd);
	    } else
	    if ("set".equals(scmd)) {
	    	cmd = set(name,jcmd);
	    } else
	    if ("set_action".equals(scmd)) {
	    	cmd = set_action(name,jcmd);
	    } else
	    if ("set_setupinfo".equals(scmd)) {
	    	cmd = set_setupinfo(name,jcmd);
	    } else

	    if ("sethome".equals(scmd)) {
	    	cmd = sethome(name,jcmd);
	    } else
	    if ("setxmlatt".equals(scmd)) {
	    	cmd = setxmlatt(name,jcmd);
	    } else
		if ("setxmlnode".equals(scmd)) {
			cmd = setxmlnode(name,jcmd);
		} else	    			 	    		 	    
	    if ("show".equals(scmd)) {
	    	cmd = show(name,jcmd);
	    } else		
	    if ("sleep".equals(scmd)) {
	    	cmd = sleep(name,jcmd);
		} else
	    if ("source_reversion".equals(scmd)) {
	    	cmd = source_reversion(name,jcmd);
	    } else
	    if ("task".equals(scmd)) {
	    	cmd = task(name,jcmd);
	    } else
	    if ("toast".equals(scmd)) {
	    	cmd = toast(name,jcmd);
	    } else		 
	    if ("touch".equals(scmd)) {
	    	cmd = touch(name,jcmd);
	    } else		 
	    if ("uninstall".equals(scmd)) {
	    	cmd = uninstall(name,jcmd);
	    } else		     	    	 
	    if ("unknown_sources".equals(scmd)) {
	    	cmd = unknown_sources(name,jcmd);
	    } else		     	    	 
		if ("unzip".equals(scmd)) {
			cmd = unzip(name,jcmd);
		} else {
			// unknown commands go through the generic conversion
			cmd = json2cmd(name,jcmd);
		}
					
		// A null result is only logged, not raised, so each caller decides how to treat the
		// missing command.
		if (null==cmd) {
			udebug.lm(31,"Error return null");
			return cmd;
		} else {
			udebug.cmd("cmd = %s",cmd.GetXml());
		}
		return cmd;
	}


	/**
	 * Converts one nested command and returns its root element so it can be grafted into a parent
	 * command. A null input or a failed conversion gives null. This is where the recursion
	 * happens: Json2Command may call hotkey, iF, set_action or task, and these call back here for
	 * their child commands.
	 */
	private Element Json2CommandElement(JSONObject json)  {
		if (null==json) return null;
		uXmlCommand cmd = Json2Command(json);
		if (null==cmd) return null;
		return cmd.root();
	}
	
	/**
	 * Builds an XML string with the generic converter. The from value is read from the input's own
	 * <root>.from entry instead of the module name. A null input returns an empty string.
	 */
	private String Json2xmlString(JSONObject json)  {
		String sxml = "";
		if (null==json) return sxml;
		JSON jcmd = new JSON(json);
		// For a root named open, the from value is read from the path open.from.
		uXmlCommand cmd = json2cmd(jcmd.getString("%s.from",jcmd.rootName()),jcmd);
		sxml = cmd.GetXml();
		return sxml;
	}
	
	/**
	 * Like most handlers below, returns null when the root name is not its own and otherwise
	 * delegates to json2cmd. Calling it directly with another command's JSON therefore gives null.
	 */
	public uXmlCommand action(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"action".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}
	
	/**
	 * Builds a download command from a flat JSONObject. The cmd key must equal download and the
	 * name key must be non-empty. A missing cmd or name makes getString throw, which the catch
	 * turns into null. The same happens when an element of an event array is not an object. The
	 * remote and local values become node text.
	 */
	public uXmlCommand download(String from,JSONObject json)  {
		uXmlCommand cmd;
		String sname,scmd; 
		try {
			if (null==json) return null;
			Element el,el_cmd;
			scmd = json.getString("cmd");
			sname = json.getString("name");
			if ((null==scmd)||(scmd.length()<=0)) return null;
			if ((null==sname)||(sname.length()<=0)) return null;
			if (!scmd.equals("download")) return null;
			JSONArray begin = null;
			JSONArray end = null;
			JSONObject jcmd;
		    cmd = new uXmlCommand();
		    // The root is named after the cmd value, which the checks above have fixed to
		    // download.
		    cmd.New(json.getString("cmd"),"from",name,"to","Manager");
		    cmd.SetAtt(json,"to","Manager");
		    cmd.SetAtt(json,"name");
		    cmd.SetAtt(json,"version","0.0.1");
		    cmd.SetAtt(json,"request","false");
		    cmd.NewNodeName("","remote");
		    cmd.NewNodeName("","local");
		    cmd.NewNodeName("","event");
		    cmd.SetNodeValue("remote",json,"remote");
		    cmd.SetNodeValue("local",json,"local");
			// Either array may be absent. A missing or empty array adds no begin or end child, but
			// the event node itself is always created above.
			if (true == json.has("event")) {
				if (true == json.getJSONObject("event").has("begin")) {
					begin = json.getJSONObject("event").getJSONArray("begin");
				}
				if (true == json.getJSONObject("event").has("end"))  {
					end = json.getJSONObject("event").getJSONArray("end");
				}
			}
			if (null!=begin) {
				if (begin.length()>0) {
				    cmd.NewNodeName("event","begin");
					el = cmd.GetElement("event/begin");
				    for (int i=0;i<begin.length();i++) {
			    		jcmd = begin.getJSONObject(i);
			    		if (null==jcmd) continue;
			    		// Each event entry is a complete command object. It is converted through
			    		// Json2Command, so the entry's own root name picks its handler.
			    		el_cmd = this.Json2CommandElement(jcmd);
			    		cmd.XmlDom().AppendChild(el,el_cmd);	
			    	}
				}
			}
			if (null!=end) {
				if (end.length()>0) {
				    cmd.NewNodeName("event","end");
					el = cmd.GetElement("event/end");
					udebug.lm("end.length = %d",end.length());
				    for (int i=0;i<end.length();i++) {
			    		jcmd = end.getJSONObject(i);
			    		if (null==jcmd) continue;
			    		el_cmd = this.Json2CommandElement(jcmd);
			    		cmd.XmlDom().AppendChild(el,el_cmd);	
			    	}
				}
			}
		} catch (JSONException e) {
			udebug.lm(31,"Exec Error %s", e.getMessage());
			e.printStackTrace();
			return null;
		}

		return cmd;		
	}

	/**
	 * This is the overload Json2Command reaches. It checks only the root name and leaves the rest
	 * to json2cmd.
	 */
	public uXmlCommand download(String from,JSON jcmd)  {
		if (null==jcmd) return null;
		if (!"download".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd);
	}
	
	public uXmlCommand atsc(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"atsc".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand callback(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"callback".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand file_copy(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"file_copy".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand file_remove(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"file_remove".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand firmwareupdate(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"firmwareupdate".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand forced_rotation(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"forced_rotation".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	/**
	 * Writes "true" into full_reversion.request on the JSON passed in before converting, so the
	 * request entry that json2cmd reads is true. This changes the caller's JSON object.
	 */
	public uXmlCommand full_reversion(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"full_reversion".equals(jcmd.rootName())) return null;
		jcmd.put(Utils.StringFormat("%s.request",jcmd.rootName()),"true");
		return json2cmd(from,jcmd); 
   	}
	
	/**
	 * Builds the key with Utils.StringFormat, giving get2.request for this root, and sets it to
	 * true in the input before the generic conversion.
	 */
	public uXmlCommand get2(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"get2".equals(jcmd.rootName())) return null;	
		jcmd.put(Utils.StringFormat("%s.request",jcmd.rootName()),"true");
		return json2cmd(from,jcmd); 
	}

	/**
	 * As in get2, marks the input as a request before conversion. The get_ handlers that follow
	 * use the same pattern with their own root names.
	 */
	public uXmlCommand get_forced_rotation(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"get_forced_rotation".equals(jcmd.rootName())) return null;	
		jcmd.put(Utils.StringFormat("%s.request",jcmd.rootName()),"true");
		return json2cmd(from,jcmd);  
	}

	public uXmlCommand get_hdmi_resolution(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"get_hdmi_resolution".equals(jcmd.rootName())) return null;	
		jcmd.put(Utils.StringFormat("%s.request",jcmd.rootName()),"true");
		return json2cmd(from,jcmd);  
	}
	
	public uXmlCommand get_setupinfo(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"get_setupinfo".equals(jcmd.rootName())) return null;	
		jcmd.put(Utils.StringFormat("%s.request",jcmd.rootName()),"true");
		return json2cmd(from,jcmd);  
   	}
	
	public uXmlCommand get_pkg_list(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"get_pkg_list".equals(jcmd.rootName())) return null;	
		jcmd.put(Utils.StringFormat("%s.request",jcmd.rootName()),"true");
		return json2cmd(from,jcmd);  
   	}
	
	public uXmlCommand get_pkg_version(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"get_pkg_version".equals(jcmd.rootName())) return null;	
		jcmd.put(Utils.StringFormat("%s.request",jcmd.rootName()),"true");
		return json2cmd(from,jcmd);  
    }
	
	public uXmlCommand get_unknown_sources(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"get_unknown_sources".equals(jcmd.rootName())) return null;	
		jcmd.put(Utils.StringFormat("%s.request",jcmd.rootName()),"true");
		return json2cmd(from,jcmd);  
    }

	public uXmlCommand get_url(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"get_url".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd);  
	}
	
	public uXmlCommand go_back(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"go_back".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd);  
	}

	public uXmlCommand hdmi_resolution(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"hdmi_resolution".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd);  
	}
	
	public uXmlCommand hide(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"hide".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd);  
	}
	
	public uXmlCommand home(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"home".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd);  
	}
	
	// Builds a "key" node from hotkey.att and appends each hotkey.cmd entry under it
	public uXmlCommand hotkey(String from, JSON jcmd) {
		// Handles hotkey entries: a null input or a different root name yields null; otherwise a
		// key node is built from hotkey.att and each hotkey.cmd entry is appended under it.
		uXmlCommand cmd;
		JSONObject json;
		if (null==jcmd) {
			cmd = null;
		} else if (!"hotkey".equals(jcmd.rootName())) {
			cmd = null;
		} else {								    		
			cmd = new uXmlCommand();
		    cmd.New(jcmd.rootName());
			// Unlike json2cmd, fixes an uptime attribute of 0 on the root before the other
			// attributes are set.
			cmd.SetAtt("uptime","0");
		    cmd.SetAtt(jcmd,"name");
		    cmd.SetAtt(jcmd,"index");
			cmd.SetAtt(jcmd,"from",from);
			cmd.SetAtt(jcmd,"to","Manager");
			cmd.SetAtt(jcmd,"request","false");
			
			// The key node takes hotkey.name as its name attribute. Entries from hotkey.att are
			// added to this same node below.
			cmd.NewNodeName("","key","name",jcmd.getString("hotkey.name"));
			JSON ja;
			if (false == jcmd.isNull("%s.att",jcmd.rootName())) {
				json = jcmd.getJSONObject("%s.att",jcmd.rootName());

				ja = new JSON(json);
				Iterator<String> keys = json.keys();
				while ( keys.hasNext() ) {
					String skey = keys.next();
					// A value that JSON.isString accepts is copied unchanged. Any other value goes
					// through optInt, so 1.5 becomes "1" and a boolean or nested object becomes
					// "0".
					if (ja.isString(skey)) {
						cmd.SetNodeAtt("key",skey,json.optString(skey));
					} else {
						cmd.SetNodeAtt("key",skey,Integer.toString(json.optInt(skey)));
					}	
					udebug.cmd("cmd = %s",cmd.GetXml());
				}			
			}
			
			int icount;
			// Each hotkey.cmd element is a whole command object that is converted recursively. An
			// element whose conversion fails is skipped instead of appended.
			icount = jcmd.getJSONArrayLength("hotkey.cmd");
			for(int i = 0;i<icount; i++) {
				JSON jc = new JSON(jcmd.getJSONObject("hotkey.cmd[%d]",i));
				jc.getString("%s.index",jc.rootName());	
				Element eladd_cmd = Json2CommandElement(jc.toJSONObject());
				if (null!=eladd_cmd) {
		            cmd.AppendChild(eladd_cmd,"key");
				}
				udebug.cmd("cmd = %s",cmd.GetXml());
			}
			udebug.cmd("cmd = %s",cmd.GetXml());			
		}
		return cmd;
	}
	
	public uXmlCommand hotkey_disable(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"hotkey_disable".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd);  
	}

	// hotkey_table.value.key is written into the "value" node
	public uXmlCommand hotkey_table(String from, JSON jcmd) {
		// Handles hotkey_table entries: only the key array inside value is used, and it is written
		// into the value node.
		uXmlCommand cmd = null;
		if (null==jcmd) return null;
		if (!"hotkey_table".equals(jcmd.rootName())) return null;
		
		if (null==jcmd) return null;
		String scmd = jcmd.rootName();
		if ((null==scmd)||(scmd.length()<=0)) return null;
		cmd = new uXmlCommand();
	    cmd.New(jcmd.rootName());
	    cmd.SetAtt(jcmd,"name");
	    cmd.SetAtt(jcmd,"index");		 
		cmd.SetAtt(jcmd,"from",from);
		cmd.SetAtt(jcmd,"to","Manager");
		// request is copied from the input with no fallback value given, unlike json2cmd where
		// false is passed.
		cmd.SetAtt(jcmd,"request");		
		// The value node is created whenever value is present. It stays empty when value has no
		// key array.
		if (false == jcmd.isNull("%s.value",jcmd.rootName())) {
			jcmd.get("%s.value",jcmd.rootName());
			cmd.NewNodeName("","value");	
			if (false == jcmd.isNull("hotkey_table.value.key")) {
				JSONArray jarr = jcmd.getJSONArray("hotkey_table.value.key");
				if (null!=jarr) {
					// The key array is turned into a single string by Utils.convertJson and stored
					// as the text of the value node.
					cmd.SetNodeValue("value",Utils.convertJson(jarr));
				}
			}
		}
		
    	return cmd;
	}
	
	// Builds check/value1/value2 nodes and appends each if.check.cmd entry under check/cmd
	public uXmlCommand iF(String from, JSON jcmd) {
		// Handles if entries: builds check, value1 and value2 nodes and appends each if.check.cmd
		// entry under check/cmd.
		uXmlCommand cmd;
		if (null==jcmd) {
			cmd = null;
			return cmd;
	    } else
		if (!"if".equals(jcmd.rootName())) {
	    	cmd = null;	
			return cmd;
		}
		cmd = new uXmlCommand();
		cmd.New(jcmd.rootName());
		// index, from, to and request are copied from the input with no fallback values given.
		cmd.SetAtt(jcmd,"index");		 
		cmd.SetAtt(jcmd,"from");
		cmd.SetAtt(jcmd,"to");
		cmd.SetAtt(jcmd,"request");		
		if (false==jcmd.isNull("name")) {
			cmd.SetAtt(jcmd,"name");
		}
		// The condition is laid out as check with a type attribute and two operands, value1 and
		// value2. Each operand has its own type attribute and a value child. For example, an input
		// of if.check.value1.value = 5 puts 5 as the text at check/value1/value.
		cmd.NewNodeName("","check","type",jcmd.getStringNotNull("if.check.type"));
		cmd.NewNodeName("check","value1","type",jcmd.getStringNotNull("if.check.value1.type"));
		cmd.NewNodeName("check/value1","value",jcmd.getStringNotNull("if.check.value1.value"));
		cmd.NewNodeName("check","value2","type",jcmd.getStringNotNull("if.check.value2.type"));
		cmd.NewNodeName("check/value2","value",jcmd.getStringNotNull("if.check.value2.value"));
		// Commands are read from if.check.cmd only when it is an array. Each element is converted
		// recursively and appended under check/cmd in array order.
		if (true==jcmd.isJSONArray("if.check.cmd")) {
			int icount = jcmd.getJSONArray("if.check.cmd").length();
			udebug.lm(33,"icount = %d",icount);
			for(int j = 0;j<icount; j++) {					
				JSON jc = new JSON(jcmd.getJSONObject("if.check.cmd[%d]",j));
				String index = jc.getString("%s.index",jc.rootName());
				udebug.lm(33,"index = %s",index);
				udebug.lm(33,"jc = %s",jc.toString());
				Element add_element = Json2CommandElement(jc.toJSONObject());
				cmd.AppendChild(add_element,"check/cmd");
			}
		}
		udebug.lm("cmd = %s",cmd.GetXml());
		return cmd;
	}
	
	public uXmlCommand intent(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"intent".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand install(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"install".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}	
	
	public uXmlCommand is_show(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"is_show".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}
	
   	
	// 
	// 通过json JSON -> cmd
	//
	private uXmlCommand json2cmd(String from, JSON jcmd) {
			// Generic converter used by most handlers. The root element is named after the root
			// name. The name, index, from, to and request attributes are set, with from, the
			// literal Manager and the literal false passed as the extra arguments. For example, a
			// root named toast with toast.data = {"text":"hi","time":3} gives a toast root with a
			// text child holding hi and a time child holding 3.
			uXmlCommand cmd;
			if (null==jcmd) {
				cmd = null;
			} else {
			String scmd = jcmd.rootName();
			// A null or empty root name returns null at once, skipping the final return.
			if ((null==scmd)||(scmd.length()<=0)) return null;
			cmd = new uXmlCommand();
		    cmd.New(jcmd.rootName());
		    cmd.SetAtt(jcmd,"name");
		    cmd.SetAtt(jcmd,"index");		 
			cmd.SetAtt(jcmd,"from",from);
			cmd.SetAtt(jcmd,"to","Manager");
		    cmd.SetAtt(jcmd,"request","false");
			// entries of <root>.att become attributes
			if (false == jcmd.isNull("%s.att",jcmd.rootName())) {
				JSON att = jcmd.getJSON("%s.att",jcmd.rootName());
				if (null==att) {
				   	
				} else {
					Iterator<String> keys = att.toJSONObject().keys();
					while ( keys.hasNext() ) {
						String skey = keys.next();
						cmd.SetAtt(skey,att.getStringNotNull(skey));
					}						
				}
			} 
			// entries of <root>.data become child nodes named after their keys
			if (false == jcmd.isNull("%s.data",jcmd.rootName())) {
				JSON data = jcmd.getJSON("%s.data",jcmd.rootName());
				if (null==data) {
				   	
				} else {
					Iterator<String> keys = data.toJSONObject().keys();
					while ( keys.hasNext() ) {
						String skey = keys.next();
						Object obj = data.get(skey);
						// A nested object is copied as a subtree under a child named after its
						// key. Only String and Integer values become text. Long, Double, Boolean
						// and JSONArray values are logged and dropped, so a value such as 1.5
						// disappears without an exception, as does a JSON null.
						if (obj.getClass().getName().endsWith("JSONObject")) {
							cmd.NewNodeName("",skey);
							cmd.AppendChild(skey,(JSONObject) obj);
						} else
						if (obj instanceof String) {
							cmd.NewNodeName("",skey,data.getStringNotNull(skey));
						} else if (obj instanceof Integer) {
							cmd.NewNodeName("",skey,((Integer) obj).toString());
						} else {
							udebug.lm(31,"Error Type %s",obj.getClass().getCanonicalName());
						}
					}						
				}
			} 
			// value becomes a single value node. A nested object is copied in as a subtree, and a
			// String or Integer becomes the node's text. Any other type is logged and leaves the
			// node empty, because the node is created before the type is checked.
			if (false == jcmd.isNull("%s.value",jcmd.rootName())) {
				Object obj = jcmd.get("%s.value",jcmd.rootName());
				cmd.NewNodeName("","value");
				if (null!=obj) {
					if (obj.getClass().getCanonicalName().endsWith("JSONObject")) {
						cmd.AppendChild("value",(JSONObject) obj);
					} else	
					if (obj instanceof String) {
						cmd.SetNodeValue("value",(String) obj);
					} else if (obj instanceof Integer) {
						cmd.SetNodeValue("value",((Integer) obj).toString());
					} else {
						udebug.lm(31,"Error Type %s",obj.getClass().getCanonicalName());
					}				
				}				
			}
		}		    
		return cmd;
	}
	
	public uXmlCommand key(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"key".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}		

	public uXmlCommand open(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"open".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}	

	public uXmlCommand open_done(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"open_done".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}		

	public uXmlCommand play(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand play_callback(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play_callback".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand play_info(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play_info".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand play_pause(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play_pause".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand play_pauseplay(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play_pauseplay".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand play_seek(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play_seek".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand play_start(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play_start".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand play_stop(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play_stop".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand play_subtitle(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play_subtitle".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand play_subtitle_synctime(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"play_subtitle_synctime".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	public uXmlCommand set_setupinfo(String from, JSON jcmd) {
		if (null==jcmd) return null;
		if (!"set_setupinfo".equals(jcmd.rootName())) return null;
		return json2cmd(from,jcmd); 
	}

	
	/**
	 * Parses the string into a JSON and delegates to the JSON overload. Unlike String2Json, this
	 * path applies no macro expansion.
	 */
	public static String SendCommand(String from,uBridge mb, String sjcmd) {
		JSON jcmd = new JSON(sjcmd);
		return SendCommand(from,mb,jcmd);
	}
	
	/**
	 * Sends one command in a single call. A null bridge or command gives null. Otherwise a fresh
	 * converter named after from builds the XML command. If conversion fails, null is returned
	 * without calling the bridge; if it succeeds, the result of CommandSendTo is returned
	 * unchanged.
	 */
	public static String SendCommand(String from,uBridge mb, JSON jcmd) {
		if (null==mb) return null;
		if (null==jcmd) return null;
		uJavaScriptExec jcommand = new uJavaScriptExec(from);
		uXmlCommand cmd = jcommand.Json2Command(jcmd.toJSONObject());
		if (null==cmd) return null;
		return mb.CommandSendTo(cmd);
	}
	
	public uXmlCommand reboot(String from, JSON json) {
		if (null==json) return null;
		// The false == form compares two booleans, so this is a plain check that the root name
		// differs from reboot. The handlers below use the same form.
		if (false=="reboot".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}

	public uXmlCommand restart(String from, JSON json) {
		if (null==json) return null;
		if (false=="restart".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}		

	public uXmlCommand scan_channel(String from, JSON json) {
		if (null==json) return null;
		if (false=="scan_channel".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}

	public uXmlCommand touch(String from, JSON json) { 
		if (null==json) return null;
		if (false=="touch".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}
	
	public uXmlCommand show(String from, JSON json) {
		 if (null==json) return null;
		 if (false=="show".equals(json.rootName())) return null;
		 return json2cmd(from,json); 
	}
		
	// Builds an "action" node and appends each set_action.action.cmd entry under action/cmd
	public uXmlCommand set_action(String from, JSON json) {
		// Handles set_action entries: builds an action node and appends each set_action.action.cmd
		// entry under action/cmd.
		uXmlCommand cmd;
		if (null==json) {
			cmd = null;
		} else if (!"set_action".equals(json.rootName())) {
			cmd = null;
		} else {								    		
			cmd = new uXmlCommand();
		    cmd.New(json.rootName());
			// uptime is fixed at 0 here, as in hotkey.
			cmd.SetAtt("uptime","0");
		    cmd.SetAtt(json,"name");
		    cmd.SetAtt(json,"index");
			cmd.SetAtt(json,"from",from);
			cmd.SetAtt(json,"to","Manager");
			cmd.SetAtt(json,"request","false");
			cmd.NewNodeName("","action");
			// The name child under action is added only when set_action.action.name is present.
			if (false==json.isNull("set_action.action.name")) {
				cmd.NewNodeName("action","name",json.getString("set_action.action.name"));
			}
			
			int icount;
			// Each element of set_action.action.cmd is converted recursively and appended under
			// action/cmd. An element whose conversion fails is skipped.
			icount = json.getJSONArrayLength("set_action.action.cmd");
			for(int i = 0;i<icount; i++) {
				JSON jc = new JSON(json.getJSONObject("set_action.action.cmd[%d]",i));
				jc.getString("%s.index",jc.rootName());
				Element eladd_cmd = Json2CommandElement(jc.toJSONObject());
				if (null!=eladd_cmd) {
					cmd.AppendChild(eladd_cmd,"action/cmd");
				}
				udebug.cmd("cmd = %s",cmd.GetXml());
			}
			udebug.cmd("cmd = %s",cmd.GetXml());			
		}		
		return cmd;
	}
			
	public uXmlCommand sethome(String from, JSON json) {
		if (null==json) return null;
		if (false=="sethome".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}
			
	public uXmlCommand set(String from, JSON json) {
		if (null==json) return null;
		if (false=="set".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}
			
	public uXmlCommand setxmlatt(String from, JSON json) {
		if (null==json) return null;
		if (false=="setxmlatt".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}		

	public uXmlCommand setxmlnode(String from, JSON json) {
		if (null==json) return null;
		if (false=="setxmlnode".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}
				
	public uXmlCommand sleep(String from, JSON json) {
		if (null==json) return null;
		if (false=="sleep".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}
		
	public uXmlCommand source_reversion(String from, JSON json) {
		if (null==json) return null;
		if (false=="source_reversion".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}

	// Builds event/begin, event/end and event/cycle time nodes and appends each
	// task.event.cycle.cmd entry under event/cycle/cmd
	public uXmlCommand task(String from, JSON json) {
		// Handles task entries: builds time nodes under event/begin, event/end and event/cycle,
		// and appends each task.event.cycle.cmd entry under event/cycle/cmd.
		uXmlCommand cmd;
		if (null==json) {
			cmd = null;
		} else if (!"task".equals(json.rootName())) {
			cmd = null;
		} else {								    		
			cmd = new uXmlCommand();
		    cmd.New(json.rootName());
			// from, to, request and name are copied from the input with no fallback values given.
			cmd.SetAtt(json,"from");
			cmd.SetAtt(json,"to");
			cmd.SetAtt(json,"request");
			cmd.SetAtt(json,"name");
			// Each event child gets a time node filled from the matching path. For example,
			// task.event.cycle.time supplies the text of event/cycle/time.
			cmd.NewNodeName("event/begin","time",json.getStringNotNull("task.event.begin.time"));
			cmd.NewNodeName("event/end","time",json.getStringNotNull("task.event.end.time"));
			
			cmd.NewNodeName("event/cycle","time",json.getStringNotNull("task.event.cycle.time"));
			// Cycle commands are read only when task.event.cycle.cmd is an array. They are
			// appended under event/cycle/cmd in array order.
			if (true==json.isJSONArray("task.event.cycle.cmd")) {
				int icount = json.getJSONArray("task.event.cycle.cmd").length();
				udebug.lm(33,"icount = %d",icount);
				for(int j = 0;j<icount; j++) {					
					JSON jc = new JSON(json.getJSONObject("task.event.cycle.cmd[%d]",j));
					String index = jc.getString("%s.index",jc.rootName());
					udebug.lm(33,"index = %s",index);
					udebug.lm(33,"jc = %s",jc.toString());
					Element add_element = Json2CommandElement(jc.toJSONObject());
					cmd.AppendChild(add_element,"event/cycle/cmd");
				}
			}
			udebug.lm("cmd = %s",cmd.GetXml());
		}
		return cmd;
	}

	public uXmlCommand toast(String from, JSON json) {
		 if (null==json) return null;
		 if (false=="toast".equals(json.rootName())) return null;
		 return json2cmd(from,json); 
	}	
	

	public uXmlCommand uninstall(String from, JSON json) {
		if (null==json) return null;
		if (false=="uninstall".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}	
 
	public uXmlCommand unknown_sources(String from, JSON json) { 
		if (null==json) return null;
		if (false=="unknown_sources".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}	
  
    /**
     * Like the other generic handlers, returns null for a null input or a different root name and
     * otherwise builds the command with json2cmd.
     */
    public uXmlCommand unzip(String from,JSON json) { 
		if (null==json) return null;
		if (false=="unzip".equals(json.rootName())) return null;
		return json2cmd(from,json); 
	}	
}
