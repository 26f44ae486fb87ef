/*
 * Wires the streaming parts together. One part is a DFP transport whose two packet buffers sit in
 * one BufferHolder, which the encoding context and the transport both share. The other is an
 * EncodeSession wrapped in a Bootstrap for probing profiles. The transport and the session are
 * built independently, and EncodeSession.startEncoding takes an EncodingContext to feed encoder
 * output into.
 */
package com.evtelix.mobile.stream;

import android.app.Activity;
import android.content.Context;

import com.evtelix.mobile.stream.net.Connection;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.PacketWrapper;
import com.evtelix.mobile.stream.transport.StreamTransport;
import com.evtelix.mobile.stream.transport.dfp.DfpAudioPacketWrapper;
import com.evtelix.mobile.stream.transport.dfp.DfpH264VideoPacketWrapper;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the app's parts: the transport that streams to the server, and encode sessions.
 */
public class Bootstrap {

    /**
     * Makes a new DfpPacket for either call, ignoring the packet type and the extra argument, so
     * one builder serves both the audio and the video buffer.
     */
    public static final PacketBuffer.PacketBuilder<DfpPacket> DFP_PACKET_BUILDER = new PacketBuffer.PacketBuilder<DfpPacket>() {
        @Override
        public DfpPacket build(Packet.Type type) {
            return new DfpPacket();
        }

        @Override
        public DfpPacket build(Packet.Type type, Object extra) {
            return new DfpPacket();
        }
    };

    private final EncodeSession mEncodeSession;

    private Bootstrap(EncodeSession encodeSession) {
        mEncodeSession = encodeSession;
    }

    public EncodeSession getEncodeSession() {
        return mEncodeSession;
    }

    /**
     * A session of its own, for probing the device's profiles.
     */
    public static Bootstrap buildTestEncodeSession(Activity activity) {
        return new Bootstrap(new EncodeSession(activity));
    }

    /**
     * The DFP transport: audio and video buffers of DfpPackets, their two wrappers and a connection
     * to AppParams' server.
     */
    public static StreamTransport<DfpPacket> buildTransportForEvtelixCamPro(Context context) {
        // Audio and video get separate buffers made by the same builder; the holder is then passed
        // to both the encoding context and the transport, so both refer to the same buffers.
        PacketBuffer.BufferHolder<DfpPacket> bufferHolder = new PacketBuffer.BufferHolder<>(
                new PacketBuffer<>(DFP_PACKET_BUILDER, Packet.Type.Audio), new PacketBuffer<>(DFP_PACKET_BUILDER, Packet.Type.Video));
        EncodingContext encodingContext = new EncodingContext(bufferHolder);
        // Both wrappers are built on the one encoding context created above.
        List<PacketWrapper<DfpPacket>> wrappers = Arrays.<PacketWrapper<DfpPacket>>asList(
                new DfpH264VideoPacketWrapper(encodingContext), new DfpAudioPacketWrapper(encodingContext));
        return new StreamTransport<>(context, bufferHolder, encodingContext, new Connection(), wrappers);
    }
}
