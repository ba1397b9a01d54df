/*
 * Builds sample JSON strings that show the field layout of the command, download, hotkey, key,
 * key-code, playback callback, task and action messages. GetTemplet sends a template name to one
 * builder, and Templet_cmd, Templet_playcallback and Templet_task are public, so they can also be
 * called directly. Each org.json builder fills a fresh JSONObject with empty strings, zeros or
 * empty arrays, hands it to Utils.convertJson and returns that text. On a JSONException it logs
 * through udebug, prints the stack trace and returns an empty string. No state is kept between
 * calls apart from the logger, so the builders can be called in any order.
 */
package com.android.metro.tools;

import android.view.KeyEvent;

import com.android.metro.bridge.JSON;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class uJsonTemplet {
	/**
	 * Logger shared by every builder's catch block, which all log the same message format.
	 */
	private uDebug udebug = new uDebug(32,"[JsoneTemplet]");
	
	/**
	 * Matches the name exactly and case-sensitively, e.g. "hotkey" returns Templet_hotkey's text.
	 * Any other name, including "cmd", returns an empty string, and a null name throws
	 * NullPointerException from equals. A new template needs a branch here as well as its builder.
	 */
	public String GetTemplet(String str){
		String stxt = "";
		if(str.equals("download")) stxt = Templet_download();
		else if(str.equals("key")) stxt = Templet_key();
		else if(str.equals("keycode")) stxt = Templet_keycode();
		else if(str.equals("hotkey")) stxt = Templet_hotkey();
		else if(str.equals("playcallback")) stxt = Templet_playcallback();
		else if(str.equals("task")) stxt = Templet_task();
		else if(str.equals("action")) stxt = Templet_action();
		return stxt;
	}
	
	/**
	 * Generic command skeleton with empty cmd, to and request fields. GetTemplet has no branch for
	 * it, so it is only reached by calling it directly.
	 */
	public String Templet_cmd(){
		String stxt = "";
		try{
			JSONObject jo = new JSONObject();
			jo.put("cmd","");
			jo.put("to", "");
			jo.put("request", "");
			stxt = Utils.convertJson(jo);
		}catch (JSONException e) {
			// stxt is assigned only after convertJson succeeds, so a failure returns "" rather
			// than a partial template.
			udebug.lm(31, "GetJsoneTemplet Error %s", e.getMessage());
			e.printStackTrace();
		}
		return stxt;
	}
	
	/**
	 * Download command addressed to "Manager", with name, version, remote and local left blank for
	 * the caller to fill.
	 */
	private String Templet_download(){
		String stxt = "";
		try{
			JSONObject jo = new JSONObject();
			jo.put("cmd","download");
			jo.put("name", "");
			jo.put("to", "Manager");
			jo.put("version", "");
			jo.put("remote", "");
			jo.put("local", "");
			// request is the string "false", not a JSON boolean, so it serialises as quoted text.
			jo.put("request", "false");
			// begin and end start as empty arrays under event, so both keys are present even when
			// they hold no entries.
			JSONArray begin = new JSONArray();
			JSONArray end = new JSONArray();
			JSONObject event = new JSONObject();
			event.put("begin", begin);
			event.put("end", end);
			jo.put("event", event);
			stxt = Utils.convertJson(jo);
		}catch (JSONException e) {
			udebug.lm(31, "GetJsoneTemplet Error %s", e.getMessage());
			e.printStackTrace();
		}
		return stxt;
	}
	
	/**
	 * Hotkey command holding a key code, an action number and a cmds array with one sample
	 * sub-command that has cmd, index, to and request fields.
	 */
	private String Templet_hotkey(){
		String stxt = "";
		try{
			JSONObject jo = new JSONObject();
			JSONArray cmds = new JSONArray();
			jo.put("cmd","hotkey");
			jo.put("name", "");
			jo.put("code", "");
			// action and index are the number 0 while the other placeholders are empty strings, so
			// the sample shows each field's JSON type.
			jo.put("action", 0);
			JSONObject cmd = new JSONObject();
			cmd.put("cmd", "");
			cmd.put("index", 0);
			cmd.put("to", "");
			cmd.put("request", "");
			cmds.put(cmd);
			jo.put("cmds",cmds);
			stxt = Utils.convertJson(jo);
		}catch (JSONException e) {
			udebug.lm(31, "GetJsoneTemplet Error %s", e.getMessage());
			e.printStackTrace();
		}
		return stxt;
	}
	
	/**
	 * Key skeleton in which keyCode, scanCode and action are all numeric and start at 0.
	 */
	private String Templet_key(){
		String stxt = "";
		try{
			JSONObject jo = new JSONObject();
			jo.put("keyCode", 0);
			jo.put("scanCode", 0);
			jo.put("action", 0);
			stxt = Utils.convertJson(jo);
		}catch (JSONException e) {
			udebug.lm(31, "GetJsoneTemplet Error %s", e.getMessage());
			e.printStackTrace();
		}
		return stxt;
	}
	
	/**
	 * Key-name table. The object maps each name to its android.view.KeyEvent code, so the values
	 * follow the platform constants, e.g. "A" maps to KeyEvent.KEYCODE_A. The "keys" array repeats
	 * the same names in the same order to give an ordered list, since JSON objects carry no
	 * guaranteed key order.
	 */
	private String Templet_keycode(){
		String stxt = "";
		try{
			JSONObject jo = new JSONObject();
			JSONArray array = new JSONArray();
			jo.put("SOFT_LEFT", KeyEvent.KEYCODE_SOFT_LEFT);
			jo.put("SOFT_RIGHT", KeyEvent.KEYCODE_SOFT_RIGHT);
			jo.put("HOME", KeyEvent.KEYCODE_HOME);
			jo.put("BACK", KeyEvent.KEYCODE_BACK);
			jo.put("CALL", KeyEvent.KEYCODE_CALL);
			jo.put("ENDCALL", KeyEvent.KEYCODE_ENDCALL);
			// Digit keys are stored under the strings "0" to "9", because JSON object keys are
			// always strings.
			jo.put("0", KeyEvent.KEYCODE_0);
			jo.put("1", KeyEvent.KEYCODE_1);
			jo.put("2", KeyEvent.KEYCODE_2);
			jo.put("3", KeyEvent.KEYCODE_3);
			jo.put("4", KeyEvent.KEYCODE_4);
			jo.put("5", KeyEvent.KEYCODE_5);
			jo.put("6", KeyEvent.KEYCODE_6);
			jo.put("7", KeyEvent.KEYCODE_7);
			jo.put("8", KeyEvent.KEYCODE_8);
			jo.put("9", KeyEvent.KEYCODE_9);
			jo.put("STAR", KeyEvent.KEYCODE_STAR);
			jo.put("POUND", KeyEvent.KEYCODE_POUND);
			jo.put("DPAD_UP", KeyEvent.KEYCODE_DPAD_UP);
			jo.put("DPAD_DOWN", KeyEvent.KEYCODE_DPAD_DOWN);
			jo.put("DPAD_LEFT", KeyEvent.KEYCODE_DPAD_LEFT);
			jo.put("DPAD_RIGHT", KeyEvent.KEYCODE_DPAD_RIGHT);
			jo.put("DPAD_CENTER", KeyEvent.KEYCODE_DPAD_CENTER);
			jo.put("VOLUME_UP", KeyEvent.KEYCODE_VOLUME_UP);
			jo.put("VOLUME_DOWN", KeyEvent.KEYCODE_VOLUME_DOWN);
			jo.put("POWER", KeyEvent.KEYCODE_POWER);
			jo.put("CAMERA", KeyEvent.KEYCODE_CAMERA);
			jo.put("CLEAR", KeyEvent.KEYCODE_CLEAR);
			jo.put("A", KeyEvent.KEYCODE_A);
			jo.put("B", KeyEvent.KEYCODE_B);
			jo.put("C", KeyEvent.KEYCODE_C);
			jo.put("D", KeyEvent.KEYCODE_D);
			jo.put("E", KeyEvent.KEYCODE_E);
			jo.put("F", KeyEvent.KEYCODE_F);
			jo.put("G", KeyEvent.KEYCODE_G);
			jo.put("H", KeyEvent.KEYCODE_H);
			jo.put("I", KeyEvent.KEYCODE_I);
			jo.put("J", KeyEvent.KEYCODE_J);
			jo.put("K", KeyEvent.KEYCODE_K);
			jo.put("L", KeyEvent.KEYCODE_L);
			jo.put("M", KeyEvent.KEYCODE_M);
			jo.put("N", KeyEvent.KEYCODE_N);
			jo.put("O", KeyEvent.KEYCODE_O);
			jo.put("P", KeyEvent.KEYCODE_P);
			jo.put("Q", KeyEvent.KEYCODE_Q);
			jo.put("R", KeyEvent.KEYCODE_R);
			jo.put("S", KeyEvent.KEYCODE_S);
			jo.put("T", KeyEvent.KEYCODE_T);
			jo.put("U", KeyEvent.KEYCODE_U);
			jo.put("V", KeyEvent.KEYCODE_V);
			jo.put("W", KeyEvent.KEYCODE_W);
			jo.put("X", KeyEvent.KEYCODE_X);
			jo.put("Y", KeyEvent.KEYCODE_Y);
			jo.put("Z", KeyEvent.KEYCODE_Z);
			jo.put("COMMA", KeyEvent.KEYCODE_COMMA);
			jo.put("PERIOD", KeyEvent.KEYCODE_PERIOD);
			jo.put("ALT_LEFT", KeyEvent.KEYCODE_ALT_LEFT);
			jo.put("ALT_RIGHT", KeyEvent.KEYCODE_ALT_RIGHT);
			jo.put("SHIFT_LEFT", KeyEvent.KEYCODE_SHIFT_LEFT);
			jo.put("SHIFT_RIGHT", KeyEvent.KEYCODE_SHIFT_RIGHT);
			jo.put("TAB", KeyEvent.KEYCODE_TAB);
			jo.put("SPACE", KeyEvent.KEYCODE_SPACE);
			jo.put("SYM", KeyEvent.KEYCODE_SYM);
			jo.put("EXPLORER", KeyEvent.KEYCODE_EXPLORER);
			jo.put("ENVELOPE", KeyEvent.KEYCODE_ENVELOPE);
			jo.put("ENTER", KeyEvent.KEYCODE_ENTER);
			jo.put("DEL", KeyEvent.KEYCODE_DEL);
			jo.put("GRAVE", KeyEvent.KEYCODE_GRAVE);
			jo.put("MINUS", KeyEvent.KEYCODE_MINUS);
			jo.put("EQUALS", KeyEvent.KEYCODE_EQUALS);
			jo.put("LEFT_BRACKET", KeyEvent.KEYCODE_LEFT_BRACKET);
			jo.put("RIGHT_BRACKET", KeyEvent.KEYCODE_RIGHT_BRACKET);
			jo.put("BACKSLASH", KeyEvent.KEYCODE_BACKSLASH);
			jo.put("SEMICOLON", KeyEvent.KEYCODE_SEMICOLON);
			jo.put("APOSTROPHE", KeyEvent.KEYCODE_APOSTROPHE);
			jo.put("SLASH", KeyEvent.KEYCODE_SLASH);
			jo.put("AT", KeyEvent.KEYCODE_AT);
			jo.put("NUM", KeyEvent.KEYCODE_NUM);
			jo.put("HEADSETHOOK", KeyEvent.KEYCODE_HEADSETHOOK);
			jo.put("FOCUS", KeyEvent.KEYCODE_FOCUS);
			jo.put("PLUS", KeyEvent.KEYCODE_PLUS);
			jo.put("MENU", KeyEvent.KEYCODE_MENU);
			jo.put("NOTIFICATION", KeyEvent.KEYCODE_NOTIFICATION);
			jo.put("SEARCH", KeyEvent.KEYCODE_SEARCH);
			jo.put("MEDIA_PLAY_PAUSE", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			jo.put("MEDIA_STOP", KeyEvent.KEYCODE_MEDIA_STOP);
			jo.put("MEDIA_NEXT", KeyEvent.KEYCODE_MEDIA_NEXT);
			jo.put("MEDIA_PREVIOUS", KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			jo.put("MEDIA_REWIND", KeyEvent.KEYCODE_MEDIA_REWIND);
			jo.put("MEDIA_FAST_FORWARD", KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
			jo.put("MUTE", KeyEvent.KEYCODE_MUTE);
			jo.put("PAGE_UP", KeyEvent.KEYCODE_PAGE_UP);
			jo.put("PAGE_DOWN", KeyEvent.KEYCODE_PAGE_DOWN);
			jo.put("PICTSYMBOLS", KeyEvent.KEYCODE_PICTSYMBOLS);
			jo.put("SWITCH_CHARSET", KeyEvent.KEYCODE_SWITCH_CHARSET);
			jo.put("BUTTON_A", KeyEvent.KEYCODE_BUTTON_A);
			jo.put("BUTTON_B", KeyEvent.KEYCODE_BUTTON_B);
			jo.put("BUTTON_C", KeyEvent.KEYCODE_BUTTON_C);
			jo.put("BUTTON_X", KeyEvent.KEYCODE_BUTTON_X);
			jo.put("BUTTON_Y", KeyEvent.KEYCODE_BUTTON_Y);
			jo.put("BUTTON_Z", KeyEvent.KEYCODE_BUTTON_Z);
			jo.put("BUTTON_L1", KeyEvent.KEYCODE_BUTTON_L1);
			jo.put("BUTTON_R1", KeyEvent.KEYCODE_BUTTON_R1);
			jo.put("BUTTON_L2", KeyEvent.KEYCODE_BUTTON_L2);
			jo.put("BUTTON_R2", KeyEvent.KEYCODE_BUTTON_R2);
			jo.put("BUTTON_THUMBL", KeyEvent.KEYCODE_BUTTON_THUMBL);
			jo.put("BUTTON_THUMBR", KeyEvent.KEYCODE_BUTTON_THUMBR);
			jo.put("BUTTON_START", KeyEvent.KEYCODE_BUTTON_START);
			jo.put("BUTTON_SELECT", KeyEvent.KEYCODE_BUTTON_SELECT);
			jo.put("BUTTON_MODE", KeyEvent.KEYCODE_BUTTON_MODE);
			// Each entry here must match a name put above. A new key has to be added in both
			// places, or the list and the map will disagree.
			array.put("SOFT_LEFT");
			array.put("SOFT_RIGHT");
			array.put("HOME");
			array.put("BACK");
			array.put("CALL");
			array.put("ENDCALL");
			array.put("0");
			array.put("1");
			array.put("2");
			array.put("3");
			array.put("4");
			array.put("5");
			array.put("6");
			array.put("7");
			array.put("8");
			array.put("9");
			array.put("STAR");
			array.put("POUND");
			array.put("DPAD_UP");
			array.put("DPAD_DOWN");
			array.put("DPAD_LEFT");
			array.put("DPAD_RIGHT");
			array.put("DPAD_CENTER");
			array.put("VOLUME_UP");
			array.put("VOLUME_DOWN");
			array.put("POWER");
			array.put("CAMERA");
			array.put("CLEAR");
			array.put("A");
			array.put("B");
			array.put("C");
			array.put("D");
			array.put("E");
			array.put("F");
			array.put("G");
			array.put("H");
			array.put("I");
			array.put("J");
			array.put("K");
			array.put("L");
			array.put("M");
			array.put("N");
			array.put("O");
			array.put("P");
			array.put("Q");
			array.put("R");
			array.put("S");
			array.put("T");
			array.put("U");
			array.put("V");
			array.put("W");
			array.put("X");
			array.put("Y");
			array.put("Z");
			array.put("COMMA");
			array.put("PERIOD");
			array.put("ALT_LEFT");
			array.put("ALT_RIGHT");
			array.put("SHIFT_LEFT");
			array.put("SHIFT_RIGHT");
			array.put("TAB");
			array.put("SPACE");
			array.put("SYM");
			array.put("EXPLORER");
			array.put("ENVELOPE");
			array.put("ENTER");
			array.put("DEL");
			array.put("GRAVE");
			array.put("MINUS");
			array.put("EQUALS");
			array.put("LEFT_BRACKET");
			array.put("RIGHT_BRACKET");
			array.put("BACKSLASH");
			array.put("SEMICOLON");
			array.put("APOSTROPHE");
			array.put("SLASH");
			array.put("AT");
			array.put("NUM");
			array.put("HEADSETHOOK");
			array.put("FOCUS");
			array.put("PLUS");
			array.put("MENU");
			array.put("NOTIFICATION");
			array.put("SEARCH");
			array.put("MEDIA_PLAY_PAUSE");
			array.put("MEDIA_STOP");
			array.put("MEDIA_NEXT");
			array.put("MEDIA_PREVIOUS");
			array.put("MEDIA_REWIND");
			array.put("MEDIA_FAST_FORWARD");
			array.put("MUTE");
			array.put("PAGE_UP");
			array.put("PAGE_DOWN");
			array.put("PICTSYMBOLS");
			array.put("SWITCH_CHARSET");
			array.put("BUTTON_A");
			array.put("BUTTON_B");
			array.put("BUTTON_C");
			array.put("BUTTON_X");
			array.put("BUTTON_Y");
			array.put("BUTTON_Z");
			array.put("BUTTON_L1");
			array.put("BUTTON_R1");
			array.put("BUTTON_L2");
			array.put("BUTTON_R2");
			array.put("BUTTON_THUMBL");
			array.put("BUTTON_THUMBR");
			array.put("BUTTON_START");
			array.put("BUTTON_SELECT");
			array.put("BUTTON_MODE");
			// The name list sits in the same object as the name-to-code entries, so "keys" cannot
			// also serve as a key name.
			jo.put("keys", array);
			stxt = Utils.convertJson(jo);
		}catch (JSONException e) {
			udebug.lm(31, "GetJsoneTemplet Error %s", e.getMessage());
			e.printStackTrace();
		}
		return stxt;
	}
	
	/**
	 * Playback callback skeleton in which event, type, state, error and subtitle are all empty
	 * strings.
	 */
	public String Templet_playcallback(){
		String stxt = "";
		try{
			JSONObject jo = new JSONObject();
			jo.put("event", "");
			jo.put("type", "");
			jo.put("state", "");
			jo.put("error", "");
			jo.put("subtitle", "");
			stxt = Utils.convertJson(jo);
		}catch (JSONException e) {
			udebug.lm(31, "GetJsoneTemplet Error %s", e.getMessage());
			e.printStackTrace();
		}
		return stxt;
	}

	/**
	 * Task template built with the bridge JSON helper instead of org.json. It has no catch block,
	 * and its text comes from that helper's toString rather than from Utils.convertJson.
	 */
	public String Templet_task(){
		JSON jcmd = new JSON();
		// Top-level task fields, with request as the string "false" as in the download template.
		jcmd.put("task", "name", "", "to", "", "request", "false");
		// begin, end and cycle each get an empty time field, addressed through dotted path strings
		// under task.event.
		jcmd.put("task.event.begin", "time", "");
		jcmd.put("task.event.end", "time", "");
		jcmd.put("task.event.cycle", "time", "");
		return jcmd.toString();
	}
	
	/**
	 * Action command with a name and a cmds array holding one sample sub-command. That sub-command
	 * has only cmd and index, without the to and request fields of the hotkey version.
	 */
	private String Templet_action() {
		String stxt = "";
		try{
			JSONObject jo = new JSONObject();
			JSONArray cmds = new JSONArray();
			jo.put("cmd","action");
			jo.put("name", "");
			JSONObject cmd = new JSONObject();
			cmd.put("cmd", "");
			cmd.put("index", 0);
			cmds.put(cmd);
			jo.put("cmds",cmds);
			stxt = Utils.convertJson(jo);
		}catch (JSONException e) {
			udebug.lm(31, "GetJsoneTemplet Error %s", e.getMessage());
			e.printStackTrace();
		}
		return stxt;
	}
	

}
