/*
 * Callbacks for reward-video display, start, hide, error and reward events, plus a nullable host
 * Activity.
 */
package com.synotor.wmads.interfaces

import android.app.Activity

interface IWMRewardVideoDelegate {
    fun videoDidHide()
    fun onWillDisplayRewardVideo()
    fun onWillStartRewardVideo()
    fun rewardVideoGiveReward(rewarded: Boolean)
    fun onVideoError()
    val activityContext: Activity?
}
