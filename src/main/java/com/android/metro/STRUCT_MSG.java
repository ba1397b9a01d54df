/*
 * Decodes a binary message held in a byte array into one ByteBuffer per field and renders the
 * result as JSON; a few structures can also be filled by setters and written back to bytes.
 * STRUCT_MSG.put reads the 12-byte STRUCT_HDR, copies every remaining byte into BODY.uc512Data,
 * and uses the header's command code to pick a BODY decoder, which parses that copy from offset 0
 * into the single struct kept in BODY.obj. Struct put methods chain the static streamcpy_little or
 * streamcpy_big helpers, feeding each returned offset into the next field, and each toJSON hands
 * its fields to jsonput, which checks each buffer's limit and reads numbers from position 0 in the
 * buffer's byte order. Setters go through streamset_little and toBytes lays fields out with
 * streamcpy, so put must run before toJSON if decoded data is wanted. Instances reuse their field
 * buffers and cached JSON objects from one call to the next.
 */
package com.android.metro;

import com.android.metro.bridge.JSON;
import com.android.metro.bridge.Utils;
import com.android.metro.bridge.uDebug;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Instance state is one header and one body, both reused by every put; the rest is static copy and
 * render helpers and the nested struct types they serve.
 */
public class STRUCT_MSG {
	private static final String STR_STRUCT_DEVICE_VOL_SET = "STRUCT_DEVICE_VOL_SET";
	private static final String STR_STRUCT_EMERGENCY_EVACUATION = "STRUCT_EMERGENCY_EVACUATION";
	private static final String STR_STRUCT_END_STREAM_REQ = "STRUCT_END_STREAM_REQ";
	private static final String STR_STRUCT_END_STREAM_RSP = "STRUCT_END_STREAM_RSP";
	private static final String STR_STRUCT_FUNCTION_PA_NUM_SET = "STRUCT_FUNCTION_PA_NUM_SET";
	private static final String STR_STRUCT_FUNCTION_PA_REQ = "STRUCT_FUNCTION_PA_REQ";
	private static final String STR_STRUCT_FUNCTION_PA_RSP = "STRUCT_FUNCTION_PA_RSP";
	private static final String STR_STRUCT_MAINTENANCE_DATA_SET = "STRUCT_MAINTENANCE_DATA_SET";
	private static final String STR_STRUCT_NOISE_LEVEL_ACK = "STRUCT_NOISE_LEVEL_ACK";
	private static final String STR_STRUCT_NOISE_LEVEL_SYNC = "STRUCT_NOISE_LEVEL_SYNC";
	private static final String STR_STRUCT_PAMP_AUTO_VOL_SET_ENABLE = "STRUCT_PAMP_AUTO_VOL_SET_ENABLE";
	private static final String STR_STRUCT_PA_END = "STRUCT_PA_END";
	private static final String STR_STRUCT_PA_START = "STRUCT_PA_START";
	private static final String STR_STRUCT_PA_STATUS = "STRUCT_PA_STATUS";
	private static final String STR_STRUCT_START_STREAM_REQ = "STRUCT_START_STREAM_REQ";
	private static final String STR_STRUCT_START_STREAM_RSP = "STRUCT_START_STREAM_RSP";
	/**
	 * Logger shared by every instance; the copy helpers report their -1 and -2 returns through it,
	 * and two of the address setters log lookup errors with it.
	 */
	private static uDebug udebug = new uDebug(32, "[STRUCT_MSG]");


	/**
	 * Writes exactly len bytes for one field into buffer at pos and returns pos + len, so toBytes
	 * methods can chain fields at fixed widths. The slot is zeroed first, then the first
	 * min(limit, len) bytes of bb's backing array are copied, ignoring bb's position. A short
	 * value is therefore zero-padded and a long one truncated: a Byte set into a 4-byte field
	 * (limit 1) fills its slot as value, 0, 0, 0. A null bb skips the slot without touching
	 * buffer, and a slot running past buffer's end makes Arrays.fill throw.
	 */
	public static int streamcpy(byte[] buffer, int pos, ByteBuffer bb, int len) {
		if(bb == null) {
			pos += len;
			return pos;
		}

		int getlen = bb.limit();
		if(getlen > len) getlen = len;
		// The copy below reads the backing array directly, so this reset only matters to later
		// readers of bb.
		bb.position(0);
		Arrays.fill(buffer, pos, pos + len, (byte)0);
		if(getlen > 0) System.arraycopy(bb.array(), 0, buffer, pos, getlen);
		pos += len;
		return pos;
	}

	/**
	 * Fills bb from buffer starting at pos, taking at most bb's capacity, and returns the offset
	 * just past the bytes taken so the caller can pass it to the next field. Afterwards bb's limit
	 * equals the number of bytes copied, its position is 0, and its order is little-endian so
	 * jsonput combines multi-byte values that way. Example: a 4-byte bb, a 10-byte buffer and pos
	 * 8 copy two bytes, leave limit 2 and return 10; the next field then gets pos 10 and returns
	 * -2.
	 */
	public static int streamcpy_little(ByteBuffer bb, byte[] buffer, int pos) {
		bb.clear();
		bb.order(ByteOrder.LITTLE_ENDIAN);
		int maxsize = bb.limit();
		
		// A negative pos, such as a -1 or -2 returned by an earlier field, empties bb (flip gives
		// limit 0) and returns -1, so once a message runs short every later field in the chain is
		// empty and renders as its default.
		if (pos < 0) {
			bb.flip();
			udebug.lm(31, "return -1");
			return -1;
		}
		// Starting at or past the end also leaves limit 0; the -2 returned here becomes -1 in the
		// next call of the chain.
		if (pos >= buffer.length) {
			bb.flip();
			udebug.lm(31, "return -2");
			return -2;
		}
		// Clamping to what remains makes a short message fill the field partly instead of throwing
		// from put.
		if (maxsize > buffer.length - pos) {
			maxsize = buffer.length - pos;
		}
		// clear() resets position and limit but does not zero the backing array, so bytes past the
		// new limit keep what an earlier fill wrote there.
		bb.put(buffer, pos, maxsize);
		// flip turns the write position into the limit, which is how the limit ends up equal to
		// the number of bytes taken.
		bb.flip();
		bb.position(0);
		return pos + maxsize;
	}

	/**
	 * Same copy and offset rules as streamcpy_little, including the -1 and -2 returns; only the
	 * order left on bb differs, so getShort, getInt and getChar in jsonput read this field
	 * big-endian. The stored bytes are identical either way; the order only changes how multi-byte
	 * reads combine them.
	 */
	public static int streamcpy_big(ByteBuffer bb, byte[] buffer, int pos) {
		bb.clear();
		bb.order(ByteOrder.BIG_ENDIAN);
		int maxsize = bb.limit();		
		if (pos < 0) {
			bb.flip();
			udebug.lm(31, "return -1");
			return -1;
		}
		if (pos >= buffer.length) {
			bb.flip();
			udebug.lm(31, "return -2");
			return -2;
		}
		if (maxsize > buffer.length - pos) {
			maxsize = buffer.length - pos;
		}
		bb.put(buffer, pos, maxsize);
		bb.flip();
		bb.position(0);
		return pos + maxsize;
	}
	/**
	 * Replaces bb's contents with one value written little-endian, the width chosen by the boxed
	 * type: Byte 1 byte, Short 2, Integer 4, Long 8, String its getBytes() in the platform
	 * charset. After the flip the limit equals the bytes written, and streamcpy and jsonput treat
	 * that as the value's length: a Short in a 4-byte field leaves limit 2, so a "uint" render
	 * sees it as too short and gives 0, while toBytes writes the two bytes and two zeros. Writing
	 * more than the capacity throws BufferOverflowException.
	 */
	public static void streamset_little(ByteBuffer bb, Object value) {		
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.clear();
		// A null value skips the flip, leaving bb cleared with its full capacity as limit and the
		// earlier bytes still in place.
		if(value != null) {
			if(value instanceof Byte) {
				bb.put((Byte)value);
			}
			else if(value instanceof Short) {
				bb.putShort((Short)value);
			}
			else if(value instanceof Integer) {
				bb.putInt((Integer)value);
			}
			else if(value instanceof Long) {
				bb.putLong((Long)value);
			}
			else if(value instanceof String) {
				bb.put(((String)value).getBytes());
			}
			// A value of any other type writes nothing, so this flip leaves limit 0.
			bb.flip();
			bb.position(0);
		}
	}
	/**
	 * Overwrites bb with bytes from buffer at pos under the streamcpy_little rules and discards
	 * the returned offset. A source longer than bb is cut to bb's capacity, so a 16-byte address
	 * copied into a 4-byte field keeps only its first four bytes.
	 */
	public static void streamset_little(ByteBuffer bb, byte[] buffer, int pos) {
		streamcpy_little(bb, buffer, pos);
	}
	/**
	 * type
	 * "unknown"
	 *	"byte"	//1 
	 *	"ubyte"	//1
	 *	"short"	//2
	 *	"ushort" //2
	 *	"int"	//4
	 *	"uint"	//4
	 *	"long"	//8
	 *	"ulong" //8
	 *  "string"
	 *  "unicode"
	 *  "hex"
	 *  "ip"
	 */
	public static void jsonput(JSON json, String name, ByteBuffer buf, String type) {
		// Adds one field named name to json, decoded according to type. Numeric types read from
		// position 0 in the buffer's order and give 0 when the limit is below the type's width;
		// unsigned types are widened (ubyte to short, ushort to int, uint to long) so the value
		// stays non-negative. When buf is non-null with a positive limit and no branch returns
		// early, a second key name + "_hex" carries the hex of the first limit bytes, so even
		// short or "unknown" fields keep their raw bytes. A null json or type adds nothing.
		if(json == null) return;
		if(type == null) return;
		// With no buffer a known type gets its empty default, 0 for numbers and "" for text, and
		// the method returns before any _hex key; "unknown" or an unrecognized type adds nothing
		// at all.
		if(buf == null) {
			if("unknown".equals(type)) {

			}
			else if("byte".equals(type)) {
				json.put(name, 0);
			}
			else if("ubyte".equals(type)) {
				json.put(name, 0);
			}
			else if("short".equals(type)) {
				json.put(name, 0);
			}
			else if("ushort".equals(type)) {
				json.put(name, 0);
			}
			else if("int".equals(type)) {
				json.put(name, 0);
			}
			else if("uint".equals(type)) {
				json.put(name, 0);
			}
			else if("long".equals(type)) {
				json.put(name, 0);
			}
			else if("ulong".equals(type)) {
				json.put(name, 0);
			}
			else if("string".equals(type)) {
				json.put(name, "");
			}
			else if("unicode".equals(type)) {
				json.put(name, "");
			}
			else if("hex".equals(type)) {
				json.put(name, "");
			}
			else if("ip".equals(type)) {
				json.put(name, "");
			}
			return;
		}
		else {
			// "unknown" writes no value of its own; only the _hex key at the end appears.
			if("unknown".equals(type)) {

			}
			else if("byte".equals(type)) {
				if(1 > buf.limit()) {
					json.put(name, 0);
				}
				else {
					buf.position(0);
					// Signed: a stored 0xFF gives -1.
					json.put(name, buf.get());
				}
			}
			else if("ubyte".equals(type)) {
				if(1 > buf.limit()) {
					json.put(name, 0);
				}
				else {
					buf.position(0);
					// Masking with 0xff turns a stored 0xFF into 255 rather than -1.
					json.put(name, (short)(buf.get()&0xff));
				}
			}
			else if("short".equals(type)) {
				if(2 > buf.limit()) {
					json.put(name, 0);
				}
				else {
					buf.position(0);
					json.put(name, buf.getShort());
				}
			}
			else if("ushort".equals(type)) {
				if(2 > buf.limit()) {
					json.put(name, 0);
				}
				else {
					buf.position(0);
					// getShort follows the buffer's order: bytes 34 12 read little-endian give
					// 0x1234, which is 4660.
					json.put(name, buf.getShort()&0xffff);
				}
			}
			else if("int".equals(type)) {
				if(4 > buf.limit()) {
					json.put(name, 0);
				}
				else {
					buf.position(0);
					json.put(name, buf.getInt());
				}
			}
			else if("uint".equals(type)) {
				if(4 > buf.limit()) {
					json.put(name, 0);
				}
				else {
					buf.position(0);
					// The long mask keeps all 32 bits unsigned: FF FF FF FF gives 4294967295
					// instead of -1.
					json.put(name, buf.getInt()&0xffffffffL);
				}
			}
			else if("long".equals(type)) {
				if(8 > buf.limit()) {
					json.put(name, 0);
				}
				else {
					buf.position(0);
					json.put(name, buf.getLong());
				}
			}
			else if("ulong".equals(type)) {
				if(8 > buf.limit()) {
					json.put(name, 0);
				}
				else {
					buf.position(0);
					// longValue() of sixty-four one bits is -1L, so this mask keeps every bit of
					// the long that was read.
					json.put(name, buf.getLong()&new BigInteger("FFFFFFFFFFFFFFFF", 16).longValue());
				}
			}
			else if("string".equals(type)) {
				// An empty buffer gives "" and returns at once, so no _hex key is added.
				if(buf.limit() <= 0) {
					json.put(name, "");
					return;
				}
				buf.position(0);
				// Text runs from the start of the backing array to the first zero byte or the
				// array's end, decoded with the platform charset; the limit is checked only for
				// being positive. Bytes 41 42 00 give "AB".
				byte[] bytes = buf.array();
			
				int i=0;
				while (i < bytes.length && bytes[i] != 0) i++;
				json.put(name, new String(bytes, 0, i));
			}
			else if("unicode".equals(type)) {
				if(buf.limit() <= 0) {
					json.put(name, "");
					return;
				}
				buf.position(0);
				// Reads two bytes per char with getChar(i) in the buffer's order, so a big-endian
				// field decodes as UTF-16BE: 00 41 00 42 00 00 gives "AB". The loop stops at a
				// zero pair at an even offset and skips zero chars. getChar checks i against the
				// limit and bytes[i+1] checks against the array, so a limit below the capacity or
				// an odd length ends the loop through the caught IndexOutOfBoundsException,
				// keeping the text gathered so far.
				String stxt = "";
				byte[] bytes = buf.array();
				StringBuffer usb = new StringBuffer();
				int i=0;
				try {
					while (i < bytes.length) {
						if(bytes[i] == 0 && bytes[i+1] == 0) break;
						if(buf.getChar(i) != 0)  usb.append(buf.getChar(i));
						i+=2;
					}
				}
				catch (java.lang.IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				stxt = usb.toString();
				json.put(name, stxt);
			}
			else if("hex".equals(type)) {
				if(1 > buf.limit()) {
					json.put(name, "");
					return;
				}
				buf.position(0);
				// The hex covers only the first limit bytes of the backing array.
				json.put(name, Utils.convertBytes2Hex(buf.array(), buf.limit()));
			}
			else if("ip".equals(type)) {
				// Fewer than four bytes cannot hold an address, so "" is written and the early
				// return also skips the _hex key.
				if(4 > buf.limit()) {
					json.put(name, "");
					return;
				}
				buf.position(0);
				// The whole backing array is passed on; the check above only ensures at least four
				// bytes were copied.
				json.put(name, Utils.convertByte2IpString(buf.array()));
			}
		}
		// Raw companion key; a 2-byte field holding 34 12 also gets name_hex built from those two
		// bytes.
		if(buf.limit() > 0) json.put(name+"_hex", Utils.convertBytes2Hex(buf.array(), buf.limit()));
	}
	/**
	 * Narrows the field from getbit to a byte, 0 when the result is not a Number; fields wider
	 * than seven bits wrap, so 200 becomes -56.
	 */
	public static byte getbit2byte(ByteBuffer buf, int startbit, int count) {
		Object value = getbit(buf,startbit,count);
		if(value == null || !(value instanceof Number)) return 0;
		return ((Number)value).byteValue();
	}
	/**
	 * Same as getbit2byte, narrowing to short; a full 16-bit field of 0xFFFF becomes -1.
	 */
	public static short getbit2short(ByteBuffer buf, int startbit, int count) {
		Object value = getbit(buf,startbit,count);
		if(value == null || !(value instanceof Number)) return 0;
		return ((Number)value).shortValue();
	}
	/**
	 * Accepts only an Integer from getbit, which covers buffers with a limit of 1, 2 or 4; an
	 * 8-byte buffer yields a Long and so returns 0 here, while getbit2long handles it.
	 */
	public static int getbit2int(ByteBuffer buf, int startbit, int count) {
		Object value = getbit(buf,startbit,count);
		if(value == null || !(value instanceof Integer)) return 0;
		return (Integer)value;
	}
	/***
	 * @param data
	 * @param pos
	 * @return POS 위치의 비트값
	 */
	public static int getbit2int(byte [] data, int pos) {
		// Bit pos counts from the most significant bit of data[0] and runs on across bytes: pos 10
		// is byte 1, bit 2. A pos outside the array throws ArrayIndexOutOfBoundsException.
		int posByte = pos / 8;
		int posBit = pos % 8;
		byte valByte = data[posByte];
		// Subtraction binds tighter than the shift and the shift tighter than &, so this is
		// (valByte >> (7 - posBit)) & 1; for pos 10 the shift is 5, so a 0x20 bit in data[1] gives
		// 1.
		int valInt = valByte>>8-(posBit+1) & 0x0001;
		return valInt;
	}	
	/**
	 * Widens getbit's result to long, so it works for every buffer size getbit accepts, including
	 * 8 bytes.
	 */
	public static long getbit2long(ByteBuffer buf, int startbit, int count) {
		Object value = getbit(buf,startbit,count);
		if(value == null || !(value instanceof Number)) return 0;
		return ((Number)value).longValue();
	}
	/**
	 * Extracts count bits starting at startbit, both counted from the most significant bit of the
	 * value read at position 0, for buffers whose limit is 1, 2, 4 or 8; a null or empty buffer or
	 * any other limit gives 0. Shifting left by startbit drops the bits before the field; shifting
	 * right by one and masking off the sign bit clears sign extension, so the final right shift by
	 * (width - 1 - count) acts as a logical shift leaving count bits. Bits past the end of the
	 * value read as zero. The result is an Integer for 1, 2 and 4 bytes and a Long for 8.
	 */
	public static Object getbit(ByteBuffer buf, int startbit, int count) {
		if(buf == null) return 0;
		if(1 > buf.limit()) return 0;
		buf.position(0);
		if(1 == buf.limit()) {
			byte value = buf.get();			
			if(8 > count) {
				// Example: byte 0xA0 (1010 0000), startbit 2, count 2: shifting left 2, right 1
				// and casting gives 0x40, the 0x7f mask keeps 0x40, and the shift by 5 gives 2,
				// the bits 1 and 0 at positions 2 and 3.
				value = (byte)(((byte)((value << startbit) >> 1) & 0x7f) >> (7-count));
				return value & 0xff;
			}
			// With count 8 or more only the startbit shift applies, so startbit 0 returns the
			// whole byte as 0 to 255.
			value = (byte)(value << startbit);
			return value & 0xff;
		}
		if(2 == buf.limit()) {
			// getShort sign-extends into the int; the cast to short before masking brings the
			// shifted value back to 16 bits.
			int value = buf.getShort();
			if(16 > count) {
				value = ((short)((value << startbit) >> 1) & 0x7fff) >> (15-count);
				return value & 0xffff;
			}
			value = value << startbit;
			return value & 0xffff;
		}
		if(4 == buf.limit()) {
			int value = buf.getInt();
			if(32 > count) {
				value = (((value << startbit) >> 1) & 0x7fffffff) >> (31-count);
				return value & 0xffffffff;
			}
			// With count 32 or more the shifted int is returned as it is; the & 0xffffffff is an
			// int mask and changes nothing, so a set top bit stays negative.
			value = value << startbit;
			return value & 0xffffffff;
		}
		if(8 == buf.limit()) {
			// Same steps in long arithmetic, with 63 as the top bit index.
			long value = buf.getLong();
			if(64 > count) {
				value = (((value << startbit) >> 1) & 0x7fffffffffffffffL) >> (63-count);
				return value & 0xffffffffffffffffL;
			}
			value = value << startbit;
			return value & 0xffffffffffffffffL;
		}
		return 0;
	}
	/**
	 * Writes the bit field described at getbit straight into json under name, repeating getbit's
	 * arithmetic instead of calling it; a null or empty buffer, or one whose limit is not 1, 2, 4
	 * or 8, writes 0. Unlike the typed overload, json must be non-null here, and no _hex key is
	 * added. The field renderers in TIMS_SDR use this form with single-byte buffers.
	 */
	public static void jsonput(JSON json, String name, ByteBuffer buf, int startbit, int count) {
		if(buf == null) {
			json.put(name, 0);
			return ;
		}
		if(1 > buf.limit()) {
			json.put(name, 0);
			return ;
		}
		buf.position(0);
		if(1 == buf.limit()) {
			byte value = buf.get();			
			if(8 > count) {
				value = (byte)(((byte)((value << startbit) >> 1) & 0x7f) >> (7-count));
				json.put(name, value & 0xff);
			}
			else {
				value = (byte)(value << startbit);
				json.put(name, value & 0xff);
			}
		}
		else if(2 == buf.limit()) {
			int value = buf.getShort();
			if(16 > count) {
				value = ((short)((value << startbit) >> 1) & 0x7fff) >> (15-count);
				// The 16-bit result is cast to short and then masked, so it always lands in 0 to
				// 65535.
				json.put(name, ((short)value) & 0xffff);
			}
			else {
				value = value << startbit;
				json.put(name, ((short)value) & 0xffff);
			}
		}
		else if(4 == buf.limit()) {
			int value = buf.getInt();
			if(32 > count) {
				value = (((value << startbit) >> 1) & 0x7fffffff) >> (31-count);
				json.put(name, value & 0xffffffff);
			}
			else {
				value = (value << startbit);
				json.put(name, value & 0xffffffff);
			}
		}
		else if(8 == buf.limit()) {
			long value = buf.getLong();
			if(64 > count) {
				value = (((value << startbit) >> 1) & 0x7fffffffffffffffL) >> (63-count);
				json.put(name, value & 0xffffffffffffffffL);
			}
			else {
				value = (value << startbit);
				json.put(name, value & 0xffffffffffffffffL);
			}
		}
		else {
			json.put(name, 0);
		}
	}	

	/**
	 * Created once and reused, so each toJSON call overwrites the hdr and body keys in the same
	 * object.
	 */
	private JSON json = null;
	/**
	 * Decoded in place by put and reused for every message passed through this instance.
	 */
	public STRUCT_HDR hdr = new STRUCT_HDR();
	public BODY body = new BODY();
	/**
	 * body.toJSON runs twice per call, once for the test and once for the value; both calls return
	 * the same JSON object cached in the decoded struct, refilled each time.
	 */
	public JSON toJSON() {
		if(json == null) json = new JSON();
		if(hdr != null) json.put("hdr", hdr.toJSON().toJSONObject());
		// A body the command code does not decode has no JSON.
		if(body != null && body.toJSON() != null) json.put("body", body.toJSON().toJSONObject());
		return json;
	}
	/**
	 * Decodes one message from pos: the header, then all remaining bytes into the body copy, then
	 * the body struct chosen by the command code. It returns the offset after the body copy: the
	 * buffer's end when bytes follow the header, -2 when the header used the whole buffer, and -1
	 * when the header itself ran short. Example: a 20-byte array from pos 0 gives a 12-byte
	 * header, an 8-byte body copy and returns 20.
	 */
	public int put(byte[] buffer, int pos) {
		pos = hdr.put(buffer, pos);
		pos = body.put(buffer, pos);
		// decode the body as the structure selected by the command code
		switch(hdr.CommandCode.toInt()) {
		// toInt packs category, type and the two id bytes big-endian in wire order, so header
		// bytes 01 01 01 00 equal DeviceStatusReq.
		case DEF.DeviceStatusReq:
			body.device_status_req();
			break;
		case DEF.UpgradeReq:
			body.upgrade_req();
			break;
		case DEF.LogReq:
			body.log_req();
			break;
		case DEF.DeviceStatusRsp:
			body.device_status_rsp();
			break;
		case DEF.UpgradeRsp:
			body.upgrade_rsp();
			break;
		case DEF.LogRsp:
			body.log_rsp();
			break;
		case DEF.InterfaceDataNotify:
			body.interface_data();
			break;
		case DEF.MaintenanceDataSet:
			body.maintenance_data_set();
			break;
		case DEF.FunctionPAReq:
			body.pa_req();
			break;
		case DEF.EmergencyEvacuation:
			body.emergency_evacuation();
			break;
		case DEF.StreamPlay:
			body.stream_play();
			break;
		case DEF.OSD:
			body.osd();
			break;
		case DEF.ImageFile:
			body.image_file();
			break;
		// Any other code leaves obj as it was: null for a fresh body, otherwise the struct decoded
		// for an earlier message.
		default:
			break;
		}
		return pos;
	}
	/**
	 * Keeps a raw copy of the body bytes and the single struct most recently decoded from it. Each
	 * decoder method reuses obj when its class name ends with the expected struct name, otherwise
	 * replaces it, and then parses uc512Data from offset 0; body.put must run first, since a null
	 * uc512Data makes array() throw NullPointerException. Only one struct is held at a time, so
	 * calling device_status_req() and then osd() discards the first. toJSON dispatches on the same
	 * class-name suffixes.
	 */
	public static class BODY{
		/**
		 * Last JSON handed out by toJSON; dropped and reassigned on every call.
		 */
		private JSON json = null;		
		/**
		 * The decoded struct; BODY.put does not reset it, so it outlives the bytes it came from
		 * until another decoder replaces it.
		 */
		private Object obj = null;
		/**
		 * Exactly the bytes after the header; its capacity is buffer.length minus the header's end
		 * offset, not a fixed size.
		 */
		public ByteBuffer uc512Data = null;
		/**
		 * Decodes the body as STRUCT_DEVICE_STATUS_REQ; the offset returned by its put is
		 * discarded, and fields beyond the body's length end up with limit 0.
		 */
		public STRUCT_DEVICE_STATUS_REQ device_status_req() {
			STRUCT_DEVICE_STATUS_REQ value = null;
			if(obj != null) {
				// Identity is tested by canonical-name suffix; a struct of another type is dropped
				// and a fresh one made, while one of the same type is refilled in place.
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_DEVICE_STATUS_REQ")) {
					obj=null;
					value = new STRUCT_DEVICE_STATUS_REQ();
					obj = value;
				}
				else {
					value = (STRUCT_DEVICE_STATUS_REQ)obj;
				}
			}
			else {
				value = new STRUCT_DEVICE_STATUS_REQ();
				obj = value;
			}
			// Parsing starts at offset 0 of the copy wherever the body sat in the original
			// message.
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_DEVICE_STATUS_RSP, 84 bytes when the body is long enough.
		 */
		public STRUCT_DEVICE_STATUS_RSP device_status_rsp() {
			STRUCT_DEVICE_STATUS_RSP value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_DEVICE_STATUS_RSP")) {
					obj=null;
					value = new STRUCT_DEVICE_STATUS_RSP();
					obj = value;
				}
				else {
					value = (STRUCT_DEVICE_STATUS_RSP)obj;
				}
			}
			else {
				value = new STRUCT_DEVICE_STATUS_RSP();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			
			return value;
		}
		/**
		 * Decodes the body as STRUCT_UPGRADE_REQ, whose fixed size is 300 bytes.
		 */
		public STRUCT_UPGRADE_REQ upgrade_req() {
			STRUCT_UPGRADE_REQ value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_UPGRADE_REQ")) {
					obj=null;
					value = new STRUCT_UPGRADE_REQ();
					obj = value;
				}
				else {
					value = (STRUCT_UPGRADE_REQ)obj;
				}
			}
			else {
				value = new STRUCT_UPGRADE_REQ();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_UPGRADE_RSP, 140 bytes.
		 */
		public STRUCT_UPGRADE_RSP upgrade_rsp() {
			STRUCT_UPGRADE_RSP value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_UPGRADE_RSP")) {
					obj=null;
					value = new STRUCT_UPGRADE_RSP();
					obj = value;
				}
				else {
					value = (STRUCT_UPGRADE_RSP)obj;
				}
			}
			else {
				value = new STRUCT_UPGRADE_RSP();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_LOG_REQ, 32 bytes.
		 */
		public STRUCT_LOG_REQ log_req() {
			STRUCT_LOG_REQ value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_LOG_REQ")) {
					obj=null;
					value = new STRUCT_LOG_REQ();
					obj = value;
				}
				else {
					value = (STRUCT_LOG_REQ)obj;
				}
			}
			else {
				value = new STRUCT_LOG_REQ();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_LOG_RSP, a 28-byte fixed part plus its data.
		 */
		public STRUCT_LOG_RSP log_rsp() {
			STRUCT_LOG_RSP value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_LOG_RSP")) {
					obj=null;
					value = new STRUCT_LOG_RSP();
					obj = value;
				}
				else {
					value = (STRUCT_LOG_RSP)obj;
				}
			}
			else {
				value = new STRUCT_LOG_RSP();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_STREAM_PLAY, 6 bytes.
		 */
		public STRUCT_STREAM_PLAY stream_play() {
			STRUCT_STREAM_PLAY value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_STREAM_PLAY")) {
					obj=null;
					value = new STRUCT_STREAM_PLAY();
					obj = value;
				}
				else {
					value = (STRUCT_STREAM_PLAY)obj;
				}
			}
			else {
				value = new STRUCT_STREAM_PLAY();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_OSD, a 14-byte fixed part plus its text.
		 */
		public STRUCT_OSD osd() {
			STRUCT_OSD value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_OSD")) {
					obj=null;
					value = new STRUCT_OSD();
					obj = value;
				}
				else {
					value = (STRUCT_OSD)obj;
				}
			}
			else {
				value = new STRUCT_OSD();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_IMAGE_FILE, 11 bytes.
		 */
		public STRUCT_IMAGE_FILE image_file() {
			STRUCT_IMAGE_FILE value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_IMAGE_FILE")) {
					obj=null;
					value = new STRUCT_IMAGE_FILE();
					obj = value;
				}
				else {
					value = (STRUCT_IMAGE_FILE)obj;
				}
			}
			else {
				value = new STRUCT_IMAGE_FILE();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_MAINTENANCE_DATA_SET, whose value size depends on its length
		 * byte.
		 */
		public STRUCT_MAINTENANCE_DATA_SET maintenance_data_set() {
			STRUCT_MAINTENANCE_DATA_SET value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_MAINTENANCE_DATA_SET")) {
					obj=null;
					value = new STRUCT_MAINTENANCE_DATA_SET();
					obj = value;
				}
				else {
					value = (STRUCT_MAINTENANCE_DATA_SET)obj;
				}
			}
			else {
				value = new STRUCT_MAINTENANCE_DATA_SET();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * STRUCT_MSG.put never selects this decoder; it runs only when called, after body.put has
		 * filled uc512Data.
		 */
		public STRUCT_FA fa() {
			STRUCT_FA value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_FA")) {
					obj=null;
					value = new STRUCT_FA();
					obj = value;
				}
				else {
					value = (STRUCT_FA)obj;
				}
			}
			else {
				value = new STRUCT_FA();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_INTERFACE_DATA_NOTIFY, which itself parses one of two nested
		 * records.
		 */
		public STRUCT_INTERFACE_DATA_NOTIFY interface_data() {
			STRUCT_INTERFACE_DATA_NOTIFY value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_INTERFACE_DATA_NOTIFY")) {
					obj=null;
					value = new STRUCT_INTERFACE_DATA_NOTIFY();
					obj = value;
				}
				else {
					value = (STRUCT_INTERFACE_DATA_NOTIFY)obj;
				}
			}
			else {
				value = new STRUCT_INTERFACE_DATA_NOTIFY();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_PA_START pa_start() {
			STRUCT_PA_START value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_PA_START")) {
					obj=null;
					value = new STRUCT_PA_START();
					obj = value;
				}
				else {
					value = (STRUCT_PA_START)obj;
				}
			}
			else {
				value = new STRUCT_PA_START();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; same layout as pa_start but kept as a separate struct
		 * type in obj.
		 */
		public STRUCT_PA_END pa_end() {
			STRUCT_PA_END value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_PA_END")) {
					obj=null;
					value = new STRUCT_PA_END();
					obj = value;
				}
				else {
					value = (STRUCT_PA_END)obj;
				}
			}
			else {
				value = new STRUCT_PA_END();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		public STRUCT_FUNCTION_PA_REQ pa_req() {
			STRUCT_FUNCTION_PA_REQ value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_FUNCTION_PA_REQ")) {
					obj=null;
					value = new STRUCT_FUNCTION_PA_REQ();
					obj = value;
				}
				else {
					value = (STRUCT_FUNCTION_PA_REQ)obj;
				}
			}
			else {
				value = new STRUCT_FUNCTION_PA_REQ();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_FUNCTION_PA_RSP pa_rsp() {
			STRUCT_FUNCTION_PA_RSP value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_FUNCTION_PA_RSP")) {
					obj=null;
					value = new STRUCT_FUNCTION_PA_RSP();
					obj = value;
				}
				else {
					value = (STRUCT_FUNCTION_PA_RSP)obj;
				}
			}
			else {
				value = new STRUCT_FUNCTION_PA_RSP();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_START_STREAM_REQ start_stream_req() {
			STRUCT_START_STREAM_REQ value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_START_STREAM_REQ")) {
					obj=null;
					value = new STRUCT_START_STREAM_REQ();
					obj = value;
				}
				else {
					value = (STRUCT_START_STREAM_REQ)obj;
				}
			}
			else {
				value = new STRUCT_START_STREAM_REQ();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_START_STREAM_RSP start_stream_rsp() {
			STRUCT_START_STREAM_RSP value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_START_STREAM_RSP")) {
					obj=null;
					value = new STRUCT_START_STREAM_RSP();
					obj = value;
				}
				else {
					value = (STRUCT_START_STREAM_RSP)obj;
				}
			}
			else {
				value = new STRUCT_START_STREAM_RSP();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_END_STREAM_REQ end_stream_req() {
			STRUCT_END_STREAM_REQ value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_END_STREAM_REQ")) {
					obj=null;
					value = new STRUCT_END_STREAM_REQ();
					obj = value;
				}
				else {
					value = (STRUCT_END_STREAM_REQ)obj;
				}
			}
			else {
				value = new STRUCT_END_STREAM_REQ();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_END_STREAM_RSP end_stream_rsp() {
			STRUCT_END_STREAM_RSP value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_END_STREAM_RSP")) {
					obj=null;
					value = new STRUCT_END_STREAM_RSP();
					obj = value;
				}
				else {
					value = (STRUCT_END_STREAM_RSP)obj;
				}
			}
			else {
				value = new STRUCT_END_STREAM_RSP();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_DEVICE_VOL_SET device_vol_set() {
			STRUCT_DEVICE_VOL_SET value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_DEVICE_VOL_SET")) {
					obj=null;
					value = new STRUCT_DEVICE_VOL_SET();
					obj = value;
				}
				else {
					value = (STRUCT_DEVICE_VOL_SET)obj;
				}
			}
			else {
				value = new STRUCT_DEVICE_VOL_SET();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_PAMP_AUTO_VOL_SET_ENABLE auto_vol_set_enable() {
			STRUCT_PAMP_AUTO_VOL_SET_ENABLE value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_PAMP_AUTO_VOL_SET_ENABLE")) {
					obj=null;
					value = new STRUCT_PAMP_AUTO_VOL_SET_ENABLE();
					obj = value;
				}
				else {
					value = (STRUCT_PAMP_AUTO_VOL_SET_ENABLE)obj;
				}
			}
			else {
				value = new STRUCT_PAMP_AUTO_VOL_SET_ENABLE();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_NOISE_LEVEL_SYNC noise_level_sync() {
			STRUCT_NOISE_LEVEL_SYNC value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_NOISE_LEVEL_SYNC")) {
					obj=null;
					value = new STRUCT_NOISE_LEVEL_SYNC();
					obj = value;
				}
				else {
					value = (STRUCT_NOISE_LEVEL_SYNC)obj;
				}
			}
			else {
				value = new STRUCT_NOISE_LEVEL_SYNC();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_NOISE_LEVEL_ACK noise_level_ack() {
			STRUCT_NOISE_LEVEL_ACK value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_NOISE_LEVEL_ACK")) {
					obj=null;
					value = new STRUCT_NOISE_LEVEL_ACK();
					obj = value;
				}
				else {
					value = (STRUCT_NOISE_LEVEL_ACK)obj;
				}
			}
			else {
				value = new STRUCT_NOISE_LEVEL_ACK();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_FUNCTION_PA_NUM_SET pa_num_set() {
			STRUCT_FUNCTION_PA_NUM_SET value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_FUNCTION_PA_NUM_SET")) {
					obj=null;
					value = new STRUCT_FUNCTION_PA_NUM_SET();
					obj = value;
				}
				else {
					value = (STRUCT_FUNCTION_PA_NUM_SET)obj;
				}
			}
			else {
				value = new STRUCT_FUNCTION_PA_NUM_SET();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Not selected by STRUCT_MSG.put; it runs only when called after body.put.
		 */
		public STRUCT_PA_STATUS pa_status() {
			STRUCT_PA_STATUS value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_PA_STATUS")) {
					obj=null;
					value = new STRUCT_PA_STATUS();
					obj = value;
				}
				else {
					value = (STRUCT_PA_STATUS)obj;
				}
			}
			else {
				value = new STRUCT_PA_STATUS();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Decodes the body as STRUCT_EMERGENCY_EVACUATION, 8 bytes.
		 */
		public STRUCT_EMERGENCY_EVACUATION emergency_evacuation() {
			STRUCT_EMERGENCY_EVACUATION value = null;
			if(obj != null) {
				if(!obj.getClass().getCanonicalName().endsWith("STRUCT_EMERGENCY_EVACUATION")) {
					obj=null;
					value = new STRUCT_EMERGENCY_EVACUATION();
					obj = value;
				}
				else {
					value = (STRUCT_EMERGENCY_EVACUATION)obj;
				}
			}
			else {
				value = new STRUCT_EMERGENCY_EVACUATION();
				obj = value;
			}
			value.put(uc512Data.array(), 0);
			return value;
		}
		/**
		 * Returns the JSON of the struct held in obj, or null when obj is null or its class name
		 * matches none of the suffixes below. The tests run in order and the first matching suffix
		 * wins.
		 */
		public JSON toJSON() {
			if(json != null) json = null;			
			if(obj != null) {
				String name = obj.getClass().getCanonicalName();
				if(name.endsWith("unknown"));
				else if(name.endsWith("STRUCT_DEVICE_STATUS_REQ")) json = ((STRUCT_DEVICE_STATUS_REQ)obj).toJSON();
				else if(name.endsWith("STRUCT_DEVICE_STATUS_RSP")) json = ((STRUCT_DEVICE_STATUS_RSP)obj).toJSON();
				else if(name.endsWith("STRUCT_INTERFACE_DATA_NOTIFY")) json = ((STRUCT_INTERFACE_DATA_NOTIFY)obj).toJSON();
				else if(name.endsWith("STRUCT_UPGRADE_REQ")) json = ((STRUCT_UPGRADE_REQ)obj).toJSON();
				else if(name.endsWith("STRUCT_UPGRADE_RSP")) json = ((STRUCT_UPGRADE_RSP)obj).toJSON();
				else if(name.endsWith("STRUCT_LOG_REQ")) json = ((STRUCT_LOG_REQ)obj).toJSON();
				else if(name.endsWith("STRUCT_LOG_RSP")) json = ((STRUCT_LOG_RSP)obj).toJSON();
				else if(name.endsWith("STRUCT_FA")) json = ((STRUCT_FA)obj).toJSON();
				else if(name.endsWith("STRUCT_MAINTENANCE_DATA_SET")) json = ((STRUCT_MAINTENANCE_DATA_SET)obj).toJSON();
				else if(name.endsWith("STRUCT_PA_START")) json = ((STRUCT_PA_START)obj).toJSON();
				else if(name.endsWith("STRUCT_PA_END")) json = ((STRUCT_PA_END)obj).toJSON();
				else if(name.endsWith("STRUCT_FUNCTION_PA_REQ")) json = ((STRUCT_FUNCTION_PA_REQ)obj).toJSON();
				else if(name.endsWith("STRUCT_FUNCTION_PA_RSP")) json = ((STRUCT_FUNCTION_PA_RSP)obj).toJSON();
				else if(name.endsWith("STRUCT_START_STREAM_REQ")) json = ((STRUCT_START_STREAM_REQ)obj).toJSON();
				else if(name.endsWith("STRUCT_START_STREAM_RSP")) json = ((STRUCT_START_STREAM_RSP)obj).toJSON();
				else if(name.endsWith("STRUCT_END_STREAM_REQ")) json = ((STRUCT_END_STREAM_REQ)obj).toJSON();
				else if(name.endsWith("STRUCT_END_STREAM_RSP")) json = ((STRUCT_END_STREAM_RSP)obj).toJSON();
				else if(name.endsWith("STRUCT_DEVICE_VOL_SET")) json = ((STRUCT_DEVICE_VOL_SET)obj).toJSON();
				else if(name.endsWith("STRUCT_PAMP_AUTO_VOL_SET_ENABLE")) json = ((STRUCT_PAMP_AUTO_VOL_SET_ENABLE)obj).toJSON();
				else if(name.endsWith("STRUCT_NOISE_LEVEL_SYNC")) json = ((STRUCT_NOISE_LEVEL_SYNC)obj).toJSON();
				else if(name.endsWith("STRUCT_NOISE_LEVEL_ACK")) json = ((STRUCT_NOISE_LEVEL_ACK)obj).toJSON();
				else if(name.endsWith("STRUCT_FUNCTION_PA_NUM_SET")) json = ((STRUCT_FUNCTION_PA_NUM_SET)obj).toJSON();
				else if(name.endsWith("STRUCT_PA_STATUS")) json = ((STRUCT_PA_STATUS)obj).toJSON();
				else if(name.endsWith("STRUCT_EMERGENCY_EVACUATION")) json = ((STRUCT_EMERGENCY_EVACUATION)obj).toJSON();
				else if(name.endsWith("STRUCT_STREAM_PLAY")) json = ((STRUCT_STREAM_PLAY)obj).toJSON();
				else if(name.endsWith("STRUCT_OSD")) json = ((STRUCT_OSD)obj).toJSON();
				else if(name.endsWith("STRUCT_IMAGE_FILE")) json = ((STRUCT_IMAGE_FILE)obj).toJSON();
			}

			return json;
		}
		/**
		 * Copies every byte from pos to the buffer's end into a freshly allocated uc512Data and
		 * returns that end offset, or -1 or -2 as streamcpy_little does. A header that used the
		 * whole buffer allocates an empty copy and returns -2, and every struct field decoded from
		 * it stays empty. A negative pos allocates length - pos zeroed bytes, copies none and
		 * returns -1, so a decoder then parses those zeros.
		 */
		public int put(byte[] buffer, int pos) {
			if(uc512Data != null) uc512Data = null;
			uc512Data = ByteBuffer.allocate(buffer.length-pos);			
			return streamcpy_little(uc512Data, buffer, pos);
		}
	}	

	/**
	 * Command codes matched against COMMAND_CODE.toInt in STRUCT_MSG.put; each constant holds
	 * category in its top byte, then type, then the two id bytes.
	 */
	public class DEF {
		public static final int DeviceStatusReq = 0x01010100;
		public static final int DeviceStatusRsp = 0x01020100;
		public static final int UpgradeReq = 0x01010300;
		public static final int UpgradeRsp = 0x01020300;
		public static final int LogReq = 0x01010400;
		public static final int LogRsp = 0x01020400;
		public static final int StreamPlay = 0x05030500;
		public static final int OSD = 0x05040600;
		public static final int ImageFile = 0x05040700;
		public static final int MaintenanceDataSet = 0x01040F00;
		
		public static final int InterfaceDataNotify = 0x01040200;
		
		public static final int FunctionPAReq = 0x03010100;
		public static final int EmergencyEvacuation = 0x03010500;
	}
	/**
	 * Group, test control code and a data length, each 4 bytes little-endian, followed by a value
	 * whose buffer size and JSON width both depend on the first byte of the length.
	 */
	public static class STRUCT_MAINTENANCE_DATA_SET{
		private JSON json = null;
		public ByteBuffer uiGroup = ByteBuffer.allocate(4);
		public ByteBuffer uiTestCtrlCode = ByteBuffer.allocate(4);
		public ByteBuffer uiDataLen = ByteBuffer.allocate(4);
		/**
		 * Allocated by put; null until then, which toJSON renders as Value 0.
		 */
		public ByteBuffer ulValue = null;
		/**
		 * Width selector for toJSON; 8 until the first put, so the default ulong branch applies.
		 */
		private int valueLen = 8;
		public STRUCT_MAINTENANCE_DATA_SET(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "Group", uiGroup, "uint");
			jsonput(json, "TestCtrlCode", uiTestCtrlCode, "uint");
			jsonput(json, "DataLen", uiDataLen, "uint");
			// Lengths 1, 2 and 4 select that width; anything else, 3 or 8 included, reads the
			// first 8 bytes as ulong, which gives 0 when fewer than 8 bytes were copied.
			switch(valueLen) {
			case 1: 
				jsonput(json, "Value", ulValue, "ubyte"); 
				break;
			case 2:
				jsonput(json, "Value", ulValue, "ushort");
				break;
			case 4:
				jsonput(json, "Value", ulValue, "uint");
				break;
			default:
				jsonput(json, "Value", ulValue, "ulong");
				break;
			}
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(uiGroup,buffer,pos);
			pos = streamcpy_little(uiTestCtrlCode,buffer,pos);
			pos = streamcpy_little(uiDataLen,buffer,pos);
			// get() reads only the first stored byte, which in little-endian is the low byte of
			// DataLen, as a signed value: bytes 04 00 00 00 give 4, and a low byte of 0x80 or
			// above is negative. It also moves the position to 1, which jsonput later resets.
			valueLen = uiDataLen.get();
			// Lengths 1 through 8 share an 8-byte buffer, so the value consumes 8 bytes of the
			// stream when that many remain; DataLen 2 still moves pos by 8. Other lengths size the
			// buffer to the length itself, where 0 gives an empty value and a negative length
			// makes allocate throw IllegalArgumentException.
			if(0 < valueLen && 8 >= valueLen) ulValue = ByteBuffer.allocate(8);
			else ulValue = ByteBuffer.allocate(valueLen);
			pos = streamcpy_little(ulValue,buffer,pos);
			return pos;
		}
	}
	/**
	 * Eight little-endian bytes: two 2-byte numbers and a 4-byte address, all rendered as signed
	 * numbers, the address as an int rather than dotted text.
	 */
	public static class STRUCT_FA{
		private JSON json = null;
		public ByteBuffer usFNo = ByteBuffer.allocate(2);
		public ByteBuffer usSeqNo = ByteBuffer.allocate(2);
		public ByteBuffer ulIp = ByteBuffer.allocate(4);
		public STRUCT_FA(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "FNo", usFNo, "short");
			jsonput(json, "SeqNo", usSeqNo, "short");
			jsonput(json, "Ip", ulIp, "int");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(usFNo,buffer,pos);
			pos = streamcpy_little(usSeqNo,buffer,pos);
			pos = streamcpy_little(ulIp,buffer,pos);
			return pos;
		}
	}
	/**
	 * typedef struct interface_data_notify 
	 * { // 12
 				unsigned int Srclp ; // 4
				uint8_t Type ; // 1
				uint8_t Rsv[3];// 3        
				int32_t Size ; // 4 
	 * */
	public static class STRUCT_INTERFACE_DATA_NOTIFY {
		/**
		 * A 12-byte little-endian header whose Type byte decides how the bytes after it are read:
		 * 0x01 as TIMS_SDR, 0x02 as TR_SDR, anything else not at all. Both record objects exist
		 * from construction and are reused, so the one not chosen keeps whatever an earlier
		 * message left in it.
		 */
		private JSON json = null;
		public ByteBuffer uiSrcIp = ByteBuffer.allocate(4);
		public ByteBuffer ucType = ByteBuffer.allocate(1);
		public ByteBuffer ucRsv = ByteBuffer.allocate(3);
		public ByteBuffer iSize = ByteBuffer.allocate(4);
		public TIMS_SDR tims_sdr = new TIMS_SDR();
		public TR_SDR tr_sdr = new TR_SDR();
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "SrcIp", uiSrcIp, "ip");
			jsonput(json, "Type", ucType, "byte");
			jsonput(json, "Rsv", ucRsv, "hex");
			jsonput(json, "Size", iSize, "int");
			// jsonput leaves the position after the byte it read, so it is reset before Type is
			// read again.
			ucType.position(0);
			byte type = ucType.get();
			// The nested record appears under key "srd" only for types 1 and 2.
			if(0x01 == type) json.put("srd", tims_sdr.toJSON().toJSONObject());
			else if(0x02 == type) json.put("srd", tr_sdr.toJSON().toJSONObject());
			return json;
		}
		/**
		 * Reads the header and then lets the chosen record parse from the offset right after it;
		 * the returned offset is the one after the header, so the record's bytes are not counted
		 * in it.
		 */
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(uiSrcIp,buffer,pos);
			pos = streamcpy_little(ucType,buffer,pos);
			pos = streamcpy_little(ucRsv,buffer,pos);
			pos = streamcpy_little(iSize,buffer,pos);
			ucType.position(0);
			byte type = ucType.get();
			if(0x01 == type) tims_sdr.put(buffer, pos);
			else if(0x02 == type) tr_sdr.put(buffer, pos);
			return pos;
		}
		/** TR_SDR.OCC_*/
		public class TR_SDR {
			private JSON json = null;
			public ByteBuffer cTemp = ByteBuffer.allocate(15);
			public ByteBuffer cOCCCommandSeq = ByteBuffer.allocate(1);
			public ByteBuffer cOCCType = ByteBuffer.allocate(1);
			public ByteBuffer cOCCID = ByteBuffer.allocate(2);
			public ByteBuffer cOCCTextSize = ByteBuffer.allocate(1);
			public ByteBuffer cOCCText = ByteBuffer.allocate(255);
			public JSON toJSON() {
				if(json == null) json = new JSON();
				jsonput(json, "OCC_CommandSeq", cOCCCommandSeq, "ubyte");
				jsonput(json, "OCC_Type", cOCCType, "ubyte");
				jsonput(json, "OCC_ID", cOCCID, "ushort");
				jsonput(json, "OCC_TextSize", cOCCTextSize, "ubyte");
				jsonput(json, "OCC_Text", cOCCText, "unicode");
				return json;
			}
			public int put(byte[] buffer, int pos) {
				pos = streamcpy_little(cTemp,buffer,pos);
				pos = streamcpy_little(cOCCCommandSeq,buffer,pos);
				pos = streamcpy_little(cOCCType,buffer,pos);
				// Read big-endian, so ID bytes 01 02 render as 258.
				pos = streamcpy_big(cOCCID,buffer,pos);
				pos = streamcpy_little(cOCCTextSize,buffer,pos);
				// Big-endian order makes getChar in the unicode branch take each byte pair high
				// byte first.
				pos = streamcpy_big(cOCCText,buffer,pos);
				return pos;
			}
		}
		/** TIMS_SDR.Valid/State/TrainStatus/Door/State*/
		public class TIMS_SDR {
			private JSON json = null;
			public ByteBuffer cTemp = ByteBuffer.allocate(15);
			public ByteBuffer cByte15 = ByteBuffer.allocate(1);
			public ByteBuffer cByte16 = ByteBuffer.allocate(1);
			public ByteBuffer cByte17 = ByteBuffer.allocate(1);	
			public ByteBuffer cCouplingUnitCode = ByteBuffer.allocate(1);
			public ByteBuffer cTemp2 = ByteBuffer.allocate(3);
			public ByteBuffer cSleepMode = ByteBuffer.allocate(1);
			public ByteBuffer cDoor = ByteBuffer.allocate(1);
			public ByteBuffer sTrainID = ByteBuffer.allocate(2);
			public ByteBuffer ubTrainSpeed = ByteBuffer.allocate(1);
			public ByteBuffer cSpare = ByteBuffer.allocate(1);
			public ByteBuffer cSkipStation = ByteBuffer.allocate(1);
			public ByteBuffer cDepartureStationCode = ByteBuffer.allocate(1);
			public ByteBuffer cCurrentStationCode = ByteBuffer.allocate(1);
			public ByteBuffer cNextStationCode = ByteBuffer.allocate(1);
			public ByteBuffer cDestinationStationCode = ByteBuffer.allocate(1);
			public ByteBuffer cAccumulatedRunningDistance = ByteBuffer.allocate(2);
			public ByteBuffer cDwellTimeDuration = ByteBuffer.allocate(2);
			public ByteBuffer cPSEMessageID = ByteBuffer.allocate(1);
			public ByteBuffer cByte38 = ByteBuffer.allocate(1);
			public ByteBuffer cByte39 = ByteBuffer.allocate(1);
	public ByteBuffer cTemp3 = ByteBuffer.allocate(7);
	public ByteBuffer cDoorFaultyValidDM1 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyValidT1 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyValidM1 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyValidM2 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyValidT2 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyValidDM2 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyDM1 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyT1 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyM1 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyM2 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyT2 = ByteBuffer.allocate(1);
	public ByteBuffer cDoorFaultyDM2 = ByteBuffer.allocate(1);
			/**
			 * Bit fields use jsonput's startbit/count form, where bit 0 is the most significant:
			 * with cByte15 = 0x80 only Valid.RunningDistance is 1.
			 */
			public JSON toJSON() {
				if(json == null) json = new JSON();
				jsonput(json, "Valid.RunningDistance", cByte15, 0, 1);
				jsonput(json, "Valid.StationInfo", cByte15, 1, 1);
				jsonput(json, "Valid.HeadCar", cByte15, 2, 1);
				jsonput(json, "Valid.OpeMode", cByte15, 3, 1);
				jsonput(json, "Valid.TrainSpeed", cByte15, 4, 1);
				jsonput(json, "Valid.AllDoorClose", cByte15, 5, 1);
				jsonput(json, "Valid.TrainID", cByte15, 6, 1);
				jsonput(json, "Valid.CouplingCode", cByte15, 7, 1);
				
				jsonput(json, "OperationMode.Manual", cByte17, 0, 1);
				jsonput(json, "OperationMode.Auto", cByte17, 1, 1);
				jsonput(json, "AllDoorClosed", cByte17, 2, 1);
				jsonput(json, "SleepModeValid", cByte17, 3, 1);
				jsonput(json, "TailCar.Car1", cByte17, 4, 1);
				jsonput(json, "TailCar.OppositeCar", cByte17, 5, 1);
				jsonput(json, "HeadCar.Car1", cByte17, 6, 1);
				jsonput(json, "HeadCar.OppositeCar", cByte17, 7, 1);
				
				jsonput(json, "CouplingUnitCode", cCouplingUnitCode, "ubyte");
				jsonput(json, "SleepMode", cSleepMode, "ubyte");
				jsonput(json, "Door.Left", cDoor, 0, 1);
				jsonput(json, "Door.Right", cDoor, 1, 1);
				// Door.Side is two bits wide, bits 2 and 3, so a door byte of 0x30 gives 3;
				// DoorValue below keeps the raw byte as hex.
				jsonput(json, "Door.Side", cDoor, 2, 2);
				jsonput(json, "DoorValue", cDoor, "hex");
				jsonput(json, "TrainID", sTrainID, "ushort");
				jsonput(json, "TrainSpeed", ubTrainSpeed, "ubyte");
				jsonput(json, "Spare", cSpare, "ubyte");
				jsonput(json, "SkipStation", cSkipStation, "ubyte");
				jsonput(json, "DepartureStationCode", cDepartureStationCode, "ubyte");
				jsonput(json, "CurrentStationCode", cCurrentStationCode, "ubyte");
				jsonput(json, "NextStationCode", cNextStationCode, "ubyte");
				jsonput(json, "DestinationStationCode", cDestinationStationCode, "ubyte");
				jsonput(json, "AccumulatedRunningDistance", cAccumulatedRunningDistance, "ushort");
				jsonput(json, "DwellTimeDuration", cDwellTimeDuration, "ushort");
				jsonput(json, "PSEMessageID", cPSEMessageID, "ubyte");
				// The two parameters are the high and low nibbles: 0x3A gives 3 and 10.
				jsonput(json, "PSEMessageParameter1", cByte38, 0, 4);
				jsonput(json, "PSEMessageParameter2", cByte38, 4, 4);
				jsonput(json, "Spare1", cByte39, 0, 2);
				jsonput(json, "DM1CabDoorOpen1", cByte39, 2, 1);
				jsonput(json, "DM1CabDoorOpen2", cByte39, 3, 1);
				jsonput(json, "Spare2", cByte39, 4, 1);
				jsonput(json, "AutoDoorOpen", cByte39, 5, 1);
				// Bits 6 and 7 form one two-bit value from 0 to 3.
				jsonput(json, "DoreOpenDirection", cByte39, 6, 2);
				jsonput(json, "Byte39", cByte39, "hex");
				
				// Each fault byte maps its eight bits, high bit first, to R1 through R4 and then
				// L1 through L4.
				jsonput(json, "DoorFaultyValid.DM1.R1", cDoorFaultyValidDM1, 0, 1);
				jsonput(json, "DoorFaultyValid.DM1.R2", cDoorFaultyValidDM1, 1, 1);
				jsonput(json, "DoorFaultyValid.DM1.R3", cDoorFaultyValidDM1, 2, 1);
				jsonput(json, "DoorFaultyValid.DM1.R4", cDoorFaultyValidDM1, 3, 1);
				jsonput(json, "DoorFaultyValid.DM1.L1", cDoorFaultyValidDM1, 4, 1);
				jsonput(json, "DoorFaultyValid.DM1.L2", cDoorFaultyValidDM1, 5, 1);
				jsonput(json, "DoorFaultyValid.DM1.L3", cDoorFaultyValidDM1, 6, 1);
				jsonput(json, "DoorFaultyValid.DM1.L4", cDoorFaultyValidDM1, 7, 1);
				
				jsonput(json, "DoorFaultyValid.T1.R1", cDoorFaultyValidT1, 0, 1);
				jsonput(json, "DoorFaultyValid.T1.R2", cDoorFaultyValidT1, 1, 1);
				jsonput(json, "DoorFaultyValid.T1.R3", cDoorFaultyValidT1, 2, 1);
				jsonput(json, "DoorFaultyValid.T1.R4", cDoorFaultyValidT1, 3, 1);
				jsonput(json, "DoorFaultyValid.T1.L1", cDoorFaultyValidT1, 4, 1);
				jsonput(json, "DoorFaultyValid.T1.L2", cDoorFaultyValidT1, 5, 1);
				jsonput(json, "DoorFaultyValid.T1.L3", cDoorFaultyValidT1, 6, 1);
				jsonput(json, "DoorFaultyValid.T1.L4", cDoorFaultyValidT1, 7, 1);
				
				jsonput(json, "DoorFaultyValid.M1.R1", cDoorFaultyValidM1, 0, 1);
				jsonput(json, "DoorFaultyValid.M1.R2", cDoorFaultyValidM1, 1, 1);
				jsonput(json, "DoorFaultyValid.M1.R3", cDoorFaultyValidM1, 2, 1);
				jsonput(json, "DoorFaultyValid.M1.R4", cDoorFaultyValidM1, 3, 1);
				jsonput(json, "DoorFaultyValid.M1.L1", cDoorFaultyValidM1, 4, 1);
				jsonput(json, "DoorFaultyValid.M1.L2", cDoorFaultyValidM1, 5, 1);
				jsonput(json, "DoorFaultyValid.M1.L3", cDoorFaultyValidM1, 6, 1);
				jsonput(json, "DoorFaultyValid.M1.L4", cDoorFaultyValidM1, 7, 1);
				
				jsonput(json, "DoorFaultyValid.M2.R1", cDoorFaultyValidM2, 0, 1);
				jsonput(json, "DoorFaultyValid.M2.R2", cDoorFaultyValidM2, 1, 1);
				jsonput(json, "DoorFaultyValid.M2.R3", cDoorFaultyValidM2, 2, 1);
				jsonput(json, "DoorFaultyValid.M2.R4", cDoorFaultyValidM2, 3, 1);
				jsonput(json, "DoorFaultyValid.M2.L1", cDoorFaultyValidM2, 4, 1);
				jsonput(json, "DoorFaultyValid.M2.L2", cDoorFaultyValidM2, 5, 1);
				jsonput(json, "DoorFaultyValid.M2.L3", cDoorFaultyValidM2, 6, 1);
				jsonput(json, "DoorFaultyValid.M2.L4", cDoorFaultyValidM2, 7, 1);
				
				jsonput(json, "DoorFaultyValid.T2.R1", cDoorFaultyValidT2, 0, 1);
				jsonput(json, "DoorFaultyValid.T2.R2", cDoorFaultyValidT2, 1, 1);
				jsonput(json, "DoorFaultyValid.T2.R3", cDoorFaultyValidT2, 2, 1);
				jsonput(json, "DoorFaultyValid.T2.R4", cDoorFaultyValidT2, 3, 1);
				jsonput(json, "DoorFaultyValid.T2.L1", cDoorFaultyValidT2, 4, 1);
				jsonput(json, "DoorFaultyValid.T2.L2", cDoorFaultyValidT2, 5, 1);
				jsonput(json, "DoorFaultyValid.T2.L3", cDoorFaultyValidT2, 6, 1);
				jsonput(json, "DoorFaultyValid.T2.L4", cDoorFaultyValidT2, 7, 1);
				
				jsonput(json, "DoorFaultyValid.DM2.R1", cDoorFaultyValidDM2, 0, 1);
				jsonput(json, "DoorFaultyValid.DM2.R2", cDoorFaultyValidDM2, 1, 1);
				jsonput(json, "DoorFaultyValid.DM2.R3", cDoorFaultyValidDM2, 2, 1);
				jsonput(json, "DoorFaultyValid.DM2.R4", cDoorFaultyValidDM2, 3, 1);
				jsonput(json, "DoorFaultyValid.DM2.L1", cDoorFaultyValidDM2, 4, 1);
				jsonput(json, "DoorFaultyValid.DM2.L2", cDoorFaultyValidDM2, 5, 1);
				jsonput(json, "DoorFaultyValid.DM2.L3", cDoorFaultyValidDM2, 6, 1);
				jsonput(json, "DoorFaultyValid.DM2.L4", cDoorFaultyValidDM2, 7, 1);
				
				jsonput(json, "DoorFaulty.DM1.R1", cDoorFaultyDM1, 0, 1);
				jsonput(json, "DoorFaulty.DM1.R2", cDoorFaultyDM1, 1, 1);
				jsonput(json, "DoorFaulty.DM1.R3", cDoorFaultyDM1, 2, 1);
				jsonput(json, "DoorFaulty.DM1.R4", cDoorFaultyDM1, 3, 1);
				jsonput(json, "DoorFaulty.DM1.L1", cDoorFaultyDM1, 4, 1);
				jsonput(json, "DoorFaulty.DM1.L2", cDoorFaultyDM1, 5, 1);
				jsonput(json, "DoorFaulty.DM1.L3", cDoorFaultyDM1, 6, 1);
				jsonput(json, "DoorFaulty.DM1.L4", cDoorFaultyDM1, 7, 1);
				
				jsonput(json, "DoorFaulty.T1.R1", cDoorFaultyT1, 0, 1);
				jsonput(json, "DoorFaulty.T1.R2", cDoorFaultyT1, 1, 1);
				jsonput(json, "DoorFaulty.T1.R3", cDoorFaultyT1, 2, 1);
				jsonput(json, "DoorFaulty.T1.R4", cDoorFaultyT1, 3, 1);
				jsonput(json, "DoorFaulty.T1.L1", cDoorFaultyT1, 4, 1);
				jsonput(json, "DoorFaulty.T1.L2", cDoorFaultyT1, 5, 1);
				jsonput(json, "DoorFaulty.T1.L3", cDoorFaultyT1, 6, 1);
				jsonput(json, "DoorFaulty.T1.L4", cDoorFaultyT1, 7, 1);
				
				jsonput(json, "DoorFaulty.M1.R1", cDoorFaultyM1, 0, 1);
				jsonput(json, "DoorFaulty.M1.R2", cDoorFaultyM1, 1, 1);
				jsonput(json, "DoorFaulty.M1.R3", cDoorFaultyM1, 2, 1);
				jsonput(json, "DoorFaulty.M1.R4", cDoorFaultyM1, 3, 1);
				jsonput(json, "DoorFaulty.M1.L1", cDoorFaultyM1, 4, 1);
				jsonput(json, "DoorFaulty.M1.L2", cDoorFaultyM1, 5, 1);
				jsonput(json, "DoorFaulty.M1.L3", cDoorFaultyM1, 6, 1);
				jsonput(json, "DoorFaulty.M1.L4", cDoorFaultyM1, 7, 1);
				
				jsonput(json, "DoorFaulty.M2.R1", cDoorFaultyM2, 0, 1);
				jsonput(json, "DoorFaulty.M2.R2", cDoorFaultyM2, 1, 1);
				jsonput(json, "DoorFaulty.M2.R3", cDoorFaultyM2, 2, 1);
				jsonput(json, "DoorFaulty.M2.R4", cDoorFaultyM2, 3, 1);
				jsonput(json, "DoorFaulty.M2.L1", cDoorFaultyM2, 4, 1);
				jsonput(json, "DoorFaulty.M2.L2", cDoorFaultyM2, 5, 1);
				jsonput(json, "DoorFaulty.M2.L3", cDoorFaultyM2, 6, 1);
				jsonput(json, "DoorFaulty.M2.L4", cDoorFaultyM2, 7, 1);
				
				jsonput(json, "DoorFaulty.T2.R1", cDoorFaultyT2, 0, 1);
				jsonput(json, "DoorFaulty.T2.R2", cDoorFaultyT2, 1, 1);
				jsonput(json, "DoorFaulty.T2.R3", cDoorFaultyT2, 2, 1);
				jsonput(json, "DoorFaulty.T2.R4", cDoorFaultyT2, 3, 1);
				jsonput(json, "DoorFaulty.T2.L1", cDoorFaultyT2, 4, 1);
				jsonput(json, "DoorFaulty.T2.L2", cDoorFaultyT2, 5, 1);
				jsonput(json, "DoorFaulty.T2.L3", cDoorFaultyT2, 6, 1);
				jsonput(json, "DoorFaulty.T2.L4", cDoorFaultyT2, 7, 1);
				
				jsonput(json, "DoorFaulty.DM2.R1", cDoorFaultyDM2, 0, 1);
				jsonput(json, "DoorFaulty.DM2.R2", cDoorFaultyDM2, 1, 1);
				jsonput(json, "DoorFaulty.DM2.R3", cDoorFaultyDM2, 2, 1);
				jsonput(json, "DoorFaulty.DM2.R4", cDoorFaultyDM2, 3, 1);
				jsonput(json, "DoorFaulty.DM2.L1", cDoorFaultyDM2, 4, 1);
				jsonput(json, "DoorFaulty.DM2.L2", cDoorFaultyDM2, 5, 1);
				jsonput(json, "DoorFaulty.DM2.L3", cDoorFaultyDM2, 6, 1);
				jsonput(json, "DoorFaulty.DM2.L4", cDoorFaultyDM2, 7, 1);
				
				return json;
			}
			/**
			 * Every field is read big-endian in wire order; a record cut short leaves the
			 * remaining fields at limit 0, which both renderers show as 0.
			 */
			public int put(byte[] buffer, int pos) {
				pos = streamcpy_big(cTemp,buffer,pos);
				pos = streamcpy_big(cByte15,buffer,pos);
				pos = streamcpy_big(cByte16,buffer,pos);
				pos = streamcpy_big(cByte17,buffer,pos);
				pos = streamcpy_big(cCouplingUnitCode,buffer,pos);
				pos = streamcpy_big(cTemp2,buffer,pos);
				pos = streamcpy_big(cSleepMode,buffer,pos);
				pos = streamcpy_big(cDoor,buffer,pos);	
				pos = streamcpy_big(sTrainID,buffer,pos);	
				pos = streamcpy_big(ubTrainSpeed,buffer,pos);	
				pos = streamcpy_big(cSpare,buffer,pos);
				pos = streamcpy_big(cSkipStation,buffer,pos);	
				pos = streamcpy_big(cDepartureStationCode,buffer,pos);
				pos = streamcpy_big(cCurrentStationCode,buffer,pos);
				pos = streamcpy_big(cNextStationCode,buffer,pos);
				pos = streamcpy_big(cDestinationStationCode,buffer,pos);
				pos = streamcpy_big(cAccumulatedRunningDistance,buffer,pos);
				pos = streamcpy_big(cDwellTimeDuration,buffer,pos);
				pos = streamcpy_big(cPSEMessageID,buffer,pos);
				pos = streamcpy_big(cByte38,buffer,pos);
				pos = streamcpy_big(cByte39,buffer,pos);
			
				pos = streamcpy_big(cTemp3,buffer,pos);	
				pos = streamcpy_big(cDoorFaultyValidDM1,buffer,pos);	
				pos = streamcpy_big(cDoorFaultyValidT1,buffer,pos);	
				pos = streamcpy_big(cDoorFaultyValidM1,buffer,pos);	
				pos = streamcpy_big(cDoorFaultyValidM2,buffer,pos);	
				pos = streamcpy_big(cDoorFaultyValidT2,buffer,pos);	
				pos = streamcpy_big(cDoorFaultyValidDM2, buffer, pos);		
				pos = streamcpy_big(cDoorFaultyDM1, buffer, pos);	
				pos = streamcpy_big(cDoorFaultyT1, buffer, pos);	
				pos = streamcpy_big(cDoorFaultyM1, buffer, pos);	
				pos = streamcpy_big(cDoorFaultyM2, buffer, pos);	
				pos = streamcpy_big(cDoorFaultyT2, buffer, pos);	
				pos = streamcpy_big(cDoorFaultyDM2, buffer, pos);
				return pos;
			}
		}
	}
	/**
	 * Four bytes: type and direction bytes, rendered signed so 0xFF shows as -1, and a 2-byte
	 * little-endian reserve rendered unsigned.
	 */
	public static class STRUCT_PA_START{
		private JSON json = null;
		public ByteBuffer ucPAType = ByteBuffer.allocate(1);
		public ByteBuffer ucDirection = ByteBuffer.allocate(1);
		public ByteBuffer usReserve = ByteBuffer.allocate(2);
		public STRUCT_PA_START(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "PAType", ucPAType, "byte");
			jsonput(json, "Direction", ucDirection, "byte");
			jsonput(json, "Reserve", usReserve, "ushort");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(ucPAType,buffer,pos);
			pos = streamcpy_little(ucDirection,buffer,pos);
			pos = streamcpy_little(usReserve,buffer,pos);
			return pos;
		}
	}
	/**
	 * Same four-byte layout and rendering as STRUCT_PA_START.
	 */
	public static class STRUCT_PA_END{
		private JSON json = null;
		public ByteBuffer ucPAType = ByteBuffer.allocate(1);
		public ByteBuffer ucDirection = ByteBuffer.allocate(1);
		public ByteBuffer usReserve = ByteBuffer.allocate(2);
		public STRUCT_PA_END(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "PAType", ucPAType, "byte");
			jsonput(json, "Direction", ucDirection, "byte");
			jsonput(json, "Reserve", usReserve, "ushort");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(ucPAType,buffer,pos);
			pos = streamcpy_little(ucDirection,buffer,pos);
			pos = streamcpy_little(usReserve,buffer,pos);
			return pos;
		}
	}



	/**
	 * Eight little-endian bytes: request number and sequence number, both unsigned, then an
	 * address rendered as a signed int.
	 */
	public static class STRUCT_FUNCTION_PA_REQ{
		private JSON json = null;
		public ByteBuffer usReqNum = ByteBuffer.allocate(2);
		public ByteBuffer usSeqNum = ByteBuffer.allocate(2);
		public ByteBuffer ulIPAddr = ByteBuffer.allocate(4);
		public STRUCT_FUNCTION_PA_REQ(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "ReqNum", usReqNum, "ushort");
			jsonput(json, "SeqNum", usSeqNum, "ushort");
			jsonput(json, "IPAddr", ulIPAddr, "int");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(usReqNum,buffer,pos);
			pos = streamcpy_little(usSeqNum,buffer,pos);
			pos = streamcpy_little(ulIPAddr,buffer,pos);
			return pos;
		}
	}
	/**
	 * The four-byte reply carrying the same two unsigned numbers as the request, without the
	 * address.
	 */
	public static class STRUCT_FUNCTION_PA_RSP{
		private JSON json = null;
		public ByteBuffer usReqNum = ByteBuffer.allocate(2);
		public ByteBuffer usSeqNum = ByteBuffer.allocate(2);
		public STRUCT_FUNCTION_PA_RSP(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "ReqNum", usReqNum, "ushort");
			jsonput(json, "SeqNum", usSeqNum, "ushort");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(usReqNum,buffer,pos);
			pos = streamcpy_little(usSeqNum,buffer,pos);
			return pos;
		}
	}
	/**
	 * Four bytes: a 2-byte little-endian sequence number, then two single bytes rendered signed.
	 */
	public static class STRUCT_START_STREAM_REQ{
		private JSON json = null;		
		public ByteBuffer usSeqNum = ByteBuffer.allocate(2);
		public ByteBuffer ucPAType = ByteBuffer.allocate(1);
		public ByteBuffer ucDirection = ByteBuffer.allocate(1);
		public STRUCT_START_STREAM_REQ(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "SeqNum", usSeqNum, "ushort");
			jsonput(json, "PAType", ucPAType, "byte");
			jsonput(json, "IPAddr", ucDirection, "byte");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(usSeqNum,buffer,pos);
			pos = streamcpy_little(ucPAType,buffer,pos);
			pos = streamcpy_little(ucDirection,buffer,pos);
			return pos;
		}
	}
	/**
	 * Four bytes: sequence number and a reserved word, both little-endian and unsigned in JSON.
	 */
	public static class STRUCT_START_STREAM_RSP{
		private JSON json = null;		
		public ByteBuffer usSeqNum = ByteBuffer.allocate(2);
		public ByteBuffer usReserved = ByteBuffer.allocate(2);
		public STRUCT_START_STREAM_RSP(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "SeqNum", usSeqNum, "ushort");
			jsonput(json, "Reserved", usReserved, "ushort");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(usSeqNum,buffer,pos);
			pos = streamcpy_little(usReserved,buffer,pos);
			return pos;
		}
	}
	/**
	 * Same four-byte layout and rendering as STRUCT_START_STREAM_REQ.
	 */
	public static class STRUCT_END_STREAM_REQ{
		private JSON json = null;		
		public ByteBuffer usSeqNum = ByteBuffer.allocate(2);
		public ByteBuffer ucPAType = ByteBuffer.allocate(1);
		public ByteBuffer ucDirection = ByteBuffer.allocate(1);
		public STRUCT_END_STREAM_REQ(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "SeqNum", usSeqNum, "ushort");
			jsonput(json, "PAType", ucPAType, "byte");
			jsonput(json, "IPAddr", ucDirection, "byte");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(usSeqNum,buffer,pos);
			pos = streamcpy_little(ucPAType,buffer,pos);
			pos = streamcpy_little(ucDirection,buffer,pos);
			return pos;
		}
	}
	/**
	 * Same four-byte layout and rendering as STRUCT_START_STREAM_RSP.
	 */
	public static class STRUCT_END_STREAM_RSP{
		private JSON json = null;		
		public ByteBuffer usSeqNum = ByteBuffer.allocate(2);
		public ByteBuffer usReserved = ByteBuffer.allocate(2);
		public STRUCT_END_STREAM_RSP(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "SeqNum", usSeqNum, "ushort");
			jsonput(json, "Reserved", usReserved, "ushort");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(usSeqNum,buffer,pos);
			pos = streamcpy_little(usReserved,buffer,pos);
			return pos;
		}
	}
	/**
	 * Twenty bytes: a 4-byte mask, four flag bytes and three 4-byte volumes, all little-endian and
	 * rendered unsigned, so a volume stored FF FF FF FF shows 4294967295.
	 */
	public static class STRUCT_DEVICE_VOL_SET{
		private JSON json = null;		
		public ByteBuffer uiMask = ByteBuffer.allocate(4);
		public ByteBuffer ucInSpeakerFlag = ByteBuffer.allocate(1);
		public ByteBuffer ucOutSpeakerFlag = ByteBuffer.allocate(1);
		public ByteBuffer ucMICFlag = ByteBuffer.allocate(1);
		public ByteBuffer ucRefTableFlag = ByteBuffer.allocate(1);
		public ByteBuffer uiInSpeakerVol = ByteBuffer.allocate(4);
		public ByteBuffer uiOutSpeakerVol = ByteBuffer.allocate(4);
		public ByteBuffer uiMICVol = ByteBuffer.allocate(4);
		public STRUCT_DEVICE_VOL_SET(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "Mask", uiMask, "uint");
			jsonput(json, "InSpeakerFlag", ucInSpeakerFlag, "ubyte");
			jsonput(json, "OutSpeakerFlag", ucOutSpeakerFlag, "ubyte");
			jsonput(json, "MICFlag", ucMICFlag, "ubyte");
			jsonput(json, "RefTableFlag", ucRefTableFlag, "ubyte");
			jsonput(json, "InSpeakerVol", uiInSpeakerVol, "uint");
			jsonput(json, "OutSpeakerVol", uiOutSpeakerVol, "uint");
			jsonput(json, "MICVol", uiMICVol, "uint");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(uiMask,buffer,pos);
			pos = streamcpy_little(ucInSpeakerFlag,buffer,pos);
			pos = streamcpy_little(ucOutSpeakerFlag,buffer,pos);
			pos = streamcpy_little(ucMICFlag,buffer,pos);
			pos = streamcpy_little(ucRefTableFlag,buffer,pos);
			pos = streamcpy_little(uiInSpeakerVol,buffer,pos);
			pos = streamcpy_little(uiOutSpeakerVol,buffer,pos);
			pos = streamcpy_little(uiMICVol,buffer,pos);
			return pos;
		}
	}
	/**
	 * Four bytes: an enable flag, an offset and a 2-byte reserved word.
	 */
	public static class STRUCT_PAMP_AUTO_VOL_SET_ENABLE{
		private JSON json = null;		
		public ByteBuffer ucEnableFlag = ByteBuffer.allocate(1);
		public ByteBuffer ucOffset = ByteBuffer.allocate(1);
		public ByteBuffer usReserve = ByteBuffer.allocate(2);
		public STRUCT_PAMP_AUTO_VOL_SET_ENABLE(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "EnableFlag", ucEnableFlag, "ubyte");
			jsonput(json, "Offset", ucOffset, "ubyte");
			jsonput(json, "Reserve", usReserve, "ushort");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(ucEnableFlag,buffer,pos);
			pos = streamcpy_little(ucOffset,buffer,pos);
			pos = streamcpy_little(usReserve,buffer,pos);
			return pos;
		}
	}
	/**
	 * Eight bytes; the address is rendered as an unsigned int, not dotted text.
	 */
	public static class STRUCT_NOISE_LEVEL_SYNC{
		private JSON json = null;
		public ByteBuffer uiIPAddr = ByteBuffer.allocate(4);
		public ByteBuffer uiReserve = ByteBuffer.allocate(4);
		public STRUCT_NOISE_LEVEL_SYNC(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "IPAddr", uiIPAddr, "uint");
			jsonput(json, "Reserve", uiReserve, "uint");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(uiIPAddr,buffer,pos);
			pos = streamcpy_little(uiReserve,buffer,pos);
			return pos;
		}
	}
	/**
	 * Eight bytes: an address and a noise level, both rendered as unsigned ints.
	 */
	public static class STRUCT_NOISE_LEVEL_ACK{
		private JSON json = null;
		public ByteBuffer uiIPAddr = ByteBuffer.allocate(4);
		public ByteBuffer uiNoiseLevel = ByteBuffer.allocate(4);
		public STRUCT_NOISE_LEVEL_ACK(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "IPAddr", uiIPAddr, "uint");
			jsonput(json, "NoiseLevel", uiNoiseLevel, "uint");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(uiIPAddr,buffer,pos);
			pos = streamcpy_little(uiNoiseLevel,buffer,pos);
			return pos;
		}
	}
	/**
	 * A single 4-byte unsigned number.
	 */
	public static class STRUCT_FUNCTION_PA_NUM_SET{
		private JSON json = null;
		public ByteBuffer uiFuncNum = ByteBuffer.allocate(4);
		public STRUCT_FUNCTION_PA_NUM_SET(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "FuncNum", uiFuncNum, "uint");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(uiFuncNum,buffer,pos);
			return pos;
		}
	}
	/**
	 * Same four-byte layout and rendering as STRUCT_PA_START.
	 */
	public static class STRUCT_PA_STATUS{
		private JSON json = null;
		public ByteBuffer ucPAType = ByteBuffer.allocate(1);
		public ByteBuffer ucDirection = ByteBuffer.allocate(1);
		public ByteBuffer usReserve = ByteBuffer.allocate(2);
		public STRUCT_PA_STATUS(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "PAType", ucPAType, "byte");
			jsonput(json, "Direction", ucDirection, "byte");
			jsonput(json, "Reserve", usReserve, "ushort");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(ucPAType,buffer,pos);
			pos = streamcpy_little(ucDirection,buffer,pos);
			pos = streamcpy_little(usReserve,buffer,pos);
			return pos;
		}
	}
	/**
	 * Eight bytes: a 2-byte function number, control and direction bytes rendered signed, and 4
	 * reserved bytes.
	 */
	public static class STRUCT_EMERGENCY_EVACUATION{
		private JSON json = null;
		public ByteBuffer usFuncNo = ByteBuffer.allocate(2);
		public ByteBuffer ucEmergencyControl = ByteBuffer.allocate(1);
		public ByteBuffer ucEmergencyDirection = ByteBuffer.allocate(1);
		public ByteBuffer uiReserved = ByteBuffer.allocate(4);
		public STRUCT_EMERGENCY_EVACUATION(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "FuncNo", usFuncNo, "ushort");
			jsonput(json, "EmergencyControl", ucEmergencyControl, "byte");
			jsonput(json, "EmergencyDirection", ucEmergencyDirection, "byte");
			jsonput(json, "Reserved", uiReserved, "uint");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(usFuncNo,buffer,pos);
			pos = streamcpy_little(ucEmergencyControl,buffer,pos);
			pos = streamcpy_little(ucEmergencyDirection,buffer,pos);
			pos = streamcpy_little(uiReserved,buffer,pos);
			return pos;
		}
	}
	/**
	 * Six bytes: control and type bytes, rendered signed, then 4 reserved bytes.
	 */
	public static class STRUCT_STREAM_PLAY{
		private JSON json = null;
		public ByteBuffer cControl = ByteBuffer.allocate(1);
		public ByteBuffer cType = ByteBuffer.allocate(1);
		public ByteBuffer ulReserved = ByteBuffer.allocate(4);
		public STRUCT_STREAM_PLAY(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "Control", cControl, "byte");
			jsonput(json, "Type", cType, "byte");
			jsonput(json, "Reserved", ulReserved, "uint");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(cControl,buffer,pos);
			pos = streamcpy_little(cType,buffer,pos);
			pos = streamcpy_little(ulReserved,buffer,pos);
			return pos;
		}
	}
	/**
	 * A 14-byte fixed part followed by text whose length comes from the little-endian Size field,
	 * bounded by the bytes actually left in the buffer.
	 */
	public static class STRUCT_OSD{
		private JSON json = null;
		public ByteBuffer cControl = ByteBuffer.allocate(1);
		public ByteBuffer cType1 = ByteBuffer.allocate(1);
		public ByteBuffer cType2 = ByteBuffer.allocate(1);
		public ByteBuffer cType3 = ByteBuffer.allocate(1);
		public ByteBuffer cType4 = ByteBuffer.allocate(1);
		public ByteBuffer cType5 = ByteBuffer.allocate(1);
		public ByteBuffer ulReserved = ByteBuffer.allocate(4);
		public ByteBuffer ulSize = ByteBuffer.allocate(4);
		/**
		 * Rebuilt on each put; null when no text follows, which renders as an empty String.
		 */
		public ByteBuffer cString = null;
		public STRUCT_OSD(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "Control", cControl, "byte");
			jsonput(json, "Type1", cType1, "byte");
			jsonput(json, "Type2", cType2, "byte");
			jsonput(json, "Type3", cType3, "byte");
			jsonput(json, "Type4", cType4, "byte");
			jsonput(json, "Type5", cType5, "byte");
			jsonput(json, "Reserved", ulReserved, "uint");
			jsonput(json, "Size", ulSize, "uint");
			jsonput(json, "String", cString, "string");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(cControl,buffer,pos);
			pos = streamcpy_little(cType1,buffer,pos);
			pos = streamcpy_little(cType2,buffer,pos);
			pos = streamcpy_little(cType3,buffer,pos);
			pos = streamcpy_little(cType4,buffer,pos);
			pos = streamcpy_little(cType5,buffer,pos);
			pos = streamcpy_little(ulReserved,buffer,pos);
			pos = streamcpy_little(ulSize,buffer,pos);
			// Cleared first so text from an earlier message never survives a put that finds none.
			cString = null;
			// pos > 0 skips the text after an earlier field returned -1 or -2, and the limit check
			// ensures Size was actually read.
			if(pos > 0 && ulSize.limit() > 0) {
				// getInt reads from position 0, where streamcpy_little left it. Example: a 20-byte
				// body with Size 100 takes min(100, 20 - 14) = 6 bytes; a zero or negative Size
				// reads none.
				int size = Math.min(ulSize.getInt(), buffer.length - pos);
				if(size > 0) {
					cString = ByteBuffer.allocate(size);
					pos = streamcpy_little(cString,buffer,pos);
				}
			}
			return pos;
		}
	}
	/**
	 * Eleven bytes: three single bytes, a 4-byte value rendered unsigned and 4 reserved bytes.
	 */
	public static class STRUCT_IMAGE_FILE{
		private JSON json = null;
		public ByteBuffer cControl = ByteBuffer.allocate(1);
		public ByteBuffer cType1 = ByteBuffer.allocate(1);
		public ByteBuffer cType2 = ByteBuffer.allocate(1);
		public ByteBuffer cType3 = ByteBuffer.allocate(4);		
		public ByteBuffer ulReserved = ByteBuffer.allocate(4);
		public STRUCT_IMAGE_FILE(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "Control", cControl, "byte");
			jsonput(json, "Type1", cType1, "byte");
			jsonput(json, "Type2", cType2, "byte");
			jsonput(json, "Type3", cType3, "uint");
			jsonput(json, "Reserved", ulReserved, "uint");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(cControl,buffer,pos);
			pos = streamcpy_little(cType1,buffer,pos);
			pos = streamcpy_little(cType2,buffer,pos);
			pos = streamcpy_little(cType3,buffer,pos);
			pos = streamcpy_little(ulReserved,buffer,pos);
			return pos;
		}
	}
	/**
	 * A 28-byte fixed part followed by DataSize bytes of data; put parses it, the setters fill it
	 * field by field in little-endian order, and toBytes writes it back out.
	 */
	public static class STRUCT_LOG_RSP{
		private JSON json = null;
		public ByteBuffer ulSrcIP = ByteBuffer.allocate(4);
		public ByteBuffer ulDeviceFlga = ByteBuffer.allocate(4);/**< 하위 기기 타입 */
		public ByteBuffer ulLogReqFlag = ByteBuffer.allocate(4);/**< 로그 타입 */
		public ByteBuffer usTotalPacketNumber = ByteBuffer.allocate(2);/**< 총 패킷 수 */
		public ByteBuffer usCurrentPacket = ByteBuffer.allocate(2);/**< 현재 패킷 번호 */
		public ByteBuffer iStartTime = ByteBuffer.allocate(4);
		public ByteBuffer iEndTime = ByteBuffer.allocate(4);
		public ByteBuffer ulDataSize = ByteBuffer.allocate(4);/**< 바디 데이터 사이즈 */
		/**
		 * Null until put finds data or data() sets it; toBytes then leaves it out.
		 */
		public ByteBuffer cData = null;
		public STRUCT_LOG_RSP(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "TargetIP", ulSrcIP, "ip");
			jsonput(json, "DeviceFlga", ulDeviceFlga, "uint");
			jsonput(json, "LogReqFlag", ulLogReqFlag, "uint");
			jsonput(json, "TotalPacketNumber", usTotalPacketNumber, "ushort");
			jsonput(json, "CurrentPacket", usCurrentPacket, "ushort");
			jsonput(json, "StartTime", iStartTime, "int");
			jsonput(json, "EndTime", iEndTime, "int");
			jsonput(json, "DataSize", ulDataSize, "uint");
			// Data renders as text up to its first zero byte; a null cData gives "".
			jsonput(json, "Data", cData, "string");
			return json;
		}
		/**
		 * Lays out the 28 fixed bytes plus cData in field order, each field in a slot of its
		 * declared width, zero-padded when its limit is shorter. After data("abc") the array is 31
		 * bytes and DataSize reads 03 00 00 00.
		 */
		public byte[] toBytes() {
			int pos = 0;
			byte[] buff;
			if(cData != null) buff = new byte[28+cData.limit()];
			else buff = new byte[28];
			pos = streamcpy(buff, pos, ulSrcIP, 4);
			pos = streamcpy(buff, pos, ulDeviceFlga, 4);
			pos = streamcpy(buff, pos, ulLogReqFlag, 4);
			pos = streamcpy(buff, pos, usTotalPacketNumber, 2);
			pos = streamcpy(buff, pos, usCurrentPacket, 2);
			pos = streamcpy(buff, pos, iStartTime, 4);
			pos = streamcpy(buff, pos, iEndTime, 4);			
			pos = streamcpy(buff, pos, ulDataSize, 4);
			if(cData != null) pos = streamcpy(buff, pos, cData, cData.limit());
			return buff;
		}
		/**
		 * Mirrors toBytes' layout; the data length comes from DataSize, capped at the bytes left,
		 * in the same way as STRUCT_OSD.put.
		 */
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(ulSrcIP,buffer,pos);
			pos = streamcpy_little(ulDeviceFlga,buffer,pos);
			pos = streamcpy_little(ulLogReqFlag,buffer,pos);
			pos = streamcpy_little(usTotalPacketNumber,buffer,pos);
			pos = streamcpy_little(usCurrentPacket,buffer,pos);
			pos = streamcpy_little(iStartTime,buffer,pos);
			pos = streamcpy_little(iEndTime,buffer,pos);
			pos = streamcpy_little(ulDataSize,buffer,pos);
			cData = null;
			// pos > 0 guards against the -1 and -2 offsets; a zero or negative DataSize leaves
			// cData null.
			if(pos > 0 && ulDataSize.limit() > 0) {
				int size = Math.min(ulDataSize.getInt(), buffer.length - pos);
				if(size > 0) {
					cData = ByteBuffer.allocate(size);
					pos = streamcpy_little(cData,buffer,pos);
				}
			}
			return pos;
		}
		public void ip(String sip) {
			if(sip == null || sip.length() <= 0) return;
			try {
				InetAddress ia = InetAddress.getByName(sip);
				if(ia != null) streamset_little(ulSrcIP, ia.getAddress(), 0);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Each numeric setter replaces its field with the value in little-endian order and sets
		 * the limit to the value's width.
		 */
		public void deviceflag(int value) {
			streamset_little(ulDeviceFlga, (Integer)value);
		}
		public void logreqflag(int value) {
			streamset_little(ulLogReqFlag, (Integer)value);
		}
		public void totalpacketnumber(short value) {
			streamset_little(usTotalPacketNumber, (Short)value);
		}	
		public void currentpacketnumber(short value) {
			streamset_little(usCurrentPacket, (Short)value);
		}
		public void starttime(int value) {
			streamset_little(iStartTime, (Integer)value);
		}	
		public void endtime(int value) {
			streamset_little(iEndTime, (Integer)value);
		}
		/**
		 * Sets DataSize to the byte length of value in the platform charset, not its char count,
		 * and cData to exactly those bytes, so toBytes includes them; a null value throws
		 * NullPointerException.
		 */
		public void data(String value) {
			streamset_little(ulDataSize, (Integer)(value.getBytes().length));
			cData = ByteBuffer.allocate(value.getBytes().length);
			streamset_little(cData, value);
		}
	}
	/**
	 * Thirty-two little-endian bytes: host address, two 4-byte flags, packet count and packet
	 * number, start and end times, and 8 reserved bytes shown as hex.
	 */
	public static class STRUCT_LOG_REQ{
		private JSON json = null;
		public ByteBuffer ulHostIP = ByteBuffer.allocate(4);
		public ByteBuffer ulDeviceFlga = ByteBuffer.allocate(4);		/**< 하위 기기 타입 */
		public ByteBuffer ulLogReqFlag = ByteBuffer.allocate(4);/**< 로그 타입 */
		public ByteBuffer usTotalPacketNumber = ByteBuffer.allocate(2);/**< 총 패킷 수 */
		public ByteBuffer usCurrentPacket = ByteBuffer.allocate(2);/**< 현재 패킷 번호 */
		public ByteBuffer iStartTime = ByteBuffer.allocate(4);
		public ByteBuffer iEndTime = ByteBuffer.allocate(4);
		public ByteBuffer cReserved = ByteBuffer.allocate(8);
		public STRUCT_LOG_REQ(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "HostIP", ulHostIP, "ip");
			jsonput(json, "DeviceFlga", ulDeviceFlga, "uint");
			jsonput(json, "LogReqFlag", ulLogReqFlag, "uint");
			jsonput(json, "TotalPacketNumber", usTotalPacketNumber, "ushort");
			jsonput(json, "CurrentPacket", usCurrentPacket, "ushort");
			jsonput(json, "StartTime", iStartTime, "int");
			jsonput(json, "EndTime", iEndTime, "int");
			jsonput(json, "Reserved", cReserved, "hex");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(ulHostIP,buffer,pos);
			pos = streamcpy_little(ulDeviceFlga,buffer,pos);
			pos = streamcpy_little(ulLogReqFlag,buffer,pos);
			pos = streamcpy_little(usTotalPacketNumber,buffer,pos);
			pos = streamcpy_little(usCurrentPacket,buffer,pos);
			pos = streamcpy_little(iStartTime,buffer,pos);
			pos = streamcpy_little(iEndTime,buffer,pos);			
			pos = streamcpy_little(cReserved,buffer,pos);
			return pos;
		}
	}
	/**
	 * Three hundred little-endian bytes: group and server address, 16-byte id and password
	 * strings, a type and four 64-byte file names. Each string renders up to its first zero byte,
	 * so one that fills all its bytes runs to the end of its buffer.
	 */
	public static class STRUCT_UPGRADE_REQ{
		private JSON json = null;
		public ByteBuffer uiGroup = ByteBuffer.allocate(4);
		public ByteBuffer ulServerIp = ByteBuffer.allocate(4);
		public ByteBuffer ca16FtpId = ByteBuffer.allocate(16);
		public ByteBuffer ca16FtpPwd = ByteBuffer.allocate(16);
		public ByteBuffer uiType = ByteBuffer.allocate(4);
		public ByteBuffer cFilename1 = ByteBuffer.allocate(64);
		public ByteBuffer cFilename2 = ByteBuffer.allocate(64);
		public ByteBuffer cFilename3 = ByteBuffer.allocate(64);
		public ByteBuffer cFilename4 = ByteBuffer.allocate(64);
		public STRUCT_UPGRADE_REQ(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "Group", uiGroup, "int");
			jsonput(json, "ServerIp", ulServerIp, "ip");
			jsonput(json, "FtpID", ca16FtpId, "string");
			jsonput(json, "FtpPwd", ca16FtpPwd, "string");
			jsonput(json, "Type", uiType, "uint");
			jsonput(json, "Filename1", cFilename1, "string");
			jsonput(json, "Filename2", cFilename2, "string");
			jsonput(json, "Filename3", cFilename3, "string");
			jsonput(json, "Filename4", cFilename4, "string");
			return json;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(uiGroup,buffer,pos);
			pos = streamcpy_little(ulServerIp,buffer,pos);
			pos = streamcpy_little(ca16FtpId,buffer,pos);
			pos = streamcpy_little(ca16FtpPwd,buffer,pos);
			pos = streamcpy_little(uiType,buffer,pos);
			pos = streamcpy_little(cFilename1,buffer,pos);
			pos = streamcpy_little(cFilename2,buffer,pos);
			pos = streamcpy_little(cFilename3,buffer,pos);
			pos = streamcpy_little(cFilename4,buffer,pos);
			return pos;
		}
	}
	/**
	 * A 140-byte status reply: source address, status, progress, 3 reserved bytes, group and a
	 * 124-byte reason string.
	 */
	public static class STRUCT_UPGRADE_RSP{
		private JSON json = null;
		public ByteBuffer ulSrcIp = ByteBuffer.allocate(4);
		public ByteBuffer uiStatus = ByteBuffer.allocate(4);
		public ByteBuffer ucProgress = ByteBuffer.allocate(1);
		public ByteBuffer ucRsv = ByteBuffer.allocate(3);
		public ByteBuffer uiGroup = ByteBuffer.allocate(4);
		public ByteBuffer ca124Reason = ByteBuffer.allocate(124);
		public STRUCT_UPGRADE_RSP(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "SrcIp", ulSrcIp, "ip");
			jsonput(json, "Status", uiStatus, "int");
			jsonput(json, "Progress", ucProgress, "byte");
			jsonput(json, "Rsv", ucRsv, "hex");
			jsonput(json, "Group", uiGroup, "uint");
			jsonput(json, "Reason", ca124Reason, "string");
			return json;
		}
		/**
		 * Writes the six fields into 140 bytes at their fixed widths; a value set through a
		 * one-byte setter occupies the first byte of its slot and the rest stays zero.
		 */
		public byte[] toBytes() {
			byte[] buff = new byte[140];
			int pos =0;
			pos = streamcpy(buff, pos, ulSrcIp, 4);
			pos = streamcpy(buff, pos, uiStatus, 4);
			pos = streamcpy(buff, pos, ucProgress, 1);
			pos = streamcpy(buff, pos, ucRsv, 3);
			pos = streamcpy(buff, pos, uiGroup, 4);
			pos = streamcpy(buff, pos, ca124Reason, 124);
			return buff;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(ulSrcIp,buffer,pos);
			pos = streamcpy_little(uiStatus,buffer,pos);
			pos = streamcpy_little(ucProgress,buffer,pos);
			pos = streamcpy_little(ucRsv,buffer,pos);
			pos = streamcpy_little(uiGroup,buffer,pos);
			pos = streamcpy_little(ca124Reason,buffer,pos);
			return pos;
		}
		/**
		 * Same resolution and byte layout as STRUCT_LOG_RSP.ip, but a failure is also logged
		 * through udebug.
		 */
		public void ip(String sip) {
			if(sip == null || sip.length() <= 0) return;
			try {
				InetAddress ia = InetAddress.getByName(sip);
				if(ia != null) streamset_little(ulSrcIp, ia.getAddress(), 0);
			} catch (UnknownHostException e) {
				udebug.error("Error %s", e.getMessage());
				e.printStackTrace();
			}
		}
		/**
		 * Sets the status field as a 4-byte little-endian int.
		 */
		public void struct(int value) {
			streamset_little(uiStatus, (Integer)value);
		}
		public void progress(byte value) {
			streamset_little(ucProgress, (Byte)value);
		}
		/**
		 * Fills only the first of the three reserved bytes; toBytes zero-pads the other two.
		 */
		public void reserved(byte value) {
			streamset_little(ucRsv, (Byte)value);
		}
		/**
		 * Writes one byte into the 4-byte group field, so toBytes emits that byte followed by
		 * three zero bytes.
		 */
		public void group(byte value) {
			streamset_little(uiGroup, (Byte)value);
		}
		/**
		 * Stores the reason as the string's bytes; more than 124 bytes throws
		 * BufferOverflowException, fewer leave the limit at the byte count.
		 */
		public void reason(String value) {
			streamset_little(ca124Reason,value);
		}
	}
	/**
	 * An 84-byte little-endian status record, decoded by put, filled by setters and serialized by
	 * toBytes into the reused data buffer.
	 */
	public static class STRUCT_DEVICE_STATUS_RSP{
		private JSON json = null;
		/**
		 * Backing store for toBytes; its 84 bytes equal the sum of the field widths below, so
		 * every slot fits exactly.
		 */
		private ByteBuffer data = ByteBuffer.allocate(84);
		public ByteBuffer ulTimeStamp = ByteBuffer.allocate(4);
		public ByteBuffer ucTimeValid = ByteBuffer.allocate(1);
		public ByteBuffer ucTID = ByteBuffer.allocate(1);
		public ByteBuffer ucRsv = ByteBuffer.allocate(2);
		public ByteBuffer ulUptime = ByteBuffer.allocate(4);
		public ByteBuffer ucRsv2 = ByteBuffer.allocate(2);
		public ByteBuffer ucDeviceID = ByteBuffer.allocate(1);
		public ByteBuffer ucBoardLocation = ByteBuffer.allocate(1);
		public ByteBuffer ulIp = ByteBuffer.allocate(4);
		public ByteBuffer uca6Mac = ByteBuffer.allocate(6);
		public ByteBuffer ucFailureFlag = ByteBuffer.allocate(1);
		public ByteBuffer ucProgID = ByteBuffer.allocate(1);
		public ByteBuffer uiVerMain = ByteBuffer.allocate(4);
		public ByteBuffer uiVerSub = ByteBuffer.allocate(4);
		public ByteBuffer uiVerDetail = ByteBuffer.allocate(4);
		public ByteBuffer uiVerBuild = ByteBuffer.allocate(4);
		/**
		 * Holds 32 bytes; the build-time text renders up to its first zero byte.
		 */
		public ByteBuffer uca20BuildTime = ByteBuffer.allocate(32);
		public ByteBuffer cCpuUsagePro = ByteBuffer.allocate(1);/** CPU Load*/
		public ByteBuffer cNetworkUsagePro = ByteBuffer.allocate(1);/** 사용량 0-100%*/
		public ByteBuffer sNetworkErrCnt = ByteBuffer.allocate(2);/** 에러가 발생한 패킷의 개수 */
		public ByteBuffer iMemUsageMBytes = ByteBuffer.allocate(4);/** Memory 사용량 MB*/
		public STRUCT_DEVICE_STATUS_RSP(){			
		}
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "TimeStamp", ulTimeStamp, "uint");
			jsonput(json, "TimeValid", ucTimeValid, "ubyte");
			jsonput(json, "TID", ucTID, "ubyte");
			jsonput(json, "Rsv", ucRsv, "hex");
			jsonput(json, "Uptime", ulUptime, "uint");
			jsonput(json, "Rsv2", ucRsv2, "hex");
			jsonput(json, "DeviceID", ucDeviceID, "ubyte");
			jsonput(json, "BoardLocation", ucBoardLocation, "ubyte");
			jsonput(json, "Ip", ulIp, "ip");
			jsonput(json, "Mac", uca6Mac, "hex");
			jsonput(json, "FailureFlag", ucFailureFlag, "ubyte");
			jsonput(json, "ProgID", ucProgID, "ubyte");
			jsonput(json, "VerMain", uiVerMain, "uint");
			jsonput(json, "VerSub", uiVerSub, "uint");
			jsonput(json, "VerDetail", uiVerDetail, "uint");
			jsonput(json, "VerBuild", uiVerBuild, "uint");
			jsonput(json, "BuildTime", uca20BuildTime, "string");
			jsonput(json, "CpuUsagePro", cCpuUsagePro, "byte");
			jsonput(json, "NetworkUsagePro", cNetworkUsagePro, "byte");
			jsonput(json, "NetworkErrCnt", sNetworkErrCnt, "short");
			jsonput(json, "MemUsageMBytes", iMemUsageMBytes, "int");
			return json;
		}
		/**
		 * Returns data's backing array itself, not a copy, so the next toBytes call overwrites an
		 * array a caller may still hold. streamcpy zero-fills each slot and the slots cover all 84
		 * bytes, so nothing from an earlier call survives even when a field's limit is short.
		 */
		public byte[] toBytes() {
			data.clear();
			byte[] buff = data.array();
			int pos = 0;
			pos = streamcpy(buff, pos, ulTimeStamp, 4);
			pos = streamcpy(buff, pos, ucTimeValid, 1);
			pos = streamcpy(buff, pos, ucTID, 1);
			pos = streamcpy(buff, pos, ucRsv, 2);
			pos = streamcpy(buff, pos, ulUptime, 4);
			pos = streamcpy(buff, pos, ucRsv2, 2);
			pos = streamcpy(buff, pos, ucDeviceID, 1);
			pos = streamcpy(buff, pos, ucBoardLocation, 1);
			pos = streamcpy(buff, pos, ulIp, 4);
			pos = streamcpy(buff, pos, uca6Mac, 6);
			pos = streamcpy(buff, pos, ucFailureFlag, 1);
			pos = streamcpy(buff, pos, ucProgID, 1);
			pos = streamcpy(buff, pos, uiVerMain, 4);
			pos = streamcpy(buff, pos, uiVerSub, 4);
			pos = streamcpy(buff, pos, uiVerDetail, 4);
			pos = streamcpy(buff, pos, uiVerBuild, 4);
			pos = streamcpy(buff, pos, uca20BuildTime, 32);
			pos = streamcpy(buff, pos, cCpuUsagePro, 1);
			pos = streamcpy(buff, pos, cNetworkUsagePro, 1);
			pos = streamcpy(buff, pos, sNetworkErrCnt, 2);
			pos = streamcpy(buff, pos, iMemUsageMBytes, 4);
			// Setting the position to 84 and flipping leaves data with limit 84 and position 0,
			// describing the bytes just written.
			data.position(pos);
			data.flip();
			return buff;
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(ulTimeStamp,buffer,pos);
			pos = streamcpy_little(ucTimeValid,buffer,pos);
			pos = streamcpy_little(ucTID,buffer,pos);
			pos = streamcpy_little(ucRsv,buffer,pos);
			pos = streamcpy_little(ulUptime,buffer,pos);			
			pos = streamcpy_little(ucRsv2,buffer,pos);
			pos = streamcpy_little(ucDeviceID,buffer,pos);
			pos = streamcpy_little(ucBoardLocation,buffer,pos);
			pos = streamcpy_little(ulIp,buffer,pos);
			pos = streamcpy_little(uca6Mac,buffer,pos);
			pos = streamcpy_little(ucFailureFlag,buffer,pos);
			pos = streamcpy_little(ucProgID,buffer,pos);
			pos = streamcpy_little(uiVerMain,buffer,pos);
			pos = streamcpy_little(uiVerSub,buffer,pos);
			pos = streamcpy_little(uiVerDetail,buffer,pos);
			pos = streamcpy_little(uiVerBuild,buffer,pos);
			pos = streamcpy_little(uca20BuildTime,buffer,pos);
			pos = streamcpy_little(cCpuUsagePro,buffer,pos);
			pos = streamcpy_little(cNetworkUsagePro,buffer,pos);
			pos = streamcpy_little(sNetworkErrCnt,buffer,pos);
			return pos = streamcpy_little(iMemUsageMBytes,buffer,pos);
		}

		public void TimeStamp(int value) {
			streamset_little(ulTimeStamp, (Integer)value);
		}
		public void TimeValid(byte value) {
			streamset_little(ucTimeValid, (Byte)value);
		}
		public void TID(byte value) {
			streamset_little(ucTID, (Byte)value);
		}
		/**
		 * Writes the two reserved bytes as a little-endian short.
		 */
		public void Reserve(short value) {
			streamset_little(ucRsv, (Short)value);
		}
		public void Uptime(int value) {
			streamset_little(ulUptime, (Integer)value);
		}
		/**
		 * Takes the first two bytes of value; a null or shorter array is ignored.
		 */
		public void Reserved(byte[] value) {
			if(value == null || 2 > value.length) return;
			streamset_little(ucRsv2, value, 0);
		}
		public void DeviceID(byte value) {
			streamset_little(ucDeviceID, (Byte)value);
		}
		public void BoardLocation(byte value) {
			streamset_little(ucBoardLocation, (Byte)value);
		}
		/**
		 * Stores the int little-endian: 0x0A000001 becomes bytes 01 00 00 0A. IP(String) stores
		 * address bytes in network order instead.
		 */
		public void IP(int value) {
			streamset_little(ulIp, (Integer)value);
		}
		/**
		 * Same resolution and byte layout as STRUCT_LOG_RSP.ip, with a failure also logged through
		 * udebug.
		 */
		public void IP(String sip) {
			if(sip == null || sip.length() <= 0) return;
			try {
				InetAddress ia = InetAddress.getByName(sip);
				if(ia != null) streamset_little(ulIp, ia.getAddress(), 0);
			} catch (UnknownHostException e) {
				udebug.error("Error %s", e.getMessage());
				e.printStackTrace();
			}
		}
		/**
		 * Stores the string's own character bytes, not a parsed address: "AABBCC" fills the six
		 * bytes with the codes of those six characters, and longer text is cut at six bytes.
		 */
		public void Mac(String value) {
			if(value == null || value.length() <= 0) return;
			Mac(value.getBytes());
		}
		/**
		 * Copies up to six bytes; a shorter array leaves the limit at its length, and null throws
		 * NullPointerException.
		 */
		public void Mac(byte[] value) {
			streamset_little(uca6Mac, value, 0);
		}
		public void FailureFlag(byte value) {
			streamset_little(ucFailureFlag, (Byte)value);
		}

		public void ProgramID(byte value) {
			streamset_little(ucProgID, (Byte)value);
		}
		public void VersionMain(int value) {
			streamset_little(uiVerMain, (Integer)value);
		}
		public void VersionSub(int value) {
			streamset_little(uiVerSub, (Integer)value);
		}
		public void VersionDetail(int value) {
			streamset_little(uiVerDetail, (Integer)value);
		}
		public void VersionBuild(int value) {
			streamset_little(uiVerBuild, (Integer)value);
		}
		/**
		 * Copies at most 32 bytes of value; a longer array is cut and a shorter one leaves a short
		 * limit.
		 */
		public void BuildTime(byte[] value) {
			streamset_little(uca20BuildTime, value, 0);
		}
		/**
		 * Encodes with the platform charset before copying.
		 */
		public void BuildTime(String value) {
			this.BuildTime(value.getBytes());
		}
		public void CPU(byte value) {
			streamset_little(cCpuUsagePro, (Byte)value);
		}
		public void Network(byte value) {
			streamset_little(cNetworkUsagePro, (Byte)value);
		}
		public void NetworkErrCnt(short value) {
			streamset_little(sNetworkErrCnt, (Short)value);
		}
		public void Memory(int value) {
			streamset_little(iMemUsageMBytes, (Integer)value);
		}
	}
	/**
	 * Eight little-endian bytes: a 4-byte timestamp, two single bytes and a 2-byte reserve, all
	 * rendered as signed numbers.
	 */
	public static class STRUCT_DEVICE_STATUS_REQ{
		private JSON json = null;
		public ByteBuffer TimeStamp = ByteBuffer.allocate(4);/**< 타임 스탬프 (시스템 시간) */
		public ByteBuffer TimeValue = ByteBuffer.allocate(1);/**< 타임 스탬프 유무 */
		public ByteBuffer TID = ByteBuffer.allocate(1);/**< 기기 ID */
		public ByteBuffer Reserve = ByteBuffer.allocate(2);/**< 예약 2byte */


		public STRUCT_DEVICE_STATUS_REQ(){
		}		
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "TimeStamp", TimeStamp, "int");
			jsonput(json, "TimeValue", TimeValue, "byte");
			jsonput(json, "TID", TID, "byte");
			jsonput(json, "Reserve", Reserve, "short");
			return json;		
		}
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(TimeStamp,buffer,pos);
			pos = streamcpy_little(TimeValue,buffer,pos);
			pos = streamcpy_little(TID,buffer,pos);
			pos = streamcpy_little(Reserve,buffer,pos);
			return pos;
		}
	}	
	/**
	 * The 12-byte header STRUCT_MSG.put reads first: a 4-byte signature, the 4-byte command code,
	 * 2 reserved bytes and a 2-byte body size.
	 */
	public static class STRUCT_HDR{
		private JSON json = null;
		public ByteBuffer ulSignature = ByteBuffer.allocate(4);
		public COMMAND_CODE CommandCode = new COMMAND_CODE();
		public ByteBuffer ucReserved = ByteBuffer.allocate(2);
		/**
		 * Parsed and rendered, but STRUCT_MSG.put does not consult it; the body copy always runs
		 * to the buffer's end.
		 */
		public ByteBuffer usBodySize = ByteBuffer.allocate(2);

		public STRUCT_HDR(){			
		}

		/**
		 * Category, type and a 2-byte id whose four bytes together select the body struct in
		 * STRUCT_MSG.put.
		 */
		public class COMMAND_CODE{
			private JSON json = null;
			public ByteBuffer ucCategory = ByteBuffer.allocate(1);
			public ByteBuffer ucType = ByteBuffer.allocate(1);
			public ByteBuffer usID = ByteBuffer.allocate(2);

			/**
			 * Packs the raw bytes of category, type and id, in that order, into an int read
			 * big-endian; the fresh buffer defaults to big-endian and array() bypasses the fields'
			 * own order. Stream bytes 01 04 02 00 therefore give 0x01040200.
			 */
			public int toInt() {
				ByteBuffer value = ByteBuffer.allocate(4);
				value.clear();
				ucCategory.position(0);
				ucType.position(0);
				usID.position(0);
				value.put(ucCategory.array());
				value.put(ucType.array());
				value.put(usID.array());
				value.position(0);
				return value.getInt();
			}
			public JSON toJSON( ) {
				if(json == null) json = new JSON();
				jsonput(json, "Category", ucCategory, "ubyte");
				jsonput(json, "Type", ucType, "ubyte");
				jsonput(json, "ID", usID, "ushort");
				return json;
			}
			/**
			 * Four bytes in wire order, category first, each field zero-padded to its width.
			 */
			public byte[] toBytes() {
				byte[] buff = new byte[4];
				int pos = 0;
				pos = streamcpy(buff, pos, ucCategory, 1);
				pos = streamcpy(buff, pos, ucType, 1);
				pos = streamcpy(buff, pos, usID, 2);
				return buff;
			}
			public int put(byte[] buffer, int pos) {
				pos = streamcpy_little(ucCategory,buffer, pos);
				pos = streamcpy_little(ucType,buffer, pos);
				pos = streamcpy_little(usID,buffer, pos);
				return pos;
			}

			public void category(byte value) {
				streamset_little(ucCategory, (Byte)value);
			}
			public void type(byte value) {
				streamset_little(ucType, (Byte)value);
			}
			/**
			 * Stores the id little-endian; toInt then takes its bytes in stored order, so
			 * id((short)1) makes the low half of toInt 0x0100.
			 */
			public void id(short value) {
				streamset_little(usID, (Short)value);
			}
		}		
		/**
		 * Signature, reserved and body size render as signed little-endian numbers; the command
		 * code nests as its own object.
		 */
		public JSON toJSON() {
			if(json == null) json = new JSON();
			jsonput(json, "Signature", ulSignature, "int");
			json.put("CommandCode", CommandCode.toJSON().toJSONObject());
			jsonput(json, "Reserved", ucReserved, "short");
			jsonput(json, "BodySize", usBodySize, "short");
			return json;		
		}

		/**
		 * Twelve bytes in header order; the command code's parts are copied one field at a time
		 * rather than through COMMAND_CODE.toBytes.
		 */
		public byte[] toBytes() {
			byte[] buff = new byte[12];
			int pos =0;
			pos = streamcpy(buff, pos, ulSignature, 4);
			pos = streamcpy(buff, pos, CommandCode.ucCategory, 1);
			pos = streamcpy(buff, pos, CommandCode.ucType, 1);
			pos = streamcpy(buff, pos, CommandCode.usID, 2);
			pos = streamcpy(buff, pos, ucReserved, 2);
			pos = streamcpy(buff, pos, usBodySize, 2);			
			return buff;
		}
		/**
		 * Reads the header fields in order and returns the offset after them, or -1 or -2 when the
		 * buffer ran out partway.
		 */
		public int put(byte[] buffer, int pos) {
			pos = streamcpy_little(ulSignature,buffer,pos);			
			pos = CommandCode.put(buffer, pos);
			pos = streamcpy_little(ucReserved,buffer,pos);
			pos = streamcpy_little(usBodySize,buffer,pos);
			return pos;

		}
		/**
		 * Stores the string's bytes; more than 4 bytes throws BufferOverflowException, and fewer
		 * leave a short limit, so the int rendering shows 0 while toBytes zero-pads the slot.
		 */
		public void signature(String value) {
			streamset_little(ulSignature, value);
		}
		public void reserved(short value) {
			streamset_little(ucReserved, (Short)value);
		}
		/**
		 * Writes the body size as a little-endian 2-byte value.
		 */
		public void bodysize(short value) {
			streamset_little(usBodySize, (Short)value);
		}
	}
}
