package com.evtelix.mobile.stream.transport.dfp;

import com.evtelix.mobile.stream.transport.Packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A DFP packet. Every packet starts with a 10-byte header: id (4), size of the whole packet (4),
 * protocol (1) and message type (1). A data packet goes on with device name size (1), device name
 * (32, zero padded), media type (1), frame type (2) and frame size (4), then the frame: any extra
 * payload data (SPS, PPS) first, then the payload.
 */
public class DfpPacket extends Packet {

    public static final int PROTOCOL_HEADER_LENGTH = 10;
    public static final int DATA_HEADER_LENGTH = 50;
    public static final int DEVICE_NAME_LENGTH = 32;
    private static final byte PROTOCOL = 1;

    public enum MessageType {
        Data(1), Connection(2), DeviceData(3);

        public final byte value;

        MessageType(int value) {
            this.value = (byte) value;
        }
    }

    public enum MediaType {
        Audio(1), Video(2);

        public final byte value;

        MediaType(int value) {
            this.value = (byte) value;
        }

        public static MediaType getByValue(byte value) {
            for (MediaType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum FrameType {
        H264I(1), H264P(2);

        public final short value;

        FrameType(int value) {
            this.value = (short) value;
        }

        public static FrameType getByValue(short value) {
            for (FrameType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    protected MessageType mMessageType = MessageType.Data;
    protected ByteBuffer mHeaderBuf = ByteBuffer.allocate(DATA_HEADER_LENGTH);
    private final List<byte[]> mExtraPayloadData = new ArrayList<>();
    private String mDeviceName = "";
    private MediaType mMediaType = MediaType.Video;
    private FrameType mFrameType = FrameType.H264P;

    public DfpPacket() {
    }

    /**
     * The connection packet that opens a stream: device name size, device name and password.
     */
    public static DfpPacket newConnectionPacket(String deviceName, String password) {
        DfpPacket packet = new DfpPacket();
        packet.mMessageType = MessageType.Connection;
        byte[] passwordBytes = password.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer payload = packet.getPayloadBuf(1 + DEVICE_NAME_LENGTH + passwordBytes.length);
        putDeviceName(payload, deviceName);
        payload.put(passwordBytes);
        ((Buffer) payload).flip();
        return packet;
    }

    private static void putDeviceName(ByteBuffer buffer, String deviceName) {
        byte[] name = deviceName == null ? new byte[0] : deviceName.getBytes(StandardCharsets.US_ASCII);
        int length = Math.min(name.length, DEVICE_NAME_LENGTH);
        buffer.put((byte) length);
        buffer.put(name, 0, length);
        buffer.put(new byte[DEVICE_NAME_LENGTH - length]);
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public FrameType getFrameType() {
        return mFrameType;
    }

    /**
     * Writes the header for the current payload and returns it ready to be read.
     */
    public ByteBuffer getHeaderBuf() {
        ((Buffer) mHeaderBuf).clear();
        ((Buffer) mHeaderBuf).position(PROTOCOL_HEADER_LENGTH);
        if (mMessageType == MessageType.Data) {
            putDeviceName(mHeaderBuf, mDeviceName);
            mHeaderBuf.put(mMediaType.value);
            mHeaderBuf.putShort(mFrameType.value);
            mHeaderBuf.putInt(getPayloadSize());
        }
        writeProtocolHeader(mHeaderBuf.position() + getPayloadSize());
        return mHeaderBuf;
    }

    /**
     * Writes the 10 protocol bytes at the start of the header buffer and leaves the buffer ready
     * to be read up to what was written.
     */
    protected void writeProtocolHeader(int size) {
        int end = Math.max(mHeaderBuf.position(), PROTOCOL_HEADER_LENGTH);
        mHeaderBuf.putInt(0, getId());
        mHeaderBuf.putInt(4, size);
        mHeaderBuf.put(8, PROTOCOL);
        mHeaderBuf.put(9, mMessageType.value);
        ((Buffer) mHeaderBuf).limit(end);
        ((Buffer) mHeaderBuf).position(0);
    }

    /**
     * The frame size: the extra payload data and the remaining payload.
     */
    public int getPayloadSize() {
        int size = getLength();
        for (byte[] extra : mExtraPayloadData) {
            size += extra.length;
        }
        return size;
    }

    public void setBufferAttributes(String deviceName, MediaType mediaType, FrameType frameType) {
        mDeviceName = deviceName;
        mMediaType = mediaType;
        mFrameType = frameType;
    }

    public void setBufferContentAndFlip(byte[] content) {
        ByteBuffer payload = getPayloadBuf(content.length);
        payload.put(content);
        ((Buffer) payload).flip();
    }

    /**
     * Data sent ahead of the payload, in the order given; null entries are left out.
     */
    public void addExtraPayloadData(byte[]... data) {
        for (byte[] extra : data) {
            if (extra != null) {
                mExtraPayloadData.add(extra);
            }
        }
    }

    public List<byte[]> getExtraPayloadData() {
        return mExtraPayloadData;
    }

    @Override
    public void clearPayloadBuffer() {
        super.clearPayloadBuffer();
        mExtraPayloadData.clear();
    }
}
