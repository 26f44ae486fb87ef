/*
 * Pairs a sampling rate from a fixed set with a bit rate; EncodeSession tries the rates in
 * declaration order while probing, and ProfileBuffer stores the rate by enum name.
 */
package com.evtelix.mobile.stream.codec;

import com.evtelix.mobile.stream.codec.audio.aac.AACSpecs;

/**
 * Microphone and AAC encoder settings: mono, 16-bit PCM at samplingRate, encoded at bitRate.
 */
public class AudioSettings {

    public enum SamplingRate {
        /**
         * Declaration order is the probe's order, so 44100 Hz is tried first; each rate here
         * appears in AACSpecs.AAC_SAMPLE_RATES.
         */
        HZ_44100(44100), HZ_48000(48000), HZ_32000(32000), HZ_22050(22050), HZ_16000(16000), HZ_8000(8000);

        private final int mRate;

        SamplingRate(int rate) {
            mRate = rate;
        }

        public int getRate() {
            return mRate;
        }

        /**
         * The sampling frequency index of ADTS headers.
         */
        public int getId() {
            // Linear search of the table: 48000 is at index 3 and 8000 at index 11.
            for (int i = 0; i < AACSpecs.AAC_SAMPLE_RATES.length; i++) {
                if (AACSpecs.AAC_SAMPLE_RATES[i] == mRate) {
                    return i;
                }
            }
            throw new IllegalStateException("No AAC index for " + mRate);
        }
    }

    public final SamplingRate samplingRate;
    public final int bitRate;

    public AudioSettings(SamplingRate samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
