/*
 * Checks the profile screen and the avatar choice for a new account: the sign-up achievement, the
 * statistics list, and the difference between locked and free avatars. It also follows the chosen
 * picture to the main screen and to the server's copy of the account. Avatars are picked through
 * the grid of SelectAvatarDialog with performItemClick. Each choice is read back from
 * PreferencesManager and from GameServerStandIn.accounts. The local sync helper opens the ranking
 * to start a sync, then waits for a marker task queued behind it on AsyncTask.SERIAL_EXECUTOR.
 */
package com.aldazo.quemquersermilionario.lib.social

import android.content.Intent
import android.os.AsyncTask
import android.widget.GridView
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import com.aldazo.quemquersermilionario.lib.MainScreenActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.popup.AvatarDialog
import com.aldazo.quemquersermilionario.lib.popup.SelectAvatarDialog
import com.aldazo.quemquersermilionario.lib.social.Social.clickId
import com.aldazo.quemquersermilionario.lib.social.Social.next
import com.aldazo.quemquersermilionario.lib.social.Social.until
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.lib.views.lists.avatar.AvatarItem
import com.aldazo.quemquersermilionario.lib.views.lists.profile.AchievementRowView
import com.aldazo.quemquersermilionario.run.Start
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.GameServerStandIn
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Test
    fun theProfileShowsStatsAndAchievementsAndTheChosenAvatarShowsOnTheMainScreen() {
        val main = Social.start()
        val ana = Social.name("Ana")
        Social.signUp(main, ana)
        clickId(main.window.decorView, LiteR.id.userProfileButton)
        val profile = next()
        // The profile fills in in the background; the player's name appearing marks it as loaded.
        until("the profile") { Social.texts(profile.window.decorView).contains(ana) }
        // the sign-up's achievement pops up first; once it is closed the list shows it unlocked
        Social.closeAchievements()
        val texts = Social.texts(profile.window.decorView)
        assertTrue(texts.containsAll(listOf("Level 1", "Statistics", "Best game", "Multiplayer", "Podium")))
        // The list's adapter is wrapped in a HeaderViewListAdapter, so it is unwrapped to reach
        // the rows themselves.
        val list = (profile.findViewById<ListView>(LiteR.id.profileListView).adapter as HeaderViewListAdapter).wrappedAdapter
        assertTrue((0 until list.count).any { list.getItem(it) is AchievementRowView })
        assertTrue(AchievementsManager.getAchievements().any { it!!.unlocked })

        clickId(profile.window.decorView, LiteR.id.editPictureButton)
        // first is used rather than the top dialog, because other dialogs may still be open on top
        // of it.
        val grid = Social.dialogs().first { it is SelectAvatarDialog }.window!!.decorView.findViewById<GridView>(R.id.avatarGridView)
        val items = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as AvatarItem }
        // a locked avatar only tells why it is locked
        val locked = items.indexOfFirst { it.isLocked }
        // The click goes through the grid with no view; both the position and the id are the
        // item's index.
        grid.performItemClick(null, locked, locked.toLong())
        Social.idle()
        assertTrue(Social.dialogs()[0] is AvatarDialog && Social.dialogTexts().contains("Avatar locked"))
        // The photo preference is still empty, because the locked item saved nothing.
        assertEquals("", PreferencesManager.getUserPhoto())
        // The lock popup is closed first, so the next tap reaches the grid's dialog.
        Social.clickId(Social.dialogs()[0].window!!.decorView, R.id.btn_close_popup)
        // The first free item that is an avatar, which skips the letters item.
        val chosen = items.indexOfFirst { !it.isLocked && it.isAvatar() }
        grid.performItemClick(null, chosen, chosen.toLong())
        until("the avatar dialog closed") { Social.dialogs().none { it is SelectAvatarDialog } }
        // The saved photo value is the item's own text.
        assertEquals(items[chosen].text, PreferencesManager.getUserPhoto())

        // the main screen shows the picture instead of the name's initials
        val again = Start.open(Intent(main, MainScreenActivity::class.java))
        val picture = again.findViewById<LetterImageView>(LiteR.id.userPictureImageView)
        // No letter and a set drawable mean the view is showing the picture instead of the
        // initials.
        assertNull(picture.letter)
        assertTrue(picture.drawable != null)

        // the ranking's sync stores it on the server; the name's letters chosen again hold through the next sync
        val id = PreferencesManager.getUserId()
        fun sync() {
            clickId(main.window.decorView, LiteR.id.rankingButton)
            // The ranking activity has to be built and shown for its sync to start.
            next()
            // the sync is an AsyncTask, and those run one after another: it is done once a task queued after it runs
            val done = CountDownLatch(1)
            AsyncTask.SERIAL_EXECUTOR.execute { done.countDown() }
            until("the sync") { done.count == 0L }
        }
        sync()
        // The first sync carried the chosen avatar's text up to the server's account.
        assertEquals(items[chosen].text, GameServerStandIn.accounts[id]!!.photo)
        // The profile activity is still open behind the main screen, so its edit button works
        // again here.
        clickId(profile.window.decorView, LiteR.id.editPictureButton)
        val letters = items.indexOfFirst { it.isLetters }
        Social.dialogs().first { it is SelectAvatarDialog }.window!!.decorView.findViewById<GridView>(R.id.avatarGridView)
            .performItemClick(null, letters, letters.toLong())
        sync()
        // The letters choice leaves the photo preference empty, and the sync does not bring the
        // server's older picture back down.
        assertEquals("", PreferencesManager.getUserPhoto())
        // The view now shows the first character of the name, for example "A" for "Ana4821".
        assertEquals(ana.take(1), Start.open(Intent(main, MainScreenActivity::class.java)).findViewById<LetterImageView>(LiteR.id.userPictureImageView).letter)
    }
}
