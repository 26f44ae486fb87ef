package com.evtelix.mobile.stream.codec.video;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.codec.ProfileSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Opens, previews, focuses and releases one camera at a time. The camera it opens becomes
 * AppParams' current camera.
 */
public class CameraManager {

    public enum CameraType {
        BACK, FRONT;

        /**
         * The type of the camera with that id, from the way it faces.
         */
        public static CameraType fromId(int cameraId) {
            if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
                return BACK;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? FRONT : BACK;
        }
    }

    public interface CameraManagerFocusListener {
        void onFocusAreaUpdate(List<Camera.Area> focusAreas);
    }

    private static final int FOCUS_AREA_HALF_SIZE = 100;

    private Camera mCamera;
    private int mCameraId = AppParams.getCurrentCameraId();
    private CameraManagerFocusListener mFocusListener;

    public Camera open(int cameraId) {
        release();
        mCamera = Camera.open(cameraId);
        mCameraId = cameraId;
        AppParams.setCurrentCameraId(cameraId);
        return mCamera;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getCameraId() {
        return mCameraId;
    }

    /**
     * Previews NV21 frames on the holder's surface, at the profile's size when one is given.
     */
    public void startPreview(SurfaceHolder holder, ProfileSettings profile) throws IOException {
        Camera.Parameters parameters = mCamera.getParameters();
        if (profile != null) {
            parameters.setPreviewSize(profile.width, profile.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        mCamera.setPreviewDisplay(holder);
        mCamera.startPreview();
    }

    public void setCameraManagerFocusListener(CameraManagerFocusListener listener) {
        mFocusListener = listener;
    }

    /**
     * Focuses on the point (x, y) of a preview view of the given size, where the camera takes
     * focus areas.
     */
    public void focusAt(float x, float y, int viewWidth, int viewHeight) {
        if (mCamera == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() <= 0) {
            return;
        }
        // Camera areas run from -1000 to 1000 across the preview.
        int cx = (int) (x / viewWidth * 2000) - 1000;
        int cy = (int) (y / viewHeight * 2000) - 1000;
        Rect rect = new Rect(clamp(cx - FOCUS_AREA_HALF_SIZE), clamp(cy - FOCUS_AREA_HALF_SIZE),
                clamp(cx + FOCUS_AREA_HALF_SIZE), clamp(cy + FOCUS_AREA_HALF_SIZE));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
        parameters.setFocusAreas(areas);
        mCamera.setParameters(parameters);
        mCamera.autoFocus(null);
        if (mFocusListener != null) {
            mFocusListener.onFocusAreaUpdate(areas);
        }
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    public void release() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
