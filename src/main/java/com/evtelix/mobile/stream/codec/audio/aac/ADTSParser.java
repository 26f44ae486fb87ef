package com.evtelix.mobile.stream.codec.audio.aac;

import java.nio.ByteBuffer;

/**
 * Reads the fixed part of an ADTS header.
 */
public class ADTSParser {

    public static class Header {
        private final int mObjectType;
        private final int mSamplingIndex;
        private final int mChanConfig;

        Header(int objectType, int samplingIndex, int chanConfig) {
            mObjectType = objectType;
            mSamplingIndex = samplingIndex;
            mChanConfig = chanConfig;
        }

        public int getObjectType() {
            return mObjectType;
        }

        public int getSamplingIndex() {
            return mSamplingIndex;
        }

        public int getChanConfig() {
            return mChanConfig;
        }
    }

    /**
     * Reads the header at the buffer's position and moves past it. Returns null when the bytes
     * there are no ADTS header.
     */
    public static Header read(ByteBuffer buffer) {
        if (buffer.remaining() < ADTSPackager.ADTS_HEADER_LENGTH) {
            return null;
        }
        byte[] h = new byte[ADTSPackager.ADTS_HEADER_LENGTH];
        buffer.get(h);
        if ((h[0] & 0xFF) != 0xFF || (h[1] & 0xF6) != 0xF0) {
            return null;
        }
        int samplingIndex = (h[2] >> 2) & 0x0F;
        if (samplingIndex >= AACSpecs.AAC_SAMPLE_RATES.length) {
            return null;
        }
        int objectType = ((h[2] >> 6) & 0x03) + 1;
        int chanConfig = ((h[2] & 0x01) << 2) | ((h[3] >> 6) & 0x03);
        return new Header(objectType, samplingIndex, chanConfig);
    }
}
