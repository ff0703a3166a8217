package com.synotor.qqm

import android.os.SystemClock
import android.view.View

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityGoldDropBinding
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.views.dialogs.GoldRainFinalDialog
import com.synotor.qqm.views.dialogs.GoldRainRulesDialog
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMRewardedAd

import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize

/**
 * The gold rain: after its rules, gold bars fall for GAME_TIME and each one the player taps is
 * caught (goldWon). GoldRainFinalDialog then adds what was caught to the player's gold; once a
 * visit, a video gives another rain.
 */
class GoldDropActivity : SuperActivity(), View.OnClickListener, IWMRewardedAd {

    lateinit var binding: ActivityGoldDropBinding

    private var endTime = 0L
    private var canWatchVideo = true
    private var didWatchVideo = false
    private var musicStream = 0

    override fun doPostCreateInit() {
        super.doPostCreateInit()
        binding = ActivityGoldDropBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener(this)
        binding.rainView.onCatch = {
            goldWon++
            MediaUtils.play(1, "goldRainClick")
            refreshView()
        }

        goldWon = 0
        WMAdManager.loadRewardedAd(this)
        GoldRainRulesDialog(this) { startRain() }.showDialog(this)
    }

    override fun refreshView() {
        binding.screenTitleTextView.text = localize(R.string.goldRain)
        binding.userCurrentGoldTextView.text = formatNumber(goldWon)
        binding.timerTextView.text = ((maxOf(endTime - SystemClock.uptimeMillis(), 0) + 999) / 1000).toString()
    }

    fun startRain() {
        goldWon = 0
        endTime = SystemClock.uptimeMillis() + GAME_TIME
        musicStream = MediaUtils.play(1, "goldRainBackground", true)
        binding.rainView.doAnimation()
        updateGameTime()
    }

    /** The time left, each second until the rain ends. */
    fun updateGameTime() {
        if (isFinishing) return
        refreshView()
        val left = endTime - SystemClock.uptimeMillis()
        if (left > 0) {
            binding.timerTextView.postDelayed({ updateGameTime() }, minOf(left, 1000))
        } else {
            endRain()
        }
    }

    private fun endRain() {
        binding.rainView.stop()
        MediaUtils.soundPool.stop(musicStream)
        GoldRainFinalDialog(this, canWatchVideo) { shouldRestart ->
            // the dialog has added what was caught
            goldWon = 0
            if (shouldRestart) {
                canWatchVideo = false
                VideoManager.watchVideo(this, "GoldRain", false)
            } else {
                finish()
            }
        }.showDialog(this)
    }

    override fun onClick(view: View?) {
        if (!userInteractionOn) return
        MediaUtils.play(1, "click")
        if (view?.id == R.id.backButton) doButtonBack()
    }

    override fun onDestroy() {
        binding.rainView.stop()
        MediaUtils.soundPool.stop(musicStream)
        super.onDestroy()
    }

    override fun onRewardedAdShow() {}

    override fun onRewardedAdRewardGiven() {
        didWatchVideo = true
    }

    /** Another rain when the video was watched to its end; otherwise the screen closes. */
    override fun onRewardedAdHide() {
        runOnUiThread {
            if (didWatchVideo) {
                didWatchVideo = false
                startRain()
            } else {
                finish()
            }
        }
    }

    override fun onRewardedAdError() {
        runOnUiThread { finish() }
    }

    companion object {
        /** The gold bars caught in this rain. */
        var goldWon = 0L

        const val GAME_TIME = 30000L
    }
}
