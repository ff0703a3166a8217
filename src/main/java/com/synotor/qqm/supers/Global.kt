package com.synotor.qqm.supers

import pt.synotor.walkmebase.utils.formatNumber

/** Settings and formats shared by v7's screens. */
object Global {
    /** Whether purchases are reported to the "fivetubes" trackers (none here). */
    var allowFivetubesTracks = false

    fun formatGoldBars(goldBars: Long): String = formatNumber(goldBars)
}
