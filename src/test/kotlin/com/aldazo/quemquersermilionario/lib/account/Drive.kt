package com.aldazo.quemquersermilionario.lib.account

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.aldazo.quemquersermilionario.lib.LoginActivity
import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.SettingsActivity
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.run.Start
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** How the account, sync and settings tests drive the program, as a player would. */
object Drive {

    /** Runs the main looper, letting real time pass for the tasks' threads, until done() holds. */
    fun until(timeoutMs: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; popup: ${popupTexts()}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            popup()?.let { frame(it.window!!.decorView) }
            Thread.sleep(20)
        }
    }

    /**
     * Robolectric's legacy graphics draw no frames and count windows as gone: the view animations of a
     * popup are stepped to the clock's time here, and its shown images are told they are visible.
     */
    private fun frame(v: View) {
        v.animation?.takeIf { it.hasStarted() && !it.hasEnded() }?.getTransformation(AnimationUtils.currentAnimationTimeMillis(), Transformation())
        if (v is ImageView && v.isShown && v.drawable?.isVisible == false) v.onVisibilityAggregated(true)
        if (v is ViewGroup) for (i in 0 until v.childCount) frame(v.getChildAt(i))
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent = Start.next()): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().visible()

    fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility == View.VISIBLE && v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
        if (v.visibility == View.VISIBLE && v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    fun popup(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun popupTexts(): List<String> = popup()?.let { texts(it.window!!.decorView) } ?: emptyList()

    /** Waits for a popup that says [message] and returns what it shows. */
    fun popupSaying(message: String): List<String> {
        until { popupTexts().contains(message) }
        return popupTexts()
    }

    /** Taps the view that shows [text] on a popup or a screen (or, if it takes no taps, the row it is on). */
    fun tap(text: String, root: View = popup()!!.window!!.decorView) {
        fun find(v: View): View? {
            if (v is TextView && v.text.toString() == text) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        var v = find(root)!!
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    fun type(a: Activity, id: Int, text: String) = (a.findViewById<View>(id) as EditText).setText(text)

    fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    fun settings(main: Activity): ActivityController<SettingsActivity> {
        click(main, R.id.settingsImageButton)
        return open(SettingsActivity::class.java)
    }

    /** From the settings of a player with no account: the login screen. */
    fun login(settings: Activity): ActivityController<LoginActivity> {
        click(settings, R.id.logoutButton)
        return open(LoginActivity::class.java)
    }

    /** Logs in with this device's Facebook profile (a new one in each test) from the main screen's settings. */
    fun facebookLogin(main: Activity) {
        val login = login(settings(main).get()).get()
        click(login, R.id.btn_loginFacebookCustom)
        until { login.isFinishing }
    }

    /** The question the last playLostGame answered wrong. */
    var lastQuestionId = 0L

    /**
     * A classic game from the main screen, lost on the first question; returns the final screen. The
     * question screen's lifelines spin for as long as they can be used, so while it shows, frames run
     * only when the clock moves (ShadowChoreographer paused); it is destroyed before the final screen.
     */
    fun playLostGame(main: Activity): Activity {
        click(main, R.id.newGameButton)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.gameModeNormalImageButton).performClick()
        ShadowChoreographer.setPaused(true)
        val question = open(QuestionActivity::class.java)
        val right = GameManager.getCurrentQuestion()!!.also { lastQuestionId = it.id }.correctAnswer
        listOf(R.id.btn_resposta_1, R.id.btn_resposta_2, R.id.btn_resposta_3, R.id.btn_resposta_4)
            .map { question.get().findViewById<View>(it) }.first { !texts(it).contains(right) }.performClick()
        val finalScreen = Start.next(30000)
        question.pause().stop().destroy()
        ShadowChoreographer.setPaused(false)
        return open(Class.forName(finalScreen.component!!.className).asSubclass(Activity::class.java), finalScreen).get()
    }

    /** Taps away the popups a screen shows (achievements, level up) until done() holds. */
    fun closePopups(done: () -> Boolean) = until(30000) {
        popup()?.let { it.findViewById<View>(android.R.id.content)?.performClick() }
        done()
    }
}
