/*
 * Sends two-byte control commands over a serial device at 9600 baud and logs any bytes that come
 * back. SerialOpen only records the device path. Each command goes through writeSerial, which
 * opens the port, starts the reader thread if it is not running, writes the bytes and closes the
 * port again. The reader thread reads while bReadThreadRun is true and idles while it is false;
 * close clears that flag. SerialClose stops the reader for good: later writes still open the port
 * but start no reader.
 */
package com.android.metro.tools;

import android.serialport.SerialPort;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;
import com.android.metro.bridge.uLock;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public class uSerialControl implements Runnable
{
	private uDebug udebug = new uDebug(32, "[AudioSerialPort]");

	public static final String SERIAL_UART0 = "/dev/tcc-uart0";
	public static final String SERIAL_UART1 = "/dev/tcc-uart1";
	public static final String SERIAL_UART2 = "/dev/tcc-uart2";
	public static final String SERIAL_UART3 = "/dev/tcc-uart3";

	public static final int SERIAL_BAUDRATE = 9600;
	
	/* RFID Protocol */
	public static final byte[] RFID_READ_COMMAND		= {(byte) 0xAA, (byte) 0xBB, 0x10, 0x00, 0x00, 0x00, 0x05, 0x10, 0x02, (byte) 0x83, 0x05, 0x12, 0x72, 0x00, 0x01, 0x04, (byte) 0xE0, 0x00, 0x04, 0x11};
	public static final byte[] RFID_INVENTORY			= {(byte) 0xAA, (byte) 0xBB, 0x05, 0x00, 0x00, 0x00, 0x00, 0x10, 0x10};
	public static final byte[] RFID_INVENTORY2			= {(byte) 0xAA, (byte) 0xBB, 0x05, 0x00, 0x00, 0x00, 0x01, 0x10, 0x11};	
	public static final int RFID_DATA_SIZE				= 26;
	public static final int RFID_READ_UID_START			= 9;
	public static final int RFID_DIGIT_UID_START		= 13;
	public static final int RFID_DIGIT_UID_END			= 20;
	public static final int RFID_DIGIT_HOSPITAL			= 12;
	public static final int RFID_READ_UID_END			= 16;
	public static final int RFID_READ_PARITY_CHECK_START= 6;
	public static final int RFID_READ_PARITY_CHECK_END	= 18;
	public static final int RFID_READ_PARITY			= 19;
	
	public enum AudioType
	{
		AUDIO_ANALOGUE, AUDIO_DIGITAL
	};

	public enum LedColor
	{
		LED_GREEN, LED_RED
	};

	public enum LcdBacklight
	{
		LCD_BACKLIGHT_OFF, LCD_BACKLIGHT_ON
	};

	public enum LedBrighteness
	{
		LED_DARK, LED_NORMAL, LED_LIGHT
	};

	protected SerialPort 	mSerialPort = null;
	protected OutputStream 	mOutputStream = null;
	protected InputStream 	mInputStream = null;

	private String 			mPath = null;
	/**
	 * Set by open and cleared by close; while it is false the reader sleeps 100 ms per pass
	 * instead of reading.
	 */
	private Boolean			bReadThreadRun = false;
	private uLock 			lock = new uLock() ;
	private Thread 			mThread = null;
	
	public uSerialControl() {
		mThread = new Thread(this);
		mThread.setName("SerialController.SerialReadThread");
	}

	// Only stores the device path; the port is opened for each write.
	public boolean SerialOpen(String path) {		
		udebug.InFnc();
		
		mPath = path;
		
		udebug.OutFnc();
		
		return true;
	}

	/**
	 * Sets the run flag even when the port is already open or no path is set, and returns true
	 * only when it opens a new port. A failed open leaves the streams null, so writeSerial then
	 * writes nothing.
	 */
	private boolean open() {
		bReadThreadRun = true;
		if(mSerialPort == null && mPath != null) {
			try {
				mSerialPort = new SerialPort(new File(mPath), SERIAL_BAUDRATE);
				mOutputStream = mSerialPort.getOutputStream();
				mInputStream = mSerialPort.getInputStream();

				if( mThread != null ) {
					if( !mThread.isAlive() ) {
						// a reader that has ended cannot be started again: a new one takes its place
						if( Thread.State.TERMINATED == mThread.getState() ) mThread = new Thread(this, mThread.getName());
						mThread.start();
					}
				}
								
				return true;
			} catch (SecurityException e) {
				udebug.lm(31, "Error %s", e.getMessage()) ;
				e.printStackTrace();
			} catch (IOException e) {
				udebug.lm(31, "Error %s", e.getMessage()) ;
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Interrupts the reader and drops the thread reference; the loop in run exits on either. The
	 * port is not closed here because each write already closes it.
	 */
	public void SerialClose() throws SecurityException, InvalidParameterException {
		udebug.InFnc();

		if( mThread != null ) {
			synchronized(mThread) {
				mThread.interrupt();
			}
			mThread = null;
		}
		
		udebug.OutFnc();
	}
	
	/**
	 * Streams close before the port. An IOException skips the remaining steps, leaving later
	 * fields and bReadThreadRun as they were.
	 */
	private void close() {		
		lock.lock() ;
		try {
			if( mOutputStream != null ) {
				mOutputStream.close();
				mOutputStream = null;
			}

			if( mInputStream != null ) {
				mInputStream.close();
				mInputStream = null;
			}
			
			if( mSerialPort != null ) {
				mSerialPort.close();
				mSerialPort = null;
			}
			bReadThreadRun = false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		lock.unlock() ;
	}

	@Override
	public void run() {		
		int	size = 0;
		byte[] buffer = new byte[64];
		
		// Ends once SerialClose interrupts the thread or nulls the reference.
		while( mThread != null && !mThread.isInterrupted()) {
			Utils.Sleep(10);	
			
			if( !bReadThreadRun ) {
				Utils.Sleep(100);
				continue;
			}
			
			try {
				if (mInputStream != null) {
					size = mInputStream.read(buffer);
					// Received bytes are only logged, one line per byte: 3 bytes give lines [0] to
					// [2].
					if(size > 0) {
						for(int i = 0; i < size; i++)	udebug.lm("[%d] Received Buffer : 0x%x",i, buffer[i]);
					}
					continue;
				}
			} catch (IOException e) {
				udebug.lm(31, "Error %s", e.getMessage()) ;
				e.printStackTrace();
			}
			// Stream gone or read failed: end the reader thread.
			break;
		}		
	}
	
	// Opens the port, writes the bytes one at a time, then closes it again.
	private Boolean writeSerial(byte[] buff) {
		// Each byte is followed by a 10 ms pause, so a two-byte command takes about 20 ms plus
		// open and close. A write error is logged and the remaining bytes are still tried; the
		// method always returns true.
		lock.lock() ;
		open();
		for (byte b : buff) {
			try {
				if (mOutputStream != null) {
					mOutputStream.write(b);
					Utils.Sleep(10);
				}
			} catch (IOException e) {
				udebug.lm(31, "Error %s", e.getMessage()) ;
				e.printStackTrace() ;
			}
		}
		lock.unlock() ;
		close();	
				
		return true;		
	}

	/**
	 * Each command byte is sent twice. A null val throws NullPointerException at the switch.
	 */
	public void LEDBrightnessSelect(LedBrighteness val) {
		
		udebug.lm("val = " + val);
		byte[] mBuffer = new byte[2];
		switch (val) {
		case LED_LIGHT:
			mBuffer[0] = (byte) 0x9A;
			mBuffer[1] = (byte) 0x9A;
			break;
		case LED_NORMAL:
			mBuffer[0] = (byte) 0x97;
			mBuffer[1] = (byte) 0x97;
			break;
		case LED_DARK:
			mBuffer[0] = (byte) 0x92;
			mBuffer[1] = (byte) 0x92;
			break;
		default:
			break;
		}

		writeSerial(mBuffer);
	}

	// Switches the LCD backlight on or off.
	public void LCDBackLightOnOff(LcdBacklight val) {

		udebug.lm("val =" + val);
		byte[] mBuffer = new byte[2];

		switch (val) {
		case LCD_BACKLIGHT_OFF:
			mBuffer[0] = (byte) 0xA0;
			mBuffer[1] = (byte) 0xA0;
			break;
		case LCD_BACKLIGHT_ON:
			mBuffer[0] = (byte) 0xA1;
			mBuffer[1] = (byte) 0xA1;
			break;
		default:
			break;
		}

		writeSerial(mBuffer);
	}

	/**
	 * Sends two commands 20 ms apart, each a repeated byte chosen by the colour: green writes 0x9E
	 * then 0x9D, red writes 0x9C then 0x9F.
	 */
	public void LEDColorChange(LedColor val) {
		
		udebug.lm("val =" + val);
		byte[] mBuffer = new byte[2];
		switch (val) {
		case LED_GREEN:
			mBuffer[0] = (byte) 0x9E;
			mBuffer[1] = (byte) 0x9E;
			break;
		case LED_RED:
			mBuffer[0] = (byte) 0x9C;
			mBuffer[1] = (byte) 0x9C;
			break;
		default:
			break;
		}

		writeSerial(mBuffer);
		Utils.Sleep(20) ;

		switch (val) {
		case LED_GREEN:
			mBuffer[0] = (byte) 0x9D;
			mBuffer[1] = (byte) 0x9D;
			break;
		case LED_RED:
			mBuffer[0] = (byte) 0x9F;
			mBuffer[1] = (byte) 0x9F;
			break;
		default:
			break;
		}

		writeSerial(mBuffer);
	}

	// Selects analogue or digital audio output.
	public void AudioSelect(AudioType val) {
		udebug.lm("val =" + val);
		byte[] mBuffer = new byte[2];

		switch (val) {
		case AUDIO_ANALOGUE:
			mBuffer[0] = (byte) 0xF0;
			mBuffer[1] = (byte) 0xF0;
			break;
		case AUDIO_DIGITAL:
			mBuffer[0] = (byte) 0xF1;
			mBuffer[1] = (byte) 0xF1;
			break;
		default:
			break;
		}

		writeSerial(mBuffer);
	}
}
