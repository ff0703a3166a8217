/*
 * Shows the result screen for one multiplayer match held in the companion `game`, which the caller
 * must set before starting the activity or it finishes at once. doPostCreateInit wires the click
 * listener and builds the screen immediately, in waiting mode, for an unfinished non-random game;
 * otherwise doPostResumeInit builds it on every resume. buildScreen derives the outcome flags from
 * the two scores, fills both player panels and defers fillGoldInfo until the result container has
 * a size. fillGoldInfo labels the outcome and calls calculateWinGold, which sets the gold figures
 * and the canPlayAgain gate read by the play handler. An unrewarded win runs doGoldAnimation, and
 * a watched rewarded video runs a second gold animation in onRewardedAdHide.
 */
package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieAnimationView
import com.aldazo.quemquersermilionario.lib.MultiplayerActivity
import com.aldazo.quemquersermilionario.lib.ProfileActivity
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.synotor.qqm.databinding.ActivityStoreBinding
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.parse.History
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.managers.parse.UserGame
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.SyncUserTask
import com.synotor.qqm.utils.CustomTypefaceSpan
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.qqm.views.animation.PulseAnimation
import com.synotor.qqm.views.dialogs.GameModeDialog.GameModeDialogAction
import com.synotor.qqm.views.dialogs.InAppDialog
import com.synotor.wmads.interfaces.IWMRewardedAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.synotor.api.enums.ErrorCode
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.utils.showError
import pt.synotor.walkmebase.views.dialogs.InfoDialog
import pt.synotor.walkmebase.views.extended.LetterImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Receives rewarded-video callbacks through IWMRewardedAd and supplies the goldView, goldTextView
 * and animationWindow overrides that point the gold animation at this screen's views and window.
 */
class GameSummaryActivity : SuperActivity(), View.OnClickListener, InAppDialog.InAppDelegate, IWMRewardedAd {
    lateinit var binding: ActivityStoreBinding

    /**
     * Outcome flags set by buildScreen from myScore against opponentScore; fillGoldInfo checks
     * them in the order cancelled, draw, win, loss and uses the first one that is true.
     */
    var usersDraw = false
    var user2Win = false
    var user1Win = false

    /**
     * Always true, so doPostResumeInit rebuilds the screen on every resume unless the game is
     * still waiting.
     */
    val doWinnerAnimation = true
    var didWinnerAnimation = false
    /**
     * Once either flag is set, or the game reports didReceiveGold, a later buildScreen skips
     * doGoldAnimation for a win.
     */
    var didPopUpAnimation = false
    var gameCancelled = false
    /**
     * Set only in doPostCreateInit. It stops doPostResumeInit from rebuilding and puts a countdown
     * in place of the opponent's score.
     */
    var isWaitingForGameEnd = false

    var pulseAnimation : YoYo.YoYoString? = null
    var pulseAnimationGold : YoYo.YoYoString? = null
    /**
     * didWatchVideo is set by onRewardedAdRewardGiven and read in onRewardedAdHide. isVideo is set
     * when the video button is tapped and stops refreshView from rewriting the gold balance text.
     */
    var didWatchVideo = false
    var isVideo = false


    /**
     * goldAmountForText is the total shown to the player: 40 for a win plus 30 for reaching level
     * 15. goldAmount holds only the level bonus, and whether it is zero decides canPlayAgain and
     * the video button state.
     */
    var goldAmountForText: Long = 0
    var goldAmount: Long = 0
    var canPlayAgain = false
    /**
     * Epoch milliseconds at which the waiting countdown ends; isTimerRunning keeps the updateTime
     * loop alive until then.
     */
    var endTime = 0L
    var isTimerRunning = false

    companion object {
        /**
         * Shared handoff from the launching screen. Every method reads it, and most of them finish
         * the activity when it is null.
         */
        var game: UserGame? = null
    }

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        binding = ActivityStoreBinding.inflate(layoutInflater)
        setContentView(binding.rootView)

        binding.backButton.setOnClickListener(this)
        binding.starterPackButton.setOnClickListener(this)
        binding.checkStarterPackImageView.setOnClickListener(this)
        binding.noAdsbecomePremiumIconContainer.setOnClickListener(this)

        binding.starterPackContentContainer.setOnClickListener(this)
        binding.becomePremiumButton.setOnClickListener(this)
        binding.removeAdsButton.setOnClickListener(this)

        binding.screenTitleTextView.setOnClickListener(this)
        binding.starterPackTitleTextView.setOnClickListener(this)

        // The click listeners are already attached at this point, but nothing reads the game
        // before this null check.
        if (game == null) {
            finish()
            return
        }

        val game = game!!

        (binding.starterPackGoldBonusIconContainer as LottieAnimationView).setSpeed(0.3f)

        // Random games never enter waiting mode, even when unfinished, so they are built on resume
        // in the same way as ended games.
        if (game.status != "ended" && game.status != "cancelled" && game.type != "random") {
            isWaitingForGameEnd = true
            buildScreen()
        }

        // Asks the multiplayer list to reload when a finished game is new, or when a waiting game
        // was started by the other player.
        if (game.status == "ended" || game.status == "cancelled") {
            if (game.isNew) {
                MultiplayerActivity.setShouldReload(true)
            }
        } else if (game.status == "waiting") {
            if (!game.amPlayer1) {
                MultiplayerActivity.setShouldReload(true)
            }
        }

        // A win whose gold was already collected cannot offer the video bonus again.
        if (game.didReceiveGold) {
            binding.watchVideoButton.alpha = 0.5f
            binding.watchVideoButton.isEnabled = false
        }
    }

    /**
     * Runs on every resume, so buildScreen repeats: it recomputes the flags, may add a new layout
     * listener and may decide again whether to animate the gold.
     */
    override fun doPostResumeInit() {
        if (!isWaitingForGameEnd) {
            if (doWinnerAnimation) {
                buildScreen()
            }
        }
    }

    fun buildScreen() {
        if (game == null) {
            finish()
            return
        }

        val game = game!!

        // Shows my score at once; it is written again after fillUserDetails below.
        var str: CharSequence = formatPoints(game.myScore, true)
        binding.freeGoldAmount.text = str

        if (isWaitingForGameEnd) {
            binding.noAdsIconContainer.text = "-"

            // Seven days in milliseconds is 604,800,000, which fits in Int before it is added to
            // the Long creation time; a game created at T counts down to T + 604,800,000.
            endTime = game.createdAt.time + (1000 * 60 * 60 * 24 * 7)
            isTimerRunning = true
            updateTime()
        } else {
            str = formatPoints(game.opponentScore, true)
            binding.noAdsIconContainer.text = str
            // Cancellation wins over the scores: a cancelled game scored 500 to 300 sets only
            // gameCancelled.
            if (game.status == "cancelled") {
                gameCancelled = true

            } else if (game.myScore < game.opponentScore) {
                // user2Win means the opponent has the higher score.
                user2Win = true
            } else if (game.myScore > game.opponentScore) {
                user1Win = true

            } else if (game.myScore == game.opponentScore) {
                usersDraw = true
            }
        }

        // Position 1 is always the local player and position 2 the opponent; each position maps to
        // its own set of views.
        fillUserDetails(1, game.me)
        fillUserDetails(2, game.opponent)

        // Scores are written again after fillUserDetails, which is given these same text views. In
        // waiting mode the "-" lasts only until the first countdown tick replaces it.
        str = formatPoints(game.myScore, true)
        binding.freeGoldAmount.text = str

        str = if (isWaitingForGameEnd) {
            "-"
        } else {
            formatPoints(game.opponentScore, true)
        }
        binding.noAdsIconContainer.text = str

        // Only a win can animate the gold. If the gold was already received, or the popup already
        // ran in this instance, both flags are marked instead so the animation is not replayed.
        if (user1Win) {
            if (game.didReceiveGold || didPopUpAnimation) {
                didPopUpAnimation = true
                didWinnerAnimation = true

            } else {
                doGoldAnimation()
            }
        }

        // fillGoldInfo must wait until this container has a non-zero size. The listener removes
        // itself on the first sized layout, so fillGoldInfo runs once for each listener added.
        val ll = binding.becomePremiumContainer as LinearLayout
        if(ll.width > 0 && ll.height > 0) {
            fillGoldInfo()
        } else {
            ll.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (ll.width > 0 && ll.height > 0) {
                        ll.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        fillGoldInfo()
                    }
                }
            })
        }

        // Repeats the create-time check, because buildScreen can also run from resume.
        if (game.didReceiveGold) {
            binding.watchVideoButton.alpha = 0.5f
            binding.watchVideoButton.isEnabled = false
        }
    }

    /**
     * Schedules _timerRunnable about 10 ms later on the main thread, and that runnable calls
     * updateTime again, so the loop continues while isTimerRunning is true. The expiry check comes
     * after the launch, so one tick that is already queued still fires after time runs out.
     */
    fun updateTime(){
        if(isTimerRunning){
            GlobalScope.launch {
                delay(10)
                withContext(Dispatchers.Main) {
                    _timerRunnable.run()
                }
            }
        }
        if((endTime - System.currentTimeMillis()) <= 0){
            isTimerRunning = false
        }
    }

    val _timerRunnable = Runnable {
        // Formats the remaining milliseconds through a date formatter in the default time zone;
        // for example, 3,723,000 ms reads 01:02:03 when the zone is UTC.
        binding.noAdsIconContainer.text = SimpleDateFormat("HH:mm:ss").format(Date(endTime - System.currentTimeMillis()))
        updateTime()
    }


    fun fillGoldInfo() {
        // Each non-waiting branch sets canPlayAgain to true and marks the game as seen, but the
        // calculateWinGold call that follows overwrites canPlayAgain.
        val game = game ?: return run { finish() }

        if (isWaitingForGameEnd) {
            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.waitingForOpponent)

            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.gameOnHoldColor))

            // While waiting, only the level bonus is counted, because hadWin is false.
            calculateWinGold(game.myScore, false)

            binding.becomePremiumGoldBonusIconContainer.visibility = View.GONE
            binding.checkRemoveAdsImageView.visibility = View.GONE

            // The video bonus is unavailable while the result is still pending.
            binding.watchVideoButton.alpha = 0.5f
            binding.watchVideoButton.isEnabled = false


            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.whiteColor))
            binding.noAdsIconContainer.setTextColor(Utils.colorForId(R.color.whiteColor))
        } else if (gameCancelled) {
            // This value is immediately replaced by calculateWinGold's own canPlayAgain result.
            canPlayAgain = true
            game.didSeeGame()

            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.challengeCancelled)

            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.gameCancelledColor))

            calculateWinGold(game.myScore, false)

            binding.noAdsIconContainer.text = "-"

            binding.becomePremiumGoldBonusIconContainer.visibility = View.GONE
            binding.checkRemoveAdsImageView.visibility = View.GONE

            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.whiteColor))
            binding.noAdsIconContainer.setTextColor(Utils.colorForId(R.color.whiteColor))

        } else if (usersDraw) {
            canPlayAgain = true
            game.didSeeGame()

            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.draw)

            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.whiteColor))

            calculateWinGold(game.myScore, false)

            binding.becomePremiumGoldBonusIconContainer.visibility = View.GONE
            binding.checkRemoveAdsImageView.visibility = View.GONE

            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.whiteColor))
            binding.noAdsIconContainer.setTextColor(Utils.colorForId(R.color.whiteColor))

        } else if (user1Win) {
            canPlayAgain = true
            game.didSeeGame()

            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.victory)

            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.gameVictoryColor))

            // This is the only branch that passes hadWin as true, so only a victory earns the 40.
            calculateWinGold(game.myScore, true)

            binding.becomePremiumGoldBonusIconContainer.visibility = View.VISIBLE
            binding.checkRemoveAdsImageView.visibility = View.INVISIBLE

            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.winnerPointsTextColor))
            binding.noAdsIconContainer.setTextColor(Utils.colorForId(R.color.whiteColor))

        } else if (user2Win) {
            canPlayAgain = true
            game.didSeeGame()

            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.defeat)

            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.gameDefeatColor))

            calculateWinGold(game.myScore, false)

            // INVISIBLE keeps the hidden icon's layout space, so the row does not shift. The
            // opponent's score takes the winner colour.
            binding.becomePremiumGoldBonusIconContainer.visibility = View.INVISIBLE
            binding.checkRemoveAdsImageView.visibility = View.VISIBLE

            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.whiteColor))
            binding.noAdsIconContainer.setTextColor( Utils.colorForId(R.color.winnerPointsTextColor))
        }
    }

    /**
     * Worked cases: a win at level 15 shows "+70", stores goldAmount 30 and sets canPlayAgain
     * false; a win below level 15 shows "+40" with goldAmount 0 and disables the video; a loss at
     * level 15 shows "+30" with goldAmount 30.
     */
    fun calculateWinGold(myPoints: Long, hadWin: Boolean) {
        // This local shadows the field, and the field is assigned separately through
        // this.goldAmount.
        var goldAmount: Long = 0

        if (hadWin) {
            goldAmount += 40 //win
        }

        //level bonus
        val level = GameManager.levelForScore(myPoints)
        if (level == 15) {
            goldAmount += 30 //last round
        }

        goldAmountForText = goldAmount

        // The field keeps only the level bonus, 30 or 0, and never includes the win amount.
        this.goldAmount = level.let { if(level == 15) 30 else 0 }.toLong()

        binding.becomePremiumPromoImageView.text = "+$goldAmountForText" //win + levelBonus

        binding.becomePremiumBadgeLabelTextView.text = "+$goldAmountForText" //win + levelBonus

        // A pending level bonus blocks Play until the video flow sets canPlayAgain back to true in
        // onRewardedAdHide.
        canPlayAgain = this.goldAmount == 0L

        // The video button is never re-enabled here; it stays usable only if nothing disabled it
        // earlier.
        if (this.goldAmount <= 0) {
            binding.watchVideoButton.alpha = 0.5f
            binding.watchVideoButton.isEnabled = false
        }
    }

    /**
     * The profile to show is passed through ProfileActivity's static fields, which must be set
     * before the activity starts.
     */
    fun doButtonProfile(player: Int) {
        if (player == 1) {
            ProfileActivity.user = App.user.toRankingUser()
            ProfileActivity.isSelf = true
            Utils.startActivity(this, ProfileActivity::class.java, null)
        } else {

            val game = game ?: return run { finish() }

            ProfileActivity.user = game.opponent.toRankingUser()
            ProfileActivity.isSelf = false
            Utils.startActivity(this, ProfileActivity::class.java, null)
        }
    }

    /**
     * Sets all localized labels. SuperActivity calls it as an override, outside the buildScreen
     * flow.
     */
    override fun refreshView() {
        binding.noAdsStarterPackIconContainer.text = Utils.localize(R.string.summary)

        binding.removeAdsButton.text = Utils.localize(R.string.chat)

        binding.becomePremiumButton.text = Utils.localize(R.string.viewGames)
        binding.starterPackButton.text = Utils.localize(R.string.play)

        // Builds a two-line label. The first line is uppercased with the US locale. Both spans
        // start at original.length, so they cover the newline and the explanation line.
        val original = Utils.localize(R.string.viewGame).uppercase(Locale.US)
        val extra = "\n" + Utils.localize(R.string.withExplanation)
        //explanation line is shown smaller and in the regular font
        val spannable = SpannableString(original + extra)

        spannable.setSpan(
            RelativeSizeSpan(0.5f),
            original.length,
            spannable.length,
            0
        )

        // If the font cannot be loaded, the second line gets only the half-size span.
        val font = ResourcesCompat.getFont(this, R.font.avenir_next_regular)
        if (font != null) {
            spannable.setSpan(
                CustomTypefaceSpan(font),
                original.length,
                spannable.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        (binding.starterPackContentContainer as AppCompatButton).text = spannable


        binding.backButton.contentDescription = "2131951696"

        // After the video button is tapped, the balance text is left as the gold animation sets
        // it, instead of being reset to App.user.goldBars.
        if(!isVideo) {
            val str = Utils.formatNumber(App.user.goldBars)
            binding.noAdsbecomePremiumIconContainer.text = str
        }
        val s = Utils.localize(R.string.watchAVideo)
        binding.notificationVideosAvailableTextView.text = s
    }

    /**
     * Any position other than 1 maps to the opponent's views. The third view must be a
     * LetterImageView, or the cast throws.
     */
    fun fillUserDetails(position: Int, user: User) {

        val labelNameTextView = if (position == 1) binding.becomePremiumTitleTextView else binding.goldStoreSentence3TextView
        val containerTextView = if (position == 1) binding.freeGoldAmount else binding.noAdsIconContainer
        val imageView = if (position == 1) binding.starterPackPromoImageView else binding.userTotalGoldTextView

        user.setSelfToView(this, labelNameTextView, containerTextView, imageView as LetterImageView)
    }

    /**
     * The click sound plays only while userInteractionOn is true, but the action runs either way.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }

        if (userInteractionOn) {
            MediaUtils.play(1, "click", false)
        }

        when (view.id) {
            R.id.backButton -> {
                doButtonBack()
            }

            R.id.player1Container -> {
                doButtonProfile(1)
            }

            R.id.player2Container -> {
                doButtonProfile(2)
            }

            R.id.openChatButton -> {
                val game = game ?: return run { finish() }

                ChatActivity.setUser(game.opponent)
                Utils.startActivity(this, ChatActivity::class.java, null)
            }

            R.id.multiplayerGamesButton -> {

                val game = game!!

                //check if already set history
                if (game.opponent.history != null) {
                    HistoryActivity.history = game.opponent.history
                    Utils.startActivity(this, HistoryActivity::class.java, null)
                } else {
                    //get history
                    val dialog = LoadingDialog(this)
                    dialog.showDialog(this)

                    ParseManager.historyForUser(game.opponent.id) { _, history: History? ->
                        dialog.hide(false)
                        // The loading dialog is hidden before either outcome, and a null history
                        // shows the generic error.
                        if (history == null) {
                            showError(this, Utils.localize(R.string.generalError))

                        } else {

                            val game1 = game!!
                            game1.opponent.history = history
                            HistoryActivity.history = history
                            Utils.startActivity(this, HistoryActivity::class.java, null)
                        }
                    }
                }
            }

            R.id.watchVideoButton -> {
                // The result arrives through the IWMRewardedAd callbacks: onRewardedAdRewardGiven
                // sets the flag, and onRewardedAdHide then pays out.
                isVideo = true
                VideoManager.watchVideo(this, "FinalScreenMultiplayer", false)
            }

            R.id.viewGameButton -> {
                val game = game ?: return run { finish() }

                //re init game
                try {
                    // Any earlier shared loading dialog is hidden before it is replaced, and
                    // exceptions from hiding a stale dialog are ignored.
                    LoadingIndicator.loadingDialog?.hide(false)
                } catch (e: Exception) {
                }
                val dialog = LoadingDialog(this)
                LoadingIndicator.loadingDialog = dialog
                dialog.showDialog(this)

                // ReviewQuestionsActivity opens when the init callback fires, whatever the value
                // of completed.
                GameManager.initWithGame(this, game, "", true) { completed ->
                    try {
                        LoadingIndicator.loadingDialog?.hide(false)
                    } catch (e: Exception) {
                    }
                    Utils.startActivity(this, ReviewQuestionsActivity::class.java, null)
                }
            }

            R.id.playButton -> {
                // Play works only when canPlayAgain is true or the game is still waiting. Clearing
                // the flag right away blocks repeat taps; only the no-internet dialog's OK
                // restores it.
                if (!canPlayAgain && !isWaitingForGameEnd) {
                    return
                }
                canPlayAgain = false

                // When LoadingIndicator.test() returns false, the no-internet message is shown and
                // no challenge is sent.
                if (!LoadingIndicator.test()) {
                    InfoDialog.show(this)

                    InfoDialog.setMessage(Utils.localize(R.string.errorNoInternet))

                    InfoDialog.setButtonTextAndListener(
                        Utils.localize(R.string.ok),
                        {
                            if (!InfoDialog.lockHide) {
                                try {
                                    InfoDialog.pw?.cancel()
                                    InfoDialog.pw = null

                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            // Restores the gate so the player can retry after dismissing the
                            // dialog.
                            canPlayAgain = true
                        },
                        1
                    )

                    return
                }

                val game = game ?: return run { finish() }

                val dialog = LoadingDialog(this)
                dialog.showDialog(this)

                //use the game's category only if all rounds share it
                val l = game.categories.length()
                // -10 means "not yet set". Categories [3,3,3] give 3, [3,5] stop at -1, and an
                // empty list leaves -10, which is saved as -1.
                var category = -10
                val sameCat = -10
                for (i in 0 until l) {
                    val cat = game.categories.getInt(i)
                    if (category == sameCat) {
                        category = cat
                    } else {
                        if (cat != category) {
                            //categories not the same
                            category = -1
                            break
                        }
                    }
                }
                PreferencesManager.setSelectedGameCategory(if (category != sameCat) category else -1)

                //set to multiplayer mode
                val action = GameModeDialogAction.MULTIPLAYER
                // extra is stored on the shared MULTIPLAYER constant itself before that constant
                // is saved as the selected mode.
                action.extra = game.opponentId
                PreferencesManager.setSelectedGameMode(action)

                // Both parameters are ignored, so the challenge is sent the same way whether or
                // not the sync succeeded.
                val bloc = { _: Boolean, _: Int ->
                    //challenge the opponent
                    ParseManager.challengeUser(game.opponent.id) { errorCode: Int, userGame: UserGame? ->
                        if (userGame == null) {
                            //error
                            dialog.hide(false)
                            InfoDialog.show(this)

                            // Error code -1 shows the maintenance message; every other code shows
                            // the generic error.
                            InfoDialog.setMessage(Utils.localize(
                                if(errorCode == -1) R.string.underMaintainance
                                else R.string.generalError))

                            InfoDialog.setButtonTextAndListener(
                                Utils.localize(R.string.ok),
                                {
                                    if (!InfoDialog.lockHide) {
                                        try {
                                            InfoDialog.pw!!.cancel()
                                            InfoDialog.pw = null

                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                },
                                1
                            )

                        } else {
                            //play game
                            GameManager.initWithGame(this, userGame, "GameSummaryActivity", false) {
                                // The loading dialog stays up until game initialisation reports
                                // back.
                                dialog.hide(false)
                            }
                        }
                    }
                }
                // With no valid user id, or with a sync already running, bloc is called directly
                // with an error code that it ignores, so the challenge still goes out.
                if (App.user.id == -1L || SyncUserTask.isSyncing) {
                    bloc(false, ErrorCode.GENERAL_ERROR.value())
                } else {
                    //sync user before challenging
                    GlobalScope.launch(Dispatchers.IO) { SyncUserTask.execute(bloc) }
                }
            }

            // Tapping either gold balance view opens the in-app purchase dialog.
            R.id.userTotalGoldTextView, R.id.userTotalGoldImageView -> {
                val inAppDialog = InAppDialog(this)
                inAppDialog.showDialog(this)
            }
        }
    }

    override fun onPurchaseComplete() {

    }

    override fun onRewardedAdShow() {

    }

    /**
     * Only records the reward; the payout waits for onRewardedAdHide, so a reward without a hide
     * pays nothing.
     */
    override fun onRewardedAdRewardGiven() {
        didWatchVideo = true
    }

    /**
     * Retries through a one-shot layout listener until the view has a size. Then it adds each
     * ancestor's x and y up to the decor view; for example, x = 10 inside a parent at 100 inside
     * one at 20 gives 130.
     */
    fun doGoldAnimation() {
        var goldView: View = binding.checkBecomePremiumImageView
        val window = window
        if(goldView.height == 0 || goldView.width == 0){
            goldView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (goldView.height > 0 && goldView.width > 0) {
                        binding.checkBecomePremiumImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        doGoldAnimation()
                    }
                }
            })
            return
        }else{
            val startLocation = PointF(goldView.x, goldView.y)
            val root: ViewGroup = window.decorView as ViewGroup
            var current = goldView.parent as ViewGroup
            // Assumes every ancestor up to the decor view is a ViewGroup; a view outside that tree
            // would fail the parent cast.
            while (current !== root) {
                startLocation.x += current.x
                startLocation.y += current.y
                current = current.parent as ViewGroup
            }

            // Starts the flight after one second. On completion it marks the gold as received on
            // the game and fades the video button in.
            binding.checkStarterPackImageView.postDelayed({
                doGoldAnimation2(window, binding.checkStarterPackImageView, startLocation.x, startLocation.y, binding.checkBecomePremiumImageView.width.toFloat(), binding.checkBecomePremiumImageView.height.toFloat(), binding.noAdsbecomePremiumIconContainer, goldAmountForText.toLong(), {
                    // If the game was cleared during the delay, the activity finishes instead of
                    // crediting gold.
                    val game = game ?: return@doGoldAnimation2 run { finish() }
                    didPopUpAnimation = didWinnerAnimation
                    game.receivedGold()

                    YoYo.with(Techniques.FadeIn).duration(500).onEnd {
                    }.playOn(binding.watchVideoButton)
                }, {}, null, true, goldAmountForText.toLong(), canSend = false, analyticsString = "FINAL SCREEN: MULTIPLAYER", isWinningJPPot = false)
            }, 1000)
        }
    }

    /**
     * Target image that the flying gold moves toward.
     */
    override fun goldView(): ImageView {
        return binding.checkStarterPackImageView
    }

    override fun goldTextView(): TextView {
        return binding.noAdsbecomePremiumIconContainer
    }

    override fun animationWindow(): Window {
        return window
    }

    /**
     * Does nothing unless a reward was granted. Play stays blocked during the animation and
     * reopens in its completion callback, and the video button is disabled there so the bonus is
     * paid only once.
     */
    override fun onRewardedAdHide() {
        //given video
        if (didWatchVideo) {
            canPlayAgain = false

            //collect gold and do animation
            val startPoint = binding.starterPackGoldBonusLabelTextView
            val startLocation = PointF(startPoint.x, startPoint.y)
            val root: ViewGroup = window.decorView as ViewGroup
            var current = startPoint.parent as ViewGroup
            while (current !== root) {
                startLocation.x += current.x
                startLocation.y += current.y
                current = current.parent as ViewGroup
            }

            val window = window

            doGoldAnimation2(window, binding.checkStarterPackImageView, startLocation.x, startLocation.y, binding.starterPackGoldBonusLabelTextView.width.toFloat(), binding.starterPackGoldBonusLabelTextView.height.toFloat(), binding.noAdsbecomePremiumIconContainer, goldAmountForText.toLong(), {
                canPlayAgain = true
                YoYo.with(PulseAnimation(0.5f, 1)).duration(500).onStart {

                }.playOn(binding.watchVideoButton)

                binding.watchVideoButton.isEnabled = false

                //call sync to update server gold
                if (App.user.id != -1L && !SyncUserTask.isSyncing) {
                    GlobalScope.launch(Dispatchers.IO) { SyncUserTask.execute(null) }
                }
            }, {}, null, true, goldAmountForText.toLong(), canSend = false, analyticsString = "FINAL SCREEN: DOUBLE GOLD", isWinningJPPot = false)
        }
    }

    override fun onLoadingClose() {

    }

    override fun onRewardedAdError() {

    }

    /**
     * Stops any pulse animation handles before the activity is torn down.
     */
    override fun onDestroy() {
        pulseAnimation?.stop()
        pulseAnimation = null

        pulseAnimationGold?.stop()
        pulseAnimationGold = null

        super.onDestroy()
    }
}
