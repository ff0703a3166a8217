package com.aldazo.quemquersermilionario.game

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.os.Environment
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.fragments.QuestionFragment
import com.aldazo.quemquersermilionario.lib.popup.LevelReachedDialog
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.run.Start
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import pt.synotor.consentsdk.ConsentUtils

/** For the game's tests: a player's taps and the main looper's clock. Not a test itself. */
object Play {

    /** The program from its launcher to the main screen, as on a new install, the privacy notice accepted. */
    fun start(): Activity {
        // Frames only as the clock moves: the lifeline buttons spin for as long as they can be used.
        ShadowChoreographer.setPaused(true)
        // What a new process holds (the Robolectric sandbox keeps statics between tests).
        App.firstRunSinceClose = true
        App.isFirstGame = true
        App.showRateApp = false
        // the consent notice fades in only while this is clear; a test that left it unanswered left it set
        ConsentUtils.didAddView = false
        pt.synotor.walkmebase.managers.PreferencesManager.currentShortLanguage = null
        AchievementsManager.getUserAchievements(true)
        // public folders under the external storage root, as on a device (FileProvider's external-path)
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath())
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        val main = Start.launch()
        until("the privacy notice") { views(main.window.decorView).any { it is Button && it.text == "Accept" && it.hasOnClickListeners() } }
        click("Accept", main)
        return main
    }

    /** While a test runs, windows count as shown, as on a device (Robolectric's legacy graphics marks them hidden). */
    fun shownWindows() = object : ExternalResource() {
        override fun before() { System.setProperty("robolectric.areWindowsMarkedVisible", "true") }
        override fun after() { System.clearProperty("robolectric.areWindowsMarkedVisible") }
    }

    /** New game, a mode (and a category), and the question screen it opens. */
    fun newGame(main: Activity, modeButton: Int, categoryButton: Int? = null): Activity {
        clickId(main.window.decorView, R.id.newGameButton)
        clickId(dialogs()[0].window!!.decorView, modeButton)
        if (categoryButton != null) clickId(dialogs()[0].window!!.decorView, categoryButton)
        val q = Start.open(Start.next())
        Game.milestones = 0
        idle(500)
        return q
    }

    /** Runs the main looper for ms of its clock, letting background threads run too. */
    fun idle(ms: Long = 500) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(5)
            left -= step
        }
    }

    fun until(what: String, timeoutMs: Long = 15000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("never: $what; dialogs ${dialogTexts()}")
            idle(100)
        }
    }

    /** The showing dialogs, newest first. */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()

    inline fun <reified T : Dialog> dialog(): T? = dialogs().filterIsInstance<T>().firstOrNull()

    fun views(root: View): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun texts(root: View): List<String> =
        views(root).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    fun dialogTexts(): List<String> = dialogs().flatMap { texts(it.window!!.decorView) }

    /** Taps the view showing this text: in the newest dialog first, then on the screen. */
    fun click(text: String, activity: Activity? = null) {
        val roots = dialogs().map { it.window!!.decorView } + listOfNotNull(activity?.window?.decorView)
        for (root in roots) {
            val v = views(root).firstOrNull { it is TextView && it.text.toString().equals(text, true) } ?: continue
            var c: View? = v
            while (c != null && !c.hasOnClickListeners()) c = c.parent as? View
            (c ?: v).performClick()
            idle(100)
            return
        }
        throw AssertionError("no '$text' in ${dialogTexts()}")
    }

    fun clickId(root: View, id: Int) {
        root.findViewById<View>(id).performClick()
        idle(100)
    }
}

/** The question screen as a player sees it. */
object Game {
    private var answered = -1
    /** Level-reached dialogs closed in this game. */
    var milestones = 0

    fun fragment(q: Activity) = (q as FragmentActivity).supportFragmentManager.fragments.lastOrNull()

    fun question() = GameManager.getCurrentQuestion()

    fun answers(q: Activity): List<Button> = listOf(R.id.btn_resposta_1, R.id.btn_resposta_2, R.id.btn_resposta_3, R.id.btn_resposta_4)
        .map { q.findViewById<Button>(it) }.filter { it.visibility == View.VISIBLE }

    fun lifeline(q: Activity, id: Int) {
        Play.clickId(q.window.decorView, id)
        Play.idle(1500)
    }

    /** Taps the right answer (or a wrong one still shown); no confirmation by default (settings). */
    fun answer(q: Activity, right: Boolean) {
        answered = GameManager.currentQuestionIndex
        val question = question()
        answers(q).first { question.isCorrectAnswer(it.text.toString()) == right }.performClick()
        Play.idle(4500)
    }

    /** Past the milestone screen (and its dialog) to the next question. */
    fun nextQuestion(q: Activity) {
        var milestone: Dialog? = null
        Play.until("question ${answered + 2}", 30000) {
            Play.dialog<LevelReachedDialog>()?.takeIf { it != milestone }?.let {
                milestone = it
                milestones++
                Play.clickId(it.window!!.decorView, R.id.continueButtonLinearLayout)
            }
            fragment(q)?.tag == "QuestionFragment-${answered + 1}"
        }
        Play.idle(600)
    }

    /** Answers right until the question of this index shows. */
    fun playTo(q: Activity, index: Int) {
        while (GameManager.currentQuestionIndex < index) {
            answer(q, true)
            nextQuestion(q)
        }
    }

    /** The screen the program opens next (the final screen after a game). */
    fun nextScreen(timeoutMs: Long = 20000): Activity = Start.open(Start.next(timeoutMs)).also { Play.idle(1000) }
}
