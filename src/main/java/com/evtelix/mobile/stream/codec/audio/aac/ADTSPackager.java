package com.evtelix.mobile.stream.codec.audio.aac;

import java.nio.ByteBuffer;

/**
 * Writes the 7-byte ADTS header (no CRC) of an AAC frame.
 */
public class ADTSPackager {

    public static final int ADTS_HEADER_LENGTH = 7;

    /**
     * Puts the header at the buffer's position.
     *
     * @param length        size of the raw AAC frame that follows the header
     * @param samplingIndex index into {@link AACSpecs#AAC_SAMPLE_RATES}
     * @param profile       audio object type (2 for AAC LC)
     * @param channelConfig channel configuration (1 for mono)
     */
    public static void addADTStoBuffer(ByteBuffer buffer, int length, int samplingIndex, int profile, int channelConfig) {
        int frameLength = length + ADTS_HEADER_LENGTH;
        buffer.put((byte) 0xFF);
        buffer.put((byte) 0xF1);
        buffer.put((byte) (((profile - 1) << 6) | (samplingIndex << 2) | (channelConfig >> 2)));
        buffer.put((byte) (((channelConfig & 3) << 6) | (frameLength >> 11)));
        buffer.put((byte) ((frameLength >> 3) & 0xFF));
        buffer.put((byte) (((frameLength & 7) << 5) | 0x1F));
        buffer.put((byte) 0xFC);
    }
}
