/*
 * Exercises the main broadcasting screen end to end under Robolectric. Each test opens
 * StreamerServiceActivity and lets Host start StreamerService and create the preview surface. It
 * then clicks controls, touches the preview or sends notification actions, and checks views,
 * toasts and the foreground notification. Broadcasts go to local TcpSink listeners whose received
 * counter proves data arrived. Because connecting and encoding run on other threads, waitFor polls
 * with real sleeps while the host keeps turning. Phone.setUp supplies cameras, encoders and a
 * network before each test, and tearDown stops the service and closes every sink opened here.
 */
package com.dorsara.ethere_broadcaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.StreamerGL;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class MainScreenTest {
    /**
     * Prefix of the service's intent actions; appending a name such as "pause" gives the full
     * action notificationAction looks for.
     */
    private static final String ACTION = "com.dorsara.ethere_broadcaster.action.";
    private final Host host = new Host();
    /**
     * Every sink opened through sink(), so tearDown closes them even when an assertion fails
     * midway.
     */
    private final List<TcpSink> mSinks = new ArrayList<>();
    private Context ctx;
    private StreamerServiceActivity a;
    private StreamerService s;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // s is still null when a test failed before the service was looked up.
        if (s != null) {
            s.stop();
        }
        for (TcpSink t : mSinks) {
            t.close();
        }
    }

    /**
     * setup() takes the activity through resume. One 100 ms host turn then creates the service it
     * started and the preview surface. s is read after that turn because the service exists only
     * once Host has built it.
     */
    private void open() throws Exception {
        a = Robolectric.buildActivity(StreamerServiceActivity.class).setup().get();
        host.run(a, 100);
        s = host.service(StreamerService.class);
    }

    /**
     * Polls at most 150 times, each with a 20 ms sleep and a 20 ms host turn: about 3 s of wall
     * time and 3 s of looper time before the final assertion fails.
     */
    private void waitFor(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 150 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.run(a, 20);
        }
        assertTrue(cond.getAsBoolean());
    }

    private TcpSink sink(int port) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back with port().
        TcpSink t = new TcpSink(true, port);
        mSinks.add(t);
        return t;
    }

    /**
     * Stores an active Connection in the ObjectBox store; broadcast and most tests pass maxbw 0.
     */
    private Connection connect(String name, String url, int maxbw) {
        Connection c = new Connection();
        c.name = name;
        c.url = url;
        c.maxbw = maxbw;
        c.active = true;
        ObjectBox.get().boxFor(Connection.class).put(c);
        return c;
    }

    private String rtmp(int port) {
        return "rtmp://127.0.0.1:" + port + "/live/x";
    }

    /**
     * Returns only after the sink has received bytes, so callers start from a broadcast that is
     * actually sending.
     */
    private TcpSink broadcast() throws Exception {
        TcpSink t = sink(0);
        connect("Sink", rtmp(t.port()), 0);
        a.mCaptureButton.performClick();
        waitFor(() -> t.received.get() > 0);
        return t;
    }

    private Notification notification() {
        // 101 is the notification id read here; getNotification returns the last notification
        // posted under it, or null.
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(101);
    }

    private String notificationText() {
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private void notificationAction(String name) throws Exception {
        for (Notification.Action action : notification().actions) {
            // Matches on the action of the PendingIntent's saved intent, then sends it. A 50 ms
            // host turn follows, because the started service only sees the intent when Host drains
            // it.
            if ((ACTION + name).equals(shadowOf(action.actionIntent).getSavedIntent().getAction())) {
                action.actionIntent.send();
                host.run(a, 50);
                return;
            }
        }
        fail("no notification action " + name);
    }

    private String str(int id) {
        return ctx.getString(id);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private StreamerGL streamer() {
        return (StreamerGL) s.getStreamer();
    }

    /**
     * Builds one finger per x value, each at y 400, with pointer ids 0, 1, … in argument order,
     * and dispatches the event to v at the current uptime.
     */
    private void touch(View v, int action, float... xs) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = 400;
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        long t = SystemClock.uptimeMillis();
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, touchscreen source and flags 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    // Preview, six controls and stats shown; service in the foreground with the idle text
    @Test
    public void startShowsScreenAndIdleNotification() throws Exception {
        open();
        assertTrue(a.findViewById(R.id.surface_view) instanceof SurfaceView);
        assertTrue(a.findViewById(R.id.surface_view).isShown());
        for (View v : new View[]{a.mCaptureButton, a.mFlashButton, a.mFlipButton, a.mMuteButton, a.mSettingsButton, a.mShootButton}) {
            assertTrue(v.isShown());
        }
        assertFalse(shadowOf(s).isForegroundStopped());
        assertEquals(str(R.string.notification_idle), String.valueOf(
                shadowOf(s).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(str(R.string.notification_idle), notificationText());
        // The fps text fills in only once frames have flowed, so it is polled rather than asserted
        // at once.
        waitFor(() -> a.mFpsView.isShown() && a.mFpsView.getText().length() > 0);
    }

    // Capture starts a broadcast to the active connection with statistics, and stops it
    @Test
    public void captureStartsAndStopsBroadcast() throws Exception {
        open();
        // Connection rows stay hidden until a broadcast runs.
        assertFalse(a.mConnectionName.get(0).isShown());
        broadcast();
        assertEquals(str(R.string.action_title_stop), a.mCaptureButton.getText().toString());
        assertFalse(a.mSettingsButton.isEnabled());
        // Two seconds of looper time let the broadcast clock leave 00:00:00 and the status move
        // past "connecting".
        host.run(a, 2000);
        waitFor(() -> a.mConnectionStatus.get(0).isShown() && !a.mBroadcastTime.getText().toString().equals("00:00:00")
                && !a.mConnectionStatus.get(0).getText().toString().equals(str(R.string.connecting))
                && notificationText().startsWith("Sink: "));
        assertEquals("Sink", a.mConnectionName.get(0).getText().toString());
        assertFalse(a.mConnectionName.get(1).isShown());
        assertTrue(a.mBroadcastTime.isShown());
        // 30 matches the highest frame rate in the fps ranges Phone gives each camera.
        assertEquals(a.mFormatter.fpsToString(30), a.mFpsView.getText().toString());

        a.mCaptureButton.performClick();
        host.run(a, 50);
        assertFalse(s.isBroadcasting());
        assertEquals(str(R.string.action_title_start), a.mCaptureButton.getText().toString());
        assertFalse(a.mBroadcastTime.isShown());
        assertTrue(a.mSettingsButton.isEnabled());
        assertEquals(str(R.string.notification_idle), notificationText());
    }

    // Capture not ready, no active connection, no network, settings open
    @Test
    public void startThatCannotGoAheadSaysWhy() throws Exception {
        // Host gets no activity here, so only the service starts and no surface is created. The
        // stop_broadcast intent then makes the service post the please-wait text.
        a = Robolectric.buildActivity(StreamerServiceActivity.class).setup().get();
        host.run(null, 0);
        s = host.service(StreamerService.class);
        ctx.startService(new Intent(ctx, StreamerService.class).setAction(ACTION + "stop_broadcast"));
        host.run(null, 0);
        assertEquals(str(R.string.please_wait), notificationText());

        // This turn creates the surface, so the click gets past capture and fails on the missing
        // connection instead.
        host.run(a, 100);
        a.mCaptureButton.performClick();
        assertEquals(str(R.string.no_uri), toast());

        connect("Sink", rtmp(1), 0);
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With a connection stored, clearing the active network makes the next click fail on the
        // network check; the original network is restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.mCaptureButton.performClick();
        assertEquals(str(R.string.not_connected), toast());
        shadowOf(cm).setActiveNetworkInfo(net);

        // With settings opened, the notification's stop action leaves the setup-can't-start text
        // and starts nothing.
        a.mSettingsButton.performClick();
        notificationAction("stop_broadcast");
        assertEquals(str(R.string.notification_setup_cant_start), notificationText());
        assertFalse(s.isBroadcasting());
    }

    // A refused connection is reported and retried every 3 s until it connects; a drop too, until stopped
    @Test
    public void failingConnectionIsReportedAndRetried() throws Exception {
        open();
        // Binds a sink only to obtain a free port, then closes it, so connecting there is refused.
        TcpSink gone = sink(0);
        int port = gone.port();
        gone.close();
        connect("Down", rtmp(port), 0);
        a.mCaptureButton.performClick();
        String prefix = "Down: " + str(R.string.connection_error_conn_fail);
        waitFor(() -> toast().startsWith(prefix));
        // Uptime of the first failure, from which the 3 s retry is measured.
        long failed = SystemClock.uptimeMillis();
        String error = toast();
        waitFor(() -> notificationText().equals(error));
        assertTrue(s.isBroadcasting());

        int shown = ShadowToast.shownToastCount();
        // Moves the looper to 2.9 s after the failure, with a real 200 ms for threads to report.
        // The unchanged toast count shows no retry came early; the next 200 ms crosses 3 s. For
        // example, a failure at uptime 10000 with now at 10150 idles 2750 ms to reach 12900, then
        // 200 ms more reaches 13100.
        host.run(a, failed + 2900 - SystemClock.uptimeMillis());
        Thread.sleep(200);
        host.run(a, 0);
        assertEquals(shown, ShadowToast.shownToastCount());
        host.run(a, 200);
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertTrue(toast().startsWith(prefix));

        // a retry due while capture is briefly stopped still comes once capture is back
        streamer().stopVideoCapture();
        host.run(a, 3000);
        streamer().startVideoCapture();
        TcpSink back = sink(port);
        host.run(a, 3000);
        waitFor(() -> back.received.get() > 0);
        // Once connected, the notification still starts with the connection name but no longer
        // carries the failure text.
        waitFor(() -> notificationText().startsWith("Down: ") && !notificationText().startsWith(prefix));

        int before = ShadowToast.shownToastCount();
        // Closing the sink drops the live connection, which is reported with the same failure
        // prefix as a refusal.
        back.close();
        waitFor(() -> ShadowToast.shownToastCount() > before);
        assertTrue(toast().startsWith(prefix));
        a.mCaptureButton.performClick();
        int stopped = ShadowToast.shownToastCount();
        // After stopping, 6 s span two retry periods; an unchanged toast count shows retries ended
        // with the broadcast.
        host.run(a, 6000);
        Thread.sleep(200);
        host.run(a, 50);
        assertEquals(stopped, ShadowToast.shownToastCount());
        assertFalse(s.isBroadcasting());
        assertEquals(str(R.string.notification_idle), notificationText());
    }

    // SRT with a low maxbw and HEVC over RTMP warn, and the broadcast still goes ahead
    @Test
    public void lowMaxbwAndHevcOverRtmpWarn() throws Exception {
        // Committed before open, so the service starts with HEVC as the codec.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(str(R.string.video_codec_key), "video/hevc").commit();
        open();
        TcpSink t = sink(0);
        // maxbw 5000 on the SRT connection brings the low-maxbw warning, and the RTMP one with
        // HEVC brings the warning naming "Hevc". Both warnings are checked right after the click,
        // and the broadcast must still reach the sink.
        connect("Srt", "srt://127.0.0.1:" + t.port(), 5000);
        connect("Hevc", rtmp(t.port()), 0);
        a.mCaptureButton.performClick();
        assertTrue(ShadowToast.showedToast(str(R.string.low_maxbw_warning)));
        assertTrue(ShadowToast.showedToast(String.format(str(R.string.hevc_over_rtmp_warning), "Hevc")));
        waitFor(() -> t.received.get() > 0);
        assertTrue(s.isBroadcasting());
    }

    // A long press on capture pauses, the notification's pause action resumes, and back;
    // flip is hidden while paused
    @Test
    public void pauseAndResume() throws Exception {
        open();
        broadcast();
        // A long click pauses: the camera is released, so no active camera id is reported, and
        // flip is hidden.
        assertTrue(a.mCaptureButton.performLongClick());
        assertTrue(s.isPaused());
        assertNull(streamer().getActiveCameraId());
        assertEquals(str(R.string.action_title_resume), a.mCaptureButton.getText().toString());
        assertEquals(View.INVISIBLE, a.mFlipButton.getVisibility());

        // The same pause action toggles, so sent while paused it resumes and camera "0" is active
        // again.
        notificationAction("pause");
        assertFalse(s.isPaused());
        assertEquals("0", streamer().getActiveCameraId());
        assertEquals(str(R.string.action_title_stop), a.mCaptureButton.getText().toString());
        assertTrue(s.isBroadcasting());

        notificationAction("pause");
        assertEquals(View.INVISIBLE, a.mFlipButton.getVisibility());
        // While paused, a plain click on capture resumes instead of stopping, so the broadcast
        // continues and flip shows again.
        a.mCaptureButton.performClick();
        assertFalse(s.isPaused());
        assertEquals(View.VISIBLE, a.mFlipButton.getVisibility());
        assertTrue(s.isBroadcasting());
    }

    // The mute button mutes, the notification's mute action unmutes
    @Test
    public void muteAndUnmute() throws Exception {
        open();
        broadcast();
        a.mMuteButton.performClick();
        assertTrue(s.isMuted());
        // The mute button is fully opaque while muted and faded to 0.3 when not.
        assertEquals(1.0f, a.mMuteButton.getAlpha(), 0.01f);

        notificationAction("mute");
        assertFalse(s.isMuted());
        assertEquals(0.3f, a.mMuteButton.getAlpha(), 0.01f);
    }

    // Flip, torch, pinch zoom with its label, tap to focus
    @Test
    public void flipTorchZoomAndFocus() throws Exception {
        open();
        assertEquals("0", streamer().getActiveCameraId());
        a.mFlipButton.performClick();
        assertEquals("1", streamer().getActiveCameraId());
        a.mFlashButton.performClick();
        assertTrue(streamer().isTorchOn());

        View v = a.findViewById(R.id.surface_view);
        assertFalse(a.mZoomRatio.isShown());
        // Pinch: fingers start at x 300 and 500, then four moves spread them by 100 each until
        // they sit at -100 and 900. The gap grows from 200 to 1000, and both fingers lift at their
        // final positions.
        touch(v, MotionEvent.ACTION_DOWN, 300);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 500);
        for (int d = 100; d <= 400; d += 100) {
            touch(v, MotionEvent.ACTION_MOVE, 300 - d, 500 + d);
        }
        touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -100, 900);
        touch(v, MotionEvent.ACTION_UP, -100);
        float zoom = streamer().getZoom();
        assertTrue(zoom > 1.0f);
        assertTrue(a.mZoomRatio.isShown());
        assertEquals(String.format(str(R.string.zoom_ratio2), zoom), a.mZoomRatio.getText().toString());

        host.run(a, 1000);
        // A down and up at one spot is a tap; the toast names the focus mode the activity holds.
        touch(v, MotionEvent.ACTION_DOWN, 200);
        touch(v, MotionEvent.ACTION_UP, 200);
        assertEquals(ctx.getString(R.string.focus_mode_applied, a.mFocusMode.focusMode), toast());
    }

    // The shoot button saves a snapshot and reports it
    @Test
    public void snapshotIsSavedAndReported() throws Exception {
        open();
        a.mShootButton.performClick();
        host.run(a, 100);
        // Exactly one non-empty file must appear in the storage directory, and the toast names it.
        File[] files = StorageUtils.getDirectory(ctx).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
        assertEquals(String.format(str(R.string.saved_to), files[0].getName()), toast());
    }
}
