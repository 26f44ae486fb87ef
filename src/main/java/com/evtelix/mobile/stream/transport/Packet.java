package com.evtelix.mobile.stream.transport;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * A media packet held in a PacketBuffer slot: its ring flags, its timestamps and its payload.
 */
public abstract class Packet {

    public enum Type {
        Video, Audio
    }

    /**
     * Start code that separates the NAL units of an H.264 Annex B stream.
     */
    public static final byte[] ANNEX_B_START_CODE = {0, 0, 0, 1};

    private int mId;
    private Type mType;
    private boolean mAvailable;
    private boolean mQueued;
    private boolean mRecycled;
    private boolean mAcquired;
    private long mPresentationTimestampUs;
    private int mTimestampDelta;

    protected ByteBuffer mPayloadBuf;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        mAvailable = available;
    }

    public boolean isQueued() {
        return mQueued;
    }

    public void setQueued(boolean queued) {
        mQueued = queued;
    }

    public boolean isRecycled() {
        return mRecycled;
    }

    public void setRecycled(boolean recycled) {
        mRecycled = recycled;
    }

    public boolean isAcquired() {
        return mAcquired;
    }

    public void setAcquired(boolean acquired) {
        mAcquired = acquired;
    }

    public long getPresentationTimestampUs() {
        return mPresentationTimestampUs;
    }

    public void setPresentationTimestampUs(long presentationTimestampUs) {
        mPresentationTimestampUs = presentationTimestampUs;
    }

    public int getTimestampDelta() {
        return mTimestampDelta;
    }

    public void setTimestampDelta(int timestampDelta) {
        mTimestampDelta = timestampDelta;
    }

    /**
     * Returns the payload buffer, empty and limited to size bytes; it grows when it is smaller.
     */
    public ByteBuffer getPayloadBuf(int size) {
        if (mPayloadBuf == null || mPayloadBuf.capacity() < size) {
            mPayloadBuf = ByteBuffer.allocate(size);
        }
        ((Buffer) mPayloadBuf).clear();
        ((Buffer) mPayloadBuf).limit(size);
        return mPayloadBuf;
    }

    public ByteBuffer getPayloadBufRef() {
        return mPayloadBuf;
    }

    public void clearPayloadBuffer() {
        if (mPayloadBuf != null) {
            ((Buffer) mPayloadBuf).clear();
            ((Buffer) mPayloadBuf).limit(0);
        }
    }

    /**
     * Bytes of payload between the buffer's position and its limit.
     */
    public int getLength() {
        return mPayloadBuf == null ? 0 : mPayloadBuf.remaining();
    }
}
