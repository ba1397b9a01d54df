// Stand-in for com.telechips.android.iptv.IPTVSIData (vendor platform class); the service
// information a stream carries. Nothing is parsed, so it holds nothing.
package com.telechips.android.iptv;

public class IPTVSIData {
}
