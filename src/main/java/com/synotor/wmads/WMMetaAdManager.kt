/*
 * Wraps Meta Audience Network interstitial and rewarded video ads behind a static API backed by
 * one lazily created instance that holds the loaded ads, their loading flags and an application
 * context. Companion functions return early on the premium flags, call checkInit to create or
 * refresh the instance, then delegate to its methods, swallowing exceptions and reporting failures
 * as analytics events. A load builds the SDK ad with an id read from a string resource and
 * registers a shared listener, which stores the loaded Ad and clears the loading flag, or clears
 * both on error. Whenever a load is skipped or throws, WMUnityAdManager is asked to load instead.
 * Showing hands the caller's callback to the listener, shows the ad and drops the stored reference
 * so the next load can run.
 */
package com.synotor.wmads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener
import com.synotor.wmads.enums.WMAdsAnalyticsNotifications
import com.synotor.wmads.interfaces.IWMFullscreenAd
import com.synotor.wmads.interfaces.IWMRewardedAd
import com.synotor.wmanalytics.WMAnalyticsManager

class WMMetaAdManager {

    companion object {
        // singleton-
        @SuppressLint("StaticFieldLeak")
        private var instance: WMMetaAdManager? = null
        /**
         * When set, it receives every companion event as (name, action, label) in place of
         * WMAnalyticsManager; setting it back to null restores the default path.
         */
        var analyticsDispatcher: ((String,String,String?) -> Unit)? = null

        /**
         * Filled only by the init call that creates the instance; device lists passed to later
         * init calls are not added.
         */
        private val debugDevices: ArrayList<String> = arrayListOf()

        /**
         * Creates the instance on first use, or runs init again when the instance has no context,
         * in which case init only stores the new context.
         */
        private fun checkInit(context: Context) {
            when {
                instance == null -> init(context)
                instance?.context == null -> init(context)
            }
        }

        private fun sendEvent(name: String, action: String = "", label: String? = null) {
            // The elvis fallback runs only when no dispatcher is set, because invoke returns Unit,
            // which is non-null.
            analyticsDispatcher?.invoke(name, action, label) ?: run {
                WMAnalyticsManager.sendEvent(name, action, label)
            }
        }

        /**
         * True only when an ad object is stored and no load is in flight; isAdLoaded and
         * isAdInvalidated are not checked here, so showFullscreenAd can still return false after
         * this returned true.
         */
        fun hasFullscreenAd(context: Context): Boolean {
            if (isPremium) {
                return false
            }
            try {
                checkInit(context)
            } catch (ignored: Exception) {
            }
            // With a null instance both comparisons are false (null == false is false), so the
            // result is false.
            return instance?.isLoadingFullscreenAd == false && instance?.fullscreenAd != null
        }

        fun hasRewardedAd(context: Context): Boolean {
            if (isVideoPremium) {
                return false
            }
            try {
                checkInit(context)
            } catch (ignored: Exception) {
            }
            return instance?.isLoadingRewardedAd == false && instance?.rewardedAd != null
        }

        @SuppressLint("MissingPermission")
        fun init(context: Context, debugDevices: List<String> = emptyList()) {
            try {
                val contextApplication = context.applicationContext ?: context
                if (instance == null) {
                    val ad = WMMetaAdManager()
                    ad.context = contextApplication
                    instance = ad
                    this.debugDevices.addAll(debugDevices)
                    try {
                        AudienceNetworkAds.buildInitSettings(contextApplication)
                            .initialize()
                    } catch (ignored: Exception) { }
                    try {
                        AdSettings.addTestDevices(debugDevices)
                    } catch (ignored: Exception) { }
                    // instance is assigned above before this call, so the checkInit inside
                    // loadRewardedAd finds it and does not re-enter init; if isVideoPremium is
                    // already true, no preload happens.
                    loadRewardedAd(context)
                } else {
                    instance?.context = contextApplication
                }
            } catch (ignored: Exception) {
            }
        }

        /**
         * Does nothing when isPremium is set; any exception from init or the instance load is
         * dropped.
         */
        fun loadFullScreenAd(context: Context) {
            if (isPremium) {
                return
            }
            try {
                checkInit(context)
                instance?.loadFullScreenAd(context)
            } catch (ignored: Exception) {
            }
        }

        /**
         * Does nothing when isVideoPremium is set; otherwise it delegates and drops any exception.
         */
        fun loadRewardedAd(context: Context) {
            if (isVideoPremium) {
                return
            }
            try {
                checkInit(context)
                instance?.loadRewardedAd(context)
            } catch (ignored: Exception) {
            }
        }

        /**
         * Show FullscreenAd with callback.
         *
         * @return true if showing this ad
         */
        fun showFullscreenAd(context: Activity, callback: IWMFullscreenAd): Boolean {
            if (isPremium) {
                return false
            }
            var result = false
            try {
                checkInit(context)
                result = instance?.showFullscreenAd(context, callback) == true
            } catch (ignored: Exception) {
            }
            // Both a false result from the instance and a thrown exception log this event; the
            // premium early return does not.
            if (!result) {
                sendEvent("ADS_Fullscreen", "All Network Fail")
            }
            return result
        }

        /**
         * Show RewardedAd with callback.
         *
         * @return true if showing this ad
         */
        fun showRewardedAd(context: Activity, callback: IWMRewardedAd): Boolean {
            if (isVideoPremium) {
                return false
            }
            var result = false
            try {
                checkInit(context)
                result = instance?.showRewardedAd(context, callback) == true
            } catch (ignored: Exception) {
            }
            // Logged for every failed attempt, including when the stored ad is still loading,
            // invalidated or missing.
            if (!result) {
                sendEvent("ADS_Reward", "User click, but no reward videos")
            }
            return result
        }

        /**
         * Show FullscreenAd with callback.
         *
         * @return true if showing this ad
         */
        fun showFullscreenAd(context: Activity, callback: IWMRewardedAd): Boolean {
            // Shows an interstitial but reports through rewarded callbacks; it is gated by
            // isPremium, not isVideoPremium, and the listener grants the reward when the
            // interstitial is dismissed.
            if (isPremium) {
                return false
            }
            var result = false
            try {
                checkInit(context)
                result = instance?.showFullscreenAd(context, callback) == true
            } catch (ignored: Exception) {
            }
            if (!result) {
                sendEvent("ADS_Fullscreen", "All Network Fail")
            }
            return result
        }

        /**
         * Destroys and clears both stored ads but keeps the instance and its loading flags, so a
         * load still in flight can store a new ad afterwards.
         */
        fun onDestroy() {
            try {
                instance?.onDestroy()
            } catch (ignored: Exception) {
            }
        }

        /**
         * isPremium blocks every interstitial path, both show overloads included; isVideoPremium
         * blocks only the rewarded video paths.
         */
        var isPremium = false
        var isVideoPremium = false

    }

    /**
     * Set just before loadAd and cleared by the listener or by the load's catch; while true, loads
     * are redirected to Unity and shows are refused.
     */
    private var isLoadingFullscreenAd: Boolean = false
    private var fullscreenAd: Ad? = null
    private var isLoadingRewardedAd: Boolean = false
    private var rewardedAd: Ad? = null
    private var context: Context? = null
    /**
     * Ids are resolved lazily and cached; an empty string means not yet resolved, so the lookup
     * repeats until it yields a value.
     */
    private var facebookFullscreenId: String = ""
    private var facebookRewardId: String = ""

    /**
     * getIdentifier returns 0 when the resource is missing, and getString(0) then throws
     * Resources.NotFoundException, which the calling load catches before falling back to Unity.
     */
    private fun getFacebookFullscreenId(): String {
        if (facebookFullscreenId.isEmpty()) {
            context?.let {
                facebookFullscreenId = it.getString(
                    it.resources.getIdentifier("facebookFullscreenId", "string", it.packageName)
                )
            }
        }
        return facebookFullscreenId
    }

    private fun getFacebookRewardId(): String {
        if (facebookRewardId.isEmpty()) {
            context?.let {
                facebookRewardId = it.getString(
                    it.resources.getIdentifier("facebookRewardId", "string", it.packageName)
                )
            }
        }
        return facebookRewardId
    }

    private fun onDestroy() {
        try {
            fullscreenAd?.destroy()
        } catch (ignored: Exception) {
        }
        fullscreenAd = null

        try {
            rewardedAd?.destroy()
        } catch (ignored: Exception) {
        }
        rewardedAd = null
    }

    /**
     * Builds the label from event.value plus the error text, joined by a space; for example an
     * Error with nameError "No fill" and isReward false is sent as category "ADS_Fullscreen" and
     * action "WMMeta - Fullscreen".
     */
    private fun sendEvent(event: WMAdsAnalyticsNotifications, isReward: Boolean, nameError: String? = null) {
        var msg = event.value
        if (nameError != null) {
            msg = "$msg $nameError"
        }
        sendEvent( if (isReward)"ADS_Reward" else "ADS_Fullscreen", "WMMeta - ${if (isReward)"Reward" else "Fullscreen"}", msg)
    }

    fun loadFullScreenAd(context: Context) {
        try {
            checkInit(context)
            // A load already running, an ad already cached or an empty id all hand the request to
            // WMUnityAdManager instead of starting a Meta load.
            if (isLoadingFullscreenAd || fullscreenAd != null || getFacebookFullscreenId().isEmpty()) {
                try {
                    WMUnityAdManager.loadFullScreenAd(context)
                } catch (ignored: Exception) {
                }
                return
            }
            // The flag is raised before loadAd, so calls made before the listener answers are
            // redirected rather than starting a second load.
            isLoadingFullscreenAd = true
            val interstitialAd = InterstitialAd(context, getFacebookFullscreenId())
            val loadAdConfig = interstitialAd.buildLoadAdConfig()
                .withAdListener(interstitialAdLoadCallback)
                .build()
            // loadAd returns at once; the outcome arrives in interstitialAdLoadCallback, which is
            // the only place the new ad becomes fullscreenAd.
            interstitialAd.loadAd(loadAdConfig)
            sendEvent(WMAdsAnalyticsNotifications.Load, false)
        } catch (e: Exception) {
            // Clearing the flag lets a later call retry, for example after the id lookup throws.
            isLoadingFullscreenAd = false
            try {
                WMUnityAdManager.loadFullScreenAd(context)
            } catch (ignored: Exception) { }
        }
    }

    fun loadRewardedAd(context: Context) {
        try {
            checkInit(context)
            // Same rule as the interstitial load: a running load, a cached ad or an empty id sends
            // the request to Unity.
            if (isLoadingRewardedAd || rewardedAd != null || getFacebookRewardId().isEmpty()) {
                try {
                    WMUnityAdManager.loadRewardedAd(context)
                } catch (ignored: Exception) {
                }
                return
            }
            isLoadingRewardedAd = true
            val rewardedVideoAd = RewardedVideoAd(context, getFacebookRewardId())
            val loadAdConfig = rewardedVideoAd.buildLoadAdConfig()
                .withAdListener(rewardedAdLoadCallback)
                .build()
            rewardedVideoAd.loadAd(loadAdConfig)
            sendEvent(WMAdsAnalyticsNotifications.Load, true)
        } catch (e: Exception) {
            // Resets the flag so the failed attempt does not block later rewarded loads.
            isLoadingRewardedAd = false
            try {
                WMUnityAdManager.loadRewardedAd(context)
            } catch (ignored: Exception) { }
        }
    }

    /**
     * Show FullscreenAd with callback.
     *
     * @return true if showing this ad
     */
    fun showFullscreenAd(context: Activity, callback: IWMFullscreenAd): Boolean {
        try {
            checkInit(context)
            // Refuses while loading, without an ad, or when the SDK reports the ad invalidated or
            // not yet loaded.
            if (isLoadingFullscreenAd
                || fullscreenAd == null
                || fullscreenAd?.isAdInvalidated == true
                || (fullscreenAd is InterstitialAd && (fullscreenAd as InterstitialAd?)?.isAdLoaded == false)) {
                return false
            }
            (fullscreenAd as? InterstitialAd)?.let {
                // One listener serves both show overloads, so the unused callback is nulled to
                // keep a stale caller from being notified.
                interstitialAdLoadCallback.callback = callback
                interstitialAdLoadCallback.callbackReward = null
                it.show()
                // Clearing the reference makes hasFullscreenAd report false and lets the next
                // loadFullScreenAd start a Meta load; no reload is started here.
                fullscreenAd = null
                sendEvent(WMAdsAnalyticsNotifications.Show, false)
                return true
            }
            return false
        } catch (e: Exception) {
            // The ad is dropped on any exception so the next load request starts fresh.
            fullscreenAd = null
            sendEvent(WMAdsAnalyticsNotifications.Error, false, e.message)
            return false
        }
    }

    /**
     * Show RewardedAd with callback.
     *
     * @return true if showing this ad
     */
    fun showRewardedAd(context: Activity, callback: IWMRewardedAd): Boolean {
        try {
            checkInit(context)
            if (isLoadingRewardedAd
                || rewardedAd == null
                || rewardedAd?.isAdInvalidated == true
                || (rewardedAd is RewardedVideoAd && (rewardedAd as RewardedVideoAd?)?.isAdLoaded == false)) {
                return false
            }
            (rewardedAd as? RewardedVideoAd)?.let {
                rewardedAdLoadCallback.callback = callback
                // Captures the Activity passed here and starts a new rewarded load once the video
                // closes.
                rewardedAdLoadCallback.onCloseCallback = {
                    this.loadRewardedAd(context)
                }
                it.show()
                // The show notification is sent straight after show() rather than from a listener
                // event, unlike the interstitial path.
                callback.onRewardedAdShow()
                rewardedAd = null
                sendEvent(WMAdsAnalyticsNotifications.Show, true)
                return true
            }
            return false
        } catch (e: Exception) {
            rewardedAd = null
            sendEvent(WMAdsAnalyticsNotifications.Error, true, e.message)
            return false
        }
    }

    /**
     * Show FullscreenAd with callback.
     *
     * @return true if showing this ad
     */
    fun showFullscreenAd(context: Activity, callback: IWMRewardedAd): Boolean {
        try {
            checkInit(context)
            if (isLoadingFullscreenAd
                || fullscreenAd == null
                || fullscreenAd?.isAdInvalidated == true
                || (fullscreenAd is InterstitialAd && (fullscreenAd as InterstitialAd?)?.isAdLoaded == false)) {
                return false
            }
            (fullscreenAd as? InterstitialAd)?.let {
                // Routes the dismissal to the rewarded callback, which then receives both reward
                // and hide.
                interstitialAdLoadCallback.callback = null
                interstitialAdLoadCallback.callbackReward = callback
                it.show()
                fullscreenAd = null
                sendEvent(WMAdsAnalyticsNotifications.Show, false)
                return true
            }
            return false
        } catch (e: Exception) {
            fullscreenAd = null
            sendEvent(WMAdsAnalyticsNotifications.Error, false, e.message)
            return false
        }
    }

    // region - Callbacks

    private val interstitialAdLoadCallback = object : InterstitialAdListener {
        // Only one of callback and callbackReward is non-null after a show, set by whichever
        // overload was used.
        var callback: IWMFullscreenAd? = null
        var callbackReward: IWMRewardedAd? = null
        var context: Context? = null
        // Clears the stored ad and loading flag so the next load request can start a new Meta
        // load.
        override fun onError(ad: Ad?, adError: AdError?) {
            fullscreenAd = null
            isLoadingFullscreenAd = false
            sendEvent(WMAdsAnalyticsNotifications.Error, false, adError?.errorMessage)
            context?.let {
                WMUnityAdManager.loadFullScreenAd(it)
                context = null
            }
        }
        override fun onAdLoaded(ad: Ad?) {
            // A null ad is treated as a no-fill error and routed through onError.
            if (ad == null) {
                onError(ad, AdError.NO_FILL)
            } else {
                fullscreenAd = ad
                isLoadingFullscreenAd = false
            }
        }
        override fun onLoggingImpression(ad: Ad?) {}
        override fun onInterstitialDisplayed(ad: Ad?) {
            callback?.onFullscreenAdShow()
            callbackReward?.onRewardedAdShow()
        }
        override fun onInterstitialDismissed(ad: Ad?) {
            // For the rewarded overload the reward is granted on dismissal, before hide; both
            // callbacks are then cleared so one show notifies its caller once.
            callback?.onFullscreenAdHide()

            callbackReward?.onRewardedAdRewardGiven()
            callbackReward?.onRewardedAdHide()
            callback = null
            callbackReward = null
        }
        override fun onAdClicked(ad: Ad?) {}
    }

    /**
     * Listener for rewarded video loads and playback; callback and onCloseCallback are set by
     * showRewardedAd.
     */
    private val rewardedAdLoadCallback = object : RewardedVideoAdListener {
        var callback: IWMRewardedAd? = null
        var onCloseCallback: (() -> Unit)? = null
        var context: Context? = null
        override fun onError(ad: Ad?, adError: AdError?) {
            rewardedAd = null
            isLoadingRewardedAd = false
            sendEvent(WMAdsAnalyticsNotifications.Error, true, adError?.errorMessage)
            context?.let {
                WMUnityAdManager.loadRewardedAd(it)
                context = null
            }
        }
        override fun onAdLoaded(ad: Ad?) {
            if (ad == null) {
                onError(ad, AdError.NO_FILL)
            } else {
                rewardedAd = ad
                isLoadingRewardedAd = false
            }
        }
        override fun onLoggingImpression(ad: Ad?) {}
        override fun onAdClicked(ad: Ad?) {}
        // The reward is given only when the video completes; closing early yields only the hide
        // notification.
        override fun onRewardedVideoCompleted() {
            callback?.onRewardedAdRewardGiven()
        }
        // Hide is reported first, then the callback is cleared and the reload runs, and
        // onCloseCallback is nulled so the reload happens once per show.
        override fun onRewardedVideoClosed() {
            callback?.onRewardedAdHide()
            callback = null
            onCloseCallback?.invoke()
            onCloseCallback = null
        }
    }

    // endregion
}
