// Stand-in for com.telechips.android.iptv.IPTVPlayer (vendor platform class); a device IPTV player
// that keeps its state (source address, socket, mode, surface, listeners) and decodes nothing.
// It reports playing while started with its socket running in play mode.
package com.telechips.android.iptv;

import android.view.SurfaceHolder;

public class IPTVPlayer {
	private static final int ACTIVEMODE_PLAY = 1;

	public interface OnErrorListener {
		boolean onError(IPTVPlayer mp, int what, int extra);
	}

	public interface OnDVBParsingCompletionListener {
		void onDVBParsingCompletion(IPTVPlayer mp, IPTVSIData data);
	}

	private OnErrorListener mOnErrorListener;
	private OnDVBParsingCompletionListener mOnDVBParsingCompletionListener;
	private SurfaceHolder mHolder;
	private boolean mScreenOnWhilePlaying;
	private boolean mStarted;
	private boolean mSocketInit;
	private boolean mSocketRunning;
	private int mActiveMode;
	private String mIp;
	private int mPort;
	private int mPlayerMode;

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnDVBParsingCompletionListener(OnDVBParsingCompletionListener listener) {
		mOnDVBParsingCompletionListener = listener;
	}

	public void prepare() {
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
		mScreenOnWhilePlaying = screenOn;
	}

	public synchronized void start() {
		mStarted = true;
	}

	public synchronized void stop() {
		mStarted = false;
	}

	public synchronized void release() {
		mStarted = false;
		mSocketInit = false;
		mSocketRunning = false;
		mHolder = null;
		mOnErrorListener = null;
		mOnDVBParsingCompletionListener = null;
	}

	public void setDisplay(SurfaceHolder holder) {
		mHolder = holder;
	}

	public void setSurface() {
	}

	public void useSurface() {
	}

	public void releaseSurface() {
		mHolder = null;
	}

	/** Starts a new session: the mode goes back to standby until set again. */
	public synchronized void execute() {
		mActiveMode = 0;
	}

	public synchronized void setIPInfo(int port, String ip, int mode) {
		mPort = port;
		mIp = ip;
		mPlayerMode = mode;
	}

	public synchronized void setSocketInit() {
		mSocketInit = true;
	}

	public synchronized void setSocketStart() {
		mSocketRunning = mSocketInit;
	}

	public synchronized void setSocketStop() {
		mSocketInit = false;
		mSocketRunning = false;
		mActiveMode = 0;
	}

	public synchronized void setActiveMode(int mode) {
		mActiveMode = mode;
	}

	public synchronized boolean isPlaying() {
		return mStarted && mSocketRunning && mActiveMode == ACTIVEMODE_PLAY;
	}
}
