/*
 * Stand-in for CameraView 1.x (only 2.x, another API, is served; the camera is a device): a plain
 * stand-in with only the members that the app calls.
 */
package com.otaliastudios.cameraview;

/** The stand-in camera logs nothing, so the level changes nothing. */
public final class CameraLogger {
    public static final int LEVEL_VERBOSE = 0;

    private CameraLogger() {
    }

    public static void setLogLevel(int logLevel) {
    }
}
