package com.dorsara.ethere_broadcaster;

import com.dorsara.libstream.Streamer;

/**
 * Bandwidth and traffic of one connection, from the bytes the streamer has sent on it.
 */
public class ConnectionStatistics {
    private long mStartBytes;
    private long mPrevBytes;
    private long mPrevTime;
    private long mBandwidth;
    private long mTraffic;

    public void init(Streamer streamer, int connId) {
        mStartBytes = streamer.getBytesSent(connId);
        mPrevBytes = mStartBytes;
        mPrevTime = System.currentTimeMillis();
        mBandwidth = 0;
        mTraffic = 0;
    }

    public void update(Streamer streamer, int connId) {
        final long bytes = streamer.getBytesSent(connId);
        final long now = System.currentTimeMillis();
        final long elapsed = now - mPrevTime;
        if (elapsed > 0) {
            mBandwidth = (bytes - mPrevBytes) * 8 * 1000 / elapsed;
            mPrevBytes = bytes;
            mPrevTime = now;
        }
        mTraffic = bytes - mStartBytes;
    }

    /** Bits per second between the last two updates. */
    public long getBandwidth() {
        return mBandwidth;
    }

    /** Bytes sent since init. */
    public long getTraffic() {
        return mTraffic;
    }
}
