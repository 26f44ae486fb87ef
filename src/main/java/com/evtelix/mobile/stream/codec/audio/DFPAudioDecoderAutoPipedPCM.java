/*
 * Plays raw 16-bit mono PCM taken from a PacketBuffer by copying each packet payload unchanged
 * into a java.nio Pipe, whose other end a player thread drains into an AudioTrack. The feeding
 * loop runs on a thread started by run(); it creates and starts the AudioTrack first and starts
 * the player after the first packet is written. Both loops share the volatile end-of-stream flag
 * and also stop on interrupt, after which the feeder closes both pipe ends and releases the
 * AudioTrack.
 */
package com.evtelix.mobile.stream.codec.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.evtelix.mobile.stream.transport.PacketBuffer;
import com.evtelix.mobile.stream.transport.PacketBufferException;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

public class DFPAudioDecoderAutoPipedPCM implements Runnable {
    private static final String TAG = DFPAudioDecoderAutoPipedPCM.class.getSimpleName();

    /*
     * Output buffer size multiplier applied to the AudioTrack minimum buffer size.
     */
    private static final int BUFFER_OUT_MULTIPLIER = 2;
    private static final boolean BLOCKING_AUDIO_WRITE = true;
    private static final boolean BUFFER_REFILL = BLOCKING_AUDIO_WRITE; // Depend of switch BLOCKING_AUDIO_WRITE
    /**
     * Minimum threshold handed to the packet buffer in configStartDecoder.
     */
    private static final int BUFFER_THRESHOLD = 5;
    /**
     * Mono 16-bit PCM at 8000 Hz; the bitrate field is read as the sample rate, and skipAdts is
     * not read here.
     */
    private Setup mSetup = new Setup(AudioFormat.CHANNEL_OUT_MONO, 8000, AudioFormat.ENCODING_PCM_16BIT, true);
    private PacketBuffer<DfpPacket> mPacketBuffer;
    private Pipe.SourceChannel sourceChannel;
    private AudioTrack mAudioTrack;
    private volatile boolean mIsEOStream = false;
    /**
     * Blocking mode of both pipe ends; it is true, so a write into a full pipe waits for the
     * player to read, and a read on an empty pipe waits for data.
     */
    private boolean mPipeBlockingMode = BLOCKING_AUDIO_WRITE; // Depend of variable BLOCKING_AUDIO_WRITE
    /**
     * startPlayerConsumer is called for every packet, but this flag lets only a call made while no
     * player runs start a thread.
     */
    private boolean mConsumerIsStarted = false;

    public DFPAudioDecoderAutoPipedPCM(PacketBuffer<DfpPacket> p) {
        mPacketBuffer = p;
    }

    public void setIsEOStream(boolean val) {
        mIsEOStream = val;
    }

    @Override
    public void run() {
        // init() runs on a separate thread so run() returns at once; exceptions are only printed.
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

    private synchronized void startPlayerConsumer() {
        if (mConsumerIsStarted)
            return;

        Thread playerThread = new Thread(new Runnable() {
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(4096);
                int readSize = -1;
                // A read of -1, from end of stream or an IOException, skips the write and loops
                // again until the stop flag or an interrupt ends the loop.
                while (!Thread.currentThread().isInterrupted() && !mIsEOStream) {
                    readSize = read(buffer);
                    if (readSize == -1) {
                        continue;
                    }
                    buffer.flip();
                    // From Lollipop on, the ByteBuffer write with a mode is used; older versions
                    // write from the backing array, where after flip the position is 0 and
                    // remaining equals the bytes read.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mAudioTrack.write(buffer, readSize, BLOCKING_AUDIO_WRITE
                                ? AudioTrack.WRITE_BLOCKING : AudioTrack.WRITE_NON_BLOCKING);
                    } else {
                        mAudioTrack.write(buffer.array(), buffer.position(), buffer.remaining());
                    }
                    buffer.clear();
                }
                // Clearing the flag lets the next packet start a fresh player.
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
     * Feeder loop; the AudioTrack is created and playing before any data enters the pipe.
     */
    public void init() throws Exception {
        /** Piper Open **/
        Pipe pipe = Pipe.open();
        Pipe.SinkChannel sinkChannel = pipe.sink();
        sinkChannel.configureBlocking(mPipeBlockingMode);
        sourceChannel = pipe.source();
        sourceChannel.configureBlocking(mPipeBlockingMode); // If true, when the target pipe is full this will block until the requested amount of data has been written or the channel is closed
        /** Piper Open **/

        configStartDecoder();

        DfpPacket pkt;
        mIsEOStream = false;
        while (!Thread.currentThread().isInterrupted() && !mIsEOStream) {
            try {
                pkt = mPacketBuffer.acquire();
            } catch (PacketBufferException e) {
                sleep(15); // Wait at least next decodeThread loop
                continue;
            }
            /** PIPER INIT **/
            ByteBuffer outputBuffer = pkt.getPayloadBufRef();
            // Payload bytes go into the pipe unchanged as PCM; in blocking mode the write waits
            // while the pipe is full.
            sinkChannel.write(outputBuffer);
            /** PIPER END **/
            mPacketBuffer.release(pkt);
            // Called after each write, so the player starts once data is present; later calls
            // return at once.
            startPlayerConsumer();
        }
        // Stops the player as well; closing the pipe afterwards ends any read it is blocked in,
        // after which its loop sees the flag.
        mIsEOStream = true;
        sinkChannel.close();
        sourceChannel.close();
        mAudioTrack.release();
    }

    private void configStartDecoder() throws IOException {
        // The setup's bitrate value is used as the sample rate in Hz.
        int frequency = mSetup.bitrate;
        int channel = mSetup.audioFormatChannelOut;
        int encoding = mSetup.audioFormat;

        // Twice the platform minimum buffer for 8000 Hz mono 16-bit PCM.
        int bufferOutSize = (AudioTrack.getMinBufferSize(frequency, mSetup.audioFormatChannelOut,
                mSetup.audioFormat) * BUFFER_OUT_MULTIPLIER);

        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                frequency,
                channel,
                encoding,
                bufferOutSize,
                AudioTrack.MODE_STREAM
        );

        // The playback rate equals the sample rate, so audio plays at normal speed.
        mAudioTrack.setPlaybackRate(frequency);
        mPacketBuffer.setMinBufferThreshold(BUFFER_THRESHOLD);
        // Refill follows the blocking write switch, so it is on here.
        mPacketBuffer.setThresholdRefill(BUFFER_REFILL);
        mPacketBuffer.log = true;

        mAudioTrack.play();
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
     * Only the channel mask, the bitrate (used as the sample rate) and the encoding are read from
     * these settings.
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
