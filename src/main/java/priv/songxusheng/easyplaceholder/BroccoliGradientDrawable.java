/*
 * Paints a rounded placeholder shape in one colour, with a highlight band that a forever-repeating
 * animator moves across it. Each animation frame invalidates the drawable, so draw runs again and
 * rebuilds the gradient around the band's new centre. The first draw with non-empty bounds starts
 * the animator, and the view-bound constructor cancels it when that view is detached.
 */
package priv.songxusheng.easyplaceholder;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A fill of one colour, with a highlight band sweeping across it from left to right.
 */
public class BroccoliGradientDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mColor;
    private final int mHighlightColor;
    private final float mRadius;
    /**
     * Runs from 0 to 1 once per sweep; it is package-visible so tests can check whether it is
     * running.
     */
    final ValueAnimator mAnimator = ValueAnimator.ofFloat(0, 1);

    public BroccoliGradientDrawable(int color, int highlightColor, float radius, int duration, TimeInterpolator interpolator) {
        mColor = color;
        mHighlightColor = highlightColor;
        mRadius = radius;
        mAnimator.setDuration(duration);
        mAnimator.setInterpolator(interpolator);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(animation -> invalidateSelf());
    }

    public BroccoliGradientDrawable(View view, int color, int highlightColor, float radius, int duration, TimeInterpolator interpolator) {
        this(color, highlightColor, radius, duration, interpolator);
        // Bound to the view: the sweep stops when the view leaves its window.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // This only cancels: a later draw would find the animator not started and start it
                // again.
                mAnimator.cancel();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }
        // The band's centre crosses from the left edge to the right edge once a sweep.
        float x = bounds.left + bounds.width() * mAnimator.getAnimatedFraction();
        // With a band half the width, bounds from 0 that are 40 wide, and a fraction of 0.5, the
        // gradient spans 0 to 40 with the highlight at 20; at a fraction of 0 it spans -20 to 20,
        // so only the fading right half of the band shows.
        float band = bounds.width() / 2f;
        // CLAMP keeps the plain colour beyond both ends of the band.
        mPaint.setShader(new LinearGradient(x - band, 0, x + band, 0,
                new int[]{mColor, mHighlightColor, mColor}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(bounds), mRadius, mRadius, mPaint);
        // Starting lazily means the sweep begins only once the drawable is actually drawn.
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
