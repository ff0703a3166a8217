/*
 * Declares the contract that every analytics tracker implements: activity lifecycle hooks,
 * consent, screen tracking, generic events, level progress, purchases, account and social actions,
 * and errors. Only the two-argument sendEvent has a body, and it forwards to the abstract
 * three-argument form.
 */
package com.synotor.wmanalytics.trackers

import android.app.Activity

abstract class WMSuperTracker {

    abstract fun onStart(activity: Activity)
    abstract fun onStop(activity: Activity)
    abstract fun updateUserConsent(analyticsConsent: Boolean, marketingConsent: Boolean)
    abstract fun setScreenName(screenName: String)
    /**
     * Category, action and label may each be null; implementations decide what to drop.
     */
    abstract fun sendEvent(category: String?, action: String?, label: String?)
    abstract fun sendPageView(screenName: String)
    abstract fun logLevelStart(level: String, screen: String, params: Map<String, String>?)
    abstract fun logLevelEnd(
        level: String,
        score: Int,
        success: Boolean,
        userCanceled: Boolean,
        params: Map<String, String>?
    )

    abstract fun logCustomEventWithName(name: String, params: Map<String, String>?)

    abstract fun logPurchaseWithPrice(
        price: Float,
        currency: String,
        sandbox: Boolean,
        itemName: String,
        type: String,
        itemID: String,
        params : Map<String, String>?
    )

    abstract fun logLogOutWithMethod(method: String, success: Boolean, params: Map<String, String>?)
    abstract fun logLogInWithMethod(method: String, success: Boolean, params: Map<String, String>?)
    abstract fun logSignUpWithMethod(method: String, success: Boolean, params: Map<String, String>?)

    abstract fun logInviteWithMethod(method: String, params: Map<String, String>?)

    abstract fun logShareWithMethod(method: String, name: String, type: String, ID: String, params: Map<String, String>?)

    abstract fun logError(error: String, details: Any?)

    @JvmOverloads
    fun sendEvent(category: String, action: String? = null) {
        sendEvent(category, action, null)
    }

}
