package com.synotor.qqm

import android.graphics.PointF
import android.widget.ImageView

/**
 * The Runnable to reproduce the successful gold purchase animation.
 *
 * @property[activity] The activity for which the animation runs within.
 * @property[viewPosition] The position of the source view for the animation.
 * @property[view] The source view for the animation.
 * @property[duration] The duration long the animation will run.
 */
class GoldAnimationRunnable(private val activity: StoreActivity, private val viewPosition: PointF, private val view: ImageView, private val duration: Long) : Runnable {

    /**
     * Does the successful gold purchase animation.
     */
    override fun run() {
        // Reads the source view's width and height when the runnable runs, not when it is built,
        // so the view should be laid out by then. The empty lambda passes no extra action.
        activity.doGoldAnimation2(
                activity.window,
                activity.binding.userTotalGoldImageView,
                viewPosition.x,
                viewPosition.y,
                view.width.toFloat(),
                view.height.toFloat(),
                activity.binding.userTotalGoldTextView,
                duration,
                RewardedAdHideListener(activity),
                {},
                playSound = true,
                analyticsCategory = "STORE: FREE GOLD"
        )
    }
}
