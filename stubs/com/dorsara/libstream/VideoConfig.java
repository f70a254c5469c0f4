/* STAND-IN (com.dorsara.libstream): encoder settings of the video track. */
package com.dorsara.libstream;

import android.media.MediaCodecInfo;

public class VideoConfig {
    /** MIME type, MediaFormat.MIMETYPE_VIDEO_AVC or MIMETYPE_VIDEO_HEVC */
    public String type;
    /** null: the encoder's default */
    public MediaCodecInfo.CodecProfileLevel profileLevel;
    public Streamer.Size videoSize;
    /** frames per second */
    public float fps;
    /** seconds between key frames */
    public int keyFrameInterval;
    /** bits per second */
    public int bitRate;
}
