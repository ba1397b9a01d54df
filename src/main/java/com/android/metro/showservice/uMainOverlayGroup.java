package com.android.metro.showservice;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.tools.uImageView;
import com.android.metro.tools.uTextView;
import com.android.metro.tools.uView;
import com.android.metro.tools.uWebView;

/**
 *  오버레이 Layout Group.\n
 *  메트로앱에서 사용되는 오버레이 윈도우는 총 4개를 사용하고 있으면 각각에 대한
 *  identifier는 다음과 같다.\n\n
 *  1. top    : 상위 오버레이\n
 *  2. center : 중간 오버레이 (실제 OSD 애니메이션 출력용)\n
 *  3. bottom : 하위 오버레이 (실제 OSD 애니메이션 출력용)\n
 *  4. hidden : 상위 V Size = 1 로 사용됨.\n
 *\n\n\n
 *  자세히 설명하면 hidden 윈도우는 항상 화면에 잡히지 않게 최대한 작은 화면을 차지한 상태에서\n
 *  top,center,bottom (화면에 보여줄)윈도우들이 모두 같은 Z오더에 있는 상태에서 직접 제어되는 것이 아니고\n
 *  동시에 모두 Invalidate 된다.\n
 */
public class uMainOverlayGroup {
	/**
	 * These ids double as indexes into mOverlayView, so each must stay below VIEW_MAX. Ids 0 to 3
	 * are web overlays, 4 to 6 text OSDs and 7 the image OSD.
	 */
	final public static int OVERLAY_TOP = 0;       ///< Main OSD 사용을 위한 Top Overlay Window 의 identifier
	final public static int OVERLAY_CENTER = 1;    ///< Main OSD 사용을 위한 Center Overlay Window 의 identifier
	final public static int OVERLAY_BOTTOM = 2;    ///< Main OSD 사용을 위한 Bottom Overlay Window 의 identifier
	final public static int OVERLAY_HIDDEN = 3;    ///< Main OSD 사용을 위한 Hidden Overlay Window 의 identifier
	final public static int OVERLAY_OSD_CHANNEL= 4;
	final public static int OVERLAY_OSD_REMAIN = 5;
	final public static int OVERLAY_OSD_WATCH  = 6;
	final public static int OVERLAY_OSD_MUTE = 7;
	/**
	 * Size of mOverlayView and the upper bound used by checkid, so it must stay one past the
	 * largest id.
	 */
	final public static int VIEW_MAX = 8;          ///< Overlay Window의 Maximum foot print
	//
	uDebug udebug = new uDebug(33, "[MainOverlayGroup]");		///< Debugger
	uView mOverlayView[] = null;						///< Overlay Window를 관리하기 위한 클래스
	private uBridge bridge = null;						///< Bridge 객체
	private Context mContext = null;					///< 생성자로 전달되는 Context
	private WindowManager mWindowManager = null;		///< 윈도우 매니저에 대한 클래스
	//
	private Rect mRectTop = null;
	private Rect mRectCenter = null;
	private Rect mRectBottom = null;
	//
	private final int DISPLAY_WIDTH;
	private final int DISPLAY_HEIGHT;

	/**
	 * Constructor of uMainOverlayGroup.\n
	 *
	 * @param context onCreate로 들어온 Context.이를 View에서 사용한다.
	 */
	public uMainOverlayGroup(Context context) {
		mContext = context;
		mOverlayView = new uView[VIEW_MAX];
		mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Point outSize = new Point();
		// The display size is read once, here. Every default layout below uses these fixed values,
		// so a later size change does not move the overlays.
		mWindowManager.getDefaultDisplay().getSize(outSize);
		DISPLAY_WIDTH = outSize.x;
		DISPLAY_HEIGHT = outSize.y;
	}

	/**
	 * Removes every window this group added. The array entries are left in place after removal.
	 */
	public void Destroy() {
		if (mOverlayView!=null && mOverlayView.length>0) {
			for (uView mover : mOverlayView) {
				if (mover != null) {
					mover.GetWebView().loadBlank();
					mWindowManager.removeView(mover.GetView());
				}
			}
		}
	}

	/**
	 * Overlay View 객체를 생성한다.
	 *
	 * @param id 화면에 표시할 Overlay Window identifier
	 * @param rect Position 결정 Rectangle ( left, top, right, bottom)
	 * @return Overlay 객체
	 */
	public uView AddView(int id, Rect rect){
		// Only top, center and bottom remember a rect; other ids ignore it. A null rect leaves any
		// earlier rect for that id in use, and the layout is taken from it only while the view is
		// being built.
		if (null != rect){
			switch(id){
				case OVERLAY_CENTER:  mRectCenter = rect; break;
				case OVERLAY_TOP:     mRectTop    = rect; break;
				case OVERLAY_BOTTOM:  mRectBottom = rect; break;
			}
		}
		return AddView(id);
	}

	/**
	 * Overlay View 객체를 생성한다.
	 *  @param id 화면에 표시할 Overlay Window identifier
	 *  @return Overlay 객체
	 */
	public uView AddView(int id){
		// An id outside 0 to VIEW_MAX-1 returns null before any view or window is created.
		if (!checkid(id)) { return null; }

		uWebView webView = null;
		uTextView textView = null;
		uImageView imageView = null;

		Object mv = null;
		//
		//-------------------------------------------------------------------------------------------------------------
		//-------------------------------------------------------------------------------------------------------------
		//-------------------------------------------------------------------------------------------------------------
		switch(id){
			case OVERLAY_TOP:
			case OVERLAY_CENTER:
			case OVERLAY_BOTTOM:
			case OVERLAY_HIDDEN:
			{
				webView = new uWebView(mContext);

				WindowManager.LayoutParams	param = null;
				int iWidth = 1;
				int iHeight = 1;
				int iLeft = 10;
				int iTop = 10;

				int iTopWidth = 0, iTopHeight =0, iTopLeft = 0, iTopTop = 0;
				int iCenterWidth = 0, iCenterHeight =0, iCenterLeft = 0, iCenterTop = 0;
				int iBottomWidth = 0, iBottomHeight =0, iBottomLeft = 0, iBottomTop = 0;

				// All three layouts are worked out for any web id, but only the one matching id is
				// used below.
				if (null != mRectTop){
					// Size comes from the rect's edges. For example, Rect(0, 0, 1920, 100) gives a
					// 1920x100 window at (0, 0).
					iTopWidth	= mRectTop.right - mRectTop.left;
					iTopHeight	= mRectTop.bottom - mRectTop.top;
					iTopLeft	= mRectTop.left;
					iTopTop		= mRectTop.top;
				} else {
					iTopWidth	= DISPLAY_WIDTH;
					iTopHeight	= 100;
					iTopLeft 	= 0;
					iTopTop     = 0;
				}

				if (null != mRectCenter){
					iCenterWidth	= mRectCenter.right - mRectCenter.left;
					iCenterHeight	= mRectCenter.bottom - mRectCenter.top;
					iCenterLeft	= mRectCenter.left;
					iCenterTop	= mRectCenter.top;
				} else {
					// Default center is half the display width and 300 high, centered. On
					// 1920x1080 this gives 960x300 at left 480, top 390.
					iCenterWidth	= DISPLAY_WIDTH /2;
					iCenterHeight	= 300;
					iCenterLeft 	= DISPLAY_WIDTH/2 - DISPLAY_WIDTH/4;
					iCenterTop  	= DISPLAY_HEIGHT/2 - 150;
				}

				if (null != mRectBottom){
					iBottomWidth	= mRectBottom.right - mRectBottom.left;
					iBottomHeight	= mRectBottom.bottom - mRectBottom.top;
					iBottomLeft	= mRectBottom.left;
					iBottomTop	= mRectBottom.top;
				} else {
					iBottomWidth	= DISPLAY_WIDTH;
					iBottomHeight	= 100;
					iBottomLeft 	= 0;
					// Default bottom strip sits on the lower edge. On 1080 high, top = 1080 - 100
					// = 980.
					iBottomTop  	= DISPLAY_HEIGHT - iBottomHeight;
				}

				switch(id){
					case OVERLAY_TOP:		iWidth = iTopWidth; 	iHeight = iTopHeight; 	iLeft = iTopLeft;       iTop = iTopTop;   break;
					case OVERLAY_CENTER:	iWidth = iCenterWidth; iHeight = iCenterHeight; iLeft = iCenterLeft; iTop = iCenterTop; break;
					case OVERLAY_BOTTOM:	iWidth = iBottomWidth; iHeight = iBottomHeight; iLeft = iBottomLeft; iTop = iBottomTop; break;
					// The hidden window is always 1x1 at (10, 10), whatever rects were given.
					case OVERLAY_HIDDEN:	iWidth = 1;				iHeight = 1;				 iLeft = 10;		 iTop = 10;			break;
				}
				param = getLayoutParams(iWidth, iHeight, iLeft, iTop);

				mWindowManager.addView(webView, param);
				mv = webView;
			}
			break;	
			//-------------------------------------------------------------------------------------------------------------
			//-------------------------------------------------------------------------------------------------------------
			//-------------------------------------------------------------------------------------------------------------
			case OVERLAY_OSD_CHANNEL:
			case OVERLAY_OSD_REMAIN:
			case OVERLAY_OSD_WATCH:
			{
				textView = new uTextView(mContext);

				WindowManager.LayoutParams	param = null;
				int iWidth = 1;
				int iHeight = 1;
				int iLeft = 10;
				int iTop = 10;
				int iFontSize = 30;
				int iFontColor = Color.GREEN;
				switch(id){

					case OVERLAY_OSD_CHANNEL:
						iWidth = 140;                                       ///< 가로 Width
						iHeight = 70;                                      ///< 세로 높이
							// On 1920x1080 this gives left 1770 and top 100 - 540 = -440. Negative
							// offsets are passed to the window manager unchanged.
							iLeft = DISPLAY_WIDTH - 150;    ///< 왼쪽상단 X 기준 좌표 Position
							iTop = 100 - (DISPLAY_HEIGHT /2);                         ///< 왼쪽상단 Y 기준 좌표 Position
							iFontSize = 38;                            ///< 폰트 사이즈
						iFontColor = Color.GREEN;                  ///< 폰트 색상
						break;

					case OVERLAY_OSD_REMAIN:
						iWidth = 250;
						iHeight = 30;
						// On 1920x1080 this gives left 850 and top 15 - 540 = -525.
						iLeft = (DISPLAY_WIDTH /2) - 110;
						iTop = 15 - (DISPLAY_HEIGHT / 2);
						iFontSize = 17;
						iFontColor = 0xFFB0B0B0; //176,176,176
						break;

					case OVERLAY_OSD_WATCH:

						iWidth = 597;
						iHeight = 55;
						iLeft = 0;
						// Fixed offsets that do not depend on the display size.
						iTop = - 235;
						iFontSize = 15;
						iFontColor = 0xFFB0B0B0;
						break;
				}
				param = getLayoutParams(iWidth, iHeight, iLeft, iTop);
				// Text OSDs start invisible with empty text, so they show nothing until something
				// sets text and shows them.
				setSetup(textView, param, iFontSize, iFontColor);

				switch(id){
					case OVERLAY_OSD_WATCH:
						// Only the watch OSD centers its text; channel and remain keep the default
						// gravity.
						textView.setGravity(Gravity.CENTER);
						break;
				}

				mWindowManager.addView(textView, param);
				mv = textView;
			}
			break;

			//-------------------------------------------------------------------------------------------------------------
			//-------------------------------------------------------------------------------------------------------------
			//-------------------------------------------------------------------------------------------------------------
			case OVERLAY_OSD_MUTE:
			{
				imageView = new uImageView(mContext);

				WindowManager.LayoutParams	param = null;
				int iWidth = 1;
				int iHeight = 1;
				int iLeft = 10;
				int iTop = 10;
				switch(id){
					case OVERLAY_OSD_MUTE:
						iWidth  = 80;
						iHeight = 80;
						// On 1920x1080 this gives left 80 - 960 = -880 and top 80 - 540 = -460.
						iLeft = 80-DISPLAY_WIDTH/2;
						iTop  = 80-DISPLAY_HEIGHT/2;
						break;
				}
				param = getLayoutParams(iWidth, iHeight, iLeft, iTop);
				setSetup(imageView, param);
				mWindowManager.addView(imageView, param);
				mv = imageView;
			}
			break;
		}
		// Wraps the created view in a uView and stores it under id.
		return AddView(id, mv);
	}

	/**
	 *  Overlay View에 대응하는 Object를 전달하여 View를 생성한다.
	 *  @param id 화면에 표시할 Overlay Window identifier
	 *  @param mv 윈도우 매니저에 붙되어지는 Overlay Window 객체
	 */
	public uView AddView(int id, Object mv){
		if (!checkid(id)) { return null; }
		//
		String sname = "";
		// Mute has no case here, so its uView keeps the initial name.
		switch(id){
			case OVERLAY_TOP:      sname="top"; break;
			case OVERLAY_CENTER:   sname="center"; break;
			case OVERLAY_BOTTOM:   sname="bottom"; break;
			case OVERLAY_HIDDEN:   sname="hidden"; break;
			case OVERLAY_OSD_CHANNEL:	 sname="channel"; break;
			case OVERLAY_OSD_REMAIN:	 sname="remain"; break;
			case OVERLAY_OSD_WATCH:	 sname="watch"; break;
		}
		// An existing entry is kept, and the passed mv is then not stored.
		if (null == mOverlayView[id]){
			switch(id){
				case OVERLAY_TOP:
				case OVERLAY_CENTER:
				case OVERLAY_BOTTOM:
				case OVERLAY_HIDDEN:
					mOverlayView[id] = new uView(sname, mv, uView.TYPE_OVERLAY_WEB);
					break;

				case OVERLAY_OSD_CHANNEL:
				case OVERLAY_OSD_REMAIN:
				case OVERLAY_OSD_WATCH:
					mOverlayView[id] = new uView(sname, mv, uView.TYPE_OVERLAY_OSD_TEXT);
					break;

				case OVERLAY_OSD_MUTE:
					mOverlayView[id] = new uView(sname, mv, uView.TYPE_OVERLAY_OSD_IMAGE);
					break;
			}
		}
		// A bridge set before this call is applied here. Views added before SetBridge get it from
		// SetBridge instead.
		if (null != bridge){ mOverlayView[id].SetBridge(bridge); }
		return mOverlayView[id];
	}
	/**
	 *  식별번호에 해당하는 View를 전달한다.
	 *  @param id 화면에 표시할 Overlay Window identifier
	 */
	public uView GetView(int id){
		if (!checkid(id)) { return null; }
		return mOverlayView[id];
	}
	/**
	 *   식별문자열에 해당하는 View를 전달한다.
	 *   @param name
	 *   - top,center,bottom,hidden, channnel, mute, remain, watch
	 *   @return View객체 생성에 대한 반환 객체
	 */
	public uView GetView(String name){
		// Unknown or null names leave id at -1, which checkid rejects, so the result is null.
		int id = -1;
		if ("top".equals(name)) 			{ id = uMainOverlayGroup.OVERLAY_TOP; }
		else if ("center".equals(name)) 	{ id = uMainOverlayGroup.OVERLAY_CENTER; }
		else if ("bottom".equals(name)) 	{ id = uMainOverlayGroup.OVERLAY_BOTTOM; }
		else if ("hidden".equals(name)) 	{ id = uMainOverlayGroup.OVERLAY_HIDDEN; }
		else if ("channel".equals(name)) 	{ id = uMainOverlayGroup.OVERLAY_OSD_CHANNEL; }
		else if ("mute".equals(name)) 	{ id = uMainOverlayGroup.OVERLAY_OSD_MUTE; }
		else if ("remain".equals(name)) 	{ id = uMainOverlayGroup.OVERLAY_OSD_REMAIN; }
		else if ("watch".equals(name)) 	{ id = uMainOverlayGroup.OVERLAY_OSD_WATCH; }


		udebug.lm("name = [%s], id = [%d]", name, id);

		if (!checkid(id)) { return null; }
		return mOverlayView[id];
	}
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	private void setSetup(uTextView tv, WindowManager.LayoutParams param, int iFontSize, int iFontColor){
		if (null != tv){
			tv.setLayoutParams(param);
			// SP units make the size follow the user's font scale, not just screen density.
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, iFontSize);
			tv.setTextColor(iFontColor);
			tv.setText("");
			tv.setVisibility(View.INVISIBLE);
		}
	}
	//===========================================================================================================
	private void setSetup(uImageView iv, WindowManager.LayoutParams param){
		if (null != iv){
			iv.setLayoutParams(param);
			// CENTER_CROP fills the 80x80 window and crops the image instead of letterboxing it.
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setPadding(0, 0, 0, 0);
			iv.setVisibility(View.INVISIBLE);
		}
	}
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	/**
	 * Overlay View에 대한 Bridge 클래스를 설정해 줍니다. 이를 통해서 Xml 명령과, 상태 질의에 대한
	 * 응답을 할 수 있게 됩니다.
	 *
	 * @param newBridge Overlay 가 사용할 Bridge 객체
	 */
	public void SetBridge(uBridge newBridge){
		// Stored for views added later and pushed to existing ones, so SetBridge and AddView may
		// come in either order.
		bridge = newBridge;
		//
		for (int i = 0; i < VIEW_MAX; i++) {
			if (null != mOverlayView[i]){
				mOverlayView[i].SetBridge(newBridge);
			}
		}
	}
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	private WindowManager.LayoutParams getLayoutParams(
			int _width,
			int _height,
			int _x,
			int _y
	){
		WindowManager.LayoutParams parms = new WindowManager.LayoutParams();
		parms.x 		= _x;
		parms.y 		= _y;
		parms.width 	= _width;
		parms.height 	= _height;
		// System overlay windows sit above applications and need the overlay window permission.
		parms.type 		= WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
		parms.flags		= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		// Translucent format lets transparent parts of the content show what is underneath.
		parms.format 	= PixelFormat.TRANSLUCENT;
		// With TOP|LEFT gravity, x and y are offsets from the display's top-left corner.
		parms.gravity	= Gravity.TOP | Gravity.LEFT;
		return parms;
	}
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	/**
	 * Check Method  입력된 ID값이 0 ~ VIEW_MAX 의 값 범위에 들어오는지 검사한다.
	 *
	 * @param id 검사할 ID
	 * @return True:처리 가능 상태 / False:처리 불가능 상태
	 */
	private Boolean checkid(int id){
		// Valid ids are 0 to VIEW_MAX-1; VIEW_MAX itself is rejected.
		if (id<0){ return false; }
		if (VIEW_MAX<=id) {return false;}
		//
		return true;
	}
	//===========================================================================================================
}
