/*
 * Robolectric tests of the audio playback path. Payloads are queued into a PacketBuffer, a
 * decoder-player is run over it, and ShadowAudioTrack's data listener collects every byte written
 * to an AudioTrack. One test checks the ADTS header writer against the parser. One feeds
 * ADTS-framed AAC through a shadow MediaCodec decoder that copies input to output and records the
 * format it was configured with. One plays raw PCM packets. Each playback test registers the
 * listener, waits until enough bytes have arrived, sets end of stream and then waits for the track
 * to be released; the listener is removed after every test.
 */
package com.evtelix.mobile.stream.codec.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.AudioTrack;
import android.media.MediaFormat;

import com.evtelix.mobile.stream.codec.audio.aac.ADTSPackager;
import com.evtelix.mobile.stream.codec.audio.aac.ADTSParser;
import com.evtelix.mobile.stream.pro.Device;
import com.evtelix.mobile.stream.transport.Packet;
import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.PacketBufferTest;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayersTest {

    /**
     * Audio-typed buffer of 16 packets from the test helper; write() takes a packet from it, fills
     * it and enqueues it again, and the AAC test queues 13 payloads before its player runs.
     */
    private final PacketBuffer<DfpPacket> packets = PacketBufferTest.buffer(Packet.Type.Audio, 16);
    /**
     * Guarded by its own monitor because the listener and the test's size checks may run on
     * different threads.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Last track that received data; volatile because the listener sets it and the test thread
     * reads it afterwards.
     */
    private volatile AudioTrack playing;
    private final ShadowAudioTrack.OnAudioDataWrittenListener track = (audioTrack, data, format) -> {
        playing = audioTrack;
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(track);
    }

    private void write(byte[] payload) throws Exception {
        DfpPacket packet = packets.dequeue();
        packet.setBufferContentAndFlip(payload);
        packets.enqueue(packet);
    }

    private void expectTheTrackReleased() throws InterruptedException {
        // A released AudioTrack reports STATE_UNINITIALIZED; this reads playing, so it must come
        // after a wait that saw data played.
        Device.waitFor(() -> playing.getState() == AudioTrack.STATE_UNINITIALIZED);
    }

    private int playedSize() {
        synchronized (played) {
            return played.size();
        }
    }

    @Test
    public void adtsHeaderRoundTripsAndOtherBytesAreNoHeader() {
        ByteBuffer buffer = ByteBuffer.allocate(7);
        ADTSPackager.addADTStoBuffer(buffer, 505, 4, 2, 1);
        // The 13-bit frame length field reads 512, the 505 payload bytes plus the 7-byte header;
        // 0x50 holds profile 1 (object type 2 minus one) and sampling index 4, and the channel
        // config 1 spans into 0x40.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x40, 0x40, 0x1F, (byte) 0xFC}, buffer.array());
        buffer.flip();
        ADTSParser.Header header = ADTSParser.read(buffer);
        assertEquals(2, header.getObjectType());
        assertEquals(4, header.getSamplingIndex());
        assertEquals(1, header.getChanConfig());
        // These bytes do not start with the 0xFFF sync word, so read finds no header and returns
        // null.
        assertNull(ADTSParser.read(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, 0, 0})));
    }

    @Test
    public void aacFramesConfigureTheDecoderFromTheirHeaderAndArePlayed() throws Exception {
        final MediaFormat[] configured = new MediaFormat[1];
        // Shadow AAC decoder with 64-byte buffers whose codec copies each input straight to
        // output, so played bytes match the fed frames, and which keeps the configured format for
        // the checks at the end.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configured[0] = format;
                    }
                }));
        ShadowAudioTrack.addAudioDataListener(track);
        write(new byte[]{0, 0, 0, 1, 0x65, 0, 0}); // no ADTS header: dropped
        for (int i = 0; i < 12; i++) {
            ByteBuffer frame = ByteBuffer.allocate(17);
            // Each frame is a 7-byte header for a 10-byte payload, 17 bytes in all, with sampling
            // index 3 (48000 Hz) and channel config 2.
            ADTSPackager.addADTStoBuffer(frame, 10, 3, 2, 2);
            write(frame.array());
        }
        DFPAudioDecoderAutoPiped player = new DFPAudioDecoderAutoPiped(packets);
        player.run();
        // At 17 bytes per frame, waiting for 85 bytes means five frames have been played.
        Device.waitFor(() -> playedSize() >= 17 * 5);
        assertEquals(2, playing.getChannelCount());
        // The wait below expects end of stream to lead to the track being released.
        player.setIsEOStream(true);
        expectTheTrackReleased();

        assertEquals(48000, configured[0].getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, configured[0].getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // is-adts set to 1 tells the decoder its input still carries ADTS headers.
        assertEquals(1, configured[0].getInteger("is-adts"));
        // 0x11 0x90 packs object type 2, sampling index 3 and channel config 2 into 5, 4 and 4
        // bits: 00010 0011 0010 plus three zero bits.
        assertEquals(ByteBuffer.wrap(new byte[]{0x11, (byte) 0x90}), configured[0].getByteBuffer("csd-0"));
    }

    @Test
    public void pcmPacketsArePlayedAsTheyCome() throws Exception {
        ShadowAudioTrack.addAudioDataListener(track);
        for (int i = 0; i < 6; i++) {
            write(new byte[]{(byte) i, 1, 2, 3});
        }
        DFPAudioDecoderAutoPipedPCM player = new DFPAudioDecoderAutoPipedPCM(packets);
        player.run();
        // Six packets of four bytes each, 24 bytes in all.
        Device.waitFor(() -> playedSize() >= 24);
        player.setIsEOStream(true);
        expectTheTrackReleased();
        byte[] pcm = played.toByteArray();
        // The first two packets arrive unchanged and in queue order, so PCM goes to the track as
        // it comes.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 1, 1, 2, 3}, java.util.Arrays.copyOf(pcm, 8));
    }
}
