package com.synotor.qqm.managers

import com.synotor.wmanalytics.WMAnalyticsManager

/** v7's events go to the app's analytics trackers. */
object AnalyticsWrapper {
    fun sendEvent(category: String, action: String) {
        WMAnalyticsManager.sendEvent(category, action)
    }
}
