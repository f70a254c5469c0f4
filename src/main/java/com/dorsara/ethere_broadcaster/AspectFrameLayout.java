/*
 * Shrinks one side of the measure bounds so the frame keeps a set width-to-height ratio before
 * FrameLayout measures its children.
 */
package com.dorsara.ethere_broadcaster;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a given width/height ratio, as large as fits in its bounds.
 */
public class AspectFrameLayout extends FrameLayout {

    /**
     * Any value of zero or below leaves measuring to FrameLayout unchanged.
     */
    private double mTargetAspect = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param aspectRatio width divided by height
     */
    public void setAspectRatio(double aspectRatio) {
        // An equal ratio skips requestLayout, so repeated calls cost no relayout.
        if (aspectRatio != mTargetAspect) {
            mTargetAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // With bounds 1080x1920 and ratio 1.778, 1080 is not above 3413, so height becomes
            // 1080 / 1.778 = 607 and the frame is 1080x607.
            if (width > height * mTargetAspect) {
                width = (int) (height * mTargetAspect);
            } else {
                height = (int) (width / mTargetAspect);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
