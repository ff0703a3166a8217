// Stand-in for the GameAnalytics SDK (com.gameanalytics.sdk): GameAnalytics and the enums the
// app's tracker passes. Each event is written with android.util.Log and the last 50 are kept in
// GameAnalytics.events (so a test can see an event reached the tracker) instead of being sent.
package com.gameanalytics.sdk

import android.app.Activity
import android.util.Log

enum class GAAdAction { Undefined, Show, Loaded, Clicked, FailedShow }

enum class GAAdError { NoFill, Unknown }

enum class GAAdType { RewardedVideo, Interstitial }

enum class GAErrorSeverity { Error }

enum class GAProgressionStatus { Start, Complete, Fail }

object GameAnalytics {
    /** The last events, oldest first. */
    @JvmField
    val events = ArrayList<String>()

    private var autoDetectAppVersion = false

    @JvmStatic
    fun configureAutoDetectAppVersion(flag: Boolean) {
        autoDetectAppVersion = flag
    }

    @JvmStatic
    fun initialize(activity: Activity, gameKey: String, secretKey: String) =
        log("initialize game=$gameKey autoDetectAppVersion=$autoDetectAppVersion")

    @JvmStatic
    fun addAdEvent(action: GAAdAction, type: GAAdType, sdkName: String, placement: String) =
        log("ad $action $type $sdkName $placement")

    @JvmStatic
    fun addAdEvent(action: GAAdAction, type: GAAdType, sdkName: String, placement: String, error: GAAdError) =
        log("ad $action $type $sdkName $placement $error")

    @JvmStatic
    fun addDesignEvent(eventId: String, value: Double) = log("design $eventId $value")

    @JvmStatic
    fun addProgressionEvent(status: GAProgressionStatus, progression01: String, progression02: String, fields: Map<String, Any>?) =
        log("progression $status $progression01 $progression02 ${fields ?: ""}")

    @JvmStatic
    fun addProgressionEvent(status: GAProgressionStatus, progression01: String, score: Int, fields: Map<String, Any>?) =
        log("progression $status $progression01 score=$score ${fields ?: ""}")

    @JvmStatic
    fun addBusinessEvent(currency: String, amount: Int, itemType: String, itemId: String, cartType: String, fields: Map<String, Any>?) =
        log("business $currency $amount $itemType $itemId $cartType ${fields ?: ""}")

    @JvmStatic
    fun addErrorEvent(severity: GAErrorSeverity, message: String) = log("error $severity $message")

    private fun log(event: String) {
        Log.i("GameAnalytics", event)
        synchronized(events) {
            events.add(event)
            if (events.size > 50) events.removeAt(0)
        }
    }
}
