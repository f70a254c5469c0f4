package com.dorsara.libsldp;

import android.os.Handler;
import android.view.Surface;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class SldpPlayer {
    public enum MODE {AUDIO_VIDEO, VIDEO_ONLY, AUDIO_ONLY}
    public enum CONNECTION_STATE {INITIALIZED, CONNECTED, SETUP, PLAY, DISCONNECTED, STEADY_SUPPORT_CHECK}
    public enum PLAYBACK_STATE {BUFFERING, PLAYING, UPDATING_VIDEO, FAILED}
    /**
     * Reported together with a state in both state-change callbacks.
     */
    public enum STATUS {SUCCESS, CONN_FAIL, AUTH_FAIL, HANDSHAKE_FAIL, CODEC_ERROR, NO_VIDEO_TRACK, NO_AUDIO_TRACK, NO_DATA, UNKNOWN_FAIL, STEADY_UNSUPPORTED}

    public enum ABR_MODE { AUTOMATIC, MANUAL }

    /**
     * Video resolution
     */
    static public class Size {
        public int width;
        public int height;
        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Width over height as a double, e.g. 1920x1080 gives about 1.778. A zero height yields
         * Infinity, or NaN when width is also zero, rather than an exception.
         */
        public double getRatio() {
            return ((double)width)/height;
        }

        @Override
        public String toString() {
            // A fixed locale keeps ASCII digits, e.g. "1280x720", whatever the device language.
            return String.format(Locale.ENGLISH, "%1$dx%2$d", width, height);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing runtime classes means a subclass instance never equals a plain Size, even
            // with the same dimensions.
            if (o == null || getClass() != o.getClass()) return false;

            Size size = (Size) o;

            // Both dimensions must match, so 1280x720 and 720x1280 are not equal.
            return width == size.width && height == size.height;
        }
    }

    public enum STREAM_TYPE {UNKNOWN, VIDEO, AUDIO}

    /**
     * Plain mutable holder with no validation; any field may be left at its default, e.g. size or
     * mimeType null.
     */
    public static class StreamInfo {
        public int id;
        public int bandwidth;
        public Size size;
        public STREAM_TYPE type;
        public String mimeType;
    }

    /**
     * Player callbacks
     */
    public interface PlayerListener {
        public Handler getHandler();

        /**
         * Called when the state of a connection changes
         * @param connectionId identifier of affected connection
         * @param curState new connection state
         * @param curStatus status of the connection
         */
        void onConnectionStateChanged(int connectionId, CONNECTION_STATE curState, STATUS curStatus, JSONObject error_data);

        /**
         * Called when Icecast metadata is received
         * @param connectionId identifier of affected connection
         * @param metadata Icy frame body
         */
        void onIcyMeta(int connectionId, byte[] metadata);

        /**
         * Called when RTMP metadata is received
         * @param connectionId identifier of affected connection
         * @param metadata json object with metadata
         */
        void onRtmpMeta(int connectionId, JSONObject metadata);

        /**
         * Unlike the other callbacks, this one takes no connection id.
         */
        void onPlaybackStateChanged(PLAYBACK_STATE playbackState, STATUS status, String message);
    }

    /**
     * Release the whole player and its opened streams.
     */
    public void release() {
    }


    /**
     * Create new stream using {@link SldpConfig}.
     * @param playerConfig player configuration
     * @param sldpConfig {@link SldpConfig}
     * @return connection id, negative if fail
     */
    public int createStream(PlayerConfig playerConfig, SldpConfig sldpConfig) {
        return -1;
    }

    public int createStream(PlayerConfig playerConfig, SrtConfig srtConfig) {
        return -1;
    }

    /**
     * Create new stream using Url.
     * @param playerConfig player configuration
     * @param url stream url
     * @return connection id, negative if fail
     */
    public int createStream(PlayerConfig playerConfig, String url) {
        return -1;
    }

    /**
     * Play exact stream by streamId.
     * @param connectionId connection id, provided by {@link #createStream(PlayerConfig, SldpConfig)}
     * @param masterStreamId stream id from master connection id
     */
    public void playStream(int connectionId, int masterStreamId) {
    }

    /**
     * Set surface to render video
     * @param surface to render
     */
    public void setSurface(Surface surface) {
    }

    /**
     * Close exact connection.
     * @param connectionId connection id, provided by {@link #createStream(PlayerConfig, SldpConfig)}
     */
    public void releaseConnection(int connectionId) {
    }

    /**
     * Set the listener for player callbacks
     *
     * @param listener {@link PlayerListener}
     */
    public void setListener(PlayerListener listener) {
    }

    /**
     * Return list of stream tracks by type from connection
     * @param connectionId connection id, provided by {@link #createStream(PlayerConfig, SldpConfig)}
     * @param type video or audio
     * @return tracks
     */
    public List<StreamInfo> getStreams(int connectionId, STREAM_TYPE type) {
        return null;
    }


    /**
     * Get current volume
     * @return Volume
     */
    public float getVolume() {
        return 0.0f;
    }

    /**
     * Set volume for player
     * @param volume to set
     */
    public void setVolume(float volume) {
    }

    public Size getSize() {
        return null;
    }

    public String getAudioCodecMime() {
        return "";
    }

    public String getVideoCodecMime() {
        return "";
    }
}
