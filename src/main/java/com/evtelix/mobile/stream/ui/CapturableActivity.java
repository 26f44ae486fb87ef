/*
 * Sets up the capture screen in two gated steps. onCreate wires the views and asks for any missing
 * permissions. Once all are granted, onPermissionsGranted builds the transport, gives it a
 * listener that reposts every stream event to the main thread, and creates the encode session. The
 * preview starts once the session exists and the surface is created, with whichever comes second
 * calling startPreview. Destroying the surface or the activity stops streaming and the preview.
 */
package com.evtelix.mobile.stream.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.evtelix.mobile.log.Log;
import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.pro.R;
import com.evtelix.mobile.stream.transport.StreamTransport;

import java.util.ArrayList;
import java.util.List;

/**
 * The capture screen: camera preview, record button and configuration sheet. Subclasses build
 * the transport, choose the quality and react to the stream's events, which arrive on the main
 * thread.
 */
public abstract class CapturableActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = CapturableActivity.class.getSimpleName();
    /**
     * Request code that onRequestPermissionsResult checks before continuing the setup.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * Intent extra that marks a launch by instrumentation.
     */
    public static final String EXTRA_INSTRUMENT_TEST = "isInstrumentTest";

    public enum CaptureMode {
        VIDEO
    }

    public enum PermissionTypes {
        RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
        CAMERA(Manifest.permission.CAMERA),
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION);

        final String permission;

        PermissionTypes(String permission) {
            this.permission = permission;
        }
    }

    protected DebugUi mDebugUi;
    protected boolean isInstrumentTest;
    protected EditText mConnectionAddressInput;

    private final Handler mViewHandler = new Handler(Looper.getMainLooper());
    private SurfaceView mPreview;
    private ScreenButtonWrapper mRecordButton;
    private View mConfigurationSheet;
    private View mReadyToStreamAnchor;
    private EncodeSession mEncodeSession;
    private boolean mSurfaceCreated;
    private boolean mSessionReady;

    protected abstract void onDemandProfileDevice(boolean deviceAbleToStream);

    protected abstract boolean onBuildStreamTransportInstance();

    public abstract void onConcludedSessionSetup();

    public abstract List<PermissionTypes> getNeededPermissionTypes();

    public abstract void onStreamStartedMainThread();

    public abstract boolean autoShowConfigurationSheet();

    public abstract void onAuthErrorMainThread(Exception e);

    public abstract void onStreamTerminatedMainThread();

    public abstract void onPreviewStartedMainThread();

    public abstract void onStreamErrorMainThread(Exception e);

    protected abstract StreamTransport<?> getStreamTransport();

    protected abstract int getQualityProfile();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        // Defaults to false when the launch intent lacks the extra.
        isInstrumentTest = getIntent().getBooleanExtra(EXTRA_INSTRUMENT_TEST, false);
        mPreview = findViewById(R.id.preview_surface);
        mConfigurationSheet = findViewById(R.id.configuration_sheet);
        mConnectionAddressInput = findViewById(R.id.connection_address_input);
        mConnectionAddressInput.setText(AppParams.getAdminHost());
        mDebugUi = new DebugUi(findViewById(R.id.debug_buttons_container));
        mRecordButton = createScreenButton(R.id.record_button);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooses start or stop from the transport's own state, not from the button's
                // toggle.
                if (getStreamTransport().isRunning()) {
                    stopStreaming();
                } else {
                    startStreaming();
                }
            }
        });
        mPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Focuses only on finger lift, and only once the session is ready. Returning true
                // consumes every touch event, so the view receives the whole gesture.
                if (event.getAction() == MotionEvent.ACTION_UP && mSessionReady) {
                    mEncodeSession.getCameraManager().focusAt(event.getX(), event.getY(), view.getWidth(), view.getHeight());
                }
                return true;
            }
        });
        mPreview.getHolder().addCallback(this);

        List<String> missing = new ArrayList<>();
        for (PermissionTypes type : getNeededPermissionTypes()) {
            if (checkSelfPermission(type.permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(type.permission);
            }
        }
        // With every permission already granted, setup continues at once. Otherwise it resumes in
        // onRequestPermissionsResult.
        if (missing.isEmpty()) {
            onPermissionsGranted();
        } else {
            requestPermissions(missing.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single refusal stops the setup, so neither the transport nor the session is built.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "A needed permission was refused");
                return;
            }
        }
        // An empty result array means the request was cancelled, so setup does not continue.
        if (requestCode == PERMISSIONS_REQUEST && grantResults.length > 0) {
            onPermissionsGranted();
        }
    }

    private void onPermissionsGranted() {
        // Must run before setListener, which reads the transport this call builds; its return
        // value is not used.
        onBuildStreamTransportInstance();
        getStreamTransport().setListener(new StreamTransport.StreamTransportListener() {
            @Override
            public void onStreamStarted() {
                // Stream callbacks come from transport threads; posting to the main looper lets
                // subclasses touch views.
                mViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStreamStartedMainThread();
                    }
                });
            }

            @Override
            public void onStreamTerminated() {
                mViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Resets the record button whatever ended the stream, including failures
                        // the user did not start.
                        mRecordButton.setToggle(false);
                        onStreamTerminatedMainThread();
                    }
                });
            }

            @Override
            public void onStreamError(final Exception e) {
                mViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStreamErrorMainThread(e);
                    }
                });
            }

            @Override
            public void onAuthError(final Exception e) {
                mViewHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAuthErrorMainThread(e);
                    }
                });
            }
        });
        mEncodeSession = new EncodeSession(this);
        // With no stored profiles, the subclass is asked to profile the device and told whether
        // any camera exists.
        if (EncodeSession.retrieveStoredProfiles(this) == null) {
            onDemandProfileDevice(Camera.getNumberOfCameras() > 0);
        }
        if (autoShowConfigurationSheet()) {
            mConfigurationSheet.setVisibility(View.VISIBLE);
        }
        // The surface may already exist if it was created while the permission request was
        // showing; surfaceCreated skipped the preview then because the session was still null.
        if (mSurfaceCreated) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            // The quality profile is set before the preview starts.
            mEncodeSession.setPreferredQualityProfileId(getQualityProfile());
            mEncodeSession.startPreview(mPreview.getHolder());
            onPreviewStartedMainThread();
            onConcludedSessionSetup();
            setSessionReady(true);
        } catch (Exception e) {
            Log.e(TAG, "Preview failed: " + e);
            // This runs on the main thread, so the error goes straight to the subclass, and the
            // session stays not ready.
            onStreamErrorMainThread(e);
        }
    }

    private void setSessionReady(boolean ready) {
        mSessionReady = ready;
        // Keeps the anchor view's enabled state in step with readiness.
        if (mReadyToStreamAnchor != null) {
            mReadyToStreamAnchor.setEnabled(ready);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mEncodeSession != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        // A null session means permissions were never granted, so there is nothing to stop.
        if (mEncodeSession != null) {
            // Streaming stops before the preview, so the transport no longer uses the session when
            // its preview ends.
            stopStreaming();
            mEncodeSession.stopPreview();
            setSessionReady(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the surface teardown in case the surface callback has not run. A second
        // transport stop does nothing, because shutdown returns false.
        surfaceDestroyed(mPreview.getHolder());
        super.onDestroy();
    }

    private void startStreaming() {
        // The typed address is stored in AppParams before start, since start connects to the
        // server AppParams holds.
        AppParams.setAdminHost(mConnectionAddressInput.getText().toString().trim());
        // The toggle is set before start; onStreamTerminated turns it off again if the stream
        // fails.
        mRecordButton.setToggle(true);
        getStreamTransport().start(mEncodeSession);
    }

    public void stopStreaming() {
        mRecordButton.setToggle(false);
        // The transport may not exist when the permissions were refused.
        if (getStreamTransport() != null) {
            getStreamTransport().stop();
        }
    }

    protected ScreenButtonWrapper createScreenButton(int id) {
        return new ScreenButtonWrapper(findViewById(id));
    }

    /**
     * The view stays disabled until the session can stream.
     */
    protected void setReadyToStreamAnchor(View anchor) {
        mReadyToStreamAnchor = anchor;
        // Takes on the current readiness at once, so an anchor set after the preview started is
        // enabled.
        anchor.setEnabled(mSessionReady);
    }

    protected View getRecordButton() {
        return mRecordButton.getView();
    }

    protected void configForCaptureMode(CaptureMode mode) {
        mRecordButton.getView().setVisibility(View.VISIBLE);
    }

    public void toggleBottomSheet() {
        // Shows the sheet when it is hidden or gone, and hides it with GONE otherwise.
        boolean show = mConfigurationSheet.getVisibility() != View.VISIBLE;
        mConfigurationSheet.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showSettingsDialog(String title, String message, String button) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's only button opens the configuration sheet.
                        mConfigurationSheet.setVisibility(View.VISIBLE);
                    }
                })
                .show();
    }

    public Handler getViewHandler() {
        return mViewHandler;
    }

    public EncodeSession getEncodeSession() {
        return mEncodeSession;
    }
}
