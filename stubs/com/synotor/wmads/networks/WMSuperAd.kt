// Stand-in for the ad SDK layer's WMSuperAd (com.synotor.wmads.networks), not in the tree: only the
// ad locations the app names.
package com.synotor.wmads.networks

abstract class WMSuperAd {
    enum class WMAdsLocation { FullScreenDefault, FullScreenHome, VideoDefault }
}
