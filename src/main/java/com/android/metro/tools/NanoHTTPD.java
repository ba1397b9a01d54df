package com.android.metro.tools;

import android.content.Context;

import com.android.metro.bridge.uBridge;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uXmlCommand;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/*
 * HTTP server of the Launcher (org.nanohttpd SimpleWebServer).
 * GET / HEAD : files under wwwroot.
 * POST       : the body is one xml command, sent through the bridge; the reply is the response body.
 *              ex) <open to="window1" request="true"><value>file:///android_asset/setup/splash.html</value></open>
 */
public class NanoHTTPD extends fi.iki.elonen.SimpleWebServer {

	private uDebug udebug = new uDebug(32,"[NanoHTTPD]");
	private uBridge bridge = null;

	public NanoHTTPD(Context context, int port, File wwwroot) throws IOException {
		super(null, port, wwwroot, true);
		start();
		udebug.lm(33,"start port %d root %s",port,wwwroot.getPath());
	}

	public void SetBridge(uBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public Response serve(IHTTPSession session) {
		if(Method.HEAD == session.getMethod()){
			// nanohttpd 2.3.1 writes the body for HEAD as well: keep the headers, drop the data
			Response r = super.serve(session);
			try {
				if(null != r.getData()) r.getData().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			r.setData(new ByteArrayInputStream(new byte[0]));
			return r;
		}
		if(Method.POST != session.getMethod()) return super.serve(session);

		String sxml = "";
		try {
			String length = session.getHeaders().get("content-length");
			byte[] body = new byte[(null == length) ? 0 : Integer.parseInt(length)];
			new DataInputStream(session.getInputStream()).readFully(body);
			sxml = new String(body, "UTF-8");
		} catch (IOException e) {
			udebug.lm(31,"Error %s",e.getMessage());
			e.printStackTrace();
		}
		udebug.lm(33,"POST %s",sxml);

		uXmlCommand cmd = new uXmlCommand(sxml);
		if(true == cmd.IsEmpty() || null == bridge){
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");
		}
		// The reply goes back to "from" and is matched by "uptime".
		if(0 == cmd.from().length()) cmd.SetAtt("from","%s",bridge.GetName());
		if(0 == cmd.GetNodeAtt("","uptime").length()) cmd.SetAtt("uptime","%d",(int)System.currentTimeMillis());

		String res = bridge.CommandSendTo(cmd);
		udebug.lm(33,"response %s",res);
		return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, (null == res) ? "" : res);
	}

	@Override
	protected boolean useGzipWhenAccepted(Response r) {
		// a gzip stream of the empty HEAD data would still write bytes
		return Method.HEAD != r.getRequestMethod() && super.useGzipWhenAccepted(r);
	}
}
