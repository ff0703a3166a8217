/*
 * Forwards app analytics calls to the GameAnalytics SDK through the WMSuperTracker contract. The
 * companion init configures and initializes the SDK on its first call and then returns one shared
 * tracker. sendEvent joins category, action and label with colons into a design event. Categories
 * starting with "ads" are also parsed by logAdEvent into a GameAnalytics ad event. Login, logout,
 * sign-up, invite, share and custom events funnel into sendEvent, while levels, purchases and
 * errors call their matching SDK methods directly.
 */
package com.synotor.wmanalytics.trackers

import android.annotation.SuppressLint
import android.app.Activity

import com.gameanalytics.sdk.GAAdAction
import com.gameanalytics.sdk.GAAdError
import com.gameanalytics.sdk.GAAdType
import com.gameanalytics.sdk.GAErrorSeverity
import com.gameanalytics.sdk.GAProgressionStatus
import com.gameanalytics.sdk.GameAnalytics

import java.util.Locale

/**
 * GameAnalytics implementation of [WMSuperTracker].
 *
 * This class is a wrapper for GameAnalytics to log analytics
 * events to their servers.
 *
 */
class WMGameAnalyticsTracker : WMSuperTracker() {

    // region Ad events
    fun logAdEvent(action: String?, noFill: String?, message: String?) {
        // All three strings must be non-empty; otherwise nothing is sent.
        if (action.isNullOrEmpty() || noFill.isNullOrEmpty() || message.isNullOrEmpty()) {
            // invalid params
            return
        }

        // The network is the text before the first " - ", so "AdMob - timeout" gives "AdMob"; with
        // no separator it is the whole string.
        val adNetwork = noFill.split(" - ").first()
        // The placement is the last "_"-separated piece, so an action of "ads_rewarded" gives
        // "rewarded", which the check below maps to RewardedVideo.
        val adPlacement = action.split("_").last()

        // Locale.US keeps lowercasing independent of the device locale.
        val networkLower = adNetwork.lowercase(Locale.US)
        val placementLower = adPlacement.lowercase(Locale.US)

        val type =
            if (placementLower.startsWith("reward")) GAAdType.RewardedVideo else
                GAAdType.Interstitial

        // The event name is the text of message before its first " - ", so "Show - banner" yields
        // "show".
        val adEvent = message.split(" - ").first()

        val adEventLower = adEvent.lowercase(Locale.US)
        val messageSuffix = message.split(" - ").last().lowercase(Locale.US)
        // Without " - " in noFill, the call is reported as a no-fill for network "all", and the
        // message is never examined.
        if (!noFill.contains(" - ")) {
            GameAnalytics.addAdEvent(
                GAAdAction.Undefined,
                type,
                "all",
                placementLower,
                GAAdError.NoFill
            )
            return
        }
        // Matching is on the lowercased name, so "Show" and "SHOW" both count as a show.
        when (adEventLower) {
            "show" ->
                GameAnalytics.addAdEvent(
                    GAAdAction.Show,
                    type,
                    networkLower,
                    placementLower
                )
            "load" ->
                GameAnalytics.addAdEvent(
                    GAAdAction.Loaded,
                    type,
                    networkLower,
                    placementLower
                )
            "click" ->
                GameAnalytics.addAdEvent(
                    GAAdAction.Clicked,
                    type,
                    networkLower,
                    placementLower
                )
            // any other value is reported as a failed show
            else ->
                GameAnalytics.addAdEvent(
                    GAAdAction.FailedShow,
                    type,
                    networkLower,
                    placementLower,
                    GAAdError.Unknown
                )
        }
    }
    // endregion

    // region Override methods
    @SuppressLint("MissingPermission")
    override fun onStart(activity: Activity) {

    }

    override fun onStop(activity: Activity) {

    }

    /**
     * Consent, screen name and page view calls have empty bodies and send nothing.
     */
    override fun updateUserConsent(analyticsConsent: Boolean, marketingConsent: Boolean) {

    }

    override fun setScreenName(screenName: String) {

    }

    override fun sendPageView(screenName: String) {

    }

    override fun sendEvent(category: String?, action: String?, label: String?) {
        // A null category drops the call.
        category ?: return

        // if ads event, call to adEvent
        if (category.startsWith("ads", true)) {
            logAdEvent(category, action, label)
        }


        // Empty or null parts are left out, so ("login", "google", "Success") gives
        // "login:google:Success" and ("level", "", "x") gives "level:x".
        val mainKey = if (action.isNullOrEmpty()) category else
            "$category:$action"

        val event =
            if (label.isNullOrEmpty()) mainKey else
                "$mainKey:$label"

        // Each design event carries the value 1.0.
        GameAnalytics.addDesignEvent(
            event,
            1.0
        )

    }

    override fun logLevelStart(level: String, screen: String, params: Map<String, String>?) {
        GameAnalytics.addProgressionEvent(
            GAProgressionStatus.Start, level, screen, params
        )
    }

    override fun logLevelEnd(
        level: String,
        score: Int,
        success: Boolean,
        userCanceled: Boolean,
        params: Map<String, String>?
    ) {
        // Only a success that was not canceled counts as Complete; a canceled success is reported
        // as Fail.
        val progressionStatus = if (success && !userCanceled)
            GAProgressionStatus.Complete else GAProgressionStatus.Fail
        GameAnalytics.addProgressionEvent(
            progressionStatus, level, score, params
        )
    }

    override fun logCustomEventWithName(name: String, params: Map<String, String>?) {
        // Params are not forwarded. The empty action and label make the event id just the name. A
        // name starting with "ads" reaches logAdEvent, which returns early on the empty strings.
        sendEvent(
            name, "", ""
        )
    }

    override fun logPurchaseWithPrice(
        price: Float,
        currency: String,
        sandbox: Boolean,
        itemName: String,
        type: String,
        itemID: String,
        params : Map<String, String>?
    ) {
        GameAnalytics.addBusinessEvent(
            currency, 1, type, itemID, itemName, params
        )
    }

    override fun logLogOutWithMethod(method: String, success: Boolean, params: Map<String, String>?) {
        // Produces design events such as "logout:email:Fail"; login and sign-up below follow the
        // same pattern.
        sendEvent("logout", method, if (success) "Success" else "Fail")
    }

    override fun logLogInWithMethod(method: String, success: Boolean, params: Map<String, String>?) {
        sendEvent("login", method, if (success) "Success" else "Fail")
    }

    override fun logSignUpWithMethod(method: String, success: Boolean, params: Map<String, String>?) {
        sendEvent("sign_up", method, if (success) "Success" else "Fail")
    }

    override fun logInviteWithMethod(method: String, params: Map<String, String>?) {
        // The label "-" yields ids like "invite:sms:-".
        sendEvent("invite", method, "-")
    }

    override fun logShareWithMethod(
        method: String,
        name: String,
        type: String,
        ID: String,
        params: Map<String, String>?
    ) {
        sendEvent("share", method, name)
    }

    override fun logError(error: String, details: Any?) {
        // The simple class name of details becomes a prefix, so an IOException with "disk full"
        // gives "IOException: disk full"; null details leave just the error text.
        val category = details?.javaClass?.simpleName?.plus(": ") ?: ""
        GameAnalytics.addErrorEvent(
            GAErrorSeverity.Error,
            "$category$error"
        )
    }
    // endregion

    companion object {

        /**
         * Holds the tracker that every init call returns once the first call has completed.
         */
        private var instance : WMGameAnalyticsTracker? = null
        /**
         * Initializes GameAnalytics once and returns the shared tracker.
         *
         * @param context Activity used to initialize GameAnalytics
         * @param gameKey GameAnalytics game key
         * @param gameSecret GameAnalytics game secret
         * @param isDebug Debug flag (unused)
         * @param isEnabled Init flag (unused)
         */
        @SuppressLint("MissingPermission")
        fun init(
            context : Activity,
            gameKey : String,
            gameSecret : String,
            isDebug : Boolean = false,
            isEnabled : Boolean = true,
        ) : WMGameAnalyticsTracker {
            // Only the first call configures the SDK; later keys and secrets are ignored and the
            // same tracker is returned.
            if (instance == null) {
                // Automatic app version detection is switched on before initialize runs.
                GameAnalytics.configureAutoDetectAppVersion(true)
                GameAnalytics.initialize(context, gameKey, gameSecret)
                instance = WMGameAnalyticsTracker()
            }
            return instance!!
        }
    }
}
