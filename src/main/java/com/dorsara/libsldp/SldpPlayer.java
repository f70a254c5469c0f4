package com.dorsara.libsldp;

import android.os.Handler;
import android.view.Surface;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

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

        @Override
        public int hashCode() {
            // Built from the same fields as equals, so equal sizes share a hash.
            return 31 * width + height;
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

    // Stand-in playback: a TCP connection to the stream's host and port (SRT in listen mode:
    // one connection accepted on that port), read until the far end closes; nothing is decoded or
    // played.
    private PlayerListener mListener;
    private volatile boolean mReleased;
    private final AtomicInteger mNextId = new AtomicInteger();
    private final Map<Integer, Closeable> mSockets = new ConcurrentHashMap<>();

    /**
     * Release the whole player and its opened streams.
     */
    public void release() {
        mReleased = true;
        for (Integer id : mSockets.keySet()) {
            releaseConnection(id);
        }
    }


    /**
     * Create new stream using {@link SldpConfig}.
     * @param playerConfig player configuration
     * @param sldpConfig {@link SldpConfig}
     * @return connection id, negative if fail
     */
    public int createStream(PlayerConfig playerConfig, SldpConfig sldpConfig) {
        return open(sldpConfig.uri);
    }

    public int createStream(PlayerConfig playerConfig, SrtConfig srtConfig) {
        return start(srtConfig.host, srtConfig.port, srtConfig.connectMode == 1);
    }

    /**
     * Create new stream using Url.
     * @param playerConfig player configuration
     * @param url stream url
     * @return connection id, negative if fail
     */
    public int createStream(PlayerConfig playerConfig, String url) {
        return open(url);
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
        closeQuietly(mSockets.remove(connectionId));
    }

    /**
     * Set the listener for player callbacks
     *
     * @param listener {@link PlayerListener}
     */
    public void setListener(PlayerListener listener) {
        mListener = listener;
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

    /** sldp and sldps have default ports; other schemes need one in the URL. */
    private int open(String url) {
        try {
            URI uri = new URI(url != null ? url : "");
            int port = uri.getPort();
            if (port < 0) {
                String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
                port = scheme.equals("sldp") ? 80 : scheme.equals("sldps") ? 443 : -1;
            }
            return start(uri.getHost(), port, false);
        } catch (URISyntaxException e) {
            return -1;
        }
    }

    /** Connects (listen: accepts one connection) on a daemon thread, then reads until the far end closes. */
    private int start(String host, int port, boolean listen) {
        if (mReleased || (!listen && (host == null || host.isEmpty())) || port <= 0) {
            return -1;
        }
        final int id = mNextId.getAndIncrement();
        final Socket socket = new Socket();
        mSockets.put(id, socket);
        Thread thread = new Thread(() -> {
            Socket peer = socket;
            try {
                if (listen) {
                    peer = accept(id, host, port);
                } else {
                    socket.connect(new InetSocketAddress(host, port), 10000);
                }
            } catch (IOException e) {
                if (mSockets.remove(id) != null) {
                    post(() -> mListener.onConnectionStateChanged(id, CONNECTION_STATE.DISCONNECTED, STATUS.CONN_FAIL, null));
                }
                return;
            }
            post(() -> mListener.onConnectionStateChanged(id, CONNECTION_STATE.CONNECTED, STATUS.SUCCESS, null));
            post(() -> mListener.onPlaybackStateChanged(PLAYBACK_STATE.PLAYING, STATUS.SUCCESS, null));
            try {
                InputStream in = peer.getInputStream();
                byte[] buf = new byte[4096];
                while (in.read(buf) != -1) {
                    // discard
                }
            } catch (IOException ignored) {
            }
            // Still listed: the far end closed, not releaseConnection.
            if (mSockets.remove(id) != null) {
                closeQuietly(peer);
                post(() -> mListener.onPlaybackStateChanged(PLAYBACK_STATE.FAILED, STATUS.NO_DATA, "stream closed"));
            }
        }, "stand-in-player-" + id);
        thread.setDaemon(true);
        thread.start();
        return id;
    }

    /** Binds to host (every local address without one), takes one peer, and closes the listener. */
    private Socket accept(int id, String host, int port) throws IOException {
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            if (mSockets.replace(id, server) == null) {
                throw new IOException("released");
            }
            server.bind(host == null || host.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
            Socket socket = server.accept();
            if (mSockets.replace(id, socket) == null) {
                socket.close();
                throw new IOException("released");
            }
            return socket;
        }
    }

    /** Runs r on the listener's handler unless the player is released by then. */
    private void post(Runnable r) {
        Handler handler = mListener != null ? mListener.getHandler() : null;
        if (handler != null && !mReleased) {
            handler.post(() -> {
                if (!mReleased) {
                    r.run();
                }
            });
        }
    }

    private static void closeQuietly(Closeable socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
