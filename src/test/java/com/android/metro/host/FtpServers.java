package com.android.metro.host;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** The FTP server of the tests (the MMP's), on a namespace address. */
public class FtpServers {
	/** An FTP server of a train host (Apache FtpServer) on address:21, user FTP_USER / FTP_PASSWORD with home and write rights, rate bytes/s (0 = no limit). */
	public static FtpServer ftpServer(String address, File home, int rate) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(address);
		// The port is fixed, so only one server can run on an address at a time.
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("FTP_USER");
		user.setPassword("FTP_PASSWORD");
		// The home folder is made before the user is saved, so the login finds it.
		home.mkdirs();
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission with no path covers the whole home; TransferRatePermission caps download
		// and upload at the same rate.
		user.setAuthorities(List.<Authority>of(new WritePermission(), new TransferRatePermission(rate, rate)));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}
}
