// Stand-in for android.serialport.SerialPort (vendor platform class); opens the named device file
// for read/write. The system property serialport.root, when set, is the folder the device path is
// resolved under, so a test can use its own file or pseudo-terminal. The baud rate and line mode
// are not applied: a pseudo-terminal must be made raw by whoever creates it.
package android.serialport;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {
	private RandomAccessFile mFile;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPort(File device, int baudrate) throws IOException {
		String root = System.getProperty("serialport.root");
		File path = (root == null) ? device : new File(root, device.getPath());
		// RandomAccessFile would create a missing file; a missing device must fail instead.
		if(!path.exists()) {
			throw new FileNotFoundException(path.getPath());
		}
		mFile = new RandomAccessFile(path, "rw");
		FileDescriptor fd = mFile.getFD();
		mFileInputStream = new FileInputStream(fd);
		mFileOutputStream = new FileOutputStream(fd);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
