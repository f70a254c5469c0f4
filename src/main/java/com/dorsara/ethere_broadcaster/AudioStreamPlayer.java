/*
 * Plays the first active incoming talkback connection stored in ObjectBox as an audio-only stream
 * through SldpPlayer, and shows online or offline status in an optional TextView. newInstance
 * looks up the connection, start builds player and SRT or SLDP settings from its URL and fields,
 * and createPlayer opens the stream and keeps its connection id. When the connection drops or
 * playback fails, the player is released and, for retryable statuses, rebuilt from the saved
 * settings after RETRY_INTERVAL. Callers must call release to detach the indicator, cancel pending
 * retries and free the player.
 */
package com.dorsara.ethere_broadcaster;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorsara.libsldp.PlayerConfig;
import com.dorsara.libsldp.SldpConfig;
import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.SrtConfig;

import inet.ipaddr.HostName;
import inet.ipaddr.IPAddress;

import io.objectbox.Box;
import io.objectbox.query.Query;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONObject;

public class AudioStreamPlayer implements SldpPlayer.PlayerListener {
    private static final String TAG = "TalkbackPlayer";

    /**
     * The player gets this main-looper handler through getHandler, and delayed retries are posted
     * to it, so release can cancel pending retries with one call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private TextView mIndicator;
    private SldpPlayer mPlayer;

    private String mUri;
    private SldpConfig mSldpConfig;
    private SrtConfig mSrtConfig;

    private PlayerConfig mPlayerConfig;
    /**
     * -1 means no open stream; the listener callbacks compare incoming ids against this value.
     */
    private int mConnectionId = -1;

    /**
     * Kept so that an indicator attached later still shows the latest status.
     */
    private int mStatusTextResId = R.string.talkback_offline;

    /**
     * Delay in milliseconds before a player is rebuilt after a retryable failure.
     */
    private final int RETRY_INTERVAL = 3000;

    /**
     * Returns null when there is no active connection or when its URL cannot be parsed as a URI.
     */
    public static AudioStreamPlayer newInstance(View indicator) {
        try {
            Box<IncomingConnection> box = ObjectBox.get().boxFor(IncomingConnection.class);
            if (box.count() > 0) {
                Query<IncomingConnection> query = box.query().equal(IncomingConnection_.active, true).build();
                // Only the first matching row is used, even if several connections are marked
                // active.
                List<IncomingConnection> connectionList = query.find(0, 1);
                if (!connectionList.isEmpty()) {
                    AudioStreamPlayer result = new AudioStreamPlayer();
                    result.start(connectionList.get(0));
                    result.setIndicator(indicator);
                    return result;
                }
            }
        } catch (URISyntaxException e) {
            // return null
        }
        return null;
    }

    /**
     * Any view that is not a TextView, including null, hides and detaches the current indicator.
     */
    public void setIndicator(View indicator) {
        if (indicator instanceof TextView) {
            mIndicator = (TextView) indicator;
            mIndicator.setText(mStatusTextResId);
            mIndicator.setVisibility(View.VISIBLE);
        } else if (mIndicator != null) {
            mIndicator.setVisibility(View.GONE);
            mIndicator = null;
        }
    }

    private void setStatusText(int resId) {
        mStatusTextResId = resId;
        if (mIndicator != null) {
            mIndicator.setText(resId);
        }
    }

    public void release() {
        setIndicator(null);
        mHandler.removeCallbacksAndMessages(null);
        releasePlayer();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            // The stream is released before the player itself.
            if (mConnectionId != -1) {
                mPlayer.releaseConnection(mConnectionId);
                mConnectionId = -1;
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void start(IncomingConnection talkback) throws URISyntaxException {
        mPlayerConfig = new PlayerConfig();
        mPlayerConfig.bufferingMs = talkback.buffering;
        mPlayerConfig.mode = SldpPlayer.MODE.AUDIO_ONLY;
        mPlayerConfig.disableMediaSyncApi = true;
        mPlayerConfig.thresholdMs = 30000;

        mUri = talkback.url;
        URI uri = new URI(mUri);
        // If the scheme is neither SRT nor SLDP, both settings objects stay null, so createPlayer
        // falls back to passing the raw URL string.
        if (SettingsUtils.UriResult.isSrt(uri.getScheme())) {
            mSrtConfig = new SrtConfig();

            // IPv6 literals are passed in their full form
            IPAddress address = new HostName(uri.getHost()).asAddress();
            // For a bracketed literal such as [::1], toFullString gives all eight zero-padded
            // groups. Host names are not addresses, so asAddress returns null and the host is
            // passed through unchanged.
            mSrtConfig.host = address != null && address.isIPv6() ? address.toFullString() : uri.getHost();

            // URI.getPort returns -1 when the URL has no port.
            mSrtConfig.port = uri.getPort();
            mSrtConfig.connectMode = talkback.srtMode;
            mSrtConfig.latency = talkback.latency;
            mSrtConfig.pbkeylen = talkback.pbkeylen;
            mSrtConfig.passphrase = talkback.passphrase;
            mSrtConfig.maxbw = talkback.maxbw;
            mSrtConfig.streamid = talkback.streamid;
        } else if (SettingsUtils.UriResult.isSldp(uri.getScheme())) {
            mSldpConfig = new SldpConfig();
            mSldpConfig.uri = mUri;
        }
        createPlayer();
    }

    private void createPlayer() {
        mPlayer = new SldpPlayer();
        mPlayer.setListener(this);

        if (mSrtConfig != null) {
            mConnectionId = mPlayer.createStream(mPlayerConfig, mSrtConfig);
        } else if (mSldpConfig != null) {
            mConnectionId = mPlayer.createStream(mPlayerConfig, mSldpConfig);
        } else {
            mConnectionId = mPlayer.createStream(mPlayerConfig, mUri);
        }
    }

    @Override
    public void onRtmpMeta(int connectionId, JSONObject metadata) {
    }

    @Override
    public void onIcyMeta(int connectionId, byte[] metaData) {
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    @Override
    public void onConnectionStateChanged(int connectionId, SldpPlayer.CONNECTION_STATE connectionState, SldpPlayer.STATUS status, JSONObject audioStreamInfo) {
        // Events for any other id are ignored, for example those from a stream that was already
        // released.
        if (mConnectionId == connectionId) {
            if (connectionState == SldpPlayer.CONNECTION_STATE.DISCONNECTED) {
                setStatusText(R.string.talkback_offline);
                releasePlayer();
                // Authentication and handshake failures leave the talkback offline; every other
                // disconnect status retries after 3000 ms.
                if (status != SldpPlayer.STATUS.AUTH_FAIL && status != SldpPlayer.STATUS.HANDSHAKE_FAIL) {
                    mHandler.postDelayed(this::createPlayer, RETRY_INTERVAL);
                }
            }
        }
    }

    @Override
    public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE playbackState, SldpPlayer.STATUS status, String infoMessage) {
        // After releasePlayer the id is -1, so late playback events are ignored.
        if (mConnectionId == -1) {
            return;
        }
        if (playbackState == SldpPlayer.PLAYBACK_STATE.FAILED) {
            setStatusText(R.string.talkback_offline);
            releasePlayer();
            // Only NO_DATA failures are retried; any other failure stays offline until a new
            // instance is created.
            if (status == SldpPlayer.STATUS.NO_DATA) {
                mHandler.postDelayed(this::createPlayer, RETRY_INTERVAL);
            }
        } else if (playbackState == SldpPlayer.PLAYBACK_STATE.PLAYING) {
            setStatusText(R.string.talkback_online);
        }
    }
}
