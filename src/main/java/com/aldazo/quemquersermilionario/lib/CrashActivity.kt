/*
 * Shows the screen that follows a crash handled by CustomActivityOnCrash, with a localized error
 * message and a close button that restarts the app at MainScreenActivity. The orientation is
 * locked to portrait on phones and follows the sensor on tablets. When a new orientation arrives
 * and the layout has a landscape variant, buildLayout inflates the layout again and rewires its
 * views.
 */
package com.aldazo.quemquersermilionario.lib

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import cat.ereza.customactivityoncrash.CustomActivityOnCrash

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.Utils

class CrashActivity : Activity(), View.OnClickListener {

    /**
     * Holds -1 until the first configuration change, then the last orientation seen, so a change
     * that keeps the same orientation causes no rebuild.
     */
    private var _orientation = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (resources.getBoolean(R.bool.isTablet)) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        buildLayout()
    }

    @SuppressLint("RestrictedApi")
    override fun onClick(v: View?) {
        if (v == null) return
        if (v.id == R.id.popupButtonTextView) {
            MediaUtils.playClick()
            // The click sound is started before the restart call, which replaces the current app
            // process.
            CustomActivityOnCrash.restartApplicationWithIntent(this, Intent(this, MainScreenActivity::class.java), CustomActivityOnCrash.getConfig())
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (_orientation == -1 || newConfig.orientation != _orientation) {
            _orientation = newConfig.orientation
            if (Utils.hasLandscapeLayout(R.layout.activity_custom_crash)) {
                buildLayout()
            }
        }
    }

    /**
     * A second setContentView replaces every view, so the listener and texts are set again on each
     * call. The null checks let a layout variant leave out either view.
     */
    private fun buildLayout() {
        setContentView(R.layout.activity_custom_crash)

        val crashButtonTextView = findViewById<Button>(R.id.popupButtonTextView)
        if (crashButtonTextView != null) {
            crashButtonTextView.setOnClickListener(this)
            crashButtonTextView.text = App.getLocalizedString(R.string.close)
        }

        val crashErrorTextView = findViewById<TextView>(R.id.crashErrorTextView)
        if (crashErrorTextView != null) {
            crashErrorTextView.text = App.getLocalizedString(R.string.generalError)
        }
    }
}
