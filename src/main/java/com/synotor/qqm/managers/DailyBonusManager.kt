package com.synotor.qqm.managers

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.synotor.qqm.utils.getMidnight

import java.util.Calendar

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.formatTime

/**
 * The daily bonus wheel: it opens once a day, and again from the next midnight. While it is closed, the
 * timer in its button's container counts down, each second while the screen is in front.
 */
class DailyBonusManager {
    private val ticker = Ticker()

    fun build(activity: Activity, container: ViewGroup) {
        showTimer(container, next() - System.currentTimeMillis())
    }

    fun onStart(activity: Activity, container: ViewGroup) {
        ticker.start { showTimer(container, next() - System.currentTimeMillis()) }
    }

    fun onStop(container: ViewGroup) {
        ticker.stop()
    }

    companion object {
        private const val NEXT = "prefs_daily_bonus_next_open"

        private fun next() = PreferencesManager.getSavedValueLongNoEnc(0L, NEXT)

        fun canOpen(): Boolean = System.currentTimeMillis() >= next()

        /** The wheel is opened: closed until the next midnight. */
        fun dailyBonusOpen() {
            PreferencesManager.saveValueLongNoEnc(nextMidnight(), NEXT)
        }

        /** The start of tomorrow, in this device's time zone. */
        internal fun nextMidnight(): Long = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.getMidnight()

        /** The container's timer (its first text that is no button) shows the time left, and hides once none is left. */
        internal fun showTimer(container: ViewGroup?, left: Long) {
            val timer = container?.let { timerIn(it) } ?: return
            timer.visibility = if (left > 0) View.VISIBLE else View.INVISIBLE
            if (left > 0) timer.text = left.formatTime()
        }

        private fun timerIn(group: ViewGroup): TextView? {
            for (i in 0 until group.childCount) {
                val v = group.getChildAt(i)
                if (v is TextView && v !is Button) return v
                if (v is ViewGroup) timerIn(v)?.let { return it }
            }
            return null
        }
    }

    /** Runs a refresh now and then each second, until stopped. */
    internal class Ticker {
        private val handler = Handler(Looper.getMainLooper())
        private var tick: Runnable? = null

        fun start(refresh: () -> Unit) {
            stop()
            tick = object : Runnable {
                override fun run() {
                    refresh()
                    handler.postDelayed(this, 1000)
                }
            }.also { it.run() }
        }

        fun stop() {
            tick?.let { handler.removeCallbacks(it) }
            tick = null
        }
    }
}
