/*
 * Holds the shared string, path and flag constants for the bridge package, and two helpers that
 * build strings from them. InitPath rewrites the mutable SD card paths under a chosen project
 * folder, so code that reads those fields sees the new layout only after that call. MacroKey looks
 * up a key in a private table and falls back to the key itself. Macro(String) fills the $MAC$ and
 * $IPV4$ placeholders with the device's current interface address and IP address.
 */
package com.android.metro.bridge;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TreeMap;

public class uDEF {
    /**
     * Targets are matched as exact lowercase strings, and the overlay and OSD entries are single
     * short words such as top, mute or channel rather than prefixed names.
     */
    public static final String TARGET_TEMP                              = "temp";
    public static final String TARGET_STORAGE                           = "storage";
    public static final String TARGET_INFO                              = "info";
    public static final String TARGET_SYSTEM                            = "system";
    public static final String TARGET_NETWORK_CONTROLLER                = "network_controller";
    public static final String TARGET_DISPLAY_CONTROLLER                = "display_controller";
    public static final String TARGET_VIDEO                             = "video";
    public static final String TARGET_METRO                             = "metro";
    public static final String TARGET_WINDOW1                           = "window1";
    public static final String TARGET_WINDOW2                           = "window2";
    public static final String TARGET_POPUP                             = "popup";
    public static final String TARGET_OVERLAY_TOP                       = "top";
    public static final String TARGET_OVERLAY_BOTTOM                    = "bottom";
    public static final String TARGET_OVERLAY_HIDDEN                    = "hidden";
    public static final String TARGET_OVERLAY_CENTER                    = "center";
    public static final String TARGET_OVERLAY_OSD_MUTE                  = "mute";
    public static final String TARGET_OVERLAY_OSD_CHANNEL_NUMBER        = "channel";
    public static final String TARGET_OVERLAY_OSD_WATCH_TIME_END        = "watch";
    public static final String TARGET_OVERLAY_OSD_REMAIN_TIME           = "remain";

    public static final String NETWORK_TYPE_STATIC                      = "static";
    public static final String NETWORK_TYPE_DHCP                        = "dhcp";
    public static final String NETWORK_TYPE_MANUAL                      = "manual";
    /**
     * These are Linux interface names; Macro reads the same two names literally, trying eth0
     * before wlan0.
     */
    public static final String NETWORK_DEVICE_WIFI                      = "wlan0";
    public static final String NETWORK_DEVICE_ETHERNET                  = "eth0";
    /**
     * Dotted netmasks by prefix length: class A keeps the first octet (/8), B the first two (/16),
     * C three (/24), and the D value sets all 32 bits.
     */
    public static final String SUBNET_CLASS_A                           = "255.0.0.0";
    public static final String SUBNET_CLASS_B                           = "255.255.0.0";
    public static final String SUBNET_CLASS_C                           = "255.255.255.0";
    public static final String SUBNET_CLASS_D                           = "255.255.255.255";

    public static final String RESPONSE_OK                              = "ok";
    public static final String RESPONSE_FAIL                            = "fail";
    public static final String USER_AGENT                               = "metro";
    /**
     * A file-scheme URL into the app's bundled asset folder, so the factory page loads locally
     * rather than over HTTP.
     */
    public static final String FACTORY_PAGE                             = "file:///android_asset/setup/factory.html";

    public static final String FACTORY_PREFIX                           = "11.";

    public static final String FILE_SEPERATOR                           = "/";
    public static final String SETUP_NAME                               = "setupinfo";
    public static final String SETUP_VALUE                              = "setupvalue";


    public static final String NAME_SHOW_SERVICE           = "ShowService";
    public static final String NAME_MANAGER                = "Manager";
    public static final String NAME_SYSTEM_SETTING_SERVICE = "SystemSettings";
    public static final String NAME_LAUNCHER               = "Launcher";

    /**
     * Bit flags meant to be combined with OR and tested with AND: CMD_ON | SDCARD_UNMOUNT gives
     * 0x3, and NONE sets no bit.
     */
    public static final long MASK_TEST_OPTION_NONE          = 0x00000000L;
    public static final long MASK_TEST_OPTION_CMD_ON        = 0x00000001L;
    public static final long MASK_TEST_OPTION_SDCARD_UNMOUNT= 0x00000002L;

    /**
     * A single shared formatter with millisecond precision, fixed to the Korean locale so the
     * output does not follow the device language.
     */
    public static final SimpleDateFormat TimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.KOREA);

    /**
     * The /data log paths are final and built once from PathData, so InitPath never changes them.
     */
    public static final String PathData                 = "/data";
    public static final String PathDataLog              = PathData+"/log";
    public static final String PathDataLogFile          = PathDataLog+"/logcat.txt";
    public static final String PathDataLogStartFile     = PathDataLog+"/logcat.start";

    /**
     * The SD card paths are non-final so InitPath can rewrite them; until then they assume the
     * project folder metro, for example PathSDCARD_main is /sdcard/metro/main.
     */
    public static String PathSDCARD                     = "/sdcard";
    public static String PathSDCARD_project             = PathSDCARD           + "/metro";
    public static String PathSDCARD_main                = PathSDCARD_project   + "/main";
    public static String PathSDCARD_storage             = PathSDCARD_project   + "/storage";
    public static String PathSDCARD_storage_database    = PathSDCARD_project   + "/storage/database";
    public static String PathSDCARD_download            = PathSDCARD_project   + "/download";
    public static String PathSDCARD_download_firmware   = PathSDCARD_project   + "/download/firmware";
    public static String PathSDCARD_download_main       = PathSDCARD_project   + "/download/main";
    public static String PathSDCARD_download_apps       = PathSDCARD_project   + "/download/apps";
    public static String PathSDCARD_log                 = PathSDCARD_project   + "/log";
    public static String PathSDCARD_log_metro           = PathSDCARD_log       + "/metro";
    public static String PathSDCARD_storage_storage_xml = PathSDCARD_storage   + "/storage.xml";
    public static String PathSDCARD_storage_downloads_xml= PathSDCARD_storage   + "/downloads.xml";
    public static String PathSDCARD_main_init_html      = PathSDCARD_main      + "/init.html";
    /**
     * InitPath does not reassign this field, so it stays /sdcard/metro/log/cmd_con whatever
     * project name is passed.
     */
    public static String PathSDCARD_log_cmd_on          = PathSDCARD_project   + "/log/cmd_con";

    /**
     * Each assignment reads a field set above it, so the project folder must be set first, then
     * the folders, then the files. For example, InitPath("demo") gives
     * /sdcard/demo/storage/storage.xml. Values copied from these fields before the call keep the
     * old strings.
     */
    public static void InitPath(String project){
        PathSDCARD_project              = uDEF.PathSDCARD + "/" + project;
        PathSDCARD_main                 = PathSDCARD_project   + "/main";
        PathSDCARD_storage              = PathSDCARD_project   + "/storage";
        PathSDCARD_storage_database     = PathSDCARD_project   + "/storage/database";
        PathSDCARD_download             = PathSDCARD_project   + "/download";
        PathSDCARD_download_main        = PathSDCARD_download  + "/main";
        PathSDCARD_download_apps        = PathSDCARD_download  + "/apps";
        PathSDCARD_download_firmware    = PathSDCARD_download  + "/firmware";
        PathSDCARD_log                  = PathSDCARD_project   + "/log";
        PathSDCARD_log_metro            = PathSDCARD_log   + "/metro";
        PathSDCARD_main_init_html       = PathSDCARD_main      + "/init.html";
        PathSDCARD_storage_storage_xml  = PathSDCARD_storage   + "/storage.xml";
        PathSDCARD_storage_downloads_xml= PathSDCARD_storage   + "/downloads.xml";
    }

    /**
     * A sorted key-to-value table that is filled only through the private Macro(key, value).
     */
    private static TreeMap<String, String> map_macro = new TreeMap<String, String>();
    private static void Macro(String key, String value){
        map_macro.put(key, value);
    }
    /**
     * Returns the mapped value, or the key unchanged when no entry exists, so MacroKey("abc") with
     * no entry returns "abc".
     */
    public static String MacroKey(String key){
        String svalue = map_macro.get(key);
        if(svalue!=null){
            return svalue;
        }
        return key;
    }

    public static String Macro2(String value){
        return "";
    }


    /**
     * value must be non-null. String.replace substitutes every occurrence of each placeholder, so
     * "$MAC$-$MAC$" gets the address twice.
     */
    public static String Macro(String value) {
        String smac = Utils.getMACAddress("eth0");
        if(smac!=null){
            smac = smac.trim();
        }
        // Falls back to wlan0 when eth0 yields null or only whitespace. The wlan0 result is not
        // trimmed.
        if(smac==null || smac.length()<=0){
            smac = Utils.getMACAddress("wlan0");
        }

        value=value.replace("$MAC$", smac);

        String sip = Utils.getIPAddress(true);
        value=value.replace("$IPV4$",sip);

        return value;
    }

    /**
     * These paths are final and built straight from PathSDCARD, so they stay under
     * /sdcard/manager/storage regardless of InitPath.
     */
    public static final String PathSdcardAppsKillMetro      = PathSDCARD           + "/manager/storage/kill_metro";
    public static final String PathSdcardDisplayResolution  = PathSDCARD           + "/manager/storage/display.conf";
}
