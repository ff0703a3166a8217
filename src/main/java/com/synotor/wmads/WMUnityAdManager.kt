/*
 * Wraps the Unity Ads SDK in a process-wide singleton that loads, tracks and shows one fullscreen
 * ad and one rewarded ad, reporting each step to analytics. Callers use only the companion
 * functions, which check the premium flags, create or refresh the instance through checkInit, and
 * delegate to instance methods of the same name. Those methods start SDK loads or shows, and four
 * SDK listener objects update the shared has/isLoading flags as results arrive. A show is allowed
 * only when the matching ad is loaded and no load is running, and the flag is cleared as soon as
 * the show starts so the same ad is not shown twice.
 */
package com.synotor.wmads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds
import com.synotor.wmads.enums.WMAdsAnalyticsNotifications
import com.synotor.wmads.interfaces.IWMFullscreenAd
import com.synotor.wmads.interfaces.IWMRewardedAd
import com.synotor.wmanalytics.WMAnalyticsManager

//**********************************************************************************************************************
/**
 * Singleton class manage all the unity ads Fullscreen and rewarded
 */
internal class WMUnityAdManager {
    //**********************************************************************************************************************
    /**
     * unity fullscreen ad callback
     */
    private val interstitialAdLoadCallback: IUnityAdsLoadListener = object : IUnityAdsLoadListener {
        // Runs when the SDK finishes a fullscreen load; it ends the loading state and marks an ad
        // as ready, which lets show calls proceed.
        override fun onUnityAdsAdLoaded(placementId: String?) {
            isLoadingFullscreenAd = false
            hasFullscreenAd = true
        }

        // Clears both flags so the next loadFullScreenAd call is not blocked by the guard in that
        // method, then reports the SDK error name and message.
        override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
            isLoadingFullscreenAd = false
            hasFullscreenAd = false
            sendEvent(WMAdsAnalyticsNotifications.Error, false, "${error?.name}: $message")
        }
    }
    /**
     * This single listener serves every fullscreen show, so a show started later replaces the
     * callback held by an earlier one.
     */
    private val interstitialAdShowCallback = object : IUnityAdsShowListener {
        // Holds the caller's listener from showFullscreenAd until the ad ends or fails; it is
        // nulled then so a later SDK event cannot notify a finished caller again.
        var callback: IWMFullscreenAd? = null
        override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
            hasFullscreenAd = false
            callback?.onFullscreenAdError()
            callback = null
            sendEvent(WMAdsAnalyticsNotifications.Error, false, "${error?.name}: $message")
        }

        // The callback is kept here so that onUnityAdsShowComplete can still deliver the hide
        // event.
        override fun onUnityAdsShowStart(placementId: String?) {
            hasFullscreenAd = false
            callback?.onFullscreenAdShow()
        }

        override fun onUnityAdsShowClick(placementId: String?) {
        }

        // Every completion state, including skipped, is reported to the caller as a hide.
        override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
            callback?.onFullscreenAdHide()
            callback = null
        }
    }

    /**
     * unity rewarded video callback
     */
    private val rewardedAdLoadCallback = object : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String?) {
            isLoadingRewardedAd = false
            hasVideoAd = true
        }

        override fun onUnityAdsFailedToLoad(placementId: String?, error: UnityAds.UnityAdsLoadError?, message: String?) {
            isLoadingRewardedAd = false
            hasVideoAd = false
            sendEvent(WMAdsAnalyticsNotifications.Error, true, "${error?.name}: $message")
        }

    }
    /**
     * Shared by rewarded shows and by the fullscreen-with-reward-callback show, so its placement
     * can be either id.
     */
    private val rewardedAdShowCallback = object : IUnityAdsShowListener {
        var callback: IWMRewardedAd? = null
        // Set only by showRewardedAd to reload a rewarded ad after this show fails or completes;
        // it is cleared after one use.
        var onCloseCallback: (() -> Unit)? = null
        override fun onUnityAdsShowFailure(placementId: String?, error: UnityAds.UnityAdsShowError?, message: String?) {
            hasVideoAd = false
            callback?.onRewardedAdError()
            callback = null
            sendEvent(WMAdsAnalyticsNotifications.Error, true, "${error?.name}: $message")
            onCloseCallback?.invoke()
            onCloseCallback = null
        }

        override fun onUnityAdsShowStart(placementId: String?) {
            // The placement check keeps a fullscreen ad shown through this listener from clearing
            // the rewarded-ad flag.
            if (hasVideoAd && placementId == unityRewardId) {
                hasVideoAd = false
            }
            callback?.onRewardedAdShow()
        }

        override fun onUnityAdsShowClick(placementId: String?) {
        }

        override fun onUnityAdsShowComplete(placementId: String?, state: UnityAds.UnityAdsShowCompletionState?) {
            // The reward is granted only for COMPLETED; a skipped ad still reaches
            // onRewardedAdHide, but without onRewardedAdRewardGiven.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                callback?.onRewardedAdRewardGiven()
            }
            callback?.onRewardedAdHide()
            callback = null
            onCloseCallback?.invoke()
            onCloseCallback = null
        }
    }
    //**********************************************************************************************************************
    private var context: Context? = null

    /**
     * Written by the show methods, the load methods and the SDK listeners; companion
     * hasFullscreenAd and hasRewardedAd read them.
     */
    private var hasFullscreenAd: Boolean = false
    private var isLoadingFullscreenAd: Boolean = false
    private var hasVideoAd: Boolean = false
    private var isLoadingRewardedAd: Boolean = false

    //**********************************************************************************************************************
    private var unityFullscreenId: String = ""
        get() {
            // Read from a string resource on first use and cached after that; while context is
            // null the getter returns an empty value, and the load methods then skip loading.
            if (field.isEmpty()) {
                context?.let {
                    field = it.getString(it.resources.getIdentifier("unityFullscreenId", "string", it.packageName))
                }
            }
            return field
        }

    //**********************************************************************************************************************
    private var unityRewardId: String = ""
        get() {
            if (field.isEmpty()) {
                context?.let {
                    // getIdentifier returns 0 for a missing resource and getString(0) then throws;
                    // the try blocks around each caller absorb this.
                    field = it.getString(it.resources.getIdentifier("unityRewardId", "string", it.packageName))
                }
            }
            return field
        }

    //**********************************************************************************************************************
    private var unityGameId: String = ""
        get() {
            if (field.isEmpty()) {
                context?.let {
                    field = it.getString(it.resources.getIdentifier("unityGameId", "string", it.packageName))
                }
            }
            return field
        }

    //**********************************************************************************************************************
    private fun sendEvent(notifications: WMAdsAnalyticsNotifications, isReward: Boolean, eventValue: String? = null) {
        // The companion overload receives the network category and the joined text. For example, a
        // rewarded Error with "X: msg" becomes ("ADS_Reward", "WMUnity - Reward", the Error value
        // followed by " X: msg").
        var value = notifications.value
        if (eventValue != null) {
            value += " $eventValue"
        }
        sendEvent(if (isReward) "ADS_Reward" else "ADS_Fullscreen", "WMUnity - ${if (isReward) "Reward" else "Fullscreen"}", value)
    }

    //**********************************************************************************************************************
    /**
     * Load a fullscreen ad
     */
    fun loadFullScreenAd(context: Context) {
        try {
            checkInit(context)
            // This guard permits only one load in flight, and no load while an ad is waiting; the
            // load listener clears isLoadingFullscreenAd again.
            if (!isLoadingFullscreenAd && !hasFullscreenAd && unityFullscreenId.isNotEmpty()) {
                isLoadingFullscreenAd = true
                UnityAds.load(unityFullscreenId, interstitialAdLoadCallback)
                sendEvent(WMAdsAnalyticsNotifications.Load, false)
            }
        } catch (e: Exception) {
            // Resetting the flag after an exception lets a later call try again instead of staying
            // blocked.
            isLoadingFullscreenAd = false
        }
    }

    //**********************************************************************************************************************
    /**
     * Load a reward ad
     * @param context [Context]
     */
    fun loadRewardedAd(context: Context) {
        try {
            checkInit(context)
            // Same single-load guard as the fullscreen load; rewardedAdLoadCallback clears
            // isLoadingRewardedAd.
            if (!isLoadingRewardedAd && !hasVideoAd && unityRewardId.isNotEmpty()) {
                isLoadingRewardedAd = true
                UnityAds.load(unityRewardId, rewardedAdLoadCallback)
                sendEvent(WMAdsAnalyticsNotifications.Load, true)
            }
        } catch (e: Exception) {
            isLoadingRewardedAd = false
        }
    }

    //**********************************************************************************************************************
    /**
     * Show a fullscreen ad
     * @param context [Activity]
     * @param callback [IWMFullscreenAd] for success / fail
     */
    fun showFullscreenAd(context: Activity, callback: IWMFullscreenAd): Boolean {
        try {
            checkInit(context)
            // Returns false without any SDK call when no loaded ad is waiting; the companion turns
            // that into a "no network" event.
            if (!isLoadingFullscreenAd && hasFullscreenAd) {
                this.interstitialAdShowCallback.callback = callback
                UnityAds.show(context, unityFullscreenId, interstitialAdShowCallback)
                // The flag is cleared right after the show call, so a second show returns false
                // even before the SDK reports that the show started.
                hasFullscreenAd = false
                sendEvent(WMAdsAnalyticsNotifications.Show, false)
                return true
            }
            return false
        } catch (e: Exception) {
            // After an exception the loaded ad is treated as spent, so the next show needs a new
            // load first.
            hasFullscreenAd = false
            sendEvent(WMAdsAnalyticsNotifications.Error, false, e.message)
            return false
        }
    }

    //**********************************************************************************************************************
    /**
     * Show a Reward ad
     * @param context [Activity]
     * @param callback [IWMRewardedAd] for success / fail
     */
    fun showRewardedAd(context: Activity, callback: IWMRewardedAd): Boolean {
        try {
            checkInit(context)
            if (!isLoadingRewardedAd && hasVideoAd) {
                this.rewardedAdShowCallback.callback = callback
                // Inside the class this resolves to the instance loadRewardedAd, so the next
                // rewarded ad starts loading once the current one closes or fails.
                this.rewardedAdShowCallback.onCloseCallback = { loadRewardedAd(context) }
                UnityAds.show(context, unityRewardId, rewardedAdShowCallback)
                hasVideoAd = false
                sendEvent(WMAdsAnalyticsNotifications.Show, true)
                return true
            }
            return false
        } catch (e: Exception) {
            hasVideoAd = false
            sendEvent(WMAdsAnalyticsNotifications.Error, true, e.message)
            return false
        }
    }

    //**********************************************************************************************************************
    /**
     * Show a Fullscreen ad instead of rewareded with ad closed callback [IWMRewardedAd]
     */
    fun showFullscreenAd(context: Activity, callback: IWMRewardedAd): Boolean {
        try {
            checkInit(context)
            // Uses the fullscreen placement and flags but the rewarded listener, so the caller
            // gets rewarded-style callbacks; onCloseCallback is not set here.
            if (!isLoadingFullscreenAd && hasFullscreenAd) {
                this.rewardedAdShowCallback.callback = callback
                UnityAds.show(context, unityFullscreenId, rewardedAdShowCallback)
                hasFullscreenAd = false
                sendEvent(WMAdsAnalyticsNotifications.Show, false)
                return true
            }
            return false
        } catch (e: Exception) {
            hasFullscreenAd = false
            sendEvent(WMAdsAnalyticsNotifications.Error, false, e.message)
            return false
        }
    }

    /**
     * Holds the singleton and the public entry points; each entry point checks a premium flag,
     * makes sure the instance exists and swallows exceptions, so callers only see booleans.
     */
    companion object {
        //**********************************************************************************************************************
        /**
         * Singleton to manage all unity ads
         */

        @SuppressLint("StaticFieldLeak")
        private var instance: WMUnityAdManager? = null

        /**
         * Filled only on the first init call; later init calls do not add to it.
         */
        private val debugDevices: MutableList<String> = mutableListOf()
        /**
         * isPremium blocks all fullscreen loads and shows, including the fullscreen show that
         * takes a rewarded callback; isVideoPremium blocks only rewarded ads.
         */
        var isPremium: Boolean = false
        var isVideoPremium: Boolean = false
        /**
         * When this is set, events go only to it; otherwise they go to WMAnalyticsManager.
         */
        var analyticsDispatcher: ((String, String, String?) -> Unit)? = null

        private fun checkInit(context: Context) {
            // With an existing instance, init only updates its context, so this call is cheap
            // after the first init.
            if (instance == null || instance?.context == null) {
                init(context)
            }
        }

        private fun sendEvent(eventName: String, eventCategory: String = "", eventValue: String? = null) {
            // A non-null dispatcher's invoke returns Unit, so the elvis branch runs only when no
            // dispatcher is set; each event goes to exactly one sink.
            analyticsDispatcher?.invoke(eventName, eventCategory, eventValue) ?: WMAnalyticsManager.sendEvent(eventName, eventCategory, eventValue)
        }

        //**********************************************************************************************************************
        fun hasFullscreenAd(context: Context): Boolean {
            if (isPremium) {
                return false
            }
            // Init errors are ignored here; if no instance exists, the elvis below returns false.
            try {
                checkInit(context)
            } catch (e: Exception) {
            }
            return instance?.let {
                // An ad counts as available only when it is loaded and no newer load is running.
                if (!it.isLoadingFullscreenAd) {
                    instance?.hasFullscreenAd == true
                } else {
                    false
                }
            } ?: false
        }

        fun hasRewardedAd(context: Context): Boolean {
            if (isVideoPremium) {
                return false
            }
            try {
                checkInit(context)
            } catch (e: Exception) {
            }
            return instance?.let {
                if (!it.isLoadingRewardedAd) {
                    instance?.hasVideoAd == true
                } else {
                    false
                }
            } ?: false
        }

        //**********************************************************************************************************************
        /**
         * Init the manager, should be done only one - could be called more to "refresh" the context
         * @param context [Context] used for manager to get the unity id and actions
         */
        @SuppressLint("MissingPermission")
        fun init(context: Context, testMode: Boolean = false, debugDevices: List<String> = listOf()) {
            try {
                // Keeps the application context when one exists, so the long-lived singleton does
                // not hold on to an Activity.
                val applicated = context.applicationContext ?: context
                if (instance == null) {
                    instance = WMUnityAdManager()
                    instance?.context = applicated
                    this.debugDevices.addAll(debugDevices)
                    try {
                        // SDK initialization errors are ignored, and the rewarded preload below
                        // still runs.
                        UnityAds.initialize(applicated, instance?.unityGameId, testMode)
                    } catch (e: Exception) {

                    }
                    // Calls the companion loadRewardedAd, which checks isVideoPremium and the
                    // now-set instance before starting the first rewarded load.
                    loadRewardedAd(context)

                } else {
                    // Later init calls only replace the context; testMode and debugDevices are
                    // ignored.
                    instance?.context = applicated
                }
            } catch (e: Exception) {
            }
        }

        //**********************************************************************************************************************
        /**
         * Load a fullscreen ad
         */
        fun loadFullScreenAd(context: Context) {
            // Premium users never start a fullscreen load, so hasFullscreenAd stays false for
            // them.
            if (isPremium) {
                return
            }

            try {
                checkInit(context)
                instance?.loadFullScreenAd(context)
            } catch (e: Exception) {
            }
        }

        //**********************************************************************************************************************
        /**
         * Load a reward ad
         * @param context [Context]
         */
        fun loadRewardedAd(context: Context) {
            if (isVideoPremium) {
                return
            }

            try {
                checkInit(context)
                instance?.loadRewardedAd(context)
            } catch (e: Exception) {
            }
        }

        //**********************************************************************************************************************
        /**
         * Show a fullscreen ad
         * @param context [Activity]
         */
        @Suppress("UNUSED")
        fun showFullscreenAd(context: Activity, callback: IWMFullscreenAd): Boolean {
            if (isPremium) {
                return false
            }

            var isShown = false
            try {
                checkInit(context)
                if (instance?.showFullscreenAd(context, callback) == true) {
                    isShown = true
                }
            } catch (e: Exception) {
            }


            // Reports the failure only when an ad was wanted; premium users return earlier and
            // send no event.
            if (!isShown) {
                sendEvent("ADS_Fullscreen", "All Network Fail")
            }

            return isShown
        }

        //**********************************************************************************************************************
        /**
         * Show a Reward ad
         * @param context [Activity]
         */
        fun showRewardedAd(context: Activity, callback: IWMRewardedAd): Boolean {
            if (isVideoPremium) {
                return false
            }

            var isShown = false
            try {
                checkInit(context)
                if (instance?.showRewardedAd(context, callback) == true) {
                    isShown = true
                }
            } catch (e: Exception) {
            }


            // Covers both a missing ad and an exception thrown during the show.
            if (!isShown) {
                sendEvent("ADS_Reward", "User click, but no reward videos")
            }

            return isShown
        }

        //**********************************************************************************************************************
        /**
         * Show a Fullscreen ad instead of rewareded with ad closed callback [IWMRewardedAd]
         */
        fun showFullscreenAd(context: Activity, callback: IWMRewardedAd): Boolean {
            if (isPremium) {
                return false
            }

            var isShown = false
            try {
                checkInit(context)
                // The rewarded listener's onCloseCallback is not set by this path, so no rewarded
                // reload runs here once the ad closes.
                if (instance?.showFullscreenAd(context, callback) == true) {
                    isShown = true
                }
            } catch (e: Exception) {
            }

            if (!isShown) {
                sendEvent("ADS_Fullscreen", "All Network Fail")
            }

            return isShown
        }
    }
}
//**********************************************************************************************************************
