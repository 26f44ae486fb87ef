/*
 * Static helpers that set up Robolectric's shadows so activities under test see a back camera, two
 * camcorder profiles, granted permissions and a created preview surface. The tests here call the
 * camera and permission helpers before building an activity, then createSurface once its view
 * exists. waitFor lets work on background threads finish while tasks queued on the paused main
 * looper keep running.
 */
package com.evtelix.mobile.stream.pro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The device's part under Robolectric: its camera, camcorder profiles, permissions and surfaces.
 */
public final class Device {

    public static void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as camera id 0, the same id the camcorder profiles below are added under.
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * 480p (720x480) and 720p (1280x720) on the back camera.
     */
    public static void camcorderProfiles() {
        // Keyed by camera id 0 and quality, so a lookup for the back camera at 480p or 720p finds
        // these.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_480P, 2, 2, 2000000, 30, 720, 480, 3, 64000, 44100, 1));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_720P, 2, 2, 5000000, 30, 1280, 720, 3, 64000, 44100, 1));
    }

    public static void grantPermissions() {
        // Camera, microphone and fine location, granted app-wide before any activity asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
        // Iterates a copy so a callback that adds or removes callbacks while being called does not
        // break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Runs what the callbacks posted to the main thread before the caller checks the result.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs the main looper until the condition holds, for work done on other threads.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Ten-second limit, after which an AssertionError fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(10);
            // Each 10 ms pass sleeps real time for other threads and advances the paused main
            // looper by 10 ms, so posted and delayed tasks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
