/*
 * Stand-in for CameraView 1.x (only 2.x, another API, is served; the camera is a device): a plain
 * stand-in with only the members that the app calls.
 */
package com.otaliastudios.cameraview;

import java.util.List;

/** Chooses among the sizes that the camera offers. */
public interface SizeSelector {
    List<Size> select(List<Size> source);
}
