/*
 * Checks that the ranking orders players by score and marks the player's own row. It also checks
 * that a profile opened from the ranking can follow and unfollow, looking at the screen, at
 * GameServerStandIn.accounts and at PreferencesManager. Ana scores 100 € in a time-trial game. Bob
 * signs up without playing, so he should rank below her with 0.
 */
package com.aldazo.quemquersermilionario.lib.social

import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.social.Social.clickId
import com.aldazo.quemquersermilionario.lib.social.Social.next
import com.aldazo.quemquersermilionario.lib.social.Social.until
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.GameServerStandIn
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR

@RunWith(RobolectricTestRunner::class)
class RankingTest {
    @Test
    fun theRankingOrdersThePlayersAndOpensAProfileToFollowAndUnfollow() {
        val main = Social.start()
        val ana = Social.name("Ana")
        val bob = Social.name("Bob")
        Social.signUp(main, ana)
        // Ana's id is kept to compare against Bob's follows later.
        val anaId = PreferencesManager.getUserId()
        // a time-trial game of one right answer (100 €), synced when its final screen is done
        clickId(main.window.decorView, LiteR.id.newGameButton)
        clickId(Social.dialogs()[0].window!!.decorView, R.id.gameModeTimeTrialImageButton)
        // One right answer and then a wrong one give 100 €.
        Social.play(next(), 1)
        Social.closeAchievements()
        Social.logOut(main)
        Social.signUp(main, bob)
        val bobId = PreferencesManager.getUserId()

        clickId(main.window.decorView, LiteR.id.rankingButton)
        val ranking = next()
        // The ranking arrives in the background; the wait ends once Ana is listed.
        until("the ranking") { Social.ranking(ranking).any { it.name == ana } }
        // Only section 2, the world list, is compared, so a copy of a player in another section
        // cannot be picked.
        val world = Social.ranking(ranking).filter { it.section == 2 }
        val anaRow = world.first { it.name == ana }
        val bobRow = world.first { it.name == bob }
        // A lower position means a higher place, so Ana must come before Bob.
        assertTrue(anaRow.position < bobRow.position)
        assertEquals(listOf(100L, 0L), listOf(anaRow.score, bobRow.score))
        // the player's own place
        assertTrue(Social.row(ranking, bobRow).isMe && !Social.row(ranking, anaRow).isMe)

        Social.row(ranking, anaRow).performClick()
        val profile = next()
        until("the profile") { Social.texts(profile.window.decorView).contains(ana) }
        // Her profile shows the same 100 € score as the ranking.
        assertTrue(Social.texts(profile.window.decorView).contains("100 €"))
        // The same button toggles: this first press follows Ana.
        clickId(profile.window.decorView, LiteR.id.addAsFriendButton)
        until("followed") { Social.texts(profile.window.decorView).contains("- Friends") }
        // The server's follows for Bob hold exactly Ana's id, and the device's friend list matches
        // it.
        assertEquals(setOf(anaId), GameServerStandIn.accounts[bobId]!!.follows)
        assertEquals(listOf(anaId), PreferencesManager.getUserAddedFriends())
        // The second press unfollows her.
        clickId(profile.window.decorView, LiteR.id.addAsFriendButton)
        until("unfollowed") { Social.texts(profile.window.decorView).contains("+ Friends") }
        // Only the server's side is checked after the unfollow.
        assertTrue(GameServerStandIn.accounts[bobId]!!.follows.isEmpty())
    }
}
