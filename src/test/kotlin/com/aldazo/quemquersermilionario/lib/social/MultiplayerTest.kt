/*
 * Takes two freshly named accounts through a whole multiplayer round, using the Social helper for
 * every tap, wait and screen hand-off under Robolectric. Bob follows Ana from the ranking and
 * sends her two challenges, one played with two right answers and one with none. After a log-out
 * and log-in, Ana accepts and plays one challenge and rejects the other. The checks cover the list
 * sections, the result screens and the summary. Each next() call picks up the activity that the
 * click just before it started, so the steps must stay in this order.
 */
package com.aldazo.quemquersermilionario.lib.social

import android.view.View
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.popup.AcceptChallengeDialog
import com.aldazo.quemquersermilionario.lib.popup.SelectFriendDialog
import com.aldazo.quemquersermilionario.lib.social.Social.click
import com.aldazo.quemquersermilionario.lib.social.Social.clickId
import com.aldazo.quemquersermilionario.lib.social.Social.games
import com.aldazo.quemquersermilionario.lib.social.Social.next
import com.aldazo.quemquersermilionario.lib.social.Social.texts
import com.aldazo.quemquersermilionario.lib.social.Social.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR

@RunWith(RobolectricTestRunner::class)
class MultiplayerTest {
    @Test
    fun aFriendsChallengesAreAcceptedAndPlayedOrRefusedWithTheResultAndHistoryShown() {
        val main = Social.start()
        // Each name gets a random four-digit suffix, for example "Ana4821", so accounts left by
        // other tests in the same JVM do not clash.
        val ana = Social.name("Ana")
        val bob = Social.name("Bob")
        Social.signUp(main, ana)
        Social.logOut(main)
        // Signing up leaves the new account logged in, so Bob is the current player from here on.
        Social.signUp(main, bob)
        // Bob follows Ana (ranking, her profile): she is then among his multiplayer friends
        clickId(main.window.decorView, LiteR.id.rankingButton)
        // next() must come straight after the click that starts the screen it should return.
        val ranking = next()
        // The ranking loads in the background, so until keeps idling the main looper, for up to 15
        // s by default, until Ana's row is there.
        until("Ana in the ranking") { Social.ranking(ranking).any { it.name == ana } }
        // row scrolls the list to Ana first, so her row view has been built before it is clicked.
        Social.row(ranking, Social.ranking(ranking).first { it.name == ana }).performClick()
        val profile = next()
        until("her profile") { texts(profile.window.decorView).contains("+ Friends") }
        clickId(profile.window.decorView, LiteR.id.addAsFriendButton)
        until("followed") { texts(profile.window.decorView).contains("- Friends") }

        // a challenge from the friends list, played first by Bob, then one more from his result screen
        var mp = Social.multiplayer(main)
        clickId(mp.window.decorView, LiteR.id.challengeAFriendContainer)
        // Ana is only offered in the friend dialog because Bob followed her above.
        assertTrue(Social.dialogs()[0] is SelectFriendDialog && Social.dialogTexts().contains(ana))
        click("Play")
        // Two right answers and then a wrong one give Bob 200 €; Ana has not played yet, so her
        // score shows as "-".
        var result = Social.play(next(), 2)
        assertTrue(texts(result.window.decorView).containsAll(listOf("Waiting for an opponent", bob, "200 €", ana, "-")))
        Social.closeAchievements()
        clickId(result.window.decorView, LiteR.id.playButton)
        // This second challenge is played with no right answers, so Bob leaves it at 0 €.
        result = Social.play(next(), 0)
        Social.closeAchievements()
        Social.logOut(main)

        // Ana accepts the newest challenge and plays it, and refuses the other
        Social.logIn(main, ana)
        mp = Social.multiplayer(main)
        until("her turn") { games(mp, "Your turn").size == 2 }
        val challenges = games(mp, "Your turn")
        // Both rows carry Bob's name as their first text, because he is the challenger.
        assertEquals(listOf(bob, bob), challenges.map { texts(it)[0] })
        challenges[0].performClick()
        Social.idle()
        assertTrue(Social.dialogs()[0] is AcceptChallengeDialog)
        click("Accept")
        result = Social.play(next(), 1)
        // The opponent's "0 €" and "Correct: 0" show that challenges[0] was the second challenge,
        // the one Bob played with no right answer.
        assertTrue(texts(result.window.decorView).containsAll(listOf("You won", ana, "100 €", "Correct: 1", bob, "0 €", "Correct: 0")))
        Social.closeAchievements()
        result.finish()
        mp.finish()
        // Both screens are closed and multiplayer is opened again, so the list is built anew
        // instead of reusing its old rows.
        mp = Social.multiplayer(main)
        until("her turn") { games(mp, "Your turn").isNotEmpty() }
        games(mp, "Your turn")[0].performClick()
        Social.idle()
        click("Reject")
        // The wait ends only when the refused game has also moved into the completed section,
        // which gives two rows.
        until("refused") { games(mp, "Completed challenges").size == 2 }
        assertTrue(games(mp, "Your turn").isEmpty())
        assertEquals(listOf(listOf(bob, "You won"), listOf(bob, "Refused")), games(mp, "Completed challenges").map { texts(it) })

        // the history with Bob
        games(mp, "Completed challenges")[0].findViewById<View>(R.id.seeChallengesSummaryImageButton).performClick()
        val summary = next()
        val shown = texts(summary.window.decorView)
        // Index 0 of the summary's texts is skipped. Wins of 1 and 0 show that the refused
        // challenge counted as a win for neither player.
        assertEquals(listOf("Summary", ana, "100 €", bob, "0 €", "Wins", "1", "0"), shown.subList(1, 9))
    }
}
