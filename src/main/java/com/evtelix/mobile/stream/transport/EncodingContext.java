package com.evtelix.mobile.stream.transport;

import com.evtelix.mobile.stream.EncodeSession;

import java.util.HashMap;
import java.util.Map;

/**
 * What the packet wrappers of one transport share: its parameters (such as "deviceName"), its
 * packet buffers, the encode session and the encoders' output of each packet type.
 */
public class EncodingContext {

    private final Map<String, String> mParameters = new HashMap<>();
    private final PacketBuffer.BufferHolder<?> mBufferHolder;
    private final MediaCodecBuffer mVideoOutput = new MediaCodecBuffer();
    private final MediaCodecBuffer mAudioOutput = new MediaCodecBuffer();
    private EncodeSession mSession;

    public EncodingContext(PacketBuffer.BufferHolder<?> bufferHolder) {
        mBufferHolder = bufferHolder;
    }

    public String getParameter(String name) {
        return mParameters.get(name);
    }

    public void setParameter(String name, String value) {
        mParameters.put(name, value);
    }

    public PacketBuffer.BufferHolder<?> getBufferHolder() {
        return mBufferHolder;
    }

    public EncodeSession getSession() {
        return mSession;
    }

    public void setSession(EncodeSession session) {
        mSession = session;
    }

    public MediaCodecBuffer getOutputBuffer(Packet.Type type) {
        return type == Packet.Type.Video ? mVideoOutput : mAudioOutput;
    }
}
