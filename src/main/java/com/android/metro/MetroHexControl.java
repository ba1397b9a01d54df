/*
 * Exchanges short framed command/data pairs with a device on /dev/ttyTCC4 at 9600 baud. Each
 * static helper goes through HexSwitch, which opens a fresh instance, writes one six-byte frame,
 * waits 300 ms, does a single read of whatever has arrived and closes the port. The reply is
 * returned as a hex string. If the port cannot be opened, Send writes nothing and Recv returns an
 * empty buffer, so the call still returns normally.
 */
package com.android.metro;

import android.serialport.SerialPort;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MetroHexControl
{
	private uDebug udebug = new uDebug(32, "[MetroHexControl]");

	private SerialPort mSerialPort = null;
	private OutputStream mOutputStream = null;
	private InputStream mInputStream = null;

	/**
	 * Reused by each Recv and holds one read of at most 9600 bytes, the same size as the temporary
	 * array, so put cannot overflow it.
	 */
	ByteBuffer read_data = ByteBuffer.allocate(9600);

	public void MetroSerial()
	{
	}

	public static String HexSwitch(byte cmd, byte data, Callback cb)
	{
		MetroHexControl mhc = new MetroHexControl();

		// frame: DLE STX <cmd> <data> DLE ETX
		byte[] bcmd = new byte[] { 0x10, 0x02, 0x30, 0x00, 0x10, 0x03 };

		// Overwrites the placeholder command and data bytes; the framing bytes around them stay
		// fixed.
		bcmd[2] = cmd;
		bcmd[3] = data;

		mhc.Open();
		mhc.Send(bcmd, 0, bcmd.length);
		// The reply is not awaited by length; bytes arriving after the 300 ms wait are not read
		// before the port closes.
		Utils.Sleep(300);
		ByteBuffer rbuffer = mhc.Recv();
		String sresult = Utils.convertBytes2Hex(rbuffer.array(), rbuffer.limit());

		if(null != cb)
		{
			// The callback gets the whole 9600-byte backing array; only the first length bytes are
			// the reply.
			cb.OnRecv(rbuffer.array(), rbuffer.limit());
		}

		mhc.Close();

		return sresult;
	}

	public static String GetTemperature()
	{
		return HexSwitch((byte)(0x40), (byte)(0x00), null);
	}

	public static String TurnOnHeater(boolean turnOn)
	{
		byte bturnOn = 0x00;

		if(turnOn)
		{
			bturnOn = 0x01;
		}

		return HexSwitch((byte)(0x50), bturnOn, null);
	}

	public static String TurnOnBacklight(boolean turnOn)
	{
		byte bturnOn = 0x0;

		if(turnOn)
		{
			bturnOn = (byte)(0xFF);	// -0x1
		}

		return HexSwitch((byte)(0x60), bturnOn, null);
	}

	/**
	 * Out-of-range levels fall back to 0. Level 40 sends 0, and level -1 (255 unsigned) also sends
	 * 0, while 31 is sent as is.
	 */
	public static String SetBacklightBrightness(byte level)	// 0 ~ 31
	{
		return HexSwitch((byte)(0x70), (byte)((level & 0xFF) > 31 ? 0 : level), null);
	}

	public static String Watchdog()
	{
		return HexSwitch((byte)(0xD0), (byte)(0x01), null);
	}

	public static String ResumeWatchdog()
	{
		return HexSwitch((byte)(0xD0), (byte)(0x02), null);
	}

	public static String StopWatchdog()
	{
		return HexSwitch((byte)(0xD0), (byte)(0x03), null);
	}

	public boolean isOpen() { return (mSerialPort != null); }

	/**
	 * Does nothing if already open. On failure the fields stay null, so isOpen stays false and
	 * Send skips writing.
	 */
	public void Open()
	{
		if(null != mSerialPort)
		{
			return;
		}

		try
		{
			udebug.lm("new SerialPort(new File(/dev/ttyTCC4), 9600)");

			mSerialPort = new SerialPort(new File("/dev/ttyTCC4"), 9600);

			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
		}
		catch (SecurityException e)
		{
			udebug.error("Error %s", e.getMessage());
			e.printStackTrace();
		}
		catch (IOException e)
		{
			udebug.error("Error %s", e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Each field is nulled after closing, so a repeated Close does nothing.
	 */
	public void Close()
	{
		try
		{
			if(null != mOutputStream)
			{
				mOutputStream.flush();

				mOutputStream.close();
				mOutputStream = null;
			}

			if(null != mInputStream)
			{
				mInputStream.close();
				mInputStream = null;
			}

			if(null != mSerialPort)
			{
				mSerialPort.close();
				mSerialPort = null;
			}
		}
		catch (SecurityException e)
		{
			udebug.error("Error %s", e.getMessage());
			e.printStackTrace();
		}
		catch (IOException e)
		{
			udebug.error("Error %s", e.getMessage());
			e.printStackTrace();
		}
	}

	public void Send(byte[] src, int offset, int count)
	{
		if(isOpen())
		{
			try
			{
				udebug.m(33, "MetroHexControl write [%d] %s", count, Utils.convertBytes2Hex(src, count));

				mOutputStream.write(src, offset, count);
				mOutputStream.flush();
			}
			catch (IOException e)
			{
				udebug.error("Error %s", e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public ByteBuffer Recv()
	{
		((Buffer) read_data).clear();

		// With the port closed, clear followed by flip leaves limit 0, so callers see an empty
		// reply.
		if(false == isOpen())
		{
			((Buffer) read_data).flip();
			return read_data;
		}

		byte[] rdata = new byte[9600];

		int rsize = 0;

		try
		{
			// Only bytes already buffered are read; there is no blocking wait for more, so the
			// limit is 0 when nothing has arrived.
			if(0 < mInputStream.available())
			{
				rsize = mInputStream.read(rdata);

				if(0 < rsize)
				{
					read_data.put(rdata, 0, rsize);

					udebug.m(33, "MetroHexControl read [%d] %s", rsize, Utils.convertBytes2Hex(rdata, rsize));
				}
			}

			//to read position
			((Buffer) read_data).flip();
		}
		catch (IOException e)
		{
			udebug.error("Error %s", e.getMessage());
			e.printStackTrace();
		}

		return read_data;
	}

	public interface Callback
	{
		void OnRecv(byte[] data, int length);
	}
}
