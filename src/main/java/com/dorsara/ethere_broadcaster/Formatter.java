package com.dorsara.ethere_broadcaster;

import android.content.Context;

import java.util.Locale;

/**
 * Texts for the numbers the broadcast screen and the notification show.
 */
public class Formatter {
    private final Context mContext;

    public Formatter(Context context) {
        mContext = context;
    }

    public String fpsToString(double fps) {
        return mContext.getString(R.string.format_fps, fps);
    }

    /** Seconds as HH:MM:SS. */
    public String timeToString(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Bits per second, in bps, Kbps or Mbps. */
    public String bandwidthToString(long bps) {
        if (bps < 1000) {
            return mContext.getString(R.string.format_bps, bps);
        } else if (bps < 1000000) {
            return mContext.getString(R.string.format_kbps, bps / 1000.0);
        }
        return mContext.getString(R.string.format_mbps, bps / 1000000.0);
    }

    /** Bytes, in B, KB, MB or GB (1024 based). */
    public String trafficToString(long bytes) {
        if (bytes < 1024) {
            return mContext.getString(R.string.format_bytes, bytes);
        } else if (bytes < 1024 * 1024) {
            return mContext.getString(R.string.format_kilobytes, bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return mContext.getString(R.string.format_megabytes, bytes / (1024.0 * 1024));
        }
        return mContext.getString(R.string.format_gigabytes, bytes / (1024.0 * 1024 * 1024));
    }

    /** Milliseconds left as MM:SS, rounded up to whole seconds. */
    public String countdownToString(long millis) {
        final long seconds = (millis + 999) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
