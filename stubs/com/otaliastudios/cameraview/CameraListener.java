/*
 * Stand-in for CameraView 1.x (only 2.x, another API, is served; the camera is a device): a plain
 * stand-in with only the members that the app calls.
 */
package com.otaliastudios.cameraview;

public abstract class CameraListener {
    public void onCameraOpened(CameraOptions options) {
    }

    public void onCameraClosed() {
    }

    public void onCameraError(CameraException exception) {
    }

    public void onPictureTaken(byte[] jpeg) {
    }

    public void onOrientationChanged(int orientation) {
    }
}
