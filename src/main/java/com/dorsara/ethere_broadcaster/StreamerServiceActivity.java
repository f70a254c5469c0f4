/*
 * Activity that shows the camera preview and drives broadcasting through StreamerService, which it
 * starts in onStart and binds to while the preview surface exists. onStart builds the
 * ServiceConnection and starts the service. surfaceCreated binds it, onServiceConnected attaches
 * the surface, and surfaceDestroyed detaches and unbinds. The service reports back through the
 * Listener methods (statistics, audio buffers, errors, saved files, SCO state, shutdown). Button,
 * touch and gesture handlers call the service and then redraw the controls through updateButtons,
 * updateMuteButton and updateZoom; those that use the service check mService first and do nothing
 * while it is null.
 */
package com.dorsara.ethere_broadcaster;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.dorsara.ethere_broadcaster.preference.SettingsActivity;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.VideoConfig;

public class StreamerServiceActivity
    extends ActivityCommons
    implements StreamerService.Listener
{
    protected final String TAG = "StreamerServiceActivity";

    /**
     * Also acts as a flag: while null, the next onStart builds a new connection and starts the
     * service. serviceDied and stopForeground reset it so this happens again.
     */
    private Intent mServiceIntent;
    /**
     * Created in onStart together with the intent and used by surfaceCreated and surfaceDestroyed,
     * so it must exist before the surface callbacks fire.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and stopForeground; null
     * means there is nothing to control.
     */
    private StreamerService mService;

    /**
     * Main-looper handler returned by getHandler, so whoever holds it posts work onto the UI
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SurfaceView mSurfaceView;
    /**
     * Non-null exactly while a surface exists; onServiceConnected attaches the service only when
     * it is set.
     */
    protected SurfaceHolder mHolder;
    protected ScaleGestureDetector mScaleGestureDetector;

    protected class MyOnTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean res = false;

            if (mService != null) {
                if (mService.isStreamerReady()) {
                    boolean scaleSupported = mService.isZoomSupported();
                    // Because of the short-circuit, an event the gesture detector consumes never
                    // reaches the scale detector, and the scale detector is fed only when zoom is
                    // supported.
                    if (mDetector.onTouchEvent(event) || (scaleSupported && mScaleGestureDetector.onTouchEvent(event))) {
                        res = true;
                    }
                }
            }

            return res;
        }
    }

    public Handler getHandler()
    {
        return mHandler;
    }

    public void updateFocusMode(FocusMode focusMode)
    {
        mFocusMode = focusMode;
    }

    public void updateVideoInfo(final VideoConfig config, final boolean isCamera2) {
        showVideoInfo(config, isCamera2);
    }

    public void updateStreamerState()
    {
        updateButtons();
    }

    protected class MyScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mService == null) {
                return false;
            } else {
                boolean accepted = mService.zoom(detector.getScaleFactor());
                updateZoom();
                return accepted;
            }
        }

    }

    protected SurfaceHolder.Callback mPreviewHolderCallback =
            new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // A second surfaceCreated without an intervening surfaceDestroyed is ignored,
                    // so the service is not bound twice.
                    if (mHolder != null) {
                        Log.e(TAG, "SurfaceHolder already exists");
                        return;
                    }
                    mHolder = holder;
                    // Flag 0 omits BIND_AUTO_CREATE, so the bind only connects to a service that
                    // is already running, which onStart takes care of.
                    bindService(mServiceIntent, mServiceConnection, 0);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (mService != null) {
                        // Only size changes after attach arrive here; the first size is taken from
                        // the view in onServiceConnected.
                        mService.setSurfaceSize(new Streamer.Size(width, height));
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (mService != null) {
                        // The service lets go of the surface before the holder reference is
                        // dropped and the binding released.
                        mService.detach();
                    }
                    mHolder = null;

                    unbindService(mServiceConnection);
                }
            };

    @Override
    public void updateStatistics(final StreamerService.StreamerStats stats) {
        mFpsView.setText(mFormatter.fpsToString(stats.fps));
        mBroadcastTime.setText(mFormatter.timeToString(stats.duration));
        mRecIndicator.setVisibility(stats.isRecording ? View.VISIBLE : View.INVISIBLE);

        final int num_connections = mConnectionName.size();
        final int num_stats = mConnectionStatus.size();

        final int actual_connections = stats.connName.length;

        for (int i = 0; i < num_connections && i < num_stats; i++) {
            if (i < actual_connections) {
                mConnectionName.get(i).setVisibility(View.VISIBLE);
                mConnectionStatus.get(i).setVisibility(View.VISIBLE);

                String conn_name = stats.connName[i];
                String conn_status = stats.connStatus[i];

                int conn_color = Color.WHITE;

                // Yellow marks a connection whose packet loss is rising; every other row stays
                // white.
                if (stats.isPacketLossIncreasing[i]) {
                    conn_color = Color.YELLOW;
                }

                // A missing or empty name or status shows the "connecting" text with a blank name.
                // The colour chosen above still applies.
                if (conn_name == null || conn_status == null || conn_name.isEmpty() || conn_status.isEmpty()) {
                    conn_name = "";
                    conn_status = getString(R.string.connecting);
                }

            mConnectionName.get(i).setText(conn_name);
                mConnectionStatus.get(i).setTextColor(conn_color);
                mConnectionStatus.get(i).setText(conn_status);
            } else {
                mConnectionName.get(i).setVisibility(View.GONE);
                mConnectionStatus.get(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAudioDelivered(byte[] buffer, int channels, int frame_size) {
        // Raw audio goes straight to the meter with its channel count and frame size; the meter
        // does the level calculation.
        mVuMeter.putBuffer(buffer, channels, frame_size);
    }

    @Override
    public void onConnectionError(String error) {
        showToast(error);
    }

    @Override
    public void onSave(String path) {
        showToast(String.format(getString(R.string.saved_to), path));
    }

    @Override
    public void onScoStatusChanged(int state) {
        // Only the connected state produces a toast; every other SCO state is ignored.
        switch (state) {
        case AudioManager.SCO_AUDIO_STATE_CONNECTED: {
            showToast(R.string.bluetooth_connected);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        mSurfaceView = findViewById(R.id.surface_view);
        mFormatter = new Formatter(this);

        // Registering the callback here lets the surface lifecycle, not onStart, decide when
        // binding happens.
        mSurfaceView.getHolder().addCallback(mPreviewHolderCallback);
        mScaleGestureDetector = new ScaleGestureDetector(this, new MyScaleListener());
        // mDetector comes from ActivityCommons and is fed first in MyOnTouchListener.
        mDetector = new GestureDetectorCompat(this, new ActivityCommons.MyGestureListener());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Meter settings are re-read on every start, so changes made in settings take effect on
        // return.
        mVuMeter.setChannels(SettingsUtils.channelCount(this));
        mVuMeter.setVisibility(SettingsUtils.showAudioMeter(this) ? View.VISIBLE : View.GONE);

        if (mServiceIntent == null) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // We've bound to StreamerService, cast the IBinder and get the StreamerService instance
                    StreamerService.LocalBinder binder = (StreamerService.LocalBinder) service;
                    mService = binder.getService();

                    // Attach only while the surface is still held. The size comes from the view's
                    // current dimensions, and later changes go through surfaceChanged.
                    if (mHolder != null) {
                        mService.attach(StreamerServiceActivity.this,
                                        mHolder.getSurface(),
                                        new Streamer.Size(mSurfaceView.getWidth(), mSurfaceView.getHeight()),
                                        videoOrientation(),
                                        displayRotation(),
                                        findViewById(R.id.talkback_indicator));
                        if (mService.getStreamer() != null) {
                            // The streamer is cast to StreamerGL to read the active camera size,
                            // which sets the preview frame's aspect ratio.
                            updatePreviewRatio(mPreviewFrame, ((StreamerGL) mService.getStreamer()).getActiveCameraVideoSize());
                        }
                    }
                    updateButtons();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Leaves setup mode before dropping the reference so the service is not left
                    // in that state with no client.
                    if (mService != null) {
                        mService.setupMode(false);
                        mService = null;
                    }
                    updateButtons();
                }
            };

            mServiceIntent = new Intent(getApplicationContext(), StreamerService.class);
            // From Android O the service must be started as a foreground service, which then has
            // to promote itself to the foreground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(mServiceIntent);
            } else {
                startService(mServiceIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The orientation is pinned to the service's locked orientation only while broadcasting
        // with the lock setting on; otherwise it follows the sensor.
        setRequestedOrientation(
            (mService != null) && mService.isBroadcasting() && SettingsUtils.lockedOrientation(this)
            ? mService.getLockedOrientation()
            : ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // Set here and cleared in onPause, so gestures reach the service only while the activity
        // is in the foreground.
        mSurfaceView.setOnTouchListener(new MyOnTouchListener());

        mVolumeKeysAction = SettingsUtils.volumeKeysAction(this);

        // Radio mode is audio-only, so flash, flip, fps and snapshot controls are hidden.
        final boolean radioMode = SettingsUtils.radioMode(this);
        mFlashButton.setVisibility(radioMode ? View.GONE : View.VISIBLE);
        mFlipButton.setVisibility(radioMode ? View.GONE : View.VISIBLE);
        mFpsView.setVisibility(radioMode ? View.GONE : View.VISIBLE);
        mShootButton.setVisibility(radioMode ? View.GONE : View.VISIBLE);

        updateButtons();
        if (mService != null) {
            StreamerGL streamer = (StreamerGL) mService.getStreamer();
            if (streamer != null) {
                updatePreviewRatio(mPreviewFrame, streamer.getActiveCameraVideoSize());
                // Rotation is re-sent because the display may have turned while the activity was
                // paused.
                mService.setRotation(videoOrientation(), displayRotation());
            }
        }
        mVuMeter.startAnimating();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVuMeter.pauseAnimating();
        mSurfaceView.setOnTouchListener(null);
    }

    @Override
    protected void onDestroy() {
        if (mService != null) {
            // Setup mode is switched off so the service does not stay in it after the activity is
            // gone.
            mService.setupMode(false);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        // Returning from settings, which may ask for a full restart.
        if (requestCode == SettingsActivity.OPEN_SETTINGS) {
            if (mService != null) {
                mService.setupMode(false);
                // RESULT_QUIT stops the whole service; any other result stops only the streamer
                // and keeps the service.
                if (resultCode == SettingsActivity.RESULT_QUIT)
                    mService.stop();
                else
                    mService.stopStreamer();
            }
        }
    }

    /**
     * Redraws the controls in two states: with a bound service that has a streamer, or without
     * one, where everything except settings and mute is hidden. During a broadcast each call
     * resets the timer text to zero until the next statistics update overwrites it. Mute and zoom
     * are refreshed in both states.
     */
    private void updateButtons() {
        if (mService != null && mService.getStreamer() != null) {
            boolean isBroadcasting = mService.isBroadcasting();
            boolean isPaused = mService.isPaused();
            if (isBroadcasting) {
                // Settings are locked while broadcasting so the configuration cannot change under
                // a live stream.
                enableSettingsButton(mSettingsButton, false);
                mBroadcastTime.setText("00:00:00");
                mBroadcastTime.setVisibility(View.VISIBLE);
            } else {
                enableSettingsButton(mSettingsButton, true);
                mBroadcastTime.setVisibility(View.INVISIBLE);
            }
            mCaptureButton.setVisibility(View.VISIBLE);
            mFlipButton.setVisibility(mService.canFlip() ? View.VISIBLE : View.INVISIBLE);
            mRecIndicator.setVisibility(mService.isRecording() ? View.VISIBLE : View.INVISIBLE);

            updatePaused(isPaused, isBroadcasting);
        } else {
            enableSettingsButton(mSettingsButton, true);
            mCaptureButton.setVisibility(View.INVISIBLE);
            mFlipButton.setVisibility(View.INVISIBLE);
            mBroadcastTime.setVisibility(View.INVISIBLE);
            mRecIndicator.setVisibility(View.INVISIBLE);
        }

        updateMuteButton();
        updateZoom();
    }

    @Override
    protected void broadcastClick() {
        if (mService == null) {
            return;
        }

        boolean isBroadcasting = mService.isBroadcasting();
        // A paused broadcast is resumed rather than stopped, and the method returns before the
        // start/stop branch. The preview ratio is re-read after resuming.
        if (mService.isPaused()) {
            mService.togglePause();
            updateButtons();

            final StreamerGL streamer = (StreamerGL) mService.getStreamer();
            if (streamer != null) {
                updatePreviewRatio(mPreviewFrame, streamer.getActiveCameraVideoSize());
            }

            return;
        }

        if (isBroadcasting) {
            mService.stopBroadcast();
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            // A null result means the broadcast started. Any other value is an error message that
            // is shown, and the method returns without locking the orientation or redrawing the
            // buttons.
            String status = mService.startBroadcast();
            if (status != null) {
                showToast(status);
                return;
            } else {
                if (SettingsUtils.lockedOrientation(this)) {
                    // Orientation is locked only after a successful start; stopping releases it
                    // back to the sensor.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
            }
        }

        updateButtons();
    }

    @Override
    protected void settingsClick() {
        if (mService != null) {
            // Setup mode stays on while settings are open; onActivityResult turns it off on
            // return.
            mService.setupMode(true);
        }
        super.settingsClick();
    }


    @Override
    protected void flipClick() {
        if (mService == null) {
            return;
        }

        mService.flip();
        // Zoom and the active camera size are re-read from the service after the flip, because
        // both may differ for the other camera.
        updateZoom();

        StreamerGL streamer = (StreamerGL) mService.getStreamer();
        if (streamer != null) {
            updatePreviewRatio(mPreviewFrame, streamer.getActiveCameraVideoSize());
        }
    }

    @Override
    protected void flashClick() {
        if (mService == null) {
            return;
        }

        mService.toggleFlash();
    }

    @Override
    protected void muteClick() {
        if (mService == null) {
            return;
        }
        mService.toggleMute();
        updateMuteButton();
    }

    @Override
    protected void shootClick() {
        if (mService == null) {
            return;
        }

        mService.snapshot();
    }

    private void updateMuteButton() {
        boolean mute = false;
        if (mService != null) {
            mute = mService.isMuted();
        }
        // Muted shows an opaque inverse button; unmuted shows a faded one at 0.3 alpha. Without a
        // service the button shows as unmuted.
        if (mute) {
            mMuteButton.setAlpha(1.0f);
            mMuteButton.setBackgroundResource(R.drawable.button_inverse);
            mMuteButton.setImageResource(R.drawable.button_mute_on);
        } else {
            mMuteButton.setAlpha(0.3f);
            mMuteButton.setBackgroundResource(R.drawable.button);
            mMuteButton.setImageResource(R.drawable.button_mute_off);
        }
    }

    @Override
    public void updatePreviewRatio(Streamer.Size sz) {
        updatePreviewRatio(mPreviewFrame, sz);
    }

    private void updateZoom()
    {
        // Without a service the ratio counts as 1.0. The label appears only above 1.0, so at 1.0
        // it is gone and at 2.5 it shows the value formatted through zoom_ratio2.
        final float ratio = (mService == null) ? 1.0f : mService.getZoom();
        mZoomRatio.setText(String.format(getString(R.string.zoom_ratio2), ratio));
        mZoomRatio.setVisibility((ratio > 1.0f) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void focus(String mode) {
        if (mService == null) {
            return;
        }

        // The service receives the stored mFocusMode, not the mode argument; the argument is
        // passed to the base class only when the service accepts the focus request.
        if (mService.focus(mFocusMode)) {
            super.focus(mode);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mService == null) {
            return;
        }

        // A rotation reaches this activity as a configuration change, so the preview ratio and the
        // streamer's rotation are recomputed here.
        StreamerGL streamer = (StreamerGL) mService.getStreamer();

        if (streamer != null) {
            updatePreviewRatio(mPreviewFrame, streamer.getActiveCameraVideoSize());
            mService.setRotation(videoOrientation(), displayRotation());
        }
    }

    @Override
    protected boolean pauseBroadcastClick() {
        // Returns false when there is no broadcast to pause, so the caller can treat the click
        // another way. Otherwise it returns true, but buttons are redrawn only when the toggle
        // succeeds.
        if (mService == null || !mService.isBroadcasting()) {
            return false;
        }

        if (mService.togglePause()) {
            updateButtons();
        }

        return true;
    }

    @Override
    public void serviceDied() {
        Log.w(TAG, "Service destroyed");
        // Clearing the intent makes the next onStart build a new connection and start the service
        // again.
        mServiceIntent = null;
    }

    @Override
    public void stopForeground() {
        // The service is shutting down its foreground state, so the activity closes and drops its
        // references. The next launch then starts the service from scratch.
        finish();
        mService = null;
        mServiceIntent = null;
    }
}
