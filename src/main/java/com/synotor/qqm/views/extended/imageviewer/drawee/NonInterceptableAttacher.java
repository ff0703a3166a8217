/*
 * Lets pinch zoom grow the drawee's matrix only below the maximum scale while always allowing zoom
 * out, then tells the registered scale listener, which must be an image view holder, whether the
 * image now sits above its base scale.
 */
package com.synotor.qqm.views.extended.imageviewer.drawee;

import com.facebook.drawee.view.DraweeView;
import com.synotor.qqm.views.extended.imageviewer.adapter.ImageViewerAdapter$ImageViewHolder;

import me.relex.photodraweeview.Attacher;
import me.relex.photodraweeview.OnScaleChangeListener;

import okio.Utf8;

public final class NonInterceptableAttacher extends Attacher {
  public OnScaleChangeListener scaleChangeListener;

  public NonInterceptableAttacher(DraweeView draweeView) {
    super(draweeView);
    Utf8.checkNotNullParameter(draweeView, "draweeView");
  }

  @Override
  public final void onScale(float scaleFactor, float focusX, float focusY) {
    // A factor above 1 at or past mMaxScale is dropped, so zoom-in stops there.
    if (getScale() < mMaxScale || scaleFactor < 1.0f) {
      this.mMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
      checkMatrixAndInvalidate();
    }
    OnScaleChangeListener onScaleChangeListener = scaleChangeListener;
    if (onScaleChangeListener != null) {
      ImageViewerAdapter$ImageViewHolder holder =
          (ImageViewerAdapter$ImageViewHolder) onScaleChangeListener;
      holder.isScaled = holder.drawee.getScale() > 1.0f;
    }
  }
}
