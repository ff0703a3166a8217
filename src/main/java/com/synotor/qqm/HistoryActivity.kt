/*
 * Shows a head-to-head summary between the current user and one opponent, read from the static
 * history field, which a caller must set before this activity starts. doPostCreateInit finishes at
 * once when history is null; otherwise it inflates the layout, routes clicks to this activity and
 * draws an empty three-part graph. refreshView fills titles, both players' views, the graph labels
 * and the per-player statistics from history. onClick handles back, play and the two player cards:
 * play opens a category picker and then the multiplayer type screen, and each card opens
 * ProfileActivity through its static user and isSelf fields.
 */
package com.synotor.qqm

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View

import com.aldazo.quemquersermilionario.lib.ProfileActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.lib.popup.ChoseCategoryDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityMultiplayerHistoryBinding
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.managers.parse.History
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.qqm.views.dialogs.GameModeDialog.GameModeDialogAction

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.views.dialogs.InfoDialog

class HistoryActivity : SuperActivity(), View.OnClickListener {
    companion object {
        /**
         * Shared through the companion rather than intent extras, so it stays set after this
         * screen closes, and every later read in this class unwraps it with !!.
         */
        @kotlin.jvm.JvmField var history: History? = null
    }

    /**
     * Only assigned when history is non-null, so on the finish() path it stays uninitialized.
     */
    lateinit var binding: ActivityMultiplayerHistoryBinding

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Without a history there is nothing to show, so the screen closes before any view is
        // inflated.
        if(history == null) {
            finish()
        } else {
            binding = ActivityMultiplayerHistoryBinding.inflate(layoutInflater)
            setContentView(binding.root)
            // set listeners
            binding.backButton.setOnClickListener(this)
            binding.playButton.setOnClickListener(this)
            binding.player1Container.setOnClickListener(this)
            binding.player2Container.setOnClickListener(this)
            // graph labels
            val localizedBigScreen: String = Utils.localize(R.string.wins) as String
            val localizedDrawScreen: String = Utils.localize(R.string.draws) as String
            val localizedSmallScreen: String = Utils.localize(R.string.defeats) as String
            binding.winsDefeatGraphics.setTexts(localizedBigScreen, localizedDrawScreen, localizedSmallScreen)
            // start the graph empty
            binding.winsDefeatGraphics._progress1 = 0.0f
            binding.winsDefeatGraphics._progress2 = 0.0f
            binding.winsDefeatGraphics._progress3 = 0.0f
            binding.winsDefeatGraphics.buildGraph()
            // The listener is given this activity and runs on each global layout pass of the graph
            // view.
            binding.winsDefeatGraphics.viewTreeObserver.addOnGlobalLayoutListener(BuildScreenListener(this))
        }
    }

    /**
     * A null view gives a null id, which matches no branch, so only the click sound can happen.
     */
    public override fun onClick(view: View?) {
        // play click
        if (userInteractionOn) {
            MediaUtils.play(1, "click", false)
        }
        // see which button was clicked
        val viewId: Int? = view?.id
        if (viewId == R.id.backButton) {
            doButtonBack()
        } else if (viewId == R.id.playButton) {
            // When this check fails, the play flow is skipped and a no-internet message is shown
            // instead.
            if (LoadingIndicator.test()) {
                val multiplayer: GameModeDialogAction = GameModeDialogAction.MULTIPLAYER
                // The opponent id is stored on the enum constant itself, and enum constants are
                // single shared instances, so the value stays for any later reader of MULTIPLAYER.
                val extra = history!!.opponent.id
                multiplayer.extra = extra
                PreferencesManager.setSelectedGameMode(multiplayer)
                // the categories (v6's dialog), then the opponent screen, as from the home screen
                lateinit var categories: ChoseCategoryDialog
                categories = ChoseCategoryDialog(object : IPopUpDelegate {
                    override val activityContext: Activity get() = this@HistoryActivity
                    override fun onPopUpClose() {}
                    // Picking a category closes the picker, saves the chosen index and then opens
                    // the multiplayer type screen; closing without a choice does nothing.
                    override fun onOptionChoosen(index: Int, value: String) {
                        categories.dismiss()
                        PreferencesManager.setSelectedGameCategory(index)
                        startActivity(MultiPlayerSelectTypeActivity::class.java, null)
                    }
                })
                categories.showDialog(this)
            } else {
                InfoDialog.show(this)
                val localize: String = Utils.localize(R.string.errorNoInternet) as String
                InfoDialog.setMessage(localize)
                val localize1: String = Utils.localize(R.string.ok) as String
                val noInternetDialogOkButtonListener = DebugActivityOnClick1.instance0
                // The dialog passes two arguments; only the second, the view, is forwarded to the
                // shared listener.
                InfoDialog.setButtonTextAndListener(localize1, { _, v -> noInternetDialogOkButtonListener(v) }, 1)
            }
        } else if (viewId == R.id.player1Container) {
            // This card's profile comes from App.user, not from history.me, which is what
            // refreshView shows in this card.
            val me = App.user
            ProfileActivity.user = me.toRankingUser()
            ProfileActivity.isSelf = true
            Utils.startActivity(this, ProfileActivity::class.java, null)
        } else if (viewId == R.id.player2Container) {
            // The opponent card uses the same ProfileActivity fields with isSelf false, so that
            // screen treats the user as someone else.
            val opponent: User = history!!.opponent
            ProfileActivity.user = opponent.toRankingUser()
            ProfileActivity.isSelf = false
            Utils.startActivity(this, ProfileActivity::class.java, null)
        }
    }

    public override fun refreshView() {
        binding.screenTitleTextView.text = Utils.localize(R.string.summary)
        binding.statisticsTitle.text = Utils.localize(R.string.statistics)
        binding.bestGameLabelTexvtiew.text = Utils.localize(R.string.bestGame)
        binding.totalGamesLabelTexvtiew.text = Utils.localize(R.string.totalGames)
        binding.correctAnswersLabelTexvtiew.text = Utils.localize(R.string.correctAnswers)
        binding.wrongAnswersLabelTexvtiew.text = Utils.localize(R.string.wrongAnswers)
        binding.playButton.text = Utils.localize(R.string.play)
        // set user data and give it to the views
        val me: User = history!!.me
        me.setSelfToView(this, binding.player1NameTextView, binding.player1TotalPointsTextView, binding.player1ImageView)
        val user: User = history!!.opponent
        user.setSelfToView(this, binding.player2NameTextView, binding.player2TotalPointsTextView, binding.player2ImageView)
        // Each label joins the localized word, a colon and the count, so with myWins 3 the first
        // label becomes the localized wins word followed by ": 3".
        val wins: String = Utils.localize(R.string.wins) + ": " + history!!.myWins
        val draws: String = Utils.localize(R.string.draws) + ": " + history!!.draws
        val defeats: String = Utils.localize(R.string.defeats) + ": " + history!!.opponentWins
        binding.winsDefeatGraphics.setTexts(wins, draws, defeats)
        // formatPoints is called with true for all four score values, so both players' totals and
        // best games share one format.
        val localizeSpannable: String = formatPoints((history!!.myScore), true)
        binding.player1TotalPointsTextView.text = localizeSpannable
        val localizeSpannable1: String = formatPoints((history!!.opponentScore), true)
        binding.player2TotalPointsTextView.text = localizeSpannable1
        val myBestScore: String = formatPoints((history!!.myBestScore), true)
        binding.bestGamePlayer1Texvtiew.text = myBestScore
        val opponentBestScore: String = formatPoints((history!!.opponentBestScore), true)
        binding.bestGamePlayer2Texvtiew.text = opponentBestScore
        // The total is one shared count, so both columns show the same formatted number.
        val formatNumber: String = Utils.formatNumber(history!!.totalGames)
        binding.totalGamesPlayer1Texvtiew.text = formatNumber
        val formatNumber1: String = Utils.formatNumber(history!!.totalGames)
        binding.totalGamesPlayer2Texvtiew.text = formatNumber1
        val formatNumber2: String = Utils.formatNumber(history!!.myTotalCorrect)
        binding.correctAnswersPlayer1Texvtiew.text = formatNumber2
        val formatNumber3: String = Utils.formatNumber(history!!.opponentTotalCorrect)
        binding.correctAnswersPlayer2Texvtiew.text = formatNumber3
        val formatNumber4: String = Utils.formatNumber(history!!.myTotalWrong)
        binding.wrongAnswersPlayer1Texvtiew.text = formatNumber4
        val formatNumber5: String = Utils.formatNumber(history!!.opponentTotalWrong)
        binding.wrongAnswersPlayer2Texvtiew.text = formatNumber5
        // localize things
        binding.backButton.setContentDescription(Utils.localize(R.string.close))
    }
}
