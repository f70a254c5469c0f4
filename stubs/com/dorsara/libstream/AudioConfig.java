/* STAND-IN (com.dorsara.libstream): microphone and AAC encoder settings. */
package com.dorsara.libstream;

import android.media.MediaRecorder;

public class AudioConfig {
    /** MediaRecorder.AudioSource */
    public int audioSource = MediaRecorder.AudioSource.CAMCORDER;
    public int sampleRate = 44100;
    public int channelCount = 1;
    /** bits per second */
    public int bitRate = 128000;
}
