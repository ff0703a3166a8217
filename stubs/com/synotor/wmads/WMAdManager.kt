// Stand-in for the ad manager over the ad SDKs (com.synotor.wmads.WMAdManager), not in the tree.
// No ad network is called: ads are always loaded, an interstitial "closes at once" (adDidShow then
// adDidHide, on the main thread) and is not shown to premium users, and a rewarded video reports
// itself shown and watched to the end.
package com.synotor.wmads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMFullscreenAd
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.interfaces.IWMRewardedAd
import com.synotor.wmads.networks.WMSuperAd

class WMAdManager {
    companion object {
        private var isPremium = false

        private fun post(r: () -> Unit) {
            Handler(Looper.getMainLooper()).post(r)
        }

        @JvmStatic
        fun setPremium(premium: Boolean) {
            isPremium = premium
        }

        @JvmStatic
        fun onCreate(activity: Activity) {}

        @JvmStatic
        fun onStart(activity: Activity) {}

        @JvmStatic
        fun onResume(activity: Activity) {}

        @JvmStatic
        fun onPause(activity: Activity) {}

        @JvmStatic
        fun onStop(activity: Activity) {}

        @JvmStatic
        fun onDestroy(activity: Activity) {}

        /** No ad is ever left on screen to close with Back. */
        @JvmStatic
        fun onBackPressed(): Boolean = false

        @JvmStatic
        fun loadFullScreenAds(context: Context?, location: WMSuperAd.WMAdsLocation) {
            Log.i("WMAdManager", "load $location")
        }

        @JvmStatic
        fun isAdLoaded(location: WMSuperAd.WMAdsLocation): Boolean = true

        @JvmStatic
        fun showFullScreenAdsWithDelegate(delegate: IWMFullScreenAdDelegate?, location: WMSuperAd.WMAdsLocation): Boolean {
            if (isPremium) return false
            Log.i("WMAdManager", "show $location")
            post {
                delegate?.adDidShow()
                delegate?.adDidHide()
            }
            return true
        }

        // v7's calls: the same ads, reported through v7's interfaces

        @JvmStatic
        fun isPremium(): Boolean = isPremium

        @JvmStatic
        fun loadFullScreenAd(activity: Activity) {
            Log.i("WMAdManager", "load full screen")
        }

        @JvmStatic
        fun loadRewardedAd(activity: Activity) {
            Log.i("WMAdManager", "load rewarded")
        }

        @JvmStatic
        fun showFullscreenAd(activity: Activity, delegate: IWMFullscreenAd?): Boolean {
            if (isPremium) return false
            Log.i("WMAdManager", "show full screen")
            post {
                delegate?.onFullscreenAdShow()
                delegate?.onFullscreenAdHide()
            }
            return true
        }

        /** A rewarded video: shown, watched to the end (the reward is given), then closed. */
        @JvmStatic
        fun showRewardedAd(activity: Activity, delegate: IWMRewardedAd?): Boolean {
            Log.i("WMAdManager", "show rewarded")
            post {
                delegate?.onRewardedAdShow()
                delegate?.onRewardedAdRewardGiven()
                delegate?.onRewardedAdHide()
            }
            return true
        }

        @JvmStatic
        fun checkRewardVideoForZone(location: WMSuperAd.WMAdsLocation): Boolean = true

        /** A rewarded video: shown, watched to the end (the reward is given), then closed. */
        @JvmStatic
        fun showRewardVideoWithDelegate(delegate: IWMRewardVideoDelegate?, location: WMSuperAd.WMAdsLocation) {
            Log.i("WMAdManager", "show reward video $location")
            delegate ?: return
            post {
                delegate.onWillDisplayRewardVideo()
                delegate.onWillStartRewardVideo()
                delegate.rewardVideoGiveReward(true)
                delegate.videoDidHide()
            }
        }
    }
}
