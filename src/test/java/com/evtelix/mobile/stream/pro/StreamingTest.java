/*
 * Drives the capture screen end to end under Robolectric against a DfpServer process that the
 * class starts once and reads from. startServer picks a free port, launches the server with the
 * device name cam1, and a daemon thread copies every output line into the shared lines list. Tests
 * check those lines through firstLine, whose index also lets them compare the order in which lines
 * arrived. device runs before each test to set the port and install a fake H.264 encoder. record
 * opens an activity and presses the record button, and since results then arrive asynchronously,
 * tests poll for them with Device.waitFor.
 */
package com.evtelix.mobile.stream.pro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.evtelix.mobile.stream.AppParams;
import com.evtelix.mobile.stream.net.ServerResolver;
import com.evtelix.mobile.stream.pro.ui.ProActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Record on the capture screen, against the stand-in server of stubs/server, which accepts "cam1".
 */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    /**
     * Each array is Annex B with four-byte start codes: SPS_PPS holds NAL types 7 and 8 in 13
     * bytes, IDR type 5 in 8 bytes and P_FRAME type 1 in 7 bytes; these lengths feed the expected
     * frame size checked in the first test.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, 4, 5, 6};
    private static final byte[] P_FRAME = {0, 0, 0, 1, 0x41, 7, 8};

    /**
     * Started once for the whole class and destroyed after the last test.
     */
    private static Process server;
    /**
     * The reader thread appends while tests search, so access goes through this list's lock.
     */
    private static final List<String> lines = new ArrayList<>();
    private static int port;

    /**
     * The override does not call the parent, so a stream error is only stored here for the test to
     * inspect.
     */
    public static class WatchedProActivity extends ProActivity {
        Exception error;

        @Override
        public void onStreamErrorMainThread(Exception e) {
            error = e;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed right away so the server
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server source file with the JVM running the tests; merging stderr into stdout
        // lets the reader thread capture compile and runtime errors as lines too.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/DfpServer.java",
                String.valueOf(port), "cam1").redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        // Daemon, so a server whose output never closes does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 60 s for the server's Listening line, as the source file must compile first;
        // on timeout the tests run anyway and fail on missing lines.
        long end = System.currentTimeMillis() + 60000;
        while (firstLine("Listening") < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Linear search giving the index of the first line containing fragment, or -1, so callers can
     * test both presence and order.
     */
    private static int firstLine(String fragment) {
        synchronized (lines) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).contains(fragment)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Runs before each test, so each test gets a new encoder whose frame counter starts at zero.
     */
    @Before
    public void device() {
        Device.backCamera();
        Device.grantPermissions();
        // Points the app at the port this class's server listens on.
        AppParams.setStreamPort(port);
        // an H.264 encoder that gives SPS and PPS, then an I-frame, then P-frames, in Annex B
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    int frames;

                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Marks the whole input as consumed; what is written depends only on how
                        // many times process has already run.
                        in.position(in.limit());
                        out.put(frames == 0 ? SPS_PPS : frames == 1 ? IDR : P_FRAME);
                        frames++;
                    }
                }));
    }

    private ProActivity record(Class<? extends ProActivity> type, String address) {
        // setup() takes the activity through its creation lifecycle to resumed and visible before
        // its views are used.
        ProActivity activity = Robolectric.buildActivity(type, new Intent()).setup().get();
        Device.createSurface((SurfaceView) activity.findViewById(R.id.preview_surface));
        ((EditText) activity.findViewById(R.id.connection_address_input)).setText(address);
        // Recording proceeds in the background after the click, so callers must poll for its
        // effects.
        activity.findViewById(R.id.record_button).performClick();
        return activity;
    }

    @Test
    public void recordStreamsCameraMicrophoneAndPositionThenStops() throws Exception {
        // This simulated GPS fix is what the DeviceData line is later checked against.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        // cam1 is the one name the server was started with, so this connection is accepted.
        AppParams.setDeviceName("cam1");
        ProActivity activity = record(ProActivity.class, "127.0.0.1");
        final View settings = activity.findViewById(R.id.settings_switch_button);
        // A disabled settings button is taken as the sign that recording has started.
        Device.waitFor(() -> !settings.isEnabled());

        final Camera camera = activity.getEncodeSession().getCameraManager().getCamera();
        // Each poll pushes one more 96-byte preview frame so the encoder keeps producing, until
        // the server has logged a video packet of frame type 2 and an audio packet of frame type
        // 1.
        Device.waitFor(() -> {
            shadowOf(camera).invokePreviewCallback(new byte[96]);
            return firstLine("media=2 frame=2") >= 0 && firstLine("media=1 frame=1") >= 0;
        });
        assertTrue(firstLine("Connection device=cam1 accepted") >= 0);
        assertTrue(firstLine("DeviceData") >= 0);
        String deviceData = lines.get(firstLine("DeviceData"));
        // Latitude and longitude must appear as JSON strings, next to brand and model keys.
        assertTrue(deviceData, deviceData.contains("\"lat\":\"48.85\"") && deviceData.contains("\"long\":\"2.35\"")
                && deviceData.contains("\"brand\"") && deviceData.contains("\"model\""));
        // Expected size is 11 + 7 = 18, one byte less per start code than the 13 + 8 encoder
        // bytes, and the server must find NAL types 7, 8 and 5 in it, so the parameter sets travel
        // in the same packet as the I-frame.
        int iFrame = firstLine("media=2 frame=1 size=" + (SPS_PPS.length - 2 + IDR.length - 1) + " nal=[7, 8, 5]");
        // That I-frame packet must be logged before the first video packet of frame type 2.
        assertTrue(iFrame >= 0 && iFrame < firstLine("media=2 frame=2"));
        // The first audio line must also be the first line reporting an ADTS header.
        assertTrue(firstLine("media=1 frame=1") == firstLine("adts=true"));

        // Only lines printed after the second click count for the disconnect check.
        int before = lines.size();
        activity.findViewById(R.id.record_button).performClick();
        Device.waitFor(() -> settings.isEnabled());
        // List.contains compares whole lines, so this needs the bare Disconnected the server
        // prints at end of stream, not the variant carrying an error message.
        Device.waitFor(() -> lines.subList(before, lines.size()).contains("Disconnected"));
    }

    @Test
    public void unknownDeviceGetsTheAuthErrorDialog() throws Exception {
        // A name the server was not started with, so it sends back a refusal reason and closes the
        // connection.
        AppParams.setDeviceName("stranger");
        record(ProActivity.class, "127.0.0.1");
        Device.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        String message = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        // Only the end is compared, because the server's reason follows a prefix that the app puts
        // in front of it.
        assertTrue(message, message.endsWith(": Unknown device stranger"));
    }

    @Test
    public void connectionErrorsReachTheScreen() throws Exception {
        // An empty address leaves nothing to resolve, and the subclass is needed to catch the
        // resulting error.
        final WatchedProActivity activity = (WatchedProActivity) record(WatchedProActivity.class, "");
        Device.waitFor(() -> activity.error != null);
        assertTrue(activity.error instanceof ServerResolver.ServerResolverException);
        // After the failure the record button must be left unselected.
        assertTrue(!activity.findViewById(R.id.record_button).isSelected());
    }
}
