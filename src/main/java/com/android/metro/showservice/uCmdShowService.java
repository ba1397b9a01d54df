/*
 * Carries out view commands for an overlay group of views. Each method checks that the command is
 * present, that its name matches the method and that the group exists before acting. Each method
 * splits the command's to attribute on "|", looks each name up in the group and logs names that
 * have no view. A method returns true when at least one target was acted on. The query commands
 * can_go_back, is_show and open_done reply through the bridge, and can_go_back and is_show
 * consider only six fixed web-view names.
 */
package com.android.metro.showservice;

import android.view.View;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;
import com.android.metro.tools.uView;
import com.android.metro.tools.uWebView;

import java.util.StringTokenizer;

public class uCmdShowService 
{
	private uBridge bridge	= null; 
	private uMainOverlayGroup mviews 	= null;
    private uDebug udebug = new uDebug( 32 , "[ComdShowService]" );
	
	public uCmdShowService(uMainOverlayGroup mv , uBridge mb )
	{
		mviews 	= mv;
		bridge 	= mb;
	}
	
	public Boolean callback( String target , uXmlCommand cmd )
	{
		Boolean b = false;
		if( cmd == null )	return b;
		// Each handler rejects a command not named for it and returns false without acting.
		if( "callback".equals( cmd.cmd() )	== false	) return b;
		if( mviews == null ) return b;
		
		// The value node names the JavaScript function, which is run on every listed target that
		// has a web view.
		String sfunction = cmd.GetNodeValue( "value" );	
		StringTokenizer to = new StringTokenizer( cmd.to() , "|" );
		while( to.hasMoreElements()	)
		{
			String starget = to.nextToken();
			
			uView mv 	 = mviews.GetView(starget);
			if( mv != null && mv.GetWebView() != null	)
			{
				mv.GetWebView().JavaScriptCallback( sfunction );
				b = true;
			}
			else
			{
				udebug.lm( 31 , "UnKnown Target %s" , cmd.GetXml() );
			}
		}		
		return b;
	}
	
	public Boolean can_go_back( String target , uXmlCommand cmd )
	{
		Boolean bcommand = false;
		if( cmd == null )	return bcommand;
		if( "can_go_back".equals( cmd.cmd() )	== false	) return bcommand;
		if( mviews == null ) return bcommand;
		if( bridge == null ) return bcommand;
		
		// Overwritten by each matching web view, so with several targets the reply carries only
		// the last one's answer.
		String result = null;
		
		StringTokenizer to = new StringTokenizer( cmd.to() , "|" );
		while( to.hasMoreElements()	)
		{
			String starget = to.nextToken();
			
			if( true == isWebview(starget) )
			{
				uWebView mv	= null;
				if( mviews.GetView(starget) != null 	)
				{
					mv = mviews.GetView(starget).GetWebView();
				}
				
				if( mv != null	)
				{
					result = Boolean.valueOf(mv.canGoBack()).toString();
					bcommand = true;
				}
				else
				{
					udebug.lm( 31 , "UnKnown Target %s" , cmd.GetXml() );
				}
			}
		}
		// Exactly one reply is sent: the canGoBack text, or "fail" when no listed web-view target
		// was found.
		if( true == bcommand )
		{
			bridge.ResponseData(cmd , result);
		}
		else
		{
			bridge.ResponseData(cmd , "fail");
		}
		
		return bcommand;
	}
	
	public Boolean go_back( String target , uXmlCommand cmd )
	{
		Boolean b = false;
		if( cmd == null )	return b;
		if( "go_back".equals( cmd.cmd() )	== false	) return b;
		if( mviews == null ) return b;
		
		StringTokenizer to = new StringTokenizer( cmd.to() , "|" );
		while( to.hasMoreElements()	)
		{
			String starget = to.nextToken();
			// Names outside the six web-view names are skipped without the unknown-target log.
			if( true == isWebview(starget) )
			{
				uWebView mv	= null;
				if( mviews.GetView(starget) != null 	)
				{
					mv = mviews.GetView(starget).GetWebView();
				}
				
				if( mv != null	)
				{
					mv.goBack();
					b = true;
				}
				else
				{
					udebug.lm( 31 , "UnKnown Target %s" , cmd.GetXml() );
				}
			}
		}		
		return b;
	}
	
	public Boolean hide( String target , uXmlCommand cmd )
	{
		Boolean b = false;
		if( cmd == null )	return b;
		if( "hide".equals( cmd.cmd() )	== false	) return b;
		if( mviews == null ) return b;
		
		StringTokenizer to = new StringTokenizer( cmd.to() , "|" );
		while( to.hasMoreElements()	)
		{
			String starget = to.nextToken();
			uView mv 	 = mviews.GetView(starget);
			if( mv != null	)
			{
				mv.Hide();
				b = true;
			}
			else
			{
				udebug.lm( 31 , "UnKnown Target %s" , cmd.GetXml() );
			}
		}		
		return b;
	}
	
	public Boolean is_show( String target , uXmlCommand cmd )
	{
		Boolean bcommand = false;
		if( cmd == null )	return bcommand;
		if( "is_show".equals( cmd.cmd() )	== false	) return bcommand;
		if( mviews == null ) return bcommand;
		if( bridge == null ) return bcommand;
		
		String result = "fail";
		
		StringTokenizer to = new StringTokenizer( cmd.to() , "|" );
		while( to.hasMoreElements()	)
		{
			String starget = to.nextToken();
			if( true == isWebview(starget) )
			{
				uWebView mv	= null;
				if( mviews.GetView(starget) != null 	)
				{
					mv = mviews.GetView(starget).GetWebView();
				}
				if( mv != null	)
				{
					// Any visibility other than VISIBLE, such as INVISIBLE or GONE, reports
					// "false".
					switch( mv.getVisibility() )
					{
						case View.VISIBLE:
							result = "true";
							break;
						default:
							result = "false";
							break;
					}
					
					bcommand = true;
					// A reply is sent for each matching web view, so a list of two window names
					// produces two replies.
					bridge.ResponseData(cmd , result);
				}
				else
				{
					udebug.lm( 31 , "UnKnown Target %s" , cmd.GetXml() );
				}
			}
		}		
		// "fail" is sent only when no web view answered.
		if( bcommand == false )
		{
			bridge.ResponseData(cmd , "fail");
		}
		return bcommand;
	}
	
	private boolean isWebview(String name)
	{
		// Exact, case-sensitive names; no other view name counts as a web view here.
		return (  (true == "window1".equals(name) 		) ||
				  (true == "window2".equals(name) 		) ||
				  (true == "popup".equals(name) 	) ||
				  (true == "top".equals(name)				) ||   
				  (true == "center".equals(name)			) || 
				  (true == "bottom".equals(name)			)
				);
	}
	
	public Boolean open( String target , uXmlCommand cmd )
	{
		Boolean b = false;
		if( cmd == null )	return b;
		if( "open".equals( cmd.cmd() )	== false	) return b;
		if( mviews == null ) return b;

		String surl = cmd.GetNodeValue( "value" );
		// Both values are passed unchanged to Open for every target.
		String option = cmd.GetNodeValue( "option" );
		
		//	POSITION
		Boolean bpos = false;
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;

		String sx = cmd.GetNodeValue( "x" );
		String sy = cmd.GetNodeValue( "y" );
		String sw = cmd.GetNodeValue( "w" );
		String sh = cmd.GetNodeValue( "h" );
		// Because && binds tighter than ||, one non-empty coordinate is enough to turn positioning
		// on.
		if( ( sx != null ) && (sx.length() > 0) ||
			( sy != null ) && (sy.length() > 0) ||
			( sw != null ) && (sw.length() > 0) ||
			( sh != null ) && (sh.length() > 0)
			)
		{
			bpos = true;
			// Each field is parsed separately. An empty, missing or non-numeric field throws
			// NumberFormatException and stays 0, so x="10" alone gives SetWindowPos(10, 0, 0, 0).
			try
			{
				x = Integer.valueOf(sx);
			}
			catch( NumberFormatException  e )
			{
				e.printStackTrace();
			}
			
			try
			{
				y = Integer.valueOf(sy);
			}
			catch( NumberFormatException  e )
			{
				e.printStackTrace();
			}
			
			try
			{
				w = Integer.valueOf(sw);
			}
			catch( NumberFormatException  e )
			{
				e.printStackTrace();
			}
			
			try
			{
				h = Integer.valueOf(sh);
			}
			catch( NumberFormatException  e )
			{
				e.printStackTrace();
			}
		}
		//	-------------------------------------------------
				
		StringTokenizer to = new StringTokenizer( cmd.to() , "|" );
		while( to.hasMoreElements()	)
		{
			String starget = to.nextToken();
			uView mv 	 = mviews.GetView(starget);
			if( mv != null	)
			{
				if( true == bpos	)
				{
					// The position is set before Open and Show, so the view appears already in
					// place.
					mv.SetWindowPos( x , y , w , h );
				}
				
				mv.Open(surl , option );
				mv.Show();
				b = true;
			}
			else
			{
				udebug.lm( 31 , "UnKnown Target %s" , cmd.GetXml() );
			}
		}		
		return b;
	}

	
	
	public Boolean open_done( String target , uXmlCommand cmd )
	{
		Boolean b = false;
		if( cmd == null )	return b;
		if( "open_done".equals( cmd.cmd() )	== false	) return b;
		if( mviews == null ) return b;

		StringTokenizer to = new StringTokenizer( cmd.to() , "|" );
		while( to.hasMoreElements()	)
		{
			String starget = to.nextToken();
			uView mv 	 = mviews.GetView(starget);
			if( mv != null	)
			{
				uWebView webview = mv.GetWebView();
				// A view without a web view gets no reply and is not logged.
				if( webview != null		)
				{
					b = true;
					// Replies once per target with the page-load-finished flag as text.
					bridge.ResponseData(cmd , webview.getPageLoadFinished().toString() );
				}
			}
			else
			{
				udebug.lm( 31 , "UnKnown Target %s" , cmd.GetXml() );
			}
		}		
		return b;
	}
	
	public Boolean show( String target , uXmlCommand cmd )
	{
		Boolean b = false;
		if( cmd == null )	return b;
		if( "show".equals( cmd.cmd() )	== false	) return b;
		if( mviews == null ) return b;
		
		StringTokenizer to = new StringTokenizer( cmd.to() , "|" );
		while( to.hasMoreElements()	)
		{
			String starget = to.nextToken();
			// Any view in the group can be shown, not only web views.
			uView mv 	 = mviews.GetView(starget);
			if( mv != null	)
			{
				mv.Show();
				b = true;
			}
			else
			{
				udebug.lm( 31 , "UnKnown Target %s" , cmd.GetXml() );
			}
		}		
		return b;
	}
}
