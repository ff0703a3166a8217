/*
 * Runs the parent's half-turn flip about the horizontal axis instead of the vertical one, and at
 * the edge-on midpoint hands the flipped view to its own delegate.
 */
package com.aldazo.quemquersermilionario.lib.views.animation;

import android.graphics.Camera;
import android.view.View;

/**
 * FlipAnimation about the horizontal axis. At the midpoint the delegate gets the flipped view.
 */
public class FlipVerticalAnimation extends FlipAnimation
{

    public interface FlipAnimationDelegate
    {
        void onHalfAnimationCompleted(View view);
    }

    private FlipAnimationDelegate _delegate;


    public FlipVerticalAnimation(final View view)
    {
        super(view);
    }


    public void setDelegate(final FlipAnimationDelegate delegate)
    {
        this._delegate = delegate;
    }


    @Override
    protected void rotate(final Camera camera, final float degrees)
    {
        camera.rotateX(degrees);
    }


    /**
     * Does not call super, so a delegate set through the parent's setter is never told; only the
     * one passed to this class's setDelegate is.
     */
    @Override
    protected void onHalfAnimationCompleted()
    {
        if (this._delegate != null) {
            this._delegate.onHalfAnimationCompleted(this.view);
        }
    }
}
