package com.android.metro;

import static org.junit.Assert.assertEquals;

import com.android.metro.host.MetroHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;

public class STRUCT_MSGTest extends MetroHost {
	/** A datagram in the wire format: "HS00", command code, reserved, body size, little-endian body. */
	public static byte[] datagram(int code, byte[] body) {
		ByteBuffer b = ByteBuffer.allocate(12 + body.length);
		b.put("HS00".getBytes()).putInt(code).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).putShort((short) body.length).put(body);
		return b.array();
	}

	@Test
	public void deviceStatusReqBecomesTheFieldsTheDeviceReads() throws Exception {
		byte[] body = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1700000000).put((byte) 1).put((byte) 7).array();
		STRUCT_MSG msg = new STRUCT_MSG();
		msg.put(datagram(STRUCT_MSG.DEF.DeviceStatusReq, body), 0);
		assertEquals(STRUCT_MSG.DEF.DeviceStatusReq, msg.hdr.CommandCode.toInt());
		JSONObject json = msg.body.toJSON().toJSONObject();
		assertEquals(1700000000, json.getInt("TimeStamp"));
		assertEquals(1, json.getInt("TimeValue"));
		assertEquals(7, json.getInt("TID"));
	}
}
