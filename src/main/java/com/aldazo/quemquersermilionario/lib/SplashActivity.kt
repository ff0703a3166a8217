/*
 * Shows the app logo fading in (a seasonal image when Utils.isChristmas is true) while
 * App.doSlowInit runs on a background thread, then opens MainScreenActivity and finishes. The
 * _didStartLoad flag lets only the first onResume start this work. The _isAnimating flag is shared
 * between threads: a delayed main-thread post clears it, and the background task waits until it is
 * cleared, so redirection waits for both the init and the animation. If the launching intent
 * carries isNotification set to true and a login exists, MultiplayerActivity is also started.
 */
package com.aldazo.quemquersermilionario.lib

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.utils.ParseNotificationReceiver
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils

class SplashActivity : SuperActivity() {
    private var _didStartLoad: Boolean = false

    /**
     * Set just before the fade starts and cleared by the Handler post 2100 ms later, which is 100
     * ms after the 2000 ms animation ends.
     */
    internal var _isAnimating = false

    init {
        _didStartLoad = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ParseNotificationReceiver.cancelAllNotifications(this)

        buildLayout()
    }

    private fun buildLayout() {
        setContentView(R.layout.splash_screen)

        val LogoImg = findViewById<ImageView>(R.id.img_logoApp)
        LogoImg.setImageResource(if (Utils.isChristmas()) R.drawable.img_principal_xmas else R.drawable.img_principal)
    }

    override fun onResume() {
        super.onResume()

        // The flag stays true for this instance, so later resumes, for example after returning
        // from another app, do not rerun the animation or the init.
        if (!_didStartLoad) {

            _didStartLoad = true

            val layoutAlph = findViewById<View>(R.id.img_logoApp)
            val logoAnimate = ObjectAnimator.ofFloat(layoutAlph, "alpha", 0f, 0.5f, 1f)
            logoAnimate.setDuration(2000)
            logoAnimate.setRepeatCount(0)
            _isAnimating = true
            logoAnimate.start()

            Handler().postDelayed({ _isAnimating = false }, 2100)

            object : AsyncTask<Void, Void, Void?>() {
                override fun doInBackground(vararg params: Void): Void? {
                    // Fazer as loads de background necessarias aqui
                    App.doSlowInit()

                    // Polls every 100 ms, so the redirect happens up to about 100 ms after the
                    // flag clears. If doSlowInit takes longer than 2100 ms, the loop body never
                    // runs.
                    while (_isAnimating) {
                        try {
                            synchronized(this) {
                                Thread.sleep(100)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }

                    return null
                }

                override fun onPostExecute(nothing: Void?) {
                    // Se terminou redirectionar
                    startActivity(Intent(this@SplashActivity, MainScreenActivity::class.java))

                    // Se for aberto atraves de uma notificacao abrir a multiplayer hub
                    val b = this@SplashActivity.getIntent()?.extras
                    // MultiplayerActivity is started after the main screen, so it opens above it.
                    if (b != null && b.getBoolean("isNotification", false)) {
                        if (PreferencesManager.hasLogin())
                            startActivity(Intent(this@SplashActivity, MultiplayerActivity::class.java))
                    }

                    // The fade-in transition is applied to the activity start just made, before
                    // this screen finishes.
                    overridePendingTransition(android.R.anim.fade_in, R.anim.activity_do_nothing)
                    finish()
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override val layoutId: Int get() {
        return R.layout.splash_screen
    }

    /**
     * Left empty so the back button cannot leave the splash screen before the redirect.
     */
    override fun onBackPressed() {}

    /**
     * Only the layout is rebuilt, and the fade is not started again because _didStartLoad is
     * already true.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        buildLayout()
    }
}
