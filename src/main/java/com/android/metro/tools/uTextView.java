/*
 * A TextView that logs every key and touch callback and then defers to TextView unchanged.
 * setSetup turns it into an empty, unfocusable, unclickable, invisible placeholder. SetBridge
 * accepts a bridge but ignores it.
 */
package com.android.metro.tools;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;

public class uTextView extends TextView {

	private uDebug udebug = new uDebug( 32, "[TextView]" );
	private Handler	mHandler = null;
	
	public uTextView(Context context) {
		super(context);
		init();
	}

	
	public uTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	
	public uTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	
	
	private void init()	{
		udebug.InFnc();
		if ( null == mHandler )	{
			// new Handler() binds to the constructing thread's Looper, so the view has to be built
			// on a thread that has one, such as the UI thread.
			mHandler = new Handler();
		}
	}
	
	public void SetBridge( uBridge bridge )	{
	
	}
	
	
	public void setSetup()	{
		this.setFocusable( false );
		this.setClickable( false );

		this.setText( "" );
		
		// INVISIBLE keeps the view's layout space, unlike GONE.
		this.setVisibility( View.INVISIBLE );
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		udebug.InFnc();
		udebug.dkey( event );
		return super.dispatchKeyEvent( event );
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )	{
		udebug.InFnc();
		return super.onKeyDown( keyCode, event );
	}
	
	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		udebug.InFnc();
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		udebug.InFnc();
		return super.onKeyUp( keyCode, event );
	}
	
	 @Override 
	 public boolean onTouchEvent(MotionEvent event)	{
		udebug.InFnc();
		return super.onTouchEvent(event);
	 }	

}
