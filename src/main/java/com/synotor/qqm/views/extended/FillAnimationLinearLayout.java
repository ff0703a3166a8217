package com.synotor.qqm.views.extended;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.aldazo.quemquersermilionario.millonario.lite.R;

/**
 * An answer's box that fills from the left like a bar over its background (the audience's votes):
 * progress is the part filled, 0 to 100.
 */
public class FillAnimationLinearLayout extends LinearLayout {
    private final Paint paint = new Paint();
    private float progress = 0f;
    private ValueAnimator animator;

    public FillAnimationLinearLayout(Context context) {
        this(context, null);
    }

    public FillAnimationLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.answerFillColor));
        setWillNotDraw(false);
    }

    public float getProgress() {
        return progress;
    }

    /** Fills at once (0 empties the box and stops a fill under way). */
    public void setProgress(float progress) {
        if (animator != null && progress == 0f) animator.cancel();
        this.progress = progress;
        invalidate();
    }

    /** Fills up to the percentage over this many milliseconds. */
    public void animateTo(float percentage, long duration) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(progress, percentage);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress > 0f) canvas.drawRect(0f, 0f, getWidth() * progress / 100f, getHeight(), paint);
    }
}
