package pt.synotor.walkmebase.managers.misc

import android.app.Activity

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMRewardedAd
import com.synotor.wmanalytics.WMAnalyticsManager

import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/**
 * Plays a rewarded video for a screen, which hears the ad's show, reward, hide and error as an
 * IWMRewardedAd. The source names the place in the analytics. With admobsAtTheEnd a full-screen ad
 * follows the video. When no video can be shown, an alert says so (showNoMoney) and payload runs.
 */
object VideoManager {

    fun watchVideo(activity: Activity, source: String, admobsAtTheEnd: Boolean, showNoMoney: Boolean = true, payload: (() -> Unit)? = null) {
        WMAnalyticsManager.sendEvent("Video", source)

        val screen = activity as? IWMRewardedAd
        val listener = if (!admobsAtTheEnd) screen else object : IWMRewardedAd {
            override fun onRewardedAdShow() { screen?.onRewardedAdShow() }
            override fun onRewardedAdRewardGiven() { screen?.onRewardedAdRewardGiven() }
            override fun onRewardedAdError() { screen?.onRewardedAdError() }
            override fun onRewardedAdHide() {
                screen?.onRewardedAdHide()
                WMAdManager.showFullscreenAd(activity, null)
            }
        }

        if (!WMAdManager.showRewardedAd(activity, listener)) {
            if (showNoMoney) {
                InfoDialog.show(activity)
                InfoDialog.setMessage(localize(R.string.videoNotAvailable))
                InfoDialog.setButtonTextAndListener(localize(R.string.ok), { dialog, _ -> dialog.dismiss() }, 1)
            }
            payload?.invoke()
        }
    }
}
