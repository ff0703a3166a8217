/*
 * Shows the result of a two-player game held in the shared `game`: it compares my score with the
 * opponent's to choose cancelled, win, loss or draw, animates the result, credits gold and runs
 * the achievement and level-up checks. doPostCreateInit wires listeners, starts background polling
 * of the game status while the game is still open, and calls buildScreen. buildScreen sets the
 * outcome flags and, once the container has a size, calls fillGoldInfo, which calls
 * calculateWinGold and chains bounce animations into revealResult and doGoldAnimation. One-shot
 * flags (didPopUpAnimation, didShowAchievements, didLevelUp, isAnimateGold) keep the rebuild on
 * each resume from replaying work already done.
 */
package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.ImageView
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
import com.parse.GetCallback
import com.synotor.qqm.databinding.ActivityStoreBinding
import com.synotor.qqm.managers.AchievementManager
import com.synotor.qqm.managers.AchievementManager.IAchievementManager
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.managers.parse.UserGame
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.SyncUserTask
import com.synotor.qqm.utils.CustomTypefaceSpan
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.qqm.views.animation.FadeInWithFinalAlphaAnimator
import com.synotor.qqm.views.animation.PulseAnimation
import com.synotor.qqm.views.dialogs.InAppDialog
import com.synotor.qqm.views.dialogs.LevelUpDialog
import com.synotor.wmads.interfaces.IWMRewardedAd

import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pt.synotor.api.enums.ErrorCode
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.utils.AccessibilityEventChecker
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.views.dialogs.InfoDialog
import pt.synotor.walkmebase.views.extended.LetterImageView

class FinalScreenMultiPlayerActivity : SuperActivity(), View.OnClickListener, InAppDialog.InAppDelegate,
    IWMRewardedAd, IAchievementManager {


    companion object {
        /**
         * Shared across instances and must be set before this activity starts; each entry point
         * that reads it finishes the activity when it is null.
         */
        var game: UserGame? = null
    }

    lateinit var binding: ActivityStoreBinding
    /**
     * True while the game was neither ended, cancelled nor random at creation. While it is set,
     * the opponent score shows "-"; keepCheckingGameStatus clears it and rebuilds the screen.
     */
    var isWaitingForGameEnd: Boolean = false
    /**
     * Outcome flags are set only by buildScreen and are only ever set to true, so an outcome stays
     * set for the life of this instance.
     */
    var user1Win: Boolean = false
    var user2Win: Boolean = false
    var gameCancelled: Boolean = false
    var didPopUpAnimation: Boolean = false
    var didWinnerAnimation: Boolean = false
    var usersDraw: Boolean = false
    /**
     * Constant true, so doPostResumeInit rebuilds on every resume once the game is no longer
     * waiting.
     */
    val doWinnerAnimation: Boolean = true
    /**
     * Gate for doButtonPlayAgain: fillGoldInfo sets it once a final result is shown, and a failed
     * or offline request sets it again.
     */
    var canPlayAgain: Boolean = false
    var didWinGold: Boolean = false
    /**
     * Gold actually credited to the user (the bonus in calculateWinGold), as opposed to
     * goldAmountForText, which is the figure shown on the labels.
     */
    var goldAmount: Long = 0
    var goldAmountForText: Long = 0
    var isAnimateGold = false
    var pulseAnimation: YoYo.YoYoString? = null
    var didLevelUp: Boolean = false
    var didShowAchievements: Boolean = false
    var didWatchVideo: Boolean = false
    /**
     * refreshView keeps subtracting goldAmount from the displayed total until this becomes true.
     */
    var didGoldAnimation: Boolean = false

    override fun onClick(v: View?) {
        // Clicks are ignored while userInteractionOn is false, and every accepted click plays the
        // click sound before dispatching.
        if (v == null)
            return
        if (!userInteractionOn)
            return

        MediaUtils.play(1, "click", false)
        when (v.id) {
            R.id.backButton -> {
                // The pulse repeats forever, so it is stopped before leaving the screen.
                pulseAnimation?.stop()
                pulseAnimation = null
                GameManager.isPlaying = false
                doButtonBack()
            }
            R.id.multiplayerGamesButton -> doButtonHistory()
            R.id.openChatButton -> doButtonChats()
            R.id.playButton -> doButtonPlayAgain()
            R.id.player1Container -> doButtonProfile(1)
            R.id.player2Container -> doButtonProfile(2)
            R.id.userTotalGoldImageView, R.id.userTotalGoldTextView ->
                InAppDialog(this).showDialog(this)
            R.id.viewGameButton -> doButtonViewGame()
            R.id.watchVideoButton -> VideoManager.watchVideo(this, "FinalScreenMultiplayer", false)
        }
    }

    override fun onRewardedAdRewardGiven() {
        // Detaching the listener stops the same button from starting another video after the
        // reward.
        didWatchVideo = true
        binding.watchVideoButton.setOnClickListener(null)
    }

    override fun onRewardedAdHide() {
        // A video closed without a reward leaves the state untouched.
        if (! didWatchVideo) return

        canPlayAgain = false
        // Position of the won gold in window coordinates
        val goldWonContainer = binding.starterPackGoldBonusLabelTextView
        val initialLocation = PointF(goldWonContainer.x, goldWonContainer.y)
        val mainContent = this.window.decorView as ViewGroup
        var subContent = goldWonContainer.parent as ViewGroup
        // Adds each ancestor's x/y until the decor view is reached; every parent on that path must
        // be a ViewGroup or the cast throws.
        while (subContent != mainContent) {
            initialLocation.x += subContent.x
            initialLocation.y += subContent.y
            subContent = subContent.parent as ViewGroup
        }
        // After one second refreshView redraws the gold total.
        binding.checkStarterPackImageView.postDelayed({
            refreshView()
        }, 1000)
    }

    override fun onRewardedAdError() {}
    override fun onRewardedAdShow() {}

    /**
     * Interface hooks return the gold icon view, the gold total text view and this window.
     */
    override fun goldView(): ImageView = binding.checkStarterPackImageView
    override fun goldTextView(): TextView = binding.noAdsbecomePremiumIconContainer
    override fun animationWindow(): Window = window
    override fun onPurchaseComplete() {}
    override fun onLoadingClose() {}

    fun doButtonProfile(userNumber: Int) {
        // Slot 1 opens my own profile from App.user; any other value opens the opponent's. The
        // user is passed through static fields on ProfileActivity before the start.
        if (userNumber == 1) {
            ProfileActivity.user = App.user.toRankingUser()
            ProfileActivity.isSelf = true
            Utils.startActivity(this, ProfileActivity::class.java, null)
        } else {
            if (game == null) {
                finish()
                return
            }
            ProfileActivity.user = game!!.opponent.toRankingUser()
            ProfileActivity.isSelf = false
            Utils.startActivity(this, ProfileActivity::class.java, null)
        }
    }

    fun doButtonChats() {
        if (game == null) {
            finish()
            return
        }
        // Hands the opponent to ChatActivity through its static field.
        ChatActivity.user = game!!.opponent
        Utils.startActivity(this, ChatActivity::class.java, null)
    }


    fun doButtonViewGame() {
        if (game == null) {
            finish()
            return
        }
        try {
            // Any earlier shared dialog is hidden first, and a failure there is ignored. The new
            // one is stored in LoadingIndicator so the completion below hides that same dialog.
            LoadingIndicator.loadingDialog?.hide(false)
        } catch (ex: Exception) {}
        LoadingIndicator.loadingDialog = LoadingDialog(this)
        LoadingIndicator.loadingDialog?.showDialog(this)
        GameManager.initWithGame(this, game!!, "", false, true) {
            // Hide loading dialog
            LoadingIndicator.loadingDialog?.hide(false)
        }
    }

    fun doButtonHistory() {
        // Uses GameManager.currentGame, not `game`. A cached history opens at once; otherwise it
        // is fetched, cached on the opponent when the fetch succeeds, and on failure only the
        // dialog is hidden.
        if (GameManager.currentGame.opponent.history != null) {
            HistoryActivity.history = GameManager.currentGame.opponent.history
            Utils.startActivity(this, HistoryActivity::class.java, null)
            return
        }
        val loadingDialog = LoadingDialog(this)
        loadingDialog.showDialog(this)
        ParseManager.historyForUser(GameManager.currentGame.opponent.id) { success, history ->
            // Hide loading dialog
            loadingDialog.hide(false)
            if (success) {
                GameManager.currentGame.opponent.history = history
                HistoryActivity.history = GameManager.currentGame.opponent.history
                Utils.startActivity(this, HistoryActivity::class.java, null)
            }
        }
    }

    fun doButtonPlayAgain() {
        // Proceeds when a result is shown or the game is still waiting. The flag is cleared at
        // once to block double taps, and it is restored only by the offline dialog's button or a
        // failed request.
        if (!canPlayAgain && !isWaitingForGameEnd) return
        canPlayAgain = false
        if (!LoadingIndicator.test()) {
            InfoDialog.apply {
                this.show(this@FinalScreenMultiPlayerActivity)
                this.setMessage(Utils.localize(R.string.errorNoInternet, null))
                this.setButtonTextAndListener(Utils.localize(R.string.ok, null), {
                    canPlayAgain = true
                }, 1)
            }
            return
        }

        if (game == null) {
            finish()
            return
        }

        val loadingDialog = LoadingDialog(this@FinalScreenMultiPlayerActivity)
        loadingDialog.showDialog(this)

        // Use the game's category if all its questions share one, -1 otherwise
        var singleCategory = -10
        // -10 means no category seen yet. Examples: [3,3,3] gives 3, [3,5] gives -1, and an empty
        // array stays -10 and becomes -1 below.
        for (i in 0 until game!!.categories.length()) {
            val category = game!!.categories.getInt(i)
            if (singleCategory == -10) {
                singleCategory = category
            } else if (category != singleCategory) {
                singleCategory = -1
                break
            }
        }
        val categoryForRequest = if (singleCategory != -10) singleCategory else -1

        PreferencesManager.setSelectedGameCategory(categoryForRequest)

        // On success canPlayAgain stays false; only a failure re-enables the button.
        val completion = { success: Boolean, _: Int ->
            // Hide loading dialog
            loadingDialog.hide(false)
            if (!success) {
                canPlayAgain = true
            }
        }

        // Syncs only for a user with a known id when no sync is running; otherwise the completion
        // runs with a failure code so the dialog hides and play again is re-enabled.
        if (App.user.id != -1L && !SyncUserTask.isSyncing) {
            SyncUserTask().execute(completion)
        } else {
            completion(false, ErrorCode.GENERAL_ERROR.value())
        }
    }

    private fun keepCheckingGameStatus() {
        // Polls by recursion: each fetch completion calls this again with no delay between
        // fetches. The loop stops when the activity is no longer running or `game` is null, and
        // any exception ends it silently.
        try {
            if (game != null && isRunning) {
                // Same "still open" test as doPostCreateInit. Once it fails, a pending wait is
                // cleared and the screen is rebuilt with the final scores.
                if (game!!.status != "ended" && game!!.status != "cancelled" && game!!.type != "random") {
                    game!!.fetchInBackground(GetCallback<UserGame> { _, _ ->
                        keepCheckingGameStatus()
                    })
                    return
                }
                if (isWaitingForGameEnd) {
                    isWaitingForGameEnd = false
                    buildScreen()
                }
            }
        } catch (e: Exception) {}
    }

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        binding = ActivityStoreBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener(this)
        binding.starterPackButton.setOnClickListener(this)
        binding.checkStarterPackImageView.setOnClickListener(this)
        binding.noAdsbecomePremiumIconContainer.setOnClickListener(this)
        binding.starterPackContentContainer.setOnClickListener(this)
        binding.becomePremiumButton.setOnClickListener(this)
        binding.removeAdsButton.setOnClickListener(this)
        binding.screenTitleTextView.setOnClickListener(this)
        binding.starterPackTitleTextView.setOnClickListener(this)

        App.inGame = false

        // These start invisible so that fillGoldInfo's bounce animations reveal them.
        binding.screenTitleTextView.alpha = 0f
        binding.starterPackTitleTextView.alpha = 0f
        binding.becomePremiumGoldBonusLabelTextView.alpha = 0f

        // Get game
        if (game == null) {
            finish()
            return
        }
        MultiplayerActivity.setShouldReload(true)
        // Keep checking the game status, only if the game isn't over
        if (game!!.status != "ended" && game!!.status != "cancelled" && game!!.type != "random") {
            isWaitingForGameEnd = true
            GlobalScope.launch {
                keepCheckingGameStatus()
            }
        }

        // Hidden until calculateWinGold fades it in.
        binding.watchVideoButton.alpha = 0f
        (binding.starterPackGoldBonusIconContainer as LottieAnimationView).speed = 0.3f

        buildScreen()
        if ((game!!.status == "ended" || game!!.status == "cancelled") && game!!.isNew) {
            MultiplayerActivity.setShouldReload(true)
        } else if (game!!.status == "waiting" && !game!!.amPlayer1) {
            MultiplayerActivity.setShouldReload(true)
        }

        // Gold already received for this game leaves the video button dimmed and disabled.
        if (game!!.didReceiveGold) {
            // Disable the button
            binding.watchVideoButton.alpha = 0.5f
            binding.watchVideoButton.isEnabled = false
        }
    }

    override fun refreshView() {
        binding.noAdsStarterPackIconContainer.text = Utils.localize(R.string.summary, null)
        binding.removeAdsButton.text = Utils.localize(R.string.chat, null)
        binding.becomePremiumButton.text = Utils.localize(R.string.viewGames, null)
        binding.starterPackButton.text = Utils.localize(R.string.play, null)

        // String 1
        var sentenceTmp = Utils.localize(R.string.viewGame, null).uppercase(Locale.US)

        // String 2
        val sentence2 = "\n" + Utils.localize(R.string.withExplanation, null)
        val sentenceFinal = sentenceTmp + sentence2
        // Builds a two-part label: the uppercase title, then a newline and a second line shrunk to
        // half size in the regular font. Both spans run from the end of the first part to the end
        // of the text; for example, a 9-character title and a 20-character tail give spans
        // covering 9 to 29.
        val string = SpannableString(sentenceFinal)
        string.setSpan(RelativeSizeSpan(0.5f),
            sentenceTmp.length,
            string.length, 0)
        val typeface = ResourcesCompat.getFont(this, R.font.avenir_next_regular)
        if (typeface != null) {
            string.setSpan(CustomTypefaceSpan(typeface),
                sentenceTmp.length,
                string.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }
        (binding.starterPackContentContainer as AppCompatButton).text = string

        binding.backButton.contentDescription = "2131951696"
        // While gold was won and the animation hasn't run, goldAmount is subtracted from goldBars;
        // with 500 bars and goldAmount 70 the label shows 430 until doGoldAnimation sets
        // didGoldAnimation and the refresh shows 500.
        binding.noAdsbecomePremiumIconContainer.text = Utils.formatNumber(App.user.goldBars - if (didWinGold && !didGoldAnimation) goldAmount else 0L)
        binding.notificationVideosAvailableTextView.text = Utils.localize(R.string.watchAVideo, null)
    }

    override fun doPostResumeInit() {
        // See if we shouldn't show the screen
        if (!isWaitingForGameEnd && doWinnerAnimation) {
            buildScreen()
        }
    }

    fun buildScreen() {
        if (game == null) {
            finish()
            return
        }
        // Fill everything
        binding.freeGoldAmount.text = formatPoints(game!!.myScore.toLong(), true)
        if (isWaitingForGameEnd) {
            binding.noAdsIconContainer.text = "-"
            val gameCreated = game!!.createdAt.time
            // Fill user 1 details
            fillUserDetails(1, game!!.me)
            // Fill user 2 details
            fillUserDetails(2, game!!.opponent)

        } else {


            binding.noAdsIconContainer.text = formatPoints(game!!.opponentScore.toLong(), true)
            // Cancelled takes precedence over the scores; otherwise my score against the
            // opponent's decides the result, so equal scores give a draw.
            if (game!!.status == "cancelled") {
                gameCancelled = true
            } else if (game!!.myScore < game!!.opponentScore) {
                user2Win = true
            } else if (game!!.myScore > game!!.opponentScore) {
                user1Win = true
            } else if (game!!.myScore == game!!.opponentScore) {
                usersDraw = true
            }
            // Fill user 1 details
            fillUserDetails(1, game!!.me)
            // Fill user 2 details
            fillUserDetails(2, game!!.opponent)
        }
        // Fix point showing!
        binding.freeGoldAmount.text = formatPoints(game!!.myScore.toLong(), true)
        binding.noAdsIconContainer.text = if (isWaitingForGameEnd) "-" else formatPoints(game!!.opponentScore.toLong(), true)

        // If the user won, isn't waiting for the opponent and didn't receive gold yet, run the pop-up animation after 4 sec
        if (user1Win && !isWaitingForGameEnd) {
            // When gold was already received or the pop-up already ran, no pop-up is scheduled and
            // achievements are checked at once.
            if (game!!.didReceiveGold || didPopUpAnimation) {
                didPopUpAnimation = true
                didWinnerAnimation = true
                if (!didShowAchievements) {
                    checkUnlocked()
                }
            } else {
                binding.screenTitleTextView.postDelayed({
                    // Checked again when the 4000 ms delay ends, since a rebuild or blocked
                    // interaction may have changed things meanwhile.
                    if (!didPopUpAnimation && userInteractionOn) {
                        // Animate the text
                        YoYo.with(Techniques.BounceIn)
                            .duration(1000)
                            .playOn(binding.screenTitleTextView)
                        didPopUpAnimation = true
                        if (!didShowAchievements) {
                            checkUnlocked()
                        }
                    }
                }, 4000)
            }
        } else if (!didShowAchievements) {
            checkUnlocked()
        }
        // fillGoldInfo needs a measured container. Until it has a size, one global-layout listener
        // waits and removes itself on its first call, so the fill runs once.
        if (binding.becomePremiumContainer.width > 0 && binding.becomePremiumContainer.height > 0) {
            fillGoldInfo()
        } else {
            binding.becomePremiumContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    binding.becomePremiumContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    fillGoldInfo()
                }
            })
        }
        if (game!!.didReceiveGold) {
            // Disable the button
            binding.watchVideoButton.alpha = 0.5f
            binding.watchVideoButton.isEnabled = false
        }
    }

    override fun onAchievementCheckEnded(success: Boolean) {
        // Second pass: re-enters checkUnlocked with hadAchievementCheck true so the level-up check
        // and sync run.
        didShowAchievements = true
        checkUnlocked(success, true)
    }

    fun fillGoldInfo() {

        // Reset alpha
        binding.screenTitleTextView.alpha = 0f
        // Alphas are reset so each branch's bounce animation reveals the views from nothing.
        binding.starterPackTitleTextView.alpha = 0f
        binding.becomePremiumGoldBonusLabelTextView.alpha = 0f

        if (game == null) {
            finish()
            return
        }

        // Only the first matching branch runs, in this order: waiting, cancelled, draw, win, loss.
        // Every branch but waiting marks the game as seen and enables play again. calculateWinGold
        // gets updateGold true only for a win.
        if (isWaitingForGameEnd) {
            // Waiting for the other player
            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.waitingForOpponent, null)
            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.waitingColor))
            calculateWinGold(game!!.myScore, false)

            binding.becomePremiumGoldBonusIconContainer.visibility = View.GONE
            binding.checkRemoveAdsImageView.visibility = View.GONE
            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.whiteColor))
            binding.noAdsIconContainer.setTextColor(Utils.colorForId(R.color.whiteColor))

            // Animate the container
            YoYo.with(Techniques.BounceIn)
                .onEnd { revealResult() }
                .duration(1000)
                .playOn(binding.screenTitleTextView)
        } else if (gameCancelled) {
            canPlayAgain = true
            game!!.didSeeGame()
            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.challengeCancelled, null)
            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.gameCancelledColor))
            calculateWinGold(game!!.myScore, false)

            binding.noAdsIconContainer.text = "-"

            binding.becomePremiumGoldBonusIconContainer.visibility = View.GONE
            binding.checkRemoveAdsImageView.visibility = View.GONE
            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.whiteColor))
            binding.noAdsIconContainer.setTextColor(Utils.colorForId(R.color.whiteColor))

            // Animate the container
            YoYo.with(Techniques.BounceIn)
                .onEnd { revealResult() }
                .duration(1000)
                .playOn(binding.screenTitleTextView)
        } else if (usersDraw) {
            canPlayAgain = true
            game!!.didSeeGame()
            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.draw, null)
            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.whiteColor))
            calculateWinGold(game!!.myScore, false)
            binding.becomePremiumGoldBonusIconContainer.visibility = View.GONE
            binding.checkRemoveAdsImageView.visibility = View.GONE
            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.whiteColor))
            binding.noAdsIconContainer.setTextColor(Utils.colorForId(R.color.whiteColor))

            // Animate the container
            YoYo.with(Techniques.BounceIn)
                .onEnd { revealResult() }
                .duration(1000)
                .playOn(binding.screenTitleTextView)
        } else if (user1Win) {
            MediaUtils.play(1, "winner", false)
            canPlayAgain = true
            game!!.didSeeGame()
            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.victory, null)
            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.victoriesColor))
            calculateWinGold(game!!.myScore, true)
            // A win shows this icon and hides the other; a loss swaps them. Both start at alpha 0
            // and appear in revealResult.
            binding.becomePremiumGoldBonusIconContainer.visibility = View.VISIBLE
            binding.checkRemoveAdsImageView.visibility = View.INVISIBLE
            binding.becomePremiumGoldBonusIconContainer.alpha = 0f
            // The winner's score takes the winner colour: mine here, the opponent's in the loss
            // branch.
            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.winnerPointsTextColor))
            binding.noAdsIconContainer.setTextColor(Utils.colorForId(R.color.whiteColor))

            // Animate the container
            YoYo.with(Techniques.BounceIn)
                .onEnd { revealResult() }
                .duration(1000)
                .playOn(binding.screenTitleTextView)
        } else if (user2Win) {
            MediaUtils.play(1, "badScore", false)
            canPlayAgain = true
            game!!.didSeeGame()
            binding.becomePremiumGoldBonusLabelTextView.text = Utils.localize(R.string.defeat, null)
            binding.becomePremiumGoldBonusLabelTextView.setTextColor(Utils.colorForId(R.color.defeatsColor))
            calculateWinGold(game!!.myScore, false)
            binding.becomePremiumGoldBonusIconContainer.visibility = View.INVISIBLE
            binding.checkRemoveAdsImageView.visibility = View.VISIBLE
            binding.checkRemoveAdsImageView.alpha = 0f
            binding.freeGoldAmount.setTextColor(Utils.colorForId(R.color.whiteColor))
            binding.noAdsIconContainer.setTextColor(Utils.colorForId(R.color.winnerPointsTextColor))

            // Animate the container
            YoYo.with(Techniques.BounceIn)
                .onEnd { revealResult() }
                .duration(1000)
                .playOn(binding.screenTitleTextView)
        }

        // If voice over is active, focus on the result element to make sure it gets read out
        if (Utils.isVoiceOverActive()) {
            // Moves accessibility focus to the result label so it gets read out.
            AccessibilityEventChecker.focusOnView(binding.becomePremiumGoldBonusLabelTextView)
        }
    }

    /** After the first player's entrance, the other player, the result and the winner's crown come in too. */
    private fun revealResult() {
        // Starts the same one-second bounce on all four views together; views set to GONE still
        // run it but stay unseen.
        for (view in listOf(binding.starterPackTitleTextView, binding.becomePremiumGoldBonusLabelTextView,
                binding.becomePremiumGoldBonusIconContainer, binding.checkRemoveAdsImageView)) {
            YoYo.with(Techniques.BounceIn).duration(1000).playOn(view)
        }
    }

    fun calculateWinGold(score: Long, updateGold: Boolean) {

        // Gold for the victory
        var goldGoal: Long = 0
        // Base gold for a win: 40 when updateGold is true, 0 otherwise.
        goldGoal = if (updateGold) 40 else 0

        var extraGold: Long = 0

        val level = GameManager.levelForScore(score)
        // Level extra: 10 for levels 5 to 9, 30 for 10 to 14, 60 for 15, and 0 below 5.
        if (level in 5..9) {
            extraGold = 10
        } else if (level in 10..14) {
            extraGold = 30
        } else if (level == 15) {
            extraGold = 60
        }

        var bonus: Long = 0

        // Only this bonus is credited: 30 at level 15 plus 40 for a win. Win at level 7: label +50
        // (40+10), credit 40. Loss at level 15: label +60, credit 30. Loss at level 7: credit 0,
        // label +10.
        bonus = if (GameManager.levelForScore(score) != 15) 0 else 30
        bonus += if (!updateGold) 0 else 40

        val finalAmount = bonus

        // Set gold amount
        if (finalAmount == 0L) {
            // With nothing credited the video button is disabled here, but when updateGold is
            // false and the label is above 0, the code below enables it again.
            goldAmount = finalAmount
            goldAmountForText = goldGoal + extraGold
            binding.watchVideoButton.alpha = 0.5f
            binding.watchVideoButton.isEnabled = false
        } else {
            // A repeat call with the same amount returns early and skips the labels and
            // animations. Otherwise only the difference is credited: 40 already credited followed
            // by 70 adds 30.
            if (goldAmount == finalAmount) {
                return
            }
            val alreadyCredited = goldAmount
            goldAmount = finalAmount
            goldAmountForText = goldGoal + extraGold
            didWinGold = true
            // Add the gold
            App.user.addGold(goldAmount - alreadyCredited, "FINAL SCREEN: MULTIPLAYER")
        }

        binding.becomePremiumPromoImageView.text = "+" + goldAmountForText
        binding.becomePremiumBadgeLabelTextView.text = "+" + goldAmountForText

        // Animate the watch video button
        if (!updateGold) {
            // Runs only when updateGold is false. It passes 1f when there is an amount to show and
            // 0.5f otherwise, and when the fade ends doGoldAnimation runs.
            YoYo.with(FadeInWithFinalAlphaAnimator(if (goldAmountForText > 0) 1f else 0.5f, 0f))
                .duration(500)
                .onEnd { doGoldAnimation() }
                .playOn(binding.watchVideoButton)

            binding.watchVideoButton.isEnabled = goldAmountForText > 0

            // Start pulsing animation - unless it has zero gold...
            if (goldAmountForText > 0) {
                // The previous infinite pulse is stopped so pulses don't stack over repeated
                // calls.
                pulseAnimation?.stop()
                pulseAnimation = YoYo.with(PulseAnimation(2000f, 0))
                    .duration(2000)
                    .repeat(YoYo.INFINITE)
                    .playOn(binding.watchVideoButton)
            }
        }
    }

    fun doGoldAnimation() {
        // Runs its animation once. isAnimateGold is set only after all checks pass, so a call
        // refused because the game was waiting or the activity wasn't running can succeed later.
        if (isAnimateGold) return
        if (binding.checkBecomePremiumImageView.height != 0 && binding.checkBecomePremiumImageView.width != 0) {
            if (!isWaitingForGameEnd && isRunning) {
                // Goes ahead when gold was credited, the user won, or the score is level 15. If
                // nothing is credited yet, gold is recalculated first; a level-15 loss yields 30
                // and continues.
                if (goldAmount != 0L || user1Win || GameManager.levelForScore(game!!.myScore) == 15) {
                    if (goldAmount == 0L) {
                        calculateWinGold(game!!.myScore, user1Win)
                        if (goldAmount == 0L)
                            return
                    }
                    isAnimateGold = true
                    // Get view coordinates
                    val initialLocation = PointF(binding.checkBecomePremiumImageView.x, binding.checkBecomePremiumImageView.y)
                    val mainContent = window.decorView as ViewGroup
                    var subContent = binding.checkBecomePremiumImageView.parent as ViewGroup
                    while (subContent != mainContent) {
                        initialLocation.x += subContent.x
                        initialLocation.y += subContent.y
                        subContent = subContent.parent as ViewGroup
                    }
                    // Start animation
                    binding.checkStarterPackImageView.postDelayed({
                        didGoldAnimation = true
                        refreshView()
                    }, 1000)
                }
            }
        } else {
            // Until the icon is measured, a self-removing layout listener retries the whole method
            // once.
            binding.checkBecomePremiumImageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    binding.checkBecomePremiumImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    doGoldAnimation()
                }
            })
        }
    }

    fun fillUserDetails(userNumber: Int, userObj: User) {
        // Slot 1 fills my name, score and avatar views; any other number fills the opponent's. The
        // avatar cast throws if the layout view isn't a LetterImageView.
        val textViewName = if (userNumber == 1) binding.becomePremiumTitleTextView else binding.goldStoreSentence3TextView
        val textViewPoints = if (userNumber == 1) binding.freeGoldAmount else binding.noAdsIconContainer
        val imageViewPromo = (if (userNumber == 1) binding.starterPackPromoImageView else binding.userTotalGoldTextView) as LetterImageView

        userObj.setSelfToView(this, textViewName, textViewPoints, imageViewPromo)
    }

    fun checkUnlocked(didFinishCheckingForAchievements: Boolean = false, hadAchievementCheck: Boolean = false, didLevelUpOverload: Boolean = false) {
        // Runs in two phases. The first registers this activity as delegate and starts the
        // achievement check, and onAchievementCheckEnded re-enters with hadAchievementCheck true.
        if (!hadAchievementCheck) {
            // Check for achievements
            AchievementManager.delegate = this
            AchievementManager.checkAchievements(true, this)
        } else {
            if (!didLevelUpOverload) {
                // Check for level up
                val previousLevel = PreferencesManager.getSavedValueLongNoEnc(1, "user_prefs_settings_game_previous_level")
                // Saved level 3 and current level 4: the dialog shows and this call returns;
                // closing it re-enters with didLevelUpOverload true, which skips this check and
                // reaches the sync. A later pass with didLevelUp set returns here without syncing.
                if (previousLevel < App.user.currentLevel) {
                    if (!didLevelUp) {
                        // Show level up dialog
                        val levelUpDialog = LevelUpDialog(this, App.user.currentLevel) {
                            checkUnlocked(didFinishCheckingForAchievements, hadAchievementCheck, true)
                        }
                        levelUpDialog.showDialog(this)
                        didLevelUp = true
                    }
                    return
                }
            }

            // Update user on server if needed
            if (PreferencesManager.hasLogin() && App.user.id != -1L && ! SyncUserTask.isSyncing) {
                SyncUserTask().execute(null)
            }
        }
    }
}
