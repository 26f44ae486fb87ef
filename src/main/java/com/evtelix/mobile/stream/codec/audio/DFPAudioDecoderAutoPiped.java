/*
 * Plays an AAC stream with ADTS framing, taken packet by packet from a PacketBuffer. A decoder
 * thread parses the first ADTS header it finds and builds a MediaCodec AAC decoder and an
 * AudioTrack from it. It then feeds each packet to the codec and writes the decoded PCM into the
 * sink of a java.nio Pipe. A player thread, started when the codec first reports its output
 * format, reads the pipe source in chunks of up to 4096 bytes and writes them to the AudioTrack.
 * Both loops stop on interrupt or when the shared volatile end-of-stream flag is set, after which
 * the decoder thread releases the codec, closes both pipe ends and releases the AudioTrack.
 */
package com.evtelix.mobile.stream.codec.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.evtelix.mobile.stream.codec.audio.aac.AACSpecs;
import com.evtelix.mobile.stream.codec.audio.aac.ADTSPackager;
import com.evtelix.mobile.stream.codec.audio.aac.ADTSParser;
import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.PacketBufferException;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

public class DFPAudioDecoderAutoPiped implements Runnable {
    private static final String TAG = DFPAudioDecoderAutoPiped.class.getSimpleName();
    private static final String CODEC_NAME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int TIMEOUT_US = 1000; /* 1ms */

    /*
     * Output buffer size multiplier applied to the AudioTrack minimum buffer size.
     */
    private static final int BUFFER_OUT_MULTIPLIER = 2;
    private static final boolean BLOCKING_AUDIO_WRITE = true;
    private static final boolean BUFFER_REFILL = BLOCKING_AUDIO_WRITE; // Depend of switch BLOCKING_AUDIO_WRITE
    /**
     * Passed to the packet buffer as its minimum threshold, with threshold refill switched on,
     * once the decoder is configured.
     */
    private static final int BUFFER_THRESHOLD = 5;
    /**
     * 16-bit output, mono unless the stream is stereo. Because skipAdts is false, the ADTS header
     * stays in each input frame and "is-adts" is set to 1.
     */
    private Setup mSetup = new Setup(AudioFormat.CHANNEL_OUT_MONO, 128000, AudioFormat.ENCODING_PCM_16BIT, false);
    /**
     * Read only by logADTS, to print the rate for the parsed sampling index.
     */
    private int[] SAMPLE_RATES = AACSpecs.AAC_SAMPLE_RATES;
    /**
     * Source of encoded packets; each acquired packet is released back to it after use, including
     * when it is not decoded.
     */
    private PacketBuffer<DfpPacket> mPacketBuffer;
    /**
     * Null until the first ADTS header is parsed; the decoder loop drops packets while it stays
     * null.
     */
    private MediaCodec mDecoder;
    /**
     * Holds the first header that parses; once it is set, later packets are not parsed and the
     * codec and AudioTrack are not rebuilt.
     */
    private ADTSParser.Header mADTSHeader;
    /**
     * Read end of the pipe, set by init() and read by the player thread; only init() starts the
     * player, so it is set before any read.
     */
    private Pipe.SourceChannel sourceChannel;

    private AudioTrack mAudioTrack;

    /**
     * Shared stop flag for both loops, volatile so that a value set through setIsEOStream from
     * another thread is seen. init() clears it on entry and sets it on exit, which also ends the
     * player loop.
     */
    private volatile boolean mIsEOStream = false;

    /**
     * Prevents a second player thread; set by startPlayerConsumer and cleared by the player thread
     * when its loop ends.
     */
    private boolean mConsumerIsStarted = false;

    public DFPAudioDecoderAutoPiped(PacketBuffer<DfpPacket> p) {
        mPacketBuffer = p;
    }

    public void setIsEOStream(boolean val) {
        mIsEOStream = val;
    }

    @Override
    public void run() {
        // init() runs on its own thread so run() returns at once; any exception from setup or
        // decoding is only printed and ends that thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    init();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Init decoder
        Thread decoderThread = new Thread(r);
        decoderThread.start();
    }

    /**
     * Synchronized together with the flag check so that two calls cannot both start a player.
     */
    private synchronized void startPlayerConsumer() {
        if (mConsumerIsStarted)
            return;

        Thread playerThread = new Thread(new Runnable() {
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(4096);
                int readSize = -1;
                int writeSize;
                // read() returns -1 on end of stream or on an IOException, such as the one raised
                // when init() closes the pipe during a blocking read, and either ends the loop.
                while (!Thread.currentThread().isInterrupted() && !mIsEOStream && (readSize = read(buffer)) > -1) {
                    buffer.flip();
                    // Writes exactly the bytes just read; in blocking mode the call waits for
                    // AudioTrack buffer space, so the pipe is drained only as fast as playback
                    // consumes it.
                    writeSize = mAudioTrack.write(buffer, readSize, BLOCKING_AUDIO_WRITE
                            ? AudioTrack.WRITE_BLOCKING : AudioTrack.WRITE_NON_BLOCKING);
                    Log.d(TAG, "readSize " + readSize + ", wrote " + writeSize);
                    buffer.clear();
                }
                // Clearing the flag lets a later output format change start a new player.
                mConsumerIsStarted = false;
            }

            private int read(ByteBuffer buffer) {
                int readSize = -1;
                try {
                    readSize = sourceChannel.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return readSize;
            }
        });

        playerThread.start();
        mConsumerIsStarted = true;
    }

    /**
     * Decoder loop: acquire a packet, set up the codec from its ADTS header if that is not done
     * yet, queue the packet as one input buffer, then poll once for output and push any PCM into
     * the pipe. Input and output are each polled once per packet with a 1 ms timeout.
     */
    public void init() throws Exception {
        /** Piper Open **/
        Pipe pipe = Pipe.open();
        Pipe.SinkChannel sinkChannel = pipe.sink();
        sinkChannel.configureBlocking(true); /* USING blocking means that waits for a free buffer, please keep in mind!! */
        sourceChannel = pipe.source();
        sourceChannel.configureBlocking(true);
        /** Piper Open **/

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int frameCount = 0;
        mIsEOStream = false;
        while (!Thread.currentThread().isInterrupted() && !mIsEOStream) {

            int inputIndex = -1;

            DfpPacket pkt;
            try {
                // acquire() throws when no packet is available; the loop then waits 15 ms and
                // retries.
                pkt = mPacketBuffer.acquire();
            } catch (PacketBufferException e) {
                sleep(15); // Wait at least next decodeThread loop
                continue;
            }

            ByteBuffer inputBuffer;
            // The payload buffer is used in place, so put() consumes its position before the
            // packet is released.
            ByteBuffer _buf = pkt.getPayloadBufRef();

            parseAdtsCodecSpecificData(_buf);
            // Without a parsed header there is no decoder yet, so the packet is dropped.
            if (mDecoder == null) {
                mPacketBuffer.release(pkt);
                continue;
            }

            // If no input buffer frees up within the timeout, the packet is released below without
            // being queued, and its data is not decoded.
            inputIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                inputBuffer = mDecoder.getInputBuffer(inputIndex);

                int size = 0;
                // With skipAdts false, as configured here, the whole frame including its ADTS
                // header is queued, matching is-adts set to 1.
                if (mSetup.skipAdts) {
                    int offset = ADTSPackager.ADTS_HEADER_LENGTH; // 7 without CRC, 9 with CRC added
                    _buf.position(offset);
                }
                size = _buf.remaining();

                inputBuffer.put(_buf);

                // The running frame count, not a time in microseconds, is passed as the
                // presentation time; it is not read back from the output.
                mDecoder.queueInputBuffer(inputIndex, 0, size, frameCount, 0);
                frameCount++;
            }

            /* return the packet to the buffer */
            mPacketBuffer.release(pkt);

            // One output poll per packet; a decoded buffer goes into the blocking pipe sink, which
            // waits while the pipe is full until the player thread reads.
            int outputIndex = mDecoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (outputIndex >= 0) {
                ByteBuffer outputBuffer = mDecoder.getOutputBuffer(outputIndex);
                /** PIPER INIT **/
                sinkChannel.write(outputBuffer);
                /** PIPER END **/
                mDecoder.releaseOutputBuffer(outputIndex, false);
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = mDecoder.getOutputFormat();
                Log.d(TAG, "New format " + format);

                // The player starts only after the codec reports its output format.
                startPlayerConsumer();
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
            } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
            }
        }
        // Setting the flag here also stops the player thread at its next loop check.
        mIsEOStream = true;
        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
        }
        // Closing the pipe also ends a player read that waits for data.
        sinkChannel.close();
        sourceChannel.close();
        if (mAudioTrack != null) {
            mAudioTrack.release();
        }
    }

    /**
     * The parser runs only until a header is found, and each packet before that is parsed anew; on
     * success the codec and AudioTrack are built from that header.
     */
    private void parseAdtsCodecSpecificData(ByteBuffer _buf) throws IOException {
        if (mADTSHeader == null) {
            ADTSParser.Header header = ADTSParser.read(_buf);
            if (header != null) {
                mADTSHeader = header;
                configStartDecoder(mADTSHeader);
                logADTS(mADTSHeader);
            }
            // Rewinds so that the frame is fed from its first byte; this also happens when parsing
            // fails, but that packet is then dropped.
            _buf.position(0); // Reset to 0
        }
    }

    /**
     * Creates and configures the AAC decoder and a streaming AudioTrack that match the header,
     * then starts both; the AudioTrack plays before any PCM is written to it.
     */
    private void configStartDecoder(ADTSParser.Header header) throws IOException {

        Log.d(TAG, "Config the encoder via ADTS header");
        int samplIdx = header.getSamplingIndex();
        int sr = AACSpecs.AAC_SAMPLE_RATES[samplIdx];
        // Any channel configuration other than 2 falls back to the mono mask from mSetup.
        int chConf = header.getChanConfig();
        // AudioTrack takes a channel mask, not the ADTS channel count.
        int channelMask = chConf == 2 ? AudioFormat.CHANNEL_OUT_STEREO : mSetup.audioFormatChannelOut;

        mDecoder = MediaCodec.createDecoderByType(CODEC_NAME);

        //AAC ADTS
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(CODEC_NAME, sr, chConf);
        /*
         * "is-adts" tells the decoder that each input frame carries an ADTS header.
         * When skipAdts is set, the 7-byte header is stripped from the input instead.
         */
        mediaFormat.setInteger("is-adts", mSetup.skipAdts ? 0 : 1);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mSetup.bitrate);

        /*
         * AudioSpecificConfig for AAC LC:
         * 5 bits objectType, 4 bits samplingIdx, 4 bits chConfig, 3 bits zero.
         */
        ByteBuffer csd = ByteBuffer.allocate(2);
        // Example with samplIdx 4 and chConf 2: the first byte is (2<<3)|(4>>1) = 16|2 = 18
        // (0x12), and the second is ((4<<7)&0x80)|(2<<3) = 0|16 = 16 (0x10). The low bit of
        // samplIdx becomes the top bit of the second byte.
        csd.put((byte) (2 << 3 | samplIdx >> 1));
        csd.position(1);
        csd.put((byte) (((samplIdx << 7) & 0x80) | (chConf << 3)));
        // flip sets the limit to 2 and the position to 0, so the codec sees both bytes.
        csd.flip();
        mediaFormat.setByteBuffer("csd-0", csd);

        // Logs each signed byte of the two-byte backing array.
        for (int k = 0; k < csd.capacity(); ++k) {
            Log.e("TAG", "csd : " + csd.array()[k]);
        }

        mDecoder.configure(mediaFormat, null, null, 0);

        // Twice the platform minimum for this rate, mask and PCM encoding; for example, a minimum
        // of 3528 bytes gives 7056.
        int bufferOutSize = (AudioTrack.getMinBufferSize(sr, channelMask,
                mSetup.audioFormat) * BUFFER_OUT_MULTIPLIER);

        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sr,
                channelMask,
                mSetup.audioFormat,
                bufferOutSize,
                AudioTrack.MODE_STREAM
        );

        // The playback rate equals the sample rate, so audio plays at normal speed.
        mAudioTrack.setPlaybackRate(sr);
        mPacketBuffer.setMinBufferThreshold(BUFFER_THRESHOLD);
        mPacketBuffer.setThresholdRefill(true);
        mPacketBuffer.log = true;

        mAudioTrack.play();
        mDecoder.start();
    }

    /**
     * The sample rate is looked up by sampling index in the same table that is used for
     * configuration.
     */
    private void logADTS(ADTSParser.Header h) {
        Log.d(TAG, "ADTS Channel config: " + h.getChanConfig());
        Log.d(TAG, "ADTS ObjectType: " + h.getObjectType());
        Log.d(TAG, "ADTS Sample rate: " + SAMPLE_RATES[h.getSamplingIndex()]);
    }

    /**
     * An interrupt during the sleep is printed and swallowed.
     */
    private void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fixed output settings: the channel mask used unless the stream is stereo, the encoder bit
     * rate, the PCM encoding, and whether the ADTS header is stripped from the input.
     */
    static class Setup {
        int audioFormatChannelOut;
        int bitrate;
        int audioFormat;
        boolean skipAdts;

        Setup(int audioFormatChannelOut, int bitrate, int audioFormat, boolean skipAdts) {
            this.audioFormatChannelOut = audioFormatChannelOut;
            this.bitrate = bitrate;
            this.audioFormat = audioFormat;
            this.skipAdts = skipAdts;
        }
    }
}
