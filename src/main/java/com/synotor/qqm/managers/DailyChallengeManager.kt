package com.synotor.qqm.managers

/** The daily challenge being played: whether a lost one may still be saved by watching a video (once). */
object DailyChallengeManager {
    var canWatchVideo = false
}
