package com.synotor.qqm.managers

import pt.synotor.walkmebase.managers.PreferencesManager

/** The daily gold rain: it opens once a day, and again from the next midnight. */
object DailyGoldRainManager {
    private const val NEXT = "prefs_daily_gold_rain_next_open"

    /** When it opens again (0: it can open now). */
    fun next(): Long = PreferencesManager.getSavedValueLongNoEnc(0L, NEXT)

    fun canOpen(): Boolean = System.currentTimeMillis() >= next()

    /** The gold rain is opened: closed until the next midnight. */
    fun dailyBonusOpen() {
        PreferencesManager.saveValueLongNoEnc(DailyBonusManager.nextMidnight(), NEXT)
    }
}
