package com.synotor.qqm.managers

import android.app.Activity
import android.view.ViewGroup

import com.synotor.qqm.managers.db.models.Game

/**
 * The daily challenge's and the gold rain's buttons: while one is closed, the timer in its container counts
 * down to when it opens again, each second while the screen is in front.
 */
class DailyVisibilityManager {
    private val ticker = DailyBonusManager.Ticker()

    fun build(activity: Activity, challengeContainer: () -> ViewGroup?, goldRainContainer: () -> ViewGroup?) {
        refresh(challengeContainer, goldRainContainer)
    }

    fun onStart(activity: Activity, challengeContainer: () -> ViewGroup?, goldRainContainer: () -> ViewGroup?) {
        ticker.start { refresh(challengeContainer, goldRainContainer) }
    }

    fun onStop(challengeContainer: () -> ViewGroup?, goldRainContainer: () -> ViewGroup?) {
        ticker.stop()
    }

    private fun refresh(challengeContainer: () -> ViewGroup?, goldRainContainer: () -> ViewGroup?) {
        DailyBonusManager.showTimer(challengeContainer(), Game.nextDailyBonus())
        DailyBonusManager.showTimer(goldRainContainer(), DailyGoldRainManager.next() - System.currentTimeMillis())
    }
}
