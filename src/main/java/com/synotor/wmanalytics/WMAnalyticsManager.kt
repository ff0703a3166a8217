/*
 * Fans each analytics call out to every registered tracker, so callers report screens, events,
 * consent and activity lifecycle once, and each WMSuperTracker turns them into its own backend
 * calls. The companion object holds one process-wide list. addTracker and removeTracker change
 * that list, and every other method loops over it in insertion order, passing its arguments on
 * unchanged. Trackers must be added before events are logged, because calls made while the list is
 * empty reach nothing and are not queued.
 */
package com.synotor.wmanalytics

import android.app.Activity
import com.synotor.wmanalytics.trackers.WMSuperTracker

@Suppress("unused")
class WMAnalyticsManager {
    companion object {
        /**
         * Shared by all callers through the companion. A tracker added twice sits in the list
         * twice and receives each call twice.
         */
        private val _trackers = ArrayList<WMSuperTracker>()

        fun addTracker(tracker: WMSuperTracker) {
            _trackers.add(tracker)
        }

        /**
         * Forwards to sendPageView, not setScreenName; each tracker receives these as two separate
         * calls.
         */
        fun logScreen(screenName: String) {
            for (tracker in _trackers) {
                tracker.sendPageView(screenName)
            }
        }

        /**
         * parameters may be null and is passed through as is, so each tracker decides whether to
         * read it.
         */
        fun logCustomEventWithName(name: String, parameters: Map<String, String>?){
            for (tracker in _trackers){
                tracker.logCustomEventWithName(name, parameters)
            }
        }
        fun logLogInWithMethod(method: String, success: Boolean, parameters: Map<String, String>?){
            for (tracker in _trackers){
                tracker.logLogInWithMethod(method, success, parameters)
            }
        }
        fun logLogOutWithMethod(method: String, success: Boolean, parameters: Map<String, String>?){
            for (tracker in _trackers){
                tracker.logLogOutWithMethod(method, success, parameters)
            }
        }
        fun logPurchaseWithPrice(
            price: Float,
            currency: String,
            success: Boolean,
            itemName: String,
            type: String,
            itemID: String,
            parameters: Map<String, String>?){
            for (tracker in _trackers){
                tracker.logPurchaseWithPrice(price, currency, success, itemName, type, itemID, parameters)
            }
        }
        fun logShareWithMethod(
            method: String,
            name: String,
            type: String,
            ID: String,
            parameters: Map<String, String>?){
            for (tracker in _trackers){
                tracker.logShareWithMethod(method, name, type, ID, parameters)
            }
        }
        fun logInviteWithMethod(method: String, parameters: Map<String, String>?){
            for (tracker in _trackers){
                tracker.logInviteWithMethod(method, parameters)
            }
        }
        fun logSignUpWithMethod(method: String, success: Boolean, parameters: Map<String, String>?){
            for (tracker in _trackers){
                tracker.logSignUpWithMethod(method, success, parameters)
            }
        }
        fun logLevelStart(level: String, screen: String, parameters: Map<String, String>?){
            for (tracker in _trackers){
                tracker.logLevelStart(level, screen, parameters)
            }
        }
        fun logLevelEnd(
            level: String,
            sourceScore: Int,
            success: Boolean,
            quitLevel: Boolean,
            parameters: Map<String, String>?){
            for (tracker in _trackers){
                tracker.logLevelEnd(level, sourceScore, success, quitLevel, parameters)
            }
        }
        /**
         * `object` may be null and is handed on untouched to every tracker.
         */
        fun logError(error: String, `object`: Any?){
            for (tracker in _trackers){
                tracker.logError(error, `object`)
            }
        }
        /**
         * Removes only the first matching entry, so a tracker added twice still receives calls
         * through its second entry. Does nothing if the tracker is absent.
         */
        fun removeTracker(tracker: WMSuperTracker){
            _trackers.remove(tracker)
        }
        /**
         * The index follows insertion order. An index outside 0 until trackerCount() throws
         * IndexOutOfBoundsException from the list.
         */
        fun removeTracker(index: Int) {
            _trackers.removeAt(index)
        }

        /**
         * Meant to be called from the activity's own onStart so that each tracker can use that
         * activity; onStop mirrors it.
         */
        fun onStart(activity: Activity){
            for (tracker in _trackers){
                tracker.onStart(activity)
            }
        }
        fun onStop(activity: Activity){
            for (tracker in _trackers){
                tracker.onStop(activity)
            }
        }

        /**
         * Both flags reach each tracker unchanged, and each tracker decides how they combine.
         */
        fun updateUserConsent(restricted: Boolean, consent: Boolean) {
            for (tracker in _trackers){
                tracker.updateUserConsent(restricted,consent)
            }
        }

        fun trackerCount(): Int {
            return _trackers.size
        }

        /**
         * The defaults let callers pass only a category, so sendEvent("x") reaches each tracker as
         * ("x", "-", null).
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun sendEvent(category: String, action: String = "-", label: String? = null){
            for (tracker in _trackers){
                tracker.sendEvent(category, action, label)
            }
        }

        @Suppress("MemberVisibilityCanBePrivate")
        fun setScreenName(screenName: String) {
            for (tracker in _trackers){
                tracker.setScreenName(screenName)
            }
        }
    }
}
