/*
 * STAND-IN for the maker's streaming engine (com.dorsara.libstream), which cannot be had.
 * Own code, written from this project's callers: no real encoders or protocols.
 */
package com.dorsara.libstream;

import android.net.Uri;
import android.os.Handler;

import org.json.JSONObject;

import java.util.Locale;

public abstract class Streamer {
    public enum CAPTURE_STATE {STARTED, STOPPED, FAILED, ENCODER_FAIL}
    public enum CONNECTION_STATE {INITIALIZED, CONNECTED, SETUP, RECORD, DISCONNECTED}
    public enum STATUS {SUCCESS, CONN_FAIL, AUTH_FAIL, UNKNOWN_FAIL}
    public enum RECORD_STATE {INITIALIZED, STARTED, STOPPED, FAILED}
    /** How a recording or snapshot was written: a plain file, a MediaStore entry, or a SAF document. */
    public enum SAVE_METHOD {FILE, MEDIA_STORE, SAF}
    public enum MODE {AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY}
    /** CDN / server authentication flavour; DEFAULT is plain, RTMP is RTMP username+password. */
    public enum AUTH {DEFAULT, RTMP, AKAMAI, LIMELIGHT, PERISCOPE}

    public static class Size {
        public final int width;
        public final int height;
        public Size(int width, int height) { this.width = width; this.height = height; }
        public double getRatio() { return (double) width / height; }
        @Override public String toString() { return String.format(Locale.ENGLISH, "%dx%d", width, height); }
        @Override public boolean equals(Object o) {
            return o instanceof Size && ((Size) o).width == width && ((Size) o).height == height;
        }
        @Override public int hashCode() { return width * 31 + height; }
    }

    public static class FpsRange {
        public final int fpsMin;
        public final int fpsMax;
        public FpsRange(int fpsMin, int fpsMax) { this.fpsMin = fpsMin; this.fpsMax = fpsMax; }
        @Override public boolean equals(Object o) {
            return o instanceof FpsRange && ((FpsRange) o).fpsMin == fpsMin && ((FpsRange) o).fpsMax == fpsMax;
        }
        @Override public int hashCode() { return fpsMin * 31 + fpsMax; }
    }

    public interface Listener {
        Handler getHandler();
        void onConnectionStateChanged(int connectionId, CONNECTION_STATE state, STATUS status, JSONObject info);
        void onVideoCaptureStateChanged(CAPTURE_STATE state);
        void onAudioCaptureStateChanged(CAPTURE_STATE state);
        void onRecordStateChanged(RECORD_STATE state, Uri uri, SAVE_METHOD method);
        void onSnapshotStateChanged(RECORD_STATE state, Uri uri, SAVE_METHOD method);
    }

    /** 16-bit PCM from the microphone while audio capture runs with a callback. */
    public interface AudioCallback {
        void onAudioDelivered(int inputIndex, byte[] audioBuffer, int packetLength, int algo, int samplerate, int bitsPerSample);
    }

    // --- capture
    public abstract void startAudioCapture();
    public abstract void startAudioCapture(AudioCallback callback);
    public abstract void stopAudioCapture();
    public abstract void startVideoCapture();
    public abstract void stopVideoCapture();
    public abstract void setSilence(boolean silence);

    // --- connections: ids >= 0, -1 when the config can't be used
    public abstract int createConnection(ConnectionConfig config);
    public abstract int createConnection(SrtConfig config);
    public abstract int createConnection(RistConfig config);
    public abstract void releaseConnection(int connectionId);
    /** Bytes written to the connection's socket since it was created. */
    public abstract long getBytesSent(int connectionId);
    /** Bytes the encoder produced for the connection that are not written yet (the send backlog). */
    public abstract long getBytesQueued(int connectionId);
    /** New video bit rate in bits per second; every connection is written at the new rate. */
    public abstract void changeBitRate(int bitRate);
    public abstract int getBitRate();

    // --- recording and snapshots: the Uri is a file:// or content:// target the caller created
    public abstract boolean startRecord(Uri uri, SAVE_METHOD method);
    /** Closes the current file (reports STOPPED for it) and goes on into the next one. */
    public abstract void splitRecord(Uri uri, SAVE_METHOD method);
    public abstract void stopRecord();
    /** format: Bitmap.CompressFormat; quality 0..100. */
    public abstract void takeSnapshot(Uri uri, SAVE_METHOD method, android.graphics.Bitmap.CompressFormat format, int quality);

    public abstract double getFps();
    public abstract String getVideoCodecType();
    public abstract void release();
}
