/*
 * Receives multicast datagrams for one device channel, filters and de-duplicates them, decodes
 * them into msg and acts on the command code. Join and Leave create and drop a single uMulticast
 * under lock, and that object calls back into OnMulticastRecv with each packet. Packets are
 * processed only while the manager reports no upgrade and Enable(true) is in effect; PA and
 * evacuation commands go to the manager as JSON, and device-status requests drive clock
 * synchronisation followed by a DeviceRsp reply. The first-sync flag is static, so every instance
 * shares it.
 */
package com.android.metro;

import android.os.SystemClock;

import com.android.metro.bridge.JSON;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uAliveValue;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uLock;
import com.android.metro.metroapp.MainActivity;
import com.android.metro.tools.uMulticast;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MetroMulticastDevice implements uMulticast.Callback
{
	/**
	 * True until the first time sync of the process; the first status request with a positive
	 * TimeStamp syncs with no drift check.
	 */
	private static boolean b_boot_first = true;
	private uDebug udebug = new uDebug(33, "[MetroMulticastDevice]");
	private MetroMulticastManager manager = null;
	public STRUCT_MSG msg = new STRUCT_MSG();
	private uLock lock = new uLock();
	/**
	 * Current and previous accepted packet, kept for duplicate detection; a packet longer than
	 * 8192 bytes makes put throw BufferOverflowException.
	 */
	private ByteBuffer recv_buffer_new = ByteBuffer.allocate(8192);
	private ByteBuffer recv_buffer_old = ByteBuffer.allocate(8192);
	/**
	 * Flag read by the duplicate check and set again with a 1000 ms argument after each accepted
	 * packet.
	 */
	private uAliveValue mSkip = new uAliveValue(false);
	private String msendip = null;
	private boolean benable = false;
	private long lsync_time = 0L;
	/**
	 * Replaced or cleared under lock in Join and Leave; readers copy it to a local before use.
	 */
	private uMulticast mMulticast = null;

	public MetroMulticastDevice(MetroMulticastManager manager)
	{
		this.manager = manager;
	}

	public void Destroy()
	{
		udebug.InFnc();
		if (null != mMulticast)
		{
			mMulticast.Leave();
			mMulticast  = null ;
		}
		udebug.OutFnc();
	}
	
	public String getSendIP()
	{
		return msendip;
	}

	/**
	 * The arguments are not used; -1 means no channel is joined.
	 */
	public long GetIdle(String mcast, int device_port)
	{
		uMulticast m = mMulticast;	// Leave may null the field meanwhile
		return (null == m ? -1 : m.getIdle());
	}

	public uMulticast GetMulticast(String mcast, int device_port)
	{
		return mMulticast;
	}

	public void Join(String mcast, int device_port)
	{
		udebug.InFnc();

		lock.lock();
		// A new uMulticast is created on the first Join or after a Leave; later calls join again
		// on the existing one.
		if (null == mMulticast)
		{
			mMulticast = new uMulticast(this);
		}
		mMulticast.Join(mcast, device_port);
		lock.unlock();
		udebug.OutFnc();
	}

	public boolean isJoin(String mcast, int device_port)
	{
		uMulticast m = mMulticast;
		return (null == m ? false : m.IsJoin());
	}

	public void Leave(String mcast, int device_port)
	{
		lock.lock();
		if (null != mMulticast)
		{
			mMulticast.Leave();
			mMulticast = null;
		}
		lock.unlock();
	}

	public void Enable(boolean enable)
	{
		// Logs only when the state actually changes.
		if (benable != enable)
		{
			udebug.lm("enable = %s", enable);
			benable = enable;
		}
	}

	private void DeviceRsp(byte tid)
	{
		if (null != manager)
		{
			manager.DeviceRsp(tid);
		}
	}

	@Override
	public void OnMulticastRecv(String sendip, int sendport, String recvip, int recvport, byte[] buffer, int length)
	{
		// Every datagram records its sender before any filtering.
		msendip = sendip;

		// A sender ending in .97 is stored in MainActivity.msi.mmp and logged only when it differs
		// from the stored value.
		if (sendip.endsWith(".97"))
		{
			if (null == MainActivity.msi.mmp || !sendip.equals(MainActivity.msi.mmp))
			{
				udebug.lm(33, "Multicast (Device) from %s", sendip);
				MainActivity.msi.mmp = sendip;
			}
		}

		// During an upgrade, packets are dropped without logging.
		if (!MetroMulticastManager.getUpgradeState())
		{
			if (!benable)
			{
				udebug.lm("return benable = %s", benable);
			} else if (null != buffer && 12 <= buffer.length && ((1 == buffer[4] || 3 == buffer[4]) && 1 == buffer[5]
				&& (1 == buffer[6] || 5 == buffer[6]) && 0 == buffer[7]))
			{
				// Only packets of at least 12 bytes whose bytes 4 to 7 match the accepted header
				// values reach here; the first length bytes are copied in.
				recv_buffer_new.clear();
				recv_buffer_new.put(buffer, 0, length);
				recv_buffer_new.flip();
				recv_buffer_new.position(0);

				recv_buffer_old.position(0);

				byte[] data_new = recv_buffer_new.array();
				byte[] data_old = recv_buffer_old.array();

				// Ignore a repeated packet (byte 14 excluded) within the skip window
				if (null != data_old && null != data_new && 13 < data_old.length && 13 < data_new.length)
				{
					data_old[14] = data_new[14];
					// Arrays.equals compares the whole 8192-byte backing arrays, so bytes beyond
					// length take part in the match too.
					if (mSkip.Getboolean() && Arrays.equals(data_old, data_new))
					{
						udebug.m(34, "Skip same device signal [%s:%d > %s:%d]=(%d)[%s]", sendip,
							sendport, recvip, recvport, length, Utils.convertBytes2Hex(buffer, length));
						return;
					}
				}

				recv_buffer_old.clear();
				// The accepted packet becomes the reference copy for the next comparison.
				recv_buffer_old.put(recv_buffer_new);

				mSkip.Set(false, 1L);
				mSkip.Getboolean();
				// Starts the skip window again with a 1000 ms argument.
				mSkip.Set(true, 1000L);

				recv_buffer_new.position(0);

				// Decoding starts at offset 0 of the backing array; msg holds the result for the
				// switch below.
				msg.put(recv_buffer_new.array(), 0);

				switch (msg.hdr.CommandCode.toInt())
				{
					// PA requests and evacuation are handled alike: logged, then passed to the
					// manager as a JSON string.
					case STRUCT_MSG.DEF.FunctionPAReq:
					{
						udebug.lm(36, "FunctionPAReq");
						udebug.m("[%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length,
							Utils.convertBytes2Hex(buffer, length));

						MainActivity.WriteLog("evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt());
						MainActivity.WriteLog("evt", "Hex = %s \r\n", Utils.convertBytes2Hex(buffer, length));

						// Send message
						String callback = msg.toJSON().toString();
						manager.SetPAMessage(callback);
					}
						break;

					case STRUCT_MSG.DEF.EmergencyEvacuation:
					{
						udebug.lm(36, "EmergencyEvacuation");
						udebug.m("[%s:%d > %s:%d]=(%d)[%s]", sendip, sendport, recvip, recvport, length,
							Utils.convertBytes2Hex(buffer, length));

						MainActivity.WriteLog("evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt());
						MainActivity.WriteLog("evt", "Hex = %s \r\n", Utils.convertBytes2Hex(buffer, length));

						// Send message
						String callback = msg.toJSON().toString();
						manager.SetPAMessage(callback);
					}
						break;

					case STRUCT_MSG.DEF.DeviceStatusReq:
					{
						// Wall time is compared with the packet time, while uptime measures the
						// gap since the last sync and does not move when the clock is set.
						long curtime = System.currentTimeMillis();
						long uptime = SystemClock.uptimeMillis();

						JSON jm = msg.toJSON();
						if (null != jm)
						{
							long lTimeValue = jm.getLong("body.TimeValue");
							long ltime = jm.getLong("body.TimeStamp");

							// Example: TimeStamp 1000 becomes (1000+12600)·1000 = 13,600,000 ms
							// before comparison.
							if (0 < ltime)
							{
								// shift by 12600 s and convert to milliseconds
								ltime = (long) ((ltime + 12600) * 1000L);

								if (b_boot_first)
								{
									udebug.lm(33, "b_boot_first = %b", b_boot_first);
									udebug.lm("lTimeValue = %d, (%d,%d)", lTimeValue, ltime, curtime);

									MainActivity.WriteLog("evt", "CommandCode = %x \r\n", msg.hdr.CommandCode.toInt());
									MainActivity.WriteLog("evt", "Hex = %s \r\n",
										Utils.convertBytes2Hex(buffer, length));

									manager.SyncTime(ltime);
									lsync_time = SystemClock.uptimeMillis();
									b_boot_first = false;
								} else
								{
									// After the first sync every packet time is passed on, whether
									// or not the clock is adjusted.
									MetroMulticastManager.metroAPI.SetPacketTime(ltime);
									// With a positive TimeValue a sync needs drift over 10 s and
									// more than 60 s since the last sync, so 15 s of drift with
									// the last sync 30 s ago is skipped; without it, drift over 10
									// s alone triggers one.
									if (0 < lTimeValue)
									{
										if (10000 < Math.abs(ltime - curtime)
											&& 60000 < Math.abs(uptime - lsync_time))
										{
											MainActivity.WriteLog("evt", "CommandCode = %x \r\n",
												msg.hdr.CommandCode.toInt());
											MainActivity.WriteLog("evt", "Hex = %s \r\n",
												Utils.convertBytes2Hex(buffer, length));

											manager.SyncTime(ltime);
											lsync_time = SystemClock.uptimeMillis();
										}
									} else if (10000 < Math.abs(ltime - curtime))
									{
										MainActivity.WriteLog("evt", "CommandCode = %x \r\n",
											msg.hdr.CommandCode.toInt());
										MainActivity.WriteLog("evt", "Hex = %s \r\n",
											Utils.convertBytes2Hex(buffer, length));

										manager.SyncTime(ltime);
										lsync_time = SystemClock.uptimeMillis();
									}
								}
							}

							// The reply carries the request's TID cut to a byte and is sent even
							// when TimeStamp is not positive.
							byte tid = (byte) jm.getInt("body.TID");
							DeviceRsp(tid);
						}
					}
						break;
					default:
						// Other command codes are only logged.
						udebug.lm(33, "Received hdr = %d", msg.hdr.CommandCode.toInt());
						break;
				}
			}
		}

	}

}
