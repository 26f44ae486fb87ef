/*
 * Robolectric tests of the onboarding screen. Before each test the device gets a back camera, the
 * 480p and 720p profiles and its permissions, and the activity is built through setup. probe()
 * creates the surface, after which the probe's result shows in the title texts; the next button
 * then walks the flipper and opens the capture screen, and the probed profiles are read back from
 * storage. Other tests cover skip, a device without a camera, and the orientation lock across the
 * lifecycle.
 */
package com.evtelix.mobile.stream.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.media.CamcorderProfile;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evtelix.mobile.stream.EncodeSession;
import com.evtelix.mobile.stream.codec.video.CameraManager.CameraType;
import com.evtelix.mobile.stream.pro.ui.OnBoardingActivity;
import com.evtelix.mobile.stream.pro.ui.ProActivity;
import com.evtelix.mobile.stream.settings.ProfileBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class OnBoardingActivityTest {

    /**
     * Kept so a test can drive later lifecycle steps such as pause and stop.
     */
    private ActivityController<OnBoardingActivity> controller;
    private OnBoardingActivity activity;

    @Before
    public void device() {
        Device.backCamera();
        Device.camcorderProfiles();
        Device.grantPermissions();
        controller = Robolectric.buildActivity(OnBoardingActivity.class).setup();
        activity = controller.get();
    }

    private void probe() {
        Device.createSurface((SurfaceView) activity.findViewById(R.id.surface_view));
    }

    private String startedActivity() {
        // Class name of the next activity the screen started, as recorded by its shadow.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void probeSucceedsThenNextFlipsAndOpensTheCaptureScreen() throws Exception {
        probe();
        final View next = activity.findViewById(R.id.next_button);
        // The probe's work ends off the main thread, so the test waits until the next button
        // becomes visible.
        Device.waitFor(() -> next.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.firstSetupActivity_xml_label_done),
                ((TextView) activity.findViewById(R.id.onboarding1TitleText)).getText().toString());
        assertEquals(activity.getString(R.string.firstSetupActivity_label_configuration_complete),
                ((TextView) activity.findViewById(R.id.onboarding1SubTitleText)).getText().toString());

        // The first click flips to page index 1; the second opens the capture screen.
        next.performClick();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.flipperView)).getDisplayedChild());
        next.performClick();
        assertEquals(ProActivity.class.getName(), startedActivity());

        // The probe stored the profiles from Device.camcorderProfiles: 720x480 maps to 480p, and
        // the high profile is 720p.
        ProfileBuffer stored = EncodeSession.retrieveStoredProfiles(activity);
        assertEquals(CamcorderProfile.QUALITY_480P, stored.getProfileForResolution(CameraType.BACK, "720x480").quality);
        assertEquals(CamcorderProfile.QUALITY_720P, stored.getHighProfile(CameraType.BACK).quality);
    }

    @Test
    public void skipOpensTheCaptureScreen() {
        activity.findViewById(R.id.skip_button).performClick();
        assertEquals(ProActivity.class.getName(), startedActivity());
    }

    @Test
    public void deviceWithoutCameraShowsTheError() throws Exception {
        // Clearing the camera info set before the test leaves the probe with no camera, so it
        // reports an error.
        ShadowCamera.clearCameraInfo();
        probe();
        final TextView subtitle = activity.findViewById(R.id.onboarding1SubTitleText);
        Device.waitFor(() -> subtitle.getText().toString().startsWith(
                activity.getString(R.string.firstSetupActivity_xml_label_error_configuring)));
        // The subtitle is the error label followed by the exception's message.
        assertTrue(subtitle.getText().toString().endsWith("The device has no camera"));
    }

    @Test
    public void orientationIsLockedWhileStartedAndBackFinishes() {
        // Locked after setup and unlocked after stop, so the lock follows the started state.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
        controller.pause().stop();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        // Back finishes the onboarding activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
