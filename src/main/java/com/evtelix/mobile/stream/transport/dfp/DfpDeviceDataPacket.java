/*
 * Builds a device-data message whose JSON payload holds the device manufacturer and model plus the
 * latitude and longitude passed to update. The header is rewritten on every getHeaderBuf call, so
 * its size field comes from the current payload size.
 */
package com.evtelix.mobile.stream.transport.dfp;

import android.os.Build;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DfpDeviceDataPacket extends DfpPacket {
	
	/**
	 * Shared by all instances and filled on the first call.
	 */
	private static HashMap<String, String> sDeviceModelCache;

	private Map<String, String> getDeviceModelData() {
		if(sDeviceModelCache == null) {
			sDeviceModelCache = new HashMap<String, String>();
			sDeviceModelCache.put("brand", Build.MANUFACTURER);
			sDeviceModelCache.put("model", Build.MODEL);
		}
		return sDeviceModelCache;
	}

	private static final int HEADER_LENGTH = 10;
	private JSONObject mPayloadJSON;

	public DfpDeviceDataPacket() {
		super();
		mMessageType = MessageType.DeviceData;
		mHeaderBuf = ByteBuffer.allocateDirect(HEADER_LENGTH);
		mPayloadJSON = new JSONObject(getDeviceModelData());
	}

	protected JSONObject getPayloadJSON() {
		return mPayloadJSON;
	}

	@Override
	public ByteBuffer getHeaderBuf() {
		((Buffer) mHeaderBuf).clear();
		writeHeader();
		return mHeaderBuf;
	}
	
	private void writeHeader() {
		((Buffer) mHeaderBuf).clear();
		// Total message length: with a 60-byte payload, the size written is 10 + 60 = 70.
		int size = HEADER_LENGTH + getPayloadSize();
		writeProtocolHeader(size);
	}

	public void update(double latitude, double longitude) throws Exception {
		mPayloadJSON.put("lat", String.valueOf(latitude).replace(",", "."));
		mPayloadJSON.put("long", String.valueOf(longitude).replace(",", "."));
		// The payload buffer is sized to the encoded JSON and rewound so reads start at its first
		// byte, and each call replaces the earlier coordinates.
		byte[] payloadData = mPayloadJSON.toString().getBytes("US-ASCII");
		mPayloadBuf = getPayloadBuf(payloadData.length);
		mPayloadBuf.put(payloadData);
		((Buffer) mPayloadBuf).position(0);

		Log.d("DfpDeviceDataPacket", mPayloadJSON.toString());
	}
}
