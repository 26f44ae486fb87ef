package com.evtelix.mobile.stream.transport;

import android.media.MediaCodec;

import com.evtelix.mobile.stream.codec.MediaEncoderException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands an encoder's output buffers from the thread that drains the encoder to the packet wrapper
 * that puts them into packets.
 */
public class MediaCodecBuffer {

    private static final int CAPACITY = 64;

    private static class Output {
        final byte[] data;
        final MediaCodec.BufferInfo info;

        Output(byte[] data, MediaCodec.BufferInfo info) {
            this.data = data;
            this.info = info;
        }
    }

    private final LinkedBlockingQueue<Output> mOutputs = new LinkedBlockingQueue<>(CAPACITY);
    private volatile boolean mClosed;
    private MediaCodec.BufferInfo mLastBufferInfo;

    /**
     * Empties the buffer and lets put wait again after a close.
     */
    public void open() {
        mOutputs.clear();
        mClosed = false;
    }

    /**
     * Copies an encoder output (info.offset, info.size). An output that finds the buffer full is
     * dropped, so that the encoder never waits for the network.
     */
    public void offer(ByteBuffer output, MediaCodec.BufferInfo info) {
        byte[] data = new byte[info.size];
        ((Buffer) output).position(info.offset);
        output.get(data);
        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
        copy.set(0, info.size, info.presentationTimeUs, info.flags);
        mOutputs.offer(new Output(data, copy));
    }

    public ByteBuffer put(Packet packet) throws MediaEncoderException {
        return put(packet, 0);
    }

    /**
     * Waits for the next encoder output and copies it into the packet's payload after offset
     * bytes. Returns the payload buffer, at position 0 and limited to offset + the output's size.
     *
     * @throws MediaEncoderException when the buffer is closed or the thread interrupted
     */
    public ByteBuffer put(Packet packet, int offset) throws MediaEncoderException {
        try {
            Output output = null;
            while (output == null) {
                if (mClosed) {
                    throw new MediaEncoderException("Encoder output is closed");
                }
                output = mOutputs.poll(50, TimeUnit.MILLISECONDS);
            }
            ByteBuffer payload = packet.getPayloadBuf(offset + output.data.length);
            ((Buffer) payload).position(offset);
            payload.put(output.data);
            ((Buffer) payload).position(0);
            packet.setPresentationTimestampUs(output.info.presentationTimeUs);
            mLastBufferInfo = output.info;
            return payload;
        } catch (InterruptedException e) {
            throw new MediaEncoderException("Interrupted while waiting for the encoder");
        }
    }

    public MediaCodec.BufferInfo getLastBufferInfo() {
        return mLastBufferInfo;
    }

    /**
     * Ends a waiting put, and every later one, with a MediaEncoderException.
     */
    public void close() {
        mClosed = true;
    }
}
