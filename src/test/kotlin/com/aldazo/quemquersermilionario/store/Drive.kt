package com.aldazo.quemquersermilionario.store

import android.app.Dialog
import android.os.Looper
import android.view.View
import com.aldazo.quemquersermilionario.lib.MainScreenActivity
import com.aldazo.quemquersermilionario.run.Start
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Helpers for the store's tests: the main screen with its lifecycle, idling, dialogs. */
object Drive {
    /** Like Start.launch(), but keeps the main screen's controller, to pause and resume it as other screens cover it. */
    fun main(): ActivityController<MainScreenActivity> {
        Start.server()
        val app = RuntimeEnvironment.getApplication()
        Start.open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return Robolectric.buildActivity(MainScreenActivity::class.java, Start.next()).setup().visible()
    }

    /** The main screen covered by another screen and shown again. */
    fun back(main: ActivityController<MainScreenActivity>) {
        main.pause().stop().restart().start().resume().visible()
        idle()
    }

    /** Runs the main looper (and lets real threads work) for about ms milliseconds. */
    fun idle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Clicks the first view showing this text (or its nearest clickable parent). */
    fun click(root: View, text: String) {
        val found = ArrayList<View>()
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        var v: View? = found.first()
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: found.first()).performClick()
        idle()
    }
}
