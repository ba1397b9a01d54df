/*
 * A bound service that relays Messenger traffic between two peers held in static fields: a
 * launcher-side peer and an ATSC-side peer, each set from the replyTo of its register message.
 * IncomingHandler copies each incoming message and sends it to the opposite peer, renaming the
 * what code for set-value traffic and keeping it for the other codes. Messages for a peer that has
 * not registered are dropped. A failed send clears that peer, so forwarding to it stops until it
 * registers again.
 */
package com.android.metro.showservice;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.metro.bridge.uDebug;

import java.util.ArrayList;

public class uMessengerService extends Service{
	NotificationManager mNM;
	uDebug udebug = new uDebug("[MessengerService]");


	/**
	 * Codes 1 to 5 belong to the peer stored in m_ATSCMessenger, and codes 11 to 13 belong to the
	 * launcher peer. Codes 3 and 13 are a mirrored pair that the handler swaps when forwarding.
	 */
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_SET_VALUE = 3;
	public static final int MSG_SCAN_CHANNEL = 4;
	public static final int MSG_SCAN_CHANNEL_DONE = 5;

	public static final int MSG_LAUNCHER_REGISTER_CLIENT  = 11;
	public static final int MSG_LAUNCHER_UNREGISTER_CLIENT = 12;
	public static final int MSG_LAUNCHER_SET_VALUE = 13;

	/**
	 * These three codes are forwarded to the launcher peer with their what value unchanged.
	 */
	public static final int MSG_LAUNCHER_ATSC_SHOW = 2020;
	public static final int MSG_LAUNCHER_ATSC_HIDE = 2021;
	public static final int MSG_LAUNCHER_KEY_EVENT = 1010;

	// server
	ArrayList<Messenger> mClients = new ArrayList<Messenger>();        // Client 연결 리스트
	int mValue = 0;
	/**
	 * Points at the most recently created instance. It is set in onCreate.
	 */
	public static uMessengerService m_MessengerService;

	/**
	 * Both peers are static, so they are shared by every instance of this class in the process.
	 * Each stays null until its register message arrives.
	 */
	static Messenger m_LauncherMessenger = null;
	static Messenger m_ATSCMessenger = null;



	@Override
	public void onCreate() {
		super.onCreate();
		m_MessengerService = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		udebug.lm(33, "onStartCommand flags[%d] startId[%d]", flags, startId);
		// START_STICKY asks the system to recreate the service after its process is killed.
		return Service.START_STICKY;
	}
	//===========================================================================================================

	@Override
	public void onDestroy() {
		udebug.lm(33, "onDestroy");
		super.onDestroy();
	}

	//===========================================================================================================
	@Override
	public IBinder onBind(Intent t) {
		// Every binding client gets the same Messenger, so all traffic runs through one
		// IncomingHandler. That handler is tied to the looper of the thread that built this
		// service.
		return mMessenger.getBinder();
	}

	//===========================================================================================================
	@Override
	public boolean onUnbind(Intent intent) {
		udebug.lm(33, "onUnbind");
		return super.onUnbind(intent);
	}
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
	/**
	 * Handler
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	//===========================================================================================================
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage (Message msg){

			udebug.InFnc();
			udebug.lm(33, "msg.what[%d]", msg.what);

			switch(msg.what) {
				case MSG_LAUNCHER_KEY_EVENT:
				case MSG_LAUNCHER_ATSC_SHOW:
				case MSG_LAUNCHER_ATSC_HIDE:
					try {
						if (m_LauncherMessenger == null)
							break;

						// The incoming message belongs to the looper and is recycled after
						// dispatch, so a fresh copy is sent. copyFrom carries over the arguments,
						// the data bundle and replyTo.
						Message modiMsg = Message.obtain();
						modiMsg.copyFrom(msg);
						modiMsg.what =  msg.what;
						m_LauncherMessenger.send(modiMsg);

					} catch (RemoteException e) {
						// A RemoteException here drops the launcher peer. Later launcher-bound
						// messages are then ignored until it registers again.
						m_LauncherMessenger = null;
					}
					break;
				case MSG_SET_VALUE:
					try {
						if (m_LauncherMessenger == null)
							break;
						Message setMsg = Message.obtain();
						setMsg.copyFrom(msg);
						// A set-value from the ATSC side reaches the launcher as code 13.
						setMsg.what = MSG_LAUNCHER_SET_VALUE;
						m_LauncherMessenger.send(setMsg);
					} catch (RemoteException e) {
						m_LauncherMessenger = null;
					}
					break;
				case MSG_LAUNCHER_SET_VALUE:
					try {
						if (m_ATSCMessenger == null)
							break;
						Message setMsg = Message.obtain();
						setMsg.copyFrom(msg);
						// This is the reverse mapping: a launcher set-value reaches the ATSC peer
						// as code 3.
						setMsg.what = MSG_SET_VALUE;
						m_ATSCMessenger.send(setMsg);
					} catch (RemoteException e) {
						m_ATSCMessenger = null;
					}
					break;
				case MSG_LAUNCHER_REGISTER_CLIENT:
					// If the sender gave no replyTo, this stores null and later forwards to the
					// launcher are skipped.
					m_LauncherMessenger = msg.replyTo;
					break;
				case MSG_LAUNCHER_UNREGISTER_CLIENT:
					m_LauncherMessenger = null;
					break;
				case MSG_SCAN_CHANNEL:
					try {
						if (m_ATSCMessenger == null)
							break;
						Message setMsg = Message.obtain();
						setMsg.copyFrom(msg);
						// The scan request keeps its code 4 when it is forwarded.
						m_ATSCMessenger.send(setMsg);
					} catch (RemoteException e) {
						m_ATSCMessenger = null;
					}
					break;
				case MSG_SCAN_CHANNEL_DONE:
					try {
						if (m_LauncherMessenger == null)
							break;
						Message setMsg = Message.obtain();
						setMsg.copyFrom(msg);
						m_LauncherMessenger.send(setMsg);
					} catch (RemoteException e) {
						m_LauncherMessenger = null;
					}
					break;
				case MSG_REGISTER_CLIENT:
					m_ATSCMessenger = msg.replyTo;
					break;
				case MSG_UNREGISTER_CLIENT:
					m_ATSCMessenger = null;
					break;
				default:
					// Any unlisted code goes to Handler's default handleMessage, which does
					// nothing.
					super.handleMessage(msg);
			}
		}
	}
	//===========================================================================================================
	//===========================================================================================================
	//===========================================================================================================
}
