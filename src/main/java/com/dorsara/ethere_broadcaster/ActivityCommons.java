/*
 * Lays shared overlays over any screen a subclass sets with setContentView: a stats panel, an
 * audio level meter and the control buttons, stacked in that order above the subclass layout.
 * setContentView must run before the view fields are read, since it fills them from the bindings.
 * Button clicks, the long click on the capture button and, when set, the volume keys are routed to
 * the abstract handlers a subclass implements, while the settings button opens SettingsActivity.
 * Helper methods show toasts and size the preview frame from the video size and the screen
 * orientation.
 */
package com.dorsara.ethere_broadcaster;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.dorsara.ethere_broadcaster.databinding.ControlsBinding;
import com.dorsara.ethere_broadcaster.databinding.StatsBinding;
import com.dorsara.ethere_broadcaster.databinding.VumeterBinding;
import com.dorsara.ethere_broadcaster.preference.SettingsActivity;
import com.dorsara.libstream.FocusMode;
import com.dorsara.libstream.Streamer;
import com.dorsara.libstream.StreamerGL;
import com.dorsara.libstream.VideoConfig;

import java.util.Arrays;
import java.util.List;

/**
 * The main screen's controls, stats and level meter, laid over the content view, and what
 * the buttons, volume keys and taps do.
 */
public abstract class ActivityCommons extends AppCompatActivity {

    // Values of the volume_keys_action_key list preference.
    static final String VOLUME_KEYS_OFF = "off";
    static final String VOLUME_KEYS_BROADCAST = "broadcast";
    static final String VOLUME_KEYS_MUTE = "mute";
    static final String VOLUME_KEYS_FLIP = "flip";
    static final String VOLUME_KEYS_SHOOT = "shoot";
    static final String VOLUME_KEYS_PAUSE = "pause";

    protected Button mCaptureButton;
    protected ImageButton mFlashButton;
    protected ImageButton mFlipButton;
    protected ImageButton mMuteButton;
    protected ImageButton mSettingsButton;
    protected ImageButton mShootButton;
    protected TextView mFpsView;
    protected TextView mBroadcastTime;
    protected View mRecIndicator;
    protected TextView mZoomRatio;
    /**
     * Three views each, filled in setContentView in the same order, so index n of the name list
     * and of the status list belong to the same connection slot.
     */
    protected List<TextView> mConnectionName;
    protected List<TextView> mConnectionStatus;
    protected AudioLevelMeter mVuMeter;
    protected AspectFrameLayout mPreviewFrame;

    protected Formatter mFormatter;
    /**
     * May be null; a single tap then passes a null mode to focus.
     */
    protected FocusMode mFocusMode;
    protected GestureDetectorCompat mDetector;
    /**
     * One of the VOLUME_KEYS_* values, set outside this class; null or VOLUME_KEYS_OFF leaves the
     * volume keys to the system.
     */
    protected String mVolumeKeysAction;

    protected abstract void broadcastClick();
    /**
     * Its result is returned by the long-click listener, so true marks the long press as consumed.
     */
    protected abstract boolean pauseBroadcastClick();
    protected abstract void flashClick();
    protected abstract void flipClick();
    protected abstract void muteClick();
    protected abstract void shootClick();

    /**
     * Turns a single tap into a focus call with the current focus mode; it acts only once touch
     * events are passed to a GestureDetector built with it.
     */
    protected class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Without this the detector sees no later events of the gesture.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            focus(mFocusMode != null ? mFocusMode.focusMode : null);
            return true;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The subclass layout must be in place first: the overlays are added after it, and the
        // surface_view lookup below needs it.
        super.setContentView(layoutResID);

        final ViewGroup content = findViewById(android.R.id.content);
        final LayoutInflater inflater = getLayoutInflater();
        // The two-argument inflate attaches each binding's views to content, so each later one is
        // drawn above the earlier ones.
        final StatsBinding stats = StatsBinding.inflate(inflater, content);
        final VumeterBinding vumeter = VumeterBinding.inflate(inflater, content);
        // Controls last, so the buttons lie on top.
        final ControlsBinding controls = ControlsBinding.inflate(inflater, content);

        mCaptureButton = controls.btnCapture;
        mFlashButton = controls.btnFlash;
        mFlipButton = controls.btnFlip;
        mMuteButton = controls.btnMute;
        mSettingsButton = controls.btnSettings;
        mShootButton = controls.btnShoot;

        mFpsView = stats.fps;
        mBroadcastTime = stats.broadcastTime;
        mRecIndicator = stats.recIndicator;
        mZoomRatio = stats.zoomRatio;
        mConnectionName = Arrays.asList(stats.connectionName, stats.connectionName1, stats.connectionName2);
        mConnectionStatus = Arrays.asList(stats.connectionStatus, stats.connectionStatus1, stats.connectionStatus2);

        mVuMeter = vumeter.audioLevelMeter;
        // The layout must contain surface_view, and its parent must be an AspectFrameLayout, or
        // this line throws.
        mPreviewFrame = (AspectFrameLayout) findViewById(R.id.surface_view).getParent();

        mCaptureButton.setOnClickListener(v -> broadcastClick());
        mCaptureButton.setOnLongClickListener(v -> pauseBroadcastClick());
        mFlashButton.setOnClickListener(v -> flashClick());
        mFlipButton.setOnClickListener(v -> flipClick());
        mMuteButton.setOnClickListener(v -> muteClick());
        mShootButton.setOnClickListener(v -> shootClick());
        mSettingsButton.setOnClickListener(v -> settingsClick());
    }

    protected void settingsClick() {
        // The result comes back through onActivityResult with OPEN_SETTINGS as the request code.
        startActivityForResult(new Intent(this, SettingsActivity.class), SettingsActivity.OPEN_SETTINGS);
    }

    protected void focus(String mode) {
        showToast(getString(R.string.focus_mode_applied, mode));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only volume keys with an action other than off are taken; every other key, and the
        // volume keys when the action is off or unset, go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && mVolumeKeysAction != null && !VOLUME_KEYS_OFF.equals(mVolumeKeysAction)) {
            // A held key repeats; the action runs once per press.
            if (event.getRepeatCount() == 0) {
                switch (mVolumeKeysAction) {
                    case VOLUME_KEYS_BROADCAST:
                        broadcastClick();
                        break;
                    case VOLUME_KEYS_MUTE:
                        muteClick();
                        break;
                    case VOLUME_KEYS_FLIP:
                        flipClick();
                        break;
                    case VOLUME_KEYS_SHOOT:
                        shootClick();
                        break;
                    case VOLUME_KEYS_PAUSE:
                        pauseBroadcastClick();
                        break;
                    // An unknown action still swallows the key below, so the volume does not
                    // change.
                    default:
                        break;
                }
            }
            // Repeats are consumed too, so holding the key never changes the system volume.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    protected void showToast(int resId) {
        showToast(getString(resId));
    }

    protected void showVideoInfo(VideoConfig config, boolean camera2) {
        // bitRate is divided by 1000, so 2500000 shows as 2500; the last argument names the camera
        // API in use.
        showToast(getString(R.string.video_info, config.videoSize.width, config.videoSize.height,
                config.fps, config.bitRate / 1000, camera2 ? "Camera2" : "Camera"));
    }

    protected void enableSettingsButton(View button, boolean enabled) {
        button.setEnabled(enabled);
        // A disabled button is dimmed to 30% opacity rather than hidden.
        button.setAlpha(enabled ? 1.0f : 0.3f);
    }

    protected void updatePaused(boolean paused, boolean broadcasting) {
        // Paused wins over broadcasting: paused shows Resume, else a running broadcast shows Stop,
        // else Start.
        mCaptureButton.setText(paused ? R.string.action_title_resume
                : broadcasting ? R.string.action_title_stop : R.string.action_title_start);
    }

    protected void updatePreviewRatio(AspectFrameLayout frame, Streamer.Size size) {
        // Radio mode has no camera, so no size.
        if (size == null) {
            return;
        }
        // setAspectRatio takes width over height, so portrait swaps the sides: a 1920x1080 video
        // gives 0.5625 in portrait and about 1.778 in landscape.
        if (videoOrientation() == StreamerGL.ORIENTATIONS.PORTRAIT) {
            frame.setAspectRatio((double) size.height / size.width);
        } else {
            frame.setAspectRatio((double) size.width / size.height);
        }
    }

    protected int videoOrientation() {
        // Any configuration other than portrait, including square or undefined, maps to landscape.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? StreamerGL.ORIENTATIONS.PORTRAIT : StreamerGL.ORIENTATIONS.LANDSCAPE;
    }

    protected int displayRotation() {
        // One of the Surface.ROTATION_* values of the default display.
        return getWindowManager().getDefaultDisplay().getRotation();
    }
}
