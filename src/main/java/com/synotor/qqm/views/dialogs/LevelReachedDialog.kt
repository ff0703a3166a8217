/*
 * Shows a dialog for reaching a milestone level, with a gold reward that flies from the reward row
 * to the user's total. onBuildLayout fills in the texts and keeps the continue button hidden and
 * without a listener. When the in animation ends, doGoldAnimation finds the gold image's window
 * position and hands it to the activity's doGoldAnimation2. Its finish callback runs goldCallback,
 * fades out the reward row, then shows and enables the button. One click runs callback and cancels
 * the dialog.
 */
package com.synotor.qqm.views.dialogs

import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.synotor.qqm.LevelsActivity
import com.synotor.qqm.databinding.QqmPopupMilestoneReachedBinding
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog

class LevelReachedDialog(activity: LevelsActivity, private val level: Int, private val goldCallback: () -> Unit, private val callback: (() -> Unit)?): BaseDialog(activity, R.style.modalDialogStyleMatchParentNoDim) {

    private val activity: SuperActivity = activity

    // Declare binding for inflating
    private lateinit var binding: QqmPopupMilestoneReachedBinding

    /**
     * Set on the first handled click so callback runs at most once, even if clicks repeat before
     * the dialog closes.
     */
    private var didClick = false

    override val layoutId: Int
        get() = R.layout.qqm_popup_milestone_reached

    override fun layout(): View {
        val converted = layoutInflater.inflate(R.layout.qqm_popup_milestone_reached, null, false)
        binding = QqmPopupMilestoneReachedBinding.bind(converted)
        return converted
    }

    override fun onIsOpen() {}

    override fun onBuildLayout() {
        binding.milestoneReachedTextView.text = localize(R.string.wellDone)

        // Level 5 gets the first-milestone text; any other level gets the second-milestone text.
        binding.unlockedLabelTextView.text = localize(
            if (level == 5) R.string.youJustReachedFirstMilestone else R.string.youJustReachedSecondMilestone
        )

        binding.level5SafeGoldValueTextView.text = formatNumber(GameManager.goldForIndex(level))
        binding.level5TextView.text = formatNumber(GameManager.scoreForIndex(level).toLong())
        binding.level5TextView.setProgress(0f)

        // The button stays invisible and takes no clicks until the gold animation's finish chain
        // shows it and sets its listener.
        binding.continueButton.alpha = 0f
        binding.continueButton.text = localize(R.string.great)
        binding.continueButton.setOnClickListener(null)

        // Shows the balance before this level's reward; with 500 bars and a reward of 100 it reads
        // 400.
        binding.userTotalGoldTextView.text = formatNumber(App.user.goldBars - GameManager.goldForIndex(level))
    }

    /**
     * The base handling still runs on repeated clicks; only the callback and cancel are guarded.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        if (didClick) {
            return
        }

        callback?.invoke()

        didClick = true

        cancel()
    }

    override fun onDialogInAnimationFinished() {
        // Exceptions from the animation are printed and not rethrown, so the button is then never
        // shown.
        try {
            doGoldAnimation()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDialogOutAnimationFinished() {
        try {
            realCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun doGoldAnimation() {
        val level5SafeValueContainer = binding.level5SafeValueContainer
        val level5SafeContainer = binding.level5SafeContainer

        // Get the gold image's x,y relative to the window's decor view.
        val imageView = level5SafeValueContainer.getChildAt(0) as ImageView
        // Starts from the image's position in its parent and adds each ancestor's x and y; an
        // image at (10, 20) in a container at (30, 40) under the decor view ends at (40, 60).
        val avatarAbsPos = PointF(imageView.x, imageView.y)
        val rootView = window!!.decorView as ViewGroup
        var tmpView = imageView.parent as ViewGroup
        // Expects the decor view to be one of the image's ancestors.
        while (tmpView != rootView) {
            avatarAbsPos.x += tmpView.x
            avatarAbsPos.y += tmpView.y
            tmpView = tmpView.parent as ViewGroup
        }

        activity.doGoldAnimation2(
            window = window!!,
            targetImageView = binding.userTotalGoldImageView,
            startX = avatarAbsPos.x,
            startY = avatarAbsPos.y,
            sourceWidth = imageView.width.toFloat(),
            sourceHeight = imageView.height.toFloat(),
            targetTextView = binding.userTotalGoldTextView,
            amount = GameManager.goldForIndex(level),
            onFinish = {
                goldCallback()
                YoYo.with(Techniques.FadeOutRight)
                    .duration(200)
                    .delay(1200)
                    .onEnd {
                        binding.continueButton.animate().alpha(1f).start()
                        // Set only here, after the fade-out, so the dialog can't be dismissed
                        // before the reward is shown.
                        binding.continueButton.setOnClickListener { onClick(it) }
                    }
                    .playOn(level5SafeContainer)
            },
            waitForAnimation3 = { level5SafeValueContainer.visibility = View.INVISIBLE },
            fromGameOver = true,
            gemAmount = GameManager.goldForIndex(GameManager.currentQuestionIndex),
            canSend = false,
            isWinningJPPot = true
        )
    }

    override fun onStart() {
        super.onStart()

        // Plays the unlock sound each time the dialog starts.
        MediaUtils.play(1, "unlockItem", false)
    }
}
