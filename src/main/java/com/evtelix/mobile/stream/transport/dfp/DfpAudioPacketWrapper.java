/*
 * Runs a worker thread that takes encoded AAC frames from the codec buffer and writes an ADTS
 * header in front of each. Frames with a nonzero timestamp that is not earlier than the previous
 * one are sent on as audio packets, and the rest are recycled. start creates a thread only when
 * none is running. stop closes the codec buffer, interrupts the thread and waits for it, so the
 * two can be called again in turn. The loop ends on interrupt or on a MediaEncoderException, which
 * is printed.
 */
package com.evtelix.mobile.stream.transport.dfp;

import android.media.MediaCodec;
import android.util.Log;

import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.codec.audio.aac.ADTSPackager;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketWrapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class DfpAudioPacketWrapper extends PacketWrapper<DfpPacket> implements Runnable {

	private static final String TAG = DfpAudioPacketWrapper.class.getSimpleName();
	
	/**
	 * Non-null only between start and stop, which keeps start from launching a second worker.
	 */
	private Thread thread;

	public DfpAudioPacketWrapper(EncodingContext context) {
		super(context, Packet.Type.Audio);
	}
	
	@Override
	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	@Override
	public void stop() {
		if (thread != null) {
			mMediaCodecBuffer.close();
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			thread = null;
		}
	}

	@Override
	public void run() {
	    DfpPacket packet;
	    ByteBuffer temporaryBuf;
	    MediaCodec.BufferInfo info;
	    int packetLen;
	    long currentPts;
	    long lastPts = 0;
	    
		Log.d(TAG, "AAC RTP packet wrapper started");
		
	    // room for the ADTS header in front of the encoded data
	    byte []header = new byte[ADTSPackager.ADTS_HEADER_LENGTH];
	    
	    String deviceName = getEncodingContext().getParameter("deviceName");
	    int samplingRateId = getSession().getAudioSettings().samplingRate.getId();

	    try {
    		while (!Thread.currentThread().isInterrupted()) {
		        packet = dequeueOutputPacket();
	    	
		        // packetLen, taken from info.size below, counts only the encoded bytes, which is
		        // why the limit further down adds header.length.
		        temporaryBuf = mMediaCodecBuffer.put(packet, header.length);
		        info = mMediaCodecBuffer.getLastBufferInfo();
		        
		        packetLen = info.size;
		        ((Buffer) temporaryBuf).position(0);
		        ADTSPackager.addADTStoBuffer(temporaryBuf, packetLen, samplingRateId, 2, 1);
		        if (packetLen > 0) {
    	        	currentPts = info.presentationTimeUs;
    	        	// packets without a timestamp or going back in time are dropped
    	        	if ((currentPts != 0) && (lastPts <= currentPts)) {
			        	// For a 300-byte AAC frame, the buffer exposes header.length plus 300
			        	// bytes, starting at the header.
			        	int sz = packetLen + header.length;
			        	((Buffer) temporaryBuf).limit(sz);
			        	((Buffer) temporaryBuf).position(0);
				        
				        packet.setBufferAttributes(deviceName, DfpPacket.MediaType.Audio, DfpPacket.FrameType.H264I);
				        enqueueOutputPacket(packet);
			        }
			        else {
			        	recyclePacket(packet);
			        }
			        // Updated for every nonempty frame, dropped ones included: with timestamps
			        // 100, 50 and 60, the 50 is dropped but becomes the new reference, so 60 is
			        // sent.
			        lastPts = currentPts;
		        }
    		}
    	}
    	catch(MediaEncoderException e) {
    		e.printStackTrace();
    	}
	    Log.d(TAG, "Audio wrapper finished");
	}

}
