package com.aldazo.quemquersermilionario.store

import android.app.Activity
import android.content.Intent
import android.view.View
import com.aldazo.quemquersermilionario.lib.FinalScreenActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.utils.Constants
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.run.Start
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

/**
 * The ads: on the game-over screen a rewarded video (ad stand-in: watched) gives its lifeline, once; with the
 * debug screen's "Force 5s Ad" the code asks for an interstitial instead, and its closing gives the lifeline.
 */
@RunWith(RobolectricTestRunner::class)
class FinalScreenAdsTest {
    @After
    fun noForcedAd() { Constants.FORCE_5S_AD_CHECKBOX = false }

    /**
     * The game screen ends a lost game this way (QuestionActivity). The button turns
     * between its lifeline and no-ads faces every 2.5 s: frames run only as the clock moves, so it opens on the first.
     */
    private fun gameOver(): Activity {
        val main = Drive.main().get()
        ShadowChoreographer.setPaused(true)
        FinalScreenActivity.viewType = FinalScreenActivity.FinalScreenType.FinalScreenGameResultGameOver
        return Start.open(Intent(main, FinalScreenActivity::class.java))
    }

    @Test
    fun aRewardedVideoOnTheGameOverScreenGivesALifelineOnce() {
        val screen = gameOver()
        val offer = "Watch a video to win a lifeline"
        assertTrue(Start.texts(screen).contains(offer))
        screen.findViewById<View>(R.id.ll_ExtraLifelineVideo).performClick()
        Drive.idle(6000)
        assertEquals(1L, LifelineManager.getExtraLifelines())
        assertFalse(Start.texts(screen).contains(offer))
    }

    @Test
    fun aForcedInterstitialGivesTheLifelineWhenItCloses() {
        val screen = gameOver()
        Constants.FORCE_5S_AD_CHECKBOX = true
        screen.findViewById<View>(R.id.ll_ExtraLifelineVideo).performClick()
        Drive.idle(1000)
        assertEquals(1L, LifelineManager.getExtraLifelines())
    }
}
