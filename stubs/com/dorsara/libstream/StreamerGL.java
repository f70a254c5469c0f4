/*
 * STAND-IN for the maker's OpenGL camera streamer (com.dorsara.libstream), which cannot be had.
 */
package com.dorsara.libstream;

import android.view.Surface;

public abstract class StreamerGL extends Streamer {
    /** Same values as ActivityInfo.SCREEN_ORIENTATION_*: the main screen locks to them. */
    public static class ORIENTATIONS {
        public static final int PORTRAIT = 1;
        public static final int LANDSCAPE = 0;
    }

    public abstract void resumePreview(Surface surface, Size surfaceSize);
    public abstract void shutdownPreview();
    public abstract void setSurfaceSize(Size size);
    public abstract void setVideoOrientation(int orientation);
    public abstract void setDisplayRotation(int rotation);
    public abstract void setFrontMirror(boolean preview, boolean stream);

    /** Next camera of those added to the builder. */
    public abstract void flip();
    /** Switches to cameraId (null: no camera, the picture pauses); physicalCameraId may be null. */
    public abstract void flip(String cameraId, String physicalCameraId);
    public abstract String getActiveCameraId();
    public abstract Size getActiveCameraVideoSize();

    public abstract void toggleTorch();
    public abstract boolean isTorchOn();
    public abstract void focus(FocusMode focusMode);
    public abstract boolean isZoomSupported();
    public abstract float getMaxZoom();
    public abstract float getZoom();
    public abstract void zoomTo(float zoom);
}
