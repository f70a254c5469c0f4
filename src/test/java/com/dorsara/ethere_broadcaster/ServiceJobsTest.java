/*
 * Checks StreamerService behavior that runs on timers, settings and outside events rather than on
 * the main controls. Each test commits preferences or ObjectBox entries first, then opens the
 * screen through open() and steps time with Host or polls with await while real threads stream to
 * a local TcpSink. cover and detach replay the callbacks Android sends when the screen is hidden
 * or closed; since Host remembers created surfaces, a covered surface is not created again.
 * tearDown stops whatever service is still running and closes the sink.
 */
package com.dorsara.ethere_broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.dorsara.ethere_broadcaster.preference.SettingsActivity;
import com.dorsara.libstream.StreamerGL;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ServiceJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private TcpSink sink;
    private ActivityController<StreamerServiceActivity> ctl;
    private StreamerServiceActivity act;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // One sink per test; conditionerLowersBitRateOnStalledConnection swaps it for one built
        // differently.
        sink = new TcpSink(true);
    }

    @After
    public void tearDown() throws Exception {
        StreamerService s = host.service(StreamerService.class);
        if (s != null) {
            s.stop();
        }
        sink.close();
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private String key(int res) {
        return app.getString(res);
    }

    /**
     * Three short turns rather than one, because a service started while the looper runs is only
     * built at the next turn's drain.
     */
    private StreamerService open() throws Exception {
        ctl = Robolectric.buildActivity(StreamerServiceActivity.class).setup();
        act = ctl.get();
        for (int i = 0; i < 3; i++) {
            host.run(act, 10);
        }
        return host.service(StreamerService.class);
    }

    private void connection() {
        Connection c = new Connection();
        c.name = "x";
        c.url = "rtmp://127.0.0.1:" + sink.port() + "/live/x";
        c.active = true;
        ObjectBox.get().boxFor(Connection.class).put(c);
    }

    /**
     * At most 250 rounds of 20 ms sleep plus 20 ms host turn: about 5 s of wall and looper time.
     */
    private void await(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.run(act, 20);
        }
        assertTrue(cond.getAsBoolean());
    }

    /** Another screen covers the main screen as Android does it: paused, surface destroyed, stopped. */
    private void cover() {
        ctl.pause();
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) act.findViewById(R.id.surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : new ArrayList<>(h.getCallbacks())) {
            cb.surfaceDestroyed(h);
        }
        ctl.stop();
    }

    /** The screen goes away: covered, then destroyed. */
    private void detach() {
        cover();
        ctl.destroy();
    }

    private Notification note() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
    }

    private String noteText() {
        return String.valueOf(note().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Matches the action by its visible title. Two turns follow: the first delivers the started
     * intent, the second handles any service start or posted work that the first produced.
     */
    private void action(int title) throws Exception {
        for (Notification.Action a : note().actions) {
            if (a.title.toString().equals(app.getString(title))) {
                a.actionIntent.send();
                host.run(act, 10);
                host.run(act, 10);
                return;
            }
        }
        throw new AssertionError("no action " + app.getString(title) + " in " + Arrays.toString(note().actions));
    }

    private void rotate(String qualifier) {
        // A qualifier such as "+land" is applied on top of the current ones before the activity
        // gets the configuration change.
        RuntimeEnvironment.setQualifiers(qualifier);
        ctl.configurationChange();
    }

    /** Clicks the switch of that key on that settings page, as a user does. */
    private void toggle(int page, int key) {
        // Clicks the entry at index page on the root screen and idles so the sub-page is
        // committed. It then looks the fragment up again, since the page replaced it, and clicks
        // the switch by key. The settings activity is then torn down, so the change is stored
        // before the test reopens the main screen.
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        FragmentManager fm = sc.get().getSupportFragmentManager();
        ((PreferenceFragmentCompat) fm.findFragmentById(R.id.settings)).getPreferenceScreen().getPreference(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((PreferenceFragmentCompat) fm.findFragmentById(R.id.settings)).findPreference(key(key)).performClick();
        sc.pause().stop().destroy();
    }

    private String saved(File f) {
        return String.format(app.getString(R.string.saved_to), f.getName());
    }

    /** Broadcasts with recording on through one 1-minute interval: two files, each reported saved. */
    private void recordThroughInterval(File dir, String ext) throws Exception {
        // Duration "1" is the one-minute interval the javadoc refers to.
        prefs().putBoolean(key(R.string.record_broadcast_key), true).putString(key(R.string.record_duration_key), "1").commit();
        StreamerService s = open();
        connection();
        act.mCaptureButton.performClick();
        await(s::isRecording);
        // A real 1.1 s of streaming, then a 61 s looper jump past the 60 s interval, so the split
        // falls due.
        Thread.sleep(1100);
        host.run(act, 61_000);
        // The saved_to text formatted with an empty name is its fixed lead, which matches a report
        // for any file.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(app.getString(R.string.saved_to, "")));
        File[] files = dir.listFiles((d, n) -> n.endsWith(ext));
        Arrays.sort(files);
        assertEquals(2, files.length);
        // After sorting by name, the first file is the one already reported saved while recording
        // goes on into the second.
        assertEquals(saved(files[0]), ShadowToast.getTextOfLatestToast());
        assertTrue(s.isRecording());
        act.mCaptureButton.performClick();
        await(() -> saved(files[1]).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void recordingIsSplitByIntervalAndReportedSaved() throws Exception {
        recordThroughInterval(StorageUtils.getDirectory(app), ".mp4");
    }

    @Test
    public void radioRecordingRestartsByIntervalInPodcasts() throws Exception {
        prefs().putBoolean(key(R.string.radio_mode_key), true).commit();
        // Radio mode records .m4a files under the public Podcasts directory.
        recordThroughInterval(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS),
                "E-ThereBroadcaster"), ".m4a");
    }

    @Test
    @Config(shadows = Host.Task.class)
    public void notificationStartsStopsAndExits() throws Exception {
        StreamerService s = open();
        connection();
        action(R.string.action_title_start);
        await(() -> sink.received.get() > 0);
        action(R.string.action_title_stop);
        assertFalse(s.isBroadcasting());
        action(R.string.action_title_exit);
        assertTrue(act.isFinishing());
        assertNull(host.service(StreamerService.class));

        // with the settings open over the main screen: both close and nothing starts again
        open();
        act.mSettingsButton.performClick();
        cover();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(act).getNextStartedActivityForResult().intent).setup().get();
        action(R.string.action_title_exit);
        assertTrue(settings.isFinishing() && act.isFinishing());
        // Three seconds of looper time give any delayed restart a chance; the service and the
        // notification must both stay gone.
        host.run(act, 3000);
        assertNull(host.service(StreamerService.class));
        assertNull(note());
    }

    @Test
    public void idleServiceCountsDownThenReleasesCapture() throws Exception {
        // Idle timeout "1"; after detach the notification first shows the countdown, then the
        // streamer is released.
        prefs().putString(key(R.string.idle_timeout_key), "1").commit();
        StreamerService s = open();
        detach();
        // split("%")[0] keeps the countdown text up to its first format specifier, which matches
        // whatever number is shown.
        await(() -> noteText().startsWith(app.getString(R.string.idle_countdown_notification).split("%")[0]));
        assertNotNull(s.getStreamer());
        await(() -> s.getStreamer() == null);
        assertEquals(app.getString(R.string.idle_timeout_notification), noteText());
    }

    @Test
    public void rotationFollowsDeviceAndLocksDuringBroadcast() throws Exception {
        StreamerService s = open();
        ctl.pause().resume();
        assertEquals(StreamerGL.ORIENTATIONS.PORTRAIT, s.getLockedOrientation());
        rotate("+land");
        assertEquals(StreamerGL.ORIENTATIONS.LANDSCAPE, s.getLockedOrientation());
        connection();
        act.mCaptureButton.performClick();
        // A broadcast locks the requested orientation, and a later rotation to portrait leaves the
        // service in landscape. After pause and resume, the lock becomes explicit landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, act.getRequestedOrientation());
        rotate("+port");
        assertEquals(StreamerGL.ORIENTATIONS.LANDSCAPE, s.getLockedOrientation());
        ctl.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
    }

    /** Opens the main screen with that talkback connection active; returns its indicator. */
    private TextView talkback(String url, int srtMode) throws Exception {
        IncomingConnection c = new IncomingConnection();
        c.name = "tb";
        c.url = url;
        c.srtMode = srtMode;
        c.active = true;
        ObjectBox.get().boxFor(IncomingConnection.class).put(c);
        open();
        return act.findViewById(R.id.talkback_indicator);
    }

    @Test
    public void talkbackIndicatorGoesOnlineOfflineAndReconnects() throws Exception {
        try (TcpSink talkback = new TcpSink(true)) {
            TextView indicator = talkback("sldp://127.0.0.1:" + talkback.port() + "/x", 0);
            String online = app.getString(R.string.talkback_online);
            await(() -> online.equals(indicator.getText().toString()) && !talkback.peers.isEmpty());
            // Dropping the peers turns the indicator offline; a 3 s turn then lets it reconnect
            // and show online again.
            talkback.dropPeers();
            await(() -> app.getString(R.string.talkback_offline).equals(indicator.getText().toString()));
            host.run(act, 3000);
            await(() -> online.equals(indicator.getText().toString()));
        }
    }

    @Test
    public void talkbackInSrtListenModeTakesTheDirectorsConnection() throws Exception {
        int port;
        // Binds and releases a ServerSocket only to learn a free port; with srtMode 1 the app
        // listens there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TextView indicator = talkback("srt://127.0.0.1:" + port, 1);
        Socket director = null;
        // Tries up to 250 times, with a host turn before each try, to connect as the director
        // until the app's listener accepts.
        for (int i = 0; i < 250 && director == null; i++) {
            host.run(act, 20);
            try {
                director = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (ConnectException notListeningYet) {
                Thread.sleep(20);
            }
        }
        await(() -> app.getString(R.string.talkback_online).equals(indicator.getText().toString()));
        director.close();
        await(() -> app.getString(R.string.talkback_offline).equals(indicator.getText().toString()));
    }

    @Test
    public void levelMeterShowsEngineAudio() throws Exception {
        open();
        AudioLevelMeter meter = act.findViewById(R.id.audio_level_meter);
        assertEquals(View.VISIBLE, meter.getVisibility());
        // The meter reads above 0 only once the engine's audio reaches it.
        await(() -> meter.getLevel(0) > 0);
        detach();
        // Flips the show-meter switch from its default, so the reopened screen has the meter GONE.
        toggle(SettingsActivity.AUDIO, R.string.show_audio_meter_key);
        open();
        assertEquals(View.GONE, act.findViewById(R.id.audio_level_meter).getVisibility());
    }

    @Test
    public void frontMirrorIsTurnedOffWhenSwitchedOn() throws Exception {
        toggle(SettingsActivity.VIDEO, R.string.pictures_as_previewed_key);
        open();
        // The exact log line from the StandInStreamer tag shows the call the service made when the
        // screen opened.
        assertTrue(ShadowLog.getLogsForTag("StandInStreamer").stream().anyMatch(l -> l.msg.equals("setFrontMirror(false, false)")));
    }

    @Test
    public void bluetoothCaptureStartsOnScoConnected() throws Exception {
        prefs().putBoolean(key(R.string.bluetooth_key), true).commit();
        StreamerService s = open();
        connection();
        // canConnect gives the string id of the reason it cannot connect, and 0 once it can.
        assertEquals(R.string.no_bluetooth, s.canConnect());
        act.mCaptureButton.performClick();
        assertEquals(app.getString(R.string.no_bluetooth), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        await(() -> s.canConnect() == 0);
        assertEquals(app.getString(R.string.bluetooth_connected), ShadowToast.getTextOfLatestToast());

        // a SCO change that arrives as the screen goes away
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                w.getBroadcastReceiver().onReceive(app, new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                        .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
            }
        }
        detach();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.service(StreamerService.class));
    }

    @Test
    public void radioModeIsAudioOnlyWithoutCameraControls() throws Exception {
        prefs().putBoolean(key(R.string.radio_mode_key), true).commit();
        StreamerService s = open();
        for (View v : new View[]{act.mFlashButton, act.mFlipButton, act.mShootButton, act.mFpsView}) {
            assertNotEquals(View.VISIBLE, v.getVisibility());
        }
        // In radio mode no camera video size is active, yet the broadcast still reaches the sink.
        assertNull(((StreamerGL) s.getStreamer()).getActiveCameraVideoSize());
        connection();
        act.mCaptureButton.performClick();
        await(() -> sink.received.get() > 0);
    }

    @Test
    public void volumeKeyRunsChosenAction() throws Exception {
        prefs().putString(key(R.string.volume_keys_action_key), "mute").commit();
        StreamerService s = open();
        // With "mute" chosen, volume up is consumed and mutes, and volume down unmutes.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(s.isMuted());
        act.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(s.isMuted());
    }

    @Test
    public void conditionerLowersBitRateOnStalledConnection() throws Exception {
        // Replaced before the connection is stored, so the connection points at the new sink's
        // port. Adaptive bitrate mode "1" is committed before the service starts.
        sink.close();
        sink = new TcpSink(false);
        prefs().putString(key(R.string.adaptive_bitrate_key), "1").commit();
        StreamerService s = open();
        connection();
        act.mCaptureButton.performClick();
        // Passes once the running bit rate drops below the configured video bit rate.
        await(() -> s.getStreamer().getBitRate() < SettingsUtils.videoBitRate(app));
    }
}
