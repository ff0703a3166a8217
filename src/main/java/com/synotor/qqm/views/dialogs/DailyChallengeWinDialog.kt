/*
 * Shows a daily-challenge win popup that plays part of a Lottie animation and then flies the won
 * gold from that animation's spot on screen to the user's gold counter. onBuildLayout starts the
 * animation with this dialog as its listener, and the end or cancel event starts the gold flight
 * once. A lambda that calls cancel() is handed to doGoldAnimation2. When the dialog's out
 * animation finishes, the caller's callback runs before realCancel.
 */
package com.synotor.qqm.views.dialogs

import android.animation.Animator
import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.millonario.lite.databinding.PopupDailyChallengeWinBinding
import com.synotor.qqm.DebugActivity
import com.synotor.qqm.supers.SuperActivity
import pt.synotor.walkmebase.views.dialogs.BaseDialog

class DailyChallengeWinDialog(activity: Activity,
                              userTotalGoldTextView: AppCompatTextView,
                              callback: () -> Unit)
    : BaseDialog(activity, R.style.modalDialogStyleMatchParentHalfDim), Animator.AnimatorListener {

    /**
     * Set in layout() and read by onBuildLayout and onAnimationEnd, so layout() must run before
     * either.
     */
    lateinit var binding: PopupDailyChallengeWinBinding
    val activity = activity
    val userTotalGoldTextView: TextView = userTotalGoldTextView
    /**
     * The fixed amount passed to doGoldAnimation2 as the gold won.
     */
    public val goldWon = 100L
    val callback: () -> Unit = callback
    var didAnimation = false
    var finishedAnimation = false

    override fun onIsOpen() { }

    override fun layout(): View {
        binding = PopupDailyChallengeWinBinding.inflate(layoutInflater)
        return binding.root
    }

    override val layoutId: Int
        get() = R.layout.popup_daily_challenge_win

    override fun onAnimationRepeat(animation: Animator) { }

    override fun onAnimationEnd(animation: Animator) {
        // onAnimationCancel forwards here, so a cancel followed by an end would otherwise start
        // two gold flights; this flag lets the body run once per dialog.
        if (finishedAnimation) { return }
        finishedAnimation = true

        if (!didAnimation) {

            didAnimation = true

            val isSuperActivity = activity is SuperActivity
            val isDebugActivity = activity is DebugActivity

            val loc = IntArray(2)
            val lottieAnimationView = binding.lottieAnimationView
            val userTotalGoldImageView = binding.userTotalGoldImageView
            // loc receives the view's top-left screen x and y, which with its width and height
            // give the rectangle the gold flies from.
            lottieAnimationView.getLocationOnScreen(loc)

            // Fly the won gold from the animation towards the user's gold counter
            when {
                // If activity matches neither branch, no gold flight starts and the cancel lambda
                // is never handed on.
                isSuperActivity -> {
                    (activity as SuperActivity).doGoldAnimation2(
                        window!!, userTotalGoldImageView, loc[0].toFloat(), loc[1].toFloat(),
                        lottieAnimationView.width.toFloat(), lottieAnimationView.height.toFloat(), userTotalGoldTextView,
                        (goldWon), { -> cancel() },
                        { }, null, false, 0, true,
                        analyticsString = "DAILY CHALLENGE", isWinningJPPot = false
                    )
                }
                isDebugActivity -> {
                    (activity as SuperActivity).doGoldAnimation2(
                        window!!, userTotalGoldImageView, loc[0].toFloat(), loc[1].toFloat(),
                        lottieAnimationView.width.toFloat(), lottieAnimationView.height.toFloat(), userTotalGoldTextView,
                        (goldWon), { -> cancel() },
                        { }, null, false, 0, true,
                        analyticsString = "DAILY CHALLENGE", isWinningJPPot = false
                    )
                }
            }

        }

    }

    /**
     * A cancelled animation still triggers the gold flight.
     */
    override fun onAnimationCancel(animation: Animator) { onAnimationEnd(animation) }

    override fun onDialogOutAnimationFinished() {
        try {
            // If callback throws, the exception is printed and realCancel is skipped.
            callback.invoke()
            realCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBuildLayout() {
        val lottieAnimationView =   binding.lottieAnimationView

        lottieAnimationView.addAnimatorListener(this)
        // Only progress 0 to 0.6 plays, so the end event fires at 60% of the animation.
        lottieAnimationView.setMinAndMaxProgress(0f, 0.6f)
        lottieAnimationView.playAnimation()
    }

    override fun onAnimationStart(animation: Animator) { }

}
