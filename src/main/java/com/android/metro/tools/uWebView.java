package com.android.metro.tools;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.metro.MetroMulticastManager;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDEF;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uHttp;
import com.android.metro.bridge.uLock;
import com.android.metro.metroapp.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for get&set WebChromeClient, WebViewClient and
 * uJavaScriptAPI objects.
 */
public class uWebView extends WebView implements View.OnTouchListener, View.OnClickListener {
	
	private uDebug udebug = new uDebug(32, "[WebView]");
	private Handler mHandler = null;
	private uWebView thiz = null;
	private uWebChromeClient mWebChromeClient = null;
	private uWebViewClient mWebViewClient = null;
	private String name = "";
	private uJavaScriptAPI mjavaapi = null;
	private String mstrHome = null;
	private String strjavaScriptKeyFunction = "";
	private String strjavaScriptTouchFunction = "";
	private boolean mPageLoadFinished = false;
	private uView.Callback keyCallback = null;

	private HttpThreads mhttpThreads = new HttpThreads();
	private FtpThreads mftpthreads = new FtpThreads();
	
	private loadUrlCallbackRunable mloadUrlRunnable = null;

	//Use a global lock, so that just run a callback function at a certain time.
	private uLock lock = new uLock();
	/**
	 * Runs on the UI thread to issue the real load and release the lock that loadUrl took.
	 */
	public class loadUrlCallbackRunable implements Runnable {
		public uWebView webView = null;
		public String url = null;
		public loadUrlCallbackRunable(uWebView mwv, String url) {
			webView = mwv;
			this.url = url;
		}
		public synchronized void SetUrl(String url) {
			this.url = url;
		}
		@Override
		public void run() {
			// Both branches unlock, including the empty url branch, so a caller blocked in loadUrl
			// is never left waiting on a runnable that loaded nothing.
			if(null!=url && url.length()>0) {
				synchronized (url) {
					webView.setPageLoadFinished(false);
					url = url.trim();
					// super_loadUrl is used because this class overrides loadUrl; calling loadUrl
					// here would lock and post again instead of loading.
					webView.super_loadUrl(url);
					lock.unlock();
				}
			}
			else {
				udebug.lm(31, "invalid url");
				lock.unlock();
			}
		}
	}

	/**
	 * 
	 * Http thread allocator
	 *
	 */
	private class HttpThreads {
		/**
		 * A copy-on-write list lets lookups iterate while worker threads add and remove
		 * themselves.
		 */
		private CopyOnWriteArrayList <HttpThread>mThreadhttp = new CopyOnWriteArrayList <HttpThread>();

		/**
		 * HttpThreads constructor function
		 */
		public HttpThreads() {
		}
		
		/**
		 * Allocate and start a http thread
		 * @param surl Target url of the thread
		 * @param callback Callback function after thread finished
		 * @return The key of the thread
		 */
		public long AddHttpThread(String surl, String callback) {
			HttpThread http = new HttpThread(surl, callback);
			return http.GetKey();
		}

		/**
		 * Get http thread string
		 * @param lkey The key of the thread
		 * @return The result string of the thread
		 */
		public String GetHttpThreadString(long lkey) {
			for (HttpThread http : mThreadhttp) {
				if(http.GetKey() == lkey) {
					udebug.lm("key=%d Url = %s",lkey,http.Url());
					return http.GetText();
				}
			}
			// An unknown key, or a key whose thread has already removed itself, gives "". A thread
			// still downloading also gives "", because shtml2txt starts empty.
			return "";
		}

		/**
		 * Get http thread url
		 * @param lkey The key of the thread
		 * @return The target url of the thread
		 */
		public String GetHttpThreadUrl(long lkey) {
			for (HttpThread http : mThreadhttp) {
				if(http.GetKey() == lkey) {
					udebug.lm("key=%d Url = %s",lkey,http.Url());
					return http.Url();
				}
			}
			return "";
		}
		
		/**
		 * HttpThread class
		 *
		 */
		private class HttpThread implements Runnable {
			
			private uHttp http = null;
			private String callback = null;
			private String shtml2txt = "";
			private long lkey = 0;
			
			/**
			 * HttpThread constructor function
			 * @param surl URL that this http thread point to
			 * @param callback Callback function after thread finished
			 */
			public HttpThread(String surl, String callback) {
				// Keys start from the current time in ms and are raised past any key still in the
				// pool. For example, if the pool holds 1000 and 1001 and the clock reads 1000, the
				// new key is 1002. Only threads still in the pool are checked.
				lkey = System.currentTimeMillis();
				// a key of its own, also for a second request in the same millisecond
				for (HttpThread t : mThreadhttp) if (t.GetKey() >= lkey) lkey = t.GetKey() + 1;
				http = new uHttp(surl);
				udebug.lm(33, "key=%d url=%s",lkey,surl);
				if(null != callback && callback.length()>0) {
					// Only the function name before the first "(" is kept, so "onDone(x)" becomes
					// "onDone". A name with no "(" is kept whole.
					this.callback = callback.split("\\(", 2)[0];
				}
				AddThread();
			}
			
			/**
			 * Get key from http thread
			 * @return http thread key
			 */
            public long GetKey(){ 
            	return lkey;
            }
            
            /**
             * Get http text
             * @return http text of current http thread
             */
            public String GetText() { 
            	return shtml2txt; 
            } 
            
            /**
             * Get url of current http thread
             * @return url of current http thread
             */
			public String Url(){
				return (null != http ? http.getUrl() : ""); 
			}
            
            /**
             * Add http thread to http thread pool
             */
			public void AddThread() { 
				udebug.lm("Url = %s",Url()); 
				mThreadhttp.add(this);

				Thread t = new Thread(this);
				t.setName("WebView");
				t.start();
			}
			
			/**
			 * Delete http thread from http thread pool
			 */
			public void DelThread() {
				Boolean bdel = false;
				bdel = mThreadhttp.remove(this);
				if(!bdel) {
					udebug.lm(31,"Error arrayDownloads.remove(this)");
				}
			}
			
			/**
			 * Terminate current http download action.
			 */
			public void Cancle() {
				if(null!=http && true==http.IsOpen()) {
					http.setBreak();
				}
			}

			@Override
			public void run() {
	    		Boolean bresult = false;
	    		
				if(null == http) {
					DelThread();
					return ;
				}
				http.Open(); 
				ByteArrayOutputStream baos=null;
				try {
					baos = new ByteArrayOutputStream();
					http.GetStream(baos);
					// toString decodes the bytes with the platform default charset.
					shtml2txt = baos.toString();
					bresult = true;
				} finally {
					try {
						if(null != baos) {
							baos.close(); 
						}
					} catch (IOException e) {
						udebug.lm(31,"Error %s", e.getMessage());
						e.printStackTrace();
					}
				}
				
				if(null != callback && callback.length()>0) {
					// For example, key 1700, response code 200 and length 512 give
					// "onDone(1700,200,512)".
					String scallback = String.format("%s(%d,%d,%d)",callback,lkey,http.GetResponseCode(), http.Length()); 
					udebug.lm(33, "Begin JavaScriptCallback(%s)", scallback);
					JavaScriptCallback(scallback);
					// The result text can only be fetched by key while this thread is in the pool;
					// the pause keeps it there about a second after the callback is queued, then
					// DelThread drops it.
					Utils.Sleep(1000);
					udebug.lm(33, "End JavaScriptCallback(%s)", scallback);
				}
				DelThread();
			}
		}
	}
	
	/**
	 * 
	 * Ftp thread allocator
	 *
	 */
	private class FtpThreads {
		private CopyOnWriteArrayList<FtpThread> mThreadftp = new CopyOnWriteArrayList<FtpThread>();
		
		/**
		 * FtpThreads constructor function
		 */
		public FtpThreads() {
		}
		
		/**
		 * Allocate a ftp thread
		 * @param remote Remote ftp server file path
		 * @param local Local file path
		 * @param callback Callback function after file download/upload operation
		 * @param bdownload download or upload operation
		 * @return The key of this ftp thread
		 */
		public long AddFtpThread(String remote, String local,String callback, boolean bdownload) {
			FtpThread ftp = new FtpThread(remote, local,callback,bdownload);
			return ftp.GetKey();
		}
		
		/**
		 * Terminate an ftp thread
		 * @param lkey The key of this ftp thread
		 */
		public void Abort(long lkey){
			for (FtpThread ftp: mThreadftp) {
				if(ftp.GetKey() == lkey) {
					ftp.Abort();
					udebug.lm("ftp.Abort();");
					return;
				}
			}
		}
		
		/**
		 * FtpThread class
		 *
		 */
		private class FtpThread implements Runnable, uFtp.Callback{
		
			private uFtp ftp=null;
			private String callback = null;
			private long lkey = 0;
			/**
			 * Time of the last progress callback, used for the one-second throttle.
			 */
			private long iotime = 0;
			private String remote = null;
			private String local = null;
			private boolean bdownload = false;
		
			/**
			 * FtpThread constructor function
			 * @param remote Remote ftp server file path
			 * @param local Local file path
			 * @param callback Callback function after operation completed
			 * @param bdownload download or upload operation
			 */
			public FtpThread(String remote, String local,String callback, boolean bdownload) {
				lkey = System.currentTimeMillis();
				// a key of its own, also for a second transfer in the same millisecond
				for (FtpThread t : mThreadftp) if (t.GetKey() >= lkey) lkey = t.GetKey() + 1;
				ftp = new uFtp(this);
				udebug.lm(33, "key=%d bdownload=%s",lkey, bdownload);
				this.remote = remote;
				this.local = local;
				this.bdownload = bdownload;
				if(null != callback && callback.length()>0) {
					this.callback = callback.split("\\(", 2)[0];
				}
				AddThread();
			}
			
			/**
			 * Get key from current thread
			 * @return key of current thread
			 */
            public long GetKey(){ 
            	return lkey;
            } 
            
            /**
             * Add an ftp thread to threads pool.
             * 
             */
			public void AddThread() { 
				mThreadftp.add(this);
	
				Thread t = new Thread(this);
				t.setName("WebViewFtp");
				t.start();
			}
			
			/**
			 * delete an ftp thread from threads pool
			 * 
			 */
			public void DelThread() {
				Boolean bdel = false;
				bdel = mThreadftp.remove(this);
				if(!bdel) {
					udebug.lm(31,"Error arrayDownloads.remove(this)");
				}
			}
			
			/**
			 * Terminate an ftp thread work
			 */
			public void Abort() {
				if( null != ftp) {
					ftp.abort();
				}
			}
			
			@Override
			public void ftpOnClose() {
			}

			@Override
			public void ftpOnConnect(long id, boolean bresult) {
			}

			@Override
			public void ftpOnGet(long id, String src, String dst, long pos,
					long length) {
				long uptime = System.currentTimeMillis();
				// The paths are quoted by jsString, so quotes, backslashes or % in a file name
				// can't end the string literal early.
				String scallback = String.format("%s(%d,%s,%s,%d,%d)",callback,lkey,jsString(src),jsString(dst),pos,length); 
				// Progress is reported at the start, at the end, and in between at most once per
				// second. With calls at 0, 400 and 1200 ms, only the first and the last are sent.
				// When length is 0, pos 0 is also the end, and only one callback goes out.
				if(0==pos) {
					iotime = uptime;
					udebug.lm(33, "%s",scallback);
					JavaScriptCallback(scallback);
				}
				else if(pos==length) {
					iotime = uptime;
					udebug.lm(33, "%s",scallback);
					JavaScriptCallback(scallback);
				}
				else if(uptime-iotime>1000){
					iotime = uptime;
					udebug.lm(33, "%s",scallback);
					JavaScriptCallback(scallback);
				}
			}

			@Override
			public void ftpOnPut(long id, String src, String dst, long pos, long length) {
				long uptime = System.currentTimeMillis();
				String scallback = String.format("%s(%d,%s,%s,%d,%d)",callback,lkey,jsString(src),jsString(dst),pos,length); 
				if(0==pos) {
					iotime = uptime;
					udebug.lm(33, "%s",scallback);
					JavaScriptCallback(scallback);
				}
				else if(pos==length) {
					iotime = uptime;
					udebug.lm(33, "%s",scallback);
					JavaScriptCallback(scallback);
				}
				else if(uptime-iotime>1000){
					iotime = uptime;
					udebug.lm(33, "%s",scallback);
					JavaScriptCallback(scallback);
				}
			}

			@Override
			public void ftpOnLogin(long id, boolean bresult) {
			}

			@Override
			public void ftpOnLogout() {
			}

			@Override
			public void run() {
	    		if(null == ftp) {
					DelThread();
					return ;
	    		}
				// uFtp takes the source first, so remote and local swap places between download
				// and upload.
				if( bdownload ) 
				    ftp.download(remote, local);
				else
				    ftp.upload(local, remote);

				DelThread();
			}
		}
	}

	boolean autoReleaseStart = false;
	Runnable mAutoKeyCallbackDoneRelease = new Runnable() {
		@Override
		public void run() {
			while(true) {
				Utils.Sleep(10);
				if(autoReleaseStart) {
					Utils.Sleep(10);
					int i = 1;
					while(autoReleaseStart) {
						Utils.Sleep(10);
						// i starts at 1, so the release fires after about 999 sleeps of 10 ms,
						// about 10 s after SetKeyCallbackDone(true). Clearing autoReleaseStart
						// first cancels it without a call to the callback.
						if(1000 > ++i)
							continue;
						if(null != keyCallback ) {
							keyCallback.setKeyCallbackDone(false);
							udebug.lm(33, "Auto KeyCallbackDone release success");
						}
						break;
					}
					autoReleaseStart = false;
				}
			}
		}
	};
	Thread mAutoKeyCallbackDoneReleaseThread = new Thread(mAutoKeyCallbackDoneRelease);

	/**
	 * uWebView Construction function
	 * @param context
	 */
	public uWebView(Context context) {
		super(context);
		init();
	}

	/**
	 * uWebView Construction function
	 * @param context
	 * @param attrs attribute set of current uWebview
	 */
	public uWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * uWebView Construction function
	 * @param context
	 * @param attrs attribute set of current uWebview
	 * @param defStyle default style of current webview
	 */	
	public uWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    /**
     * Add an http thread
     * @param surl Http request url
     * @param callback Callback function
     * @return The key of this http thread
     */
	public long AddHttpThread(String surl, String callback) {
		return mhttpThreads.AddHttpThread(surl, callback);
	}

	public String GetHttpThreadString(long lkey) {
		return mhttpThreads.GetHttpThreadString(lkey);
	}

	public String GetHttpThreadUrl(long lkey) {
		return mhttpThreads.GetHttpThreadUrl(lkey);
	}
	
	/**
	 * Add an ftp thread
	 * @param remote Remote ftp server file path
	 * @param local Local file path
	 * @param callback Callback function
	 * @param bdownload true: download, false: upload
	 * @return The key of this ftp thread
	 */
	public long AddFtpThread(String remote, String local, String callback, boolean bdownload) {
		return mftpthreads.AddFtpThread(remote, local, callback, bdownload);
	}
	
	/**
	 * Terminate an ftp thread work
	 * @param lkey The key of the ftp thread
	 */
	public void AbortFtpThread(long lkey){
		mftpthreads.Abort(lkey);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		udebug.InFnc();
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	public boolean _onTouchEvent(MotionEvent ev) {
		CallbackTouchEvent(ev.getX(),ev.getY(),ev.getRawX(), ev.getRawY(), ev.getAction());
		return false;
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// _onTouchEvent always returns false, so every touch is sent to JavaScript and still
    	// handled by WebView.
    	boolean breturn = _onTouchEvent(ev);
    	if(true == breturn) {
    		breturn = true;
    	}
    	else {
    		breturn = super.onTouchEvent(ev);
    	}
    	return breturn;
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		udebug.InFnc();
		udebug.lm(33,"WebView name [%s]", getName());
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
			if (!v.hasFocus()) {
				v.requestFocus();
			}
			break;
        }
		// Returning false lets the event go on to onTouchEvent.
		return false;
	}

	@Override
	public void onClick(View v) {
		udebug.InFnc();
	}
	
	private void init() {
		
		thiz = this;
		
		if(mHandler == null){
			// Handler() binds to the looper of the constructing thread and throws if that thread
			// has none.
			mHandler =  new Handler();
		}
		//**set WebChromeClient object
		if( null == mWebChromeClient ) {
			
			mWebChromeClient = new uWebChromeClient(this);
			setWebChromeClient(mWebChromeClient);
		}

		//**set WebViewClient object
		if( null == mWebViewClient ) {

			mWebViewClient = new uWebViewClient(this);
			setWebViewClient(mWebViewClient);
		}
		
		//**set JavaScriptAPI object
		if( null == mjavaapi ) {

			mjavaapi = new uJavaScriptAPI(this);
		}
	
		this.setOnClickListener(this);
        this.setOnTouchListener(this);		
	}
	
	public void setSetup(boolean boverlay) {
		udebug.InFnc();
		//**WebView setup
        WebSettings ws = this.getSettings();

        if( ws != null ) {
            /** set the settings **/
        	udebug.lm("ws.setJavaScriptEnabled(true) \n");
        	
            // The database directory is created before it is passed to setDatabasePath.
            File dir = new File(uDEF.PathSDCARD_storage_database);
            if(!dir.isDirectory()) {
            	dir.mkdirs();
            }
            
            ws.setJavaScriptEnabled(true); 
            ws.setJavaScriptCanOpenWindowsAutomatically(false);
            ws.setPluginsEnabled(true);
            ws.setPluginState(WebSettings.PluginState.ON);
            ws.setBuiltInZoomControls(true);
            
            ws.setNeedInitialFocus(false);
            
            ws.setLoadWithOverviewMode(true);
            ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            
            // Load images automatically
            ws.setLoadsImagesAutomatically(true);
            
            ws.setAppCacheEnabled(true); 
            ws.setDomStorageEnabled(true); 
            ws.setAllowFileAccess(true);
            ws.setDatabaseEnabled(true); 
            ws.setDatabasePath(uDEF.PathSDCARD_storage_database); 
            ws.setGeolocationEnabled(true);
            ws.setGeolocationDatabasePath("/data/data/your.app.name/geo");
           

        }
        
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        
        // Enable the webview to taking input focus
        this.setFocusable(true);
        this.setEnabled(true);
        
        // Set transparent background
    	this.setBackgroundColor(Color.TRANSPARENT);
    	
    	// Software layer rendering
    	this.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        
        // Injected objects appear to page script as window.Metro and window.AndroidFunction, but
        // only from the next page load on, so setSetup must run before the page is loaded.
        this.addJavascriptInterface(MetroMulticastManager.metroAPI, "Metro");
        this.addJavascriptInterface(mjavaapi, "AndroidFunction");
	}

	public void SetCallBackKeyFunction(String sfnc)	{
		strjavaScriptKeyFunction = sfnc;
		if(null!=strjavaScriptKeyFunction && strjavaScriptKeyFunction.length()>0) {
			// Only the name before "(" is kept; the JSON argument is added at call time.
			strjavaScriptKeyFunction = strjavaScriptKeyFunction.split("\\(", 2)[0];
			udebug.lm(33, "strjavaScriptKeyFunction = [%s]",strjavaScriptKeyFunction);
		}
	}
	
	public void SetCallBackTouchFunction(String sfnc) {
		strjavaScriptTouchFunction = sfnc;
		if(null!=strjavaScriptTouchFunction && strjavaScriptTouchFunction.length()>0) {
			strjavaScriptTouchFunction = strjavaScriptTouchFunction.split("\\(", 2)[0];
			udebug.lm(33, "strjavaScriptTouchFunction = [%s]",strjavaScriptTouchFunction);
		}
	}
	
	/**
	 * Key event callback function 
	 * @param keycode Key code
	 * @param scancode Original key scan code
	 * @param action Key action type
	 */
	public void CallbackKeyEvent(int keycode, int scancode, int action) {
		CallbackKeyEvent(Integer.toString(keycode),Integer.toString(scancode),Integer.toString(action));
	}
	
	/**
	 * Key event callback function 
	 * @param keycode Key code
	 * @param scancode Original key scan code
	 * @param action Key action type
	 */
	public void CallbackKeyEvent(String keycode, String scancode, String action) {
		if(null!=strjavaScriptKeyFunction && strjavaScriptKeyFunction.length()>0) {
			JSONObject json = new JSONObject();
			// Empty strings count as 0. Text that is not an integer throws NumberFormatException,
			// which the catch below does not handle.
			if(0>=keycode.length())
				keycode = "0";
			if(0>=scancode.length())
				scancode = "0";
			if(0>=action.length())
				action = "0";
			try {
				json.put("keyCode", Integer.parseInt(keycode));
				json.put("scanCode", Integer.parseInt(scancode));
				json.put("action", Integer.parseInt(action));
				// For example, CallbackKeyEvent(4, 0, 1) calls the key function with an object
				// holding keyCode 4, scanCode 0 and action 1.
				String scallfnc = Utils.StringFormat("javascript:%s(%s)", strjavaScriptKeyFunction,json.toString());
				JavaScriptCallback(scallfnc);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Touch screen event callback function
	 * @param posX Screen position x
	 * @param posY Screen position y
	 * @param posRawX Touch screen position x
	 * @param posRawY Touch screen position y 
	 * @param action Touch action type
	 */
	public void CallbackTouchEvent(float posX, float posY, float posRawX, float posRawY, Integer action) {
		// Coordinates are rounded to whole pixels; for example, 12.5 becomes 13.
		CallbackTouchEvent(Integer.valueOf(Math.round(posX)).toString(),Integer.valueOf(Math.round(posY)).toString(),Integer.valueOf(Math.round(posRawX)).toString(),Integer.valueOf(Math.round(posRawY)).toString(),action.toString());
	}
	
	/**
	 * Touch screen event callback function
	 * @param posX Screen position x
	 * @param posY Screen position y
	 * @param posRawX Touch screen position x
	 * @param posRawY Touch screen position y 
	 * @param action Touch action type
	 */
	public void CallbackTouchEvent(String posX, String posY, String posRawX, String posRawY, String action) {
		if(null!=strjavaScriptTouchFunction && strjavaScriptTouchFunction.length()>0) {
			JSONObject json = new JSONObject();
			if(0>=posX.length())
				posX = "0";
			if(0>=posY.length())
				posY = "0";
			if(0>=posRawX.length())
				posRawX = "0";
			if(0>=posRawY.length())
				posRawY = "0";			
			if(0>=action.length())
				action = "0";
			try {
				json.put("posX", Integer.parseInt(posX));
				json.put("posY", Integer.parseInt(posY));
				json.put("posRawX", Integer.parseInt(posRawX));
				json.put("posRawY", Integer.parseInt(posRawY));
				json.put("action", Integer.parseInt(action));
				udebug.lm(33, "json.toString()=%s",json.toString());
				String scallfnc = Utils.StringFormat("javascript:%s(%s)", strjavaScriptTouchFunction,json.toString());
				JavaScriptCallback(scallfnc);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Quote a value as a JavaScript string literal for a javascript: URL
	 * @param value Text to quote
	 * @return Quoted string literal
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}

	public void JavaScriptCallback(final String sfunction) {
		if(null!=sfunction && sfunction.length()>0) {
			String sfnc = sfunction;
			// The prefix makes loadUrl evaluate the text as script. Going through loadUrl means
			// callbacks share its lock and run on the UI thread.
			if(!sfnc.startsWith("javascript:")) {
				sfnc = "javascript:" + sfnc;
			}
			loadUrl(sfnc);
		}
	}
	
	public void setFocusHtml() {
		udebug.InFnc();
		mHandler.post(new uWebViewRunable(this) {
			@Override
			public void run() {
				udebug.lm("requestFocus()");
		        webView.requestFocus(View.FOCUS_RIGHT); 
			}
		});
	}
	
	public void SetFirstHighlight(Boolean bfirst) {
		if(null != mWebChromeClient) {
			mWebChromeClient.SetFirstHighlight(bfirst);
		}
	}

	public void SetBridge(uBridge mb) {

		if( null != mjavaapi ) {
			mjavaapi.SetBridge(mb);
		}
	}

	public void SetHome(String url) {
		mstrHome = url;
		udebug.lm("mstrHome = %s",mstrHome);
		
        // Clear history
        clearHistory(); 
	}
	
	public void Home() {
		
        // Clear history
		clearHistory(); 
		udebug.lm("loadurl = %s",mstrHome);       
		// When no home was set, loadUrl only logs "invalid url".
		loadUrl(mstrHome);
	}
	
	public void Blank() {
		loadData(null, "text/html", "UTF-8");
	    // Clear history
	    clearHistory(); 
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void loadUrl(String url) {
		if(null!=url && url.length()>0) {
			// The flag is cleared before posting, so getPageLoadFinished reads false from this
			// call on, even while the load is still queued.
			setPageLoadFinished(false);
			url = url.trim();
			lock.releaseLock();
			Utils.Sleep(1);
			// The lock taken here is given back by loadUrlCallbackRunable.run once the load has
			// been issued on the UI thread, so a second call waits until the first queued load has
			// run.
			lock.lock();
			mloadUrlRunnable = new loadUrlCallbackRunable(this,url);
			mloadUrlRunnable.SetUrl(url);
			// runOnUiThread runs the runnable at once when already on the UI thread, so in that
			// case the lock is released before this method returns.
			MainActivity.thiz.runOnUiThread(mloadUrlRunnable);
		}
		else {
			udebug.lm(31, "invalid url");
		}
	}
	
	public void loadBlank() {
		lock.lock();
		lock.releaseLock();
		Utils.Sleep(1);
		setPageLoadFinished(false);
		String url = "about:blank";
		// The last runnable is reused, so a load from loadUrl still queued on the UI thread will
		// open about:blank instead of its own url.
		if(null == mloadUrlRunnable) {
			mloadUrlRunnable = new loadUrlCallbackRunable(this,url);
		}
		mloadUrlRunnable.SetUrl(url);
		// This posts through mHandler, which runs on the looper of the thread that built this
		// view, not through runOnUiThread as loadUrl does.
		mHandler.post(mloadUrlRunnable);
		lock.unlock();
	}
	
	public void super_loadUrl(String url) {
		super.loadUrl(url);
	}
	
	public void setPageLoadFinished(Boolean bState) {
		mPageLoadFinished = bState;
	}

	public Boolean getPageLoadFinished() {
		return mPageLoadFinished;
	}
	
	public boolean SetVisibleSoftInput(boolean bvisible) {
		boolean bresult = true;
		udebug.lm(33,"bvisible = %s", bvisible);
		return bresult;
	}
	
	
	public void setKeyCallbackDone(uView.Callback cb) {
		keyCallback = cb;
	}

	/**
	 * Key event finished
	 * @param done true: finished, false: unfinished
	 */
	public void SetKeyCallbackDone(Boolean done) {
		if(null != keyCallback) {
			udebug.lm(33, "SetKeyCallbackDone [%s]",done.toString());
			keyCallback.setKeyCallbackDone(done);
			if(true==done) {
				if(null!=mAutoKeyCallbackDoneReleaseThread) {
					// The release thread is started on the first true only and then loops for the
					// life of the view.
					if(!mAutoKeyCallbackDoneReleaseThread.isAlive()) {
						mAutoKeyCallbackDoneReleaseThread.start(); 
					}
				}
				// A second true while a countdown is running does not restart it, since i keeps
				// counting.
				autoReleaseStart = true;
				udebug.lm(33, "Auto KeyCallbackDone release start");
			}
			else {
				// Setting false stops the countdown at its next 10 ms check.
				autoReleaseStart = false;
				udebug.lm(33, "Auto KeyCallbackDone release cancel, timer stopped, set KeyCallbackDone false now.");
				if(null != keyCallback )
					keyCallback.setKeyCallbackDone(false);
			}
		}
	}

	/**
	 * Get key event result
	 * @return true: finished, false: unfinished
	 */
	public boolean GetKeyCallbackDone() {
		boolean bdone = false;
		if(null != keyCallback) {
			bdone = keyCallback.getKeyCallbackDone();
		}
		return bdone;
	}
	
	public void removeThread() {
		if(null != mAutoKeyCallbackDoneReleaseThread)
			mAutoKeyCallbackDoneReleaseThread.interrupt();
	}
	
	public void clearCache(final boolean includeDiskFiles) {
		if(mHandler == null){
			mHandler =  new Handler();
		}

		mHandler.post(new uWebViewRunable(this) {
			@Override
			public void run() {
				super.run();

				clearChache(includeDiskFiles);
			}
		});
	}

	private void clearChache(boolean includeDiskFiles) {
		// super is required here, because calling clearCache would post another runnable instead
		// of clearing.
		super.clearCache(includeDiskFiles);
	}
}
