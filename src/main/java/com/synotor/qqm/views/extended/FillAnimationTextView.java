package com.synotor.qqm.views.extended;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.aldazo.quemquersermilionario.millonario.lite.R;

/**
 * An answer with a background of its own that fills from the left like a bar under its text:
 * progress is the part filled, 0 to 100.
 */
public class FillAnimationTextView extends AppCompatTextView {
    private final Paint paint = new Paint();
    private float progress = 0f;
    private ValueAnimator animator;

    public FillAnimationTextView(Context context) {
        this(context, null);
    }

    public FillAnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.answerFillColor));
    }

    public float getProgress() {
        return progress;
    }

    /** Fills at once (0 empties it and stops a fill under way). */
    public void setProgress(float progress) {
        if (animator != null && progress == 0f) animator.cancel();
        this.progress = progress;
        invalidate();
    }

    /** Fills up to the percentage over this many milliseconds, then runs onEnd. */
    public void animateTo(float percentage, long duration, Runnable onEnd) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(progress, percentage);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) onEnd.run();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress > 0f) canvas.drawRect(0f, 0f, getWidth() * progress / 100f, getHeight(), paint);
        super.onDraw(canvas);
    }
}
