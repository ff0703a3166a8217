/*
 * Runs one quiz game screen: it hosts a single question fragment, drives the five lifeline buttons
 * and their gold costs, times each question in the timed modes, and hands the player on to the
 * result screens. Game state such as the question lists, current index, lifeline inventory,
 * answers and lives lives on GameManager, which this activity reads, changes and persists through
 * saveGame. The countdown keeps its start and pause wall-clock times in preferences:
 * updateGameTime reschedules itself every few milliseconds while isTimerRunning is set,
 * pauseGameTime records when the pause began, and resumeGameTime shifts the start time forward by
 * the paused span. isGameUserInteractionOn gates clicks and back presses; lifelines and dialogs
 * switch it off, and animation ends or dialog callbacks switch it back on. Ending a game goes
 * through tryToEndGame, which may show an explanation dialog or a fullscreen ad first; the ad
 * callbacks then call endGame.
 */
package com.synotor.qqm

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.synotor.qqm.databinding.ActivityQuestionsBinding
import com.synotor.qqm.managers.AnalyticsWrapper
import com.synotor.qqm.managers.DailyChallengeManager
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.LifelineManager
import com.synotor.qqm.managers.db.models.Analytics
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.managers.db.models.Question.QuestionResult
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.utils.formatTimeMinutesSecondsMilliseconds
import com.aldazo.quemquersermilionario.lib.views.animation.FlipVerticalAnimation.FlipAnimationDelegate
import com.synotor.qqm.views.animation.PopAnimator
import com.synotor.qqm.views.dialogs.DailyChallengeWinDialog
import com.synotor.qqm.views.dialogs.ExplanationDialog
import com.synotor.qqm.views.dialogs.GameModeDialog.GameModeDialogAction
import com.synotor.qqm.views.dialogs.InAppDialog
import com.synotor.qqm.views.dialogs.PauseDialog
import com.synotor.qqm.views.dialogs.WatchVideoDialog
import com.synotor.qqm.views.extended.FillAnimationLinearLayout
import com.synotor.qqm.views.extended.FillAnimationTextView
import com.synotor.qqm.views.fragments.QuestionFragment
import com.synotor.qqm.views.fragments.QuestionImageFragment
import com.synotor.qqm.views.fragments.QuestionSongFragment
import com.synotor.qqm.views.fragments.SuperQuestionFragment
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.interfaces.IWMFullscreenAd
import com.synotor.wmads.interfaces.IWMRewardedAd
import com.synotor.wmanalytics.WMAnalyticsManager

import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.PreferencesManager.selectedGameMode
import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.Utils.drawable
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/**
 * Implements the pause, in-app, watch-video, rewarded-ad, fullscreen-ad and flip-animation
 * callback interfaces, so those dialogs and the ad manager report their results back to this
 * activity.
 */
class GameActivity : SuperActivity(), View.OnClickListener,
    PauseDialog.PauseDelegate, IWMRewardedAd, FlipAnimationDelegate,
    InAppDialog.InAppDelegate, WatchVideoDialog.WatchVideoDelegate, IWMFullscreenAd {

    /**
     * Set when checkFragments is called while the activity is not running; doPostResumeInit clears
     * it and runs checkFragments then instead of only resuming the timer.
     */
    private var _checkFragments = false
    /**
     * Stream id returned by MediaUtils.play for the looping countdown sound; 0 means none is
     * playing, and every cancel resets it to 0.
     */
    private var _countdownSoundId = 0
    internal var _hasAnimatedStart = false
    /**
     * Set when the player quits from the pause dialog; combined with at most one recorded answer,
     * it makes endGame and tryToEndGame close the screen without any result screen or ad.
     */
    internal var _isQuitter = false
    /**
     * Seconds left on the current question as a float, for example 12.34f, derived from the stored
     * start time in updateGameTime.
     */
    private var _progress = 0f
    /**
     * Posted to the UI thread by the coroutine in updateGameTime, which closes the timer loop.
     */
    private val _timerRunnable = Runnable { updateGameTime() }
    /**
     * Answer view passed to continueWrongQuestion when the watch-video dialog closes without a
     * reward; onWatchVideoClosed clears it after use.
     */
    internal var _tempBtn: TextView? = null
    /**
     * Cache behind getQuestion; changeQuestion nulls it so the next read picks up
     * GameManager.currentQuestion.
     */
    private var _question: Question? = null
    lateinit var binding: ActivityQuestionsBinding
    /**
     * Per-question "already used" flags; a second tap on a used lifeline only wobbles its button.
     * checkFragments resets all five, and changeQuestion resets the phone, audience and 50:50
     * flags.
     */
    var hasUsed5050Lifeline = false
    var hasUsedAudienceLifeline = false
    var hasUsedChangeQuestionLifeline = false
    var hasUsedHeartLifeline = false
    var hasUsedPhoneLifeline = false
    /**
     * Master gate for clicks and back presses, and updateGameTime skips its display work while it
     * is false.
     */
    var isGameUserInteractionOn = false
    /**
     * isPaused and isTimerRunning act as a pair: running means the loop ticks, and paused means a
     * pause time has been saved that resumeGameTime will subtract.
     */
    var isPaused = false
    var isTimerRunning = false
    /**
     * Non-null while a watch-video dialog is open; it redirects the gold views and the animation
     * window to the dialog and decides the close path in onWatchVideoClosed.
     */
    var watchVideoDialog: WatchVideoDialog? = null
    /**
     * Length of one question in the timed modes, in milliseconds; setTimeTrial sets it back to
     * 20000.
     */
    var totalTime = 20000L

    /**
     * Replaces the question in the current slot with a fresh one from the database and shows it.
     * forceTextOnly, or low memory, rules out image and song questions. If the database returns a
     * null question, the lists stay as they were and the fragment is simply reloaded with
     * GameManager's current question.
     */
    fun changeQuestion(isLifeLine: Boolean, forceTextOnly: Boolean) {
        hasUsedPhoneLifeline = false
        hasUsedAudienceLifeline = false
        hasUsed5050Lifeline = false
        // The fragment is paused before the swap so its own timers or media do not run on during
        // the change.
        getCurrentFragment()?.onQuestionPaused()
        // GameManager is initialized on demand so that the difficulty and question lists read next
        // exist.
        if (!GameManager.isInited) {
            GameManager.innerInit(true)
        }
        val question = run {
            // Clamps to the last of 15 slots; for example, index 15 reads difficulties[14].
            val index = if (GameManager.currentQuestionIndex >= 15) 14 else GameManager.currentQuestionIndex
            val diff = GameManager.difficulties[index]
            // Passes the current question id list together with the slot difficulty, category,
            // language and the allowed question kinds; the last flag is true only in SUBCATEGORY
            // mode.
            App.DB().question(
                GameManager.questions,
                diff,
                GameManager.currentCategory,
                PreferencesManager.getLanguageShort(),
                PreferencesManager.canUseTextQuestions(),
                PreferencesManager.canUseImageQuestions() && !BaseApp.isRunningLowOnMemory && !forceTextOnly,
                PreferencesManager.canUseSongQuestions() && !BaseApp.isRunningLowOnMemory && !forceTextOnly,
                selectedGameMode == GameModeDialogAction.SUBCATEGORY)
        }
        if (!question.isNull) {
            GameManager.run {
                val index = if (currentQuestionIndex >= 15) 14 else currentQuestionIndex
                // The four lists are parallel, so each one drops and re-inserts at the same index;
                // for index 3, the new id, original id, category and db all land at position 3 and
                // stay aligned.
                questions.removeAt(index)
                questionsRealIds.removeAt(index)
                questionCategories.removeAt(index)
                questionsDbs.removeAt(index)
                questions.add(index, question.id)
                questionsRealIds.add(index, question.originalId)
                questionCategories.add(index, innerCategory(question.category, question.db))
                questionsDbs.add(index, question.db)
                if (BaseApp.isDebug()) {
                    Log.e("Switch", "NQ: " + question.id)
                }
                // Persists the replaced slot so a resumed game shows the new question.
                saveGame()
            }
        }
        // The cache must be cleared before replaceQuestion, otherwise getQuestion would hand the
        // fragment the old question.
        _question = null
        getCurrentFragment()?.replaceQuestion(getQuestion())
        // Resumes the fragment, resets the lifeline flags, turns interaction back on and restarts
        // the timer.
        checkFragments(isLifeLine)
    }

    /**
     * Makes sure a question fragment is on screen, then refreshes the HUD and restarts play. When
     * the activity is not running, the work is deferred through _checkFragments to the next
     * resume. The body is posted to the UI thread because callers such as changeQuestion may come
     * from lifeline or dialog callbacks.
     */
    fun checkFragments(isLifeLine: Boolean) {
        if (isRunning) {
            runOnUiThread(Runnable {
                if (getCurrentFragment() == null) {
                    val fragmentTransaction = supportFragmentManager.beginTransaction()
                    val fragment: Fragment
                    // Image-tagged questions get the song fragment in SONG mode unless the slot is
                    // a category bonus, and the image fragment otherwise; all other questions use
                    // the plain text fragment.
                    fragment = if (GameManager.hasImageTag(GameManager.currentQuestionIndex)) {
                        if (selectedGameMode === GameModeDialogAction.SONG && !GameManager.isCategoryBonus(GameManager.currentQuestionIndex)) {
                            QuestionSongFragment.newInstance(
                                GameManager.currentQuestionIndex,
                                GameManager.currentQuestion,
                                false)
                        } else {
                            QuestionImageFragment.newInstance(
                                GameManager.currentQuestionIndex,
                                GameManager.currentQuestion,
                                false)
                        }
                    } else {
                        QuestionFragment.newInstance(
                            GameManager.currentQuestionIndex,
                            GameManager.currentQuestion,
                            false)
                    }
                    // These tags must match the three lookups in getCurrentFragment, or the
                    // fragment would never be found again and a duplicate would be added.
                    val tag = when (fragment) {
                        is QuestionSongFragment -> "questionSongFragment"
                        is QuestionImageFragment -> "questionImageFragment"
                        else -> "questionFragment"
                    }
                    fragmentTransaction.add(R.id.fragmentContainer, fragment, tag)
                    fragmentTransaction.commit()
                } else {
                    // An existing fragment is resumed instead of being replaced, so fragment state
                    // survives a pause or resume.
                    getCurrentFragment()?.onQuestionResumed()
                }
                binding.helpRemoveGoldPrice.setText(formatNumber(50))
                binding.helpChangeGoldPrice.setText(formatNumber(15))
                binding.userTotalGoldTextView.setText(formatNumber(App.getUser().goldBars))
                // The extra-life slot is shown only in MULTIPLAYER, and the change-question slot
                // in every other mode.
                binding.lifelineExtraLifeContainer.visibility = if (selectedGameMode == GameModeDialogAction.MULTIPLAYER) View.VISIBLE else View.GONE
                binding.lifelineChangeQuestionContainer.visibility = if (selectedGameMode == GameModeDialogAction.MULTIPLAYER) View.GONE else View.VISIBLE
                isGameUserInteractionOn = true
                // This only has an effect in the timed modes while paused; see resumeGameTime.
                resumeGameTime()
                hasUsedAudienceLifeline = false
                hasUsedPhoneLifeline = false
                hasUsedHeartLifeline = false
                hasUsed5050Lifeline = false
                hasUsedChangeQuestionLifeline = false
            })
        } else {
            _checkFragments = true
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Multi-touch gestures are swallowed
        return ev.pointerCount > 1 || super.dispatchTouchEvent(ev)
    }

    /**
     * Opens the pause menu only while interaction is on. Before the dialog shows, it stops the
     * timer and the fragment; the dialog's choice comes back through onPauseClosed.
     */
    override fun doButtonBack() {
        if (isGameUserInteractionOn) {
            isGameUserInteractionOn = false
            pauseGameTime()
            getCurrentFragment()?.onQuestionPaused()
            PauseDialog(activityContext).showDialog(this)
        }
    }

    /**
     * Callers that have already paused pass false so the pause is not taken twice. The purchase
     * result returns through onPurchaseComplete, which turns interaction back on.
     */
    fun doButtonBuyGold(pauseGame: Boolean) {
        if (pauseGame) {
            pauseGameTime()
            isGameUserInteractionOn = false
        }
        InAppDialog(this).showDialog(this)
    }

    /**
     * Builds the screen once. In bonus games the lifeline buttons get no listener and are made
     * non-clickable, and the help box is dimmed to 0.2 alpha. In timed modes the progress bar
     * shows, while the numeric timer shows only in TIME mode.
     */
    override fun doPostCreateInit() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        binding = ActivityQuestionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        if (GameManager.isBonus()) {
            binding.lifelineExtralifeButton.isClickable = false
            binding.lifelineChangeQuestionButton.isClickable = false
            binding.lifelineAudienceButton.isClickable = false
            binding.lifelineTipButton.isClickable = false
            binding.lifeline5050Button.isClickable = false
        } else {
            binding.lifelineExtralifeButton.setOnClickListener(this)
            binding.lifelineChangeQuestionButton.setOnClickListener(this)
            binding.lifelineAudienceButton.setOnClickListener(this)
            binding.lifelineTipButton.setOnClickListener(this)
            binding.lifeline5050Button.setOnClickListener(this)
        }
        binding.userTotalGoldTextView.setOnClickListener(this)
        binding.userTotalGoldImageView.setOnClickListener(this)
        binding.timeContainer.setOnClickListener(this)
        App.inGame = true
        if (selectedGameMode == GameModeDialogAction.MULTIPLAYER
            || selectedGameMode == GameModeDialogAction.TIME
        ) {
            // Resets the bar to a full 20 seconds before the first fragment starts the clock.
            setTimeTrial()
            binding.timerProgressBar.setVisibility(View.VISIBLE)
            binding.timerTextView.setVisibility(
                if (selectedGameMode == GameModeDialogAction.TIME) View.VISIBLE else View.INVISIBLE)
        } else {
            binding.timerProgressBar.setVisibility(View.INVISIBLE)
            binding.timerTextView.setVisibility(View.INVISIBLE)
        }
        checkFragments(false)
        // These prices match the checks in onClick: 25 gold for extra life, 15 for change
        // question, 50 for audience, 60 for the tip and 35 for 50:50.
        binding.lifelineExtralifeGoldPrice.setText(formatNumber(25))
        binding.helpChangeGoldPrice.setText(formatNumber(15))
        binding.helpRemoveGoldPrice.setText(formatNumber(50))
        binding.lifelineTipGoldPrice.setText(formatNumber(60))
        binding.lifeline5050GoldPrice.setText(formatNumber(35))
        binding.pointsTextViewTextView.setText(
            if (GameManager.isBonus()) localize(R.string.dailyChallenge) else formatPoints(GameManager.getScore(), false))
        binding.lifelineExtraLifeContainer.visibility = if (selectedGameMode == GameModeDialogAction.MULTIPLAYER) View.VISIBLE else View.GONE
        binding.lifelineChangeQuestionContainer.visibility = if (selectedGameMode == GameModeDialogAction.MULTIPLAYER) View.GONE else View.VISIBLE
        // The fullscreen ad is requested at most once per game; GameManager is initialized before
        // the flag is set so the flag is not lost when the manager initializes.
        if (!GameManager.hasLoadedAd) {
            if (!GameManager.isInited) {
                GameManager.innerInit(true)
            }
            GameManager.hasLoadedAd = true

            WMAdManager.loadFullScreenAd(this)
        }
        binding!!.helpBoxTable.setAlpha(if (GameManager.isBonus()) 0.2f else 1.0f)
        // For each of the five lifelines, an owned one gets the active slot background with its
        // gold price hidden, and one not owned gets the disabled background with its price shown.
        // The observer is stored on GameManager and invoked once right away to paint the starting
        // state.
        GameManager.lifelineChangedObserver = {
            binding!!.lifelineExtralifeButton.setBackgroundResource(if (GameManager.hasHeartLifeline) R.drawable.bg_slot_inventory else R.drawable.bg_slot_inventory_disabled)
            binding!!.lifelineExtraLifeGoldContainer.visibility = if (GameManager.hasHeartLifeline) View.GONE else View.VISIBLE
            binding!!.lifelineChangeQuestionButton.setBackgroundResource(if (GameManager.hasSwitchLifeline) R.drawable.bg_slot_inventory else R.drawable.bg_slot_inventory_disabled)
            binding!!.lifelineChangeQuestionGoldContainer.visibility = if (GameManager.hasSwitchLifeline) View.GONE else View.VISIBLE
            binding!!.lifelineAudienceButton.setBackgroundResource(if (GameManager.hasAudienceLifeline) R.drawable.bg_slot_inventory else R.drawable.bg_slot_inventory_disabled)
            binding!!.lifelineAudienceGoldContainer.visibility = if (GameManager.hasAudienceLifeline) View.GONE else View.VISIBLE
            binding!!.lifelineTipButton.setBackgroundResource(if (GameManager.hasPhoneLifeline) R.drawable.bg_slot_inventory else R.drawable.bg_slot_inventory_disabled)
            binding!!.lifelineTipGoldContainer.visibility = if (GameManager.hasPhoneLifeline) View.GONE else View.VISIBLE
            binding!!.lifeline5050Button.setBackgroundResource(if (GameManager.has5050Lifeline) R.drawable.bg_slot_inventory else R.drawable.bg_slot_inventory_disabled)
            binding!!.lifeline5050GoldContainer.visibility = if (GameManager.has5050Lifeline) View.GONE else View.VISIBLE
            Unit
        }
        GameManager.lifelineChangedObserver!!.invoke()
    }

    /**
     * On API 24 and above in multi-window mode the timer keeps running while another window has
     * focus; otherwise leaving the screen pauses it.
     */
    override fun doPostPauseInit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode) {
            pauseGameTime()
        }
    }

    /**
     * After the first question, the gold counter is refreshed a second after resuming so purchases
     * made elsewhere are shown. A deferred fragment check takes the place of a plain timer resume,
     * since checkFragments resumes the timer itself.
     */
    override fun doPostResumeInit() {
        if (GameManager.currentQuestionIndex > 0) {
            window?.decorView?.postDelayed({ refreshView() }, 1000)
        }
        if (_checkFragments) {
            _checkFragments = false
            checkFragments(false)
        } else {
            resumeGameTime()
        }
    }

    /**
     * Chooses how the game leaves this screen. A quitter with at most one answer just stops
     * playing. A bonus game is won only when its first answer is true; a win shows the win dialog
     * and finishes when it closes, and a loss may open the fail screen. Normal games open the
     * multiplayer or single-player final screen. Every path except the win dialog finishes right
     * away with a fade.
     */
    fun endGame() {
        var escaped = false
        if ((_isQuitter && GameManager.answers.size <= 1)) {
            GameManager.isPlaying = false
            escaped = true
        }
        else if (GameManager.isBonus()) {
            if (!GameManager.answers.isEmpty() && GameManager.answers[0]) {
                AnalyticsWrapper.sendEvent("DailyChallenge", "Win")
                // escaped stays false on this path, so the activity remains until the dialog's
                // callback finishes it.
                DailyChallengeWinDialog(activityContext, binding.userTotalGoldTextView, {
                    finish()
                }).showDialog(this)
            } else {
                if (DailyChallengeManager.canWatchVideo) {
                    startActivity(Intent(activityContext, FailDailyBonusActivity::class.java))
                }
                escaped = true
            }
        } else {
            if (selectedGameMode == GameModeDialogAction.MULTIPLAYER) {
                // The final screen reads the game from this static field, so it must be set before
                // startActivity.
                FinalScreenMultiPlayerActivity.game = GameManager.getCurrentGame()
                startActivity(Intent(activityContext, FinalScreenMultiPlayerActivity::class.java))
            } else startActivity(Intent(activityContext, FinalActivity::class.java))
            escaped = true
        }


        if (escaped) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }
    }

    /**
     * Hides up to two answer rows with a zoom-out. The list must not be empty, and each view must
     * be a ViewGroup whose child 1 is the TextView holding the answer text, which is passed to
     * hideAnswer. Only the first animation's end turns interaction back on and resumes the timer.
     * A third entry, if present, is left untouched.
     */
    fun finalRemoveAnswers(answersToHide: ArrayList<View?>) {
        val firstView = answersToHide[0]
        MediaUtils.play(1, "lifeline", false)
        getQuestion().hideAnswer((((firstView as ViewGroup).getChildAt(1)) as TextView).text.toString())
        YoYo.with(Techniques.ZoomOutRight).duration(500)
            .withListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    firstView.visibility = View.INVISIBLE
                    isGameUserInteractionOn = true
                    resumeGameTime()
                }
            })
            .playOn(firstView)
        if (answersToHide.size > 1) {
            val secondView = answersToHide[1]
            getQuestion().hideAnswer((((secondView as ViewGroup).getChildAt(1)) as TextView).text.toString())
            YoYo.with(Techniques.ZoomOutRight).duration(500)
                .withListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        secondView.visibility = View.INVISIBLE
                    }
                })
                .playOn(secondView)
        }
    }

    /**
     * Looks up the fragment by the three tags checkCheckFragments adds, in a fixed order, and
     * returns the first found; null means none has been added yet, which is how checkFragments
     * decides to create one.
     */
    fun getCurrentFragment(): SuperQuestionFragment? {
        return if (supportFragmentManager.findFragmentByTag("questionFragment") != null) {
            supportFragmentManager.findFragmentByTag("questionFragment") as SuperQuestionFragment?
        } else if (supportFragmentManager.findFragmentByTag("questionImageFragment") != null) {
            supportFragmentManager.findFragmentByTag("questionImageFragment") as SuperQuestionFragment?
        } else if (supportFragmentManager.findFragmentByTag("questionSongFragment") != null) {
            supportFragmentManager.findFragmentByTag("questionSongFragment") as SuperQuestionFragment?
        } else null
    }

    /**
     * Returns the cached question, loading it from GameManager on first use. When there is none,
     * or it is a null question, the activity finishes and a throwaway question is returned without
     * being cached, so callers never get null and a later call checks GameManager again.
     */
    fun getQuestion(): Question {
        if (_question == null) {
            _question = GameManager.currentQuestion
            if (_question == null || _question!!.isNull) {
                finish()
                // Placeholder question while the activity is closing
                return Question().apply {
                    question="A?"
                    correctAnswer="A"
                    wrongAnswer1="B"
                    wrongAnswer2="C"
                    wrongAnswer3="D"
                }
            }
        }
        return _question!!
    }

    /**
     * While the watch-video dialog is open, gold reward animations target the dialog's counter
     * instead of the hidden HUD one; goldView below does the same for the icon.
     */
    override fun goldTextView(): TextView {
        val dialog = watchVideoDialog
        return if (dialog != null) {
            dialog.binding.userTotalGoldVideoTextView
        } else {
            binding.userTotalGoldTextView
        }
    }

    override fun goldView(): ImageView {
        val dialog = watchVideoDialog
        return if (dialog != null) {
            dialog.binding.userTotalGoldVideoImageView
        } else {
            binding.userTotalGoldImageView
        }
    }

    /**
     * Back is ignored while interaction is off, for example during a lifeline animation or while a
     * dialog is up.
     */
    override fun onBackPressed() {
        if (!isGameUserInteractionOn) return
        doButtonBack()
    }

    /**
     * Handles every lifeline and HUD tap. Taps are dropped unless both this activity's gate and
     * the base class's userInteractionOn are set. Each lifeline is free when owned in
     * GameManager's inventory and otherwise costs gold, and with too little gold it opens the buy
     * dialog instead.
     */
    override fun onClick(v: View?) {
        if (v == null || !isGameUserInteractionOn || !userInteractionOn) return
        MediaUtils.play(1, "click", false)
        when (v.id) {
            // Collects every visible wrong answer, using the original answer order 0 to 3 for rows
            // A to D, and stores the row view, which is the text view's parent.
            R.id.lifeline5050Button -> {
                if (hasUsed5050Lifeline) {
                    YoYo.with(Techniques.Wobble).duration(500).playOn(binding.lifeline5050Button)
                    return
                }
                val answersToHide = ArrayList<View?>()
                for (i in getQuestion().originalAnswers.indices) {
                    if (i != getQuestion().originalCorrectAnswerIndex && getQuestion().isAnswerVisible(i)) {
                        when (i) {
                            0 -> answersToHide.add((findViewById<View>(R.id.answerATextView)).parent as View)
                            1 -> answersToHide.add((findViewById<View>(R.id.answerBTextView)).parent as View)
                            2 -> answersToHide.add((findViewById<View>(R.id.answerCTextView)).parent as View)
                            3 -> answersToHide.add((findViewById<View>(R.id.answerDTextView)).parent as View)
                        }
                    }
                }
                // When there is nothing left to remove, the button wobbles and no gold or lifeline
                // is spent.
                if (answersToHide.isEmpty()) {
                    YoYo.with(Techniques.Wobble).duration(500).playOn(binding.lifeline5050Button)
                    return
                }
                // The timer pauses before the gold check, which is why the buy dialog is opened
                // with pauseGame false.
                pauseGameTime()
                isGameUserInteractionOn = false
                if (!GameManager.has5050Lifeline && App.getUser().goldBars < 35) {
                    doButtonBuyGold(false)
                    return
                }
                hasUsed5050Lifeline = true
                AnalyticsWrapper.sendEvent("Lifeline", "RemoveAnswers")
                if (GameManager.has5050Lifeline) {
                    GameManager.usedLifeline(4)
                } else {
                    GameManager.didUseLifeline()
                    App.getUser().addGold(-35, "LIFELINE: 5050")
                    refreshView()
                    YoYo.with(PopAnimator(500, null, 12)).duration(500)
                        .playOn(binding.userTotalGoldTextView)
                }
                // With three wrong answers visible, for example B, C and D shuffled to D, B, C,
                // finalRemoveAnswers hides D and B and leaves C, so two random wrong answers go.
                Collections.shuffle(answersToHide)
                finalRemoveAnswers(answersToHide)
            }
            // Extra life: when not owned, it is bought for 25 gold and stored in the inventory
            // first. Tapping only arms the heart for this question; it is spent later in
            // usedExtraLife, and neither the timer nor interaction is paused here.
            R.id.lifelineExtralifeButton -> {
                if (hasUsedHeartLifeline) {
                    YoYo.with(Techniques.Wobble).duration(500).playOn(binding.lifelineExtralifeButton)
                    return
                }
                if (!GameManager.hasHeartLifeline) {
                    if (App.getUser().goldBars < 25) {
                        doButtonBuyGold(false)
                        return
                    }
                    App.getUser().addGold(-25, "LIFELINE: EXTRA LIFE")
                    refreshView()
                    YoYo.with(PopAnimator(500, null, 12)).duration(500)
                        .playOn(binding.userTotalGoldTextView)
                    GameManager.hasHeartLifeline = true
                    GameManager.saveGame()
                    AnalyticsWrapper.sendEvent("Lifeline", "BuyExtraLife")
                }
                hasUsedHeartLifeline = true
                GameManager.isHearLifelineActive = true
                getCurrentFragment()?.heartLifelineButtonState(
                        true, false)
                GameManager.didUseHearLifeline = true
            }
            // Change question: it is free when owned, otherwise it costs 15 gold, and then
            // changeQuestion loads a new question for the same slot.
            R.id.lifelineChangeQuestionButton -> {
                if (hasUsedChangeQuestionLifeline) {
                    YoYo.with(Techniques.Wobble).duration(500).playOn(binding.lifelineChangeQuestionButton)
                    return
                }
                pauseGameTime()
                isGameUserInteractionOn = false
                if (!GameManager.hasSwitchLifeline && App.getUser().goldBars < 15) {
                    doButtonBuyGold(false)
                    return
                }
                hasUsedChangeQuestionLifeline = true
                if (GameManager.hasSwitchLifeline) {
                    GameManager.usedLifeline(1)
                } else {
                    App.getUser().addGold(-15, "LIFELINE: CHANGE QUESTION")
                    refreshView()
                    YoYo.with(PopAnimator(500, null, 12)).duration(500)
                        .playOn(binding.userTotalGoldTextView)
                }
                MediaUtils.play(1, "lifeline", false)
                changeQuestion(true, false)
                // With no analytics trackers registered, the event is stored in the local
                // analytics table, and a failed insert is ignored so the game goes on.
                if (WMAnalyticsManager.trackerCount() == 0) {
                    try {
                        App.UserDB().analyticsDao()?.insert(Analytics().apply {
                            category = "Lifeline"
                            action = "ChangeQuestion"
                            label = ""
                        })
                    } catch (e: Exception) {
                    }
                } else {
                    WMAnalyticsManager.sendEvent("Lifeline", "ChangeQuestion", "")
                }
            }
            // Audience poll: it fakes vote shares that favour the correct answer and animates a
            // fill bar on each visible answer row; without the lifeline or 50 gold, the buy dialog
            // opens and the game pauses.
            R.id.lifelineAudienceButton -> { // AUDIENCE -
                if (hasUsedAudienceLifeline) {
                    YoYo.with(Techniques.Wobble).duration(500).playOn(binding.lifelineAudienceButton)
                    return
                }
                if (GameManager.hasAudienceLifeline || App.getUser().goldBars >= 50) {
                    AnalyticsWrapper.sendEvent("Lifeline", "AudienceHelp")
                    if (GameManager.hasAudienceLifeline) {
                        GameManager.usedLifeline(2)
                    } else {
                        GameManager.didUseLifeline()
                        App.getUser().addGold(-50, "LIFELINE: AUDIENCE")
                        refreshView()
                        YoYo.with(PopAnimator(500, null, 12)).duration(500)
                            .playOn(binding.userTotalGoldTextView)
                    }
                    hasUsedAudienceLifeline = true
                    MediaUtils.play(1, "lifeline", false)
                    val rnd = LifelineManager.randomGenerator
                    var percentages: IntArray
                    val question = getQuestion()
                    var difficulty = question.difficulty
                    var min: Int
                    // The wrong answers are gathered by removing the correct one from the
                    // question's answer list and then shuffled, so the random split goes to them
                    // in random order.
                    val answers = question.answers.toMutableList()
                    answers.removeAt(question.correctAnswerIndex)
                    Collections.shuffle(answers)
                    // With no wrong answer left, the correct answer alone gets 100.
                    if (answers.size == 0) {
                        percentages = intArrayOf(100)
                    } else {
                        if (answers.size == 1) {
                            // With one wrong answer left, the poll acts two difficulty levels
                            // easier, never below 1; for example, difficulty 4 becomes 2, so min
                            // is 65.
                            difficulty = if (difficulty > 2) difficulty - 2 else 1
                        }
                        // min is the lowest share given to the correct answer: difficulties 1 to 5
                        // map to 75, 65, 55, 40 and 30, and any other value maps to 0.
                        min = when (difficulty) {
                            1 -> 75
                            2 -> 65
                            3 -> 55
                            4 -> 40
                            5 -> 30
                            else -> {
                                0
                            }
                        }
                        do {
                            percentages = IntArray(answers.size + 1)
                            var perc: Int
                            do {
                                // The correct share lands in min to min+19; for example,
                                // difficulty 3 gives 55 to 74.
                                perc = min + rnd.nextInt(min + 20 - min)
                            } while (perc > 100)
                            percentages[question.correctAnswerIndex] = perc
                            var remainingPercentages = 100 - perc
                            var i = 0
                            // Every wrong answer but the last takes a random share below what is
                            // left and at most 40, and the last takes the remainder. The whole
                            // draw repeats while that remainder exceeds 40. Example: correct 60,
                            // first wrong 25, last 15, which is accepted.
                            while (i < answers.size - 1) {
                                do {
                                    perc = rnd.nextInt(remainingPercentages)
                                } while (perc > 40)
                                // Shares are stored at each answer's index in the question, so the
                                // array follows the answer order rather than the shuffle order.
                                percentages[question.getIndexForAnswer(answers[i])] = perc
                                remainingPercentages -= perc
                                i++
                            }
                            percentages[question.getIndexForAnswer(answers[answers.size - 1])] =
                                remainingPercentages
                        } while (remainingPercentages > 40)
                    }
                    var maxPercentage = 0f
                    // maxPercentage is the largest share, used below to scale animation lengths.
                    percentages.asSequence().filter { it > maxPercentage }.forEach { maxPercentage = it.toFloat() }
                    val views = intArrayOf(R.id.answerATextView, R.id.answerBTextView,
                            R.id.answerCTextView, R.id.answerDTextView)
                    var viewIndex = 0
                    // Walks the four rows and gives each visible row the next share in order, so
                    // hidden rows are skipped.
                    for (i in views.indices) {
                        if (getQuestion().isAnswerVisible(i)) {
                            val correctPercent = percentages[viewIndex++].toFloat()
                            val maxPercent = if (percentages.isEmpty()) {
                                null
                            } else percentages.maxOrNull()
                            val animateTextView = getCurrentFragment()?.view?.findViewById<View?>(views[i])
                            // The fill target is the row layout when the text view has no
                            // background of its own, and the text view itself otherwise.
                            val animateLayout = if (animateTextView?.background == null) animateTextView?.parent as? FillAnimationLinearLayout
                            else animateTextView as FillAnimationTextView
                            // With a screen reader on, the row holding the top share gets a "most
                            // voted" description; rows 1 to 4 of viewIndex pick answers A to D.
                            // Focus and accessibility events follow so the reader announces it.
                            if (maxPercent?.toFloat() == correctPercent) {
                                if (Utils.isVoiceOverActive()) {
                                    animateTextView?.contentDescription =
                                            if (viewIndex == 1) {
                                                localize(R.string.mostVotedAnswer) + getCurrentFragment()?.binding?.answerATextView?.text.toString()
                                            } else if (viewIndex == 2) {
                                                localize(R.string.mostVotedAnswer) + getCurrentFragment()?.binding?.answerBTextView?.text.toString()
                                            } else if (viewIndex == 3) {
                                                localize(R.string.mostVotedAnswer) + getCurrentFragment()?.binding?.answerCTextView?.text.toString()
                                            } else {
                                                localize(R.string.mostVotedAnswer) + getCurrentFragment()?.binding?.answerDTextView?.text.toString()
                                            }
                                    animateTextView?.requestFocus()
                                    animateTextView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                                    animateTextView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                                    animateTextView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                                    animateTextView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
                                    animateTextView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                                }
                            }
                            // Fill time grows with the share: 1600 × share / max + 2000 ms, so a
                            // share of 30 with a max of 60 fills in 2800 ms and the top row in
                            // 3600 ms.
                            if (animateLayout is FillAnimationTextView) {
                                animateLayout.animateTo(correctPercent,
                                        (1600 * correctPercent / maxPercentage).toLong() + 2000,
                                        {})
                            } else if (animateLayout is FillAnimationLinearLayout) {
                                animateLayout.animateTo(correctPercent,
                                        (1600 * correctPercent / maxPercentage).toLong() + 2000)
                            }
                        }
                    }
                } else {
                    doButtonBuyGold(true)
                }
            }
            // Tip: it is free when owned, otherwise it costs 60 gold. It marks the correct row,
            // found by its original index, with the tip background and icon after clearing any
            // poll fill. The timer keeps running.
            R.id.lifelineTipButton -> { // TIP -
                if (hasUsedPhoneLifeline) {
                    YoYo.with(Techniques.Wobble).duration(500).playOn(v)
                    return
                }
                if (!GameManager.hasPhoneLifeline && App.getUser().goldBars < 60) {
                    doButtonBuyGold(true)
                    return
                }
                AnalyticsWrapper.sendEvent("Lifeline", "ShowCorrectAnswer")
                if (GameManager.hasPhoneLifeline) {
                    GameManager.usedLifeline(3)
                } else {
                    GameManager.didUseLifeline()
                    App.getUser().addGold(-60, "LIFELINE: CORRECT ANSWER")
                    refreshView()
                    YoYo.with(PopAnimator(500, null, 12)).duration(500)
                        .playOn(binding.userTotalGoldTextView)
                }
                hasUsedPhoneLifeline = true
                MediaUtils.play(1, "lifeline", false)
                var _tempBtn2 = when (getQuestion().originalCorrectAnswerIndex) {
                    0 -> {
                        findViewById<TextView>(R.id.answerATextView)
                    }
                    1 -> {
                        findViewById<TextView>(R.id.answerBTextView)
                    }
                    2 -> {
                        findViewById<TextView>(R.id.answerCTextView)
                    }
                    else -> {
                        findViewById<TextView>(R.id.answerDTextView)
                    }
                }
                // Fill progress is reset on whichever view carries the fill, the text view or its
                // parent row, so an audience bar does not cover the tip style.
                if (_tempBtn2 is FillAnimationTextView) (_tempBtn2 as FillAnimationTextView)?.setProgress(0f)
                else (_tempBtn2.parent as FillAnimationLinearLayout?)?.setProgress(0f)

                if (_tempBtn2 is FillAnimationTextView) _tempBtn2?.setBackgroundResource(R.drawable.button_answer_tip)
                else (_tempBtn2.parent as FillAnimationLinearLayout?)?.setBackgroundResource(R.drawable.button_answer_tip)
                _tempBtn2.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        drawable(R.drawable.icn_lifeline_tip), null)
                if (Utils.isVoiceOverActive()) {
                    _tempBtn2?.requestFocus()
                    _tempBtn2?.contentDescription = localize(R.string.correctAnswer) + _tempBtn2?.text.toString()
                    _tempBtn2?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                    _tempBtn2?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                    _tempBtn2?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                    _tempBtn2?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
                    _tempBtn2?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                }
            }
            // Tapping the gold counter opens the shop with the game paused, and tapping the timer
            // acts like back.
            R.id.userTotalGoldTextView, R.id.userTotalGoldImageView -> doButtonBuyGold(true)
            R.id.timeContainer -> doButtonBack()
        }
    }

    /**
     * Clearing isTimerRunning stops updateGameTime from scheduling another tick after the screen
     * is gone.
     */
    override fun onDestroy() {
        isTimerRunning = false
        isGameUserInteractionOn = false
        isPaused = false
        MediaUtils.stopGameMusic(false)
        super.onDestroy()
    }

    /**
     * Handles the pause dialog choice by ordinal: 0 resumes the fragment and the timer. 1 quits,
     * logging a level end with the 1-based question number and then running the wrong-answer flow
     * with a throwaway view. Any other ordinal does nothing.
     */
    override fun onPauseClosed(action: PauseDialog.PauseAction) {
        when (action.ordinal) {
            0 -> {
                isGameUserInteractionOn = true
                getCurrentFragment()?.onQuestionResumed()
                resumeGameTime()
            }
            1 -> {
                _isQuitter = true
                val params = HashMap<String, String>()
                params["Left on "] = "" + (GameManager.currentQuestionIndex + 1)
                WMAnalyticsManager.logLevelEnd(App.getUser().currentLevel.toString(), GameManager.getScore().toInt(), false, true, params)
                getCurrentFragment()?.continueWrongQuestion(TextView(activityContext), true)
            }
        }
    }

    /**
     * Without a watch-video dialog, play resumes after a purchase; with one open, only the gold
     * counter behind it is refreshed and the dialog keeps control.
     */
    override fun onPurchaseComplete() {
        if (watchVideoDialog == null) {
            isGameUserInteractionOn = true
            resumeGameTime()
        } else {
            binding.userTotalGoldTextView.setText(formatNumber(App.getUser().goldBars))
        }
    }

    /**
     * The error message shows only when the video dialog is open and has not already earned its
     * reward.
     */
    override fun onRewardedAdError() {
        if (watchVideoDialog != null && !watchVideoDialog!!.isSuccess) {
            InfoDialog.show(this)
            InfoDialog.setMessage(localize(R.string.generalError))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), {}, 1)
        }
    }

    /**
     * After a rewarded video that paid out, the ad closing also closes the watch-video dialog.
     */
    override fun onRewardedAdHide() {
        if (watchVideoDialog != null && watchVideoDialog!!.isSuccess) {
            watchVideoDialog?.cancel()
        }
    }

    /**
     * Records the watched video on the game and marks the open dialog successful, so closing it
     * goes down the extra-life path in onWatchVideoClosed.
     */
    override fun onRewardedAdRewardGiven() {
        if (!GameManager.isInited) {
            GameManager.innerInit(true)
        }
        GameManager.watchedRewardVideo = true
        GameManager.saveGame()
        if (watchVideoDialog != null) {
            watchVideoDialog!!.isSuccess = true
            watchVideoDialog!!.didClick = false
        }
    }

    /**
     * Dialog actions by ordinal: 0 starts a rewarded video, 1 adds a life right away, marks the
     * dialog successful and closes it, and 2 opens the shop.
     */
    override fun onWatchVideoAction(result: WatchVideoDialog.WatchVideoAction) {
        when (result.ordinal) {
            0 -> VideoManager.watchVideo(this, "During game", false)
            1 -> {
                binding.userTotalGoldTextView.setText(formatNumber(App.getUser().goldBars))
                if (!GameManager.isInited) {
                    GameManager.innerInit(true)
                }
                GameManager.lives += 1
                GameManager.saveGame()
                if (watchVideoDialog != null) {
                    watchVideoDialog!!.isSuccess = true
                    watchVideoDialog!!.didClick = false
                }
                watchVideoDialog?.cancel()
            }
            2 -> InAppDialog(this).showDialog(this)
        }
    }

    /**
     * A dialog closed without success finishes the wrong answer with the stored view. Success, or
     * no dialog at all, goes to usedExtraLife, which swaps the question. The dialog reference is
     * cleared either way.
     */
    override fun onWatchVideoClosed() {
        if (watchVideoDialog != null && !watchVideoDialog!!.isSuccess) {
            if (getCurrentFragment() != null) {
                getCurrentFragment()?.continueWrongQuestion(_tempBtn, false)
                _tempBtn = null
            }
        } else {
            usedExtraLife(null, false)
        }
        watchVideoDialog = null
    }

    /**
     * Pauses the countdown. isPaused makes repeat calls do nothing, and nothing happens unless the
     * timer is running. It saves the wall-clock pause time that resumeGameTime subtracts, tells
     * GameManager and stops the countdown sound. It is synchronized with resumeGameTime so the two
     * cannot interleave.
     */
    @Synchronized
    fun pauseGameTime() {
        if (isPaused) return
        if (isTimerRunning || isPaused) {
            isTimerRunning = false
            isPaused = true
            PreferencesManager.saveValueLongNoEnc(System.currentTimeMillis(), "user_prefs_game_pause_time")
            GameManager.gameTimePaused()
            if (_countdownSoundId != 0) {
                try {
                    MediaUtils.cancelSound(_countdownSoundId)
                } catch (e: Exception) {
                }
                _countdownSoundId = 0
            }
        }
    }

    override fun refreshView() {
        binding.userTotalGoldTextView.setText(formatNumber(App.getUser().goldBars))
    }

    /**
     * Acts only in the timed modes and only while paused. Example: started at 1000, paused at 5000
     * and resumed at 8000 gives pauseTime 3000, so the start moves to 4000 and 4000 ms have still
     * elapsed, as at the pause. It then restarts the tick loop and GameManager's clock.
     */
    @Synchronized
    fun resumeGameTime() {
        if (selectedGameMode === GameModeDialogAction.MULTIPLAYER || selectedGameMode === GameModeDialogAction.TIME) {
            if (!isPaused) return
            if (!isTimerRunning && isPaused) {
                // Shift the start time by the time spent paused
                val pauseTime = System.currentTimeMillis() - PreferencesManager.getSavedValueLongNoEnc(System.currentTimeMillis(), "user_prefs_game_pause_time")
                PreferencesManager.saveValueLongNoEnc(pauseTime + PreferencesManager.getSavedValueLongNoEnc(System.currentTimeMillis(), "user_prefs_game_start_time"), "user_prefs_game_start_time")
                isTimerRunning = true
                isPaused = false
                updateGameTime()
                GameManager.gameTimeRestart()
            }
        }
    }

    /**
     * Resets the bar for the next question. On the first question this is skipped unless an answer
     * moves the game forward. When forwardAnswer is set, the clock restarts from now after 600 ms,
     * or 1000 ms without fastRestart, leaving time for the answer animation.
     */
    fun rotateTimer(forwardAnswer: Boolean, fastRestart: Boolean) {
        if (GameManager.currentQuestionIndex == 0 && !forwardAnswer) return
        val time = totalTime.toInt()
        binding.timerProgressBar.progress = time
        setTimeTrial()
        if (forwardAnswer) {
            val restartRunnable = Runnable {
                PreferencesManager.saveValueLongNoEnc(System.currentTimeMillis(), "user_prefs_game_start_time")
                isTimerRunning = true
                isPaused = false
                updateGameTime()
            }
            binding.timerTextView.postDelayed(restartRunnable, (if (fastRestart) 600 else 1000).toLong())
        }
    }

    /**
     * Each question gets 20 seconds with the bar max in milliseconds, while the text shows
     * GameManager's total elapsed game time rather than the time left on the question.
     */
    fun setTimeTrial() {
        totalTime = 20000L
        _progress = 20f
        binding.timerProgressBar.max = 20000
        binding.timerProgressBar.progress = binding.timerProgressBar.max
        binding.timerTextView.text = formatTimeMinutesSecondsMilliseconds(GameManager.gameTimeElapsed())
    }

    /**
     * Every screen launched from here, such as the final screens, the fail screen or a video,
     * first closes an open info popup unless it is locked, and pauses the timer.
     */
    override fun startActivity(intent: Intent) {
        if (!InfoDialog.lockHide) {
            try {
                InfoDialog.pw?.cancel()
                InfoDialog.pw = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        pauseGameTime()
        super.startActivity(intent)
    }

    /**
     * Entry point for finishing a game. A quitter with at most one answer ends at once. In a
     * normal game the explanation dialog comes first when enabled and non-blank; its close calls
     * back here with true to skip it. Then, unless premium, a fullscreen ad is tried, and endGame
     * runs from its hide or error callback, or right away if the ad did not show. Bonus games end
     * directly.
     */
    fun tryToEndGame(escapeExplanation: Boolean) {
        if ((_isQuitter && GameManager.answers.size <= 1)) {
            endGame()
        }
        else if (!GameManager.isBonus()) {
            if (!escapeExplanation && getQuestion() != null && PreferencesManager.showExplanation && !getQuestion().explanation.isNullOrBlank()) {
                val correctIndex = getQuestion().correctAnswerIndex
                // Correct indices 1 to 3 map to B to D, and anything else maps to A.
                ExplanationDialog(this, getQuestion(),
                        listOf("A", "B", "C", "D")[if (correctIndex in 1..3) correctIndex else 0], { tryToEndGame(true) })
                    .showDialog(this)
            } else {
                if (PreferencesManager.isPremium() || WMAdManager.isPremium()
                    || !WMAdManager.showFullscreenAd(activityContext,  this)
                ) {
                    endGame()
                }
            }
        } else {
            endGame()
        }
    }

    /**
     * One timer tick. While running, it schedules the next tick about 10 ms later via the UI
     * thread, even when interaction is off. Time left is 20000 minus the time since the saved
     * start; for example, a start 5 seconds ago gives 15000 ms and _progress 15.0.
     */
    fun updateGameTime() {
        if (isTimerRunning) {
            GlobalScope.launch {
                delay(10)
                runOnUiThread(_timerRunnable)
            }
        }
        if (!isGameUserInteractionOn) return
        val time = 20000L - (System.currentTimeMillis() - PreferencesManager.getSavedValueLongNoEnc(System.currentTimeMillis(), "user_prefs_game_start_time"))
        try {
            _progress = time / 1000f
            val progress = Math.ceil(_progress.toDouble()).toInt()
            binding.timerTextView.setText(formatTimeMinutesSecondsMilliseconds(GameManager.gameTimeElapsed()))
            // The countdown sound starts once the rounded-up seconds reach 10, for example at 9.2
            // s, and stops when time is above that or has run out.
            if (progress <= 10 && _progress > 0) {
                if (_countdownSoundId == 0) {
                    _countdownSoundId = MediaUtils.play(1, "countdown", true)
                }
            } else if (_countdownSoundId != 0) {
                try {
                    MediaUtils.cancelSound(_countdownSoundId)
                } catch (exception: Exception) {
                }
                _countdownSoundId = 0
            }
            binding.timerProgressBar.progress = time.toInt()
            // When time runs out, the timer and interaction stop, the fragment ends the question
            // and shows the correct answer, and the game clock pauses.
            if (_progress <= 0) {
                isGameUserInteractionOn = false
                isPaused = false
                isTimerRunning = false
                getCurrentFragment()?.doExtraEndQuestion()
                getCurrentFragment()?.showCorrectAnswer(TextView(getCurrentFragment()?.activity))
                GameManager.gameTimePaused()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With showCorrect set, the armed heart is spent, and given an answer view, that row is hidden
     * so the player can try again; finalRemoveAnswers then resumes play. Otherwise the current
     * question is recorded as unanswered and replaced through changeQuestion.
     */
    fun usedExtraLife(answerView: View?, showCorrect: Boolean) {
        if (showCorrect) {
            GameManager.usedLifeline(0)
            GameManager.isHearLifelineActive = false
        }
        MediaUtils.play(1, "heartUsed", false)
        isPaused = true
        if (showCorrect && answerView != null) {
            isPaused = true
            finalRemoveAnswers(arrayListOf<View?>(answerView.parent as View))
        } else {
            App.DB().updateQuestionStats(
                getQuestion(), QuestionResult.NO_ANSWER)
            changeQuestion(true, false)
        }
    }

    /**
     * A failed fullscreen ad still ends the game, just as closing one does below.
     */
    override fun onFullscreenAdError() {
        endGame()
    }

    override fun onFullscreenAdShow() {
    }

    override fun onFullscreenAdHide() {
        endGame()
    }

    /**
     * Flip animations run in the watch-video dialog's window while it is open.
     */
    override fun animationWindow(): Window {
        return watchVideoDialog?.window ?: window
    }

    override val activityContext: Activity
        get() = this@GameActivity

    override fun onAccessibilityReady() {
        getCurrentFragment()?.onAccessibilityReady()
    }

    /**
     * Maps the flipped answer view to its letter, A by default, and when a screen reader is on and
     * the window has focus, announces it as the letter plus the answer text.
     */
    @SuppressLint("SetTextI18n")
    override fun onHalfAnimationCompleted(view: View) {
        runOnUiThread {
            val btn = view as TextView
            var answer: String = "A"
            when (btn.id) {
                R.id.answerATextView -> answer = "A"
                R.id.answerBTextView -> answer = "B"
                R.id.answerCTextView -> answer = "C"
                R.id.answerDTextView -> answer = "D"
            }
            if (Utils.isVoiceOverActive() && activityContext.hasWindowFocus()) {
                btn.contentDescription = answer + " " + btn.text
                btn.requestFocus()
                btn.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                btn.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED)
                btn.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
                btn.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
                btn.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
            }
        }
    }

    /**
     * Background music stops while a rewarded video plays.
     */
    override fun onRewardedAdShow() {
        MediaUtils.stopBg()
    }
}
