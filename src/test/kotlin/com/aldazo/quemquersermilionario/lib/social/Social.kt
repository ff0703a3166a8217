package com.aldazo.quemquersermilionario.lib.social

import android.app.Activity
import android.app.ProgressDialog
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.aldazo.quemquersermilionario.lib.LoginActivity
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingSimpleUser
import com.aldazo.quemquersermilionario.lib.fragments.RankingFragment
import com.aldazo.quemquersermilionario.lib.popup.AchievementDialog
import com.aldazo.quemquersermilionario.lib.popup.LevelReachedDialog
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.lib.views.lists.ranking.RankingListItem
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import com.aldazo.quemquersermilionario.lib.R as LibR

/** Test helper for the social jobs' tests: runs the main looper and does what a player does. */
object Social {

    /** Runs the main looper for ms of its clock, giving background threads real time too. */
    fun idle(ms: Long = 300) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 100)))
            // A frame for the dialogs, as when the system shows and draws their windows: their
            // pictures count as visible (a Lottie animation plays only then) and their view
            // animations (the fade-outs that close dialogs) move on.
            for (d in dialogs()) for (v in views(d.window!!.decorView)) {
                if (v is ImageView) v.drawable?.takeIf { !it.isVisible }?.setVisible(true, false)
                v.animation?.let {
                    it.getTransformation(AnimationUtils.currentAnimationTimeMillis(), Transformation())
                    if (it.hasEnded()) v.clearAnimation()
                }
            }
            Thread.sleep(5)
            left -= 100
        }
    }

    fun until(what: String, timeoutMs: Long = 15000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never: $what")
            idle(100)
        }
    }

    /** The program from its launcher to the main screen, with the privacy policy accepted. */
    fun start(): Activity {
        ShadowChoreographer.setPaused(true)
        val main = Start.launch()
        // the consent is asked once per JVM
        if (texts(main.window.decorView).contains("Accept")) click("Accept", main)
        return main
    }

    /** A player name (and e-mail) of its own for each run: the stand-ins keep accounts for the whole JVM. */
    fun name(first: String) = first + (1000..9999).random()

    // the screens and dialogs as the game tests read them
    fun dialogs() = Play.dialogs()

    fun views(root: View) = Play.views(root)

    fun texts(root: View) = Play.texts(root)

    fun dialogTexts() = Play.dialogTexts()

    /** Clicks the view showing this text: in the newest dialog first, then in the activity. */
    fun click(text: String, activity: Activity? = null) {
        val roots = dialogs().map { it.window!!.decorView } + listOfNotNull(activity?.window?.decorView)
        for (root in roots) {
            val v = views(root).firstOrNull { it is TextView && it.text.toString() == text } ?: continue
            var c: View? = v
            while (c != null && !c.hasOnClickListeners()) c = c.parent as? View
            (c ?: v).performClick()
            idle(300)
            return
        }
        throw AssertionError("no '$text' in ${dialogTexts()} / ${activity?.let { texts(it.window.decorView) }}")
    }

    fun clickId(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        idle(300)
    }

    /** Taps away the achievement pop-ups a screen shows, as a player does. */
    fun closeAchievements() {
        idle(1000)
        while (true) {
            val d = dialogs().firstOrNull { it is AchievementDialog } ?: return
            d.window!!.decorView.findViewById<View>(android.R.id.content).performClick()
            idle(1500)
        }
    }

    /** The next screen the program opens, built and shown. */
    fun next(timeoutMs: Long = 15000): Activity = Start.open(Start.next(timeoutMs))

    /** Signs up from the main screen through the login screen (the question factory asks for it). */
    fun signUp(main: Activity, name: String) {
        clickId(main.window.decorView, R.id.questionFactoryImageButton)
        click("Log in")
        val login = Robolectric.buildActivity(LoginActivity::class.java, Start.next()).setup()
        clickId(login.get().window.decorView, R.id.btn_registo)
        val signUp = next()
        fill(signUp, R.id.nameTextView to name, R.id.emailTextView to "$name@example.com",
            R.id.passwordTextView to "secret1", R.id.confirmPasswordTextView to "secret1")
        clickId(signUp.window.decorView, R.id.signupButton)
        until("signed up as $name") { signUp.isFinishing }
        // back on the login screen, which closes after a sign-up
        login.pause().resume()
    }

    fun logIn(main: Activity, name: String) {
        clickId(main.window.decorView, R.id.questionFactoryImageButton)
        click("Log in")
        val login = next()
        fill(login, R.id.txt_username to "$name@example.com", R.id.txt_password to "secret1")
        clickId(login.window.decorView, R.id.btn_login)
        until("logged in as $name") { login.isFinishing }
    }

    fun logOut(main: Activity) {
        clickId(main.window.decorView, R.id.settingsImageButton)
        val settings = next()
        clickId(settings.window.decorView, R.id.logoutButton)
        click("Yes")
        // the logout task runs after the tasks queued before it (a final screen's sync): done when its progress closes
        until("logged out") { !PreferencesManager.hasLogin() && dialogs().none { it is ProgressDialog } }
        settings.finish()
    }

    fun fill(activity: Activity, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) activity.findViewById<EditText>(id).setText(text)
    }

    /** Multiplayer, as the game mode dialog of a new game opens it. */
    fun multiplayer(main: Activity): Activity {
        clickId(main.window.decorView, R.id.newGameButton)
        clickId(dialogs()[0].window!!.decorView, LibR.id.gameModeMultiplayerImageButton)
        val mp = next()
        // its games and friends load in a task queued behind the ones before it (a screen's sync): its spinner stops then
        until("the games loaded") { !mp.findViewById<SwipyRefreshLayout>(LibR.id.swipyrefreshlayout).isRefreshing }
        idle(1500)
        return mp
    }

    /** The players of the ranking's first tab (all time), in list order: the friends, then the world. */
    fun ranking(ranking: Activity): List<RankingSimpleUser> {
        val list = rankingList(ranking) ?: return emptyList()
        return (0 until list.count).mapNotNull { list.getItemAtPosition(it) as? RankingSimpleUser }
    }

    private fun rankingList(ranking: Activity) = (ranking as FragmentActivity).supportFragmentManager.fragments
        .filterIsInstance<RankingFragment>().firstOrNull { it.tab == 0 }?.view?.findViewById<ListView>(LibR.id.listViewRanking)

    /** Scrolls the ranking to a player's row. */
    fun row(ranking: Activity, user: RankingSimpleUser): RankingListItem {
        val list = rankingList(ranking)!!
        list.setSelection((0 until list.count).first { list.getItemAtPosition(it) === user })
        idle()
        return views(list).filterIsInstance<RankingListItem>().first { it.user === user }
    }

    /** The rows of the multiplayer list under a section title ("Your turn", "Their turn", "Completed challenges"). */
    fun games(mp: Activity, section: String): List<View> {
        val rows = LinkedHashMap<String, ArrayList<View>>()
        var current = ""
        for (v in views(mp.findViewById(R.id.multiplayerListView))) {
            if (v is TextView && v.text.toString() in listOf("Your turn", "Their turn", "Completed challenges")) current = v.text.toString()
            if (v.id == LibR.id.ll_root_multiplayer_item) rows.getOrPut(current) { ArrayList() }.add(v)
        }
        return rows[section] ?: emptyList()
    }

    /** Plays a game: `right` right answers, then a wrong one; returns the final screen. */
    fun play(q: Activity, right: Int): Activity {
        for (n in 0..right) {
            val answers = { (1..4).mapNotNull { q.findViewById<Button>(q.resources.getIdentifier("btn_resposta_$it", "id", q.packageName)) } }
            until("answers shown") { answers().size == 4 && answers().all { it.isShown && it.isEnabled } }
            idle(1500)
            val question = GameManager.getCurrentQuestion()
            answers().first { question.isCorrectAnswer(it.text.toString()) == (n < right) }.performClick()
            idle(100)
            if (dialogTexts().contains("Yes")) click("Yes")
            if (n < right) {
                val index = GameManager.currentQuestionIndex
                until("next question", 30000) {
                    dialogs().firstOrNull { it is LevelReachedDialog }?.let { clickId(it.window!!.decorView, LibR.id.continueButtonLinearLayout) }
                    GameManager.currentQuestionIndex != index
                }
            }
        }
        val end = next(30000)
        idle(2000)
        return end
    }
}
