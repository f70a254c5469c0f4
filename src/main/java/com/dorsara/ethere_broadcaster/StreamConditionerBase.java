package com.dorsara.ethere_broadcaster;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.dorsara.libstream.Streamer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Adaptive bit rate. While started, every CHECK_INTERVAL ms it reads each connection's send
 * backlog; when one falls behind (backlog above half a second of video at the current rate and
 * not shrinking) the bit rate is lowered by the mode's step, never below the floor. When every
 * backlog stays near empty for RECOVER_CHECKS checks in a row, the rate goes up one step toward
 * the configured rate. All work runs on the main looper.
 */
public abstract class StreamConditionerBase {
    private static final long CHECK_INTERVAL = 2000;
    private static final int RECOVER_CHECKS = 3;
    private static final int MIN_BIT_RATE = 100000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Integer> mConnections = new HashSet<>();
    private final Map<Integer, Long> mQueued = new HashMap<>();
    private Streamer mStreamer;
    protected int mFullBitRate;
    private int mBitRate;
    private int mClearChecks;

    private final Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            check();
            mHandler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    /** Null when adaptive bit rate is off, else the conditioner of the chosen mode. */
    public static StreamConditionerBase newInstance(Context ctx) {
        final String mode = PreferenceManager.getDefaultSharedPreferences(ctx).getString(
                ctx.getString(R.string.adaptive_bitrate_key), ctx.getString(R.string.adaptive_bitrate_default));
        if ("1".equals(mode)) {
            return new StreamConditionerMode1();
        } else if ("2".equals(mode)) {
            return new StreamConditionerMode2();
        }
        return null;
    }

    /** The lowered rate for a connection that falls behind. */
    protected abstract int lowerBitRate(int bitRate);

    /** The next rate up once the connections have recovered. */
    protected abstract int raiseBitRate(int bitRate);

    public void start(Streamer streamer, int bitRate, Set<Integer> connIds) {
        stop();
        mStreamer = streamer;
        mFullBitRate = bitRate;
        mBitRate = bitRate;
        if (streamer.getBitRate() != bitRate) {
            streamer.changeBitRate(bitRate);
        }
        mConnections.addAll(connIds);
        mHandler.postDelayed(mCheck, CHECK_INTERVAL);
    }

    public void addConnection(int connId) {
        mConnections.add(connId);
    }

    public void removeConnection(int connId) {
        mConnections.remove(connId);
        mQueued.remove(connId);
    }

    public void stop() {
        mHandler.removeCallbacks(mCheck);
        mConnections.clear();
        mQueued.clear();
        mClearChecks = 0;
        mStreamer = null;
    }

    private void check() {
        if (mStreamer == null) {
            return;
        }
        final long behindLimit = mBitRate / 8 / 2;
        final long clearLimit = mBitRate / 8 / 10;
        boolean behind = false;
        boolean clear = true;
        for (int connId : mConnections) {
            final long queued = mStreamer.getBytesQueued(connId);
            final Long prev = mQueued.put(connId, queued);
            if (queued > behindLimit && (prev == null || queued >= prev)) {
                behind = true;
            }
            if (queued > clearLimit) {
                clear = false;
            }
        }
        if (behind) {
            mClearChecks = 0;
            final int floor = Math.min(mFullBitRate, Math.max(mFullBitRate / 4, MIN_BIT_RATE));
            setBitRate(Math.max(floor, lowerBitRate(mBitRate)));
        } else if (!clear) {
            mClearChecks = 0;
        } else if (mBitRate < mFullBitRate && ++mClearChecks >= RECOVER_CHECKS) {
            mClearChecks = 0;
            setBitRate(Math.min(mFullBitRate, raiseBitRate(mBitRate)));
        }
    }

    private void setBitRate(int bitRate) {
        if (bitRate != mBitRate) {
            mBitRate = bitRate;
            mStreamer.changeBitRate(bitRate);
        }
    }
}
