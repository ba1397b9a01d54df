package com.android.metro.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.android.metro.bridge.uDebug;

/**
 * Wraps SurfaceView so one Callback receives surface lifecycle, attach/detach and key events; the
 * view registers itself as its own SurfaceHolder.Callback in init().
 */
public class uSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private uDebug udebug = new uDebug( 32, "[SurfaceView]" );
	

	
	
	public uSurfaceView(android.content.Context context) {
		super(context);		
		init();
	}
	
	
	public uSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	public uSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	
	public boolean isShow()	{
		return View.VISIBLE == this.getVisibility();
	}
	
	public void show()	{
		udebug.InFnc();
		// Only changes visibility when it differs, so repeated show() calls do not re-trigger a
		// layout pass.
		if ( View.VISIBLE != this.getVisibility() )	{
			this.setVisibility( View.VISIBLE );
		}
	}
	
	
	public void hide()	{
		udebug.InFnc();
		// Uses GONE rather than INVISIBLE, so a hidden view takes no layout space; isShow() then
		// reports false.
		if ( View.GONE != this.getVisibility() )	{		
			this.setVisibility( View.GONE );
		}
	}

	
	private void init()	{
		getHolder().addCallback( this );
		// SURFACE_TYPE_PUSH_BUFFERS is ignored on newer platform levels, where the type is set
		// automatically.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	
	/* Callback --[ 사용자정의 Interface ] */
	public interface Callback	{
		
		/*----------------------------------------------------
	          	 SurfaceHolder.Callback   class
		 --------------------------------------------------*/			
		public void onSurfaceView_surfaceChanged(SurfaceHolder holder, int format, int widht, int height );
		public void onSurfaceView_surfaceCreated(SurfaceHolder holder);
		public void onSurfaceView_surfaceDestroyed(SurfaceHolder holder);
		public void onSurfaceView_Attached();
		public void onSurfaceView_Detached();
		
		
		/*----------------------------------------------------
		  	   Key event
			--------------------------------------------------*/		
		public boolean onSurfaceView_dispatchKeyEvent(KeyEvent event);
	}
	
	
	/* Callback 변수 */	
	private Callback	callback = null;
	
	
	/* Callback 에 대한 객체 입니다. */
	public void SetCallback( Callback cb )	{
		// Passing null detaches the listener; every forward checks for null, so events are then
		// simply dropped.
		callback= cb;
	}
	
	
	
	/*----------------------------------------------------
          	 SurfaceHolder.Callback   class
	 --------------------------------------------------*/	
	
	/**
	 *	surfaceCreated is called immediately after the surface is first created.
	 *
	*/
	public void surfaceCreated(SurfaceHolder holder)	{
		udebug.InFnc();
		if ( null != callback )	callback.onSurfaceView_surfaceCreated(holder);
	}
		
	
	
	/**
	 * surfaceDestroyed is called immediately before a surface is being destroyed. 
	 * After returning from this call, you should no longer try to access this surface. 
	 * If you have a rendering thread that directly accesses the surface, you must ensure 
	 * that thread is no longer touching the Surface before returning from this function.
	 *
	*/
	public void surfaceDestroyed(SurfaceHolder holder)	{
		udebug.InFnc();
		if ( null != callback )	callback.onSurfaceView_surfaceDestroyed(holder);
		
	}
		
	/**
	 * surfaceChanged is called immediately after any structural changes
	 * (format or size) have been made to the surface.
	*/
	public void surfaceChanged(SurfaceHolder holder, int format, int widht, int height)	{
		udebug.InFnc();
		if ( null != callback )	callback.onSurfaceView_surfaceChanged(holder, format, widht, height);
	}
	
	
	
	@Override
	protected void onAttachedToWindow() 	{
		udebug.InFnc();
		// The superclass runs first so the surface machinery is attached before the callback is
		// told.
		super.onAttachedToWindow();
		if ( null != callback )	callback.onSurfaceView_Attached();
	}
	
	
	@Override
	protected void onDetachedFromWindow() 	{
		udebug.InFnc();
	
		// The callback is told before the superclass tears down the window, while the surface may
		// still be reachable.
		if ( null != callback )	callback.onSurfaceView_Detached();
		super.onDetachedFromWindow();
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A true result from the callback consumes the event and the superclass never sees it;
		// false or no callback falls through to normal dispatch.
		boolean ret = true;
		
		if (null != callback )	{	
			boolean result = callback.onSurfaceView_dispatchKeyEvent( event );
			
			if ( true == result )	{
				return ret;
			}
		}
				
		
		ret = super.dispatchKeyEvent( event );
	
		return ret;
	
	}
	
}
