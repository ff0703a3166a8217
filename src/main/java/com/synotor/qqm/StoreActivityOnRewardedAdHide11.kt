/*
 * Runs a no-argument StoreActivity callback: invoke hands off to perform, which always refreshes
 * the view and re-enables user interaction, and for any classId other than 0 also runs the premium
 * achievement check.
 */
package com.synotor.qqm

import com.synotor.qqm.managers.AchievementManager
import kotlin.jvm.internal.Lambda

// Several callbacks share this class; classId picks the body that runs.
class StoreActivityOnRewardedAdHide11(
    @JvmField val activity: StoreActivity,
    @JvmField val classId: Int
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        perform()
    }

    fun perform() {
        when (classId) {
            0 -> {
                activity.refreshView()
                activity.userInteractionOn = true
            }
            else -> {
                activity.refreshView()
                activity.userInteractionOn = true
                // The delegate is set before the check, and the check's completion callback
                // repeats the refresh and re-enable.
                AchievementManager.delegate = activity
                AchievementManager.checkPremiumAchievement(activity, true) {
                    activity.refreshView()
                    activity.userInteractionOn = true
                }
            }
        }
    }
}
