/*
 * Runs the game's question flow: it places a QuestionFragment in fl_gameContainer, then swaps in
 * new question or PatamarFragment screens, or leaves for the store or the final screen. Each
 * public transition checks isRunning first; when the activity is not running it stores a numeric
 * code in _forceNextScreen, and onResume replays that code once and resets it to -1. The game over
 * and winner paths show a full-screen ad to non-premium users, then finish through realGameOver or
 * realMilionario. That last step is reached from adDidHide, from a three-second fallback timer, or
 * directly when no ad can be shown. The companion holds drawables shared by the question screens.
 */
package com.aldazo.quemquersermilionario.lib

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.fragments.PatamarFragment
import com.aldazo.quemquersermilionario.lib.fragments.QuestionFragment
import com.aldazo.quemquersermilionario.lib.fragments.SuperFragment
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.Log
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.networks.WMSuperAd
import com.synotor.wmanalytics.WMAnalyticsManager
import java.util.Timer
import java.util.TimerTask

class QuestionActivity : SuperActivity(), IWMFullScreenAdDelegate {

    /**
     * The fragment shown in fl_gameContainer; it is set before buildLayout or nextFragment runs
     * and is read by onBackPressed and doOrientationChanges.
     */
    private var currentFragment: SuperFragment? = null

    /**
     * Set when an ad is requested in showGameOver or showMilionario, so onPause can tell that the
     * pause came from the ad.
     */
    var isShowingAds: Boolean = false
        private set
    /**
     * Guards realGameOver so the final screen starts only once, even if both adDidHide and the
     * fallback timer reach it.
     */
    private var didShowGameOver: Boolean = false
    /**
     * Set by onPause while an ad is showing or by adDidShow; the fallback timer checks it and does
     * nothing once the ad has taken over.
     */
    internal var onPauseCalledForAds = false
        private set
    /**
     * Fallback timer started when an ad is shown; it is cancelled in realGameOver and onDestroy.
     */
    private var _timer: Timer? = null
    /**
     * Makes onResume load full-screen ads once; a deferred transition that will show an ad clears
     * it, so ads load again before the replay.
     */
    private var didLoadAd: Boolean = false
    private var _closeExtraLivesFragment: Boolean = false
    // Screen to show on the next resume when a transition was requested while not running
    private var _forceNextScreen = -1

    /**
     * Tells which path the ad in flight belongs to; adDidHide reads it to choose between
     * realMilionario and realGameOver.
     */
    internal var _isWinner: Boolean = false
        private set

    override val layoutId: Int
        get() = R.layout.activity_base_pergunta

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(layoutId)

        _isWinner = false
        LifelineManager.setCanSeeVideo(!PreferencesManager.isPremium())

        WMAnalyticsManager.logScreen("PerguntaActivity")

        // After recreation the fragment manager restores the fragment in fl_gameContainer, so
        // buildLayout runs only when none was found, which avoids stacking a second
        // QuestionFragment.
        if (savedInstanceState != null) {
            currentFragment = supportFragmentManager.findFragmentById(com.aldazo.quemquersermilionario.lib.R.id.fl_gameContainer) as? SuperFragment
        }
        if (currentFragment == null) {
            buildLayout()
        }

        Log.e("QDEBUG", this.javaClass.simpleName + " - onCreate")
    }

    /**
     * Uses add with no animation because the container is still empty at the start of a game.
     */
    private fun buildLayout() {
        currentFragment = QuestionFragment()

        val ft = supportFragmentManager.beginTransaction()

        ft.add(com.aldazo.quemquersermilionario.lib.R.id.fl_gameContainer, currentFragment!!, currentFragment!!.nameTag)

        ft.commit()
        Log.e("QDEBUG", this.javaClass.simpleName + " - buildLayout")
    }

    /**
     * Back is passed to the current fragment only; with no fragment the press is ignored and the
     * activity stays open.
     */
    override fun onBackPressed() {
        if (currentFragment != null) {
            currentFragment!!.onBackPressed()
        }
    }

    public override fun onPause() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - OnPause")
        // A pause while an ad is up marks that the ad took the screen, which stops the fallback
        // timer from also ending the game.
        if (isShowingAds) {
            Log.e("QDEBUG", this.javaClass.simpleName + " - OnPause Inner")
            onPauseCalledForAds = true
        }
        super.onPause()
    }

    public override fun onDestroy() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - onDestroy")
        // Cancelling here keeps a pending fallback task from posting a transition to a destroyed
        // activity.
        if (_timer != null) {
            try {
                _timer?.cancel()
                _timer?.purge()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            _timer = null
        }
        super.onDestroy()
    }


    override fun onResume() {
        super.onResume()

        // Ads are requested on the first resume only, and only for non-premium users.
        if (!didLoadAd) {
            didLoadAd = true
            if (!PreferencesManager.isPremium()) {
                WMAdManager.setPremium(PreferencesManager.isPremium())
                WMAdManager.loadFullScreenAds(this, WMSuperAd.WMAdsLocation.FullScreenDefault)
            }
        }

        if (_closeExtraLivesFragment) {
            _closeExtraLivesFragment = false
        }

        // Codes are 1 store, 2 game over with ad, 3 game over without ad, 4 winner, 5 patamar, 6
        // next question; e.g. showPatamares while paused stores 5, and this resume calls it again
        // while running. The code is then reset so it replays once.
        if (_forceNextScreen > 0) {
            when (_forceNextScreen) {
                1 -> showExtraLifeLines()
                2 -> showGameOver(true)
                3 -> showGameOver(false)
                4 -> if (_isWinner) realMilionario() else showMilionario()
                5 -> showPatamares()
                6 -> nextQuestion(false)
            }

            _forceNextScreen = -1
        }

        Log.e("QDEBUG", this.javaClass.simpleName + " - onResume")
    }


    /**
     * The flag is inverted before nextFragment, so false slides in from the left; a replay from
     * code 6 always passes false.
     */
    fun nextQuestion(isInverted: Boolean) {
        Log.e("QDEBUG", this.javaClass.simpleName + " - nextQuestion")

        // The request is recorded and the fragment is replaced when it is replayed on resume.
        if (!isRunning) {
            _forceNextScreen = 6
            return
        }

        WMAnalyticsManager.logScreen("PerguntaActivity")

        currentFragment = QuestionFragment()
        nextFragment(!isInverted)
    }


    /**
     * Uses the default nextFragment overload, so the patamar screen slides in from the right.
     */
    fun showPatamares() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - showPatamares")

        if (!isRunning) {
            _forceNextScreen = 5
            return
        }

        WMAnalyticsManager.logScreen("PatamarActivity")

        currentFragment = PatamarFragment()
        nextFragment()
    }

    /**
     * Non-premium users get an ad only when canGoToHome is true; otherwise realGameOver runs at
     * once. When deferring, code 2 clears didLoadAd so onResume reloads ads before the ad path
     * replays, while code 3 sets it.
     */
    fun showGameOver(canGoToHome: Boolean) {
        Log.e("QDEBUG", this.javaClass.simpleName + " - showGameOver")

        if (!isRunning) {
            didLoadAd = !canGoToHome
            _forceNextScreen = if (canGoToHome) 2 else 3
        } else {
            didLoadAd = true

            val showAd = canGoToHome && !PreferencesManager.isPremium()

            if (showAd) {
                _isWinner = false
                isShowingAds = true

                // A false return means no ad could be shown, so showOfflineAd goes straight to
                // game over.
                if (!WMAdManager.showFullScreenAdsWithDelegate(this, WMSuperAd.WMAdsLocation.FullScreenDefault)) {
                    showOfflineAd(true)
                } else {
                    // Fallback in case the ad never pauses the activity
                    _timer = Timer()
                    _timer?.schedule(object : TimerTask() {
                        override fun run() {
                            // The task runs on the Timer's thread, so the transition is posted to
                            // the UI thread. If the ad paused the activity or reported adDidShow
                            // within 3000 ms, the task does nothing and adDidHide ends the flow.
                            if (!onPauseCalledForAds) {
                                try {
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            try {
                                                realGameOver()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }

                                        }
                                    })
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }, (3 * 1000).toLong())
                }
            } else {
                realGameOver()
            }
        }

    }

    /**
     * FinalScreenActivity reads the static viewType, so it is set before startActivity;
     * multiplayer games get the multiplayer result type instead of game over.
     */
    private fun realGameOver() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - realGameOver")
        if (didShowGameOver)
            return
        didShowGameOver = true
        WMAnalyticsManager.logScreen("GameOverActivity")
        // Cancelled so a pending fallback cannot fire after the ad path has already ended the
        // game.
        if (_timer != null) {
            try {
                _timer?.cancel()
                _timer?.purge()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            _timer = null
        }

        FinalScreenActivity.viewType = if (GameManager.isMultiplayer) FinalScreenActivity.FinalScreenType.FinalScreenGameResultMultiplayer else FinalScreenActivity.FinalScreenType.FinalScreenGameResultGameOver
        startActivity(FinalScreenActivity::class.java)

        finish()
    }


    /**
     * Unlike showGameOver, every non-premium winner sees an ad; premium users go straight to
     * realMilionario. A deferred call clears didLoadAd so ads reload on resume.
     */
    fun showMilionario() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - showMilionario")
        if (!isRunning) {
            didLoadAd = false
            _forceNextScreen = 4
        } else {
            didLoadAd = true
            if (!PreferencesManager.isPremium()) {
                _isWinner = true
                isShowingAds = true

                if (!WMAdManager.showFullScreenAdsWithDelegate(this, WMSuperAd.WMAdsLocation.FullScreenDefault)) {
                    showOfflineAd(false)
                } else {
                    // Fallback in case the ad never pauses the activity
                    _timer = Timer()
                    _timer?.schedule(object : TimerTask() {
                        override fun run() {
                            if (!onPauseCalledForAds) {
                                try {
                                    runOnUiThread(object : Runnable {
                                        override fun run() {
                                            try {
                                                realMilionario()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }

                                        }
                                    })
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                        }
                    }, (3 * 1000).toLong())
                }
            } else {
                realMilionario()
            }
        }

    }

    private fun realMilionario() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - realMilionario")
        // When not running, the transition is deferred as code 4. On resume that replays through
        // realMilionario once the ad has been shown, otherwise through showMilionario.
        if (isRunning) {
            WMAnalyticsManager.logScreen("MilionarioActivity")

            // Multiplayer games show the multiplayer result here too, in place of the winner
            // screen.
            FinalScreenActivity.viewType = if (GameManager.isMultiplayer) FinalScreenActivity.FinalScreenType.FinalScreenGameResultMultiplayer else FinalScreenActivity.FinalScreenType.FinalScreenGameResultWinner
            startActivity(FinalScreenActivity::class.java)
            finish()
        } else {
            _forceNextScreen = 4
        }

    }

    /**
     * The store opens on top without finish, so this activity resumes when the user returns.
     */
    fun showExtraLifeLines() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - showExtraLifelines")

        if (isRunning) {
            startActivity(StoreActivity::class.java)
        } else {
            _forceNextScreen = 1
        }
    }

    /**
     * Used by showPatamares; passing false slides the new fragment in from the right.
     */
    private fun nextFragment() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - nextFragment()")
        nextFragment(false)
    }

    @SuppressLint("ResourceType")
    private fun nextFragment(isInverted: Boolean) {
        Log.e("QDEBUG", this.javaClass.simpleName + " - " + "nextFragment(isInverted: " + (if (isInverted) "1" else "0")+ ")")
        try {
            val ft = supportFragmentManager.beginTransaction()

            if (isInverted) {
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
            } else {
                ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            }

            ft.replace(com.aldazo.quemquersermilionario.lib.R.id.fl_gameContainer, currentFragment!!, currentFragment!!.nameTag)

            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        System.gc()
    }

    /**
     * Called when no full-screen ad could be shown; true leads to game over and false to the
     * winner screen.
     */
    private fun showOfflineAd(canGoToHome: Boolean) {
        Log.e("QDEBUG", this.javaClass.simpleName + " - " + "showOfflineAd(" + (if (canGoToHome) "1" else "0")+ ")")
        if (canGoToHome) {
            realGameOver()
        } else {
            realMilionario()
        }
    }

    override fun finish() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - finish")
        super.finish()
    }

    /**
     * Events with more than one pointer are reported as handled without reaching any view, which
     * blocks multi-touch input.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return ev.pointerCount > 1 || super.dispatchTouchEvent(ev)
    }

    /**
     * The transition is posted with runOnUiThread, so it runs on the UI thread whichever thread
     * the ad library calls from; didShowGameOver stops a second game over if the timer also fires.
     */
    override fun adDidHide() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - adDidHide")
        App.Music()?.startGameMusic()
        runOnUiThread(object : Runnable {
            override fun run() {
                if (_isWinner) {
                    realMilionario()
                } else {
                    realGameOver()
                }
            }
        })
    }

    /**
     * Setting the flag here turns a pending fallback timer into a no-op, even if no pause follows.
     */
    override fun adDidShow() {
        Log.e("QDEBUG", this.javaClass.simpleName + " - adDidShow")

        onPauseCalledForAds = true
        App.Music()?.realGameMusicPause()
    }

    /**
     * Rebuilding recreates the current fragment's view in the new layout.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        Log.e("QDEBUG", this.javaClass.simpleName + " - " + "doOrientationChanges(" + (if (isPortrait) "1" else "0")+ ")")

        // The new layout holds a fresh container, so the existing fragment must be placed again,
        // or a new one built when there is none.
        this.setContentView(layoutId)

        val fragment = currentFragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction().detach(fragment).commitNow()
            supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        } else {
            buildLayout()
        }
    }

    companion object {

        var forceQuestions = false
        var questionsToForce: IntArray = IntArray(0)

        /**
         * Maps an index to a named drawable through App.getMyDrawable; index 3 and any other
         * unlisted index return null.
         */
        internal fun loadDrawable(index: Int): Drawable? {
            var returnValue: Drawable? = null
            when (index) {
                0 -> returnValue = ContextCompat.getDrawable(App.context, App.getMyDrawable("button_answer_right"))
                1 -> returnValue = ContextCompat.getDrawable(App.context, App.getMyDrawable("button_answer_wrong"))
                2 -> returnValue = ContextCompat.getDrawable(App.context, App.getMyDrawable("button_answer_standby"))
                4 -> returnValue = ContextCompat.getDrawable(App.context, App.getMyDrawable("bg_ajuda_half"))
                5 -> returnValue = ContextCompat.getDrawable(App.context, App.getMyDrawable("bg_ajuda_empty"))
                6 -> returnValue = ContextCompat.getDrawable(App.context, App.getMyDrawable("button_answer"))
            }
            return returnValue
        }

        /**
         * Loaded once when the companion is first used, so App.context must already be
         * available by then.
         */
        val correctDrawable: Drawable? = loadDrawable(0)
        val wrongDrawable: Drawable? = loadDrawable(1)
        val blinkDrawable: Drawable? = loadDrawable(2)
        val defaultDrawable: Drawable? = loadDrawable(6)
        val lifeLineHalf: Drawable? = loadDrawable(4)
        val lifeLineEmpty: Drawable? = loadDrawable(5)
    }


}
