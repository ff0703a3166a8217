package com.aldazo.quemquersermilionario.store

import android.content.Intent
import android.view.View
import com.aldazo.quemquersermilionario.lib.FinalScreenActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.run.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13, the ads: on the game-over screen a rewarded video (ad stand-in: watched) gives its lifeline, once. */
@RunWith(RobolectricTestRunner::class)
class FinalScreenAdsTest {
    @Test
    fun aRewardedVideoOnTheGameOverScreenGivesALifelineOnce() {
        val main = Drive.main().get()
        // The game screen ends a lost game this way (QuestionActivity): the game itself is issue 6's.
        FinalScreenActivity.viewType = FinalScreenActivity.FinalScreenType.FinalScreenGameResultGameOver
        val screen = Start.open(Intent(main, FinalScreenActivity::class.java))
        val offer = "Watch a video to win a lifeline"
        assertTrue(Start.texts(screen).contains(offer))
        screen.findViewById<View>(R.id.ll_ExtraLifelineVideo).performClick()
        Drive.idle(6000)
        assertEquals(1L, LifelineManager.getExtraLifelines())
        assertFalse(Start.texts(screen).contains(offer))
    }
}
