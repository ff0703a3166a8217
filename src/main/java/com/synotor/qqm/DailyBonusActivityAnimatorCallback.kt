/*
 * Runs as a YoYo animator callback and chooses by kind what to change on DailyBonusActivity's
 * views and fields. Kinds 0 to 5 each make one chest's open image fully opaque and dim every other
 * chest, along with its Copy image, to 0.2 alpha. Kind 6, kind 7 and any other value set
 * userInteractionOn to true. They differ in whether watchVideoButton becomes clickable and starts
 * an endless pulse. The callback holds no state beyond kind and activity. It writes only into the
 * activity's binding views, userInteractionOn and pulseAnimation.
 */
package com.synotor.qqm

import android.animation.Animator
import com.daimajia.androidanimations.library.YoYo
import com.synotor.qqm.views.animation.PulseAnimation

/**
 * The kind value picks the branch in call. Values 0 to 7 each have their own branch, and any other
 * value behaves like 6. The activity's binding must be ready by the time the animation fires the
 * callback, since every branch reads it.
 */
class DailyBonusActivityAnimatorCallback(val kind: Int, val activity: DailyBonusActivity): YoYo.AnimatorCallback {
    override fun call(animator: Animator) {
        when (kind) {
            // Kind 0 reveals chest 1: its open image goes to alpha 1 and chests 2 to 6 are dimmed.
            // The closed chestImageView1 and its Copy are left untouched.
            0 -> activity.binding.run{
                chestOpenImageView1.alpha = 1F
                chestImageView2.alpha = 0.2F
                chestImageView2Copy.alpha = 0.2F
                chestImageView3.alpha = 0.2F
                chestImageView3Copy.alpha = 0.2F
                chestImageView4.alpha = 0.2F
                chestImageView4Copy.alpha = 0.2F
                chestImageView5.alpha = 0.2F
                chestImageView5Copy.alpha = 0.2F
                chestImageView6.alpha = 0.2F
                chestImageView6Copy.alpha = 0.2F
            }
            // Kind 1 reveals chest 6, not chest 1, and dims chests 1 to 5. Kinds 2 to 5 below each
            // reveal the chest with their own number.
            1 -> activity.binding.run{
                chestOpenImageView6.alpha = 1F
                chestImageView2.alpha = 0.2F
                chestImageView2Copy.alpha = 0.2F
                chestImageView3.alpha = 0.2F
                chestImageView3Copy.alpha = 0.2F
                chestImageView4.alpha = 0.2F
                chestImageView4Copy.alpha = 0.2F
                chestImageView5.alpha = 0.2F
                chestImageView5Copy.alpha = 0.2F
                chestImageView1.alpha = 0.2F
                chestImageView1Copy.alpha = 0.2F
            }
            2 -> activity.binding.run{
                chestOpenImageView2.alpha = 1F
                chestImageView1.alpha = 0.2F
                chestImageView1Copy.alpha = 0.2F
                chestImageView3.alpha = 0.2F
                chestImageView3Copy.alpha = 0.2F
                chestImageView4.alpha = 0.2F
                chestImageView4Copy.alpha = 0.2F
                chestImageView5.alpha = 0.2F
                chestImageView5Copy.alpha = 0.2F
                chestImageView6.alpha = 0.2F
                chestImageView6Copy.alpha = 0.2F
            }
            3 -> activity.binding.run{
                chestOpenImageView3.alpha = 1F
                chestImageView2.alpha = 0.2F
                chestImageView2Copy.alpha = 0.2F
                chestImageView1.alpha = 0.2F
                chestImageView1Copy.alpha = 0.2F
                chestImageView4.alpha = 0.2F
                chestImageView4Copy.alpha = 0.2F
                chestImageView5.alpha = 0.2F
                chestImageView5Copy.alpha = 0.2F
                chestImageView6.alpha = 0.2F
                chestImageView6Copy.alpha = 0.2F
            }
            4 -> activity.binding.run{
                chestOpenImageView4.alpha = 1F
                chestImageView2.alpha = 0.2F
                chestImageView2Copy.alpha = 0.2F
                chestImageView3.alpha = 0.2F
                chestImageView3Copy.alpha = 0.2F
                chestImageView1.alpha = 0.2F
                chestImageView1Copy.alpha = 0.2F
                chestImageView5.alpha = 0.2F
                chestImageView5Copy.alpha = 0.2F
                chestImageView6.alpha = 0.2F
                chestImageView6Copy.alpha = 0.2F
            }
            5 -> activity.binding.run{
                chestOpenImageView5.alpha = 1F
                chestImageView2.alpha = 0.2F
                chestImageView2Copy.alpha = 0.2F
                chestImageView3.alpha = 0.2F
                chestImageView3Copy.alpha = 0.2F
                chestImageView4.alpha = 0.2F
                chestImageView4Copy.alpha = 0.2F
                chestImageView1.alpha = 0.2F
                chestImageView1Copy.alpha = 0.2F
                chestImageView6.alpha = 0.2F
                chestImageView6Copy.alpha = 0.2F
            }
            6 -> activity.apply {
                // The button becomes clickable again and pulses without end
                // (YoYo.INFINITE). The new handle overwrites pulseAnimation.
                userInteractionOn = true
                binding.watchVideoButton.isClickable = true
                pulseAnimation = YoYo.with(PulseAnimation(2000F, 0)).duration(2000L).repeat(YoYo.INFINITE)
                    .playOn(binding.watchVideoButton)
            }
            // Kind 7 gives control back to the user but keeps watchVideoButton unclickable. It
            // starts no pulse, so pulseAnimation keeps whatever handle it already held.
            7 -> activity.apply {
                binding.watchVideoButton.isClickable = false
                userInteractionOn = true
            }
            else -> activity.apply {
                // Any kind outside 0 to 7 does the same work as kind 6, only setting the two
                // fields in the other order.
                userInteractionOn = true
                binding.watchVideoButton.isClickable = true
                pulseAnimation = YoYo.with(PulseAnimation(2000F, 0)).duration(2000L).repeat(YoYo.INFINITE)
                    .playOn(binding.watchVideoButton)
            }
        }
    }
}
