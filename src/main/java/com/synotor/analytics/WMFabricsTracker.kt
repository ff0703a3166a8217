/*
 * Sends the analytics calls of the WMSuperTracker contract to Crashlytics and Answers, turning
 * each call into the matching Answers event type and copying any customParams onto it as custom
 * attributes. The two flags needPermission and userGaveConsent act as a gate: every logging method
 * returns without sending when permission is required but was not given. The shared instance comes
 * from init, which sets the flags only when it first creates the tracker. Later consent changes
 * must therefore go through updateUserConsent. The activity lifecycle hooks do nothing here.
 */
package com.synotor.analytics

import android.app.Activity
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.InviteEvent
import com.crashlytics.android.answers.LevelEndEvent
import com.crashlytics.android.answers.LevelStartEvent
import com.crashlytics.android.answers.LoginEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.ShareEvent
import com.crashlytics.android.answers.SignUpEvent
import com.synotor.wmanalytics.trackers.WMSuperTracker
import java.math.BigDecimal
import java.util.Currency
import java.util.HashMap

/**
 * Analytics tracking class to collect and manage all data collection
 */
class WMFabricsTracker : WMSuperTracker() {

    /**
     * Together with needPermission this decides whether anything is sent. With needPermission
     * false, events go out whatever this is. With true/false they are dropped, and with true/true
     * they are sent.
     */
    private var userGaveConsent: Boolean = false
    private var needPermission: Boolean = false

    /**
     * Both flags are replaced at once and apply from the next logging call on. Events that were
     * already sent or dropped are not affected.
     */
    override fun updateUserConsent(userNeedToAllowTracking: Boolean, userAllowedTracking: Boolean) {
        needPermission = userNeedToAllowTracking
        userGaveConsent = userAllowedTracking
    }

    override fun sendEvent(category: String?, action: String?, label: String?) {
        // This gate is repeated at the top of each logging method, so all of them apply the same
        // consent rule.
        if (needPermission && !userGaveConsent) {
            return
        }

        // A null category drops the event entirely, because the category becomes the CustomEvent's
        // name. Action and label become the "Action" and "Label" attributes only when they are
        // non-null.
        if (category == null) return

        val event = CustomEvent(category)
        if (action != null) {
            event.putCustomAttribute("Action", action)
        }
        if (label != null) {
            event.putCustomAttribute("Label", label)
        }

        Answers.getInstance().logCustom(event)

    }

    override fun setScreenName(screenName: String) {
        if (needPermission && !userGaveConsent) {
            return
        }
    }

    /**
     * Interface to obligate broadcasting a new screen visit
     *
     * @param screenName name of the screen that was visited
     */
    override fun sendPageView(screenName: String) {
        if (needPermission && !userGaveConsent) {
            return
        }

        // The Crashlytics breadcrumb is guarded so that an exception from it cannot stop the
        // Answers content-view event below from being logged.
        try {
            Crashlytics.log(screenName)
        } catch (ignore: Exception) {

        }

        // The content type is always "Activity", whatever kind of screen the name refers to.
        Answers.getInstance().logContentView(ContentViewEvent().putContentName(screenName).putContentType("Activity"))
    }

    override fun logLogInWithMethod(method: String, success: Boolean, customParams: Map<String, String>?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        val loginEvent = LoginEvent()
                .putMethod(method)
                .putSuccess(success)

        // A null map adds no attributes. Otherwise each entry is added after the method and
        // success fields are set.
        if (customParams != null) {
            for (entry in customParams.entries) {
                loginEvent.putCustomAttribute(entry.key, entry.value)
            }
        }

        Answers.getInstance().logLogin(loginEvent)
    }

    override fun logSignUpWithMethod(method: String, success: Boolean, customParams: Map<String, String>?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        val signUpEvent = SignUpEvent()
                .putMethod(method)
                .putSuccess(success)

        if (customParams != null) {
            for (entry in customParams.entries) {
                signUpEvent.putCustomAttribute(entry.key, entry.value)
            }
        }

        Answers.getInstance().logSignUp(signUpEvent)
    }

    override fun logLogOutWithMethod(method: String, success: Boolean, customParams: Map<String, String>?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        // No dedicated Answers event is used for logging out. Success is stored as the string
        // "true" or "false" under the key "success". Custom entries are put afterwards, so a
        // custom "success" key replaces it before the map is logged as the custom event "Log Out".
        val allParams = HashMap<String, String>()
        allParams.put("success", if (success) "true" else "false")

        if (customParams != null) {
            for (entry in customParams.entries) {
                allParams.put(entry.key, entry.value)
            }
        }

        logCustomEventWithName("Log Out", allParams)
    }

    override fun logInviteWithMethod(method: String, customParams: Map<String, String>?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        val inviteEvent = InviteEvent().putMethod(method)

        if (customParams != null) {
            for (entry in customParams.entries) {
                inviteEvent.putCustomAttribute(entry.key, entry.value)
            }
        }

        Answers.getInstance().logInvite(inviteEvent)
    }

    override fun logPurchaseWithPrice(price: Float, currency: String, success: Boolean, itemName: String, type: String, itemID: String, customParams: Map<String, String>?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        // The currency must be a valid ISO 4217 code such as "EUR". Currency.getInstance throws
        // for unknown codes, and nothing here catches that exception.
        val purchaseEvent = PurchaseEvent()
                .putCurrency(Currency.getInstance(currency))
                .putItemId(itemID)
                .putItemName(itemName)
                .putItemPrice(BigDecimal.valueOf(price.toDouble()))
                .putItemType(type)
                .putSuccess(success)

        if (customParams != null) {
            for (entry in customParams.entries) {
                purchaseEvent.putCustomAttribute(entry.key, entry.value)
            }
        }

        Answers.getInstance().logPurchase(purchaseEvent)
    }

    override fun logShareWithMethod(method: String, name: String, type: String, ID: String, customParams: Map<String, String>?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        // The ID parameter becomes the content id, while name and type become the content name and
        // content type.
        val shareEvent = ShareEvent()
                .putMethod(method)
                .putContentId(ID)
                .putContentName(name)
                .putContentType(type)

        if (customParams != null) {
            for (entry in customParams.entries) {
                shareEvent.putCustomAttribute(entry.key, entry.value)
            }
        }

        Answers.getInstance().logShare(shareEvent)
    }


    override fun logLevelStart(level: String, screen: String, customParams: Map<String, String>?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        val shareEvent = LevelStartEvent()
                .putLevelName(level)

        // The calling screen is recorded under the attribute "From" before any customParams are
        // applied.
        shareEvent.putCustomAttribute("From", screen)

        if (customParams != null) {
            for (entry in customParams.entries) {
                shareEvent.putCustomAttribute(entry.key, entry.value)
            }
        }

        Answers.getInstance().logLevelStart(shareEvent)
    }

    override fun logLevelEnd(level: String, score: Int, success: Boolean, quit: Boolean, customParams: Map<String, String>?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        val levelEndEvent = LevelEndEvent()
                .putLevelName(level)
                .putScore(score)
                .putSuccess(success)

        // Quitting has no field of its own on this event, so it is stored as the string attribute
        // "Quit" next to score and success.
        levelEndEvent.putCustomAttribute("Quit", if (quit) "true" else "false")

        if (customParams != null) {
            for (entry in customParams.entries) {
                levelEndEvent.putCustomAttribute(entry.key, entry.value)
            }
        }

        Answers.getInstance().logLevelEnd(levelEndEvent)
    }

    override fun logError(error: String, screen: Any?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        try {
            // Only the runtime class's simple name of the screen is logged, so an activity gives a
            // line like "Error: timeout Screen: MainActivity". A null screen makes the safe call
            // yield null, which prints as "null".
            Crashlytics.log("Error: " + error + " Screen: " + screen?.javaClass?.simpleName)
        } catch (ignore: Exception) {

        }
    }

    /**
     * This is the generic custom-event path. logLogOutWithMethod also sends its events through it.
     */
    override fun logCustomEventWithName(name: String, customParams: Map<String, String>?) {
        if (needPermission && !userGaveConsent) {
            return
        }

        val customEvent = CustomEvent(name)
        if (customParams != null) {
            for (entry in customParams.entries) {
                customEvent.putCustomAttribute(entry.key, entry.value)
            }
        }

        Answers.getInstance().logCustom(customEvent)
    }

    /**
     * Lifecycle callbacks are not used by this tracker, so starting or stopping an activity sends
     * nothing.
     */
    override fun onStart(activity: Activity) {
        //Not implemented
    }

    override fun onStop(activity: Activity) {
        //Not implemented
    }

    companion object {
        /**
         * Holds the tracker created by the first init call and is shared by every later caller.
         */
        private var _instance: WMFabricsTracker? = null

        /**
         * Initializer for this class, keeps it singleton
         * @param needPermission
         * *
         * @param userGaveConsent
         * *
         * @return A new tracker.
         */
        fun init(needPermission: Boolean, userGaveConsent: Boolean): WMFabricsTracker {
            // Only the first call applies its arguments. For example, init(true, false) followed
            // by init(false, true) returns the same tracker, which is still gated, so
            // updateUserConsent is needed to change its consent.
            if (_instance == null) {
                _instance = WMFabricsTracker()
                _instance!!.needPermission = needPermission
                _instance!!.userGaveConsent = userGaveConsent
            }
            return _instance!!
        }
    }
}
