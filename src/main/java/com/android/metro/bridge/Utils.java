package com.android.metro.bridge;

import android.net.Uri;
import android.os.SystemProperties;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.MissingFormatArgumentException;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Utility Library
 * 
 *
 */
public class Utils {
	static final int MAX_DIGIT = 5;

	/**
	 * @brief check valid IP address
	 * 
	 * @param ip ip Address
	 * @return Boolean : true for success; false for fail.
	 */
	public static boolean checkIP(final String ip) {
		// The first octet must be 1 to 255, so addresses starting with 0 fail; the other three
		// octets allow 0 to 255 and reject leading zeros such as "01".
		final String validIp = "^([1-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])" +
				"(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){3}$";
		return Pattern.matches(validIp, ip);
	}

	/**
	 * @brief read a File
	 * 
	 * @param sfile File path
	 * @param args format argument
	 * @return String
	 */
	public static String Cat(final String sfile, final Object... args) {
		String stxt = null;
		// sfile is used as a format pattern only when args are given; with no args it is taken
		// literally.
		final File file = new File(StringFormat(sfile, args));

		if(false == file.isFile()) {
			Log.v("", "Error return");
		} else {
			final byte[] buffer = new byte[1024];
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(file);

				final ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int readsize = 0;
				while(-1 != (readsize = fis.read(buffer, 0, buffer.length))) {
					baos.write(buffer, 0, readsize);
				}
				// Bytes are decoded with the platform default charset. Returns null when the path
				// is not a file or reading fails.
				stxt = baos.toString();
				baos.flush();
				baos.close();
				fis.close();
				fis = null;
			} catch (final FileNotFoundException e) {
				Log.v("", "Error " + e.getMessage());
				e.printStackTrace();
			} catch (final IOException e) {
				Log.v("", "Error " + e.getMessage());
				e.printStackTrace();
			} finally {
				if(null != fis) {
					try {
						fis.close();
					} catch (final IOException e) {
						Log.v("", "Error " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
			Log.v("", "stxt " + stxt);
		}
		return stxt;
	}

	/**
	 * @brief convert byte[] to base64 String
	 * 
	 * @param ba byte Array
	 * @return converted string
	 */
	public static String convertByte2Base64(final byte[] ba) {
		String result = null;

		// Null or empty input gives null, not an empty string.
		if((null != ba) && (0 < ba.length)) {
			// Base64.DEFAULT adds line breaks every 76 characters; they are removed to give a
			// single-line string.
			result = Base64.encodeToString(ba, Base64.DEFAULT).replace("\n", "");
		}
		return result;
	}

	/**
	 * @brief convert base64 String to byte[]
	 * 
	 * @param ba String
	 * @return converted bytes
	 */
	public static byte[] convertBase642Byte(final String ba) {
		byte[] result = null;

		if((null != ba) && (0 < ba.length())) {
			result = Base64.decode(ba, Base64.DEFAULT);
		}
		return result;
	}

	/** 
	 * @brief convert hexadecimal string to byte array
	 * 
	 * @param hex hexadecimal string
	 * @return converted bytes
	 */
	public static byte[] convertHex2Bytes(final String hex) {
		byte[] ba = null;

		if((null != hex) && (0 != hex.length())) {
			// An odd-length string drops its last character; a non-hex pair throws
			// NumberFormatException.
			ba = new byte[hex.length() / 2];
			for(int i = 0; i < ba.length;i++) {
				ba[i] = (byte)Integer.parseInt(hex.substring(2*i, (2*i) + 2), 16);
			}
		}
		return ba;
	}

	/**
	 * @brief convert byte array to Hex string
	 * 
	 * @param bytes
	 * @return String 
	 */
	public static String convertBytes2Hex(final byte[] bytes) {
		String s = null;
		if((null != bytes) && (0 != bytes.length)) {
			final StringBuilder sbuf = new StringBuilder();

			for(int idx = 0; idx < bytes.length; ++idx) {
				// Masking with 0xff turns negative bytes into 0 to 255 before formatting, so 0xF0
				// prints as "F0" and not as a sign-extended value.
				final int intVal = bytes[idx] & 0xff;
				if(intVal < 0x10) {
					  sbuf.append("0"); // pad with leading zero if needed
				}
				sbuf.append(Integer.toHexString(intVal).toUpperCase());
			}
			s = sbuf.toString();
		}
		return s;
	}

	public static String convertBytes2Hex(final byte[] bytes, int length) {
		String s = null;
		if((null != bytes) && (0 != bytes.length)) {
			// length is capped at the array size so the loop never reads past the array.
			if(bytes.length < length) {
				length = bytes.length;
			}
			final StringBuilder sbuf = new StringBuilder();

			for(int idx = 0; idx < length; ++idx) {
				final int intVal = bytes[idx] & 0xff;
				if(intVal < 0x10) {
					  sbuf.append("0"); // pad with leading zero if needed
				}
				sbuf.append(Integer.toHexString(intVal).toUpperCase());
			}
			s = sbuf.toString();
		}
		return s;
	}

	/**
 	 * @brief convert Integer to byte array
 	 * 
 	 * @param ivalue integer value to be converted
 	 * @return converted bytes
 	 */
 	public static byte[] convertInt2Bytes(final int ivalue) {
 		final ByteBuffer buff = ByteBuffer.allocate(4);
 		// ByteBuffer is big-endian by default, so 1 becomes {0, 0, 0, 1}.
 		buff.putInt(ivalue);
 		buff.flip();//need flip
 		return buff.array();
 	}

	public static int convertBytes2Int(final byte[] bytes) {
		int i = 0;
		if((null != bytes) && (0 != bytes.length)) {
			// Input of more than 4 bytes throws BufferOverflowException; fewer than 4 throws
			// BufferUnderflowException on getInt.
			final ByteBuffer buff = ByteBuffer.allocate(4);
			buff.put(bytes);
			buff.flip();//need flip
			i = buff.getInt();
		}
		return i;
	}

	/**
	 * @brief convert byte array to IP string format
	 * 
	 * @param bytes byte Array
	 * @return converted string format
	 */
	public static String convertByte2IpString(final byte[] bytes) {
		String ip = "";
		// Fewer than 4 bytes gives an empty string; a null array throws NullPointerException.
		if(4 > bytes.length) {
			ip = "";
		} else {
			ip = StringFormat("%d.%d.%d.%d", bytes[0] & 0xFF,
					 			             bytes[1] & 0xFF,
							 	 	         bytes[2] & 0xFF,
							 	 	         bytes[3] & 0xFF);
		}
		return ip;
	}

	/** 
	 * @brief convert JSONArray to JSON String
	 * 
	 * @param json JSONArray to be converted
	 * @return converted JSON String
	 */
	public static String convertJson(final JSONArray json) {
		String stxt = "";

		if(json == null) {
			stxt = "";
		} else {
			stxt = json.toString();
		}
		return stxt;
	}

	/**
	 * @brief convert JSONObject to JSON String
	 *
	 * @param json
	 * @return converted JSON String
	 */
	public static String convertJson(final JSONObject json) {
		String stxt = "";

		if(json == null) {
			stxt = "";
		} else {
			stxt = json.toString();
		}
		return stxt;
	}

	/**
	 * @brief convert version string to Long(to compare)
	 * 
	 * @param sversion
	 * @return long
	 */
	public static Long convertVersion(final String sversion) {
		// Uses MAX_DIGIT, so each part is padded to 5 digits.
		return convertVersion(sversion, MAX_DIGIT);
	}

	/**
	 * @brief convert version string to Long, padding each token to sdigit digits
	 * 
	 * @param sversion
	 * @param sdigit
	 * @return long
	 */
	public static Long convertVersion(String sversion, final int sdigit) {
		if((null != sversion) && (0 < sversion.length())) {
			String token = null;

			// A trailing dot is added so the last token is also followed by a dot and found by
			// indexOf.
			if(false == sversion.endsWith(".")) {
				sversion = sversion + ".";
			}

			String strVersion = "";
			int tokenIdx = 0;
			while(true) {
				final int dotPos = sversion.indexOf(".");
				if(-1 == dotPos) {
					break;
				}
				token = sversion.substring(tokenIdx, dotPos);
				sversion = sversion.substring(dotPos + 1, sversion.length());
				// The loop also stops when the token text equals the rest of the string, so a
				// version like "1.1" drops its last part.
				if((null == token) || (true == token.equals(sversion))) {
					break;
				}
				final int digit = token.length();
				// Each token is left-padded with zeros to sdigit digits, so "1.2.10" with 5 digits
				// becomes "000010000200010" and parses to 10000200010; tokens longer than sdigit
				// are kept as they are.
				for(int i = digit;i < sdigit;i++) {
					token = "0" + token;
				}
				strVersion += token;
			}
			// Long.valueOf throws NumberFormatException on an empty result or on a non-digit token
			// such as "1a".
			return Long.valueOf(strVersion.replace(System.getProperty("line.separator"), ""));
		}
		return 0L;
	}
	
	/**
	 * @brief Copy
	 * 
	 * @param from
	 * @param to
	 */
	public static void Copy(final File from, final File to) {
		if(true == from.exists()) {
			if(true == from.isDirectory()) {
				if(false == to.exists()) {
					to.mkdirs();
				}
				final String[] slist = from.list();
				// list() returns null when the directory cannot be read, which would throw here.
				for(int i = 0;i < slist.length;i++) {
					Log.d("", "Copy = " + slist[i]);
					Copy(new File(from, slist[i]),
						 new File(to,   slist[i]));
				}
			} else {
				FileCopy(from, to);
			}
		}
	}
	
	/**
	 * @brief Delete a File
	 * 
	 * @param sfile
	 */
	public static void Del(final String sfile) {
		if((null != sfile) && (0 < sfile.length())) {
			final File file = new File(sfile);
			Del(file);
		}
	}

	/**
	 * @brief Delete a File
	 * 
	 * @param file
	 */
	public static void Del(final File file) {
		if(null != file) {
			if(true == file.isFile()) {
				file.delete();
			} else if(true == file.isDirectory()) {
				final File[] slist = file.listFiles();
				// listFiles() returns null when the directory cannot be read, which would throw
				// NullPointerException.
				for(final File f: slist) {
					Del(f);
				}
				// The directory is deleted last because File.delete fails on a non-empty
				// directory.
				file.delete();
			}
		}
	}

	/**
	 * @brief Delete a File
	 * 
	 * @param file
	 * @param remainDirectory keep the directory itself, delete only its contents
	 */
	public static void Del(final File file, final boolean remainDirectory) {
		if(null != file) {
			if(true == file.isFile()) {
				file.delete();
			} else if(true == file.isDirectory()) {
				final File[] slist = file.listFiles();
				for(final File f: slist) {
					Del(f);
				}
				if(false == remainDirectory) {
					file.delete();
				}
			}
		}
	}

	/**
	 * @brief Show Directory list
	 * 
	 * @param file
	 * @return
	 */
	public static JSONObject Dir(final File file) {
		JSONObject jf = null;

		try {
			if(true == file.isFile()) {
				jf = new JSONObject();
				jf.put("path", file.getPath());
				jf.put("length", Long.toString(file.length()));
				Log.d("File", "path = " + file.getPath());
			} else if(true == file.isDirectory()) {
				jf = new JSONObject();
				Log.d("Dir", "path = " + file.getPath());
				for(final File f: file.listFiles()) {
					final JSONObject jf2 = Dir(f);
					// Dots in names become underscores in the JSON keys, so "a.txt" and "a_txt" in
					// one folder map to the same key and the later one wins.
					final String sname = f.getName().replace(".", "_");
					jf.put(sname, jf2);
				}
			}
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return jf;
	}

	/**
	 * @brief execute String cmd
	 * 
	 * @param scmd
	 */
	public static void exec2(final String scmd) {
		Process process = null;

		try {
			Log.d("Utils", "exec2 " + scmd);
	        process = Runtime.getRuntime().exec(scmd);
	        // The output is read and dropped, so a command that writes a lot does not block.
	        while(-1 != process.getInputStream().read(new byte[8192])) {
	        }
	        process.waitFor();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} finally {
			if(null != process) {
				process.destroy();
			}
		}
	}
	
	/**
	 * @brief execute String cmd return result String
	 * 
	 * @param scmd
	 * @return String
	 */
	public static String exec(final String scmd) {
		String stxt = "";
		Process process = null;
		BufferedReader br = null;

		try {
			Log.d("Utils", "exec " + scmd);
	        process = Runtime.getRuntime().exec(scmd);

	        String sps = "";
	        String line = null;
	        br = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        while(null != (line = br.readLine())) {
	 			sps += line + "\n";
	        }
	        // The output is read before waiting, so a command that writes a lot does not block.
	        process.waitFor();
	        stxt = sps;
	        br.close();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final InterruptedException e) {
			e.printStackTrace();
		} finally {
			if(null != br) {
				try {
					br.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
			if(null != process) {
		        process.destroy();
			}
		}
		return stxt;
	}

	/**
	 * @brief copy File from to
	 * 
	 * @param from
	 * @param to
	 * @return Boolean
	 */
	public static Boolean FileCopy(final File from, final File to) {
		Boolean b = false;
		if(false == from.isFile()) {
			Log.e("", "isfile return false");
		} else if(false == from.canRead()) {
			Log.e("", "canRead return false");
		} else {
			if(true == to.isFile()) {
				to.delete();
			}
	
			FileInputStream in = null;
			FileOutputStream out = null;
	
			final byte[] buffer = new byte[8192];
	
			try {
				in = new FileInputStream(from);
				out = new FileOutputStream(to);
				int iread = 0;
				// The loop stops on 0 as well as -1; FileInputStream only returns 0 for a
				// zero-length buffer, which never happens here.
				while((iread = in.read(buffer)) > 0) {
					out.write(buffer, 0, iread);
				}
				out.flush();
				b = true;
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if(null != in) {
						in.close();
					}
					if(null != out) {
						out.flush();
						out.close();
					}
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return b;
	}

	/**
	 * @brief check file exist
	 * 
	 * @param sfile
	 * @param args
	 * @return Boolean : true(exist) false(not exist)
	 */
	public static Boolean FileExist(final String sfile, final Object... args) {
		Boolean b = false;
		String sfilename = StringFormat(sfile, args);

		if(null == sfilename) {
			b = false;
		} else {
			sfilename = sfilename.trim();

			if(0 >= sfilename.length()) {
				b = false;
			} else {
				final Uri url = Uri.parse(sfilename);
				// Null or "file" schemes are checked as local paths; a scheme starting with "http"
				// is checked remotely with a 30000 timeout, and any other scheme gives false.
				if(!((null == url.getScheme())
				  || 	 (url.getScheme().equals("file")))) {
					if(true == url.getScheme().startsWith("http")) {
						b = uHttp.FileExist(sfilename, 30000, null);
					}
				} else {
					if((null == url.getPath())
					|| (url.getPath().length() <= 0)) {
						b = false;
					} else {
						final File file = new File(url.getPath());
						b = ((true == file.isFile())
						  || (true == file.isDirectory()));
					}
				}
			}
		}
		return b;
	}

	/**
	 * @brief zip
	 * 
	 * @param zipFile
	 * @param files zip files
	 */
	public static void Zip(final File zipFile, final String ... files)
	{
		try {
			if(true == zipFile.exists()) {
				if(true == zipFile.isFile()) {
					zipFile.delete();
				}
			}

			final FileOutputStream fos = new FileOutputStream(zipFile);
			final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fos));

			final byte[] data = new byte[2048];

			for(int i = 0; i < files.length; i++) {
				Log.d("Compress", "Adding: " + files[i]);
				final FileInputStream fis = new FileInputStream(files[i]);
				final BufferedInputStream bis = new BufferedInputStream(fis, 2048);

				// Entries get only the part after the last "/", so two files with the same name in
				// different folders clash in the archive.
				final ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = bis.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				bis.close();
			}
			out.flush();
			out.close();

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * Get eth0 IP address from the system properties
     * @param useIPv4  not used
     * @return  address or empty string
     */
    public static synchronized String getIPAddress(final boolean useIPv4) {
    	String ip = null;

		// The dhcpcd service state decides which property holds the address: the DHCP lease while
		// running, the static one when stopped.
		String ethType = SystemProperties.get("init.svc.dhcpcd_eth0", null);
		if("running".equals(ethType)) {
			ip = SystemProperties.get("dhcp.eth0.ipaddress", null);
		} else if("stopped".equals(ethType)) {
			ip = SystemProperties.get("net.eth0.ipaddress", null);
		}

        if(null == ip) {
			Log.e("ERROR", "emtpy IP");
			ip = "";
        }
		return ip;
    }

	/**
	 * @brief Get Mac Address
	 * 
	 * @param interfaceName
	 * @return string
	 */
	public static String getMACAddress(final String interfaceName) {
		String s = "";
		try {
			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for(final NetworkInterface intf: interfaces) {
				// A null interfaceName matches the first interface listed.
				if(null != interfaceName) {
					if(false == intf.getName().equalsIgnoreCase(interfaceName)) {
						continue;
					}
				}
				final byte[] mac = intf.getHardwareAddress();
				// Returns an empty string as soon as the first matching interface has no hardware
				// address, without trying others.
				if(null == mac) {
					return "";
				}
				final StringBuilder buf = new StringBuilder();
				for(int idx = 0; idx < mac.length; idx++) {
					// %02X on a byte prints its unsigned value, so -1 becomes "FF"; the trailing
					// colon is removed below.
					buf.append(StringFormat("%02X:", mac[idx]));
				}        
				if(0 < buf.length()) {
					buf.deleteCharAt(buf.length() - 1);
				}
				return buf.toString();
			}
		} catch(final Exception ex) {}
		return s;
	}

	/**
	 * @brief Get MacAddress
	 * 
	 * @param interfaceName
	 * @return byte[]
	 */
	public static byte[] getMACAddress2Byte(final String interfaceName) {
		try {
			final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for(final NetworkInterface intf: interfaces) {
				if(null != interfaceName) {
					if(false == intf.getName().equalsIgnoreCase(interfaceName)) {
						continue;
					}
				}
				return intf.getHardwareAddress();
			}
		} catch(final Exception ex) {}
		return null;
	}

	/**
	 * @brief get pid
	 * 
	 * @param processname
	 * @return String
	 */
	public static String getPID(final String processname) {
		String s = "";
		final String pscmd = "busybox ps";
		if((null == processname) || (processname.length() <= 0)) {
		} else {
			try {
				String sps = "";
				String spid_line = "";
			    final Process process = Runtime.getRuntime().exec(pscmd);

			    // The 100 ms sleep gives ps time to write output before it is read.
			    Utils.Sleep(100);

		        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
		        String line = "";
		        while(null != (line = br.readLine())) {
		 			sps += line + "\n";
                    // indexOf must be greater than 0, so a match at the very start of the line is
                    // ignored; the first matching line wins.
                    if(0 < line.indexOf(processname)) {
		 				spid_line = line;
		 				break;
		 			}
		        }

		        br.close();

		        spid_line = spid_line.trim();
		        Log.d("PS", "spid_line = " + spid_line);
		        Log.d("PS", "processname = " + processname);

		        if((null == spid_line)
	         	|| (spid_line.length() <= 0)) {
		        } else {
		        	final String[] arrps;
		        	// The PID is taken as the first space-separated field after trim.
		        	if(null != (arrps = spid_line.split(" "))) {
		        		Log.d("PS", "arrps.length = " + arrps.length);
		        		if(0 < arrps.length) {
		        			Log.d("PS", "arrps[0] = " + arrps[0]);
		        			// arrps[1] throws ArrayIndexOutOfBoundsException when the line has
		        			// only one field.
		        			Log.d("PS", "arrps[1] = " + arrps[1]);
		                	s = arrps[0];
		        		}
		        	}
		        }
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		return s;
	}

	/**
	 * @brief get UTF-8 Bytes
	 * 
	 * @param str
	 * @return byte[]
	 */
	public static byte[] getUTF8Bytes(final String str) {
		 byte[] bs = null;
		 try {
		 	bs = str.getBytes("UTF-8");
		 } catch (final Exception e) {}
		 return bs;
	}

	/**
	 * @brief returns content of the named file as a String.
	 * 
	 * @param filename  file path
	 * @return String
	 * @throws IOException
	 */
    public static String loadFileAsString(final String filename) throws IOException {
        final int BUFLEN = 1024;
        final BufferedInputStream is = new BufferedInputStream(new FileInputStream(filename), BUFLEN);
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream(BUFLEN);
            final byte[] bytes = new byte[BUFLEN];
            int read = 0;
            int count = 0;
            boolean isUTF8 = false;
            while( -1 != (read = is.read(bytes)) ) {
              // The BOM check looks only at the first read, and only then are three bytes dropped;
              // a first read shorter than three bytes would index past the data read.
              if((0 == count) && ((byte)0xEF == bytes[0]) && ((byte)0xBB == bytes[1]) && ((byte)0xBF == bytes[2])) {
                isUTF8 = true;
                baos.write(bytes, 3, read - 3); // drop UTF8 bom marker
              } else {
                baos.write(bytes, 0, read);
              }
              count += read;
            }
            // Without a BOM the bytes are decoded with the platform default charset, not forced to
            // UTF-8.
            if(true == isUTF8)
            	return new String(baos.toByteArray(), "UTF-8");
            else
            	return new String(baos.toByteArray());
          }
          finally {
            try {
              is.close();
            }
            catch(final Exception ex) {
            }
          }
    }

	/**
	 * @brief Match
	 * 
	 * @param stxt
	 * @param match
	 * @return boolean
	 */
	public static boolean Match(final String stxt, final String match)
	{
		if((null == stxt) && (null == match)) {//both null
			return true;
		} else {
			if(null == stxt) {
				return false;
			} else if(null == match) {
				return false;
			} else if(stxt.equals(match)) {
				return true;
			}
		}
		// An exact equality match is tried before treating match as a regular expression, so
		// literal text with regex characters still matches itself.
		return stxt.matches(match);
	}

	/**
	 * @brief Move
	 * 
	 * @param from
	 * @param to
	 * @return Boolean
	 */
	public static Boolean Move(final File from, final File to) {
		Boolean b = false;

		if(true == FileCopy(from, to)) {
			// The source is deleted only after a successful copy; the result of the delete is not
			// checked.
			from.delete();
			b = true;
		}
		return b;
	}

	/**
	 * @brief Rename
	 * 
	 * @param from
	 * @param to
	 * @return Boolean
	 */
	public static Boolean Rename(final File from, final File to) {
		Boolean b = false;

		if(false == from.isFile()) {
			Log.e("", "isfile return false");
		} else if(false == from.canRead()) {
			Log.e("", "canRead return false");
		} else {
			b = from.renameTo(to);
		}
		return b;
	}

	/**
	 * @brief parse String to Boolean
	 * 
	 * @param value input String
	 * @return boolean
	 */
	public static boolean parseBoolean(final String value) {
		if(null == value)
			return false;
		if(0 >= value.length())
			return false;
		// Only "true" in lower case, after trimming, counts as true.
		if(true == "true".equals(value.trim()))
			return true;
		return false;
	}

	/**
	 * @brief parse String to Integer
	 * 
	 * @param value input String
	 * @return int
	 */
	public static int parseInt(final String value) {
		int i = 0;
		if((null != value) && (0 < value.length())) {
			String tTmp = "0";
			final String s = value.trim();
			// A leading minus keeps the sign; every other non-digit is dropped, so " -1a2 "
			// becomes -12 and "1.5" becomes 15.
			if('-' == s.charAt(0)) {
				tTmp = "-0";
			}

			for(int i2 = 0;i2 < s.length();i2++) {
				if(('0' <= s.charAt(i2))
				&& (s.charAt(i2) <= '9')) {
					tTmp += s.charAt(i2);
				}
			}
			try {
				// Values out of int range throw NumberFormatException, which is logged and gives
				// 0.
				i = Integer.parseInt(tTmp);
			} catch (final NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return i;
	}

	/**
	 * @brief parse String to long
	 * 
	 * @param value input String
	 * @return long
	 */
	public static long parseLong(final String value) {
		long l = 0;
		if((null != value) && (0 < value.length())) {
			String tTmp = "0";
			final String s = value.trim();
			if('-' == s.charAt(0)) {
				tTmp = "-0";
			}
			for(int i = 0;i < s.length();i++) {
				if(('0' <= s.charAt(i))
				&& (s.charAt(i) <= '9')) {
					tTmp += s.charAt(i);
				}
			}
			try {
				l = Long.parseLong(tTmp);
			} catch (final NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return l;
	}

	/**
	 * @brief parse String to long
	 * 
	 * @param stime String time
	 * @return long
	 */
	public static long parseTime(final String stime) {
		long l = 0;

		if((null == stime) || (0 >= stime.length())) {
			l = 0;
		} else {
			try {
				l = uDEF.TimeFormat.parse(stime).getTime();
	        } catch (final ParseException e) {
				e.printStackTrace();
			}
		}
		return l;
	}

	/**
	 * @brief parse String to URI
	 * 
	 * @param url
	 * @return URI
	 */
	public static URI parseUri(final String url) {
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * @brief getPingStats
	 * 
	 * @param s string
	 * @return String
	 */
	public static String getPingStats(final String s) {
		String s1 = null;
		// Stats are read only for a "0% packet loss" line; the third field of the rtt line is
		// taken, e.g. "1.0/2.0/3.0/0.5" gives "3.0".
		if (s.contains("0% packet loss")) {
			final int i = s.indexOf("/mdev = ");
			final int j = s.indexOf(" ms\n", i);
			s1 = s.substring(i + 8, j).split("/")[2];
		} else {
			if(s.contains("100% packet loss")
			|| s.contains("% packet loss")) {
			} else if (s.contains("unknown host")) {
			}
		}
		return s1;
	}

	/**
	 * @brief hex to Byte
	 * 
	 * @param hexString
	 * @return byte
	 */
	public static byte getHexByte(final String hexString) {
		byte b = 0;
		if((null == hexString)
		|| (0 == hexString.length())) {
		} else {
			String sresult = new String(hexString);
			if (true == sresult.startsWith("0x")) {
				sresult = sresult.replaceFirst("0x", "");
			}
			final BigInteger bi = new BigInteger(sresult, 16);
			b = bi.byteValue();
		}
		return b;
	}

	/**
	 * @brief ping
	 * 
	 * @param host hostname or IP address
	 * @param count try count
	 * @return boolean
	 */
	public static boolean Ping(final String host, int count) {
		// Returns true on the first successful ping, trying at most count times; count 0 or less
		// returns false.
		while(0 < count) {
			if(Ping(host)) {
				return true;
			}
			count--;
		}
		return false;
	}

	/**
	 * @brief ping
	 * 
	 * @param host hostname or IP address
	 * @return boolean
	 */
	public static boolean Ping(final String host) {
	    Process process = null;

	    try {
			final StringBuffer echo = new StringBuffer();
		    int exit = -1;

	    	process = Runtime.getRuntime().exec("ping -c 1 " + host);
	        process.waitFor();
        	exit = process.exitValue();

        	if(exit == 0) {
	    		final InputStreamReader reader = new InputStreamReader(process.getInputStream());
	    		final BufferedReader buffer = new BufferedReader(reader);

	    		String line = null;

	    		while((line = buffer.readLine()) != null) {
	    			echo.append(line + "\n");
	    		}

	    		final String result = getPingStats(echo.toString());

	    		if(result != null) {
	    			return true;
	    		} else {
	    			return false;
	    		}
	    	} else if(exit == 1) {
	    		return false;
	    	} else {
	    		return false;
	    	}
	    } catch(final IOException e) {
	        e.printStackTrace();
	    } catch (final InterruptedException e) {
			e.printStackTrace();
		} finally {
			if(null != process) {
	    		process.destroy();
			}
        }
	    return false;
	}

	/**
	 * @brief ping
	 * 
	 * @param host hostname or IP address
	 * @param timeout
	 * @return boolean
	 */
	public static boolean Ping(final String host, final float timeout) {
	    Process process = null;

	    try {
	    	final StringBuffer echo = new StringBuffer();
		    int exit = -1;

		    // The float is passed to ping's -i option, which sets the interval between packets,
		    // and %f uses the default locale.
		    final String sping = String.format("ping -c 1 -i %f %s", timeout, host);
	    	process = Runtime.getRuntime().exec(sping);
	        process.waitFor();
        	exit = process.exitValue();

        	if(exit == 0) {
	    		final InputStreamReader reader = new InputStreamReader(process.getInputStream());
	    		final BufferedReader buffer = new BufferedReader(reader);

	    		String line = null;

	    		while((line = buffer.readLine()) != null) {
	    			echo.append(line + "\n");
	    		}

	    		final String result = getPingStats(echo.toString());

	    		if(result != null) {
	    			return true;
	    		} else {
	    			return false;
	    		}
	    	} else if(exit == 1) {
	    		return false;
	    	} else {
	    		return false;
	    	}
	    } catch(final IOException e) {
	        e.printStackTrace();
	    } catch (final InterruptedException e) {
			e.printStackTrace();
		} finally {
			if(null != process) {
	    		process.destroy();
			}
        }
	    return false;
	}

	/**
	 * @brief sleep
	 * 
	 * @param ms milliseconds
	 */
	public static void Sleep(final long ms) {
		try {
			Thread.sleep(ms);
		} catch (final InterruptedException e) {
		}
	}

	/**
	 * @brief String format
	 * 
	 * @param format
	 * @param args
	 * @return String
	 */
	public static String StringFormat(final String format, final Object... args) {
		String stxt = null;
		
		if(null == format) {
			stxt = null;
		} else if((null == args)
			   || (0 >= args.length)) {
			stxt = format;
		} else {
			try {
				stxt = String.format(format, args);
			} catch (final MissingFormatArgumentException e) {
				e.printStackTrace();
			}
		}
		return stxt;
	}

	/**
	 * @brief save to file
	 * 
	 * @param stext
	 * @param sfilename save file path
	 */
	public static void String2File(final String stext, final String sfilename) {
		if((null != stext)
		&& (0 < stext.length())
		&& (null != sfilename)
		&& (0 < sfilename.length())) {
			FileWriter fw = null;
			try {
				final File file = new File(sfilename);
				if(null != file.getParentFile()) {
					if(false == file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
				}
				fw = new FileWriter(file);
				fw.write(stext);
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				if(null != fw) {
					try {
						fw.flush();
						fw.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * @brief String time with convert format
	 * 
	 * @param ms milliseconds time
	 * @return String
	 */
	public static String stringTime(final long ms) {
		final Date d = new Date(ms);
		return uDEF.TimeFormat.format(d);
	}

	/**
	 * @brief Make Directory.
	 * 
	 * @param dirPath dir path to be created
	 * @return Boolean : true(success) false(fail)
	 */
	public static Boolean MkDir(final String dirPath) {
		boolean result = false;

		final File dir = new File(dirPath);
		// Returns false if the path already exists, even when it is a directory.
		if(false == dir.exists()) {
			dir.mkdirs();
			result = dir.isDirectory();
		}
		return result;
	}

	/**
	 * @brief Check test mask
	 * 
	 * @param mask
	 * @return boolean
	 */
	public static boolean hasTestMask(final long mask) {
		final String strFileMask;

		boolean result = false;

		if(false == Utils.FileExist(uDEF.PathSDCARD_log + "/mask")) {
			result = false;
		} else {
			strFileMask = Utils.Cat(uDEF.PathSDCARD_log + "/mask");
			try {
				// Hex masks need a "0x" prefix; the test for it runs before trim, so leading
				// spaces make hex text fail decoding.
				final long fileMask = strFileMask.startsWith("0x") ?
						Long.decode(strFileMask.trim()) :
							Long.valueOf(strFileMask.trim());
				// Any overlapping bit gives true; a sign-bit overlap makes the result negative and
				// yields false.
				if(0 < (fileMask & mask)) {
					result = true;
				}
			} catch (final NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public static boolean Unzip(final File zipfile, final File targetdir, final String unzipfile) {
		return Unzip2(zipfile, targetdir, unzipfile);
	}

	private static boolean isWithin(final File base, final File target) throws IOException {
		// Canonical paths resolve ".." segments and symlinks, so the comparison is made on the
		// real location.
		final String basePath = base.getCanonicalPath();
		final String targetPath = target.getCanonicalPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// The separator is appended before the prefix test so "/data/app2" is not taken as inside
		// "/data/app"; an exact match with the base itself also counts as within.
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	/**
	 * @brief Unzip all entries, or only the named entry
	 * 
	 * 
	 * @param zipfile
	 * @param targetdir
	 * @param unzipfile entry to extract; null or empty extracts all
	 * @return boolean
	 */
	public static boolean Unzip2(final File zipfile, final File targetdir, final String unzipfile) {
    	boolean result = false;

    	if((false == zipfile.isFile())
       	|| (false == zipfile.exists())) {
			result = false;
		} else {
			FileInputStream fis = null;
			ZipInputStream in = null;
			ZipEntry ze = null;
			String path = null;
			boolean unzipOne = false;

			if((null != unzipfile)
			&& (0 < unzipfile.length())) {
				unzipOne = true;
			}

			try {
				fis = new FileInputStream(zipfile);
				in = new ZipInputStream(fis);
				while(null != (ze = in.getNextEntry())) {
					Utils.Sleep(1);
					// Entries whose name differs from unzipfile are skipped without being read;
					// ZipInputStream moves past them on the next getNextEntry call.
					if(true == unzipOne) {
						if(true == unzipfile.equals(ze.getName())) {
							// result becomes true when the named entry is found; when
							// extracting all entries it is set after the last one.
							result = true;
						} else {
							continue;
						}
					}
					final int slashIndex = ze.getName().indexOf(File.separator);
					path = targetdir + File.separator + ze.getName();

					if(true == ze.isDirectory()) {
						final File targetFile = new File(path);
						// Directory entries are checked against targetdir before mkdirs, so a
						// directory entry cannot create folders outside the target.
						if(false == isWithin(targetdir, targetFile)) {
							in.close();
							in = null;
							throw new IOException("Entry is outside of the target dir: " + ze.getName());
						}
						if(false == targetFile.exists()) {
							targetFile.mkdirs();
						}
						continue;
					} else {
						if(true == unzipOne) {
							if( 0 <= slashIndex ) {
								// For a single-entry extract, an entry inside a folder is written
								// flat into targetdir under its last path segment, keeping the
								// leading separator from substring so it joins the canonical path.
								path = targetdir.getCanonicalPath() + ze.getName().substring(ze.getName().lastIndexOf(File.separator), ze.getName().length());
							}
						}

						// Every file path, including the flattened one, must resolve inside
						// targetdir; an entry name with ".." segments fails here and aborts the
						// whole extract with an IOException.
						if(false == isWithin(targetdir, new File(path))) {
							in.close();
							in = null;
							throw new IOException("Entry is outside of the target dir: " + ze.getName());
						}

						if(0 <= slashIndex) {
				            final File parent = new File(path).getParentFile(); // create parent
						    // The third exists() check lets a folder made by another thread
						    // between the first check and mkdirs still count as success.
						    if(false == parent.exists()
						    && false == parent.mkdirs()
						    && false == parent.exists()) {
								if(null != in) {
									in.close();
									in = null;
								}
								if(null != fis) {
						    		fis.close();
						    		fis = null;
								}
							    // This fixes a race condition between the check and the creation.
							    throw new IOException("Unable to create folder " + parent);
						    }
						}

						final File targetFile = new File(path);
						if(true == targetFile.exists()) {
							if(false == targetFile.delete()) {
							}
						}

						final FileOutputStream out = new FileOutputStream(path);
						final byte[] buf = new byte[512];

						int nReadSize = 0;
						nReadSize = in.read(buf);
						while(nReadSize != -1) {
							out.write(buf, 0, nReadSize);
							nReadSize = in.read(buf);
						}
						out.flush();
						// The data is synced to storage before close, so an extracted file is on
						// disk before the next entry starts.
						out.getFD().sync();
						out.close();
					}
					// In single-entry mode only the first matching entry is extracted; later
					// entries with the same name are never read.
					if(true == unzipOne) {
						break;
					}
				}
				in.close();
				in = null;
				if(false == unzipOne) {
					result = true;
				}
			} catch (final IOException e) {
				result = false;
				e.printStackTrace();
			}
		}
    	return result;
	}
}
