/*
 * Main capture screen for the pro build, filling in CapturableActivity's hooks. It builds its own
 * stream transport and wires a settings button to the bottom sheet, disabling that button while a
 * stream runs. It asks for audio, camera and location permissions. When the device-profile check
 * reports the device can stream, it opens onboarding. A quality profile stored under
 * qualityProfileKey takes precedence over the session's high profile for the current camera; the
 * instrumentation-test setup is one place that stores it.
 */
package com.evtelix.mobile.stream.pro.ui;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.Bootstrap;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.codec.ProfileSettings;
import com.evtelix.mobile.stream.codec.video.CameraManager;
import com.evtelix.mobile.stream.pro.R;
import com.evtelix.mobile.stream.props.PropertyStore;
import com.evtelix.mobile.stream.settings.ProfileBuffer;
import com.evtelix.mobile.stream.transport.StreamTransport;
import com.evtelix.mobile.stream.transport.dfp.DfpPacket;
import com.evtelix.mobile.stream.ui.CapturableActivity;
import com.evtelix.mobile.stream.ui.ScreenButtonWrapper;

import java.util.Arrays;
import java.util.List;

public class ProActivity extends CapturableActivity {

    private static final String TAG = ProActivity.class.getSimpleName();
    private StreamTransport<DfpPacket> mStreamTransport;
    private ScreenButtonWrapper mSettingsScreenButtonWrapper;

    @Override
    protected void onDemandProfileDevice(boolean deviceAbleToStream) {
        // Onboarding opens only for devices that can stream; otherwise this hook does nothing.
        if (deviceAbleToStream) {
            Intent act = new Intent(this, OnBoardingActivity.class);
            startActivity(act);
        }
    }


    @Override
    protected boolean onBuildStreamTransportInstance() {
        // Returning true reports that a transport exists; getStreamTransport returns this same
        // instance.
        mStreamTransport = Bootstrap.buildTransportForEvtelixCamPro(getBaseContext());
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSettingsScreenButtonWrapper = createScreenButton(R.id.settings_switch_button);
        // The button starts untoggled, and each click toggles the bottom sheet.
        mSettingsScreenButtonWrapper.setToggle(false);
        mSettingsScreenButtonWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleBottomSheet();
            }
        });
        setReadyToStreamAnchor(getRecordButton());
        configForCaptureMode(CaptureMode.VIDEO);
        mDebugUi.showButtonsContainer(false);
    }


    @Override
    public void onConcludedSessionSetup() {
        // The focus listener only logs each focus area rectangle; a null list is ignored.
        getEncodeSession().getCameraManager().setCameraManagerFocusListener(new CameraManager.CameraManagerFocusListener() {
            @Override
            public void onFocusAreaUpdate(List<Camera.Area> focusAreas) {
                if (focusAreas != null) {
                    for (Camera.Area a : focusAreas) {
                        Log.d(TAG, "Focus area 0 -> " + a.rect);
                    }
                }
            }
        });
    }

    @Override
    public List<PermissionTypes> getNeededPermissionTypes() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to it.
        return Arrays.asList(PermissionTypes.RECORD_AUDIO, PermissionTypes.CAMERA, PermissionTypes.LOCATION);
    }

    @Override
    public void onStreamStartedMainThread() {
        // Disabled for the length of a stream and re-enabled in onStreamTerminatedMainThread, so
        // the settings sheet cannot be opened from this button mid-stream.
        mSettingsScreenButtonWrapper.setEnabledWithAlpha(false);
    }

    @Override
    public boolean autoShowConfigurationSheet() {
        // Under instrumentation tests, the test endpoints are applied and the sheet is not shown
        // automatically.
        if (isInstrumentTest) {
            prepareForInstrumentationTest();
            return false;
        }
        return true;
    }


    @Override
    public void onAuthErrorMainThread(final Exception e) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                stopStreaming();
                showSettingsDialog(getString(R.string.auth_error_message_title), getString(R.string.auth_error_message) + ": " + e.getMessage(), getString(R.string.resolution_not_supported_button));
            }
        };
        // Posted instead of run inline, so stopping the stream and showing the dialog happen after
        // the main thread finishes its current work.
        getViewHandler().post(runnable);

    }


    @Override
    public void onStreamTerminatedMainThread() {
        mSettingsScreenButtonWrapper.setEnabledWithAlpha(true);
    }

    @Override
    public void onPreviewStartedMainThread() {

    }

    @Override
    public void onStreamErrorMainThread(Exception e) {
    }


    @Override
    protected StreamTransport<?> getStreamTransport() {
        return mStreamTransport;
    }

    private void prepareForInstrumentationTest() {
        if (isInstrumentTest) {
            // The admin host, ports and device name come from test resources and replace both the
            // app parameters and the address field.
            final String adminHost = getString(R.string.INST_ADMIN_HOST);
            mConnectionAddressInput.setText(adminHost);
            AppParams.setAdminHost(adminHost);
            AppParams.setAdminPort(getResources().getInteger(R.integer.INST_ADMIN_PORT));
            AppParams.setStreamPort(getResources().getInteger(R.integer.INST_STREAM_PORT));
            AppParams.setDeviceName(getString(R.string.INST_DEVICE_NAME));
            try {
                final ProfileBuffer profileBuffer = EncodeSession.retrieveStoredProfiles(this);
                final CameraManager.CameraType currentCameraType = CameraManager.CameraType.fromId(getEncodeSession().getCameraManager().getCameraId());
                if (profileBuffer != null) {
                    // Picks the current camera's 720x480 profile from the stored profiles. When
                    // one is found, its quality is stored under qualityProfileKey and also set on
                    // the session, so getQualityProfile returns it later.
                    final ProfileSettings profileForResolution = profileBuffer.getProfileForResolution(currentCameraType, "720x480");
                    if (profileForResolution != null) {
                        PropertyStore.setProp(getBaseContext(), "qualityProfileKey", profileForResolution.quality);
                        getEncodeSession().setPreferredQualityProfileId(profileForResolution.quality);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected int getQualityProfile() {
        // -1 marks that no choice is stored. With nothing stored, the high profile of the current
        // camera is used. With no session, no profile buffer, or a throwing lookup, -1 is
        // returned.
        int customProfileInt = PropertyStore.getIntProp(getBaseContext(), "qualityProfileKey", -1);
        if (customProfileInt == -1) {
            final EncodeSession encodeSession = getEncodeSession();
            if (encodeSession != null) {
                final ProfileBuffer profileBuffer = encodeSession.getProfileBuffer();
                if (profileBuffer != null) {
                    try {
                        // The camera id comes from AppParams here, while the test setup reads it
                        // from the camera manager.
                        customProfileInt = profileBuffer.getHighProfile(CameraManager.CameraType.fromId(AppParams.getCurrentCameraId())).quality;
                    } catch (ProfileBuffer.ProfileBufferException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return customProfileInt;
    }
}
