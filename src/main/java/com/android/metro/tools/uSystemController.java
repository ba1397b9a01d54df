/*
 * Keeps the device settings (Android-volume flag, volume, mute, LED brightness, TV type, LCD
 * backlight and LED color) in step across three places: the XML preference document, the
 * "setupinfo" SharedPreferences, and the hardware, which is the AudioManager music stream plus the
 * serial-controlled LED and backlight. SyncPreferenceXml walks mTypePath and passes each
 * preference node's text to setSetupInfo. setSetupInfo applies the value to the hardware,
 * normalizes it, then writes it back to both stores. getSetupInfo reads values back from the XML,
 * or from the live stream volume. SyncPreferenceXml must run before the volume calls, because
 * getSetupInfo returns null until mxmldoc is set.
 */
package com.android.metro.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;
import com.android.metro.metroapp.MainActivity;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class uSystemController {

	public static final String SETUP_VOLUME_ANDROID = "volume_android";
	public static final String SETUP_VOLUME = "volume";
	public static final String SETUP_VOLUME_MUTE = "volume_mute";
	public static final String SETUP_BRIGHTNESS = "brightness";
	public static final String SETUP_TV_TYPE = "tvtype";
	public static final String SETUP_LCD_BACKLIGHT = "backlight";
	public static final String SETUP_LED_COLOR = "ledcolor";

	/**
	 * Used both for system services and for getSharedPreferences in setSetupInfo.
	 */
	private MainActivity mContext = null;
	private uDebug udebug = new uDebug(32, "[SystemController]");

	private Integer mVolume = 0;
	private Boolean mMute = false;

	private Integer mBrightness = 0;

	AudioManager mAudioManager = null;

	/**
	 * Static, so each new controller overwrites it with the music stream's maximum from its own
	 * AudioManager.
	 */
	public static Integer VOLUME_MAX = 0;

	/**
	 * Pairs a setup kind with the node name under /system/storage/preference; every entry in
	 * mTypePath uses the same string for both.
	 */
	class TypePath {
		public String type = null;
		public String path = null;

		public TypePath(String t, String p) {
			type = t;
			path = p;
		}
	}

	/**
	 * Array order is the order SyncPreferenceXml applies settings, so volume_android (index 0) is
	 * stored before volume (index 1) reads it in setVolume.
	 */
	final TypePath mTypePath[] = {
			new TypePath(SETUP_VOLUME_ANDROID, SETUP_VOLUME_ANDROID),
			new TypePath(SETUP_VOLUME, SETUP_VOLUME),
			new TypePath(SETUP_VOLUME_MUTE, SETUP_VOLUME_MUTE),
			new TypePath(SETUP_BRIGHTNESS, SETUP_BRIGHTNESS),		
			new TypePath(SETUP_TV_TYPE, SETUP_TV_TYPE),
	};

	uSerialControl mSerialControl = null;
	uXmlDoc mxmldoc = null;

	public uSystemController(MainActivity context) {
		mContext = context;
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		VOLUME_MAX = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

	}

	/**
	 * After this, the LED and backlight setters only log, because each checks mSerialControl for
	 * null.
	 */
	public void exit() {
		if (mSerialControl != null) {
			mSerialControl.SerialClose();
			mSerialControl = null;
		}
	}

	/**
	 * A null xmlDoc leaves the previous document in place, and nodes missing from the document are
	 * skipped rather than given defaults.
	 */
	public void SyncPreferenceXml(uXmlDoc xmlDoc) {
		if (xmlDoc != null) {
			mxmldoc = xmlDoc;

			Element preference = (Element) mxmldoc
					.Get("/system/storage/preference");
			if (preference != null) {
				for (int i = 0; i < mTypePath.length; i++) {
					String setupKind = mTypePath[i].type;
					Element el = (Element) mxmldoc.Get(
							Utils.StringFormat(
									"/system/storage/preference/%s",
									mTypePath[i].path));

					// Each found node goes through setSetupInfo, so loading also drives the
					// hardware and rewrites the node and the SharedPreferences entry.
					if (setupKind != null && el != null) {
						String value = null;

						if (5 == i) {
							value = checkFreeChannel();
						} else {
							value = el.getTextContent();
							if (value == null) {
								// defaults for a missing preference value
								switch (i) {
								
								case 0:
									value = "false";
									break;
								case 1:
									value = "10";
									break;
								case 2:
									value = "false";
									break;
								case 3:
									value = "1";
									break; 
								case 4:
									value = "true";
									break;          
								case 5:
									value = "false";
									break;  						
								case 6:
									value = "false";
									break;
								
								}
							}
						}
						setSetupInfo( setupKind, value );
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty kind, or while the AudioManager or document is missing.
	 */
	public String getSetupInfo(String kind) {
		String s = null;

		if (kind != null && kind.length() > 0) {
			if (mAudioManager != null) {
				if (mxmldoc != null) {
					// The recursive call uses the kind volume_android, so it takes the XML branch
					// and cannot recurse again; when that flag reads "true", volume reports the
					// live music-stream level instead of the stored text.
					if (true == SETUP_VOLUME.equals(kind) && true == Boolean.valueOf( getSetupInfo(SETUP_VOLUME_ANDROID ))	) {
						Integer curVol = mAudioManager
								.getStreamVolume(AudioManager.STREAM_MUSIC);
						s = curVol.toString();
					} else {
						Element el = (Element) mxmldoc.Get(
								"/system/storage/preference/%s", kind);
						if (el != null) {
							s = el.getTextContent();
						}
					}
				}
			}
		}

		return s;
	}

	/**
	 * Only the kinds with a branch below set needSave; any other kind, including volume_android,
	 * is only logged and is neither applied nor stored.
	 */
	public void setSetupInfo(String kind, String value) {
		if (kind != null && kind.length() > 0) {

			udebug.lm(33,	"setSetupInfo kind = %s , value = %s", kind, value);

			try {
				boolean needSave = false;

				if (SETUP_BRIGHTNESS.equals(kind)) {
					try {
						mBrightness = Integer.valueOf(value);
						setLEDBrightness(mBrightness);
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();

						// "true" and "false" step brightness up or down, and the stored value
						// becomes the resulting number. For example, with a saved "1", a value of
						// "true" stores "2" when serial control is present.
						if (true == "true".equals(value)) {
							setLEDBrightness(true);
							value = mBrightness.toString();
						} else if (true == "false".equals(value)) {
							setLEDBrightness(false);
							value = mBrightness.toString();
						} else {
							udebug.lm(31,
									"unknown brightness value %s", value);
						}
					}
					needSave = true;
				} else if (SETUP_VOLUME.equals(kind)) {
					try {
						// Numbers go straight to setVolume(int), and "true"/"false" step the
						// stream by one. A null or other text makes Integer.valueOf throw, which
						// the inner catch handles, so nothing is saved.
						if ( true != "true".equals(value) && true != "false".equals(value))	{
							setVolume(Integer.valueOf(value));
						} else 	{
							setVolume(Boolean.valueOf(value));
							value = mVolume.toString();
						}
						
						needSave = true;
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
						udebug.lm(31,
								"unknown volume value %s", value);
					}
				} else if (SETUP_VOLUME_MUTE.equals(kind)) {
					Boolean isMute = false;
					// A null value toggles the current mute state. A value equal to the current
					// state returns early, so nothing is written to either store.
					if (value != null) {
						isMute = Boolean.valueOf(value);
						if (isMute == mMute) {
							udebug.lm(33,
									"Already mute value set = %s, do nothing",	value);
							return;
						}
					} else {
						isMute = (!mMute) ? true : false;
					}

					udebug.lm(33, "Mute value set = %s", value);
					setVolumeMute(isMute);
					value = isMute.toString();
					needSave = true;
				} else if (SETUP_TV_TYPE.equals(kind)) {
					needSave = true;
				} else if (SETUP_LCD_BACKLIGHT.equals(kind)) {
					needSave = true;					
					setLCDBackLightOn( Boolean.valueOf(value) );
				} else if (SETUP_LED_COLOR.equals(kind)) {
					needSave = true;
					// The color names are mapped to the boolean strings before saving. Any other
					// text parses as false and turns the LED red.
					if( true == "green".equals(value))	{
						value = "true";
					}  else if( true == "red".equals(value))	{
						value = "false";
					} 
					
					setLEDColor( Boolean.valueOf(value) );
				} else {
					udebug.lm(31, "UnKnown %s", kind);
				}

				// Writes the possibly rewritten value under the kind as key. commit() writes
				// synchronously. The XML node's CDATA is updated only if the node already exists.
				if (true == needSave) {
					SharedPreferences pref = mContext.getSharedPreferences("setupinfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(kind, value);
					editor.commit();

					if (mxmldoc != null) {
						String targetNodePath = Utils.StringFormat("/system/storage/preference/%s",kind);
						Element e = (Element) mxmldoc.Get(targetNodePath);

						if (e != null) {
							mxmldoc.SetCDATA(e, value);
							mxmldoc.storage_update(true);
						}
					}
				}

			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
		}
	}

	// level 0 --> dark, 2 --> light, anything else --> normal
	public void setLEDBrightness(int level) {
		if (mSerialControl == null) {
			udebug.lm(31, "mSerialControl is null");
		} else {
			udebug.lm(33, "setLEDBrightness level = %d", level);

			// Stored before the switch, so an out-of-range level such as 5 is kept in mBrightness
			// while the LED gets LED_NORMAL.
			mBrightness = level;

			uSerialControl.LedBrighteness set = uSerialControl.LedBrighteness.LED_NORMAL;

			switch (level) {
			case 0:
				set = uSerialControl.LedBrighteness.LED_DARK;
				break;
			case 1:
				set = uSerialControl.LedBrighteness.LED_NORMAL;
				break;
			case 2:
				set = uSerialControl.LedBrighteness.LED_LIGHT;
				break;
			}

			mSerialControl.LEDBrightnessSelect(set);
		}
	}

	// Steps the saved brightness one level up or down, holding at the ends
	public void setLEDBrightness(boolean up) {
		if (mSerialControl == null) {
			udebug.lm(31, "mSerialControl is null");
		} else {
			udebug.lm(33, "setLEDBrightness level = %b", up);

			uSerialControl.LedBrighteness set = uSerialControl.LedBrighteness.LED_NORMAL;

			// The current step comes from the saved preference text, not from mBrightness. A level
			// already at an end returns before anything is sent to the LED.
			String curBrightness = getSetupInfo(SETUP_BRIGHTNESS);
			if (curBrightness != null && curBrightness.length() > 0) {
				mBrightness = 1;

				if (true == up) {
					if (true == "0".equals(curBrightness)) {
						mBrightness = 1;
					} else if (true == "1".equals(curBrightness)) {
						mBrightness = 2;
					} else {
						return;
					}
				} else {
					if (true == "1".equals(curBrightness)) {
						mBrightness = 0;
					} else if (true == "2".equals(curBrightness)) {
						mBrightness = 1;
					} else {
						return;
					}
				}
				switch (mBrightness) {
				case 0:
					set = uSerialControl.LedBrighteness.LED_DARK;
					break;
				case 1:
					set = uSerialControl.LedBrighteness.LED_NORMAL;
					break;
				case 2:
					set = uSerialControl.LedBrighteness.LED_LIGHT;
					break;
				}

				mSerialControl.LEDBrightnessSelect(set);
			} else {
				udebug.m(31, "saved brightness error");
			}
		}
	}

	// color 0 --> green, anything else --> red
	public void setLEDColor(int color) {
		if (mSerialControl == null) {
			udebug.lm(31, "mSerialControl is null");
		} else {
			udebug.lm(33, "setLEDColor color = %d", color);

			uSerialControl.LedColor set = uSerialControl.LedColor.LED_GREEN;

			switch (color) {
			case 0:
				set = uSerialControl.LedColor.LED_GREEN;
				break;
			default:
				set = uSerialControl.LedColor.LED_RED;
				break;
			}

			mSerialControl.LEDColorChange(set);
		}
	}

	private void setVolume(int level) {
		udebug.InFnc();
		if (mAudioManager == null) {
			udebug.lm(31, "mAudioManager is null");
		} else {
			// volume is handled here only when the Android volume setting is "false"
			boolean isAndroid = false == "false".equals( getSetupInfo(SETUP_VOLUME_ANDROID));
			
			if (true != isAndroid) {
				// Accepts 0 through VOLUME_MAX inclusive. For example, with a maximum of 15, a
				// level of 16 is logged and mVolume keeps its old value.
				if (level >= 0 && VOLUME_MAX >= level)
				{
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level,
							0);
					mVolume = level;
				}
				else
				{
					udebug.lm(31, "Volume value error %d", level);
				}
				
				udebug.lm(33, "setVolume level = %d", mVolume);
				
			}

		}
	}

	public void setVolume(boolean up) {
		udebug.InFnc();
		if (mAudioManager == null) {
			udebug.lm(31, "mAudioManager is null");
		} else {

			int curVol = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			boolean isAndroid = false == "false".equals( getSetupInfo(SETUP_VOLUME_ANDROID));
			if (true != isAndroid) {
				if (true == up) {
					int maxVol = mAudioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Steps the live stream level by one within 0 and its maximum, with no flags.
					// mVolume takes the result even when the level was already at an end.
					if (curVol < maxVol) {
						curVol++;
						mAudioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, curVol, 0);
					}
				}

				else {
					if (curVol > 0) {
						curVol--;
						mAudioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, curVol, 0);
					}
				}

				mVolume = curVol;
				udebug.lm(33, "setVolume level = %s, [[[%d]]]",
						(up) ? "up" : "down", mVolume);
			}

		}
	}

	
	
	public void setVolumeMute(boolean mute) {
		udebug.InFnc();
		if (mAudioManager == null) {
			udebug.lm(31, "mAudioManager is null");
		} else {
			
			// The saved volume is reapplied around the mute change: set before muting, and after
			// unmuting. A null or non-numeric saved volume makes Integer.valueOf throw before
			// mMute changes.
			if ( true == mute )	{
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.valueOf( getSetupInfo(SETUP_VOLUME )) , 0);
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true );
			}
			else	{
				mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false );
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.valueOf( getSetupInfo(SETUP_VOLUME )) , 0);
			}

			 
			mMute = mute;
		}
	}
	
	
	
	
	
	/**
	 * Returns "true" as soon as any channel element has type "100". It returns "false" when none
	 * match or the list is empty. The result is a string so it can be passed on like any other
	 * setup value.
	 */
	public String checkFreeChannel() {
		udebug.InFnc();
		String ret = "false";

		uXmlDoc xml = new uXmlDoc();
		NodeList channelList = xml.Gets("channel");
		if (null != channelList && 0 < channelList.getLength()) {
			for (int idx = 0; idx < channelList.getLength(); idx++) {
				Element n = (Element) channelList.item(idx);
				if (null != n) {
					String channelType = n.getAttribute("type");
					if (null != channelType && true == "100".equals(channelType)) {
						ret = "true";
						udebug.m(32, "loading setup............... Free channel mode [[["+ ret +"]]]"  );     	
						break;
					}
				}
			}               

			if ( true != "true".equals(ret ))	{
				udebug.m(32, "loading setup............... Free channel mode [[["+ ret +"]]]"  );     		
			}
		}   else    {
			udebug.m(32, "loading setup............... channelList none [[[true]]]"  );     	
		}

		return ret;
	}



	/**
	 * The boolean selects between the two backlight states; nothing is sent without serial
	 * control.
	 */
	public void setLCDBackLightOn(boolean on) {
		if (mSerialControl == null) {
			udebug.lm(31, "mSerialControl is null");
		} else {						
			if( true == on )	{
				mSerialControl.LCDBackLightOnOff(uSerialControl.LcdBacklight.LCD_BACKLIGHT_ON);
			} else	{
				mSerialControl.LCDBackLightOnOff(uSerialControl.LcdBacklight.LCD_BACKLIGHT_OFF);
			}
		}
	}

	
	
	public void setLEDColor(boolean green) {
		if (mSerialControl == null) {
			udebug.lm(31, "mSerialControl is null");
		} else {						
			if( true == green )	{
				mSerialControl.LEDColorChange(uSerialControl.LedColor.LED_GREEN);
			} else	{
				mSerialControl.LEDColorChange(uSerialControl.LedColor.LED_RED);
			}
		}
	}


}
