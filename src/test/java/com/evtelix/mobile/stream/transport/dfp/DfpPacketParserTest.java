/*
 * Checks DfpPacketParser, which reads raw bytes into the received buffer and passes video payloads
 * to a listener. bytes turns a packet into its wire form, which tests feed to readBytes whole,
 * split across reads or joined with other message types. Results are then read from received and
 * listened. The assertions also fix parts of the layout: the total length as an int at offset 4
 * and the message type at offset 9.
 */
package com.evtelix.mobile.stream.transport.dfp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.PacketBufferTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DfpPacketParserTest {

    /**
     * Eight video slots; the parser enqueues each packet it completes here.
     */
    private final PacketBuffer<DfpPacket> received = PacketBufferTest.buffer(Packet.Type.Video, 8);
    private final DfpPacketParser parser = new DfpPacketParser(received);
    /**
     * Arrays handed to the packet listener, in call order.
     */
    private final List<byte[]> listened = new ArrayList<>();

    /**
     * Wire form is header, then each extra payload array, then the payload's remaining bytes;
     * get(header) is relative, so it moves the header buffer to its end, and payload.array()
     * throws unless the buffer is array-backed.
     */
    static byte[] bytes(DfpPacket packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[packet.getHeaderBuf().remaining()];
        packet.getHeaderBuf().get(header);
        out.write(header, 0, header.length);
        for (byte[] extra : packet.getExtraPayloadData()) {
            out.write(extra, 0, extra.length);
        }
        ByteBuffer payload = packet.getPayloadBufRef();
        out.write(payload.array(), payload.position(), payload.remaining());
        return out.toByteArray();
    }

    /**
     * sps goes out as extra data ahead of the frame and may be null, as for the audio packet;
     * every packet gets device cam1 and frame type H264I whatever its media type.
     */
    private static DfpPacket dataPacket(DfpPacket.MediaType mediaType, byte[] sps, byte[] frame) {
        DfpPacket packet = new DfpPacket();
        packet.setBufferContentAndFlip(frame);
        packet.addExtraPayloadData(sps, null);
        packet.setBufferAttributes("cam1", mediaType, DfpPacket.FrameType.H264I);
        return packet;
    }

    @Test
    public void dataPacketComesOutWithItsTypesAndFrame() throws Exception {
        parser.setOnPacketAvailableListener(listened::add);
        byte[] wire = bytes(dataPacket(DfpPacket.MediaType.Video, new byte[]{0, 0, 1, 0x67}, new byte[]{0, 0, 1, 0x65, 9}));
        // 4 extra bytes plus 5 frame bytes, so the length field must be DATA_HEADER_LENGTH + 9.
        assertEquals(DfpPacket.DATA_HEADER_LENGTH + 9, ByteBuffer.wrap(wire).getInt(4));

        // a complete packet is parsed at once, though nothing follows it
        parser.readBytes(ByteBuffer.wrap(wire));
        DfpPacket packet = received.acquire();
        assertEquals(DfpPacket.MediaType.Video, packet.getMediaType());
        assertEquals(DfpPacket.FrameType.H264I, packet.getFrameType());
        // After parsing, the payload is the extra data and the frame joined, 9 bytes, and the
        // listener must get the same bytes.
        byte[] frame = {0, 0, 1, 0x67, 0, 0, 1, 0x65, 9};
        byte[] payload = new byte[packet.getLength()];
        packet.getPayloadBufRef().get(payload);
        assertArrayEquals(frame, payload);
        assertArrayEquals(frame, listened.get(0));
    }

    @Test
    public void packetSplitAcrossReadsWaitsForItsFrameAndAudioIsNotListened() throws Exception {
        parser.setOnPacketAvailableListener(listened::add);
        // Audio with no extra data and a 4-byte frame.
        byte[] wire = bytes(dataPacket(DfpPacket.MediaType.Audio, null, new byte[]{1, 2, 3, 4}));
        // the first read ends inside the header
        parser.readBytes(ByteBuffer.wrap(wire, 0, 5).slice());
        // slice makes each read start at index 0 of its own window; bytes 5 to 19 still leave the
        // packet incomplete, so nothing is enqueued yet.
        parser.readBytes(ByteBuffer.wrap(wire, 5, 15).slice());
        assertEquals(0, received.getInPacketsCount());
        // The rest completes the packet, which as audio is enqueued but never passed to the
        // listener.
        parser.readBytes(ByteBuffer.wrap(wire, 20, wire.length - 20).slice());
        assertEquals(DfpPacket.MediaType.Audio, received.acquire().getMediaType());
        assertTrue(listened.isEmpty());
    }

    @Test
    public void deviceDataAndConnectionPacketsAreReadWholeInOneRead() throws Exception {
        DfpDeviceDataPacket deviceData = new DfpDeviceDataPacket();
        deviceData.update(48.85, 2.35);
        byte[] json = deviceData.getPayloadJSON().toString().getBytes("US-ASCII");
        byte[] deviceBytes = bytes(deviceData);
        // A length of 10 plus the JSON length means a 10-byte header, whose byte 9 must carry the
        // DeviceData message type.
        assertEquals(10 + json.length, ByteBuffer.wrap(deviceBytes).getInt(4));
        assertEquals(DfpPacket.MessageType.DeviceData.value, deviceBytes[9]);
        assertTrue(new String(deviceBytes, "US-ASCII").endsWith("\"lat\":\"48.85\",\"long\":\"2.35\"}"));

        // Device data and two connection packets of different lengths come before a one-byte video
        // packet in a single read, and the first packet acquired must be that video packet.
        byte[] connection = bytes(DfpPacket.newConnectionPacket("cam1", "pw"));
        byte[] data = bytes(dataPacket(DfpPacket.MediaType.Video, null, new byte[]{7}));
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(deviceBytes);
        stream.write(connection);
        stream.write(bytes(DfpPacket.newConnectionPacket("cam1", "longer password")));
        stream.write(data);
        parser.readBytes(ByteBuffer.wrap(stream.toByteArray()));
        assertEquals(7, received.acquire().getPayloadBufRef().get(0));
        // A byte with no matching MediaType must map to null.
        assertNull(DfpPacket.MediaType.getByValue((byte) 9));
    }
}
