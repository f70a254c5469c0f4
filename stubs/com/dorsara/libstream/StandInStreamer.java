/*
 * STAND-IN for the maker's streaming engine (com.dorsara.libstream), which cannot be had.
 * No camera, encoders or protocols: audio capture delivers a sine tone, every connection is a
 * plain TCP socket that gets filler bytes at the configured bit rate, recording writes a tiny
 * placeholder stream and a snapshot is a solid colour image. Callbacks go through the listener's
 * handler; all threads are daemons and end on release().
 */
package com.dorsara.libstream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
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

/**
 * Simulates the streaming engine for the app and its tests. Each connection gets a daemon thread
 * that opens a TCP socket and writes filler bytes to keep up with a byte count. That count grows
 * at the connection's bit rate from the moment it connects. getBytesQueued reports how far the
 * socket lags that count, so a stalled peer makes the queue grow, and changeBitRate rebooks every
 * count before the new rate applies. Listener callbacks are posted to the listener's handler and
 * dropped once the streamer is released.
 */
final class StandInStreamer extends StreamerGL {
    private static final int AUDIO_PERIOD_MS = 20;
    private static final int SEND_PERIOD_MS = 20;
    private static final int RECORD_PERIOD_MS = 1000;

    private final Context mContext;
    private final Listener mListener;
    private final AudioConfig mAudioConfig;
    private final VideoConfig mVideoConfig;
    private final MODE mMode;
    private final List<StreamerGLBuilder.Camera> mCameras;
    private int mCameraIndex = -1;

    private volatile boolean mReleased;
    private volatile boolean mVideoRunning;
    private volatile boolean mSilence;
    private Thread mAudioThread;
    private boolean mTorch;
    private float mZoom = 1.0f;
    private FocusMode mFocusMode;
    private int mVideoOrientation;
    private int mDisplayRotation;
    private volatile int mVideoBitRate;

    private final AtomicInteger mNextId = new AtomicInteger();
    private final Map<Integer, Conn> mConnections = new ConcurrentHashMap<>();
    private Recorder mRecorder;

    StandInStreamer(StreamerGLBuilder builder, MODE mode) {
        mContext = builder.mContext;
        mListener = builder.mListener;
        mAudioConfig = builder.mAudioConfig != null ? builder.mAudioConfig : new AudioConfig();
        mVideoConfig = builder.mVideoConfig;
        mMode = mode;
        mCameras = builder.mCameras;
        mVideoBitRate = mVideoConfig != null ? mVideoConfig.bitRate : 0;
        if (!mCameras.isEmpty()) {
            mCameraIndex = 0;
            for (int i = 0; i < mCameras.size(); i++) {
                if (mCameras.get(i).id.equals(builder.mCameraId)) {
                    mCameraIndex = i;
                    break;
                }
            }
        }
    }

    /** Runs r on the listener's handler unless the streamer is released by then. */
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

    private static Thread daemon(Runnable r, String name) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    // --- capture

    @Override
    public void startAudioCapture() {
        startAudioCapture(null);
    }

    @Override
    public synchronized void startAudioCapture(AudioCallback callback) {
        stopAudioThread();
        if (callback != null) {
            mAudioThread = daemon(() -> deliverTone(callback), "stand-in-audio");
        }
        post(() -> mListener.onAudioCaptureStateChanged(CAPTURE_STATE.STARTED));
    }

    /** 440 Hz sine, 16-bit little-endian PCM, one buffer every AUDIO_PERIOD_MS. */
    private void deliverTone(AudioCallback callback) {
        final int rate = mAudioConfig.sampleRate;
        final int channels = mAudioConfig.channelCount;
        final int frames = rate * AUDIO_PERIOD_MS / 1000;
        long frame = 0;
        while (!Thread.currentThread().isInterrupted()) {
            byte[] buf = new byte[frames * channels * 2];
            for (int i = 0; i < frames; i++, frame++) {
                short s = mSilence ? 0 : (short) (8000 * Math.sin(2 * Math.PI * 440 * frame / rate));
                for (int c = 0; c < channels; c++) {
                    int p = (i * channels + c) * 2;
                    buf[p] = (byte) s;
                    buf[p + 1] = (byte) (s >> 8);
                }
            }
            callback.onAudioDelivered(0, buf, buf.length, channels, rate, 16);
            try {
                Thread.sleep(AUDIO_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void stopAudioThread() {
        if (mAudioThread != null) {
            mAudioThread.interrupt();
            mAudioThread = null;
        }
    }

    @Override
    public synchronized void stopAudioCapture() {
        stopAudioThread();
        post(() -> mListener.onAudioCaptureStateChanged(CAPTURE_STATE.STOPPED));
    }

    @Override
    public void startVideoCapture() {
        mVideoRunning = true;
        post(() -> mListener.onVideoCaptureStateChanged(CAPTURE_STATE.STARTED));
    }

    @Override
    public void stopVideoCapture() {
        mVideoRunning = false;
        post(() -> mListener.onVideoCaptureStateChanged(CAPTURE_STATE.STOPPED));
    }

    @Override
    public void setSilence(boolean silence) {
        mSilence = silence;
    }

    // --- connections

    @Override
    public int createConnection(ConnectionConfig config) {
        // Only uri and mode are used; auth, username and password are ignored in this stub.
        return open(config.uri, config.mode);
    }

    @Override
    public int createConnection(SrtConfig config) {
        // Only host, port and whether connectMode is LISTEN are used; passphrase, pbkeylen,
        // latency, maxbw, streamid and retransmitalgo are ignored, and the socket carries no SRT.
        return open(config.host, config.port, config.connectMode == SrtConfig.LISTEN, config.mode);
    }

    @Override
    public int createConnection(RistConfig config) {
        // The RIST profile is ignored in this stub.
        return open(config.uri, config.mode);
    }

    /** rtmp(s) and rtsp(s) have default ports; other schemes need one in the URL. */
    private int open(String url, MODE mode) {
        try {
            URI uri = new URI(url != null ? url : "");
            int port = uri.getPort();
            if (port < 0) {
                String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT);
                port = scheme.equals("rtmp") ? 1935 : scheme.equals("rtmps") ? 443
                        : scheme.equals("rtsp") ? 554 : scheme.equals("rtsps") ? 322 : -1;
            }
            return open(uri.getHost(), port, false, mode);
        } catch (URISyntaxException e) {
            return -1;
        }
    }

    private int open(String host, int port, boolean listen, MODE mode) {
        if (mReleased || port <= 0 || (!listen && (host == null || host.isEmpty()))) {
            return -1;
        }
        boolean audioOnly = mode == MODE.AUDIO_ONLY || mMode == MODE.AUDIO_ONLY || mVideoConfig == null;
        boolean videoOnly = mode == MODE.VIDEO_ONLY || mMode == MODE.VIDEO_ONLY;
        int id = mNextId.getAndIncrement();
        Conn conn = new Conn(id, host, port, listen, !audioOnly, !videoOnly);
        mConnections.put(id, conn);
        conn.mThread = daemon(conn, "stand-in-conn-" + id);
        return id;
    }

    @Override
    public void releaseConnection(int connectionId) {
        Conn conn = mConnections.remove(connectionId);
        if (conn != null) {
            conn.close();
        }
    }

    @Override
    public long getBytesSent(int connectionId) {
        Conn conn = mConnections.get(connectionId);
        return conn != null ? conn.mSent : 0;
    }

    @Override
    public long getBytesQueued(int connectionId) {
        Conn conn = mConnections.get(connectionId);
        // This is not a real send queue but the socket's lag behind the byte count produced()
        // derives from elapsed time. For example, 2,000,000 bps of video plus 128,000 bps of audio
        // over 1000 ms gives 2,128,000 * 1000 / 8000 = 266,000 bytes, minus what the socket has
        // already taken.
        return conn != null ? Math.max(0, conn.produced() - conn.mSent) : 0;
    }

    @Override
    public void changeBitRate(int bitRate) {
        for (Conn conn : mConnections.values()) {
            conn.mark();
        }
        mVideoBitRate = bitRate;
    }

    @Override
    public int getBitRate() {
        return mVideoBitRate;
    }

    /** One connection: a TCP socket written with filler bytes at the connection's bit rate. */
    private final class Conn implements Runnable {
        final int mId;
        final String mHost;
        final int mPort;
        final boolean mListen;
        final boolean mVideo;
        final boolean mAudio;
        Thread mThread;
        volatile boolean mClosed;
        volatile long mSent;
        private Socket mSocket;
        private ServerSocket mServer;
        // Bytes produced up to mMarkTime (0: not streaming yet).
        private long mProducedAtMark;
        private long mMarkTime;

        Conn(int id, String host, int port, boolean listen, boolean video, boolean audio) {
            mId = id;
            mHost = host;
            mPort = port;
            mListen = listen;
            mVideo = video;
            mAudio = audio;
        }

        private long bitRate() {
            return (mVideo ? mVideoBitRate : 0) + (mAudio ? mAudioConfig.bitRate : 0);
        }

        synchronized long produced() {
            return mMarkTime == 0 ? 0 : mProducedAtMark + bitRate() * (System.currentTimeMillis() - mMarkTime) / 8000;
        }

        /** Books what was produced at the old rate before the rate changes. */
        synchronized void mark() {
            if (mMarkTime != 0) {
                mProducedAtMark = produced();
                mMarkTime = System.currentTimeMillis();
            }
        }

        private void report(CONNECTION_STATE state, STATUS status, JSONObject info) {
            post(() -> mListener.onConnectionStateChanged(mId, state, status, info));
        }

        @Override
        public void run() {
            try {
                Socket socket;
                if (mListen) {
                    ServerSocket server = new ServerSocket();
                    synchronized (this) {
                        mServer = server;
                    }
                    server.setReuseAddress(true);
                    server.bind(new InetSocketAddress(mPort));
                    socket = server.accept();
                    server.close();
                } else {
                    socket = new Socket();
                    synchronized (this) {
                        mSocket = socket;
                    }
                    socket.setSendBufferSize(64 * 1024);
                    socket.connect(new InetSocketAddress(mHost, mPort), 10000);
                }
                synchronized (this) {
                    mSocket = socket;
                    if (mClosed) {
                        socket.close();
                        return;
                    }
                    mMarkTime = System.currentTimeMillis();
                }
                report(CONNECTION_STATE.CONNECTED, STATUS.SUCCESS, null);
                report(CONNECTION_STATE.SETUP, STATUS.SUCCESS, null);
                // The three states are reported back to back as soon as the socket is up, with no
                // handshake with the peer in between.
                report(CONNECTION_STATE.RECORD, STATUS.SUCCESS, null);
                OutputStream out = socket.getOutputStream();
                byte[] filler = new byte[16 * 1024];
                while (!mClosed) {
                    long toWrite = produced() - mSent;
                    while (toWrite > 0 && !mClosed) {
                        int n = (int) Math.min(filler.length, toWrite);
                        out.write(filler, 0, n);
                        mSent += n;
                        toWrite -= n;
                    }
                    Thread.sleep(SEND_PERIOD_MS);
                }
            } catch (IOException e) {
                if (!mClosed) {
                    JSONObject info = null;
                    try {
                        info = new JSONObject().put("message", String.valueOf(e.getMessage()));
                    } catch (JSONException ignored) {
                    }
                    report(CONNECTION_STATE.DISCONNECTED, STATUS.CONN_FAIL, info);
                }
            } catch (InterruptedException e) {
                // released
            } finally {
                close();
            }
        }

        synchronized void close() {
            mClosed = true;
            try {
                if (mServer != null) {
                    mServer.close();
                }
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException ignored) {
            }
            if (mThread != null) {
                mThread.interrupt();
            }
        }
    }

    // --- recording and snapshots

    @Override
    public synchronized boolean startRecord(Uri uri, SAVE_METHOD method) {
        if (mRecorder != null) {
            stopRecord();
        }
        try {
            OutputStream out = mContext.getContentResolver().openOutputStream(uri);
            if (out == null) {
                throw new IOException("no stream for " + uri);
            }
            mRecorder = new Recorder(uri, method, out);
        } catch (IOException | RuntimeException e) {
            post(() -> mListener.onRecordStateChanged(RECORD_STATE.FAILED, uri, method));
            return false;
        }
        post(() -> mListener.onRecordStateChanged(RECORD_STATE.STARTED, uri, method));
        return true;
    }

    @Override
    public synchronized void splitRecord(Uri uri, SAVE_METHOD method) {
        startRecord(uri, method);
    }

    @Override
    public synchronized void stopRecord() {
        if (mRecorder == null) {
            return;
        }
        Recorder recorder = mRecorder;
        mRecorder = null;
        RECORD_STATE state = recorder.close() ? RECORD_STATE.STOPPED : RECORD_STATE.FAILED;
        post(() -> mListener.onRecordStateChanged(state, recorder.mUri, recorder.mMethod));
    }

    /** Writes a few placeholder bytes a second into the recording target until closed. */
    private final class Recorder implements Runnable {
        final Uri mUri;
        final SAVE_METHOD mMethod;
        private final OutputStream mOut;
        private final Thread mThread;
        private boolean mClosed;
        private boolean mFailed;

        Recorder(Uri uri, SAVE_METHOD method, OutputStream out) {
            mUri = uri;
            mMethod = method;
            mOut = out;
            mThread = daemon(this, "stand-in-record");
        }

        @Override
        public void run() {
            byte[] chunk = "stand-in recording\n".getBytes();
            try {
                while (true) {
                    synchronized (this) {
                        if (mClosed) {
                            return;
                        }
                        mOut.write(chunk);
                    }
                    Thread.sleep(RECORD_PERIOD_MS);
                }
            } catch (IOException e) {
                synchronized (this) {
                    mFailed = true;
                }
            } catch (InterruptedException e) {
                // closed
            }
        }

        /** Returns false when the target could not be written or closed. */
        synchronized boolean close() {
            mClosed = true;
            mThread.interrupt();
            try {
                mOut.close();
            } catch (IOException e) {
                mFailed = true;
            }
            return !mFailed;
        }
    }

    @Override
    public void takeSnapshot(Uri uri, SAVE_METHOD method, Bitmap.CompressFormat format, int quality) {
        Size size = getActiveCameraVideoSize();
        Bitmap bitmap = Bitmap.createBitmap(size != null ? size.width : 320, size != null ? size.height : 240,
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        RECORD_STATE state = RECORD_STATE.STOPPED;
        try (OutputStream out = mContext.getContentResolver().openOutputStream(uri)) {
            if (out == null || !bitmap.compress(format, quality, out)) {
                state = RECORD_STATE.FAILED;
            }
        } catch (IOException | RuntimeException e) {
            state = RECORD_STATE.FAILED;
        }
        bitmap.recycle();
        final RECORD_STATE result = state;
        post(() -> mListener.onSnapshotStateChanged(result, uri, method));
    }

    @Override
    public double getFps() {
        // The configured fps is reported while video capture runs, not a measured frame rate.
        return mVideoRunning && mVideoConfig != null ? mVideoConfig.fps : 0;
    }

    @Override
    public String getVideoCodecType() {
        return mVideoConfig != null ? mVideoConfig.type : null;
    }

    @Override
    public void release() {
        mReleased = true;
        synchronized (this) {
            if (mRecorder != null) {
                mRecorder.close();
                mRecorder = null;
            }
            stopAudioThread();
        }
        mVideoRunning = false;
        for (Integer id : mConnections.keySet()) {
            releaseConnection(id);
        }
    }

    // --- preview and camera: state only

    @Override public void resumePreview(Surface surface, Size surfaceSize) { }
    /**
     * Preview calls do nothing here; orientation, rotation, torch, zoom and focus are only stored,
     * and no camera is opened or changed.
     */
    @Override public void shutdownPreview() { }
    @Override public void setSurfaceSize(Size size) { }
    @Override public void setVideoOrientation(int orientation) { mVideoOrientation = orientation; }
    @Override public void setDisplayRotation(int rotation) { mDisplayRotation = rotation; }
    /** Nothing is drawn, so the choice is only logged. */
    @Override
    public void setFrontMirror(boolean preview, boolean stream) {
        Log.i("StandInStreamer", "setFrontMirror(" + preview + ", " + stream + ")");
    }

    @Override
    public synchronized void flip() {
        if (!mCameras.isEmpty()) {
            mCameraIndex = (mCameraIndex + 1) % mCameras.size();
        }
    }

    @Override
    public synchronized void flip(String cameraId, String physicalCameraId) {
        if (cameraId == null) {
            mCameraIndex = -1;
            return;
        }
        int found = -1;
        for (int i = 0; i < mCameras.size(); i++) {
            StreamerGLBuilder.Camera camera = mCameras.get(i);
            if (camera.id.equals(cameraId)) {
                if (found == -1) {
                    found = i;
                }
                if (physicalCameraId != null && physicalCameraId.equals(camera.physicalId)) {
                    found = i;
                    break;
                }
            }
        }
        if (found != -1) {
            mCameraIndex = found;
        }
    }

    @Override
    public synchronized String getActiveCameraId() {
        return mCameraIndex >= 0 ? mCameras.get(mCameraIndex).id : null;
    }

    @Override
    public synchronized Size getActiveCameraVideoSize() {
        Size size = mCameraIndex >= 0 ? mCameras.get(mCameraIndex).videoSize : null;
        return size != null ? size : mVideoConfig != null ? mVideoConfig.videoSize : null;
    }

    @Override public void toggleTorch() { mTorch = !mTorch; }
    @Override public boolean isTorchOn() { return mTorch; }
    @Override public void focus(FocusMode focusMode) { mFocusMode = focusMode; }
    /**
     * Fixed values: zoom is always reported as supported up to 8, whatever camera is active.
     */
    @Override public boolean isZoomSupported() { return true; }
    @Override public float getMaxZoom() { return 8.0f; }
    @Override public float getZoom() { return mZoom; }
    @Override public void zoomTo(float zoom) { mZoom = Math.max(1.0f, Math.min(zoom, getMaxZoom())); }
}
