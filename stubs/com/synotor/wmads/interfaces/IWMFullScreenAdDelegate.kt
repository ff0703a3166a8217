// Stand-in for the ad SDK layer's IWMFullScreenAdDelegate (com.synotor.wmads.interfaces), not in the
// tree: what a full-screen (interstitial) ad reports.
package com.synotor.wmads.interfaces

interface IWMFullScreenAdDelegate {
    fun adDidShow()
    fun adDidHide()
}
