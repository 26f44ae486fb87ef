/*
 * Holds process-wide streaming settings in static fields with no persistence: the server host,
 * admin and stream ports, a device name and the current camera id. These reset to the defaults
 * below when the process restarts. CameraManager.open writes the camera id and EncodeSession reads
 * it; ServerResolver reads the host and stream port.
 */
package com.evtelix.mobile.stream;

import android.os.Build;

/**
 * Where the app streams to and from which camera, for the running process.
 */
public class AppParams {

    /**
     * Empty until set; ServerResolver rejects a blank host rather than resolving it.
     */
    private static String sAdminHost = "";
    private static int sAdminPort = 9090;
    private static int sStreamPort = 9091;
    private static String sDeviceName = Build.MODEL;
    private static int sCurrentCameraId = 0;

    public static String getAdminHost() {
        return sAdminHost;
    }

    public static void setAdminHost(String adminHost) {
        sAdminHost = adminHost;
    }

    public static int getAdminPort() {
        return sAdminPort;
    }

    public static void setAdminPort(int adminPort) {
        sAdminPort = adminPort;
    }

    public static int getStreamPort() {
        return sStreamPort;
    }

    public static void setStreamPort(int streamPort) {
        sStreamPort = streamPort;
    }

    public static String getDeviceName() {
        return sDeviceName;
    }

    public static void setDeviceName(String deviceName) {
        sDeviceName = deviceName;
    }

    public static int getCurrentCameraId() {
        return sCurrentCameraId;
    }

    public static void setCurrentCameraId(int cameraId) {
        sCurrentCameraId = cameraId;
    }
}
