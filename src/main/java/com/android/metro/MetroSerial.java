/*
 * Opens a serial device at 9600 baud and runs a polling loop on a uThread worker that, on each
 * pass, writes any pending outgoing message and then reads incoming bytes and hands them to the
 * Callback. Send and the worker share one SEND_DATA slot: Send fills its buffer and raises
 * isready, and the worker writes the buffer and lowers the flag. Start must come before Send,
 * because Send does nothing while isOpen is false. Stop asks the worker to exit, then closes the
 * streams and the port.
 */
package com.android.metro;

import android.serialport.SerialPort;

import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;
import com.android.metro.tools.uThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Dropshark通讯组件
 * 使用的是com.android.metro.tools.uThread
 * 1）开启与关闭
 *    Start、Stop
 * 2）发送数据
 *    Send(byte[] src,int offset,int count)
 * 3）回调处理
 *    MetroSerial.Callback.OnRecv
 */
public class MetroSerial implements Runnable {

	private uDebug        udebug        = new uDebug(32, "[MetroSerial]");

	private SerialPort    mSerialPort   = null;
	private OutputStream  mOutputStream = null;
	private InputStream   mInputStream  = null;
	private uThread       thread        = null;
	/**
	 * Holds a single outgoing message, so only one message can be pending at a time and the next
	 * Send waits for it.
	 */
	private SEND_DATA     msend_data    = new SEND_DATA();

	public interface Callback{
		public void OnRecv(byte[] rdata, int rsize);
	};

	public MetroSerial(){
		
	}

	public MetroSerial(Callback cb){
		this.cb = cb;
	}

	private Callback cb = null;

	/**
	 * This is true only when the port object exists and the worker reports it is running, so it is
	 * false both before Start and after Stop.
	 */
	public boolean isOpen(){
		if(MetroSerial.this.mSerialPort != null &&
		   MetroSerial.this.thread != null && MetroSerial.this.thread.isRunning()){
			return true;
		}
		return false;
	}

	public void Start(){
		
		// Start does nothing while a port is held. If a stream getter throws after the port is
		// created, the port field stays set, and Start will not retry until Stop clears it.
		if(mSerialPort == null){
			try {
				mSerialPort = new SerialPort(new File("/dev/ttyTCC4"), 9600);
				mOutputStream = mSerialPort.getOutputStream();
                mInputStream  = mSerialPort.getInputStream();
				// The worker is created after both streams are assigned, so its first pass already
				// finds them.
				thread = new uThread(MetroSerial.this);
				thread.start();

			} catch (SecurityException e) {
				udebug.error("Error %s", e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				udebug.error("Error %s", e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public void Stop(){
		
		if(mSerialPort != null){
			if(thread != null){
				// The thread is told to exit before the streams are closed; a pass already under way
				// keeps its own stream references and gets an IOException from a closed one.
				thread.Exit();
				thread = null;
			}
			try {
				if(mOutputStream != null) {
					mOutputStream.close();
					mOutputStream = null;
				}
				if(mInputStream != null) {
					mInputStream.close();
					mInputStream = null;
				}
				if(mSerialPort != null) {
					mSerialPort.close();
					mSerialPort = null;
				}
			} catch (SecurityException e) {
				udebug.error("Error %s", e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				udebug.error("Error %s", e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Blocks the caller while an earlier message is still unwritten. A count above
	 * SEND_DATA.MAX_LEN makes put throw BufferOverflowException.
	 */
	public void Send(byte[] src,int offset,int count){

		if(isOpen()){
			// wait until the previous data has been handed to the port
			while(msend_data.isready){
                thread.sleep(200);
                udebug.lm("wait msend_data.isready = %s",msend_data.isready);
            }
			((Buffer) msend_data.data).clear();
			msend_data.data.put(src,offset,count);
			((Buffer) msend_data.data).flip();
			msend_data.isready = true;
		}
	}

	@Override
	public void run() {

		byte[]     rdata      = new byte[SEND_DATA.MAX_LEN];
		ByteBuffer read_data  = ByteBuffer.allocate(SEND_DATA.MAX_LEN);
	    int rsize     = 0;
		// This worker's own thread: after Stop and Start the field holds the next worker's.
		uThread mthread = thread;
		((Buffer) read_data).clear();
		// The loop ends when this worker's own uThread reports exit, not when the shared field
		// changes.
		while(mthread != null && !mthread.isExit()) {

			Utils.Sleep(100);
			// Stop may null the streams at any time, so this pass keeps its own references.
			OutputStream mOutputStream = this.mOutputStream;
			InputStream  mInputStream  = this.mInputStream;
			if(null == mSerialPort){
				udebug.lm("continue null == mSerialPort");
				continue;
			}
			if(null == mOutputStream){
				udebug.lm("continue null == mOutputStream");
				continue;
			}
            if(null == mInputStream){
                udebug.lm("continue null == mOutputStream");
                continue;
            }
            //write data
			if(msend_data.isready){
				// A limit of 0 comes from a Send with count 0, and it only lowers the flag without
				// writing.
				if(msend_data.data.limit() <= 0){
					msend_data.isready = false;
				} else {
					try {
						byte[] sdata = msend_data.data.array();
						int    ssize = msend_data.data.limit();
						udebug.m(33, "MetroSerial write [%d] %s",ssize,Utils.convertBytes2Hex(sdata,ssize));
						// Bytes are written from index 0 up to limit. isready is lowered only
						// after a successful write, so after an IOException the same message is
						// tried again on the next pass, and Send keeps waiting.
						mOutputStream.write(msend_data.data.array(),0,msend_data.data.limit());
						msend_data.isready = false;
					} catch (IOException e) {
						udebug.error("Error %s", e.getMessage());
						e.printStackTrace();
					}
				}
			}
            //read data
            try {
                rsize = mInputStream.read(rdata);
                if(rsize > 0){
                    udebug.m(33, "MetroSerial read [%d] %s",rsize,Utils.convertBytes2Hex(rdata,rsize));
                    // Each chunk is copied into read_data, and the callback receives its backing
                    // array with position as the length. That array is reused and cleared after
                    // each call, so a callback that keeps the bytes must copy them.
                    read_data.put(rdata,0,rsize);
                    // 接收到数据后做相应的处理
                    if(cb != null){
                        cb.OnRecv(read_data.array(),read_data.position());
                    }
                    ((Buffer) read_data).clear();
                } else {
                    // A read of 0 or -1 at end of stream is only logged, and the loop goes on.
                    udebug.m(33, "MetroSerial read rsize = %d",rsize);
                }
            } catch (IOException e) {
                udebug.error("Error %s", e.getMessage());
                e.printStackTrace();
            }
		}
	}

	/************************************************************************************************
	 * Embedded Categories
	 ************************************************************************************************/

	public class SEND_DATA {
		/**
		 * This sets the size of the send buffer and of both receive buffers in run.
		 */
		public static final int     MAX_LEN = 9600;
		/**
		 * It is volatile because the caller of Send and the worker thread both read and write it.
		 */
		public volatile boolean     isready = false;
		public       ByteBuffer     data    = ByteBuffer.allocate(MAX_LEN);
		public SEND_DATA(){
			isready = false;
			((Buffer) data).clear();
		}
	}
}
