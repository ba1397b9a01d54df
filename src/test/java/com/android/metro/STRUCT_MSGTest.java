/*
 * Builds datagrams in the box's wire format and checks how STRUCT_MSG parses them: the header's
 * command code, the body fields read as JSON, the body left out for a code that is not decoded,
 * and the bit-field getters. datagram is shared with the multicast tests, which send its output to
 * the groups.
 */
package com.android.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.metro.host.MetroHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;

public class STRUCT_MSGTest extends MetroHost {
	/** A datagram in the wire format: "HS00", command code, reserved, body size, little-endian body. */
	public static byte[] datagram(int code, byte[] body) {
		// 12 header bytes: 4 for the marker, 4 for the code, 2 reserved and 2 for the body size.
		ByteBuffer b = ByteBuffer.allocate(12 + body.length);
		// The code is written big-endian because the order switch comes after it; the reserved
		// field and size follow little-endian. For example, code 0x01020304 with a 16-byte body
		// gives 01 02 03 04, then 00 00, then 10 00.
		b.put("HS00".getBytes()).putInt(code).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).putShort((short) body.length).put(body);
		return b.array();
	}

	@Test
	public void deviceStatusReqBecomesTheFieldsTheDeviceReads() throws Exception {
		// TimeStamp as an int, then TimeValue and TID as single bytes; the last two of the 8 bytes
		// stay zero.
		byte[] body = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1700000000).put((byte) 1).put((byte) 7).array();
		STRUCT_MSG msg = new STRUCT_MSG();
		msg.put(datagram(STRUCT_MSG.DEF.DeviceStatusReq, body), 0);
		assertEquals(STRUCT_MSG.DEF.DeviceStatusReq, msg.hdr.CommandCode.toInt());
		JSONObject json = msg.body.toJSON().toJSONObject();
		assertEquals(1700000000, json.getInt("TimeStamp"));
		assertEquals(1, json.getInt("TimeValue"));
		assertEquals(7, json.getInt("TID"));
	}

	@Test
	public void osdAndImageFileBodiesKeepEveryFieldAndAnUndecodedBodyIsLeftOut() throws Exception {
		STRUCT_MSG msg = new STRUCT_MSG();
		// OSD body: six bytes, an int 0, then Size 2 and the two string bytes. Type1 to Type5 are
		// read back as 2 to 6, that is, the second to sixth bytes.
		byte[] osd = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] { 1, 2, 3, 4, 5, 6 }).putInt(0).putInt(2).put("hi".getBytes()).array();
		msg.put(datagram(STRUCT_MSG.DEF.OSD, osd), 0);
		JSONObject json = msg.toJSON().toJSONObject().getJSONObject("body");
		for (int i = 1; i <= 5; i++) assertEquals(i + 1, json.getInt("Type" + i));
		assertEquals(2, json.getInt("Size"));
		assertEquals("hi", json.getString("String"));
		msg = new STRUCT_MSG();
		// ImageFile body: three bytes and an int in 11 bytes, so the last four stay zero; Type1
		// and Type2 are the second and third bytes, and Type3 is the int.
		msg.put(datagram(STRUCT_MSG.DEF.ImageFile, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put(new byte[] { 1, 2, 3 }).putInt(4).array()), 0);
		json = msg.toJSON().toJSONObject().getJSONObject("body");
		assertEquals(2, json.getInt("Type1"));
		assertEquals(3, json.getInt("Type2"));
		assertEquals(4, json.getInt("Type3"));
		// a command code the box does not decode gives its header alone
		msg = new STRUCT_MSG();
		msg.put(datagram(0x03010200, new byte[8]), 0);
		assertFalse(msg.toJSON().toJSONObject().has("body"));
	}

	@Test
	public void bitGettersReturnTheBitsOfTheirField() {
		// The getters count bits from the top of the first byte and read big-endian: one bit of
		// 0x80 is 1, sixteen bits of 12 34 are 0x1234, and thirty-two bits of 00 00 01 00 are 256.
		assertEquals(1, STRUCT_MSG.getbit2byte(ByteBuffer.wrap(new byte[] { (byte) 0x80 }), 0, 1));
		assertEquals(0x1234, STRUCT_MSG.getbit2short(ByteBuffer.wrap(new byte[] { 0x12, 0x34 }), 0, 16));
		assertEquals(256, STRUCT_MSG.getbit2long(ByteBuffer.wrap(new byte[] { 0, 0, 1, 0 }), 0, 32));
	}
}
