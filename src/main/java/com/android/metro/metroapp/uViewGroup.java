/*
 * Holds four uView slots (video, two windows and popup) and tracks focus as the highest-indexed
 * view that is showing, which is recomputed before most operations. Showing a view other than
 * video focuses it and hides every slot above it, so higher slots act as layers over lower ones. A
 * bridge passed to SetBridge goes to the current views and to views added later. Once a bridge is
 * set, web views added afterwards also get the shared key-callback object.
 */
package com.android.metro.metroapp;

import com.android.metro.bridge.uBridge;
import com.android.metro.tools.uView;

public class uViewGroup {
	public final static int VIEW_VIDEO   = 0;
	public final static int VIEW_WINDOW1 = 1;
	public final static int VIEW_WINDOW2 = 2;
	public final static int VIEW_POPUP   = 3;
	public final static int VIEW_MAX     = 4;
	
	private uView[] mViews = null;
	private int     mifocus = -1;
	private uBridge bridge = null;
	
	/**
	 * A single flag is shared by every web view given this callback: setKeyCallbackDone stores it
	 * and getKeyCallbackDone reads it back.
	 */
	uView.Callback keyCallbackDone = new uView.Callback() {
		private Boolean mKeyBlock = false;

		@Override
		public void setKeyCallbackDone(boolean isCallbackDone) {
			synchronized (mKeyBlock) {
				mKeyBlock = isCallbackDone;
			}
		}

		@Override
		public boolean getKeyCallbackDone() {
			return mKeyBlock;
		}
	};

	public uViewGroup()
	{
		mViews = new uView[VIEW_MAX];
	}
	
	/**
	 * Loads a blank page into the web-based views only; all views stay in their slots.
	 */
	public void Destroy()
	{
		if(mViews != null && mViews.length > 0) {
			for(uView v : mViews) {
				if(v != null) {
					// web-based view types
					if(uView.TYPE_WEB == v.GetType() || uView.TYPE_OVERLAY_WEB == v.GetType()) {
						v.GetWebView().loadBlank();
					}
				}
			}
		}
	}
	
	/**
	 * An index outside 0 to 3 is ignored, and a valid index replaces whatever view already sits in
	 * that slot.
	 */
	public void AddView(int index, uView view)
	{
		if(true == checkid(index))
		{
			if(bridge != null)
			{
				view.SetBridge(bridge);
				if(view.GetWebView() != null)
					view.SetKeyCallbackDone(keyCallbackDone);
			}
			
			mViews[index] = view;
		}
	}
	
	public uView GetView(int id)
	{
		uView view = null;
		
		updateFocusID();
		
		if(false == checkid(id))
			return null;

		view = mViews[id];
		
		return view;
	}
	
	public uView GetView(String name)
	{
		uView view = null;
		int viewid = -1;
		
		updateFocusID();
		
		// An unrecognized name leaves viewid at -1, which checkid rejects, so null is returned.
		if(name.equals("window1"))
			viewid = uViewGroup.VIEW_WINDOW1;
		
		if(name.equals("window2"))
			viewid = uViewGroup.VIEW_WINDOW2;
		
		if(name.equals("popup"))
			viewid = uViewGroup.VIEW_POPUP;
		
		if(name.equals("video"))
			viewid = uViewGroup.VIEW_VIDEO;
		
		if(false == checkid(viewid))
			return null;

		view = mViews[viewid];
		
		return view;
	}
	
	public uView GetFocusView()
	{
		uView view = null;
		
		updateFocusID();
		
		if(false == checkid(mifocus))
			return null;

		view = mViews[mifocus];
		
		return view;
	}

	public void Show(int id)
	{
		updateFocusID();
		
		if (false == checkid(id))
			return;

		mViews[id].Show();

		// For example, Show(1) focuses window1 and hides window2 and the popup, while Show(0)
		// shows the video without changing focus or hiding anything.
		if (id != VIEW_VIDEO) {
			mifocus = id;

			for (int i = id + 1; i < VIEW_MAX; i++) {
				Hide(i);
			}
		}
	}

	public void Hide(int id)
	{
		updateFocusID();
		
		if (false == checkid(id) || null == mViews[id])
			return;

		mViews[id].Hide();

		// Focus is cleared here, and the next call through updateFocusID sets it again from
		// whichever view is showing.
		mifocus = -1;
		
		for (int i = id + 1; i < VIEW_MAX; i++) {
			if(true == mViews[id].isShow())
			{
				mifocus = id;
			}
		}
	}
	
	public int GetFocusId()
	{
		updateFocusID();
		
		return mifocus;
	}
	
	public void SetWindowPos(int x, int y, int cx, int cy)
	{
		updateFocusID();
		
		if(checkid(mifocus) == false) return;

		mViews[mifocus].SetWindowPos(x, y, cx, cy);
	}
	
	public void SetWindowPos(int viewid, int x, int y, int cx, int cy)
	{
		updateFocusID();
		
		if(false == checkid(viewid)) return ;

		mViews[viewid].SetWindowPos(x, y, cx, cy);
	}
	
	public void SetBridge(uBridge mb)
	{
		updateFocusID();
		
		bridge = mb;
		
		for(int i = 0;i < VIEW_MAX;i++)
		{
			if(mViews[i] != null)
			{
				mViews[i].SetBridge(mb);
			}
		}
	}
	
	private Boolean checkid(int id)
	{
		// Valid ids are 0 to VIEW_MAX-1, that is 0 to 3.
		if(id < 0) return false;
		if (VIEW_MAX <= id) return false;

		return true;
	}
	
	private void updateFocusID()
	{
		// Scans from the popup down, so the topmost showing view wins; for example, with the popup
		// hidden and window2 showing, focus becomes 2. If nothing is showing, mifocus keeps its
		// previous value.
		for(int i = VIEW_MAX-1;i >= 0;i--)
		{
			if(mViews[i] != null)
			{
				if(true == mViews[i].isShow())
				{
					mifocus = i;
					break;
				}
			}
		}
	}
}
