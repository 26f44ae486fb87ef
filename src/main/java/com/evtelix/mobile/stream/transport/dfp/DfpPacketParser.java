/*
 * Rebuilds DFP messages from byte chunks that may split a message or hold several. readBytes
 * appends each chunk to the bytes left from earlier calls and parses in a loop, keeping one holder
 * for the message in progress so parsing resumes where it stopped when more bytes arrive.
 * Connection and device-data messages are read and only logged. Each data frame is copied into a
 * packet taken from the packet buffer and enqueued, and video frames also go to the listener. A
 * negative or too small size drops everything buffered.
 */
package com.evtelix.mobile.stream.transport.dfp;

import android.util.Log;

import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.PacketBufferException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

public class DfpPacketParser {
	
	private static final String TAG = DfpPacketParser.class.getSimpleName();
	private boolean log = false;
	
	private PacketBuffer<DfpPacket> mPacketBuffer;
	private OnPacketAvailableListener onPacketAvailableListener;
	
	/**
	 * Created on first use and then reused for the life of the parser, so the device name from the
	 * last connection message is attached to every later data packet.
	 */
	private DfpPacketHolder currentPacket = null;
	
	private ByteBuffer buffer = null;
	private static final int HEADER_SIZE = 50;
	private byte[] deviceNameBytes = new byte[DfpPacket.DEVICE_NAME_LENGTH];
	private byte[] passwordBytes;
	private byte[] frameData;
	private byte[] intBytes = new byte[4];
	
	public DfpPacketParser(PacketBuffer<DfpPacket> aPacketBuffer) {
		super();
		mPacketBuffer = aPacketBuffer;
	}
	
	public synchronized void readBytes(ByteBuffer newFrame) throws PacketBufferException {
		
		// Reading to the end and then flipping makes the chunk span from index 0 to its old limit:
		// position 5 and limit 100 become position 0 and limit 100, so bytes before the original
		// position are included.
		newFrame.get(new byte[newFrame.remaining()]);
		((Buffer) newFrame).flip();
		
		//copiando o lixo que sobrou mais o pacote inteiro
		if (this.buffer != null && this.buffer.remaining() > 0) {
			// With 6 leftover bytes and a 100-byte chunk, a 106-byte buffer holds both in arrival
			// order.
			ByteBuffer temp = ByteBuffer.allocate(this.buffer.remaining() + newFrame.remaining());
			temp.put(this.buffer);
			temp.put(newFrame);
			this.buffer = (ByteBuffer) ((Buffer) temp).flip();// atribui o buffer atual (maior) para o buffer de trabalho
		} else {// se nao sobrou nada, aloca so o do novo pacote
			this.buffer = ByteBuffer.allocate(newFrame.limit());
			this.buffer.put(newFrame);
			((Buffer) this.buffer).flip();
		}

		// one call parses every complete packet that the buffer holds
		do {
			if(currentPacket == null) {
				currentPacket = new DfpPacketHolder();
			}
		
			// lendo cabecalho caso ainda nao tenha lido
			if (!currentPacket.hasHeader) {
				// The fields read below are a 4-byte id, a 4-byte size, one protocol byte and one
				// message type byte, with the ints read big-endian; the id and protocol are only
				// logged.
				if (this.buffer.remaining() < DfpPacket.PROTOCOL_HEADER_LENGTH) {
					return; // waiting for the rest of the header
				}
				this.buffer.get(intBytes);
				ByteBuffer w = ByteBuffer.wrap(intBytes).order(ByteOrder.BIG_ENDIAN);
				String idStr = Integer.toHexString(w.getInt());
				log("Id: " + idStr);
			
				// SIZE
				this.buffer.get(intBytes);
				w = ByteBuffer.wrap(intBytes).order(ByteOrder.BIG_ENDIAN);
				int size = w.getInt();
				currentPacket.size = size;
				log("Size: " + size);
				// PROTOCOL
				byte protocol = this.buffer.get();
				log("Protocol " + protocol);
				// MESSAGE TYPE
				byte mt = this.buffer.get();
				currentPacket.messageType = mt;
				log("MessageType " + mt);
			
				currentPacket.hasHeader = true;
			}

			if (currentPacket.size < 0) {
				log("Invalid packet size: " + currentPacket.size);
				discardBuffered();
				return;
			}

			// VALIDATING PACKET (size counts the 10 header bytes already read)
			if (this.buffer.remaining() < currentPacket.size - DfpPacket.PROTOCOL_HEADER_LENGTH) {
				log("Remaining after read **b remaining " + this.buffer.remaining() + " size: " + currentPacket.size);
				return;
			}
		
			// CONNECTION PACKET or Device data packet
			if (currentPacket.messageType == DfpPacket.MessageType.Connection.value || currentPacket.messageType == DfpPacket.MessageType.DeviceData.value) {
				if(currentPacket.messageType == DfpPacket.MessageType.Connection.value) {
					// Ensures that the password length computed below is not negative.
					if (currentPacket.size < DfpPacket.PROTOCOL_HEADER_LENGTH + DfpPacket.DEVICE_NAME_LENGTH + 1) {
						log("Invalid connection packet size: " + currentPacket.size);
						discardBuffered();
						return;
					}
					// DEVICE NAME sizevar(1)
					int sizeDeviceName = this.buffer.get();
					log("Name size: " + sizeDeviceName);
					// The name length byte is only logged; the name field is read as
					// DEVICE_NAME_LENGTH bytes and trimmed.
					this.buffer.get(deviceNameBytes);
					String deviceName = new String(deviceNameBytes);
					log("Device Name " + deviceName);
					currentPacket.deviceName = deviceName.trim();
					currentPacket.hasData=true;
					// The password array is reused while successive connection messages carry the
					// same password length.
					if (passwordBytes == null || passwordBytes.length != currentPacket.size - DfpPacket.PROTOCOL_HEADER_LENGTH - DfpPacket.DEVICE_NAME_LENGTH - 1) {
						// header, device name and its size byte come before the password
						passwordBytes = new byte[currentPacket.size - DfpPacket.PROTOCOL_HEADER_LENGTH - DfpPacket.DEVICE_NAME_LENGTH - 1];
					}
					this.buffer.get(passwordBytes);
					log("Password length: " + passwordBytes.length);
					currentPacket.reset();
				}
				else if(currentPacket.messageType == DfpPacket.MessageType.DeviceData.value) {
					if (currentPacket.size < DfpPacket.PROTOCOL_HEADER_LENGTH) {
						log("Invalid device data packet size: " + currentPacket.size);
						discardBuffered();
						return;
					}
					currentPacket.hasData = true;
					// The body is everything after the header; for example, size 60 leaves 50
					// bytes.
					byte[] deviceData = new byte[currentPacket.size - DfpPacket.PROTOCOL_HEADER_LENGTH];
					this.buffer.get(deviceData);
					log("Device data: " + new String(deviceData));
					currentPacket.reset();
				}
			} else {// DATA PACKET
				// DEVICE NAME sizevar(1)
				if(currentPacket.frameSize == 0) {
					// Runs only when frameSize is 0, meaning the fields before the frame are
					// unread. A frame left incomplete keeps its frameSize, so the next call goes
					// straight to the payload.
					int sizeDeviceName = this.buffer.get();
					log("Name size: " + sizeDeviceName);
					((Buffer) this.buffer).position(this.buffer.position() + DfpPacket.DEVICE_NAME_LENGTH);// alternativa para nao considerar este campo
					// MEDIA TYPE
					byte mediaType = this.buffer.get();
					currentPacket.mediaType = mediaType;
					// Read big-endian, the default order of the heap buffers built above.
					short frameType = this.buffer.getShort();
					currentPacket.frameType = frameType;
					// FRAME SIZE
					this.buffer.get(intBytes);
					ByteBuffer w = ByteBuffer.wrap(intBytes).order(ByteOrder.BIG_ENDIAN);
				
					int frameSize = w.getInt();
					log("Frame Size "+frameSize);
					if (frameSize < 0) {
						log("Invalid frame size: " + frameSize);
						discardBuffered();
						return;
					}
					currentPacket.frameSize = frameSize;
				}
			
				if (this.buffer.remaining() < currentPacket.frameSize) {
					// VALIDATING BUFFER (WAITING FOR THE FRAME)
					log("Remaining after read **c remaining " + this.buffer.remaining() + " size: " + currentPacket.size);
					return;
				}
			
				// frameData is reused when the size repeats, and the listener gets this same
				// array, so a listener must copy any bytes it keeps past the next frame of that
				// size.
				if(frameData == null) {
					frameData = new byte[currentPacket.frameSize];
				} else if (frameData.length != currentPacket.frameSize) {
					frameData = new byte[currentPacket.frameSize];
				}
			
				// FRAME PAYLOAD
				log("buffer legtn " + this.buffer.remaining());
				this.buffer.get(frameData);
				currentPacket.data = frameData;
			
				pushPacketBuffer();
			
				if(onPacketAvailableListener != null && currentPacket.mediaType == DfpPacket.MediaType.Video.value) {
					onPacketAvailableListener.onPacket(frameData);
				}
			
				currentPacket.reset();
			}
		
			// The loop stops once every byte is used; a partial header or body returns earlier and
			// waits in this.buffer for the next call.
			log("Remaining after read **d " + this.buffer.remaining());
		} while (this.buffer.remaining() > 0);
		
	}
	
	public static String print(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		sb.append("[ ");
		for (byte b : bytes) {
			sb.append(String.format("0x%02X ", b));
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Logs the current time, then takes a free packet with a 10 ms wait. It tags the packet with
	 * the held device name, media type and frame type, and fills its payload with the frame,
	 * flipped for reading.
	 */
	private void pushPacketBuffer() throws PacketBufferException {
		String nowStr = String.valueOf(System.currentTimeMillis());
		Log.d(TAG, "Contra:  " + print(nowStr.getBytes()));
		DfpPacket packet = mPacketBuffer.dequeue(10, TimeUnit.MILLISECONDS);
		packet.setBufferAttributes(currentPacket.deviceName, DfpPacket.MediaType.getByValue(currentPacket.mediaType), DfpPacket.FrameType.getByValue(currentPacket.frameType));
		ByteBuffer packetBuffer = packet.getPayloadBuf(currentPacket.frameSize);
		packetBuffer.put(currentPacket.data);
		((Buffer) packetBuffer).flip(); 
		
		mPacketBuffer.enqueue(packet);
	}
	
	public void setOnPacketAvailableListener(OnPacketAvailableListener aOnPacketAvailableListener) {
		onPacketAvailableListener = aOnPacketAvailableListener;
	}
	
	private void log(String msg) {
		if(log) {
			Log.d(TAG, msg);
		}
	}
	
	private void discardBuffered() {
		((Buffer) this.buffer).position(this.buffer.limit());
		// All unread bytes were skipped just above, so the next call starts from a new buffer and
		// reads a fresh header.
		currentPacket.reset();
	}
	
	public interface OnPacketAvailableListener {
		void onPacket(byte[] frameData);
	}
	
	public static class DfpPacketHolder {
		int size;
		byte messageType;
		boolean hasHeader;
		boolean hasData;
		byte mediaType;
		short frameType;
		int frameSize;
		String deviceName = "";

		byte []data;
        
        /**
         * Clears only the progress flags and frameSize; size, the types, deviceName and data stay
         * until they are overwritten.
         */
        public void reset() {
        	hasHeader = false;
        	hasData = false;
        	frameSize = 0;
        }
	}
}
