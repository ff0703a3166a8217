/*
 * Bundles deferred UI work from many screens and dialogs: resetting scroll, timer ticks, a
 * win/draw/defeat graph, dialog entrance animations, a gold transfer animation and closing
 * screens. Each branch casts target to the type it expects, so a classId paired with an object of
 * another type throws ClassCastException when run() is called. Any number without its own branch
 * ends up in the LoadingDialog branch.
 */
package com.synotor.qqm

import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.daimajia.androidanimations.library.YoYo
import com.daimajia.androidanimations.library.fading_entrances.FadeInAnimator
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.views.animation.FadeInUpWithDistanceAnimator
import com.synotor.qqm.views.animation.PopWithAlphaAnimator
import com.synotor.qqm.views.dialogs.AchievementDialog
import com.synotor.qqm.views.dialogs.AnnouncementDialog
import com.synotor.qqm.views.dialogs.DailySpecialDialog
import com.synotor.qqm.views.dialogs.EditProfileDialog
import com.synotor.qqm.views.fragments.StartGameFragment
import java.lang.ref.WeakReference
import com.aldazo.quemquersermilionario.lib.ProfileActivity
import com.aldazo.quemquersermilionario.lib.QuestionFactoryActivity
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import pt.synotor.walkmebase.supers.BaseSuperActivity

// Shared Runnable; classId selects which deferred action runs on target.
class ProfileActivityExternalSyntheticLambda0(val target: Any, val classId: Int) : Runnable {

    override fun run() {
        when (classId) {
            0 -> (target as ProfileActivity).findViewById<View>(R.id.profileListView).scrollTo(0, 0)
            1 -> (target as GoldDropActivity).updateGameTime()
            2 -> {
                val activity = target as HistoryActivity
                // The static history must already be set, because !! throws otherwise.
                val history = HistoryActivity.history!!
                // The total is a Float so the divisions below give fractions: 6 wins, 2 draws and
                // 2 defeats give 10, then 0.6, 0.2 and 0.2. With no games played, every ratio is
                // 0/0f, which is NaN.
                val total = (history.myWins + history.draws + history.opponentWins).toFloat()
                val winsRatio = history.myWins / total
                val defeatsRatio = history.opponentWins / total
                val drawsRatio = history.draws / total
                // The graph takes its ratios in the order wins, draws, defeats, which differs from
                // the order they are computed in.
                activity.binding.winsDefeatGraphics.animateProgressTo(winsRatio, drawsRatio, defeatsRatio)
            }
            3 -> {
                val activity = target as QuestionFactoryActivity
                // Turn off layout animations on the answers' container
                (activity.findViewById<View>(R.id.questionFactoryTipContainer)?.parent as? ViewGroup)?.layoutTransition = null
            }
            4 -> (target as RecoverPasswordActivity).finish()
            // The activity is held weakly, so if it has already been collected, get() returns null
            // and nothing happens.
            5 -> ((target as WeakReference<*>).get() as ChatActivity?)?.updateMessageList(null)
            6 -> (target as ChatActivity).updateMessageList(null)
            8 -> {
                val dialog = target as AchievementDialog
                // If the dialog has no root view, no entrance animation is played.
                if (dialog.rootView != null) {
                    try {
                        // One linear interpolator is shared by five 600 ms fades, and all of them
                        // start together.
                        val interpolator = LinearInterpolator()
                        YoYo.with(FadeInUpWithDistanceAnimator(1)).interpolate(interpolator).duration(600L)
                            .playOn(dialog.binding.popupTitleTextView)
                        YoYo.with(FadeInUpWithDistanceAnimator(0)).interpolate(interpolator).duration(600L)
                            .playOn(dialog.binding.pauseImageView)
                        YoYo.with(FadeInAnimator()).interpolate(interpolator).duration(600L)
                            .playOn(dialog.binding.musicButton)
                        YoYo.with(FadeInAnimator()).interpolate(interpolator).duration(600L)
                            .playOn(dialog.binding.leaveTheGameButton)
                        YoYo.with(FadeInAnimator()).interpolate(interpolator).duration(600L)
                            .playOn(dialog.binding.pointsTextView)
                        // This 400 ms pop is the only animation that reports its end, calling
                        // onShowAnimationEnd. An exception thrown before this call means
                        // onShowAnimationEnd is never reached from here.
                        YoYo.with(PopWithAlphaAnimator()).duration(400L)
                            .onEnd { dialog.onShowAnimationEnd() }
                            .playOn(dialog.binding.vibrationButton)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            9 -> {
                val dialog = target as AnnouncementDialog
                // The flag is set before anything else, so the gold animation starts at most once
                // per dialog, even if this runs again.
                if (!dialog.didAnimation) {
                    dialog.didAnimation = true
                    // getLocationOnScreen fills this with the x and y, in screen pixels, of the
                    // won-gold icon. That point and the icon's size become the animation's
                    // starting rectangle.
                    val location = IntArray(2)
                    val goldWonImageView = dialog.binding.goldWonImageView
                    val userTotalGoldImageView = dialog.binding.userTotalGoldImageView
                    val userTotalGoldTextView = dialog.binding.userTotalGoldTextView
                    goldWonImageView.getLocationOnScreen(location)
                    val activity = dialog.activity
                    if (activity is SuperActivity) {
                        // The dialog is dismissed from the completion callback. addGoldToDB is
                        // passed as canSend, and its negation as isWinningJPPot.
                        activity.doGoldAnimation2(
                            dialog.window!!,
                            userTotalGoldImageView,
                            location[0].toFloat(),
                            location[1].toFloat(),
                            goldWonImageView.width.toFloat(),
                            goldWonImageView.height.toFloat(),
                            userTotalGoldTextView,
                            dialog.goldWon,
                            { dialog.dismiss() },
                            {},
                            null,
                            false,
                            0L,
                            canSend = dialog.addGoldToDB,
                            analyticsString = dialog.analyticsMessage,
                            isWinningJPPot = !dialog.addGoldToDB
                        )
                    } else if (activity is DebugActivity) {
                        // This is the same call for DebugActivity. Any other activity type gets no
                        // animation, even though didAnimation is already true.
                        activity.doGoldAnimation2(
                            dialog.window!!,
                            userTotalGoldImageView,
                            location[0].toFloat(),
                            location[1].toFloat(),
                            goldWonImageView.width.toFloat(),
                            goldWonImageView.height.toFloat(),
                            userTotalGoldTextView,
                            dialog.goldWon,
                            { dialog.dismiss() },
                            {},
                            null,
                            false,
                            0L,
                            canSend = dialog.addGoldToDB,
                            analyticsString = dialog.analyticsMessage,
                            isWinningJPPot = !dialog.addGoldToDB
                        )
                    }
                }
            }
            10 -> (target as DailySpecialDialog).updateTimer()
            11 -> (target as EditProfileDialog).cancel()
            12 -> {
                val fragment = target as StartGameFragment
                // A detached fragment gives a null activity and the step is skipped. An activity
                // of another type makes the cast throw.
                val activity = fragment.activity as GameActivity?
                if (activity != null) {
                    // The start flag is set before checkFragments(false) runs.
                    activity._hasAnimatedStart = true
                    activity.checkFragments(false)
                }
            }
            17 -> (target as BaseSuperActivity).onAccessibilityReady()
            else -> {
                // Any other classId is treated as a LoadingDialog (7 and 13 to 16 went with their absent
                // classes).
                val dialog = target as LoadingDialog
                // The delegate, if any, is told about the close before dismiss. Exceptions from
                // either call are printed and ignored.
                try {
                    dialog._delegate?.onLoadingClose()
                    dialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
