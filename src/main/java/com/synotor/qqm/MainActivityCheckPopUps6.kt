/*
 * Runs one of several no-argument actions on a MainActivity, chosen by classId. Ids 4 to 9 return
 * the parent ViewGroup of a timer text view. Every other id performs a side effect through
 * runAction and returns Unit.
 */
package com.synotor.qqm

import android.view.ViewGroup

import com.synotor.qqm.utils.LoadingIndicator

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

import pt.synotor.walkmebase.managers.AppReviewManager
import pt.synotor.walkmebase.utils.Utils

// Several lambdas share this class; classId selects which one runs.
class MainActivityCheckPopUps6(private val activity: MainActivity, private val classId: Int) : Lambda<Any?>(0), Function0<Any?> {
    /**
     * Ids 5, 6 and 8 use the bonus-challenge timer. All other ids, including those outside 4 to 9,
     * use the gold-rain timer. The cast fails if that parent is not a ViewGroup.
     */
    fun findParent(): ViewGroup {
        when (classId) {
            4 -> {return activity.binding.goldRainTimerTextView.parent as ViewGroup}
            5 -> {return activity.binding.bonusChallengeTimerTextView.parent as ViewGroup}
            6 -> {return activity.binding.bonusChallengeTimerTextView.parent as ViewGroup}
            7 -> {return activity.binding.goldRainTimerTextView.parent as ViewGroup}
            8 -> {return activity.binding.bonusChallengeTimerTextView.parent as ViewGroup}
            9 -> {return activity.binding.goldRainTimerTextView.parent as ViewGroup}
            else -> {return activity.binding.goldRainTimerTextView.parent as ViewGroup}
        };
    }
    override fun invoke(): Any {
        when (classId) {
            0 -> {runAction()
                return Unit}
            1 -> {runAction()
                return Unit}
            2 -> {runAction()
                return Unit}
            3 -> {runAction()
                return Unit}
            4 -> {return findParent()}
            5 -> {return findParent()}
            6 -> {return findParent()}
            7 -> {return findParent()}
            8 -> {return findParent()}
            9 -> {return findParent()}
            else -> {runAction()
                return Unit}
        };
    }
    fun runAction() {
        when (classId) {
            0 -> {AppReviewManager.launchReview(activity)}
            1 -> {activity.checkPopUps()}
            // Schedules a fresh instance with id 1, so checkPopUps runs about 100 ms later rather
            // than at once.
            2 -> {Utils.runAfterDelay(100L) { MainActivityCheckPopUps6(activity, 1).invoke() }}
            3 -> {
                try {
                    // Hiding the loading dialog is best effort: a failure is ignored so the
                    // GameActivity launch still happens.
                    LoadingIndicator.loadingDialog?.hide(false)
                } catch (e: Exception) {
                }
                Utils.startActivity(activity, GameActivity::class.java, null)
            }
            else -> {
                try {
                    LoadingIndicator.loadingDialog?.hide(false)
                } catch (e: Exception) {
                }
                // Ids outside 0 to 3 only dismiss the loading dialog and apply a fade-in and
                // fade-out transition.
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)}
        }

    }
}
