/*
 * An ImageView that logs key and touch events through uDebug, then passes each one to the standard
 * handling unchanged, and can hide itself after a delay. Every constructor runs init, which makes
 * the Handler and the runnable that sets the view to GONE.
 */
package com.android.metro.tools;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;

public class uImageView extends ImageView {
	private uDebug	udebug	= new uDebug(32, "[ImageView]");
	private Handler mHandler		= null;
	private Runnable mHideRunnable	= null;

	public uImageView(Context context) {
		super(context);
		init();
	}

	public uImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public uImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		udebug.InFnc();
		udebug.dkey(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		udebug.InFnc();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		udebug.InFnc();
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		udebug.InFnc();
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		udebug.InFnc();
		return super.onTouchEvent(event);
	}

	/**
	 * new Handler() binds to the Looper of the constructing thread, so the view must be built on a
	 * thread with one, normally the UI thread.
	 */
	private void init() {
		udebug.InFnc();

		if (null == mHandler) {
			mHandler	= new Handler();
		}

		if (null==mHideRunnable) {
			mHideRunnable = new Runnable() {
				@Override
				public void run() {
					setVisibility(View.GONE);
				}
			};
		}
	}

	public void SetBridge(uBridge bridge)
	{
	}

	/**
	 * INVISIBLE keeps the view's layout space, unlike the GONE that hideAfter sets.
	 */
	public void setSetup() {
		/* 동작 설정 */
		setFocusable(false);
		setClickable(false);
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Any pending hide is cancelled first, so repeated calls restart the countdown. For example,
	 * hideAfter(3000) hides the view three seconds after the last call.
	 */
	public void hideAfter(long time) {
		if (null == mHandler || null == mHideRunnable) {
			init();
		}

		mHandler.removeCallbacks(mHideRunnable);
		mHandler.postDelayed(mHideRunnable, time);
	}
}
