/*
 * Probes which CamcorderProfile qualities each camera can encode in H.264 and which sampling rate
 * the microphone and AAC encoder accept, and stores the result as JSON in PropertyStore. It then
 * encodes the camera preview and microphone for streaming. Preview frames arrive through a camera
 * callback and are queued into the video encoder under mEncoderLock; a video thread drains encoded
 * output, while an audio thread both feeds PCM and drains AAC. mEncoding gates all three. The
 * needed order is startPreview, then startEncoding, then stopEncoding or stopPreview.
 */
package com.evtelix.mobile.stream;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.stream.codec.AudioSettings;
import com.evtelix.mobile.stream.codec.ProfileSettings;
import com.evtelix.mobile.stream.codec.video.CameraManager;
import com.evtelix.mobile.stream.codec.video.CameraManager.CameraType;
import com.evtelix.mobile.stream.props.PropertyStore;
import com.evtelix.mobile.stream.settings.ProfileBuffer;
import com.evtelix.mobile.stream.transport.EncodingContext;
import com.evtelix.mobile.stream.transport.MediaCodecBuffer;
import com.evtelix.mobile.stream.transport.Packet;

import org.json.JSONException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The device's camera and microphone: it probes which profiles they can encode, previews the
 * camera and encodes it in H.264 and the microphone in AAC, handing each encoder's output on to
 * the transport's packet wrappers.
 */
public class EncodeSession {

    private static final String TAG = EncodeSession.class.getSimpleName();
    private static final String PROFILES_KEY = "deviceProfiles";
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int AUDIO_BIT_RATE = 64000;
    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int DEFAULT_VIDEO_BIT_RATE = 2000000;
    /**
     * Ten milliseconds: the wait of each video drain pass and of each audio input dequeue.
     */
    private static final int TIMEOUT_US = 10000;
    /**
     * Tried from largest to smallest, so each camera's stored list follows this order, minus
     * qualities the device lacks or the encoder rejects.
     */
    private static final int[] QUALITIES = {
            CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_QVGA,
            CamcorderProfile.QUALITY_QCIF
    };

    public interface ProfileAudioVideoListener {
        void onDone(ProfileBuffer profileBuffer);

        void onError(Exception e);
    }

    private final Context mContext;
    private final CameraManager mCameraManager = new CameraManager();
    private ProfileBuffer mProfileBuffer;
    /**
     * -1 matches no probed quality, so until a quality is set getVideoProfile returns the camera's
     * largest profile.
     */
    private int mPreferredQualityProfileId = -1;

    /**
     * Guards the encoders, the video profile and mEncoding between the preview callback,
     * startEncoding and stopEncoding, so the callback only queues while mEncoding is true.
     */
    private final Object mEncoderLock = new Object();
    /**
     * Volatile because the video and audio loops read it without the lock to decide when to exit.
     */
    private volatile boolean mEncoding;
    private ProfileSettings mVideoProfile;
    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    private AudioRecord mAudioRecord;
    private Thread mVideoThread;
    private Thread mAudioThread;

    public EncodeSession(Context context) {
        mContext = context.getApplicationContext();
        // Null when no probe has run or the stored JSON cannot be parsed; getVideoProfile then
        // returns null.
        mProfileBuffer = retrieveStoredProfiles(context);
    }

    /**
     * The profiles that the last probe stored, or null before any probe.
     */
    public static ProfileBuffer retrieveStoredProfiles(Context context) {
        String json = PropertyStore.getProp(context, PROFILES_KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return ProfileBuffer.fromJson(json);
        } catch (JSONException e) {
            // Unreadable JSON is logged and treated like no probe at all.
            Log.e(TAG, "Stored profiles cannot be read: " + e.getMessage());
            return null;
        }
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public ProfileBuffer getProfileBuffer() {
        return mProfileBuffer;
    }

    public void setPreferredQualityProfileId(int quality) {
        mPreferredQualityProfileId = quality;
    }

    public AudioSettings getAudioSettings() {
        // Falls back to 44100 Hz at 64 kbps when nothing was probed or no audio settings were
        // stored.
        AudioSettings settings = mProfileBuffer == null ? null : mProfileBuffer.getAudioSettings();
        return settings != null ? settings : new AudioSettings(AudioSettings.SamplingRate.HZ_44100, AUDIO_BIT_RATE);
    }

    /**
     * The current camera's profile of the preferred quality, else its largest; null without stored
     * profiles.
     */
    public ProfileSettings getVideoProfile() {
        if (mProfileBuffer == null) {
            return null;
        }
        // Profiles are keyed by facing, not by camera id, so the id is mapped to BACK or FRONT
        // first.
        CameraType type = CameraType.fromId(mCameraManager.getCameraId());
        // For example, with QUALITY_720P preferred and a 720p entry probed for this facing, that
        // entry is returned; otherwise the largest profile is used.
        ProfileSettings profile = mProfileBuffer.getProfileForQuality(type, mPreferredQualityProfileId);
        if (profile != null) {
            return profile;
        }
        try {
            return mProfileBuffer.getHighProfile(type);
        } catch (ProfileBuffer.ProfileBufferException e) {
            return null;
        }
    }

    /**
     * Probes, off the main thread, the profiles of each camera that the H.264 encoder accepts, with
     * the camera previewing on the surface, and the audio settings that the microphone and the AAC
     * encoder accept. The result is stored and given to the listener.
     */
    public void requestAudioVideoProfiles(final SurfaceView surfaceView, final ProfileAudioVideoListener listener) {
        // Runs on a new thread because probing opens cameras and creates codecs, which block; the
        // listener is therefore called on this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProfileBuffer profileBuffer = probeProfiles(surfaceView.getHolder());
                    // Stored before mProfileBuffer is replaced and before the listener hears of
                    // it; any failure earlier leaves both the stored and the in-memory profiles
                    // unchanged.
                    PropertyStore.setProp(mContext, PROFILES_KEY, profileBuffer.toJson());
                    mProfileBuffer = profileBuffer;
                    listener.onDone(profileBuffer);
                } catch (Exception e) {
                    listener.onError(e);
                }
            }
        }).start();
    }

    private ProfileBuffer probeProfiles(SurfaceHolder holder) throws Exception {
        int cameras = Camera.getNumberOfCameras();
        if (cameras == 0) {
            throw new Exception("The device has no camera");
        }
        // Opening each camera in turn rewrites AppParams' current camera id, so it is saved here
        // and restored in the finally block.
        int currentCameraId = AppParams.getCurrentCameraId();
        ProfileBuffer profileBuffer = new ProfileBuffer();
        try {
            for (int id = 0; id < cameras; id++) {
                CameraType type = CameraType.fromId(id);
                // No profile is passed, so the preview keeps the camera's current size during the
                // probe.
                mCameraManager.open(id);
                mCameraManager.startPreview(holder, null);
                for (int quality : QUALITIES) {
                    if (!CamcorderProfile.hasProfile(id, quality)) {
                        continue;
                    }
                    CamcorderProfile camcorder = CamcorderProfile.get(id, quality);
                    ProfileSettings profile = new ProfileSettings(quality, camcorder.videoFrameWidth,
                            camcorder.videoFrameHeight, camcorder.videoFrameRate, camcorder.videoBitRate);
                    // A quality is kept only if an H.264 encoder configures with its size, frame
                    // rate and bit rate.
                    if (encoderAccepts(createVideoFormat(profile))) {
                        profileBuffer.add(type, profile);
                    }
                }
                // Released per camera so the next id can be opened; the release in finally does
                // nothing when no camera is open, and covers an exception thrown inside the loop.
                mCameraManager.release();
            }
        } finally {
            mCameraManager.release();
            AppParams.setCurrentCameraId(currentCameraId);
        }
        if (profileBuffer.isEmpty()) {
            throw new Exception("No camera profile can be encoded in H.264");
        }
        // Rates are tried in enum order and the first one that both records and encodes wins; for
        // example, if 44100 Hz records but the encoder rejects it, 48000 Hz is tried next.
        for (AudioSettings.SamplingRate rate : AudioSettings.SamplingRate.values()) {
            AudioSettings audio = new AudioSettings(rate, AUDIO_BIT_RATE);
            if (canRecord(rate.getRate()) && encoderAccepts(createAudioFormat(audio))) {
                profileBuffer.setAudioSettings(audio);
                return profileBuffer;
            }
        }
        throw new Exception("No sampling rate can be recorded and encoded in AAC");
    }

    /**
     * Builds and releases a throwaway mono 16-bit recorder at the minimum buffer size;
     * getMinBufferSize returns a negative error code for unsupported settings, which counts as a
     * refusal.
     */
    private static boolean canRecord(int rate) {
        int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuffer <= 0) {
            return false;
        }
        try {
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBuffer);
            boolean initialized = record.getState() == AudioRecord.STATE_INITIALIZED;
            record.release();
            return initialized;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A successful configure counts as acceptance; the codec is never started and is released
     * whether creation or configure succeeds or throws.
     */
    private static boolean encoderAccepts(MediaFormat format) {
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (codec != null) {
                codec.release();
            }
        }
    }

    private static MediaFormat createVideoFormat(ProfileSettings profile) {
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, profile.width, profile.height);
        // Semi-planar YUV 4:2:0 is the NV12 layout that queueVideoFrame builds from NV21 preview
        // frames.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, profile.bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, profile.frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    private static MediaFormat createAudioFormat(AudioSettings audio) {
        MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, audio.samplingRate.getRate(), 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audio.bitRate);
        return format;
    }

    /**
     * Opens AppParams' current camera and previews it on the holder's surface at the video
     * profile's size.
     */
    public void startPreview(SurfaceHolder holder) throws IOException {
        mCameraManager.open(AppParams.getCurrentCameraId());
        // The preview takes the video profile's size, so the frames match the encoder format that
        // startEncoding builds from the same profile.
        mCameraManager.startPreview(holder, getVideoProfile());
    }

    public void stopPreview() {
        stopEncoding();
        mCameraManager.release();
    }

    /**
     * Encodes the previewed frames and the microphone, handing the output to the context's
     * encoder buffers.
     */
    public void startEncoding(EncodingContext context) throws IOException {
        Camera camera = mCameraManager.getCamera();
        if (camera == null) {
            throw new IOException("The camera is not previewing");
        }
        ProfileSettings profile = getVideoProfile();
        // Without a stored profile, the encoder is sized to the actual preview, e.g. a 640x480
        // preview gives a 640x480 profile at 30 fps and 2 Mbps.
        if (profile == null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            profile = new ProfileSettings(-1, size.width, size.height, DEFAULT_FRAME_RATE, DEFAULT_VIDEO_BIT_RATE);
        }
        AudioSettings audio = getAudioSettings();
        int rate = audio.samplingRate.getRate();
        // Everything the preview callback touches is set up under the lock, with mEncoding set
        // last, so the callback sees either no session or a fully started one.
        synchronized (mEncoderLock) {
            mVideoProfile = profile;
            mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            mVideoEncoder.configure(createVideoFormat(profile), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mVideoEncoder.start();
            mAudioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
            mAudioEncoder.configure(createAudioFormat(audio), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();
            int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2);
            mAudioRecord.startRecording();
            mEncoding = true;
        }
        final MediaCodecBuffer videoOutput = context.getOutputBuffer(Packet.Type.Video);
        final MediaCodecBuffer audioOutput = context.getOutputBuffer(Packet.Type.Audio);
        // Frames arrive on the camera's callback thread and are queued at once; stopEncoding
        // removes this callback.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                queueVideoFrame(data);
            }
        });
        mVideoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // The video thread only drains, since input comes from the preview callback; each
                // pass waits up to TIMEOUT_US, so the loop sees mEncoding turn false soon after.
                while (mEncoding) {
                    drain(mVideoEncoder, videoOutput, info, TIMEOUT_US);
                }
            }
        });
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordAudio(audioOutput);
            }
        });
        mVideoThread.start();
        mAudioThread.start();
    }

    /**
     * Queues a preview frame (NV21) into the video encoder as NV12, dropping it when the encoder
     * has no free input buffer.
     */
    private void queueVideoFrame(byte[] frame) {
        synchronized (mEncoderLock) {
            if (!mEncoding) {
                return;
            }
            // A zero timeout drops the frame when the encoder is busy, instead of blocking the
            // camera's callback thread.
            int index = mVideoEncoder.dequeueInputBuffer(0);
            if (index < 0) {
                return;
            }
            byte[] nv12 = frame.clone();
            // NV21 and NV12 differ only in the chroma plane after the width × height luma bytes:
            // NV21 interleaves V,U and NV12 U,V, so each pair is swapped. For 640x480, the swap
            // starts at byte 307200 and runs to the end of the 460800-byte frame.
            for (int i = mVideoProfile.width * mVideoProfile.height; i + 1 < nv12.length; i += 2) {
                nv12[i] = frame[i + 1];
                nv12[i + 1] = frame[i];
            }
            ByteBuffer input = mVideoEncoder.getInputBuffer(index);
            // Copies no more than the input buffer holds, so a larger frame is cut short.
            int length = Math.min(nv12.length, input.remaining());
            input.put(nv12, 0, length);
            mVideoEncoder.queueInputBuffer(index, 0, length, System.nanoTime() / 1000, 0);
        }
    }

    private void recordAudio(MediaCodecBuffer output) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Starts empty so the first input buffer sizes it; it is reallocated only when an input
        // buffer's remaining size differs.
        byte[] pcm = new byte[0];
        while (mEncoding) {
            int index = mAudioEncoder.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = mAudioEncoder.getInputBuffer(index);
                if (pcm.length != input.remaining()) {
                    pcm = new byte[input.remaining()];
                }
                // A negative read result, which is an AudioRecord error code, becomes 0, so an
                // empty input is queued instead of a negative length.
                int read = Math.max(0, mAudioRecord.read(pcm, 0, pcm.length));
                input.put(pcm, 0, read);
                mAudioEncoder.queueInputBuffer(index, 0, read, System.nanoTime() / 1000, 0);
            }
            // Drains every ready AAC output without waiting before the next read; the loop body is
            // empty because drain does the work.
            while (drain(mAudioEncoder, output, info, 0)) {
            }
        }
    }

    /**
     * Hands one encoder output on, if there is one within the timeout; returns false when there
     * was none.
     */
    private static boolean drain(MediaCodec encoder, MediaCodecBuffer output, MediaCodec.BufferInfo info, long timeoutUs) {
        int index = encoder.dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            // Zero-size outputs are released without being handed on.
            if (info.size > 0) {
                output.offer(encoder.getOutputBuffer(index), info);
            }
            // The codec reuses a buffer once it is released, so offer has to be done with its
            // contents before this call.
            encoder.releaseOutputBuffer(index, false);
        }
        // Any other result, including INFO_OUTPUT_FORMAT_CHANGED, returns true, so the audio loop
        // keeps draining; only INFO_TRY_AGAIN_LATER ends it.
        return index != MediaCodec.INFO_TRY_AGAIN_LATER;
    }

    public void stopEncoding() {
        // Checking and clearing under the lock makes a second call return at once and stops the
        // preview callback from queueing more frames.
        synchronized (mEncoderLock) {
            if (!mEncoding) {
                return;
            }
            mEncoding = false;
        }
        if (mCameraManager.getCamera() != null) {
            mCameraManager.getCamera().setPreviewCallback(null);
        }
        try {
            // Both loops exit once they see mEncoding false, and joining them first means no
            // thread still uses the codecs or recorder when they are stopped below.
            mVideoThread.join();
            mAudioThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mAudioRecord.stop();
        mAudioRecord.release();
        mVideoEncoder.stop();
        mVideoEncoder.release();
        mAudioEncoder.stop();
        mAudioEncoder.release();
    }
}
