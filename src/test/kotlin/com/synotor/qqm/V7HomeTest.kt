package com.synotor.qqm

import android.content.Intent
import android.view.View
import com.aldazo.quemquersermilionario.game.Game
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.lib.MultiplayerActivity
import com.aldazo.quemquersermilionario.lib.ProfileActivity
import com.aldazo.quemquersermilionario.lib.RankingActivity
import com.aldazo.quemquersermilionario.lib.account.Drive
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.qqm.managers.notifications.SpecialPopUpManager
import com.synotor.qqm.managers.numberOfGames
import com.synotor.qqm.supers.App
import com.synotor.qqm.views.dialogs.AnnouncementDialog
import com.synotor.qqm.views.dialogs.WelcomeDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import pt.synotor.walkmebase.utils.formatPoints
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager as V6Preferences

/** v7's home screen, opened by its intent after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7HomeTest {
    @get:Rule val windows = Play.shownWindows()

    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    private val app get() = RuntimeEnvironment.getApplication()

    /** Taps a view of the screen (or of its newest dialog) and names the screen that opens. */
    private fun opens(root: View, id: Int): String {
        while (shadowOf(app).nextStartedActivity != null) { }
        Play.clickId(root, id)
        return Start.next().component!!.className
    }

    @Test
    fun theHomeScreenShowsV6sPlayerAndItsButtonsOpenV7sAndV6sScreens() {
        // as in a new process (the sandbox keeps statics between tests)
        SpecialPopUpManager.isNewUser = false
        numberOfGames = 0
        val main = Play.start()
        Drive.facebookLogin(main)
        // v6's money: a game with one right answer, then the player walks away
        val q = Play.newGame(main, R.id.gameModeNormalImageButton)
        Game.answer(q, true)
        Game.nextQuestion(q)
        Play.clickId(q.window.decorView, R.id.icn_arrowRight)
        Play.click("Yes")
        Game.nextScreen()

        val controller = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().visible()
        val home = controller.get()
        Play.idle(1000)
        // the player made from v6's: its name, money and starting gold
        assertEquals(V6Preferences.getUserName(), home.binding.userNameTextView.text.toString())
        assertEquals(V6Preferences.getUserName(), App.user.name)
        assertEquals(formatPoints(100L, false), home.binding.userPointsTextView.text.toString())
        assertEquals("250", home.binding.userCurrentGoldTextView.text.toString())

        // what's new shows once: closed, the screen shown again has no pop-up
        val whatsNew = Play.dialog<AnnouncementDialog>()!!
        Play.idle(2000)
        Play.clickId(whatsNew.window!!.decorView, R.id.popupButton1)
        Play.idle(2000)
        controller.pause().resume()
        Play.idle(1000)
        assertNull(Play.dialog<AnnouncementDialog>())

        // its buttons: v7's screens, and v6's where v7's screen is joined to v6's
        val screen = home.window.decorView
        assertEquals(SettingsActivity::class.java.name, opens(screen, R.id.settingsButton))
        assertEquals(StoreActivity::class.java.name, opens(screen, R.id.storeButton))
        assertEquals(CollectionsActivity::class.java.name, opens(screen, R.id.cardsButton))
        assertEquals(DailyBonusActivity::class.java.name, opens(screen, R.id.bonusWheelImageView))
        assertEquals(ChatListActivity::class.java.name, opens(screen, R.id.multiplayerChatsContainer))
        assertEquals(RankingActivity::class.java.name, opens(screen, R.id.rankingButton))
        assertEquals(MultiplayerActivity::class.java.name, opens(screen, R.id.multiplayerGamesContainer))
        assertEquals(ProfileActivity::class.java.name, opens(screen, R.id.profileButton))
        assertEquals(App.user.name, ProfileActivity.user!!.name)

        // play: a mode in v6's mode dialog, the questions dealt, v7's game
        Play.clickId(screen, R.id.playButton)
        assertEquals(GameActivity::class.java.name, opens(Play.dialogs()[0].window!!.decorView, R.id.gameModeNormalImageButton))
        // multiplayer: a category in v6's category dialog, then the choice of an opponent
        Play.clickId(screen, R.id.multiplayerButton)
        assertEquals(MultiPlayerSelectTypeActivity::class.java.name,
            opens(Play.dialogs()[0].window!!.decorView, R.id.categoryHistoryImageButton))
    }

    @Test
    fun theUpdateBonusPaysTheGoldItShowsOnce() {
        Play.start()
        val home = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().visible()
        // a visit: the pop-ups shown are closed (as with the back key), the screen shown again
        fun visit() {
            Play.dialogs().forEach { it.cancel() }
            Play.idle(1000)
            home.pause().resume()
            Play.idle(2000)
        }
        // the visits before: the welcome and what's new, then one that notes the version
        while (Play.dialogs().any { it is AnnouncementDialog || it is WelcomeDialog }) visit()
        visit()
        assertNull(Play.dialog<AnnouncementDialog>())

        // the game is updated: the next visit offers its bonus, closed with OK its gold is the player's
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode++
        visit()
        val gold = App.user.goldBars
        assertTrue(Play.dialogTexts().contains("+50"))
        Play.click("OK")
        Play.until("the bonus is paid") { App.user.goldBars == gold + 50 }
        App.UserDB().openHelper.readableDatabase.query("SELECT reason FROM gold_history WHERE after = ${gold + 50}").use {
            assertTrue(it.moveToFirst() && it.getString(0) == "UPDATE BONUS")
        }
        // once
        visit()
        assertNull(Play.dialog<AnnouncementDialog>())
        assertEquals(gold + 50, App.user.goldBars)
        assertEquals("${gold + 50}", home.get().binding.userCurrentGoldTextView.text.toString())
    }
}
