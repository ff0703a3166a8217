package pt.synotor.walkmebase.supers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import pt.synotor.walkmebase.managers.PreferencesManager

/**
 * The base of v7's screens: its hooks run from the lifecycle, and it hears the changes of the
 * preferences while it is in front. BaseApp does v7's start-up work (music, databases) for them only.
 */
abstract class BaseSuperActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /** Off while an animation runs: the screens then take no taps (and play no click). */
    var userInteractionOn = true

    /** While the screen is up: from its creation, and again from each onResume, until onPause. */
    var isRunning = false
        private set

    private val preferences: SharedPreferences
        get() = getSharedPreferences(PreferencesManager.PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isRunning = true
        doPostCreateInit()
    }

    override fun onResume() {
        super.onResume()
        isRunning = true
        preferences.registerOnSharedPreferenceChangeListener(this)
        updateLoginStatus()
        refreshView()
        doPostResumeInit()
    }

    override fun onPause() {
        isRunning = false
        preferences.unregisterOnSharedPreferenceChangeListener(this)
        doPostPauseInit()
        super.onPause()
    }

    open fun doPostCreateInit() {}

    open fun doPostResumeInit() {}

    open fun doPostPauseInit() {}

    /** Puts the texts and states on the screen (each time it comes to the front). */
    open fun refreshView() {}

    open fun updateLoginStatus() {}

    open fun onAccessibilityReady() {}

    open fun doButtonBack() {
        finish()
    }

    open val activityContext: Activity
        get() = this

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {}

    fun startActivity(cls: Class<*>, bundle: Bundle?) {
        startActivity(Intent(this, cls).apply { if (bundle != null) putExtras(bundle) })
    }

    /** Opens the next screen: with clearTask as the only one in a new task; with deleteTask this one closes. */
    fun presentNextActivity(cls: Class<*>, clearTask: Boolean, deleteTask: Boolean) {
        startActivity(Intent(this, cls).apply {
            if (clearTask) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
        if (deleteTask) finish()
    }
}
