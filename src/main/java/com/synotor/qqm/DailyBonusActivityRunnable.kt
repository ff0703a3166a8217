/*
 * Kind 0 reposts itself as kind 1 after 250 ms, and any other kind grants the daily bonus gold.
 */
package com.synotor.qqm

class DailyBonusActivityRunnable(val kind: Int, val activity: DailyBonusActivity) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.binding.run{
                watchVideoButton.postDelayed(DailyBonusActivityRunnable(1, activity), 250L)
            }
            else -> activity.run{
                // The button's tag must hold an Int, or the cast throws.
                giveDailyBonusGold(binding.watchVideoButton.tag as Int, true)
            }
        }
    }
}
