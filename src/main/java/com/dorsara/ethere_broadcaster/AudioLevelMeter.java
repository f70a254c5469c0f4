package com.dorsara.ethere_broadcaster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One peak level bar per audio channel, drawn on a dB scale. Buffers may arrive on the
 * engine's audio thread.
 */
public class AudioLevelMeter extends View {

    private static final float MIN_DB = -60.0f;
    // Bars above -3 dBFS are shown as near clipping.
    private static final float CLIP_DB = -3.0f;

    private final Paint mPaint = new Paint();
    private volatile float[] mLevels = new float[1];
    private volatile boolean mAnimating;

    public AudioLevelMeter(Context context) {
        super(context);
    }

    public AudioLevelMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChannels(int channels) {
        mLevels = new float[Math.max(channels, 1)];
        invalidate();
    }

    /**
     * @param buffer 16-bit little-endian PCM, interleaved by the channel count of setChannels
     */
    public void putBuffer(byte[] buffer, int arg2, int arg3) {
        final int channels = mLevels.length;
        final float[] levels = new float[channels];
        for (int i = 0; i + 1 < buffer.length; i += 2) {
            final int sample = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
            final int ch = (i / 2) % channels;
            levels[ch] = Math.max(levels[ch], Math.min(sample / 32767.0f, 1.0f));
        }
        mLevels = levels;
        if (mAnimating) {
            postInvalidateOnAnimation();
        }
    }

    public void startAnimating() {
        mAnimating = true;
        invalidate();
    }

    public void pauseAnimating() {
        mAnimating = false;
    }

    /** Peak of the last buffer, linear 0..1. */
    float getLevel(int channel) {
        return mLevels[channel];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float[] levels = mLevels;
        final int w = getWidth();
        final int h = getHeight();
        final boolean horizontal = w > h;
        final float band = (float) (horizontal ? h : w) / levels.length;
        for (int i = 0; i < levels.length; i++) {
            final float db = levels[i] > 0 ? (float) (20 * Math.log10(levels[i])) : MIN_DB;
            final float fraction = Math.max(0, 1 - db / MIN_DB);
            mPaint.setColor(db > CLIP_DB ? Color.RED : Color.GREEN);
            // A one pixel gap separates the channels.
            if (horizontal) {
                canvas.drawRect(0, i * band, w * fraction, (i + 1) * band - 1, mPaint);
            } else {
                canvas.drawRect(i * band, h * (1 - fraction), (i + 1) * band - 1, h, mPaint);
            }
        }
    }
}
