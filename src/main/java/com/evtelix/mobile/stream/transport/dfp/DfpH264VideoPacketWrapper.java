package com.evtelix.mobile.stream.transport.dfp;

import android.media.MediaCodec;
import android.util.Log;

import com.evtelix.mobile.stream.codec.MediaEncoderException;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketWrapper;
import com.evtelix.mobile.stream.transport.rtp.RtpPacket;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

public class DfpH264VideoPacketWrapper extends PacketWrapper<DfpPacket> implements Runnable {
	
	private static final boolean DEBUG_PROGUARD = false;
	
	/**
	 * Finds the first occurrence of a byte pattern in an array in linear time; the pattern must be
	 * nonempty, since pattern[0] is read for the first data byte.
	 */
	public static class KMPMatch {
	    public int indexOf(byte[] data, byte[] pattern) {
	        int[] failure = computeFailure(pattern);
	        
	        if (data.length == 0) {
	        	return -1;
	        }

	        int j = 0;

	        for (int i = 0; i < data.length; i++) {
	            // On a mismatch, falls back through the failure table instead of rescanning: with
	            // pattern {0,0,1} and data {5,0,0,0,1}, the third 0 drops j to failure[1] = 1, it
	            // then matches again, and the result is index 2.
	            while (j > 0 && pattern[j] != data[i]) {
	                j = failure[j - 1];
	            }
	            if (pattern[j] == data[i]) {
	                j++;
	            }
	            if (j == pattern.length) {
	                return i - pattern.length + 1;
	            }
	        }
	        return -1;
	    }

	    /**
	     * failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
	     * suffix; for {0,0,1} it is {0,1,0}.
	     */
	    private int[] computeFailure(byte[] pattern) {
	        int[] failure = new int[pattern.length];

	        int j = 0;
	        for (int i = 1; i < pattern.length; i++) {
	            while (j > 0 && pattern[j] != pattern[i]) {
	                j = failure[j - 1];
	            }
	            if (pattern[j] == pattern[i]) {
	                j++;
	            }
	            failure[i] = j;
	        }

	        return failure;
	    }
	}
	

	/**
	 * The same search over a ByteBuffer, done with absolute gets, so it scans from position to
	 * limit, returns absolute indices and leaves the position unchanged.
	 */
	public static class BufKMPMatch {
		/**
		 * Collects every match start from index 0, moving the position one byte past each hit so
		 * overlapping matches count, and restores the caller's position before returning.
		 */
		public ArrayList<Integer> occurrences(ByteBuffer buffer, byte[] pattern) {
			int pos = buffer.position();
			((Buffer) buffer).position(0); 
	        int idx = 0; 
	        ArrayList<Integer> list = new ArrayList<>();
	        while (true) {
	        	idx = indexOf(buffer, pattern);
	        	if (idx == -1) {
	        		break;
	        	}
	        	list.add(Integer.valueOf(idx));
	        	((Buffer) buffer).position(idx + 1);
	        }
	        ((Buffer) buffer).position(pos);
	        return list;
	    }
		public int indexOf(ByteBuffer buffer, byte[] pattern) {
	        int[] failure = computeFailure(pattern);
	        
	        if (buffer.limit() == 0) {
	        	return -1;
	        }

	        int j = 0;

	        for (int i = buffer.position(); i < buffer.limit(); i++) {
	            while (j > 0 && pattern[j] != buffer.get(i)) {
	                j = failure[j - 1];
	            }
	            if (pattern[j] == buffer.get(i)) {
	                j++;
	            }
	            if (j == pattern.length) {
	                return i - pattern.length + 1;
	            }
	        }
	        return -1;
	    }

	    private int[] computeFailure(byte[] pattern) {
	        int[] failure = new int[pattern.length];

	        int j = 0;
	        for (int i = 1; i < pattern.length; i++) {
	            while (j > 0 && pattern[j] != pattern[i]) {
	                j = failure[j - 1];
	            }
	            if (pattern[j] == pattern[i]) {
	                j++;
	            }
	            failure[i] = j;
	        }

	        return failure;
	    }
	}
	
    private static final String PROGUARD_DEBUG_TAG = "proguard_" + DfpH264VideoPacketWrapper.class.getSimpleName();
    
	private static final String TAG = DfpH264VideoPacketWrapper.class.getSimpleName();

	private Thread thread = null;

	/**
	 * Last SPS and PPS cut from encoder output. Both are set together and kept across stop and
	 * start, so run resends them first.
	 */
	private byte[] mSPSPacket;

	private byte[] mPPSPacket;

	private String mDeviceName;

	private boolean mDebugTypes = false;
	
	private HashSet<Integer> usedProguardDebugIds = new HashSet<>();

	public DfpH264VideoPacketWrapper(EncodingContext context) {
		super(context, Packet.Type.Video);
	}
    
    /**
     * The tag is the prefix, the id and, when msg is given, the message; an id already in
     * usedProguardDebugIds raises a RuntimeException.
     */
    private String getProguardDebugTag(int id, String msg) {
    	if(usedProguardDebugIds.contains(id)) {
    		throw new RuntimeException("Id " + id + " alreadt used in this class");
    	}
    	else {
    		return PROGUARD_DEBUG_TAG + "_" + id + ((msg!=null) ? ("_" + msg):"");
    	}
    }
	
	@Override
	public void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * Closes the codec buffer before interrupting, then waits for the worker to exit; clearing
	 * thread lets a later start launch a new worker.
	 */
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

		mDeviceName = getEncodingContext().getParameter("deviceName");

		try {
			sendParameters();

			while (!Thread.currentThread().isInterrupted()) {
				bufferSend();
			}
		} catch (MediaEncoderException e) {
			e.printStackTrace();
		}
	}
	
	private void sendParameters() throws MediaEncoderException {
		DfpPacket packet;

		if (mSPSPacket != null) {
			packet = dequeueGuaranteedOutputPacket();
			packet.setBufferContentAndFlip(mSPSPacket);
			packet.setBufferAttributes(mDeviceName, DfpPacket.MediaType.Video, DfpPacket.FrameType.H264I);
			enqueueOutputPacket(packet);
			printProguardDebug(1, null);
		}
		
		if (mPPSPacket != null) {
			packet = dequeueGuaranteedOutputPacket();
			packet.setBufferContentAndFlip(mPPSPacket);
			packet.setBufferAttributes(mDeviceName, DfpPacket.MediaType.Video, DfpPacket.FrameType.H264I);
			enqueueOutputPacket(packet);
			printProguardDebug(2, null);
		}
	}
	
	/**
	 * Formats each byte as two hex digits; for example, {1, -1} gives [ 0x01 0xFF ].
	 */
	public static String printBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		sb.append("[ ");
		for (byte b : bytes) {
			sb.append(String.format("0x%02X ", b));
		}
		sb.append("]");
		return sb.toString();
	}
	
	private void bufferSend() throws MediaEncoderException {
		DfpPacket packet;
		MediaCodec.BufferInfo info;
		packet = dequeueOutputPacket();
		boolean annexCHasBeenFound = false;
		ByteBuffer temporaryBuf = mMediaCodecBuffer.put(packet);
		info = mMediaCodecBuffer.getLastBufferInfo();
		
		printProguardDebug(3, null);
		
		int nalTypeByte;
    	byte firstByte = temporaryBuf.get(0);
    	// Three leading zero bytes mean the buffer opens with a start code and the NAL header byte
    	// is at index 4; otherwise the first byte is the NAL header itself.
    	if(firstByte == 0 && temporaryBuf.get(1) == 0 && temporaryBuf.get(2) == 0) {
    		nalTypeByte =  temporaryBuf.get(4);
    		((Buffer) temporaryBuf).position(shortAnnexB ? 1 : 0);
    	}
    	else {
    		nalTypeByte = firstByte;
    		((Buffer) temporaryBuf).position(0);
    	}
    	
    	printProguardDebug(4, null);
    	
    	((Buffer) temporaryBuf).limit(info.size);
    	
    	// The limit was just cut to the encoder's output so searches and copies ignore bytes past
    	// it. The low five bits are the H.264 NAL unit type: 0x67 gives 7 (SPS), 0x68 gives 8
    	// (PPS) and 0x65 gives 5 (IDR).
    	switch (nalTypeByte & 0x1F) {
    	case 7: // SPS
    		debug(" !!!SPS FOUND!!! " + nalTypeByte + "/" + (nalTypeByte & 0x1F));
    		annexCHasBeenFound = extractExtraPackets(temporaryBuf, packet);
    		// A false result means the buffer held only parameter sets; the packet has already
    		// been recycled, so nothing is sent.
    		if(!annexCHasBeenFound) return;
            break;
        case 8: // PPS
    		debug(" !!!PPS FOUND!!! " + nalTypeByte + "/" + (nalTypeByte & 0x1F));
    		annexCHasBeenFound = extractExtraPackets(temporaryBuf, packet);
    		if(!annexCHasBeenFound) return;
            break;
        case 5: // IDR (sync frame)
        	debug(" !!!ID FOUND!!! " + nalTypeByte + "/" + (nalTypeByte & 0x1F));
        	// mPPSPacket is set whenever mSPSPacket is, since both split methods assign them
        	// together.
        	if (mSPSPacket != null) {
        		packet.addExtraPayloadData(mSPSPacket, mPPSPacket);
            }
        	annexCHasBeenFound = true;
            break;
        case 6: // SEI
        	debug(" !!!SEI FOUND!!! " + nalTypeByte + "/" + (nalTypeByte & 0x1F));
            break;
        default:
    		break;
    	}

        printProguardDebug(5, null);        
        
    	DfpPacket.FrameType frameType;
		// Reached for an IDR frame or for parameter sets followed by picture data; the current
		// position is where the frame data is taken to begin.
		if (annexCHasBeenFound){
			markBufferToCurrentPosition();
			frameType = DfpPacket.FrameType.H264I;
		}
		else {
			frameType = DfpPacket.FrameType.H264P;
		}			
		
		printProguardDebug(6, null);

		packet.setBufferAttributes(mDeviceName, DfpPacket.MediaType.Video, frameType);
		
		printProguardDebug(7, null);

		enqueueOutputPacket(packet);
		
		printProguardDebug(8, null);
	}
	
	/**
	 * Stores the parameter sets from this buffer, then finds start codes over the whole buffer.
	 * Exactly three means the picture data starts at the third. Four or more means the bytes
	 * between the third and fourth are attached as an extra item and the frame starts at the
	 * fourth. Fewer recycles the packet and returns false.
	 */
	private boolean extractExtraPackets(ByteBuffer temporaryBuf, DfpPacket packet) throws MediaEncoderException{
		printProguardDebug(9, null);
		if(shortAnnexB) {
			splitParameters(temporaryBuf);
			printProguardDebug(10, null);
		}
		else {
			splitParameters4(temporaryBuf);
			printProguardDebug(11, null);
		}
		
		ArrayList<Integer> matches = mKmpMatch.occurrences(temporaryBuf, RtpPacket.ANNEX_B_START_CODE);
		boolean complete = false;
		if(matches.size() == 3) {//normal
			if (mSPSPacket != null) {
				packet.addExtraPayloadData(mSPSPacket, mPPSPacket);
			}
			debug(" Found extra item!");
			((Buffer) temporaryBuf).position(matches.get(2)+ (shortAnnexB ? 1 : 0));
			complete = true;
		}
		else if(matches.size() > 2) {//abnormal
			if (mSPSPacket != null) {
				packet.addExtraPayloadData(mSPSPacket, mPPSPacket);
            }
			debug(" Found extra item!");
			// the extra item lies between the third and the fourth start code
			int start = matches.get(2) + (shortAnnexB ? 1 : 0);
			// With matches at 0, 20, 28 and 40 in the short form, the extra item is bytes 29 to 39
			// (11 bytes) and the position moves to 41.
			int end = matches.get(3);
			int len = end-start;
			byte[] data = new byte[len];
			// Copies straight from the backing array using buffer indices, so the buffer must be
			// array-backed, with those indices equal to array offsets.
			System.arraycopy(temporaryBuf.array(), start, data, 0, len);
			packet.addExtraPayloadData(data);
			
			((Buffer) temporaryBuf).position(end+ (shortAnnexB ? 1 : 0));
			
			printProguardDebug(12, null);
			complete = true;
		}
		else {
			recyclePacket(packet);
			printProguardDebug(13, null);
			
		}
		return complete;
	}
	
	private void debug(String string) {
		if(mDebugTypes) { Log.d(TAG, string); }
	}
	
	/**
	 * When true, positions taken from start-code matches are moved one byte further and
	 * splitParameters is used instead of splitParameters4.
	 */
	private boolean shortAnnexB = true;
	private final BufKMPMatch mKmpMatch = new BufKMPMatch();
	
	
	/**
	 * SPS takes the bytes from the current position up to the first start code at or after it, and
	 * PPS takes the rest up to the limit. The SPS length equals the found index, so the split is
	 * exact only when the position is 0.
	 */
	private void splitParameters4(ByteBuffer buf) {
		int firstIFramePos = mKmpMatch.indexOf(buf, Packet.ANNEX_B_START_CODE);
		
		mSPSPacket = new byte[firstIFramePos];
		buf.get(mSPSPacket, 0, mSPSPacket.length);
		
		mPPSPacket = new byte[buf.remaining()];
		buf.get(mPPSPacket, 0, mPPSPacket.length);
	}
	
	/**
	 * With the position at 1 and the next start code at index 20, SPS gets bytes 1 to 19, byte 20
	 * is skipped and PPS takes bytes 21 up to the limit. No start code, or one at index 0, leaves
	 * the stored sets unchanged.
	 */
	private void splitParameters(ByteBuffer buffer) {
		int firstIFramePos;
		
		firstIFramePos = mKmpMatch.indexOf(buffer, Packet.ANNEX_B_START_CODE);
		if(firstIFramePos <= 0) return;
		firstIFramePos--;
		mSPSPacket = new byte[firstIFramePos];
		buffer.get(mSPSPacket, 0, mSPSPacket.length);
		
		((Buffer) buffer).position(buffer.position() + 1);
		mPPSPacket = new byte[buffer.remaining()];
		buffer.get(mPPSPacket, 0, mPPSPacket.length);
	}
	
    /**
     * Logs a numbered checkpoint under a per-id tag, only when DEBUG_PROGUARD is true.
     */
    private void printProguardDebug(int id, String msg) {
        if(DEBUG_PROGUARD) {
        	Log.d(getProguardDebugTag(id, msg), "Running check number: " + id + (msg!=null ? msg:""));
        }
    }

}
