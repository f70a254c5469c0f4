/*
 * Runs a foreground service that owns one StreamerGL capture-and-encode pipeline and keeps it
 * alive while the client screen comes and goes. A client calls attach to create the streamer or
 * resume its preview, and detach to drop the preview; while detached, a rotation sensor drives
 * orientation. startBroadcast turns the configured connections into streamer connection ids, which
 * are tracked in shared maps for state, statistics and error text, and then starts recording.
 * stopBroadcast and releaseStreamer tear all of this down again. Streamer callbacks, a
 * once-a-second statistics timer posting to the main handler, delayed retries and notification
 * action intents all update the same notification. An idle countdown releases the streamer when no
 * client is attached and nothing is broadcasting.
 */
package com.dorsara.ethere_broadcaster;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dorsara.ethere_broadcaster.preference.SettingsActivity;
import com.dorsara.libstream.ConnectionConfig;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.RistConfig;
import com.dorsara.libstream.SrtConfig;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.StreamerGLBuilder;
import com.dorsara.libstream.VideoConfig;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Listens to the streamer for connection, capture, record and snapshot events, and to the sensor
 * manager for rotation. Clients reach the instance through LocalBinder and receive updates through
 * Listener.
 */
public class StreamerService extends Service implements Streamer.Listener, SensorEventListener {
    private static final String TAG = "StreamerService";

    /**
     * Main-thread handler. Statistics ticks, retries, record restarts and some client callbacks
     * are posted here, and releaseStreamer removes every pending message on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until createStreamer builds it, and null again after releaseStreamer. Most public
     * methods check it before use.
     */
    private StreamerGL mStreamer;
    /**
     * Both capture states start as FAILED and are reset to FAILED on release. isStreamerReady
     * therefore stays false until the library reports STARTED for each capture it needs.
     */
    private Streamer.CAPTURE_STATE mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
    private Streamer.CAPTURE_STATE mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Maps a streamer connection id to the configured Connection it was built from. Its size,
     * together with mRetryPending, decides isBroadcasting.
     */
    private final Map<Integer, Connection> mConnections = new ConcurrentHashMap<>();
    /**
     * Holds the last error text, keyed by connection name rather than id. It therefore survives a
     * reconnect that gets a new id, and stays until traffic is seen again under that name or
     * releaseConnections clears it.
     */
    private final Map<String, String> mConnectionErrors = new ConcurrentHashMap<>();
    /**
     * Counts retries that are scheduled but not yet turned into a connection. releaseConnections
     * resets it to zero, and that makes every queued RetryRunnable do nothing.
     */
    private final AtomicInteger mRetryPending = new AtomicInteger();
    /**
     * Holds the last state reported per connection id. buildStreamerStats and
     * buildNotificationContent skip ids that have no entry yet.
     */
    private final Map<Integer, Streamer.CONNECTION_STATE> mConnectionState = new ConcurrentHashMap<>();
    /**
     * Per-id counters, created in createConnection and reinitialised when a connection reaches
     * INITIALIZED or CONNECTED.
     */
    private final Map<Integer, ConnectionStatistics> mConnectionStatistics = new ConcurrentHashMap<>();
    /**
     * Created in createStreamer and cancelled in releaseStreamer. Its only job is to post
     * mUpdateStatistics.
     */
    private Timer mUpdateStatisticsTimer;
    /**
     * True from startBroadcast until stopBroadcast or releaseStreamer. It selects the notification
     * icon and action row, and gates the per-connection notification text.
     */
    protected boolean mBroadcastOn;
    private boolean mRadioMode;
    private boolean mSetupMode;
    /**
     * Wall-clock milliseconds of the last createConnections that produced at least one connection.
     * The reported duration counts from this value.
     */
    private long mBroadcastStartTime;
    /**
     * Zero while a client is attached or a broadcast runs. It is set on the first idle statistics
     * tick, and the countdown is measured from it.
     */
    private long mIdleStartTime;
    /**
     * Default idle timeout in milliseconds, replaced by the configured value in createStreamer.
     */
    private long mIdleTimeout = 60000;
    private Streamer.RECORD_STATE mRecordState = Streamer.RECORD_STATE.FAILED;
    private boolean mCanFlip;
    /**
     * Zoom factor requested last. flip resets it to 0, and the next zoom call then clamps 0 times
     * the pinch factor up to 1.0.
     */
    protected float mScaleFactor;
    private boolean mIsMuted;
    /**
     * Camera id that was active before a pause. Non-null means the broadcast is paused.
     */
    private String mPausedCameraId;
    private boolean mUseBluetooth;
    /**
     * Minutes between record restarts, read from settings in startRecord. Zero disables
     * restarting, and stopRecord sets it to zero.
     */
    private int mRestartRecordInterval;
    private NotificationManagerCompat mNotificationManager;
    private Listener mListener;
    /**
     * Listener saved by detach, so onDestroy can still report serviceDied after the live listener
     * has been cleared.
     */
    private Listener mPostmortalListener;
    private NotificationCompat.Builder mBuilder;
    /**
     * Set by the exit action and by stop, so that a detach during shutdown does not register the
     * rotation sensor. startForeground clears it.
     */
    private boolean mExiting;
    private Formatter mFormatter;
    /**
     * Created once per streamer and cleared on release. It is told about each connection id as it
     * is added and removed, and is started with the configured video bitrate.
     */
    private StreamConditionerBase mConditioner;

    /**
     * Snapshot handed to the client on each statistics tick. The three arrays are parallel, with
     * one slot per connection counted at the start of the tick.
     */
    public static class StreamerStats {
        /**
         * Whole seconds since mBroadcastStartTime.
         */
        long duration;
        double fps;
        boolean isRecording;
        String[] connName;
        String[] connStatus;
        boolean[] isPacketLossIncreasing;
    }

    /**
     * Implemented by the attached client screen. The service holds at most one at a time in
     * mListener and checks it for null before every call.
     */
    interface Listener {
        void  onConnectionError(String errorMsg);
        void updateStreamerState();
        void updateVideoInfo(VideoConfig videoConfig, boolean isCamera2);
        void updateFocusMode(FocusMode focusMode);
        void updateStatistics(final StreamerStats streamerStats);
        void serviceDied();
        void onSave(String uri);
        void onAudioDelivered(byte[] data, int algo, int samplerate);
        void onScoStatusChanged(int state);
        void updatePreviewRatio(Streamer.Size videoSize);
        Handler getHandler();

        void stopForeground();
    }


    /**
     * Records each reported state. Any state other than INITIALIZED, CONNECTED, SETUP or RECORD is
     * treated as a lost connection: it is released, its error is shown and stored, and a retry is
     * queued unless authentication failed. Events for ids not in mConnections are ignored, which
     * drops late callbacks for connections that were already released.
     */
    @Override
    public void onConnectionStateChanged(final int connId , final Streamer.CONNECTION_STATE connState,
                                         final Streamer.STATUS status, final JSONObject params) {
        Log.d(TAG, String.format(Locale.US, "onConnectionStateChanged, id=%1$d state=%2$s", connId, connState.toString()));

        if (!mConnections.containsKey(connId)) {
            return;
        }
        mConnectionState.put(connId, connState);

        switch (connState) {
            case INITIALIZED:
            case CONNECTED: {
                // The counters restart from the streamer's values whenever a connection starts or
                // reconnects, so bandwidth is not computed across a gap.
                ConnectionStatistics statistics = mConnectionStatistics.get(connId);
                if (statistics != null) {
                    statistics.init(mStreamer, connId);
                }
                break;
            }
            case SETUP:
            case RECORD:
                break;
            default: {
                // Read the connection before releaseConnection removes it from mConnections; the
                // message, the error key and the retry all need it.
                final Connection connection = mConnections.get(connId);
                releaseConnection(connId);

                // An empty message means nothing is shown or stored, but the retry below still
                // follows.
                String errorMsg = ErrorMessage.connectionErrorMsg(this, connection, status, params);
                if (!errorMsg.isEmpty()) {
                    if (mListener != null) {
                        mListener.onConnectionError(errorMsg);
                    }
                    // A message of the form "name:detail" splits into exactly two tokens and is
                    // reformatted with the notification_error template. A message with no colon or
                    // with several colons is stored as it is.
                    String[] tokens = errorMsg.split(":");
                    if (tokens.length == 2) {
                        errorMsg = String.format(getString(R.string.notification_error), tokens[0], tokens[1]);
                    }
                    // Stored under the connection's name, so buildNotificationContent keeps
                    // showing it while the connection is gone and a retry is pending.
                    mConnectionErrors.put(connection.name, errorMsg);
                }

                // Each retry posted here raises mRetryPending by one. After AUTH_FAIL no retry is
                // queued, so if that was the last connection, the broadcast ends below.
                if (status != Streamer.STATUS.AUTH_FAIL) {
                    mHandler.postDelayed(new RetryRunnable(connection), RETRY_TIMEOUT);
                    mRetryPending.incrementAndGet();
                }

                // isBroadcasting is false only when no connection remains and no retry is pending,
                // for example when a single connection failed authentication.
                if (!isBroadcasting()) {
                    stopBroadcast();
                }
            }
        }
    }

    /**
     * Any state other than STARTED or STOPPED counts as a capture failure. The streamer is
     * released but the service keeps running, and the notification shows either the encoder text
     * or the generic failure text.
     */
    @Override
    public void onVideoCaptureStateChanged(final Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onVideoCaptureStateChanged, state=" + state);
        mVideoCaptureState = state;

        switch (state) {
            case STARTED:
                // When the setting asks for pictures as previewed, both front-camera mirror flags
                // are set to false once capture starts.
                if (SettingsUtils.picturesAsPreviewed(this)) {
                    if (mStreamer != null) {
                        mStreamer.setFrontMirror(false, false);
                    }
                }
                break;
            case STOPPED:
                break;
            default: {
                // releaseStreamer(false) also clears the builder's actions, so the failure
                // notification has no buttons.
                releaseStreamer(false);
                int resId = (state == Streamer.CAPTURE_STATE.ENCODER_FAIL) ?
                    R.string.video_status_encoder_fail : R.string.video_status_fail;
                SpannableString formattedText = formattedBody(getString(resId));
                mBuilder.setWhen(System.currentTimeMillis())
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                        .setLargeIcon(null)   // clear large icon set by error connection
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(formattedText))
                        .setContentText(formattedText);
                mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
            }
        }
    }

    /**
     * Follows the same pattern as video capture. An audio failure also releases the streamer, and
     * isStreamerReady needs audio in both radio and camera mode.
     */
    @Override
    public void onAudioCaptureStateChanged(final Streamer.CAPTURE_STATE state) {
        Log.d(TAG, "onAudioCaptureStateChanged, state=" + state);
        mAudioCaptureState = state;
        switch (state) {
            case STARTED:
                break;
            case STOPPED:
                break;
            default: {
                releaseStreamer(false);
                int resId = (state == Streamer.CAPTURE_STATE.ENCODER_FAIL) ?
                        R.string.audio_status_encoder_fail : R.string.audio_status_fail;
                SpannableString formattedText = formattedBody(getString(resId));
                mBuilder.setWhen(System.currentTimeMillis())
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                        .setLargeIcon(null)   // clear large icon set by error connection
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(formattedText))
                        .setContentText(formattedText);
                mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
            }
        }
    }

    /**
     * Posted in radio mode when a record interval is set. The STOPPED callback then starts the
     * next audio-only file.
     */
    private final Runnable mStopRecord = new Runnable() {
        @Override
        public void run() {
            if (mStreamer != null) {
                mStreamer.stopRecord();
            }
        }
    };

    /**
     * Posted in camera mode to split the recording after the interval instead of stopping it.
     */
    private final Runnable mSplitRecord = new Runnable() {
        @Override
        public void run() {
            if (mStreamer != null) {
                StorageUtils.splitRecord(StreamerService.this, mStreamer);
            }
        }
    };

    @Override
    public void onRecordStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
        Log.d(TAG, "onRecordStateChanged, state=" + state);
        mRecordState = state;

        switch (state) {
            case STARTED:
                // The interval is in minutes and is converted to milliseconds. For example, 5
                // gives 5 * 60 * 1000 = 300000 ms before the stop or split runs.
                if (mRestartRecordInterval>0) {
                    mHandler.postDelayed(mRadioMode?mStopRecord:mSplitRecord, mRestartRecordInterval * 60 * 1000);
                }
                break;
            case STOPPED:
                // Runs for every finished recording, whether it was stopped by the interval, by
                // the user or by a release.
                onSaveFinished(uri, method);

                // In radio mode the restart cycle is stop, save, start again. stopRecord zeroes
                // mRestartRecordInterval before stopping, so a deliberate stop does not start a
                // new file.
                if (mRestartRecordInterval>0 && mRadioMode) {
                    StorageUtils.startRecord(this, mStreamer, Streamer.MODE.AUDIO_ONLY);
                }
                break;
        }
    }

    /**
     * Only a finished snapshot matters here. It goes through the same saving path as a recording.
     */
    @Override
    public void onSnapshotStateChanged(Streamer.RECORD_STATE state, Uri uri, Streamer.SAVE_METHOD method) {
        if (state == Streamer.RECORD_STATE.STOPPED) {
            onSaveFinished(uri, method);
        }
    }

    /**
     * The storage helper reports the saved name and uri. Only a non-null uri reaches the client;
     * it is posted to the main handler and checked again there, because the client may detach
     * before the post runs.
     */
    private void onSaveFinished(Uri uri, Streamer.SAVE_METHOD method) {
        StorageUtils.onSaveFinished(this, uri, method, (savedName, savedUri) -> {
            if (savedUri != null) {
                mHandler.post(() -> {
                    if (mListener != null) {
                        mListener.onSave(savedName);
                    }
                });
            }
        });
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Builds the notification and its four action buttons once, then enters the foreground at once
     * with the idle text. The streamer itself is not created until a client attaches.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mErrorIcon = BitmapFactory.decodeResource(getResources(),
                android.R.drawable.ic_dialog_alert);
        mFormatter = new Formatter(this);

        mNotificationManager = NotificationManagerCompat.from(this);
        // Notification channels exist from Android O. There the builder must name the channel, and
        // below O the channel-less constructor is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        // Each action is a service intent with its own action string, so a tap arrives in
        // onStartCommand. The shared request code 0 still yields distinct PendingIntents because
        // the actions differ. The stop action also serves as start; only its title changes.
        Intent stopIntent = new Intent(getApplicationContext(), StreamerService.class);
        stopIntent.setAction(STOP_BROADCAST_ACTION_ID);
        PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, 0);
        mStopAction = new NotificationCompat.Action(
                android.R.drawable.ic_media_play, getString(R.string.action_title_start),
                contentIntent);

        Intent intent = new Intent(getApplicationContext(), StreamerService.class);
        intent.setAction(MUTE_ACTION_ID);
        contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        mMuteAction = new NotificationCompat.Action(
                R.drawable.button_mute_on, getString(R.string.action_title_mute),
                contentIntent);

        intent = new Intent(getApplicationContext(), StreamerService.class);
        intent.setAction(PAUSE_ACTION_ID);
        contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        mPauseAction = new NotificationCompat.Action(
                android.R.drawable.ic_media_pause, getString(R.string.action_title_pause),
                contentIntent);

        intent = new Intent(getApplicationContext(), StreamerService.class);
        intent.setAction(EXIT_ACTION_ID);
        contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
        mExitAction = new NotificationCompat.Action(
                android.R.drawable.ic_delete, getString(R.string.action_title_exit),
                contentIntent);

        SpannableString formattedText = formattedBody(getString(R.string.notification_idle));
        mBuilder.setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(formattedText))
                .setContentText(formattedText);

        // Runs before any streamer exists, so the service is foreground from creation.
        startForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The stop action toggles. While broadcasting it stops and ends any pause; otherwise
            // it starts a broadcast, and the returned toast text is dropped.
            if (STOP_BROADCAST_ACTION_ID.equals(action)) {
                if (mBroadcastOn) {
                    stopBroadcast();
                    cancelPause();
                } else {
                    startBroadcast();
                }
            } else if (MUTE_ACTION_ID.equals(action)) {
                // The client is refreshed after the notification actions, because these taps do
                // not come through its own controls.
                toggleMute();
                if (mListener != null) {
                    mListener.updateStreamerState();
                }
            } else if (PAUSE_ACTION_ID.equals(action)) {
                togglePause();
                if (mListener != null) {
                    mListener.updateStreamerState();
                }
            } else if (EXIT_ACTION_ID.equals(action)) {
                // mExiting is set before the client stops, so its detach does not register the
                // rotation sensor. With no client attached, an open settings screen is closed
                // instead.
                mExiting = true;
                if (mListener != null) {
                    mListener.stopForeground();
                } else {
                    LarixApplication app = (LarixApplication)getApplication();
                    if (app.getCurrentActivity() instanceof SettingsActivity)   {
                        app.exitSettings();
                    }
                }
                // Removes the notification and releases everything. releaseStreamer(true) then
                // calls stopSelf.
                stopForeground(true);
                releaseStreamer(true);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away shuts the whole service down rather than leaving it broadcasting
        // in the background.
        Log.i(TAG, "onTaskRemoved");
        stop();
    }

    /**
     * Same teardown as the exit action, without telling the client.
     */
    public void stop() {
        mExiting = true;
        stopForeground(true);
        releaseStreamer(true);
    }

    @Override
    public void onDestroy() {
        // Releases again in case the service is destroyed without going through stop. Repeated
        // release only repeats null-checked steps.
        releaseStreamer(true);

        // The post-mortem listener is the last way to tell a detached client that the service is
        // gone. It is cleared so it is told only once.
        if (mPostmortalListener != null) {
            mPostmortalListener.serviceDied();
            mPostmortalListener = null;
        }
        mListener = null;
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        // Moderate memory pressure only ends recording. Complete pressure releases the streamer
        // and stops the service. Other levels are ignored.
        switch (level) {
            case TRIM_MEMORY_MODERATE:
                stopRecord();
                break;
            case TRIM_MEMORY_COMPLETE:
                releaseStreamer(true);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static final String CHANNEL_ID = "com.dorsara.ethere_broadcaster.channel.foreground_service";
    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        CharSequence name = getString(R.string.channel_name);
        String description = getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
        channel.setDescription(description);
        channel.setShowBadge(false);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        mNotificationManager.createNotificationChannel(channel);
    }

    private static final String STOP_BROADCAST_ACTION_ID = "com.dorsara.ethere_broadcaster.action.stop_broadcast";
    private static final String MUTE_ACTION_ID = "com.dorsara.ethere_broadcaster.action.mute";
    private static final String PAUSE_ACTION_ID = "com.dorsara.ethere_broadcaster.action.pause";
    private static final String EXIT_ACTION_ID = "com.dorsara.ethere_broadcaster.action.exit";
    /**
     * Tapping the notification body reopens the streaming screen. CLEAR_TOP with SINGLE_TOP reuses
     * an existing instance instead of stacking a new one.
     */
    private void startForeground() {
        Intent intent = new Intent(this, StreamerServiceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder.setContentIntent(pendingIntent);
        startForeground(NOTIFY_ID, mBuilder.build());
        mExiting = false;
    }

    /**
     * Throws on an empty list; startBroadcast avoids this through checkConnection's no_uri check.
     * Returns quietly while capture is not running. Connections that fail to create are skipped,
     * and the start time and conditioner are set only when at least one succeeds.
     */
    private void createConnections(List<Connection> connections) {
        if (connections.isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (!isStreamerReady()) {
            return;
        }
        for (Connection connection : connections) {
            createConnection(connection);
        }
        if (mConnections.isEmpty()) {
            return;
        }

        mBroadcastStartTime = System.currentTimeMillis();

        StreamConditionerBase conditioner = mConditioner;
        if (conditioner != null) {
            conditioner.start(mStreamer, SettingsUtils.videoBitRate(this), mConnections.keySet());
        }
    }

    /**
     * Returns the new connection id, or -1 for an unsupported scheme, a malformed URI or a failure
     * reported by the streamer. Only a successful id is added to the maps and the conditioner, so
     * the three per-id maps stay in step.
     */
    private int createConnection(Connection connection)  {
        Uri uri = Uri.parse(connection.url);
        final String scheme = uri.getScheme();
        if (!SettingsUtils.UriResult.isSupported(scheme)) {
            return -1;
        }
        int connId;
        try {
            if (SettingsUtils.UriResult.isSrt(scheme)) {
                SrtConfig srtConfig = SettingsUtils.toSrtConfig(connection);
                // An SRT maxbw between 1 and 10499 is replaced by 0 and a warning is shown. A
                // value of 0 stays 0, and 10500 or more is kept. For example, 8000 becomes 0.
                if (srtConfig.maxbw > 0 && srtConfig.maxbw < 10500) {
                    srtConfig.maxbw = 0;
                    if (mListener != null) {
                        mListener.onConnectionError(getString(R.string.low_maxbw_warning));
                    }
                }
                // Radio mode forces audio only on every protocol.
                if (mRadioMode) {
                    srtConfig.mode = Streamer.MODE.AUDIO_ONLY;
                }
                connId = mStreamer.createConnection(srtConfig);
            } else if (SettingsUtils.UriResult.isRist(scheme)) {
                RistConfig ristConfig = SettingsUtils.toRistConfig(connection);
                if (mRadioMode) {
                    ristConfig.mode = Streamer.MODE.AUDIO_ONLY;
                }
                connId = mStreamer.createConnection(ristConfig);
            } else {
                ConnectionConfig connConfig = SettingsUtils.toConnectionConfig(connection);
                if (mRadioMode) {
                    connConfig.mode = Streamer.MODE.AUDIO_ONLY;
                } else {
                    // HEVC over RTMP only raises a warning naming the connection; the connection
                    // is still created.
                    if (SettingsUtils.UriResult.isRtmp(scheme) && "video/hevc".equals(mStreamer.getVideoCodecType())) {
                        if (mListener != null) {
                            mListener.onConnectionError(String.format(getString(R.string.hevc_over_rtmp_warning), connection.name));
                        }
                    }
                }
                connId = mStreamer.createConnection(connConfig);
            }
        } catch (URISyntaxException e) {
            return -1;
        }

        if (connId != -1) {
            mConnections.put(connId, connection);
            mConnectionStatistics.put(connId, new ConnectionStatistics());
            StreamConditionerBase conditioner = mConditioner;
            if (conditioner != null) {
                conditioner.addConnection(connId);
            }
        }
        return connId;
    }

    private void releaseConnections() {
        // Pending retries are reset first, so queued RetryRunnables find zero and do nothing.
        mRetryPending.set(0);

        // ConcurrentHashMap lets releaseConnection remove entries while keySet is being iterated.
        for (Integer connId : mConnections.keySet()) {
            releaseConnection(connId);
        }
        StreamConditionerBase conditioner = mConditioner;
        if (conditioner != null) {
            conditioner.stop();
        }
        // The clear calls also empty the maps when mStreamer is null, in which case
        // releaseConnection returns early. Error texts are dropped only here.
        mConnections.clear();
        mConnectionState.clear();
        mConnectionStatistics.clear();
        mConnectionErrors.clear();
        notifyClient();
    }

    /**
     * Does nothing without a streamer or for -1. It leaves mConnectionErrors alone, so the error
     * of a lost connection stays visible during retries.
     */
    private void releaseConnection(int connId) {
        if ((mStreamer == null) || (connId == -1)) {
            return;
        }
        mConnections.remove(connId);
        mConnectionState.remove(connId);
        mConnectionStatistics.remove(connId);
        mStreamer.releaseConnection(connId);

        StreamConditionerBase conditioner = mConditioner;
        if (conditioner != null) {
            conditioner.removeConnection(connId);
        }
    }

    private void startRecord() {
        // Stops any running recording and its timers first, because stopRecord zeroes
        // mRestartRecordInterval. The interval is then read afresh.
        stopRecord();
        mRestartRecordInterval = SettingsUtils.recordIntervalMin(this);
        final Streamer.MODE recordMode = mRadioMode?Streamer.MODE.AUDIO_ONLY:Streamer.MODE.AUDIO_VIDEO;
        StorageUtils.startRecord(this, mStreamer, recordMode);
    }

    private void stopRecord() {
        // Both restart runnables are cancelled before the interval is zeroed, so the STOPPED
        // callback of this stop does not start a new radio recording.
        mHandler.removeCallbacks(mStopRecord);
        mHandler.removeCallbacks(mSplitRecord);
        mRestartRecordInterval = 0;
        if (mStreamer != null) {
            mStreamer.stopRecord();
        }
    }

    /**
     * Does nothing if a streamer already exists. In camera mode it builds the video config from
     * settings and the active camera; if no camera is found, it returns before building anything
     * and leaves mStreamer null. Afterwards capture starts, the notification gets its start and
     * exit buttons, and the statistics timer is scheduled.
     */
    private void createStreamer(Surface surface, Streamer.Size surfaceSize, final int videoOrientation,
                                final int displayRotation) {
        if (mStreamer != null) {
            return;
        }
        mRotation = displayRotation;
        mOrientation = videoOrientation;
        // The locked orientation starts as the orientation the client reported.
        mLockedOrientation = mOrientation;

        // Fetched here but registered only in detach.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mRadioMode = SettingsUtils.radioMode(this);

        StreamerGLBuilder builder = new StreamerGLBuilder();
        builder.setContext(this);
        builder.setListener(this);
        builder.setUserAgent("Larix/1.1.5");

        builder.setAudioConfig(SettingsUtils.audioConfig(this));

        VideoConfig videoConfig;
        Streamer.Size videoSize;

        if (!mRadioMode) {
            boolean isCamera2 = SettingsUtils.isUsingCamera2(this);
            builder.setCamera2(isCamera2);
            FocusMode fMode = new FocusMode();
            SettingsUtils.fillCameraParameters(this, fMode, isCamera2);
            builder.setFocusMode(fMode);

            final List<CameraInfo> cameraList = CameraManager.getCameraList(this, isCamera2);
            if (cameraList == null || cameraList.size() == 0) {
                return;
            }

            CameraInfo cameraInfo = SettingsUtils.getActiveCameraInfo(this, cameraList);
            videoSize = SettingsUtils.getVideoSize(this, cameraInfo);

            videoConfig = new VideoConfig();
            videoConfig.type = SettingsUtils.videoType(this);
            videoConfig.profileLevel = SettingsUtils.profileLevel(this);
            // vertical video swaps only the encoded size, cameras keep the captured size
            Streamer.Size encodedSize = videoSize;
            if (SettingsUtils.verticalVideo(this)) {
                encodedSize = new Streamer.Size(videoSize.height, videoSize.width);
            }
            videoConfig.videoSize = SettingsUtils.verifyResolution(videoConfig.type, encodedSize);

            videoConfig.fps = SettingsUtils.findFps(this, cameraInfo.fpsRanges);
            videoConfig.keyFrameInterval = SettingsUtils.keyFrameInterval(this);
            videoConfig.bitRate = SettingsUtils.videoBitRate(this);
            builder.setVideoConfig(videoConfig);
            builder.setSurface(surface);
            builder.setSurfaceSize(surfaceSize);
            builder.setVideoOrientation(videoOrientation);
            builder.setDisplayRotation(displayRotation);
            // Derives the device's natural orientation. When "rotation is 0 or 180" agrees with
            // "video is portrait", the result is portrait; otherwise it is landscape. For example,
            // rotation 90 with landscape video gives false == false, so portrait.
            mNormalOrientation = ((displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) == (videoOrientation == StreamerGL.ORIENTATIONS.PORTRAIT)) ?
                    StreamerGL.ORIENTATIONS.PORTRAIT : StreamerGL.ORIENTATIONS.LANDSCAPE;

            // Flip is offered only when the camera helper reports it possible for this camera
            // list.
            mCanFlip = CameraListUtils.addCameras(this, builder, cameraList, cameraInfo, videoSize, isCamera2);
            if (mListener != null) {
                mListener.updateFocusMode(fMode);
                mListener.updateVideoInfo(videoConfig, isCamera2);
            }
        }

        if (mRadioMode) {
            // In radio mode the camera block was skipped, so the builder carries no video config.
            mStreamer = builder.build(Streamer.MODE.AUDIO_ONLY);
        } else {
            mStreamer = builder.build();
        }

        mUseBluetooth = SettingsUtils.useBluetooth(this);
        // The receiver is registered only when this setting is on. releaseStreamer unregisters it
        // under the same flag.
        if (mUseBluetooth) {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            registerReceiver(mBluetoothScoStateReceiver, filter);
        }

        if (mStreamer != null) {
            // mActions is cleared directly on the builder so actions do not pile up across
            // rebuilds.
            mBuilder.mActions.clear();
            mBuilder.setWhen(System.currentTimeMillis())
                    .addAction(mStopAction)
                    .addAction(mExitAction);
            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());

            // Video capture is started only outside radio mode, matching what isStreamerReady
            // waits for.
            startAudioCapture();

            if (!mRadioMode) {
                mStreamer.startVideoCapture();
            }
        }

        mLockOrientation = SettingsUtils.lockedOrientation(this);
        // The conditioner is created after connections could exist, but createConnections starts
        // it only on broadcast.
        mConditioner = StreamConditionerBase.newInstance(this);

        mIdleTimeout = SettingsUtils.idleTimeoutMillis(this);
        // The timer thread only posts mUpdateStatistics to the main handler, so all statistics and
        // notification work runs on the main thread. The first tick comes after one
        // STATISTICS_TIMEOUT.
        mUpdateStatisticsTimer = new Timer();
        mUpdateStatisticsTimer.schedule(new TimerTask() {
            @Override public void run() {
                mHandler.post(mUpdateStatistics);
            }
        }, STATISTICS_TIMEOUT, STATISTICS_TIMEOUT);
    }

    /**
     * With Bluetooth on, this only asks for the SCO link; the receiver starts capture when SCO
     * reports connected. Otherwise capture starts at once, and mAudioCallback is passed only when
     * the audio meter is shown.
     */
    protected void startAudioCapture() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if ((mStreamer == null) || (audioManager == null)) {
            return;
        }
        if (mUseBluetooth) {
            try {
                audioManager.startBluetoothSco();
            } catch (Exception e) {
                Log.w(TAG, "Bluetooth error:" + e.getLocalizedMessage());
            }
        } else {
            if (SettingsUtils.showAudioMeter(this)) {
                mStreamer.startAudioCapture(mAudioCallback);
            } else {
                mStreamer.startAudioCapture();
            }
        }
    }

    /**
     * Tears down in order: sensor, timer, recording, connections, then the streamer itself.
     * Connections come before the streamer because releaseConnection needs mStreamer set.
     * exitService true stops the service; false keeps it in the foreground with a button-less
     * notification.
     */
    private void releaseStreamer(boolean exitService) {

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        if (mUpdateStatisticsTimer != null) {
            mUpdateStatisticsTimer.cancel();
            mUpdateStatisticsTimer = null;
        }

        stopRecord();
        releaseConnections();
        // The broadcast and its pause end with the streamer, so a client that attaches again
        // finds them stopped.
        mBroadcastOn = false;
        mPausedCameraId = null;
        mStopAction.title = getString(R.string.action_title_start);
        mPauseAction.title = getString(R.string.action_title_pause);
        if (mStreamer != null) {
            mStreamer.release();
            mStreamer = null;
        }
        mConditioner = null;
        // Drops every pending retry, record restart, statistics post and client callback queued on
        // the main handler.
        mHandler.removeCallbacksAndMessages(null);
        if (mUseBluetooth) {
            try {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.stopBluetoothSco();
                }
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is only logged.
                unregisterReceiver(mBluetoothScoStateReceiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, e.getLocalizedMessage());
            }
            mUseBluetooth = false;
        }
        if (mTalkbackPlayer != null) {
            mTalkbackPlayer.release();
            mTalkbackPlayer = null;
        }

        // Reset so that isStreamerReady is false until a new streamer reports capture.
        mVideoCaptureState = Streamer.CAPTURE_STATE.FAILED;
        mAudioCaptureState = Streamer.CAPTURE_STATE.FAILED;
        if (exitService) {
            stopSelf();
        } else {
            mBuilder.mActions.clear();
            mBuilder.setWhen(System.currentTimeMillis());
            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
        }
    }
    /**
     * Posts to the client's own handler and checks mListener again inside, because the client may
     * detach before the post runs.
     */
    private void notifyClient() {
        if (mListener != null && mListener.getHandler() != null) {
            mListener.getHandler().post(() -> {
                if (mListener != null) {
                    mListener.updateStreamerState();
                }
            });
        }
    }

    /**
     * The first attach creates the streamer on the given surface. Later attaches rebind the
     * preview and orientation of the existing streamer. The rotation sensor is stopped because the
     * client now reports rotation.
     */
    public void attach(Listener client, Surface surface, Streamer.Size surfaceSize,
                       int videoOrientation, int displayRotation,
                       View talkbackIndicator) {
        mListener = client;
        if (mStreamer == null) {
            createStreamer(surface, surfaceSize, videoOrientation, displayRotation);
        } else {
            mStreamer.resumePreview(surface, surfaceSize);
            mStreamer.setVideoOrientation(videoOrientation);
            mStreamer.setDisplayRotation(displayRotation);
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }

        // The talkback player outlives attachments. Only its indicator view is swapped.
        if (mTalkbackPlayer == null) {
            mTalkbackPlayer = AudioStreamPlayer.newInstance(talkbackIndicator);
        } else {
            mTalkbackPlayer.setIndicator(talkbackIndicator);
        }
    }

    /**
     * Saves the listener for onDestroy, then starts the game-rotation sensor at UI rate so
     * orientation keeps following the device while no screen is attached. This is skipped while
     * exiting or without a streamer.
     */
    public void detach() {
        if (mStreamer != null) {
            mStreamer.shutdownPreview();
        }
        mPostmortalListener = mListener;
        mListener = null;
        if (mStreamer != null && mSensorManager != null && !mExiting) {
            Sensor rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (rotationSensor != null) {
                mSensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_UI);
            }
        }
        if (mTalkbackPlayer != null) {
            mTalkbackPlayer.setIndicator(null);
        }
    }

    /**
     * Returns null when the broadcast starts, or otherwise the text of the reason it could not.
     * Setup mode blocks starting; otherwise checkConnection picks the reason. For example, with no
     * network infoId is not_connected, and that string is both returned and shown in the
     * notification.
     */
    public String startBroadcast() {
        int infoId = 0;
        if (mSetupMode) {
            infoId = R.string.notification_setup_cant_start;
        } else {
            infoId = checkConnection();
        }
        if (infoId == 0) {
            mBroadcastOn = true;
            // Applies the orientation last reported through setRotation before connections open,
            // so with locking on this becomes the orientation the broadcast keeps.
            mStreamer.setVideoOrientation(mOrientation);
            mStopAction.title = getString(R.string.action_title_stop);
            createConnections(SettingsUtils.connections());
            startRecord();
            notifyClient();
        }
        String toastText = null;
        if (infoId == 0) {
            infoId = R.string.notification_connecting;
        } else {
            toastText = getString(infoId);
        }
        setNotificationText(infoId);
        return toastText;
    }

    /**
     * Returns 0 when a broadcast may start, or otherwise a string resource: not_connected,
     * canConnect's reason, or no_uri. The Bluetooth check runs last and overrides any earlier
     * reason while audio capture is not running.
     */
    int checkConnection() {
        int infoId = 0;
        if (!SettingsUtils.isConnected(this)) {
            infoId = R.string.not_connected;
        } else {
            infoId = canConnect();
        }
        if (infoId == 0) {
            if (SettingsUtils.connections().isEmpty()) {
                infoId = R.string.no_uri;
            }
        }
        if (mUseBluetooth) {
            if (mAudioCaptureState != Streamer.CAPTURE_STATE.STARTED) {
                infoId = R.string.no_bluetooth;
            }
        }
        return infoId;
    }

    /**
     * Unlike releaseStreamer, this keeps the streamer and capture running, so a new broadcast can
     * start at once.
     */
    public void stopBroadcast() {
        mBroadcastOn = false;
        stopRecord();
        releaseConnections();
        notifyClient();
        mStopAction.title = getString(R.string.action_title_start);
        setNotificationText(R.string.notification_idle);
    }

    public Streamer getStreamer() {
        return mStreamer;
    }

    /**
     * Rebuilds the action row each time. Start/stop is always present; pause (camera mode only)
     * and mute are added while broadcasting, and exit while idle.
     */
    private void setNotificationText(int infoId) {
        SpannableString formattedText = formattedBody(getString(infoId));
        mBuilder.setWhen(System.currentTimeMillis())
                .setSmallIcon(mBroadcastOn ?
                        android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_upload_done)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(formattedText))
                .setContentText(formattedText);
        mBuilder.mActions.clear();
        mBuilder.addAction(mStopAction);
        if (mBroadcastOn) {
            if (!mRadioMode) {
                mBuilder.addAction(mPauseAction);
            }
            mBuilder.addAction(mMuteAction);
        } else {
            mBuilder.addAction(mExitAction);
        }
        mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
    }

    /**
     * Runs once per STATISTICS_TIMEOUT on the main thread. Without a client and without a
     * broadcast, it counts the idle time down and releases the streamer once mIdleTimeout has
     * passed. With a client, it hands over fresh statistics. While a broadcast is on, it rewrites
     * the notification with per-connection lines or errors.
     */
    private final Runnable mUpdateStatistics = new Runnable() {
        @Override
        public void run() {
            final int connCount = mConnections.size();
            if (mStreamer == null) {
                return;
            }

            final long currentTime = System.currentTimeMillis();
            // statistics must be refreshed for the notification unless the activity already did it
            boolean needUpdate = true;
            if (mListener == null && !isBroadcasting()) {
                if (mIdleStartTime == 0) {
                    mIdleStartTime = currentTime;
                }
                // For example, with a 60000 ms timeout and the idle clock started 45000 ms ago,
                // the countdown shows 15000 ms left. Past 60000 ms the streamer is released;
                // mStreamer is then null and later ticks stop.
                long idleTime = currentTime - mIdleStartTime;
                SpannableString formattedText;
                if (idleTime > mIdleTimeout) {
                    releaseStreamer(false);
                    formattedText = formattedBody(getString(R.string.idle_timeout_notification));
                } else {
                    formattedText = formattedBody(String.format(getString(R.string.idle_countdown_notification),
                            mFormatter.countdownToString(mIdleTimeout - idleTime)));
                }
                mBuilder.setWhen(System.currentTimeMillis())
                        .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                        .setLargeIcon(null)   // clear large icon set by error connection
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(formattedText))
                        .setContentText(formattedText);
                mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
            } else {
                mIdleStartTime = 0;
            }

            if (mListener != null) {
                StreamerStats streamerStats = new StreamerStats();
                streamerStats.fps = mStreamer.getFps();
                // For example, a broadcast started 125400 ms ago reports 125 seconds.
                streamerStats.duration = (currentTime - mBroadcastStartTime) / 1000;
                streamerStats.connName = new String[connCount];
                streamerStats.connStatus = new String[connCount];
                streamerStats.isPacketLossIncreasing = new boolean[connCount];
                buildStreamerStats(streamerStats);
                mListener.updateStatistics(streamerStats);
                // buildStreamerStats already refreshed the RECORD counters this tick, so the
                // notification must not update them again.
                needUpdate = false;
            }

            // broadcast is not running?
            if (!mBroadcastOn) {
                return;
            }

            // While the broadcast is on but capture is not running, the notification shows the
            // blocking reason, or the connecting text.
            if (!isStreamerReady()) {
                int infoId = checkConnection();
                if (infoId == 0) {
                    infoId = R.string.notification_connecting;
                }
                setNotificationText(infoId);
                return;
            }

            if (!isStreamerReady() || !isBroadcasting()) {
                return;
            }

            final StringBuilder sb = new StringBuilder();
            buildNotificationContent(sb, needUpdate);
            // With no lines built, the notification falls back to the connecting text.
            final SpannableString formattedText = formattedBody(sb.length() > 0 ? sb.toString() : getString(R.string.connecting));
            mBuilder.setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(formattedText))
                    .setContentText(formattedText);

            // The alert icon stays up as long as any error text is stored, including errors for
            // connections waiting to retry.
            if (!mConnectionErrors.isEmpty()) {
                mBuilder.setLargeIcon(mErrorIcon);
            } else {
                mBuilder.setLargeIcon(null);   // clear large icon set by error connection
            }
            mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
        }
    };

    /**
     * Fills the arrays in map iteration order. Connections with no reported state yet are skipped
     * and leave their trailing slots null. Only RECORD connections refresh their counters.
     */
    void buildStreamerStats(StreamerStats streamerStats) {
        int index = 0;
        for (Integer connId : mConnections.keySet()) {
            final String connName = mConnections.get(connId).name;
            Streamer.CONNECTION_STATE connState = mConnectionState.get(connId);
            ConnectionStatistics statistics = mConnectionStatistics.get(connId);
            if (connState == null) {
                continue;
            }
            if (statistics != null) {
                if (connState == Streamer.CONNECTION_STATE.RECORD) {
                    statistics.update(mStreamer, connId);
                }
            }
            streamerStats.connName[index] = connName;
            if (statistics != null) {
                streamerStats.connStatus[index] = String.format(getString(R.string.connection_stats),
                        mFormatter.bandwidthToString(statistics.getBandwidth()),
                        mFormatter.trafficToString(statistics.getTraffic()));
            }
            index++;
        }
        streamerStats.isRecording = isRecording();
    }

    /**
     * Builds HTML lines joined by <br>. A connection name with an error shows that text; otherwise
     * it shows its bandwidth and traffic line. Traffic on a RECORD connection clears that name's
     * error. check refreshes the counters when no client did so this tick.
     */
    void buildNotificationContent(StringBuilder sb, boolean check) {
        // A copy of the error names. Each live connection's name is removed from it, so only
        // errors with no live connection remain for the second loop.
        final List<String> errorConnections = new ArrayList<>(mConnectionErrors.keySet());

        for (Integer connId : mConnections.keySet()) {
            final String connName = mConnections.get(connId).name;
            Streamer.CONNECTION_STATE connState = mConnectionState.get(connId);
            ConnectionStatistics statistics = mConnectionStatistics.get(connId);
            if (connState == null) {
                continue;
            }
            if (check && (statistics != null) && connState == Streamer.CONNECTION_STATE.RECORD) {
                statistics.update(mStreamer, connId);
            }
            if ((statistics != null) && connState == Streamer.CONNECTION_STATE.RECORD &&
                    (statistics.getTraffic() > 0)) {
                mConnectionErrors.remove(connName);
            }
            errorConnections.remove(connName);
            if (mConnectionErrors.containsKey(connName)) {
                String errMessage = mConnectionErrors.get(connName);
                if (errMessage != null && !errMessage.isEmpty()) {
                    if (sb.length() > 0) {
                        sb.append("<br>");
                    }
                    sb.append(errMessage);
                }
            } else {
                if (statistics != null) {
                    if (sb.length() > 0) {
                        sb.append("<br>");
                    }
                    sb.append(String.format(Locale.US, getString(R.string.notification_statistics),
                            connName,
                            mFormatter.bandwidthToString(statistics.getBandwidth()),
                            mFormatter.trafficToString(statistics.getTraffic())));
                }
            }
        }
        // Appends errors for names with no live connection, such as one waiting for a retry, after
        // the live lines.
        for (String errConn: errorConnections) {
            final String errMessage = mConnectionErrors.get(errConn);
            if (errMessage != null && !errMessage.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append("<br>");
                }
                sb.append(errMessage);
            }
        }

    }
    /**
     * Recreates one lost connection from its saved Connection after RETRY_TIMEOUT. Each pass that
     * creates consumes one pending count, and a failed creation schedules another retry and
     * restores the count. mRetryPending therefore keeps isBroadcasting true between attempts.
     */
    private class RetryRunnable implements Runnable {

        private final Connection connection;
        RetryRunnable(Connection connection) {
            this.connection = connection;
        }
        public void run() {
            // A retry that finds capture not running waits another RETRY_TIMEOUT and keeps its
            // count, so the broadcast is retried once capture is back.
            if (!isStreamerReady()) {
                // While capture is not running, the retry keeps its count and waits another
                // RETRY_TIMEOUT.
                if (mRetryPending.get() > 0) {
                    mHandler.postDelayed(this, RETRY_TIMEOUT);
                }
                return;
            }
            // A count already reset to zero by releaseConnections makes the retry a no-op, so a
            // stopped broadcast is not reconnected.
            if (mRetryPending.get() > 0) {
                mRetryPending.decrementAndGet();
                final int connId = createConnection(connection);
                if (connId == -1) {
                    mHandler.postDelayed(new RetryRunnable(connection), RETRY_TIMEOUT);
                    mRetryPending.incrementAndGet();
                }
            }
        }
    }
    public void setSurfaceSize(Streamer.Size size) {
        if (mStreamer != null) {
            mStreamer.setSurfaceSize(size);
        }
    }

    /**
     * Radio mode needs only audio capture; camera mode needs both captures STARTED.
     */
    public boolean isStreamerReady() {
        if (mStreamer == null) {
            return false;
        }
        if (mRadioMode) {
            return mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED;
        }
        return mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED &&
                mAudioCaptureState == Streamer.CAPTURE_STATE.STARTED;
    }

    public boolean isBroadcasting() {
        // Pending retries count as broadcasting, so a broadcast whose connections all dropped is
        // still on while they retry.
        return (mStreamer != null) && (mConnections.size() > 0 || mRetryPending.get() > 0);
    }

    public boolean isRecording() {
        return (mStreamer != null) && mRecordState == Streamer.RECORD_STATE.STARTED;
    }

    public boolean canFlip() {
        // Flip is refused while paused, because the pause has replaced the active camera.
        return mCanFlip && !isPaused();
    }

    public void flip() {
        if (mStreamer != null) {
            mStreamer.flip();
            // Zoom is reset with the camera, and the next pinch starts again from 1.0.
            mScaleFactor = 0.f;
        }
    }

    public void toggleFlash() {
        if (mStreamer != null && mVideoCaptureState == Streamer.CAPTURE_STATE.STARTED) {
            mStreamer.toggleTorch();
        }
    }

    public boolean toggleMute() {
        // The flag flips even without a streamer and is reapplied by cancelPause. The new action
        // title shows on the next notify.
        mIsMuted = !mIsMuted;
        if (mStreamer != null) {
            mStreamer.setSilence(mIsMuted);
        }
        mMuteAction.title = getString(mIsMuted?R.string.action_title_unmute:R.string.action_title_mute);
        return mIsMuted;
    }

    public boolean isMuted() {
        return mIsMuted;
    }

    public boolean focus(FocusMode focusMode) {
        // Focus is forwarded only while capture is running, and the boolean tells the caller
        // whether it was.
        if (isStreamerReady()) {
            mStreamer.focus(focusMode);
            return true;
        }
        return false;
    }

    // zoom - scale factor relative to current value
    protected boolean zoom(float zoom) {
        if (mStreamer == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
            return false;
        }

        // For example, with factor 2.0, a pinch of 1.26 and a maximum of 4, the product is 2.52,
        // and rounding below gives 2.5. Above 1.0, a change of less than 0.1 from the streamer's
        // current zoom is ignored; at 1.0 the zoom is always applied so it can return to 1.
        mScaleFactor = Math.min(mScaleFactor*zoom, mStreamer.getMaxZoom());
        mScaleFactor = Math.max(1.0f, mScaleFactor);
        if (mScaleFactor > 1.0f) {
            float d = Math.abs(mScaleFactor - mStreamer.getZoom());
            if (d < 0.1f) {
                return false;
            }
        }
        // stop rounding error accumulation
        mScaleFactor = (float) Math.round(mScaleFactor * 10) / 10;
        mStreamer.zoomTo(mScaleFactor);
        return true;
    }

    public boolean isZoomSupported() {
        // Needs the full ready state, unlike getZoom, which checks only video capture.
        if (mStreamer == null || !isStreamerReady()) {
            return false;
        }
        return mStreamer.isZoomSupported();
    }

    public float getZoom() {
        // Reports 1.0 whenever video capture is not running.
        if (mStreamer == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
            return 1.0f;
        }
        return mStreamer.getZoom();
    }

    protected void snapshot() {
        // Snapshots need running video capture; otherwise the call does nothing.
        if (mStreamer == null || mVideoCaptureState != Streamer.CAPTURE_STATE.STARTED) {
            return;
        }
        StorageUtils.takeSnapshot(this, mStreamer);
    }

    /**
     * Maps a display rotation to an orientation using the natural orientation. On a
     * natural-portrait device, 0 or 180 means portrait; on a natural-landscape device, 90 or 270
     * means portrait. For example, natural landscape with ROTATION_90 gives portrait.
     */
    public void setRotation(int rotation) {
        boolean isPortrait = (mNormalOrientation == StreamerGL.ORIENTATIONS.PORTRAIT) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                || (mNormalOrientation == StreamerGL.ORIENTATIONS.LANDSCAPE) && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
        setRotation(isPortrait ? StreamerGL.ORIENTATIONS.PORTRAIT : StreamerGL.ORIENTATIONS.LANDSCAPE, rotation);
    }

    /**
     * The display rotation always follows. The video orientation changes only when locking is off
     * or no broadcast runs, so a locked broadcast keeps the orientation it started with, and
     * mLockedOrientation reports that kept value.
     */
    public void setRotation(int orientation, int rotation) {
        mRotation = rotation;
        mOrientation = orientation;
        if (mStreamer != null) {
            mStreamer.setDisplayRotation(rotation);
            if (!mLockOrientation || !isBroadcasting()) {
                mStreamer.setVideoOrientation(orientation);
                mLockedOrientation = mOrientation;
            }
        }
    }

    public int getLockedOrientation() {
        return mLockedOrientation;
    }

    /**
     * Returns 0 when capture is ready. Otherwise it returns no_bluetooth when Bluetooth audio has
     * not started, or please_wait.
     */
    public int  canConnect() {
        if (!isStreamerReady()) {
            if (mUseBluetooth) {
                if (mAudioCaptureState != Streamer.CAPTURE_STATE.STARTED) {
                    return R.string.no_bluetooth;
                }
            }
            return R.string.please_wait;
        }
        return 0;
    }

    public void stopStreamer() {
        // Keeps the service and its notification alive, unlike stop.
        releaseStreamer(false);
    }

    public void setupMode(boolean state) {
        // While true, startBroadcast refuses to start.
        mSetupMode = state;
    }

    /**
     * Pausing remembers the active camera id, switches to no camera with flip(null, null) and
     * silences audio; resuming goes through cancelPause. Returns false, with state unchanged, when
     * not broadcasting or when there is no active camera id.
     */
    public boolean togglePause() {
        if (!isBroadcasting()) {
            return false;
        }
        if (mPausedCameraId == null) {
            mPausedCameraId = mStreamer.getActiveCameraId();
            if (mPausedCameraId == null) {
                return false;
            }
            mStreamer.flip(null, null);
            mStreamer.setSilence(true);
            mPauseAction.title = getString(R.string.action_title_resume);
        } else {
            cancelPause();
        }
        return true;
    }

    /**
     * Switches back to the remembered camera and restores the user's mute state rather than always
     * unmuting. The client gets the camera's size so it can fix its preview ratio.
     */
    void cancelPause() {
        if (mPausedCameraId == null) {
            return;
        }
        mStreamer.flip(mPausedCameraId, null);
        mStreamer.setSilence(mIsMuted);
        mPausedCameraId = null;
        mPauseAction.title = getString(R.string.action_title_pause);
        if (mListener != null) {
            Streamer.Size videoSize = mStreamer.getActiveCameraVideoSize();
            mListener.updatePreviewRatio(videoSize);
        }
    }

    public boolean isPaused() {
        return isBroadcasting() && mPausedCameraId != null;
    }

    /**
     * Notification texts are HTML, with lines joined by <br>, and are rendered to spans. The
     * flag-less fromHtml is used below Android N.
     */
    private SpannableString formattedBody(String text) {
        SpannableString formattedText;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            formattedText = new SpannableString(Html.fromHtml(text));
        } else {
            formattedText = new SpannableString(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
        }
        return formattedText;
    }

    /**
     * In-process binding that hands the client the service instance itself.
     */
    class LocalBinder extends Binder {
        StreamerService getService() {
            return StreamerService.this;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Samples at most every 100 ms and changes rotation at most every 500 ms. The rotation vector
     * is turned into a matrix and remapped on X and Z, then pitch and roll are read. Pitch in
     * degrees must lie between -30 and 60. The angle 180 minus roll is mapped by getRotation, so a
     * roll of 0 gives 180 and then ROTATION_0.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        long now = System.nanoTime();
        if (now - mLastOrientationReportTime < ORIENTATION_CHECK_PERIOD_NS) {
            return;
        }
        mLastOrientationReportTime = now;

        if (event.sensor.getType() == Sensor.TYPE_GAME_ROTATION_VECTOR) {
            if (event.values.length < 4) return;
            // Convert the rotation-vector to a 4x4 matrix.
            float[] rotationMatrix = new float[16];
            float[] values = new float[3];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
            SensorManager.getOrientation(rotationMatrix, values);
            double incl = (values[1] / Math.PI) * 180;
            double angle = 180.0 - (values[2] / Math.PI) * 180;
            // Outside this pitch band, for example with the device lying flat, the rotation is
            // left unchanged.
            if (incl > -30 && incl < 60) {
                int rotation = getRotation(angle);
                if (rotation >= 0 && rotation != mRotation && now - mLastOrientationChangeTime > ORIENTATION_CHANGE_PERIOD_NS) {
                    setRotation(rotation);
                    mLastOrientationChangeTime = now;
                }
            }
        }
    }

    /**
     * Angles within 30 degrees of 0, 90, 180 or 270 map to a rotation. Angles in the gaps, such as
     * 45, return -1, so a device held near a boundary keeps its current rotation. For example, 90
     * gives ROTATION_270.
     */
    int getRotation(double angle) {
        if (angle > 330 || angle < 30) {
            return Surface.ROTATION_180;
        } else if (angle > 60 && angle < 120) {
            return Surface.ROTATION_270;
        } else if (angle > 150 && angle < 210) {
            return Surface.ROTATION_0;
        } else if (angle > 240 && angle < 300) {
            return Surface.ROTATION_90;
        }
        return -1;
    }

    /**
     * Milliseconds between a failure and each retry attempt.
     */
    private static final int RETRY_TIMEOUT = 3000;
    private static final int NOTIFY_ID = 101;
    /**
     * Statistics and notification refresh period in milliseconds.
     */
    private static final int STATISTICS_TIMEOUT = 1000;
    /**
     * Decoded once in onCreate and shown as the large icon while any connection error is stored.
     */
    private Bitmap mErrorIcon;

    /**
     * Built once in onCreate. Their titles are changed in place as the state toggles.
     */
    NotificationCompat.Action mStopAction;
    NotificationCompat.Action mExitAction;
    NotificationCompat.Action mMuteAction;
    NotificationCompat.Action mPauseAction;

    /**
     * Forwards raw audio buffers to the client for the meter. The input index, packet length and
     * bit depth are not passed on.
     */
    protected Streamer.AudioCallback mAudioCallback = new Streamer.AudioCallback() {
        @Override
        public void onAudioDelivered(int inputIndex, byte[] audioBuffer, int packetLength, int algo, int samplerate, int bitsPerSample) {
            if (mListener != null) {
                mListener.onAudioDelivered(audioBuffer, algo, samplerate);
            }
        }
    };

    /**
     * When SCO reports connected, capture starts with the callback whatever the meter setting, and
     * the state is posted to the client. When a headset connects, startAudioCapture asks for SCO
     * again.
     */
    protected BroadcastReceiver mBluetoothScoStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                Log.d(TAG,"Audio SCO state: " + state);

                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    if (mStreamer != null) {
                        mStreamer.startAudioCapture(mAudioCallback);
                    }
                }
                if (mListener != null) {
                    mHandler.post(() -> {
                        if (mListener != null) {
                            mListener.onScoStatusChanged(state);
                        }
                    });
                }
            } else {
                int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                if (state == BluetoothHeadset.STATE_CONNECTED) {
                    startAudioCapture();
                }
            }
        }
    };

    private long mLastOrientationReportTime = 0;
    private long mLastOrientationChangeTime = 0;
    /**
     * 100000000 ns is 100 ms between handled sensor events.
     */
    private final long ORIENTATION_CHECK_PERIOD_NS = 100000000L;
    /**
     * 500000000 ns is 500 ms between rotation changes.
     */
    private final long ORIENTATION_CHANGE_PERIOD_NS = 500000000L;
    private boolean mLockOrientation;
    /**
     * These defaults are replaced in createStreamer by the values the client reports.
     */
    private int mRotation = Surface.ROTATION_0;
    private int mOrientation = StreamerGL.ORIENTATIONS.LANDSCAPE;
    private int mNormalOrientation = StreamerGL.ORIENTATIONS.PORTRAIT;
    private int mLockedOrientation = StreamerGL.ORIENTATIONS.PORTRAIT;
    private SensorManager mSensorManager;
    /**
     * Created on the first attach and released with the streamer. Detach only clears its
     * indicator.
     */
    private AudioStreamPlayer mTalkbackPlayer;
}
