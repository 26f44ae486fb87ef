/*
 * Subclasses implement start and stop and move packets with the protected helpers below. Each
 * helper finds this wrapper's packet buffer by type through the shared EncodingContext, so the
 * wrappers and the sender work on the same buffers.
 */
package com.evtelix.mobile.stream.transport;

import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.codec.MediaEncoderException;

/**
 * Turns one encoder's output into packets of one type: it takes them from the packet buffer of
 * that type, fills them from the encoder output and queues them for the sender.
 */
public abstract class PacketWrapper<T extends Packet> {

    private final EncodingContext mEncodingContext;
    private final Packet.Type mType;
    protected final MediaCodecBuffer mMediaCodecBuffer;

    public PacketWrapper(EncodingContext context, Packet.Type type) {
        mEncodingContext = context;
        mType = type;
        // A Video wrapper reads the video output; a wrapper of any other type reads the audio
        // output.
        mMediaCodecBuffer = context.getOutputBuffer(type);
    }

    public abstract void start();

    public abstract void stop();

    public EncodingContext getEncodingContext() {
        return mEncodingContext;
    }

    public EncodeSession getSession() {
        return mEncodingContext.getSession();
    }

    @SuppressWarnings("unchecked")
    private PacketBuffer<T> getPacketBuffer() {
        // The holder is stored with a wildcard type, so the cast gives each wrapper its own packet
        // type. The buffer is looked up on every call rather than kept.
        return (PacketBuffer<T>) mEncodingContext.getBufferHolder().get(mType);
    }

    protected T dequeueOutputPacket() throws MediaEncoderException {
        try {
            return getPacketBuffer().dequeue();
        } catch (PacketBufferException e) {
            // Turns the buffer's error into the exception type that encoder-side code already
            // handles.
            throw new MediaEncoderException(e.getMessage());
        }
    }

    protected T dequeueGuaranteedOutputPacket() {
        return getPacketBuffer().dequeueGuaranteed();
    }

    protected void enqueueOutputPacket(T packet) {
        getPacketBuffer().enqueue(packet);
    }

    protected void recyclePacket(T packet) {
        getPacketBuffer().recycle(packet);
    }

    protected void markBufferToCurrentPosition() {
        // Marks the holder as a whole; no packet type is passed.
        mEncodingContext.getBufferHolder().markPosition();
    }
}
