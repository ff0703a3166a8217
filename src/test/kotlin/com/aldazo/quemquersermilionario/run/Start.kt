package com.aldazo.quemquersermilionario.run

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.GameServerStandIn

/**
 * The program as a player starts it, in Robolectric: the game server stand-in on this machine, the
 * manifest's launcher activity, and each activity it hands over to.
 */
object Start {

    /** Starts the server stand-in once per JVM and points the app's clients at it (the settings qqm.api.url, qqm.old.api.url, qqm.store.url). */
    fun server() {
        if (System.getProperty("qqm.api.url") == null) {
            GameServerStandIn.start()
            System.setProperty("qqm.api.url", GameServerStandIn.url())
            System.setProperty("qqm.old.api.url", GameServerStandIn.url() + "/app/v5/qqm5.php")
            System.setProperty("qqm.store.url", GameServerStandIn.url() + "/store/apps/details")
        }
    }

    /** Opens the manifest's launcher and follows it to the screen it hands over to. */
    fun launch(): Activity {
        server()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(launcher)
        return open(next())
    }

    /** Builds, shows and resumes the activity an intent names. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().visible().get()
    }

    /** Waits (running the main looper) for the next activity the program starts. */
    fun next(timeoutMs: Long = 10000): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            app.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no activity was started")
    }

    /** The texts shown on a screen, in layout order. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }
}
