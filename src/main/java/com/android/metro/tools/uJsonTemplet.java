package com.android.metro.tools;

import com.android.metro.bridge.JSON;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds skeleton JSON strings for command kinds. Every builder returns "" when a JSONException is
 * thrown, so callers must treat an empty string as failure.
 */
public class uJsonTemplet {
	private uDebug udebug = new uDebug(32,"[JsoneTemplet]");
	
	/**
	 * Maps a template name to its skeleton. Matching is exact and case-sensitive. An unknown name
	 * yields "", and a null name throws NullPointerException. "cmd" is not reachable here; call
	 * Templet_cmd directly.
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
	 * Minimal command envelope with every field empty, for callers to fill in before sending.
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
			udebug.lm(31, "GetJsoneTemplet Error %s", e.getMessage());
			e.printStackTrace();
		}
		return stxt;
	}
	
	/**
	 * Download command addressed to "Manager". "request" is the string "false", not a boolean, so
	 * readers must compare it as text.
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
			jo.put("request", "false");
			// The begin and end event lists start empty. They are arrays so that several actions
			// can be attached to each phase.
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
	 * Hotkey binding. "cmds" holds one sample entry whose "index" gives its place in the sequence.
	 * Callers replace or extend the entry rather than using it as is.
	 */
	private String Templet_hotkey(){
		String stxt = "";
		try{
			JSONObject jo = new JSONObject();
			JSONArray cmds = new JSONArray();
			jo.put("cmd","hotkey");
			jo.put("name", "");
			jo.put("code", "");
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
	 * Shape of a single key event. All three fields default to 0 and are numeric, unlike the
	 * string fields in the command templates.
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
	 * Key name to code table, plus "keys", a list of the same names in ascending code order. A
	 * JSONObject does not keep insertion order, so the array is what lets readers list keys in
	 * code order. Any name added to one part must be added to the other.
	 */
	private String Templet_keycode(){
		String stxt = "";
		try{
			JSONObject jo = new JSONObject();
			JSONArray array = new JSONArray();
			// Each code is one more than the previous entry, running from 1 to 110 with no gaps.
			// For example, "A" is 29 and "Z" is 29 + 25 = 54.
			jo.put("SOFT_LEFT", 1);
			jo.put("SOFT_RIGHT", 2);
			jo.put("HOME", 3);
			jo.put("BACK", 4);
			jo.put("CALL", 5);
			jo.put("ENDCALL", 6);
			// Digit keys are stored under the string names "0" to "9" and map to codes 7 to 16, so
			// the key "0" does not equal its code.
			jo.put("0", 7);
			jo.put("1", 8);
			jo.put("2", 9);
			jo.put("3", 10);
			jo.put("4", 11);
			jo.put("5", 12);
			jo.put("6", 13);
			jo.put("7", 14);
			jo.put("8", 15);
			jo.put("9", 16);
			jo.put("STAR", 17);
			jo.put("POUND", 18);
			jo.put("DPAD_UP", 19);
			jo.put("DPAD_DOWN", 20);
			jo.put("DPAD_LEFT", 21);
			jo.put("DPAD_RIGHT", 22);
			jo.put("DPAD_CENTER", 23);
			jo.put("VOLUME_UP", 24);
			jo.put("VOLUME_DOWN", 25);
			jo.put("POWER", 26);
			jo.put("CAMERA", 27);
			jo.put("CLEAR", 28);
			jo.put("A", 29);
			jo.put("B", 30);
			jo.put("C", 31);
			jo.put("D", 32);
			jo.put("E", 33);
			jo.put("F", 34);
			jo.put("G", 35);
			jo.put("H", 36);
			jo.put("I", 37);
			jo.put("J", 38);
			jo.put("K", 39);
			jo.put("L", 40);
			jo.put("M", 41);
			jo.put("N", 42);
			jo.put("O", 43);
			jo.put("P", 44);
			jo.put("Q", 45);
			jo.put("R", 46);
			jo.put("S", 47);
			jo.put("T", 48);
			jo.put("U", 49);
			jo.put("V", 50);
			jo.put("W", 51);
			jo.put("X", 52);
			jo.put("Y", 53);
			jo.put("Z", 54);
			jo.put("COMMA", 55);
			jo.put("PERIOD", 56);
			jo.put("ALT_LEFT", 57);
			jo.put("ALT_RIGHT", 58);
			jo.put("SHIFT_LEFT", 59);
			jo.put("SHIFT_RIGHT", 60);
			jo.put("TAB", 61);
			jo.put("SPACE", 62);
			jo.put("SYM", 63);
			jo.put("EXPLORER", 64);
			jo.put("ENVELOPE", 65);
			jo.put("ENTER", 66);
			jo.put("DEL", 67);
			jo.put("GRAVE", 68);
			jo.put("MINUS", 69);
			jo.put("EQUALS", 70);
			jo.put("LEFT_BRACKET", 71);
			jo.put("RIGHT_BRACKET", 72);
			jo.put("BACKSLASH", 73);
			jo.put("SEMICOLON", 74);
			jo.put("APOSTROPHE", 75);
			jo.put("SLASH", 76);
			jo.put("AT", 77);
			jo.put("NUM", 78);
			jo.put("HEADSETHOOK", 79);
			jo.put("FOCUS", 80);
			jo.put("PLUS", 81);
			jo.put("MENU", 82);
			jo.put("NOTIFICATION", 83);
			jo.put("SEARCH", 84);
			jo.put("MEDIA_PLAY_PAUSE", 85);
			jo.put("MEDIA_STOP", 86);
			jo.put("MEDIA_NEXT", 87);
			jo.put("MEDIA_PREVIOUS", 88);
			jo.put("MEDIA_REWIND", 89);
			jo.put("MEDIA_FAST_FORWARD", 90);
			jo.put("MUTE", 91);
			jo.put("PAGE_UP", 92);
			jo.put("PAGE_DOWN", 93);
			jo.put("PICTSYMBOLS", 94);
			jo.put("SWITCH_CHARSET", 95);
			jo.put("BUTTON_A", 96);
			jo.put("BUTTON_B", 97);
			jo.put("BUTTON_C", 98);
			jo.put("BUTTON_X", 99);
			jo.put("BUTTON_Y", 100);
			jo.put("BUTTON_Z", 101);
			jo.put("BUTTON_L1", 102);
			jo.put("BUTTON_R1", 103);
			jo.put("BUTTON_L2", 104);
			jo.put("BUTTON_R2", 105);
			jo.put("BUTTON_THUMBL", 106);
			jo.put("BUTTON_THUMBR", 107);
			jo.put("BUTTON_START", 108);
			jo.put("BUTTON_SELECT", 109);
			jo.put("BUTTON_MODE", 110);
			// This list must match the object's keys exactly, in the same order as their codes.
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
			jo.put("keys", array);
			stxt = Utils.convertJson(jo);
		}catch (JSONException e) {
			udebug.lm(31, "GetJsoneTemplet Error %s", e.getMessage());
			e.printStackTrace();
		}
		return stxt;
	}
	
	/**
	 * Playback callback payload. Every field is an empty string, so the reader fills in values and
	 * types.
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
	 * Built with the bridge JSON helper using dotted paths. Unlike the other builders, this one
	 * has no JSONException handler.
	 */
	public String Templet_task(){
		JSON jcmd = new JSON();
		// The variadic arguments are key/value pairs under the "task" node.
		jcmd.put("task", "name", "", "to", "", "request", "false");
		jcmd.put("task.event.begin", "time", "");
		jcmd.put("task.event.end", "time", "");
		jcmd.put("task.event.cycle", "time", "");
		return jcmd.toString();
	}
	
	/**
	 * Named action holding one sample sub-command. Unlike the hotkey entry, this one has no "to"
	 * or "request" fields.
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
