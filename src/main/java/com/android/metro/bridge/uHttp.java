/*
 * Performs single HTTP or HTTPS GET requests for one URL at a time, and can stream the body to a
 * sink, return it as a string, save it to a file, or only check whether it answers 200. Open
 * parses the scheme and connects. It stores the connection and response code in fields, and IsOpen
 * reads those fields so a live 200 connection is reused rather than reopened. GetStream opens,
 * copies the body in 8192-byte chunks while updating pos and length and calling the optional
 * Callback, then always disconnects. For HTTPS, the class passes itself as trust manager and
 * hostname verifier, and each of those checks defers to the platform defaults.
 */
package com.android.metro.bridge;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The class implements both SSL interfaces so Open can hand this instance to an HTTPS connection
 * as its trust manager and hostname verifier.
 */
public class uHttp implements HostnameVerifier, X509TrustManager {
    private uDebug udebug = new uDebug(33,"[Http]");

    /**
     * GetStream calls these in order: httpOnConnect once with the content length (-1 when
     * unknown), then httpOnRecv per chunk with pos as it stood before that chunk, then httpOnClose
     * once with the response code and total bytes read. httpOnClose also runs after a read error,
     * but none of the three runs if Open fails.
     */
    public interface Callback {
        public void httpOnConnect(long length);
        public void httpOnRecv(byte[]data, long size, long pos, long length);
        public void httpOnClose(int responseCode, long length);
    }
    private Callback callBack = null;

    public uHttp(){
    }

    public uHttp(Callback callBack){
        this.callBack = callBack;
    }

    public uHttp(String url){
        this.surl = url;
        this.url = Uri.parse(surl);
    }

    public uHttp(String url, Callback callBack) {
        this.surl = url;
        this.url = Uri.parse(surl);
        this.callBack = callBack;
    }

    /**
     * Returns true only when the server answers 200. A timeout of 0 or less, or a null user agent,
     * keeps the defaults of 30000 ms and "metro", and the connection is closed before returning.
     */
    public static Boolean FileExist(String url, int timeout, String useragent){
        Boolean bexist = false;
        uHttp http = new uHttp(url);
        if(timeout>0)
            http.SetTimeOut(timeout);
        if(useragent!=null)
            http.SetUserAgent(useragent);
        Log.d("Http", "http.Open");
        bexist = http.Open();
        http.Close();
        return bexist;
    }

    /**
     * Formats the URL with param through Utils.StringFormat and parses it now, so a later Open
     * uses the formatted string.
     */
    public void setUrl(String url, Object ... param){
        surl = Utils.StringFormat(url, param);
        this.url = Uri.parse(surl);
    }

    public String getUrl(){
        return surl;
    }

    public void SetTimeOut(int ms) {
        timeout = ms;
    }

    public void SetUserAgent(String UserAgent) {
        this.UserAgent = UserAgent;
    }

	@Override
	public boolean verify(String hostname, SSLSession session) {
        udebug.lm(35, "hostname = %s", hostname);
		// Only logs the hostname and returns the platform default verifier's decision.
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

	/**
	 * Initialising the factory with a null KeyStore selects the platform's default trust store.
	 * The first X509TrustManager found is returned, and setup errors are rethrown as
	 * CertificateException. The lookup runs again on every check.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		platformTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		// Defers to the platform trust manager, so a server chain the system does not accept makes
		// the TLS handshake fail inside connect.
		platformTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return platformTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			// An empty issuer array is returned when the platform trust manager cannot be
			// obtained, because this method cannot throw.
			return new X509Certificate[0];
		}
	}

    /**
     * The flag is read by GetStream before reading and after each chunk. No method here clears it,
     * so every later GetStream on this instance returns 0.
     */
    public void setBreak() {
        bBreak = true;
    }

    public Boolean getBreak(){
        return bBreak;
    }

    /**
     * After a finished GetStream this is the Content-Length header, or the bytes actually read
     * when the header was missing.
     */
    public long Length() {
        return length;
    }

    public long Pos() {
        return pos;
    }

    /**
     * pos counts body bytes since the last fresh Open, and responseCode -1 means no response was
     * obtained.
     */
    private long length = 0;
    private long pos = 0;
    private Boolean bBreak=false;
    private String surl = null;
    private Uri url = null;
    private URLConnection conn = null;
    /**
     * In milliseconds; Open applies it as the connect timeout only when it is positive.
     */
    private int     timeout = 30000;
    private String  UserAgent = uDEF.USER_AGENT;
    private int responseCode = -1;

    public int GetResponseCode(){
        return responseCode;
    }

    /**
     * Casts by scheme to read the code. It returns -1, and leaves responseCode as it was, when
     * there is no connection; an IOException sets the code to -1.
     */
    private int getresponsecode(){
        int rs = -1;
        if(url!=null && conn!=null){
            try {
                if (true == url.getScheme().equals("https")) {
                    HttpsURLConnection conn = (HttpsURLConnection) this.conn;
                    responseCode = conn.getResponseCode();
                } else {
                    HttpURLConnection conn = (HttpURLConnection) this.conn;
                    responseCode = conn.getResponseCode();
                }
            } catch (IOException e) {
                udebug.lm(31, "Error %s", e.getMessage());
                e.printStackTrace();
                responseCode = -1;
            }
            rs = responseCode;
        }
        return rs;
    }

    /**
     * Clearing conn makes IsOpen false, so the next Open builds a new connection.
     */
    private void disconnect(){
        if(url!=null && conn!=null) {
            if (true == url.getScheme().equals("https")) {
                HttpsURLConnection conn = (HttpsURLConnection) this.conn;
                conn.disconnect(); this.conn = null;
            } else {
                HttpURLConnection conn = (HttpURLConnection) this.conn;
                conn.disconnect(); this.conn = null;
            }
        }
    }

    /**
     * Open only when a connection exists and the last code was exactly 200; any other code, such
     * as 206 or 302, counts as not open.
     */
    public Boolean IsOpen(){
        if(this.conn==null){
            return false;
        }else if(HttpURLConnection.HTTP_OK==responseCode){
            return true;
        }
        return false;
    }

    public Boolean Open(String url, Object ... param) {
        surl = Utils.StringFormat(url, param);
        this.url = Uri.parse(surl);
        return this.Open();
    }

	public Boolean Open(){
        udebug.InFnc();
        Boolean rs = false;

        // A stale code from a failed attempt is cleared so it does not survive into this attempt.
        if(false==this.IsOpen()) responseCode = -1;

        // A live 200 connection is reused as is, without resetting pos or length.
        if(true==this.IsOpen()) {
            rs = true;
        }else if(this.url==null){
            rs = false;
        }else if(this.url.getScheme()==null){
            rs = false;
        }else if(!this.url.getScheme().startsWith("http")) {
            rs = false;
        }else{
            this.pos = 0;
            length = 0;
            try {
                udebug.lm("url = %s", getUrl());
                URL url = new URL(getUrl());
                if(true==this.url.getScheme().equals("https")){
                    // A TLS context built with this instance as its only trust manager, so
                    // certificate checks go through checkServerTrusted above.
                    TrustManager[] manager = new TrustManager[]{this};
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, manager, new SecureRandom());
                    this.conn = url.openConnection();
                    HttpsURLConnection conn = (HttpsURLConnection)this.conn;
                    conn.setSSLSocketFactory(context.getSocketFactory());
                    conn.setHostnameVerifier(this);
                    if(this.UserAgent!=null && this.UserAgent.length()>0){
                        conn.setRequestProperty("User-Agent", this.UserAgent);
                    }
                    if(this.timeout>0)
                        conn.setConnectTimeout(this.timeout);
                    conn.connect();
                    // getResponseCode sends the request and reads the status line; only 200 makes
                    // rs true.
                    responseCode = conn.getResponseCode();
                    conn.setInstanceFollowRedirects(true);
                    if(HttpURLConnection.HTTP_OK==responseCode){
                        rs = true;
                    }else{
                        udebug.lm(35,"getResponseCode = %d", conn.getResponseCode());
                    }
                }else {
                    udebug.lm("url.openConnection");
                    this.conn = url.openConnection();
                    HttpURLConnection conn = (HttpURLConnection) this.conn;
                    // Plain HTTP sets GET and input explicitly.
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    if (this.UserAgent != null && this.UserAgent.length() > 0) {
                        conn.setRequestProperty("User-Agent",this.UserAgent);
                    }
                    if(this.timeout>0)
                        conn.setConnectTimeout(this.timeout);
                    udebug.lm("http.connect");
                    conn.connect();
                    responseCode = conn.getResponseCode();
                    if(HttpURLConnection.HTTP_OK==responseCode){
                        rs = true;
                    }else{
                        udebug.lm(35,"getResponseCode = %d", conn.getResponseCode());
                    }
                }
            } catch (MalformedURLException e) {
                udebug.lm(31, "download %d / %d e=%s", pos, length, e.getMessage());
                e.printStackTrace();
                disconnect();
            } catch (IOException e) {
                udebug.lm(31, "download %d / %d e=%s", pos, length, e.getMessage());
                e.printStackTrace();
                disconnect();
            } catch (NoSuchAlgorithmException e) {
                udebug.lm(31, "download %d / %d e=%s", pos, length, e.getMessage());
                e.printStackTrace();
                disconnect();
            } catch (KeyManagementException e) {
                udebug.lm(31, "download %d / %d e=%s", pos, length, e.getMessage());
                e.printStackTrace();
                disconnect();
            } finally {
                // Re-reads the code from the connection if one survived; after a disconnect it
                // leaves responseCode unchanged.
                this.getresponsecode();
            }
        }
        return rs;
    }

    public Boolean Close(){
        disconnect();
        return true;
    }

    /**
     * Returns the number of bytes read, or 0 when Open fails or a break was requested. A null os
     * still reads the whole body, so the callback alone can consume the data.
     */
    public long GetStream(OutputStream os) {
        udebug.InFnc();
        if(false==Open()) return 0;
        if(true==bBreak){
            return 0;
        }
        if(conn==null) return 0;
        try {
            length = conn.getContentLength();
            InputStream is = conn.getInputStream();
            if(this.callBack!=null){
                udebug.lm("callBack.httpOnConnect(length)");
                this.callBack.httpOnConnect(length);
            }
            udebug.lm("download %d / %d", pos, length);
            int recvLength;
            byte    data[] = new byte[8192];
            // For a 20000-byte body, read usually yields 8192, 8192 and 3616 bytes, leaving pos at
            // 20000. A break stops the loop after the current chunk is written.
            while ((recvLength = is.read(data)) > 0) {
                if(this.callBack!=null){
                    this.callBack.httpOnRecv(data, recvLength, pos, length);
                }
                if(os!=null) os.write(data, 0, recvLength);
                pos += recvLength;
                udebug.second_lm("download %d / %d", pos, length);
                if(true==bBreak) break;
            }
            // For example, a response without Content-Length that delivers 20000 bytes ends with
            // length set to 20000.
            if(0>=length) length = pos;
            udebug.lm("download %d / %d", pos, length);
        } catch (MalformedURLException e) {
            udebug.lm(31, "Error %s", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            udebug.lm(31, "Error %s", e.getMessage());
            e.printStackTrace();
        } finally{
            // The response code is refreshed and the connection dropped whether or not the read
            // succeeded, so each GetStream makes a new request.
            this.getresponsecode();
            this.disconnect();
        }
        if(this.callBack!=null){
            udebug.lm("callBack.httpOnClose(responseCode, pos)");
            this.callBack.httpOnClose(responseCode, pos);
        }
        udebug.OutFnc();
        return pos;
    }

    public String GetString() {
        String rs = null;
        Boolean bresult = false;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            GetStream(baos);
            // Decodes with the platform default charset. A failed Open writes nothing, so the
            // result is an empty string.
            rs = baos.toString();
            bresult = true;
        }finally{
            if(baos!=null){
                try {
                    baos.close();
                } catch (IOException e) {
                    udebug.lm(31, "Error %s", e.getMessage());
                    e.printStackTrace();
                }
                baos=null;
            }
        }
        if(!bresult)
            rs = "";
        return rs;
    }

    /**
     * Missing parent folders are created first, and false is returned if they still do not exist.
     */
    public Boolean Save(String filename) {
        Boolean    rs  = false;
        if(filename!=null && filename.length()>0) {
            File    file = new File(filename);

            File    dir = file.getParentFile();
            if( dir != null && !dir.isDirectory() ){
                dir.mkdirs();
                if( !dir.isDirectory() )
                    return false;
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                GetStream(fos);
                // rs only reflects that the file could be created, because GetStream's byte count
                // is not checked. A request that fails after the file opens leaves an empty file
                // and still returns true.
                rs = true;
            } catch (IOException e) {
                udebug.lm(31, "Error %s", e.getMessage());
                e.printStackTrace();
            }finally{
                if(fos!=null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        udebug.lm(31, "Error %s", e.getMessage());
                        e.printStackTrace();
                    }
                    fos=null;
                }
            }
        }
        return rs;
    }
}
