package com.android.metro.tools;

import com.android.metro.bridge.uDebug;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * FTP client on commons-net: a session (connect, login, cd, list, mkdir, deleteDir, append, disconnect)
 * and whole transfers from an ftp://user:password@host[:port]/path URL (download, upload), with progress
 * reported through the Callback. Nothing here throws; failures give false or -1.
 */
public class uFtp {
	private uDebug udebug = new uDebug(32, "[Ftp]");

	public interface Callback {
		void ftpOnConnect(long id, boolean ok);
		void ftpOnLogin(long id, boolean ok);
		void ftpOnGet(long id, String src, String dst, long pos, long length);
		void ftpOnPut(long id, String src, String dst, long pos, long length);
		void ftpOnLogout();
		void ftpOnClose();
	}

	private FTPClient ftp = new FTPClient();
	private Callback cb = null;
	private long id = System.currentTimeMillis();
	private volatile boolean bAbort = false;

	public uFtp() {
	}

	public uFtp(Callback cb) {
		this.cb = cb;
	}

	public boolean connect(String host, int port) {
		boolean ok = false;
		try {
			ftp.connect(host, port);
			ok = FTPReply.isPositiveCompletion(ftp.getReplyCode());
			if (ok) ftp.enterLocalPassiveMode();
		} catch (Exception e) {
			udebug.error("connect %s:%d %s", host, port, e);
		}
		udebug.lm(33, "connect %s:%d %s", host, port, ok);
		if (null != cb) cb.ftpOnConnect(id, ok);
		return ok;
	}

	public boolean login(String user, String password) {
		boolean ok = false;
		try {
			ok = ftp.login(user, password) && ftp.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (Exception e) {
			udebug.error("login %s %s", user, e);
		}
		udebug.lm(33, "login %s %s", user, ok);
		if (null != cb) cb.ftpOnLogin(id, ok);
		return ok;
	}

	/** Makes the folder and any missing parents. */
	public void mkdir(String dir) {
		String p = dir.startsWith("/") ? "/" : "";
		for (String s : dir.split("/")) {
			if (s.isEmpty()) continue;
			p += s;
			try { ftp.makeDirectory(p); } catch (Exception e) { udebug.error("mkdir %s %s", p, e); }
			p += "/";
		}
	}

	public boolean cd(String dir) {
		try {
			return ftp.changeWorkingDirectory(dir);
		} catch (Exception e) {
			udebug.error("cd %s %s", dir, e);
			return false;
		}
	}

	/** Entries of the working folder; empty on failure. */
	public FTPFile[] list() {
		return list(null);
	}

	private FTPFile[] list(String dir) {
		FTPFile[] files = null;
		try {
			files = ftp.listFiles(dir);
		} catch (Exception e) {
			udebug.error("list %s %s", dir, e);
		}
		return null == files ? new FTPFile[0] : files;
	}

	/** Removes the folder named by the URL's path with all it holds. */
	public boolean deleteDir(String ftpUrl) {
		String p = path(ftpUrl);
		if (null == p || p.isEmpty()) return false;
		cd(p.substring(0, p.lastIndexOf('/') + 1));	// a server will not remove the folder it stands in
		return rmdir(p);
	}

	private boolean rmdir(String dir) {
		for (FTPFile f : list(dir)) {
			String name = f.getName();
			if (null == name || name.equals(".") || name.equals("..")) continue;
			String p = dir + "/" + name;
			try {
				if (f.isDirectory()) rmdir(p);
				else ftp.deleteFile(p);
			} catch (Exception e) {
				udebug.error("delete %s %s", p, e);
			}
		}
		try {
			return ftp.removeDirectory(dir);
		} catch (Exception e) {
			udebug.error("rmdir %s %s", dir, e);
			return false;
		}
	}

	/** Appends the local file to the URL's path on the open session, making missing folders. Returns bytes sent or -1. */
	public long append(String localFile, String ftpUrl) {
		String p = path(ftpUrl);
		if (null == p) return -1;
		if (p.lastIndexOf('/') > 0) mkdir(p.substring(0, p.lastIndexOf('/')));
		return put(localFile, ftpUrl, p, true);
	}

	public void disconnect() {
		if (!ftp.isConnected()) return;
		try {
			ftp.logout();
		} catch (Exception e) {
			udebug.error("logout %s", e);
		}
		if (null != cb) cb.ftpOnLogout();
		try {
			ftp.disconnect();
		} catch (Exception e) {
			udebug.error("disconnect %s", e);
		}
		if (null != cb) cb.ftpOnClose();
	}

	/** Stops a running download or upload (from another thread). */
	public void abort() {
		udebug.lm(33, "abort");
		bAbort = true;
	}

	/** Fetches the URL's file into localFile. Returns bytes received or -1. */
	public long download(String ftpUrl, String localFile) {
		long pos = -1;
		String p = open(ftpUrl);
		if (null != p) {
			InputStream in = null;
			OutputStream out = null;
			try {
				long length = -1;
				String size = ftp.getSize(p);
				if (null != size) length = Long.parseLong(size.trim());
				in = ftp.retrieveFileStream(p);
				if (null != in) {
					out = new FileOutputStream(localFile);
					pos = copy(in, out, ftpUrl, localFile, length, true);
					in.close(); in = null;
					if (!ftp.completePendingCommand() || bAbort) pos = -1;
				}
			} catch (Exception e) {
				udebug.error("download %s %s", ftpUrl, e);
				pos = -1;
			}
			close(in, out);
		}
		disconnect();
		udebug.lm(33, "download %s -> %s %d", ftpUrl, localFile, pos);
		return pos;
	}

	/** Stores localFile at the URL's path. Returns bytes sent or -1. */
	public long upload(String localFile, String ftpUrl) {
		long pos = -1;
		String p = open(ftpUrl);
		if (null != p) pos = put(localFile, ftpUrl, p, false);
		disconnect();
		udebug.lm(33, "upload %s -> %s %d", localFile, ftpUrl, pos);
		return pos;
	}

	private long put(String localFile, String ftpUrl, String p, boolean bappend) {
		long pos = -1;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(localFile);
			out = bappend ? ftp.appendFileStream(p) : ftp.storeFileStream(p);
			if (null != out) {
				pos = copy(in, out, localFile, ftpUrl, new File(localFile).length(), false);
				out.close(); out = null;
				if (!ftp.completePendingCommand() || bAbort) pos = -1;
			}
		} catch (Exception e) {
			udebug.error("put %s %s", ftpUrl, e);
			pos = -1;
		}
		close(in, out);
		return pos;
	}

	/** Copies in to out, reporting progress from 0 up to pos == length. */
	private long copy(InputStream in, OutputStream out, String src, String dst, long length, boolean bget) throws Exception {
		byte[] buf = new byte[8192];
		long pos = 0;
		int n;
		progress(bget, src, dst, 0, length);
		while (!bAbort && (n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
			pos += n;
			progress(bget, src, dst, pos, length);
		}
		if (!bAbort && pos != length) progress(bget, src, dst, pos, pos);
		return pos;
	}

	private void progress(boolean bget, String src, String dst, long pos, long length) {
		if (null == cb) return;
		if (bget) cb.ftpOnGet(id, src, dst, pos, length);
		else cb.ftpOnPut(id, src, dst, pos, length);
	}

	private void close(InputStream in, OutputStream out) {
		try { if (null != in) in.close(); } catch (Exception e) {}
		try { if (null != out) out.close(); } catch (Exception e) {}
	}

	/** Connects and logs in from ftp://user:password@host[:port]/path; returns the path or null. */
	private String open(String ftpUrl) {
		String p = path(ftpUrl);
		if (null == p) return null;
		try {
			URL u = new URL(ftpUrl);
			String[] ui = (null == u.getUserInfo() ? "anonymous:" : u.getUserInfo()).split(":", 2);
			if (connect(u.getHost(), u.getPort() < 0 ? 21 : u.getPort()) && login(ui[0], ui.length > 1 ? ui[1] : "")) return p;
		} catch (Exception e) {
			udebug.error("open %s %s", ftpUrl, e);
		}
		return null;
	}

	private String path(String ftpUrl) {
		try {
			return new URL(ftpUrl).getPath();
		} catch (Exception e) {
			udebug.error("url %s %s", ftpUrl, e);
			return null;
		}
	}
}
