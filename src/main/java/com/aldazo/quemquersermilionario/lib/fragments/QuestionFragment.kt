/*
 * Runs one quiz question screen: it loads the current question from GameManager into a question
 * text view and four answer buttons, wires the four lifeline buttons, and in time-trial or
 * multiplayer mode drives a countdown bar from a start time kept in preferences. An answer tap
 * goes through selectedAnAnswer (with an optional confirm popup), then beginBlinkAnimation, which
 * alternates blinkOn and blinkOff, then showTheCorrectAnswer, then changeToScreen, and finally
 * startActivity, which hands control to QuestionActivity. The _isInteractionOn flag gates every
 * tap: it is cleared while a popup, dialog or animation is pending and set again by that popup's
 * or dialog's close callbacks. Pausing the timer records a pause time, and resuming shifts the
 * saved start time forward by the gap. The ad and purchase delegate callbacks grant extra
 * lifelines and resume the music or the timer.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.IdRes

import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.db.DBAdapter
import com.aldazo.quemquersermilionario.lib.objetos.ObjectSavedState
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question
import com.aldazo.quemquersermilionario.lib.popup.BuyExtraLifelinesDialog
import com.aldazo.quemquersermilionario.lib.popup.GameModeDialog
import com.aldazo.quemquersermilionario.lib.popup.LifelineAudienceDialog
import com.aldazo.quemquersermilionario.lib.popup.LifelinePhoneDialog
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.utils.Constants
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.Lifelines
import com.aldazo.quemquersermilionario.lib.utils.Log
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMFullScreenAdDelegate
import com.synotor.wmads.interfaces.IWMRewardVideoDelegate
import com.synotor.wmads.networks.WMSuperAd
import com.synotor.wmanalytics.WMAnalyticsManager

import java.util.Random

/**
 * Acts as the delegate for the extra-lifeline purchase dialog, the loading dialog, full-screen ads
 * and reward videos, so their callbacks below can pause or resume the timer and the music.
 */
class QuestionFragment : SuperFragment(),
    BuyExtraLifelinesDialog.BuyExtraLifelinesDialogDelegate,
    LoadingDialog.LoadingDialogDelegate,
    IWMFullScreenAdDelegate,
    IWMRewardVideoDelegate {

    /**
     * Captured once, when the fragment is built. Later changes to GameManager.currentQuestionIndex
     * do not change the tag that getNameTag builds from it.
     */
    private var _questionIndex: Int = GameManager.currentQuestionIndex

    /**
     * Destinations that startActivity dispatches on. GAME_OVER and GAME_OVER_WITH_AD reach the
     * same branch and differ only in the boolean passed to showGameOver.
     */
    enum class ScreenType {
        QUESTION, LEVEL, GAME_OVER, GAME_OVER_WITH_AD, WINNER, EXTRA_LIFELINES
    }

    /**
     * Outcome passed to changeToScreen. Only RIGHT counts as a success, unless one of the cheater
     * flags is set.
     */
    enum class AnswerType {
        RIGHT, WRONG, QUIT
    }

    /**
     * Gate checked by every tap handler and by onBackPressed. It is set to false before any popup
     * or dialog opens, so a second tap is ignored until that popup's callback sets it back to
     * true.
     */
    internal var _isInteractionOn = true
    /**
     * Once true, selectedAnAnswer ignores taps and updateTimer stops ticking. Nothing in this
     * class sets it back to false.
     */
    internal var _isAnswerGiven = false

    /**
     * Re-entry guard for loadQuestion. While it is set, onResume does not restart the timer
     * either.
     */
    private var _isLoadingQuestion = false
    /**
     * Records whether the question ended by quitting. showTheCorrectAnswer sets it, changeToScreen
     * treats it as a loss, and startActivity uses it to cancel a multiplayer join.
     */
    private var _isQuit = false

    /**
     * The bar's max is _totalTime, and its progress holds the remaining milliseconds, recomputed
     * on each tick from the saved start time.
     */
    private var _timerProgressBar: ProgressBar? = null
    /**
     * updateTimer stops rescheduling itself when this is false. pauseTimer and restartTimer always
     * flip it together with isPaused.
     */
    internal var _isTimerRunning = false
    /**
     * Countdown length in milliseconds; it is compared against System.currentTimeMillis
     * differences in updateTimer.
     */
    private var _totalTime: Long = Constants.DURATION_COUNTDOWN_TIME
    /**
     * Start delay of a lifeline spin is _baseTime + delay * _baseIntervalTime. For delay 2 that is
     * 10000 + 2 * 1200 = 12400 ms.
     */
    private var _baseTime: Long = 10000
    private var _baseIntervalTime: Long = 1200
    /**
     * One animator per lifeline view id. initViews recreates the array, and each new spin replaces
     * the earlier entry.
     */
    private var _animationsArray: SparseArray<ValueAnimator>? = null
    /**
     * Prevents overlapping clock pulses. The first animation's end listener clears it.
     */
    internal var _isAnimatingClock = false

    /**
     * Reset to 0 right before the question text and the answers start sliding out in
     * doFinalSwitchAnimation.
     */
    internal var _switchLifelineCount = 0

    /**
     * Each lifeline counter from GameManager is compared against this value: a count of 0 leaves
     * the button untouched, 1 shows it half used, and 2 or more shows it empty and blocks the
     * lifeline.
     */
    internal val _numLifelinesAvailable = 2
    /**
     * Set by the audience, phone and 50-50 lifelines but not by switch. It turns the stats
     * recorded in showTheCorrectAnswer into USED_HELP or USED_HELP_CORRECT.
     */
    private var _usedHelpToAnswer = false

    /**
     * True only between pauseTimer and restartTimer. Outside code can read it but cannot set it.
     */
    var isPaused = false
        private set
    /**
     * Set by onPause when it stops time-trial music during play. updateTimer stays idle while it
     * is set, and onResume clears it and restarts the music and the ticking.
     */
    private var _onPaused = false

    /**
     * Both flags are updated together wherever this class changes which track should be heard.
     */
    var shouldPlayTimeTrialMusic = false
    var shouldPlayNormalMusic = true

    /**
     * Holds an answer button's background while it is highlighted. selectedAnAnswer or blinkOn
     * must assign it before any restore reads it.
     */
    private lateinit var _defaultDrawable: Drawable

    /**
     * Dialogs that closeDialogs cancels. In this class only the extra-lifeline purchase dialog is
     * added.
     */
    val _openDialogs = ArrayList<Dialog>()

    /**
     * Snapshots of the four answer buttons, keyed by view id. doOrientationChanges fills it before
     * the views are rebuilt, and loadQuestion(false) restores from it.
     */
    private val _buttonStates = SparseArray<ObjectSavedState>()
    /**
     * Maps a button id to its view while that button's x position is not yet recorded. The layout
     * listener puts null once it records the x, and hidden answers wait for that before being
     * moved off screen.
     */
    private var _waitingForLayout: SparseArray<View?>? = SparseArray()
    /**
     * Becomes true on the first timer tick. onPause stops music only after that.
     */
    private var isPlaying = false

    /**
     * Counts blink phases. beginBlinkAnimation resets it, and after four phases blinkOn or
     * blinkOff reveals the result.
     */
    private var _animationCount: Int = 0

    /**
     * Includes the index captured at construction, so each question's fragment gets its own tag,
     * for example "QuestionFragment-3".
     */
    override fun getNameTag(): String {
        return "QuestionFragment-$_questionIndex"
    }

    /**
     * Asserts non-null, so it throws if the fragment is not attached.
     */
    override val activityContext: Activity get() {
        return activity!!
    }

    /**
     * Starts a fresh countdown: it stores now as the start time, fills the bar, marks the timer
     * running and posts the first tick. Calling it again overwrites the start time and restarts
     * the full countdown. The label shows the time already accumulated in GameManager.currentTime.
     */
    protected fun setTimeTrial() {
        Log.e("QDEBUG", "${javaClass.simpleName} - setTimeTrial")
        PreferencesManager.saveValue("pref_game_start_time", System.currentTimeMillis())
        _timerProgressBar =
            findViewById(com.aldazo.quemquersermilionario.lib.R.id.pb_contraRelogio) as ProgressBar
        _timerProgressBar!!.max = _totalTime.toInt()
        _timerProgressBar!!.progress = _totalTime.toInt()

        _isTimerRunning = true

        // The first tick is posted 10 ms later; each later tick is chained from updateTimer
        // itself.
        Handler().postDelayed({ updateTimer() }, 10)
        App.Music()!!.playTimeTrialMusic()
        shouldPlayTimeTrialMusic = true
        shouldPlayNormalMusic = false
        val txt_totalAtual = findViewById(com.aldazo.quemquersermilionario.lib.R.id.totalTimeTextView) as TextView
        txt_totalAtual.text = Utils.buildTimeString(-1, GameManager.currentTime)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Only in timed modes, when no dialog has already paused the timer and the timer has ticked at
     * least once. The saved start time is not shifted here, so time spent in the background still
     * counts against the player when onResume runs the next tick.
     */
    override fun onPause() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onPause")
        super.onPause()

        if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && !isPaused && isPlaying) {
            App.Music()!!.stopTimeTrialMusic()
            _onPaused = true
        }
    }

    override fun onStop() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onStop")
        super.onStop()
    }

    /**
     * Three independent steps: resume ticking after onPause, restart a timer that a dialog paused,
     * then pick a music track. Each of the last two steps is wrapped so that a failed cast of the
     * activity cannot stop the other.
     */
    override fun onResume() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onResume")
        super.onResume()
        if (_onPaused) {
            _onPaused = false
            App.Music()!!.playTimeTrialMusic()
            updateTimer()
        }
        try {
            // Restarts only when the timer is stopped by pauseTimer (isPaused) and no fresh load
            // is in progress. restartTimer then credits back the paused span.
            if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && !_isTimerRunning && isPaused && !_isLoadingQuestion) {
                restartTimer()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Timed modes play time-trial music unless QuestionActivity reports that ads are
            // showing, in which case they play the regular game music.
            if (GameManager.isTimeTrial || GameManager.isMultiplayer) {
                if (!(activity as QuestionActivity).isShowingAds) {
                    App.Music()!!.playTimeTrialMusic()
                } else {
                    App.Music()!!.startGameMusic()
                }
            } else {
                App.Music()!!.startGameMusic()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the screen with a full, animated load. It then equalises the answer heights at once
     * if button 4 is already measured, and otherwise leaves that to a background task that waits
     * for the measurement.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.e("QDEBUG", "${javaClass.simpleName} - onActivityCreated")
        super.onActivityCreated(savedInstanceState)
        initViews(true)

        if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1) != null &&
            findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2) != null &&
            findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3) != null &&
            findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4) != null &&
            findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4)!!.height != 0
        ) {
            adjustSizeForAnswer()
        } else {
            WaitForItTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }

        // The first game only sets the flags; nothing else here reads them.
        if (App.isFirstGame) {
            App.isFirstGame = false
            App.showRateApp = true
        }
    }

    /**
     * An empty container means first creation. Otherwise this is a re-inflation after rotation:
     * the timer bar is rebound and continued, and initViews(false) restores the saved button
     * states without loading a new question. It returns null when either argument is null.
     */
    override fun onCreateViewForOrientation(
        inflater: LayoutInflater?,
        container: ViewGroup?
    ): View? {
        if (inflater == null || container == null) {
            return null
        }

        Log.e("QDEBUG", "${javaClass.simpleName} - onCreateViewForOrientation")
        val createTimer = container.childCount == 0
        container.removeAllViews()
        // With attachToRoot true, inflate returns the container itself, so that is what this
        // method returns.
        val v = inflater.inflate(getLayoutId(), container, true)
        if (!createTimer) {
            if (!GameManager.isTimeTrial && !GameManager.isMultiplayer) {
                findViewById(com.aldazo.quemquersermilionario.lib.R.id.pb_contraRelogio)!!.visibility =
                    View.INVISIBLE
            } else {
                _timerProgressBar =
                    findViewById(com.aldazo.quemquersermilionario.lib.R.id.pb_contraRelogio) as ProgressBar
                _timerProgressBar!!.max = _totalTime.toInt()
                // Progress is recomputed from the saved start time, so rotating does not reset the
                // countdown.
                updateTimer()
            }
            initViews(false)
        }
        return v
    }

    /**
     * Snapshots all four answer buttons before the superclass rebuilds the views. This lets
     * loadQuestion(false) keep a hidden or disabled answer as it was. A failed snapshot is only
     * logged.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        if (activity == null || view == null) {
            return
        }

        Log.e("QDEBUG", "${javaClass.simpleName} - doOrientationChanges")

        try {
            val m = View::class.java.getDeclaredMethod("onSaveInstanceState")
            m.isAccessible = true
            _buttonStates.put(
                com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1,
                ObjectSavedState.create(findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1))
            )
            _buttonStates.put(
                com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2,
                ObjectSavedState.create(findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2))
            )
            _buttonStates.put(
                com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3,
                ObjectSavedState.create(findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3))
            )
            _buttonStates.put(
                com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4,
                ObjectSavedState.create(findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4))
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.doOrientationChanges(isPortrait)
    }

    /**
     * When the four answer heights differ, it gives each button the integer average. For heights
     * 100, 120, 100 and 140 that is 460 / 4 = 115. Equal heights are left untouched.
     */
    private fun adjustSizeForAnswer() {
        Log.e("QDEBUG", "${javaClass.simpleName} - adjustSizeForAnswer")
        try {
            val btn_resposta_1 = findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)
            val btn_resposta_2 = findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)
            val btn_resposta_3 = findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3)
            val btn_resposta_4 = findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4)

            val answer1H = btn_resposta_1!!.height
            val answer2H = btn_resposta_2!!.height
            val answer3H = btn_resposta_3!!.height
            val answer4H = btn_resposta_4!!.height

            if (answer1H != answer2H || answer1H != answer3H || answer1H != answer4H) {
                val height = ((answer1H + answer2H + answer3H + answer4H) / 4f).toInt()

                var packet = btn_resposta_1.layoutParams as LinearLayout.LayoutParams
                packet.height = height
                btn_resposta_1.layoutParams = packet

                packet = btn_resposta_2.layoutParams as LinearLayout.LayoutParams
                packet.height = height
                btn_resposta_2.layoutParams = packet

                packet = btn_resposta_3.layoutParams as LinearLayout.LayoutParams
                packet.height = height
                btn_resposta_3.layoutParams = packet

                packet = btn_resposta_4.layoutParams as LinearLayout.LayoutParams
                packet.height = height
                btn_resposta_4.layoutParams = packet

                btn_resposta_1.invalidate()
                btn_resposta_2.invalidate()
                btn_resposta_3.invalidate()
                btn_resposta_4.invalidate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Resets the animator map and the interaction gate, then loads the question. After that it
     * styles each lifeline button by its usage count and starts the spins in staggered order:
     * switch, audience, phone, 50-50. Listeners are bound again on every call because rotation
     * inflates new views.
     */
    private fun initViews(shouldAnimate: Boolean) {
        Log.e("QDEBUG", "${javaClass.simpleName} - initViews")
        _animationsArray = SparseArray()

        _isInteractionOn = true
        loadQuestion(shouldAnimate)
        try {
            val trisection = findViewById(com.aldazo.quemquersermilionario.lib.R.id.lifeline5050ImageButton)
            val publico = findViewById(com.aldazo.quemquersermilionario.lib.R.id.lifelineAudienceImageButton)
            val troca = findViewById(com.aldazo.quemquersermilionario.lib.R.id.lifelineChangeImageButton)
            val telefone = findViewById(com.aldazo.quemquersermilionario.lib.R.id.lifelinePhoneImageButton)

            checkHelpLine(trisection, GameManager.is5050Available)
            checkHelpLine(publico, GameManager.isAudienceAvailable)
            checkHelpLine(troca, GameManager.isSwitchAvailable)
            checkHelpLine(telefone, GameManager.isPhoneAvailable)

            // With the base values, the first spins start at 10000, 11200, 12400 and 13600 ms.
            animateHelpLine(troca, 0)
            animateHelpLine(publico, 1)
            animateHelpLine(telefone, 2)
            animateHelpLine(trisection, 3)

            val txt_totalAtual = findViewById(com.aldazo.quemquersermilionario.lib.R.id.txt_totalAtual) as TextView?

            txt_totalAtual!!.text = Utils.normalizeScoreForDisplay(GameManager.currentScore)

            trisection!!.setOnClickListener { v -> Retira2Btn_click(v) }
            publico!!.setOnClickListener { v -> PublicoBtn_click(v) }
            telefone!!.setOnClickListener { v -> TelefoneBtn_click(v) }
            troca!!.setOnClickListener { v -> TrocaBtn_click(v) }
            // The arrow icon opens the same quit confirmation that onBackPressed uses.
            findViewById(com.aldazo.quemquersermilionario.lib.R.id.icn_arrowRight)!!
                .setOnClickListener { doButtonQuit() }
            findViewById(com.aldazo.quemquersermilionario.lib.R.id.icn_arrowRight)!!
                .contentDescription = App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.leaveTheGame)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Has an effect only on tablets. Blocking locks the screen to the sensor variant of the
     * current orientation, and unblocking returns it to full sensor. The switch and 50-50
     * lifelines call it around their animations.
     */
    fun blockRotation(block: Boolean) {
        Log.e("QDEBUG", "${javaClass.simpleName} - blockRotation")
        if (activity != null && activity!!.resources.getBoolean(com.aldazo.quemquersermilionario.millonario.lite.R.bool.isTablet)) {
            if (block) {
                activity!!.requestedOrientation =
                    if (activity!!.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    else
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            } else {
                activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            }
        }
    }

    /**
     * Re-lays out the question text and each answer button. Buttons are found by resource name, so
     * answer i must have the id btn_resposta_i.
     */
    fun requestTextViewLayout() {
        if (question == null) {
            return
        }

        Log.e("QDEBUG", "${javaClass.simpleName} - requestTextViewLayout")
        findViewById(com.aldazo.quemquersermilionario.lib.R.id.questionTextView)!!.requestLayout()
        for (i in 1..question!!.getAnswers().size) {
            findViewById(resources.getIdentifier("btn_resposta_$i", "id", activity!!.packageName))!!.requestLayout()
        }
    }

    /**
     * Two modes. With true it is a fresh load: it sets up the timer or the music and fetches the
     * question from GameManager. With false it is a re-inflation: it keeps the question and
     * restores the button snapshots. Both modes set the texts, record the button x positions once,
     * and bind the answer taps.
     */
    fun loadQuestion(shouldAnimate: Boolean) {
        Log.e("QDEBUG", "${javaClass.simpleName} - loadQuestion")
        try {
            // Only the fresh-load path sets the guard, and it clears it at its end. A second fresh
            // load started meanwhile returns here.
            if (_isLoadingQuestion) {
                return
            }

            if (shouldAnimate) {
                _isLoadingQuestion = true
                _isQuit = false
            }

            // The time-trial container is visible only in time trial, while the countdown bar is
            // used in both time trial and multiplayer.
            findViewById(com.aldazo.quemquersermilionario.lib.R.id.timeTrialContainerLayout)!!.visibility =
                if (GameManager.isTimeTrial) View.VISIBLE else View.INVISIBLE

            if (shouldAnimate) {
                if (!GameManager.isTimeTrial && !GameManager.isMultiplayer) {
                    findViewById(com.aldazo.quemquersermilionario.lib.R.id.pb_contraRelogio)!!.visibility =
                        View.INVISIBLE
                    App.Music()!!.startGameMusic()
                } else {
                    setTimeTrial()
                }

                // Replaces the shared question with GameManager's current one. The getter alone
                // would keep returning the stored value.
                _questionObj = GameManager.getCurrentQuestion()
                if (question == null) {
                    return
                }
            }

            (findViewById(com.aldazo.quemquersermilionario.lib.R.id.questionTextView) as TextView).text =
                question!!.question
            findViewById(com.aldazo.quemquersermilionario.lib.R.id.questionTextView)!!.contentDescription =
                question!!.question
            val array = question!!.getAnswers()
            val answerStr = App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.answer)
            // The screen width is the off-screen x for hidden answers and the threshold for the
            // right column.
            val size = Point()
            activity!!.windowManager.defaultDisplay.getSize(size)
            val width = size.x

            // Accessibility labels become the localized answer word, a letter and the text, for
            // example "<answer> B: Paris".
            val prefixes = arrayOf(
                "$answerStr A",
                "$answerStr B",
                "$answerStr C",
                "$answerStr D"
            )

            // A two-row layout is detected only by the presence of answersSecondRowContainer.
            var hasTwoRows = false
            val viewTest: View?
            viewTest = findViewById(com.aldazo.quemquersermilionario.lib.R.id.answersSecondRowContainer)
            hasTwoRows = viewTest != null
            // Record the answer buttons' x positions once they have been laid out
            if (hasTwoRows && (RIGHT_ANSWER_X_POS_LANDSCAPE == -1f || LEFT_ANSWER_X_POS_LANDSCAPE == -1f) ||
                    !hasTwoRows && LEFT_ANSWER_X_POS == -1f) {
                // Each listener waits for a plausible position, then stores it in the companion
                // fields, removes itself and nulls its entry. Button 1 needs x > 0; in two rows
                // button 2 must lie past half the width, for example x > 540 on a 1080-pixel
                // screen. The fields are never reset here, so this setup runs only until they are
                // recorded.
                _waitingForLayout = SparseArray()
                _waitingForLayout!!.put(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1, findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1))
                if (hasTwoRows) {
                    findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1) != null && findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.x > 0) {
                                LEFT_ANSWER_X_POS_LANDSCAPE = findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.x
                                findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                _waitingForLayout!!.put(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1, null)
                            }
                        }
                    })

                    _waitingForLayout!!.put(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2, findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2))
                    findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2) != null && findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)!!.x > width / 2) {
                                RIGHT_ANSWER_X_POS_LANDSCAPE = findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)!!.x
                                findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                _waitingForLayout!!.put(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2, null)
                            }
                        }
                    })
                } else {
                    findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1) != null && findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.x > 0) {
                                LEFT_ANSWER_X_POS = findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.x
                                findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                _waitingForLayout!!.put(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1, null)
                            }
                        }
                    })
                }
            }

            // Re-inflation path: it walks the original answers with a 1-based index and restores
            // each snapshot. An answer marked hidden is moved to x = width, just off screen. If
            // that button's x is still being recorded, the move is deferred to a layout listener.
            if (!shouldAnimate) {
                var index = 1
                for (style in question!!.getOriginalAnswers()!!) {
                    val viewAnswer =
                        findViewById(resources.getIdentifier("btn_resposta_$index", "id", activity!!.packageName)) as Button
                    if (_buttonStates[viewAnswer.id] != null) {
                        _buttonStates[viewAnswer.id]!!.restore(viewAnswer)
                        if (!question!!.isAnswerVisible(index - 1)) {
                            if (_waitingForLayout != null && _waitingForLayout!![viewAnswer.id] != null) {
                                viewAnswer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                    override fun onGlobalLayout() {
                                        // Keeps waiting while the recording listener has not yet
                                        // nulled this id; a later layout pass then moves the
                                        // button.
                                        if (_waitingForLayout != null && _waitingForLayout!![viewAnswer.id] != null) {
                                            return
                                        }
                                        viewAnswer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                        viewAnswer.x = width.toFloat()
                                        viewAnswer.requestLayout()
                                    }
                                })
                            } else {
                                viewAnswer.x = width.toFloat()
                                viewAnswer.requestLayout()
                            }
                        }
                    }
                    index++
                }
            }

            // Text, label, enabled state and visibility are reset only on a fresh load or for a
            // button without a snapshot, so a restored hidden or disabled state is not
            // overwritten.
            var index = 1

            for (answer in array) {
                val btn =
                    findViewById(resources.getIdentifier("btn_resposta_$index", "id", activity!!.packageName)) as Button
                if (shouldAnimate || _buttonStates[btn.id] == null) {
                    btn.text = answer
                    btn.contentDescription = prefixes[index - 1] + ": " + answer
                    btn.isEnabled = true
                    btn.visibility = View.VISIBLE
                }
                // The tap listener is bound again in both modes because rotated views are new
                // objects.
                btn.setOnClickListener { v ->
                    try {
                        selectedAnAnswer(v.id)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                btn.requestLayout()
                index++
            }

            (findViewById(com.aldazo.quemquersermilionario.lib.R.id.txt_totalAtual) as TextView).text =
                Utils.getFormatedMoneyForDisplay(GameManager.currentScore)

            // Reopens taps and clears the load guard only on the fresh-load path, the same path
            // that set the guard.
            if (shouldAnimate) {
                _isInteractionOn = true
                _isLoadingQuestion = false
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * timesUser is how many times the lifeline has been used. At 0 the background stays as it is
     * at alpha 1; at 1 it is half; at 2 or more it is empty at alpha 0.7, with a "used" note
     * appended to its label. With the infinite-lifelines flag set, it only sets alpha to 1.
     */
    private fun checkHelpLine(helpLine: View?, timesUser: Int) {
        Log.e("QDEBUG", "${javaClass.simpleName} - checkHelpLine")

        if (Constants.CHEATER_MODE_INFINITE_LIFELINES) {
            helpLine!!.alpha = 1f
            return
        }

        val availableLifelines = _numLifelinesAvailable

        if (timesUser >= availableLifelines) {
            helpLine!!.background = QuestionActivity.lifeLineEmpty
            helpLine.alpha = 0.7f
            helpLine.contentDescription =
                helpLine.contentDescription.toString() + " - " + App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.lifelineALreadyUsed)
        } else {
            if (timesUser > 0)
                helpLine!!.background = QuestionActivity.lifeLineHalf
            helpLine!!.alpha = 1f
        }
    }

    /**
     * Spins the view a full turn about the Y axis in 1500 ms after the staggered delay. A used-up
     * lifeline is skipped. When a spin ends, the view starts another with delay index 0, so a live
     * lifeline spins about every 11.5 seconds. The chain stops once the lifeline is used up or the
     * fragment is detached or removing.
     */
    private fun animateHelpLine(v: View?, delay: Long) {
        try {
            if (v == null || !isAdded || isDetached || isRemoving) {
                return
            }

            Log.e("QDEBUG", "${javaClass.simpleName} - animateHelpLine")
            if (!Constants.CHEATER_MODE_INFINITE_LIFELINES) {
                if (v.id == com.aldazo.quemquersermilionario.lib.R.id.lifeline5050ImageButton) {
                    if (GameManager.is5050Available >= _numLifelinesAvailable) {
                        return
                    }
                } else if (v.id == com.aldazo.quemquersermilionario.lib.R.id.lifelineAudienceImageButton) {
                    if (GameManager.isAudienceAvailable >= _numLifelinesAvailable) {
                        return
                    }
                } else if (v.id == com.aldazo.quemquersermilionario.lib.R.id.lifelineChangeImageButton) {
                    if (GameManager.isSwitchAvailable >= _numLifelinesAvailable) {
                        return
                    }
                } else if (v.id == com.aldazo.quemquersermilionario.lib.R.id.lifelinePhoneImageButton) {
                    if (GameManager.isPhoneAvailable >= _numLifelinesAvailable) {
                        return
                    }
                }
            }
            val animA = ObjectAnimator.ofFloat(v, "rotationY", 0f, 180f, 360f)
            animA.duration = 1500
            animA.repeatCount = 0
            animA.startDelay = _baseTime + delay * _baseIntervalTime
            animA.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(arg0: Animator) {}

                override fun onAnimationEnd(arg0: Animator) {
                    Log.e("QDEBUG", "Lifeline - onAnimationEnd")
                    try {
                        // Starts another spin only while the infinite-lifelines flag is off and
                        // this view's lifeline is below the limit. With the flag on, the first
                        // clause is false and the property is rotationY, so the spin runs once.
                        if ((!Constants.CHEATER_MODE_INFINITE_LIFELINES && (v.id != com.aldazo.quemquersermilionario.lib.R.id.lifeline5050ImageButton || GameManager.is5050Available < _numLifelinesAvailable) && (v.id != com.aldazo.quemquersermilionario.lib.R.id.lifelineAudienceImageButton || GameManager.isAudienceAvailable < _numLifelinesAvailable) && (v.id != com.aldazo.quemquersermilionario.lib.R.id.lifelineChangeImageButton || GameManager.isSwitchAvailable < _numLifelinesAvailable) && (v.id != com.aldazo.quemquersermilionario.lib.R.id.lifelinePhoneImageButton || GameManager.isPhoneAvailable < _numLifelinesAvailable)) || (arg0 as ObjectAnimator).propertyName != "rotationY") {
                            animateHelpLine(v, 0)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onAnimationCancel(arg0: Animator) {
                    Log.e("QDEBUG", "Lifeline - onAnimationCancel")
                    try {
                        // A cancelled spin on a lifeline that is still available snaps back to 0
                        // degrees.
                        if (!Constants.CHEATER_MODE_INFINITE_LIFELINES && (v.id != com.aldazo.quemquersermilionario.lib.R.id.lifeline5050ImageButton || GameManager.is5050Available < _numLifelinesAvailable) && (v.id != com.aldazo.quemquersermilionario.lib.R.id.lifelineAudienceImageButton || GameManager.isAudienceAvailable < _numLifelinesAvailable) && (v.id != com.aldazo.quemquersermilionario.lib.R.id.lifelineChangeImageButton || GameManager.isSwitchAvailable < _numLifelinesAvailable) && (v.id != com.aldazo.quemquersermilionario.lib.R.id.lifelinePhoneImageButton || GameManager.isPhoneAvailable < _numLifelinesAvailable))
                            v.rotationY = 0f
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                override fun onAnimationStart(arg0: Animator) {
                    Log.e("QDEBUG", "Lifeline - onAnimationStart")
                    try {
                        // Runs clearAnimation when the spin starts on a lifeline that is already
                        // used up.
                        if ((!Constants.CHEATER_MODE_INFINITE_LIFELINES && (v.id == com.aldazo.quemquersermilionario.lib.R.id.lifeline5050ImageButton && GameManager.is5050Available >= _numLifelinesAvailable || v.id == com.aldazo.quemquersermilionario.lib.R.id.lifelineAudienceImageButton && GameManager.isAudienceAvailable >= _numLifelinesAvailable || v.id == com.aldazo.quemquersermilionario.lib.R.id.lifelineChangeImageButton && GameManager.isSwitchAvailable >= _numLifelinesAvailable || v.id == com.aldazo.quemquersermilionario.lib.R.id.lifelinePhoneImageButton && GameManager.isPhoneAvailable >= _numLifelinesAvailable)) && (arg0 as ObjectAnimator).propertyName == "rotationY") {
                            try {
                                v.clearAnimation()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            })
            animA.start()
            // Stored by view id, replacing the animator of the previous spin.
            _animationsArray!!.put(v.id, animA)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Fetches lazily from GameManager when the shared field is empty, and finishes the activity if
     * none is returned or the fetch throws. The field lives in the companion, so it is shared by
     * every instance until loadQuestion(true) replaces it.
     */
    internal val question: Question?
        get() {
            if (_questionObj == null) {
                try {
                    _questionObj = GameManager.getCurrentQuestion()
                    if (_questionObj == null && activity != null) {
                        activity!!.finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (activity != null) {
                        activity!!.finish()
                    }
                    return null
                }
            }
            return _questionObj
        }

    /**
     * Rewrites the stored score through normalizeScore and cleanLongNumber.
     */
    internal fun saveCurrentScore() {
        Log.e("QDEBUG", "${javaClass.simpleName} - saveCurrentScore")
        GameManager.currentScore = Utils.cleanLongNumber(Utils.normalizeScore(GameManager.currentScore))
    }

    /**
     * Opens the quit confirmation with the current score. Interaction stays off while it shows.
     * The yes button is handled by DoButtonQuitYes, and no or back sets interaction on again and
     * hides the popup.
     */
    fun doButtonQuit() {
        Log.e("QDEBUG", "${javaClass.simpleName} - doButtonQuit")
        try {
            if (_isInteractionOn) {
                _isInteractionOn = false
                PopUp.show(activity, 2)
                PopUp.setMessage(
                    App.getLocalizedString(
                        com.aldazo.quemquersermilionario.millonario.lite.R.string.wantToQuit,
                        Utils.normalizeScoreForDisplay(GameManager.currentScore)
                    )
                )
                PopUp.setButtonTextAndListener(
                    App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.yes),
                    DoButtonQuitYes(this), 1
                )
                PopUp.setButtonTextAndListener(
                    App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.no),
                    {
                        _isInteractionOn = true
                        PopUp.hide()
                    },
                    2
                )
                PopUp.setBackListener {
                    _isInteractionOn = true
                    PopUp.hide()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Acts only on a running, unpaused timer. It records the pause moment that restartTimer needs;
     * stopping the music also depends on the sound preference.
     */
    private fun pauseTimer() {
        Log.e("QDEBUG", "${javaClass.simpleName} - pauseTimer")
        if (_isTimerRunning && !isPaused) {
            _isTimerRunning = false
            isPaused = true
            PreferencesManager.saveValue("pref_game_pause_time", System.currentTimeMillis())
            shouldPlayTimeTrialMusic = false
            shouldPlayNormalMusic = true

            if (PreferencesManager.canPlaySound()) {
                App.Music()!!.stopTimeTrialMusic()
            }
        }
    }

    /**
     * Acts only after pauseTimer. Ticking resumes through updateTimer, and music is replayed if
     * sound is allowed.
     */
    private fun restartTimer() {
        Log.e("QDEBUG", "${javaClass.simpleName} - restartTimer")
        if (!_isTimerRunning && isPaused) {
            // Shift the start time forward by the time spent paused
            val timeDifference = System.currentTimeMillis() - PreferencesManager.getSavedValue("pref_game_pause_time", System.currentTimeMillis())!!
            // Example: start 1000 and pause 5000, resumed at 8000. The difference is 3000, so the
            // new start is 4000 and the elapsed time stays at 4000, as it was when paused.
            PreferencesManager.saveValue("pref_game_start_time", PreferencesManager.getSavedValue("pref_game_start_time", System.currentTimeMillis())!! + timeDifference)
            _isTimerRunning = true
            isPaused = false
            updateTimer()
            if (PreferencesManager.canPlaySound()) {
                App.Music()!!.playTimeTrialMusic()
            }
            shouldPlayTimeTrialMusic = true
            shouldPlayNormalMusic = false
        }
    }

    /**
     * times is the use count before this press. The first use is free. A second use consumes an
     * extra lifeline, or, if none remain, opens the purchase dialog and returns false with
     * interaction left off until that dialog closes. It then styles the button for times + 1; with
     * times = 1, that reaches 2, so the button shows as empty.
     */
    private fun checkLifelineState(v: View, times: Int): Boolean {
        Log.e("QDEBUG", "${javaClass.simpleName} - checkLifelineState")

        if (Constants.CHEATER_MODE_INFINITE_LIFELINES) {
            return true
        }

        if (times > 0 && LifelineManager.getExtraLifelines() == 0L) {
            _isInteractionOn = false
            val bstarDialog = BuyExtraLifelinesDialog(this)
            bstarDialog.showDialog(activity)
            _openDialogs.add(bstarDialog)
            return false
        } else if (times > 0) {
            LifelineManager.removeExtraLifelines()
        }

        if (times + 1 >= _numLifelinesAvailable) {
            v.background = QuestionActivity.lifeLineEmpty
            v.alpha = 0.7f
            v.contentDescription = v.contentDescription.toString()+ " - " +App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.lifelineALreadyUsed)
        } else {
            if (times + 1 > 0)
                v.background = QuestionActivity.lifeLineHalf
            v.alpha = 1f
        }

        return true
    }

    /**
     * The switch lifeline locks rotation, blocks taps and counts the use only after
     * checkLifelineState allows it. It stops the tick loop but does not set _usedHelpToAnswer,
     * because the question itself is replaced.
     */
    fun TrocaBtn_click(sender: View) {
        Log.e("QDEBUG", "${javaClass.simpleName} - TrocaBtn_click")
        if (_isInteractionOn && (Constants.CHEATER_MODE_INFINITE_LIFELINES || GameManager.isSwitchAvailable < _numLifelinesAvailable)) {
            if (question == null) {
                return
            }

            blockRotation(true)
            _isInteractionOn = false

            WMAnalyticsManager.sendEvent("Lifeline","Switch","-")

            if (!checkLifelineState(sender, GameManager.isSwitchAvailable))
                return

            GameManager.isSwitchAvailable = GameManager.isSwitchAvailable + 1

            _isTimerRunning = false

            doFinalSwitchAnimation()
        }
    }

    /**
     * Records USED_HELP for the outgoing question and asks GameManager to switch questions. It
     * then slides the question text and all four answers out to the right over 250 ms, each
     * animation carrying a DoFinalSwitchAnimationListener.
     */
    fun doFinalSwitchAnimation() {
        Log.e("QDEBUG", "${javaClass.simpleName} - doFinalSwitchAnimation")
        if (question == null) {
            return
        }
        App.DB().updateQuestionStats(question, DBAdapter.QuestionResult.USED_HELP)
        GameManager.switchQuestion()
        val views = ArrayList<View>()
        views.add(findViewById(com.aldazo.quemquersermilionario.lib.R.id.questionTextView)!!)
        views.add(findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!)
        views.add(findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)!!)
        views.add(findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3)!!)
        views.add(findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4)!!)

        val size = Point()
        activity!!.windowManager.defaultDisplay.getSize(size)
        val width = size.x
        val initialX = findViewById(com.aldazo.quemquersermilionario.lib.R.id.questionTextView)!!.x

        _switchLifelineCount = 0
        val viewTest: View?
        viewTest = findViewById(com.aldazo.quemquersermilionario.lib.R.id.answersSecondRowContainer)
        val hasTwoRows = viewTest != null
        // On a 1080-pixel screen the target x is 1090, just past the right edge.
        val translationX = width + 10
        val translationX2 = translationX.toFloat()
        for (vw in views) {
            vw.animate().startDelay = 0
            vw.animate().setDuration(250).x(translationX2).setListener(DoFinalSwitchAnimationListener(this, views, 10, initialX, hasTwoRows)).start()
        }
    }

    @SuppressLint("SetTextI18n")
    fun PublicoBtn_click(sender: View) {
        Log.e("QDEBUG", "${javaClass.simpleName} - PublicoBtn_click")
        if (_isInteractionOn && (Constants.CHEATER_MODE_INFINITE_LIFELINES || GameManager.isAudienceAvailable < _numLifelinesAvailable)) {
            if (question == null) {
                return
            }

            _isInteractionOn = false

            WMAnalyticsManager.sendEvent("Lifeline","Audience","-")

            if (!checkLifelineState(sender, GameManager.isAudienceAvailable))
                return

            _usedHelpToAnswer = true
            GameManager.isAudienceAvailable = GameManager.isAudienceAvailable + 1

            finishAudienceLifeline(false)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun finishAudienceLifeline(tryAgain: Boolean) {
        Log.e("QDEBUG", "${javaClass.simpleName} - finishAudienceLifeline")
        try {
            val dialog = LifelineAudienceDialog(activity!!,
                    Lifelines.newAudienceLifeline(question),
                    booleanArrayOf(
                        findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.visibility == View.VISIBLE,
                        findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)!!.visibility == View.VISIBLE,
                        findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3)!!.visibility == View.VISIBLE,
                        findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4)!!.visibility == View.VISIBLE
                    ),
                    View.OnClickListener {
                        _isInteractionOn = true
                        if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && isPaused) {
                            restartTimer()
                        }
                    },
                    DialogInterface.OnCancelListener {
                        _isInteractionOn = true
                        if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && isPaused) {
                            restartTimer()
                        }
                    }
            )
            dialog.showDialog(activity)

            // The timer is paused only after the dialog is shown, and only in timed modes.
            if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && !isPaused) {
                pauseTimer()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (!tryAgain) {
                finishAudienceLifeline(true)
            }
        }

    }

    /**
     * The phone lifeline collects the letters of the visible answers; for example, after 50-50 hid
     * B and D, it passes ["A","C"]. A null or empty hint, a missing activity or a fragment that is
     * not resumed sets interaction on again without a dialog, and the use stays counted.
     */
    fun TelefoneBtn_click(sender: View) {
        Log.e("QDEBUG", "${javaClass.simpleName} - TelefoneBtn_click")
        if (_isInteractionOn && (Constants.CHEATER_MODE_INFINITE_LIFELINES || GameManager.isPhoneAvailable < _numLifelinesAvailable)) {
            if (question == null) {
                return
            }

            _isInteractionOn = false

            WMAnalyticsManager.sendEvent("Lifeline","Phone","-")

            if (!checkLifelineState(sender, GameManager.isPhoneAvailable))
                return

            _usedHelpToAnswer = true
            GameManager.isPhoneAvailable = GameManager.isPhoneAvailable + 1

            val array = ArrayList<String>()
            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.visibility == View.VISIBLE)
                array.add("A")
            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)!!.visibility == View.VISIBLE)
                array.add("B")
            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3)!!.visibility == View.VISIBLE)
                array.add("C")
            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4)!!.visibility == View.VISIBLE)
                array.add("D")
            val str = Lifelines.phoneLifeline(question, array.toTypedArray<String>())
            if (str == null || str == "" || activity == null || !isResumed) {
                _isInteractionOn = true
                return
            }

            val dialog =
                LifelinePhoneDialog(activity!!, str,
                    View.OnClickListener {
                        _isInteractionOn = true
                        if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && isPaused) {
                            restartTimer()
                        }
                    },
                    DialogInterface.OnCancelListener {
                        _isInteractionOn = true
                        if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && isPaused) {
                            restartTimer()
                        }
                    })
            dialog.showDialog(activity)

            if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && !isPaused) {
                pauseTimer()
            }
        }
    }

    /**
     * The 50-50 lifeline starts from indices 0–3, drops the hidden ones and the correct one, and
     * then keeps one wrong answer at random, so the correct answer and one wrong answer stay. If
     * only one wrong answer is left, that one is hidden. If none is left, it sets interaction on
     * again and returns.
     */
    fun Retira2Btn_click(sender: View) {
        Log.e("QDEBUG", "${javaClass.simpleName} - Retira2Btn_click")
        if (_isInteractionOn && (Constants.CHEATER_MODE_INFINITE_LIFELINES || GameManager.is5050Available < _numLifelinesAvailable)) {
            if (question == null) {
                return
            }

            blockRotation(true)
            _isInteractionOn = false

            WMAnalyticsManager.sendEvent("Lifeline","50-50","-")

            if (!checkLifelineState(sender, GameManager.is5050Available))
                return

            _usedHelpToAnswer = true

            GameManager.is5050Available = GameManager.is5050Available + 1

            val answersToRemove = ArrayList<Int>()
            answersToRemove.add(0)
            answersToRemove.add(1)
            answersToRemove.add(2)
            answersToRemove.add(3)

            // Positions are removed from the highest down so the lower ones stay valid. With
            // buttons 2 and 4 hidden, [0,1,2,3] becomes [0,1,2] and then [0,2].
            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4)!!.visibility != View.VISIBLE)
                answersToRemove.removeAt(3)
            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3)!!.visibility != View.VISIBLE)
                answersToRemove.removeAt(2)
            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)!!.visibility != View.VISIBLE)
                answersToRemove.removeAt(1)
            if (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)!!.visibility != View.VISIBLE)
                answersToRemove.removeAt(0)

            // On a list of Int, remove takes the element, so this drops the correct index by
            // value, not by position.
            answersToRemove.remove(question!!.getCorrectAnswerIndex())
            if (answersToRemove.size == 0) {
                _isInteractionOn = true
                return
            }

            if (answersToRemove.size > 1) {
                answersToRemove.removeAt(Random(System.currentTimeMillis()).nextInt(answersToRemove.size))
            }

            val almostFinalAnswers = ArrayList<View>()
            for (i in answersToRemove) {
                val answer =
                    findViewById(resources.getIdentifier("btn_resposta_" + (i + 1), "id", packageName)) as TextView
                almostFinalAnswers.add(answer)
                // Marks the answer hidden on the question by its text. loadQuestion(false) reads
                // isAnswerVisible to keep it off screen after a rotation.
                question!!.hideAnswer(answer.text.toString())
            }

            val viewTest = findViewById(com.aldazo.quemquersermilionario.lib.R.id.answersSecondRowContainer)
            val hasTwoRows = viewTest != null

            val wm = activity!!.windowManager
            val display = wm.defaultDisplay
            val width = display.width

            // xBy moves relative to the current position. In two rows, buttons 1 and 3 slide left
            // by their own width plus 10; all others slide right by the screen width plus 10. Each
            // also fades to transparent.
            for (v in almostFinalAnswers) {
                var translationX = width + 10
                if (hasTwoRows) {
                    if (v.id == com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1 || v.id == com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3) {
                        translationX = 0 - 10 - v.width
                    }
                }

                v.animate().startDelay = 100
                v.animate().setDuration(500).xBy(translationX.toFloat()).alpha(0f)
                    .setListener(object : Animator.AnimatorListener {
                        // Runs once per animated button. Each run hides every removed answer,
                        // parks it at width + 10, unlocks rotation and sets interaction on again.
                        override fun onAnimationEnd(animator: Animator) {
                            for (btn in almostFinalAnswers) {
                                btn.visibility = View.INVISIBLE
                                btn.x = (width + 10).toFloat()
                            }
                            blockRotation(false)
                            _isInteractionOn = true
                        }

                        override fun onAnimationCancel(animator: Animator) {}

                        override fun onAnimationRepeat(animator: Animator) {}

                        override fun onAnimationStart(animator: Animator) {}
                    }).start()
            }
        }
    }

    /**
     * Acts only on an enabled button while taps are open and no answer is final. It disables that
     * button. With confirmation on, it highlights the button and asks, for example "B: Paris"
     * followed by the final-answer question; yes makes the answer final and starts the blink,
     * while no or back restores the background and enables the button again.
     */
    fun selectedAnAnswer(@IdRes tagView: Int) {
        Log.e("QDEBUG", "${javaClass.simpleName} - selectedAnAnswer")
        if (_isInteractionOn && !_isAnswerGiven && findViewById(tagView) != null && findViewById(tagView)!!.isEnabled) {
            _isInteractionOn = false
            findViewById(tagView)!!.isEnabled = false

            if (PreferencesManager.shouldCheckAnswer()) {
                _defaultDrawable = findViewById(tagView)!!.background
                findViewById(tagView)!!.background = QuestionActivity.blinkDrawable

                var letter = ""
                if (findViewById(tagView)!!.id == com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_1)
                    letter = "A: "
                else if (findViewById(tagView)!!.id == com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_2)
                    letter = "B: "
                else if (findViewById(tagView)!!.id == com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_3)
                    letter = "C: "
                else if (findViewById(tagView)!!.id == com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4)
                    letter = "D: "
                PopUp.show(activity, 2)
                PopUp.setMessage(
                    letter + (findViewById(tagView) as Button).text + "\n" +
                    App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.finalAnswer)
                )
                PopUp.setButtonTextAndListener(
                    App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.yes),
                    {
                        _isAnswerGiven = true
                        PopUp.hide()
                        findViewById(tagView)!!.background = _defaultDrawable
                        beginBlinkAnimation(tagView)
                    },
                    1
                )
                PopUp.setButtonTextAndListener(
                    App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.no),
                    {
                        _isInteractionOn = true
                        PopUp.hide()
                        findViewById(tagView)!!.background = _defaultDrawable
                        continueTheGame(tagView)
                    },
                    2
                )
                PopUp.setBackListener {
                    _isInteractionOn = true
                    PopUp.hide()
                    findViewById(tagView)!!.background = _defaultDrawable
                    continueTheGame(tagView)
                }
            } else {
                // No confirm
                _isAnswerGiven = true
                PopUp.hide()
                beginBlinkAnimation(tagView)
            }
        }
    }

    /**
     * Enables the button again that selectedAnAnswer disabled; the popup callbacks reopen
     * interaction themselves.
     */
    fun continueTheGame(@IdRes tagView: Int) {
        Log.e("QDEBUG", "${javaClass.simpleName} - continueTheGame")
        findViewById(tagView)!!.isEnabled = true
    }

    /**
     * Closes dialogs and reports the outcome to GameManager. A loss or quit goes to a game-over
     * screen, and only a loss counts as a completed game. With voice-over active, a popup first
     * shows the correct answer and moves on when it is dismissed. A right answer goes to LEVEL, or
     * to WINNER at the final index.
     */
    internal fun changeToScreen(resposta: AnswerType) {
        Log.e("QDEBUG", "${javaClass.simpleName} - changeToScreen")
        try {
            if (question == null) {
                return
            }

            shouldPlayTimeTrialMusic = false
            shouldPlayNormalMusic = true

            closeDialogs()
            GameManager.questionEnded(question, !_isQuit && (resposta == AnswerType.RIGHT || Constants.CHEATER_MODE || Constants.CHEATER_MODE_ANSWER))

            if (_isQuit || resposta != AnswerType.RIGHT && !Constants.CHEATER_MODE && !Constants.CHEATER_MODE_ANSWER) {
                // Quitting on index 0 gives GAME_OVER; every other quit, and every loss including
                // one on index 0, gives GAME_OVER_WITH_AD.
                val nextScreen =
                    if (_isQuit && GameManager.currentQuestionIndex < 1) ScreenType.GAME_OVER else ScreenType.GAME_OVER_WITH_AD
                if (!_isQuit) {
                    PreferencesManager.completedGame()
                }

                if (Utils.isVoiceOverActive()) {
                    PopUp.show(activity, 1)
                    PopUp.setMessage(App.getLocalizedString(com.aldazo.quemquersermilionario.millonario.lite.R.string.correctAnswer) + " " + question!!.correctAnswer)
                    PopUp.setButtonTextAndListener(
                        "OK",
                        {
                            try {
                                PopUp.hide()
                                startActivity(nextScreen)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        },
                        1
                    )
                    PopUp.setBackListener {
                        try {
                            PopUp.hide()
                            startActivity(nextScreen)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else {
                    startActivity(nextScreen)
                }
            } else {
                // The final index is NUMBER_QUESTIONS_MAX - 1. CHEATER_MODE also sends every right
                // answer straight to WINNER.
                if (GameManager.currentQuestionIndex != Constants.NUMBER_QUESTIONS_MAX - 1 && !Constants.CHEATER_MODE) {
                    // The level amount is formatted for display, then turned back into a number
                    // through normalizeScore and cleanLongNumber.
                    GameManager.currentScore = Utils.cleanLongNumber(
                        Utils.normalizeScore(
                            getScoreForLevel(
                                GameManager.currentQuestionIndex
                            )
                        )
                    )
                    startActivity(ScreenType.LEVEL)
                } else {
                    PreferencesManager.completedGame()
                    // Winning sets the score to exactly 1000000.
                    GameManager.currentScore = 1000000
                    startActivity(ScreenType.WINNER)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Silences the music and freezes the countdown before the suspense blink, and resets the phase
     * count so the blink runs its full four phases.
     */
    fun beginBlinkAnimation(@IdRes tagView: Int) {
        Log.e("QDEBUG", "${javaClass.simpleName} - beginBlinkAnimation")
        shouldPlayTimeTrialMusic = false
        shouldPlayNormalMusic = false
        _isTimerRunning = false
        _animationCount = 0

        if (PreferencesManager.canPlaySound()) {
            if (!GameManager.isTimeTrial && !GameManager.isMultiplayer) {
                App.Music()!!.stopGameMusic()
            } else {
                App.Music()!!.stopTimeTrialMusic()
            }
        }

        blinkOn(tagView)
    }

    /**
     * Alternates with blinkOff every 500 ms: on with count 0→1, off 1→2, on 2→3, off 3→4. The next
     * call sees 4 and reveals the result, about 2 seconds in, with two ticks played.
     */
    fun blinkOn(@IdRes tagView: Int) {
        Log.e("QDEBUG", "${javaClass.simpleName} - blinkOn")
        try {
            if (_animationCount < 4) {

                App.Music()!!.playTick()

                // Saves the background on each on-phase so that blinkOff can put it back.
                _defaultDrawable = findViewById(tagView)!!.background
                findViewById(tagView)!!.background = QuestionActivity.blinkDrawable
                _animationCount++

                val runnable = Runnable { blinkOff(tagView) }
                Handler().postDelayed(runnable, 500)
            } else {
                showTheCorrectAnswer(tagView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The off-phase mirror of blinkOn: it restores the saved background and counts the phase, or
     * reveals the result once four phases have run.
     */
    fun blinkOff(@IdRes tagView: Int) {
        Log.e("QDEBUG", "${javaClass.simpleName} - blinkOff")
        try {
            if (_animationCount < 4) {
                findViewById(tagView)!!.background = _defaultDrawable
                _animationCount++

                val runnable = Runnable { blinkOn(tagView) }
                Handler().postDelayed(runnable, 500)
            } else {
                showTheCorrectAnswer(tagView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * A tapped answer is never a quit.
     */
    fun showTheCorrectAnswer(@IdRes id: Int) {
        Log.e("QDEBUG", "${javaClass.simpleName} - showTheCorrectAnswer")
        showTheCorrectAnswer(id, false)
    }

    /**
     * An id of 0 means the countdown ran out, so no button is involved. When the tapped text is
     * correct, it marks the button green, records stats and moves to changeToScreen(RIGHT) after
     * 2000 ms. Otherwise it marks the loss, highlights the correct answer and either schedules
     * quitting or records stats and heads toward game over.
     */
    @SuppressLint("ResourceType")
    fun showTheCorrectAnswer(@IdRes id: Int, isQuit: Boolean) {
        Log.e("QDEBUG", "${javaClass.simpleName} - showTheCorrectAnswer")
        try {
            if (question == null) {
                return
            }

            _isTimerRunning = false
            _isAnswerGiven = true
            shouldPlayTimeTrialMusic = false
            shouldPlayNormalMusic = false
            closeDialogs()
            App.Music()!!.stopTimeTrialMusic()

            if (!isQuit && id > 0 && (question!!.isCorrectAnswer((findViewById(id) as Button).text.toString()) || Constants.CHEATER_MODE_ANSWER)) {
                App.Music()!!.playSound(2, true)
                findViewById(id)!!.background = QuestionActivity.correctDrawable
                App.DB().updateQuestionStats(
                    question,
                    if (_usedHelpToAnswer) DBAdapter.QuestionResult.USED_HELP_CORRECT else DBAdapter.QuestionResult.CORRECT
                )

                val runnable = Runnable { changeToScreen(AnswerType.RIGHT) }
                val h = Handler()
                // With voice-over active, a 500 ms vibration after 500 ms signals the result
                // without sight, if vibration is allowed.
                if (Utils.isVoiceOverActive()) {
                    h.postDelayed({
                        if (PreferencesManager.canVibrate()) {
                            val v = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            v.vibrate(500)
                        }
                    }, 500)
                }
                h.postDelayed(runnable, 2000)
                question!!.setResult(question!!.originalCorrectAnswerIndex)
                return
            }

            if (!isQuit) {
                // Loss counters are kept only for indices 0 and 14, and never on a quit.
                if (GameManager.currentQuestionIndex == 0) {
                    PreferencesManager.setUserLostFirstQuestion(PreferencesManager.getUserLostFirstQuestion() + 1)
                    PreferencesManager.setUserLostFirstQuestionTemp(PreferencesManager.getUserLostFirstQuestionTemp() + 1)
                } else if (GameManager.currentQuestionIndex == 14) {
                    PreferencesManager.setUserLostLastQuestion(PreferencesManager.getUserLostLastQuestion() + 1)
                    PreferencesManager.setUserLostLastQuestionTemp(PreferencesManager.getUserLostLastQuestionTemp() + 1)
                }
            }

            // A wrong pick is matched to its wrong-answer slot by text, giving WRONG_1 to WRONG_3,
            // or USED_HELP if any helping lifeline was used. A timeout, a quit or an unmatched
            // text stays NO_ANSWER.
            var result = DBAdapter.QuestionResult.NO_ANSWER

            if (!isQuit) {
                App.Music()!!.playSound(1, true)
                if (id > 0) {
                    result =
                            if ((findViewById(id) as Button).text == question!!.wrongAnswer1) {
                                if (_usedHelpToAnswer) DBAdapter.QuestionResult.USED_HELP else DBAdapter.QuestionResult.WRONG_1
                            } else if ((findViewById(id) as Button).text == question!!.wrongAnswer2) {
                                if (_usedHelpToAnswer) DBAdapter.QuestionResult.USED_HELP else DBAdapter.QuestionResult.WRONG_2
                            } else if ((findViewById(id) as Button).text == question!!.wrongAnswer3) {
                                if (_usedHelpToAnswer) DBAdapter.QuestionResult.USED_HELP else DBAdapter.QuestionResult.WRONG_3
                            } else {
                                DBAdapter.QuestionResult.NO_ANSWER
                            }
                }
            }

            try {
                if (id > 0)
                    findViewById(id)!!.background = QuestionActivity.wrongDrawable

                // The result is -1 unless one of buttons 1–4 is the chosen view, which stores its
                // 0-based index. Every button whose text is correct is painted green.
                question!!.setResult(-1)
                for (i in 1..4) {
                    val btn = findViewById(resources.getIdentifier("btn_resposta_$i", "id", packageName)) as Button
                    if (id > 0 && btn == findViewById(id)) {
                        question!!.setResult(i - 1)
                    }
                    if (question!!.isCorrectAnswer(btn.text.toString())) {
                        btn.setBackground(QuestionActivity.correctDrawable)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Stored so that changeToScreen and startActivity treat the ending as a quit.
            _isQuit = isQuit
            if (isQuit) {
                val runnable = Runnable { changeToScreen(AnswerType.QUIT) }
                Handler().postDelayed(runnable, 2000)
            } else {
                App.DB().updateQuestionStats(question, result)

                // From index 3 on, and only while GameManager's flag allows it, the game offers to
                // continue by clearing the flag and posting ShowTheCorrectAnswerDelay after 1000
                // ms. Otherwise it goes straight to game over.
                if (GameManager.currentQuestionIndex >= 3 && GameManager.canWatchVideoToContinue) {
                    GameManager.canWatchVideoToContinue = false
                    Handler().postDelayed(ShowTheCorrectAnswerDelay(this@QuestionFragment), 1000)
                } else {
                    goToGameOver()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Sets the score the player keeps after a loss. Timed modes use GameManager's level score for
     * the current index. Normal mode uses index 5–9 → 1000, index 10 or more → 32000, index 4 or
     * less → 0. It then moves to changeToScreen(WRONG) after 2000 ms.
     */
    internal fun goToGameOver() {
        Log.e("QDEBUG", "${javaClass.simpleName} - goToGameOver")
        try {
            if (GameManager.isMultiplayer || GameManager.isTimeTrial) {
                GameManager.currentScore = GameManager.getScoreForLevel(GameManager.currentQuestionIndex)
            } else {
                val levels = if (GameManager.currentQuestionIndex > 4 && GameManager.currentQuestionIndex < 10) {
                    1000L
                } else if (GameManager.currentQuestionIndex > 9) {
                    32000L
                } else {
                    0L
                }
                GameManager.currentScore = levels
            }

            val runnable = Runnable { changeToScreen(AnswerType.WRONG) }
            val h = Handler()
            if (Utils.isVoiceOverActive()) {
                h.postDelayed({
                    if (PreferencesManager.canVibrate()) {
                        val v = activity!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        v.vibrate(1000)
                    }
                }, 500)
            }
            h.postDelayed(runnable, 2000)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Back acts like the quit arrow, but only while taps are open.
     */
    override fun onBackPressed() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onBackPressed")
        if (_isInteractionOn) {
            doButtonQuit()
        }
    }

    /**
     * This overload takes a ScreenType and is separate from the platform's Intent-based method. It
     * closes dialogs, stops ticking and resumes game music. At any game end it logs the mode and
     * the 1-based level, then asks QuestionActivity for the matching screen.
     */
    internal fun startActivity(nextScreen: ScreenType) {
        Log.e("QDEBUG", "${javaClass.simpleName} - startActivity")
        closeDialogs()

        _isTimerRunning = false

        App.Music()!!.startGameMusic()

        if (nextScreen == ScreenType.GAME_OVER || nextScreen == ScreenType.GAME_OVER_WITH_AD || nextScreen == ScreenType.WINNER) {
            // Checked in this order: the normal mode, multiplayer, time trial, then categories,
            // with the category's title key appended.
            val extraInfo = if (PreferencesManager.getSelectedGameMode() == GameModeDialog.MODE_NORMAL) {
                "Normal"
            } else if (GameManager.isMultiplayer) {
                "Multiplayer"
            } else if (GameManager.isTimeTrial) {
                "TimeTrial"
            } else if (PreferencesManager.getSelectedGameMode() == GameModeDialog.MODE_CATEGORIES) {
                "Categories - "+GameManager.getTitleKeyForCategory(PreferencesManager.getSelectedGameCategory())
            } else {
                "unknown"
            }
            WMAnalyticsManager.logLevelEnd(extraInfo, GameManager.currentQuestionIndex + 1, true, _isQuit, null)
        }

        try {
            val mwActivity = activity as QuestionActivity
            when (nextScreen) {
                ScreenType.EXTRA_LIFELINES -> mwActivity.showExtraLifeLines()
                ScreenType.GAME_OVER, ScreenType.GAME_OVER_WITH_AD -> {
                    // Quitting multiplayer on the first question as player 1 cancels the join and
                    // finishes the activity without ending the game through GameManager.
                    if (_isQuit) {
                        if (GameManager.isMultiplayer && GameManager.currentGame != null && GameManager.currentQuestionIndex == 0) {
                            if (GameManager.currentGame!!.amPlayer1()) {
                                ParseManager.cancelJoinWithPlayer(PreferencesManager.getUserId(), GameManager.currentGame!!.parseGame.objectId)
                                mwActivity.finish()
                                return
                            }
                        }
                    }
                    GameManager.endTheGame(false)
                    mwActivity.showGameOver(nextScreen == ScreenType.GAME_OVER_WITH_AD)
                }
                ScreenType.WINNER -> {
                    // Adds the elapsed time to the total. For example, with max 30000 and progress
                    // 12000, 18000 ms is added.
                    if (GameManager.isTimeTrial && _timerProgressBar != null)
                        GameManager.updateTimer((_timerProgressBar!!.max - _timerProgressBar!!.progress).toLong())
                    PreferencesManager.setUserWonOneMillion(PreferencesManager.getUserWonOneMillion() + 1)
                    PreferencesManager.setUserWonOneMillionTemp(PreferencesManager.getUserWonOneMillionTemp() + 1)
                    if (GameManager.isTimeTrial) {
                        PreferencesManager.setUserWonOneMillionTimeTrial(
                            PreferencesManager.getUserWonOneMillionTimeTrial() + 1)
                        PreferencesManager.setUserWonOneMillionTimeTrialTemp(
                            PreferencesManager.getUserWonOneMillionTimeTrialTemp() + 1)
                    }
                    GameManager.endTheGame(true)
                    mwActivity.showMilionario()
                }
                ScreenType.LEVEL -> {
                    if (GameManager.isTimeTrial && _timerProgressBar != null)
                        GameManager.updateTimer((_timerProgressBar!!.max - _timerProgressBar!!.progress).toLong())
                    mwActivity.showPatamares()
                }
                ScreenType.QUESTION -> mwActivity.nextQuestion(true)
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Stops the tick loop and closes every tracked dialog before the fragment is torn down.
     */
    override fun onDestroy() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onDestroy")
        _isTimerRunning = false
        closeDialogs()
        super.onDestroy()
    }

    /**
     * Uses the iterator to remove entries while walking the list. Every entry is removed whether
     * or not it was showing, and each entry has its own try, so one failure does not skip the
     * rest. The shared PopUp is hidden last.
     */
    private fun closeDialogs() {
        Log.e("QDEBUG", "${javaClass.simpleName} - closeDialogs")
        try {
            if (_openDialogs != null) {
                val it = _openDialogs.iterator()
                while (it.hasNext()) {
                    try {
                        val dialog = it.next()
                        if (dialog.isShowing) {
                            dialog.cancel()
                        }
                        it.remove()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        PopUp.hide()
    }

    /**
     * Pulses the clock icon and the time label to 1.5x and back, 250 ms each way. The pivots place
     * both scalings on the same screen point. For example, with the clock at x 100 and the label
     * at x 160 with width 80, pivot = (240 - 100) / 2 = 70 in clock coordinates, which is 170 on
     * screen, and pivot2 = 70 - 60 = 10 in label coordinates, also 170 on screen.
     */
    private fun animateClockIcon() {
        Log.e("QDEBUG", "${javaClass.simpleName} - animateClockIcon")
        if (_isAnimatingClock) {
            return
        }
        _isAnimatingClock = true
        val cir = findViewById(com.aldazo.quemquersermilionario.lib.R.id.clockImageView)
        val txt = findViewById(com.aldazo.quemquersermilionario.lib.R.id.totalTimeTextView)
        if (cir != null && txt != null) {
            val pivot = (txt.x + txt.width - cir.x) / 2
            val anim1 = ScaleAnimation(
                cir.scaleX, 1.5f, cir.scaleY, 1.5f, pivot,
                cir.height / 2.toFloat()
            )
            anim1.duration = 250
            anim1.repeatCount = 1
            anim1.repeatMode = Animation.REVERSE
            anim1.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(p0: Animation?) {
                }

                override fun onAnimationRepeat(p0: Animation?) {
                }

                override fun onAnimationEnd(p0: Animation?) {
                    _isAnimatingClock = false
                }
            })
            cir.startAnimation(anim1)

            val pivot2 = pivot - (txt.x - cir.x)
            val anim2 = ScaleAnimation(
                txt.scaleX, 1.5f, txt.scaleY, 1.5f, pivot2,
                txt.height / 2.toFloat()
            )
            anim2.duration = 250
            anim2.repeatCount = 1
            anim2.repeatMode = Animation.REVERSE
            txt.startAnimation(anim2)
        }
    }

    /**
     * One tick: a stopped, finished or backgrounded timer only pulses the clock. Otherwise
     * remaining = total minus the time since the saved start, and the bar shows its ceiling. At
     * zero the question times out through showTheCorrectAnswer(0). Otherwise the label shows the
     * accumulated time plus the elapsed time, and UpdateTimerRunnable is handed to runOnUiThread.
     */
    fun updateTimer() {
        Log.e("QDEBUG", "${javaClass.simpleName} - updateTimer")
        try {
            if (_isAnswerGiven || !_isTimerRunning || _onPaused) {
                animateClockIcon()
                return
            }
            isPlaying = true
            val timeLeft = _totalTime - (System.currentTimeMillis() - PreferencesManager.getSavedValue("pref_game_start_time", System.currentTimeMillis())!!)
            // Dividing by the total and multiplying back gives timeLeft again, up to float
            // rounding; for example, with a total of 30000 started 12400 ms ago, that is 17600.
            val newProgress = timeLeft.toFloat() / _totalTime.toFloat()
            val timeLeftLeftX = _totalTime.toFloat() * newProgress
            _timerProgressBar!!.progress = Math.ceil(timeLeftLeftX.toDouble()).toInt()
            // ProgressBar clamps negative progress to 0, so an overshoot past the deadline also
            // lands here.
            if (_timerProgressBar!!.progress <= 0) {
                _isAnswerGiven = true
                _isInteractionOn = false
                shouldPlayTimeTrialMusic = false
                shouldPlayNormalMusic = false
                val txt_totalAtual = findViewById(com.aldazo.quemquersermilionario.lib.R.id.totalTimeTextView) as TextView
                // At timeout the label adds the full countdown, max, to the accumulated time.
                txt_totalAtual.text =
                        Utils.buildTimeString(-1, GameManager.currentTime + _timerProgressBar!!.max)
                animateClockIcon()
                activity!!.runOnUiThread {
                    if (activity != null)
                        showTheCorrectAnswer(0)
                }
            } else {
                val txt_totalAtual = findViewById(com.aldazo.quemquersermilionario.lib.R.id.totalTimeTextView) as TextView
                txt_totalAtual.text =
                        Utils.buildTimeString(-1, GameManager.currentTime + _timerProgressBar!!.max - _timerProgressBar!!.progress)
                activity!!.runOnUiThread(UpdateTimerRunnable(this@QuestionFragment))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns a display string; changeToScreen turns it back into a number.
     */
    private fun getScoreForLevel(level: Int): String {
        Log.e("QDEBUG", "${javaClass.simpleName} - getScoreForLevel")
        return Utils.getFormatedMoneyForDisplay(GameManager.getScoreForLevel(level))
    }

    /**
     * Closing the purchase dialog sets interaction on again. The lifeline press that opened it is
     * not retried.
     */
    override fun onExtraLifelinesDialogClose() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onExtraLifelineDialogClose")
        _isInteractionOn = true
        closeDialogs()
    }

    /**
     * Purchases in progress freeze the countdown in timed modes, and onInAppEndPurchase resumes
     * it.
     */
    override fun onInAppStartPurchase() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onInAppStartPurchase")
        if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && !isPaused) {
            pauseTimer()
        }
    }

    override fun onInAppEndPurchase() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onInAppEndPurchase")
        if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && isPaused) {
            restartTimer()
        }
    }

    override fun onLoadingClose() {

    }

    /**
     * Prefers a reward video for the default zone unless FORCE_5S_AD_CHECKBOX is set. Otherwise it
     * loads a full-screen ad with premium turned off, shows a loading dialog and polls for the ad.
     * Both paths pause a running timed countdown first.
     */
    override fun doButtonWatchVideo() {
        Log.e("QDEBUG", "${javaClass.simpleName} - doButtonWatchVideo")

        WMAnalyticsManager.sendEvent("WatchVideoForLifelines","Store PopUp","-")

        if (!Constants.FORCE_5S_AD_CHECKBOX && WMAdManager.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault)) {
            if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && !isPaused) {
                pauseTimer()
            }
            WMAdManager.showRewardVideoWithDelegate(this, WMSuperAd.WMAdsLocation.VideoDefault)
        } else {
            if ((GameManager.isTimeTrial || GameManager.isMultiplayer) && !isPaused) {
                pauseTimer()
            }
            // checkAdLoaded restores the saved premium setting on both of its outcomes.
            WMAdManager.setPremium(false)
            WMAdManager.loadFullScreenAds(activityContext, WMSuperAd.WMAdsLocation.FullScreenHome)
            val dialog = LoadingDialog(this)
            dialog.showDialog(activityContext)

            checkAdLoaded(System.currentTimeMillis(), dialog)
        }
    }

    /**
     * Once the ad is loaded, or 5 seconds have passed since the start, it hides the loading dialog
     * and tries to show the ad. If the ad does not show, it resumes the game music or the paused
     * timer, restores premium and shows a "video not available" popup.
     */
    private fun checkAdLoaded(startTime: Long, dialog: LoadingDialog) {
        Log.e("QDEBUG", "${javaClass.simpleName} - checkAdLoaded")
        try {
            // Poll every 500 ms for up to 5 s until the full screen ad is loaded
            if (!WMAdManager.isAdLoaded(WMSuperAd.WMAdsLocation.FullScreenHome) && startTime + 5000 >= System.currentTimeMillis()) {
                Handler().postDelayed({ checkAdLoaded(startTime, dialog) }, 500)
            } else {
                dialog.hide(false)

                if (!WMAdManager.showFullScreenAdsWithDelegate(
                        this,
                        WMSuperAd.WMAdsLocation.FullScreenHome
                    )
                ) {
                    if (!GameManager.isTimeTrial && !GameManager.isMultiplayer) {
                        App.Music()!!.startGameMusic()
                    } else if (isPaused) {
                        restartTimer()
                    }
                    WMAdManager.setPremium(PreferencesManager.isPremium())

                    PopUp.show(activityContext, 1)
                    PopUp.setMessage(App.getMyString(com.aldazo.quemquersermilionario.millonario.lite.R.string.videoNotAvailable))
                    PopUp.setButtonTextAndListener(
                        "OK",
                        CheckAdLoadedOk,
                        1
                    )
                } else {
                    WMAdManager.setPremium(PreferencesManager.isPremium())
                    WMAnalyticsManager.sendEvent("WatchVideoForLifelines", "Buy Lifelines dialog", "-")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Grants one extra lifeline only when the video was watched to the end.
     */
    override fun rewardVideoGiveReward(didComplted: Boolean) {
        Log.e("QDEBUG", "${javaClass.simpleName} - rewardVideoGiveReward")
        if (didComplted) {
            LifelineManager.addExtraLifelines(1)
        }
    }

    override fun onWillDisplayRewardVideo() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onWillDisplayRewardVideo")
        App.Music()!!.realGameMusicPause()
    }

    override fun onWillStartRewardVideo() {
        App.Music()!!.realGameMusicPause()
    }

    /**
     * Normal mode resumes the game music; timed modes resume a paused countdown, whose music
     * restartTimer replays.
     */
    override fun videoDidHide() {
        Log.e("QDEBUG", "${javaClass.simpleName} - videoDidHide")
        if (!GameManager.isTimeTrial && !GameManager.isMultiplayer) {
            App.Music()!!.startGameMusic()
        } else if (isPaused) {
            restartTimer()
        }
    }

    /**
     * Closing a full-screen ad always grants one extra lifeline, then resumes the music or the
     * timer as in videoDidHide.
     */
    override fun adDidHide() {
        Log.e("QDEBUG", "${javaClass.simpleName} - adDidHide")
        LifelineManager.addExtraLifelines(1)
        if (!GameManager.isTimeTrial && !GameManager.isMultiplayer) {
            App.Music()!!.startGameMusic()
        } else if (isPaused) {
            restartTimer()
        }
    }

    override fun adDidShow() {
        Log.e("QDEBUG", "${javaClass.simpleName} - adDidShow")
        App.Music()!!.realGameMusicPause()
    }

    /**
     * Any failure while showing the popup is ignored.
     */
    override fun onVideoError() {
        Log.e("QDEBUG", "${javaClass.simpleName} - onVideoError")
        try {
            PopUp.show(activity, 1)
            PopUp.setMessage(App.getMyString(com.aldazo.quemquersermilionario.millonario.lite.R.string.videoNotAvailable))
            PopUp.setButtonTextAndListener(
                "OK",
                OnVideoErrorOk,
                1
            )
        } catch (ex: Exception) {

        }

    }

    override fun getLayoutId(): Int {
        return com.aldazo.quemquersermilionario.millonario.lite.R.layout.activity_pergunta
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Shared by every instance. The x positions use -1f to mean "not yet measured", and nothing
     * here resets them, so each is recorded once.
     */
    companion object {
        private var _questionObj: Question? = null

        internal var LEFT_ANSWER_X_POS = -1f

        internal var LEFT_ANSWER_X_POS_LANDSCAPE = -1f
        internal var RIGHT_ANSWER_X_POS_LANDSCAPE = -1f
    }

    /**
     * Waits off the main thread until answer button 4 has a non-zero height. onPostExecute then
     * runs on the main thread and equalises the answer heights; it also runs if the wait ends with
     * an exception.
     */
    inner class WaitForItTask : AsyncTask<String, Int, Float>() {

        override fun doInBackground(vararg p0: String?): Float? {
            Log.e("QDEBUG", "${javaClass.simpleName} - WaitForItTask")
            try {
                // Wait until the last answer button has been measured
                do {

                } while (findViewById(com.aldazo.quemquersermilionario.lib.R.id.btn_resposta_4)!!.height == 0)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return null
        }

        override fun onPostExecute(result: Float?) {
            Log.e("QDEBUG", "${javaClass.simpleName} - onPostExecute")
            adjustSizeForAnswer()
        }

    }
}
