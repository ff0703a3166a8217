package com.aldazo.quemquersermilionario.lib.views.animation;

import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view half a turn about its vertical axis, in 3-D. At the edge-on midpoint the delegate is
 * told, so it can swap the view's content; the second half then shows that content unmirrored.
 */
public class FlipAnimation extends Animation
{

    public interface FlipAnimationDelegate
    {
        void onHalfAnimationCompleted();
    }

    public FlipAnimationDelegate Delegate;

    protected final View view;
    private final Camera _camera = new Camera();
    private float _centerX;
    private float _centerY;
    private boolean _halfCompleted;


    public FlipAnimation(final View view)
    {
        this.view = view;
    }


    public FlipAnimationDelegate getDelegate()
    {
        return this.Delegate;
    }


    public void setDelegate(final FlipAnimationDelegate delegate)
    {
        this.Delegate = delegate;
    }


    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        this._centerX = width / 2f;
        this._centerY = height / 2f;
        this._halfCompleted = false;
        // The camera stands farther back on dense screens, so the near edge does not grow past
        // the view while it turns.
        this._camera.setLocation(0, 0, -8 * Resources.getSystem().getDisplayMetrics().density);
    }


    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t)
    {
        float degrees = 180f * interpolatedTime;
        if (interpolatedTime >= 0.5f) {
            if (!this._halfCompleted) {
                this._halfCompleted = true;
                this.onHalfAnimationCompleted();
            }
            // From the midpoint on the view comes back from -90 to 0 degrees instead of going on
            // to 180, so its new face is not drawn mirrored.
            degrees -= 180f;
        }

        final Matrix matrix = t.getMatrix();
        this._camera.save();
        this.rotate(this._camera, degrees);
        this._camera.getMatrix(matrix);
        this._camera.restore();
        // Rotates about the view's centre rather than its top-left corner.
        matrix.preTranslate(-this._centerX, -this._centerY);
        matrix.postTranslate(this._centerX, this._centerY);
    }


    protected void rotate(final Camera camera, final float degrees)
    {
        camera.rotateY(degrees);
    }


    protected void onHalfAnimationCompleted()
    {
        if (this.Delegate != null) {
            this.Delegate.onHalfAnimationCompleted();
        }
    }
}
