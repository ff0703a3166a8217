/*
 * Follows a push from a finished random-opponent turn to the notification it shows and to the
 * screens that opening it starts. It also covers a push that carries no text. The first test
 * builds the game and then, logged in as Ana, calls ParseManager.sendPushWithSenderName itself. It
 * checks the shadow NotificationManager for the notification's text and channel. The
 * notification's content intent is passed back into ParseNotificationReceiver through a
 * ContextWrapper that records the intents sent to startActivitiesAsUser; the last one is opened to
 * reach multiplayer. The second test gives the receiver an empty data payload and expects a
 * broadcast instead of a notification.
 */
package com.aldazo.quemquersermilionario.lib.social

import android.app.NotificationManager
import android.content.ContextWrapper
import android.content.Intent
import android.os.Bundle
import android.os.UserHandle
import com.aldazo.quemquersermilionario.lib.MultiplayerActivity
import com.aldazo.quemquersermilionario.lib.SplashActivity
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.popup.RandomOpponentDialog
import com.aldazo.quemquersermilionario.lib.social.Social.clickId
import com.aldazo.quemquersermilionario.lib.social.Social.games
import com.aldazo.quemquersermilionario.lib.social.Social.next
import com.aldazo.quemquersermilionario.lib.social.Social.texts
import com.aldazo.quemquersermilionario.lib.social.Social.until
import com.aldazo.quemquersermilionario.lib.utils.ParseNotificationReceiver
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.run.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Both are getters, so they are read again on each use instead of being kept from the time the
     * class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    @Test
    fun aRandomOpponentsFinishedTurnPushesANotificationThatOpensMultiplayer() {
        val main = Social.start()
        val ana = Social.name("Ana")
        val bob = Social.name("Bob")
        Social.signUp(main, ana)
        // Ana's id is taken while she is logged in; it is later the push's recipient.
        val anaId = PreferencesManager.getUserId()
        var mp = Social.multiplayer(main)
        clickId(mp.window.decorView, LiteR.id.randomOpponentContainer)
        // One right answer and then a wrong one give Ana 100 €, the score Bob then fails to beat.
        Social.play(next(), 1)
        Social.closeAchievements()
        Social.logOut(main)

        // Bob's random opponent is Ana, who played first; his finished turn pushes to her devices, and this one is Bob's now
        Social.signUp(main, bob)
        mp = Social.multiplayer(main)
        clickId(mp.window.decorView, LiteR.id.randomOpponentContainer)
        assertTrue(Social.dialogs()[0] is RandomOpponentDialog)
        val result = Social.play(next(), 0)
        assertTrue(texts(result.window.decorView).containsAll(listOf("You lost", bob, "0 €", ana, "100 €")))
        Social.closeAchievements()
        // Bob's game gives no notification on this device.
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        Social.logOut(main)

        // on a device where Ana is logged in, that push (sent as Bob's device sends it) shows
        Social.logIn(main, ana)
        ParseManager.sendPushWithSenderName(bob, anaId, true)
        // The notification is posted in the background, so the test waits for it.
        until("the push") { shadowOf(notifications).allNotifications.isNotEmpty() }
        val push = shadowOf(notifications).allNotifications.single()
        // "android.text" is the key under which a notification's extras hold its body text.
        assertEquals("$bob has finished your challenge!", push.extras.getString("android.text"))
        assertEquals("Millionaire", notifications.getNotificationChannel(push.channelId).name)

        // Ana opens the notification: the splash, then multiplayer over the main screen
        val started = ArrayList<Intent>()
        val system = object : ContextWrapper(app) {
            override fun startActivitiesAsUser(intents: Array<Intent>, options: Bundle?, user: UserHandle): Int {
                started.addAll(intents)
                return 0
            }
        }
        // savedIntent is the Intent wrapped inside the notification's PendingIntent.
        ParseNotificationReceiver().onReceive(system, shadowOf(push.contentIntent).savedIntent)
        // Only the last intent recorded is checked, and it must start the splash screen.
        assertEquals(SplashActivity::class.java.name, started.last().component!!.className)
        Start.open(started.last())
        // Starting the splash leads on to MultiplayerActivity, which next() picks up as the
        // following screen.
        mp = next()
        assertTrue(mp is MultiplayerActivity)
        until("the game") { games(mp, "Completed challenges").isNotEmpty() }
        // Seen from Ana's side, Bob's 0 € against her 100 € reads as "You won".
        assertEquals(listOf(bob, "You won"), texts(games(mp, "Completed challenges")[0]))
    }

    @Test
    fun aPushWithoutTextShowsNoNotificationButTellsMultiplayerToReload() {
        // The data holds an empty JSON object, so there is no text to show.
        ParseNotificationReceiver().onReceive(app, Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{}"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // The broadcast's action is the package name followed by "_parse_notification_received".
        assertEquals(app.packageName + "_parse_notification_received", shadowOf(app).broadcastIntents.last().action)
    }
}
