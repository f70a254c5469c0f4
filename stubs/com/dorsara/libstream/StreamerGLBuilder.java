/*
 * STAND-IN for the maker's streamer builder (com.dorsara.libstream), which cannot be had.
 * It collects the settings and builds a StandInStreamer (no real camera, encoders or protocols).
 */
package com.dorsara.libstream;

import android.content.Context;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class StreamerGLBuilder {
    static final class Camera {
        final String id;
        final String physicalId;
        final Streamer.Size videoSize;

        Camera(String id, String physicalId, Streamer.Size videoSize) {
            this.id = id;
            this.physicalId = physicalId;
            this.videoSize = videoSize;
        }
    }

    Context mContext;
    Streamer.Listener mListener;
    AudioConfig mAudioConfig = new AudioConfig();
    VideoConfig mVideoConfig;
    final List<Camera> mCameras = new ArrayList<>();
    String mCameraId;

    public void setContext(Context context) { mContext = context; }
    public void setListener(Streamer.Listener listener) { mListener = listener; }
    public void setUserAgent(String userAgent) { }
    public void setAudioConfig(AudioConfig config) { mAudioConfig = config; }
    public void setVideoConfig(VideoConfig config) { mVideoConfig = config; }
    public void setCamera2(boolean camera2) { }
    public void setFocusMode(FocusMode focusMode) { }
    public void setSurface(Surface surface) { }
    public void setSurfaceSize(Streamer.Size size) { }
    public void setVideoOrientation(int orientation) { }
    public void setDisplayRotation(int rotation) { }
    /** Adds a camera the streamer may capture from / flip to, in flip order. */
    public void addCamera(String cameraId, String physicalCameraId, Streamer.Size videoSize) {
        mCameras.add(new Camera(cameraId, physicalCameraId, videoSize));
    }
    /** The camera capture starts with; one of those added. */
    public void setCameraId(String cameraId) { mCameraId = cameraId; }
    public StreamerGL build() { return build(Streamer.MODE.AUDIO_VIDEO); }
    public StreamerGL build(Streamer.MODE mode) { return new StandInStreamer(this, mode); }
}
