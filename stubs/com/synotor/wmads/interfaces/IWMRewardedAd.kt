// Stand-in for the ad SDK layer's IWMRewardedAd (com.synotor.wmads.interfaces), not in the tree:
// what a rewarded video reports to v7's screens.
package com.synotor.wmads.interfaces

interface IWMRewardedAd {
    fun onRewardedAdShow()
    fun onRewardedAdHide()
    fun onRewardedAdRewardGiven()
    fun onRewardedAdError()
}
