/*
 * Wraps one on-screen component behind a type code chosen at construction: a video surface with
 * its player, a web view, an overlay web view, or an OSD text or image view. The value in type
 * decides which cast of the shared mview field each method uses. Methods do nothing when mview is
 * null or the type does not match. Visibility changes are posted to the UI thread through
 * MainActivity.thiz, so Show and Hide return before the change takes effect. Open, SetText, the
 * image setters and SetBridge each route a single call to whichever component the type names.
 */
package com.android.metro.tools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.metroapp.MainActivity;

public class uView
{
	private uDebug udebug = new uDebug(32, "[View]");
	/*
	** public const static variable
	*/
	// view type of uView
	final public static int TYPE_VIDEO = 0;
        final public static int TYPE_WEB = 1;
        final public static int TYPE_OVERLAY_WEB = 3;
        final public static int TYPE_OVERLAY_OSD_TEXT = 4;
        final public static int TYPE_OVERLAY_OSD_IMAGE = 5;

	/*
	** private variable
	*/
	private Object mview = null;
	private String name = "";
	private int type = TYPE_WEB;
	/**
	 * Created only for TYPE_VIDEO and stays null for every other type.
	 */
	private uPlayer mplayer = null;
	
	/*
	** Constructor
	*/
	public uView(String sname, Activity act, int id, int itype)
	{
		// Looks the view up in the activity by id and hides it; an itype outside the five cases
		// leaves mview null, so isNull() is true and every other method becomes a no-op.
		type = itype;
		name = sname;
		
		switch(type)
		{
			case TYPE_VIDEO:
				mplayer = new uPlayer();
				// initial surface video view
				mview = (uSurfaceView)act.findViewById(id);
				((uSurfaceView)mview).setVisibility(View.GONE);
				// Hands the surface to the player, which is what later Open calls on a video view
				// drive.
				mplayer.SurfaceViewSet(((uSurfaceView)mview));
				break;
				
			// Both web types share this path; only TYPE_OVERLAY_WEB passes true to setSetup.
			case TYPE_OVERLAY_WEB:
			case TYPE_WEB:
				mview = (uWebView)act.findViewById(id);
                ((uWebView)mview).setSetup(TYPE_OVERLAY_WEB==type?true:false);
				((uWebView)mview).setVisibility(View.GONE);
				((uWebView)mview).setName(sname);
				break;
				
			case TYPE_OVERLAY_OSD_TEXT:
				mview = (uTextView)act.findViewById(id);
				((uTextView)mview).setSetup();
				((uTextView)mview).setVisibility(View.GONE);
				break;
			
			case TYPE_OVERLAY_OSD_IMAGE:
				mview = (uImageView)act.findViewById(id);
				((uImageView)mview).setSetup();
				((uImageView)mview).setVisibility(View.GONE);
				break;
		}
		
		// findViewById returns null when the id is not in the activity's layout, so the
		// full-screen, hidden-navigation flags are applied only when a view was found.
		if (mview != null) {
			((View)mview).setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
				View.SYSTEM_UI_FLAG_LOW_PROFILE
			);
		}
		
	}
	
	/**
	 * Wraps a view built elsewhere instead of looking one up; the caller must pass an object whose
	 * class matches itype, since the casts here and in later methods depend on it.
	 */
	public uView(String sname, Object view, int itype)
	{
		mview = view;
                type = itype;
                name = sname;

                // OSD views passed in here get no setup call; a video view gets its player.
                if (TYPE_WEB == type || TYPE_OVERLAY_WEB == type) {
                        ((uWebView)mview).setSetup(TYPE_OVERLAY_WEB==type?true:false);
                        ((uWebView)mview).setName(sname);
                }
                else if (TYPE_VIDEO == type) {
                        mplayer = new uPlayer();
                        mplayer.SurfaceViewSet((uSurfaceView)mview);
                }

		// Hide posts the GONE change to the UI thread, so the view may still be visible when the
		// constructor returns.
		Hide();
	}
	
	public Boolean isNull()
	{
		return (null == mview)?true:false;
	}

	public int GetType()
	{
		return type;
	}
	
	
	public uPlayer GetPlayer()
	{
		return this.mplayer;
	}

	public uImageView GetImageView()
	{
		// Returns null for any other type, so the cast in _getimageview is never reached on the
		// wrong kind of view.
		return (TYPE_OVERLAY_OSD_IMAGE!=type)?null:_getimageview();
	}

	public uTextView GetTextView()
	{
		return (TYPE_OVERLAY_OSD_TEXT!=type)?null:_gettextview();
	}
	
	public View GetView() {
		return ((View)mview);
	}
	
	public uSurfaceView GetVideoView()
	{
		// Unlike the other getters this casts without checking type, so it is only meaningful on a
		// TYPE_VIDEO view.
		return _getvideoview();
	}

	public uWebView GetWebView()
	{
		return (TYPE_WEB!=type && TYPE_OVERLAY_WEB!=type)?null:_getweb();
	}
	
	public String GetName()
	{
		return name;
	}
	
	public void Show()
	{
		if (!isNull())
		{
			switch(type)
			{
				case TYPE_VIDEO:
					// Without a live activity there is no UI thread to post to, and the view is
					// left unchanged.
					if (MainActivity.thiz != null)
					{
						MainActivity.thiz.runOnUiThread(
							new Runnable()
							{
								@Override
								public void run()
								{
									// The visibility check runs on the UI thread, so repeated Show
									// calls do not reapply VISIBLE.
									if (((View)mview).getVisibility() != View.VISIBLE) {
										udebug.lm(33, "((View) mview).setVisibility(View.VISIBLE)");
										((View)mview).setVisibility(View.VISIBLE);
									}
								}
							}
						);
					}
					break;
					
				case TYPE_WEB:
				case TYPE_OVERLAY_WEB:
				case TYPE_OVERLAY_OSD_TEXT:
				case TYPE_OVERLAY_OSD_IMAGE:
					if (MainActivity.thiz != null)
					{
						MainActivity.thiz.runOnUiThread(
							new Runnable()
							{
								@Override
								public void run()
								{
									if (((View)mview).getVisibility() != View.VISIBLE)
									{
										((View)mview).setVisibility(View.VISIBLE);
										// Only a plain web view requests focus when shown, first
										// generally and then toward the right; overlays and OSD
										// views just become visible.
										if (TYPE_WEB == type)
										{
											((View)mview).requestFocus();
											((View)mview).requestFocus(View.FOCUS_RIGHT);
										}
									}
								}
							}
						);
					}
					break;
			}
		}
	}
	
	public void Hide()
	{
		if (!isNull())
		{
			switch(type)
			{
				case TYPE_VIDEO:
				case TYPE_WEB:
				case TYPE_OVERLAY_WEB:
				case TYPE_OVERLAY_OSD_TEXT:
				case TYPE_OVERLAY_OSD_IMAGE:
					if (MainActivity.thiz != null)
					{
						MainActivity.thiz.runOnUiThread(
							new Runnable()
							{
								@Override
								public void run()
								{
									if (View.GONE != ((View)mview).getVisibility())
									{
										((View)mview).setVisibility(View.GONE);
									}
								}
							}
						);
					}
					break;
			}
		}
	}

	public Boolean isShow()
	{
		// Reads visibility on the calling thread, so just after Show or Hide it can report the old
		// state until the posted Runnable has run.
		return (isNull())?false:
			(
				( TYPE_VIDEO == type ||
				  TYPE_WEB== type ||
				  TYPE_OVERLAY_WEB == type ||
				  TYPE_OVERLAY_OSD_TEXT == type|| 
				  TYPE_OVERLAY_OSD_IMAGE == type
				) ?
				(View.VISIBLE == ((View)mview).getVisibility())?true:false:
				false
			)
		;
	}

	/**
	 * Returns false when mview is null; for OSD types nothing is loaded, yet the result is true.
	 */
	public Boolean Open(String url, String... opt)
	{
		Boolean br = false;

		if (isNull())
			br = false;
		else
		{
			br = true;
		
			if (TYPE_WEB == type || TYPE_OVERLAY_WEB == type)
			{
				Boolean buri = false;
				Uri uri = Uri.parse(url.trim());
				udebug.lm(33, "uri.getScheme() = %s", uri.getScheme());
				if (uri.getScheme() != null) {
					buri = true;
				} else {
					if (url.startsWith("file://")) {
						buri = true;
					} else {
						buri = false;
					}
				}

				uWebView webview = _getweb();
				if (webview == null) {
					br = false;
				} else {
					if (true == buri) {
						udebug.lm(33, "loadUrl : %s", url);
						webview.loadUrl(url);
					} else {
						webview.JavaScriptCallback(url);
					}
				}
			}
			else if (type == TYPE_VIDEO)
			{
				// With no option the command is "open <url>" sent through cmdSend; otherwise only
				// the first option is appended as "open <url> <opt>" and cmdPost is used.
				if (opt == null || 1 > opt.length)
				{
					_getplayer().cmdSend("%s %s", "open", url);
				}
				else
				{
					_getplayer().cmdPost("%s %s %s", "open", url, opt[0]);
				}
			}
		}

		return br;
	}

	public void SetText(String str)
	{
		if (!isNull())
		{
			switch(type)
			{
				case TYPE_OVERLAY_OSD_TEXT:
					_gettextview().setText(str);
					break;
				default:
					break;
			}
		}
	}

	public String GetText(int id)
	{
		String ret = null;

		if (!isNull())
		{
			switch(type)
			{
				case TYPE_OVERLAY_OSD_TEXT:
					// Returns null for any type other than TYPE_OVERLAY_OSD_TEXT.
					ret = (String)_gettextview().getText();
					break;

				default:
					ret = null;
			}
		}
		return ret;
	}

	public void SetWindowPos(int x, int y, int w, int h)
	{
		if (!isNull())
		{
			View v = ((View)mview);
			// Positions are computed against a fixed 1280x720 area rather than the display size.
			int screenWidth = 1280;
			int screenHeight = 720;

			// Negative x or y clamps to 0, and a negative w or h becomes the full 1280 or 720.
			if (x<0) x=0;
			if (y<0) y=0;
			if (w<0) w=screenWidth;
			if (h<0) h=screenHeight;

			udebug.lm(33, "current layout(x,y,w,h displayWidth, displayHeight) = %d,%d,%d,%d (%d,%d)", x, y, w, h, screenWidth, screenHeight);

			if (TYPE_OVERLAY_OSD_TEXT == type ||
				TYPE_OVERLAY_OSD_IMAGE == type ||
				TYPE_OVERLAY_WEB == type
				)
			{
				// overlay views are placed through the window manager
				final WindowManager windowManager =
				(WindowManager) v.getContext().getSystemService(Context.WINDOW_SERVICE);

				// updateViewLayout only changes a view already added through this WindowManager;
				// with TOP|LEFT gravity, x and y are offsets from the top-left corner.
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					w,
					h,
					x,
					y,
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
					PixelFormat.TRANSLUCENT
				);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				windowManager.updateViewLayout(v, params);
			}
			else
			{
				// and set the size and position.
				ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(v.getLayoutParams());

				mp.width  = w;
				mp.height = h;

				// w and h are reused as right and bottom margins so the view fills the box
				// exactly: x=100, y=50, w=640, h=360 gives margins 100,50,540,310; a box reaching
				// past 1280x720 gives a negative margin.
				w = screenWidth - (mp.width+x);
				h = screenHeight - (mp.height+y);

				udebug.lm(35, "margin(l,t,r,b) = %d,%d,%d,%d (%d,%d)", x, y, w, h, screenWidth, screenHeight);

				mp.setMargins(x, y, w, h);

				// These params take effect only if the view's parent is a RelativeLayout.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mp);
				v.setLayoutParams(lp);
			}
		}
	}

	public void SetImageResource(int id)
	{
		if (!isNull())
		{
			switch(type)
			{
				case TYPE_OVERLAY_OSD_IMAGE:
					_getimageview().setImageResource(id);
					break;
				default:
					break;
			}
		}
	}

	public void SetImageDrawable(Drawable d)
	{
		if (!isNull())
		{
			switch(type)
			{
				case TYPE_OVERLAY_OSD_IMAGE:
					_getimageview().setImageDrawable(d);
					break;
				default:
					break;
			}
		}
	}

	public void SetImageBitmap(Bitmap b)
	{
		if (!isNull())
		{
			switch(type)
			{
				case TYPE_OVERLAY_OSD_IMAGE:
					_getimageview().setImageBitmap(b);
					break;
				default:
					break;
			}
		}
	}

	public void SetBridge(uBridge mb)
	{
		if (!isNull())
		{
			// Each type forwards the bridge to its own component: the player for video, otherwise
			// the view itself.
			if (TYPE_WEB == type || TYPE_OVERLAY_WEB == type)
				_getweb().SetBridge(mb);
			else if (type == TYPE_VIDEO)
				_getplayer().SetBridge(mb);
			else if (TYPE_OVERLAY_OSD_TEXT == type)
				_gettextview().SetBridge(mb);
			else if (TYPE_OVERLAY_OSD_IMAGE == type)
				_getimageview().SetBridge(mb);
		}
	}
	
	
	private uPlayer _getplayer()
	{
		return mplayer;
	}
	
	private uSurfaceView _getvideoview()
	{
		return (uSurfaceView)mview;
	}
	
	private uWebView _getweb()
	{
		return (uWebView)mview;
	}

	private uTextView _gettextview()
	{
		return (uTextView)mview;
	}

	private uImageView _getimageview()
	{
		return (uImageView)mview;
	}
	
    /**
     * Lets a key handler report whether a key callback has finished; uView passes it straight to
     * the web view.
     */
    public interface Callback 
    {
		public void setKeyCallbackDone(boolean done);
		public boolean getKeyCallbackDone();
    }

    public void SetKeyCallbackDone(Callback cb)
    {
		// _getweb only casts mview, so this branch logs only when mview is null; the view must be
		// a web type for the cast to succeed.
		if (_getweb() == null) {
			udebug.lm(31, "mview is null");
		} else {
			_getweb().setKeyCallbackDone(cb);
		}
    }
	
}
