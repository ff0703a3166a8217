// Stand-in for the ad SDK layer's IWMFullscreenAd (com.synotor.wmads.interfaces), not in the tree:
// what a full-screen (interstitial) ad reports to v7's screens.
package com.synotor.wmads.interfaces

interface IWMFullscreenAd {
    fun onFullscreenAdShow()
    fun onFullscreenAdHide()
    fun onFullscreenAdError()
}
