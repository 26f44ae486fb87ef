/*
 * Robolectric tests of the capture screen, ProActivity. Each test starts with a back camera,
 * granted permissions and an empty admin host. launch() builds the activity through setup and
 * creates its preview surface, and probe() runs the EncodeSession profile probe so later launches
 * find stored profiles. The tests cover the first screen and camera preview, waiting for a denied
 * permission, the settings sheet and dialog, when onboarding opens, presets from an
 * instrumentation extra, how the video quality is chosen, and tap-to-focus.
 */
package com.evtelix.mobile.stream.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.props.PropertyStore;
import com.evtelix.mobile.stream.pro.ui.OnBoardingActivity;
import com.evtelix.mobile.stream.pro.ui.ProActivity;
import com.evtelix.mobile.stream.settings.ProfileBuffer;
import com.evtelix.mobile.stream.ui.CapturableActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ProActivityTest {

    @Before
    public void device() {
        Device.backCamera();
        Device.grantPermissions();
        // Set before each test so a host set by another test does not carry over.
        AppParams.setAdminHost("");
    }

    static ProActivity launch(Intent intent) {
        ProActivity activity = Robolectric.buildActivity(ProActivity.class, intent).setup().get();
        // The surface is created right after setup, so tests can expect the camera preview to be
        // running once launch returns.
        Device.createSurface((SurfaceView) activity.findViewById(R.id.preview_surface));
        return activity;
    }

    /**
     * Runs the onboarding probe, which stores the device's profiles.
     */
    static ProfileBuffer probe() throws InterruptedException {
        // Added first so the probe finds the 480p and 720p profiles; the probe runs on its own
        // SurfaceView, not an activity's.
        Device.camcorderProfiles();
        // Holds either the stored ProfileBuffer or the exception, carrying it from the listener to
        // the test thread.
        final AtomicReference<Object> result = new AtomicReference<>();
        new EncodeSession(RuntimeEnvironment.getApplication()).requestAudioVideoProfiles(
                new SurfaceView(RuntimeEnvironment.getApplication()), new EncodeSession.ProfileAudioVideoListener() {
                    @Override
                    public void onDone(ProfileBuffer profileBuffer) {
                        result.set(profileBuffer);
                    }

                    @Override
                    public void onError(Exception e) {
                        result.set(e);
                    }
                });
        // Waits for either outcome; on an error the cast below fails with ClassCastException.
        Device.waitFor(() -> result.get() != null);
        return (ProfileBuffer) result.get();
    }

    @Test
    public void startShowsTheCaptureScreen() {
        ProActivity activity = launch(new Intent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_surface).getVisibility());
        assertTrue(activity.findViewById(R.id.record_button).isEnabled());
        assertTrue(activity.findViewById(R.id.settings_switch_button).isShown());
        assertTrue(shadowOf(activity.getEncodeSession().getCameraManager().getCamera()).isPreviewing());
    }

    @Test
    public void setupWaitsForThePermissions() {
        // With the camera denied, setup requests it instead of creating the encode session.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ProActivity activity = Robolectric.buildActivity(ProActivity.class).setup().get();
        assertNull(activity.getEncodeSession());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // 0 is PackageManager.PERMISSION_GRANTED; granting lets the activity create its session.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertNotNull(activity.getEncodeSession());
    }

    @Test
    public void settingsButtonTogglesTheSheetAndDialogOpensIt() {
        ProActivity activity = launch(new Intent());
        View sheet = activity.findViewById(R.id.configuration_sheet);
        // The sheet starts visible and the settings button hides it.
        assertEquals(View.VISIBLE, sheet.getVisibility());
        activity.findViewById(R.id.settings_switch_button).performClick();
        assertEquals(View.GONE, sheet.getVisibility());

        activity.showSettingsDialog("title", "message", "open");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's work runs on the main looper, so it is idled before checking that the sheet
        // shows again.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, sheet.getVisibility());
    }

    @Test
    public void firstRunWithACameraOpensOnboarding() {
        // With a camera but no stored profiles, launch opens onboarding.
        ProActivity activity = launch(new Intent());
        assertEquals(OnBoardingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noOnboardingWithoutCameraOrOnceProfilesAreStored() throws Exception {
        // Without a camera, launch opens no onboarding.
        ShadowCamera.clearCameraInfo();
        assertNull(shadowOf(launch(new Intent())).getNextStartedActivity());

        Device.backCamera();
        // After the probe has stored profiles, launch opens no onboarding either.
        probe();
        assertNull(shadowOf(launch(new Intent())).getNextStartedActivity());
    }

    @Test
    public void instrumentationLaunchPreconfiguresFromResources() throws Exception {
        probe();
        ProActivity activity = launch(new Intent().putExtra(CapturableActivity.EXTRA_INSTRUMENT_TEST, true));
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.connection_address_input)).getText().toString());
        assertEquals("127.0.0.1", AppParams.getAdminHost());
        assertEquals(9090, AppParams.getAdminPort());
        assertEquals(9091, AppParams.getStreamPort());
        assertEquals("instrument", AppParams.getDeviceName());
        assertEquals(View.GONE, activity.findViewById(R.id.configuration_sheet).getVisibility());
        // The preset quality is also written to the stored qualityProfileKey property.
        assertEquals(CamcorderProfile.QUALITY_480P, PropertyStore.getIntProp(activity, "qualityProfileKey", -1));
        assertEquals(CamcorderProfile.QUALITY_480P, activity.getEncodeSession().getVideoProfile().quality);
    }

    @Test
    public void qualityIsTheStoredChoiceElseTheHighProfile() throws Exception {
        probe();
        ProActivity activity = launch(new Intent());
        // With no stored choice the high profile, 720p, is used, and the preview is sized to its
        // 1280 width.
        assertEquals(CamcorderProfile.QUALITY_720P, activity.getEncodeSession().getVideoProfile().quality);
        assertEquals(1280, activity.getEncodeSession().getCameraManager().getCamera().getParameters().getPreviewSize().width);

        // A stored choice of 480p wins over the high profile on the next launch.
        PropertyStore.setProp(activity, "qualityProfileKey", CamcorderProfile.QUALITY_480P);
        activity = launch(new Intent());
        assertEquals(CamcorderProfile.QUALITY_480P, activity.getEncodeSession().getVideoProfile().quality);
    }

    @Test
    public void tapOnThePreviewFocusesAndLogsTheArea() {
        ProActivity activity = launch(new Intent());
        Camera camera = activity.getEncodeSession().getCameraManager().getCamera();
        Camera.Parameters parameters = camera.getParameters();
        // Allowing one focus area lets the tap set an area on the camera.
        shadowOf(parameters).setMaxNumFocusAreas(1);
        camera.setParameters(parameters);

        View preview = activity.findViewById(R.id.preview_surface);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at the preview's centre counts as a tap there.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, preview.getWidth() / 2f, preview.getHeight() / 2f, 0));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ProActivity")) {
            // Camera area coordinates run from -1000 to 1000, so a centre tap gives a 200-wide box
            // around 0,0.
            logged |= item.msg.startsWith("Focus area 0 -> Rect(-100, -100 - 100, 100)");
        }
        assertTrue(logged);
        // Handling the tap must not end the activity.
        assertFalse(activity.isFinishing());
    }
}
