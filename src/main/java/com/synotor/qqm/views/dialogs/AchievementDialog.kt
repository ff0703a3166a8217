/*
 * Shows one achievement's image, description and status title in a modal, and dims the image while
 * the achievement is locked. When willAnimate is set, onBuildLayout hides the image, title,
 * pauseImageView text and button. After the in-animation's duration, onStart plays a sound, clears
 * isLocked and fades them back in. isLocked is read by layout and by click handling, and it is
 * changed by the reveal: while it and willAnimate are both true, taps are ignored.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.airbnb.lottie.LottieAnimationView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopupItemUnlockedBinding
import com.synotor.qqm.managers.db.models.Achievement

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.drawableId
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog

/**
 * Dialog that shows an achievement, locked or unlocked
 */

class AchievementDialog(
    activity: Activity,
    private val achievement: Achievement,
    private var isLocked: Boolean,
    private val willAnimate: Boolean
) : BaseDialog(activity, R.style.modalDialogStyleMatchParent) {

    //----------------------------------------------------------------------------------------------
    //----- Variables
    //----------------------------------------------------------------------------------------------
    var callback: Runnable? = null

    //----------------------------------------------------------------------------------------------
    //----- Binding class & views declarations
    //----------------------------------------------------------------------------------------------
    internal lateinit var binding: PopupItemUnlockedBinding

    //----------------------------------------------------------------------------------------------
    //----- Overrides
    //----------------------------------------------------------------------------------------------

    override fun layout(): View {
        // binding is assigned only here, so every member that reads it relies on layout() having
        // run first.
        binding = PopupItemUnlockedBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onBuildLayout() {
        rootView?.setOnClickListener(this)

        binding.leaveTheGameButton.setOnClickListener(this)

        // Title from the two flags: willAnimate and isLocked both true gives newAchievement,
        // isLocked alone gives achievementLocked, and anything else gives achievementUnlocked. The
        // same choice feeds the contentDescription below and is not redone when the reveal clears
        // isLocked.
        val popupTitleMessage = localize(
            if (willAnimate && isLocked)
                R.string.newAchievement else
                if (isLocked) R.string.achievementLocked else R.string.achievementUnlocked)
        binding.popupTitleTextView.text = popupTitleMessage

        val button6Message = localize(R.string.great)
        binding.leaveTheGameButton.text = button6Message

        (binding.pauseImageView as AppCompatTextView).text = ""

        val pointsMessage = achievement.description
        binding.pointsTextView.text = pointsMessage

        (binding.vibrationButton as LottieAnimationView).apply {
            // An imageId of 0 means not yet resolved, so the id is looked up from imageName and
            // written back onto the achievement, and later uses of the same object skip the
            // lookup.
            if (achievement.imageId == 0) {
                achievement.imageId = drawableId(achievement.imageName)
            }
            setImageResource(achievement.imageId)
        }

        (binding.vibrationButton as LottieAnimationView).contentDescription = localize(
            if (willAnimate && isLocked)
                R.string.newAchievement else
                    if (isLocked)
                        R.string.achievementLocked else
                            R.string.achievementUnlocked
        )

        (binding.musicButton as LottieAnimationView).alpha = 0f

        // Order matters: for a locked achievement that will animate, this 0.5 dim is overwritten
        // by 0 below and the reveal later fades it to 1, so the dim only stays when willAnimate is
        // false.
        if (isLocked) {
            (binding.vibrationButton as LottieAnimationView).alpha = 0.5f
        }

        if(willAnimate) {
            (binding.vibrationButton as LottieAnimationView).alpha = 0f
            binding.popupTitleTextView.alpha = 0f
            (binding.pauseImageView as AppCompatTextView).alpha = 0f
            binding.leaveTheGameButton.alpha = 0f
        }
    }

    override fun onIsOpen() {
    }

    /** The end of the reveal's last pop: from then on a tap closes the dialog. */
    internal fun onShowAnimationEnd() {
        isLocked = false
    }

    override val layoutId: Int
        get() = R.layout.popup_item_unlocked

    /**
     * Any click is dropped while the reveal is pending; once onStart's delayed block or
     * onShowAnimationEnd clears isLocked, clicks go to BaseDialog and then cancel().
     */
    override fun onClick(view: android.view.View) {
        if (isLocked && willAnimate) {
            return
        }

        super.onClick(view)
        cancel()
    }

    override fun onDialogOutAnimationFinished() {
        // callback runs before realCancel; if it throws, the exception is only printed and
        // realCancel is not reached.
        try {
            callback?.run()
            realCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        // The delay is the in-animation's duration, or 10 ms when mModalInAnim is null, so the
        // fade-in starts after the dialog has arrived; nothing is scheduled without a rootView.
        if(rootView != null && willAnimate) {
            // Play sound
            MediaUtils.play(1, "achievementWon", false)
            rootView?.postDelayed({
                // Reveal the achievement once the dialog has come in
                isLocked = false
                (binding.vibrationButton as LottieAnimationView).animate().alpha(1f)
                binding.popupTitleTextView.animate().alpha(1f)
                (binding.pauseImageView as AppCompatTextView).animate().alpha(1f)
                binding.leaveTheGameButton.animate().alpha(1f)
            }, mModalInAnim?.duration ?: 10L)
        }
    }
}
