/*
 * Shows a head-to-head summary against one opponent and lets the player challenge that opponent to
 * a new game. All data comes from the companion's static history, which must be set before the
 * activity starts. onCreate closes the screen when no history is set and otherwise wires the two
 * buttons, while refreshView fills the names, images, totals, wins graph and stat rows. A
 * challenge checks the connection, covers the screen below the top bar with a progress view and
 * asks ParseManager for a game. The game then arrives in onNewGameCreated, which retries until
 * GameManager accepts it and then starts it.
 */
package com.aldazo.quemquersermilionario.lib

import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.History
import com.aldazo.quemquersermilionario.lib.popup.GameModeDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.DualGraphView
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * Head-to-head summary against one opponent, read from the static history, which callers set
 * before starting this activity. The challenge button starts a new game with that opponent the
 * way ProfileActivity does.
 */
class MultiplayerSummaryActivity : SuperActivity(), View.OnClickListener, ParseManager.OnNewGameCreated {

    override val layoutId: Int
        get() = R.layout.activity_multiplayer_summary

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        // Without a history there is nothing to show, so the activity closes before any listener
        // is set; refreshView also returns early in this case.
        if (history == null) {
            finish()
            return
        }

        setListeners()
    }

    private fun setListeners() {
        findViewById<View>(R.id.backImageButton).setOnClickListener(this)
        findViewById<View>(R.id.challengeButton).setOnClickListener(this)
    }

    override fun refreshView() {
        // A local copy lets Kotlin treat the mutable companion field as non-null for the whole
        // fill, even if it is reassigned meanwhile.
        val history = history ?: return

        findViewById<TextView>(R.id.screenTitleTextView).text = App.getLocalizedString(R.string.summary)
        findViewById<View>(R.id.backImageButton).contentDescription = App.getLocalizedString(R.string.back)

        val imageSize = App.myResources.getDimensionPixelSize(R.dimen.multiplayerUserImageHeight)
        findViewById<TextView>(R.id.player1NameTextView).text = history.me?.name
        Utils.setImageOnView(findViewById<View>(R.id.player1ImageView) as LetterImageView, imageSize)
        findViewById<TextView>(R.id.player1TotalPointsTextView).text = history.myTotalPoints
        findViewById<TextView>(R.id.player2NameTextView).text = history.opponent?.name
        Utils.setImageOnView(findViewById<View>(R.id.player2ImageView) as LetterImageView, history.opponent, imageSize, 0)
        findViewById<TextView>(R.id.player2TotalPointsTextView).text = history.opponentTotalPoints

        // The player with more wins fills the graph; the other bar is in proportion.
        findViewById<TextView>(R.id.winsLabelTextView).text = App.getLocalizedString(R.string.wins)
        findViewById<TextView>(R.id.player1WinsTextView).text = Utils.formatNumber(history.myWins)
        findViewById<TextView>(R.id.player2WinsTextView).text = Utils.formatNumber(history.opponentWins)
        // The floor of 1 keeps both ratios finite when neither player has won: 0 and 0 wins give
        // bars of 0 and 0. With 3 and 6 wins the divisor is 6, so the bars are 0.5 and 1.0.
        val mostWins = maxOf(history.myWins, history.opponentWins, 1L).toFloat()
        findViewById<DualGraphView>(R.id.winsGraphView).animateProgressTo(history.myWins / mostWins, history.opponentWins / mostWins, 1000, 0f)

        findViewById<TextView>(R.id.bestGameLabelTextView).text = App.getLocalizedString(R.string.bestGame)
        findViewById<TextView>(R.id.bestGamePlayer1TextView).text = history.myBestGameScore
        findViewById<TextView>(R.id.bestGamePlayer2TextView).text = history.opponentBestGameScore
        findViewById<TextView>(R.id.correctLabelTextView).text = App.getLocalizedString(R.string.correct)
        findViewById<TextView>(R.id.correctPlayer1TextView).text = history.myCorrectQuestions
        findViewById<TextView>(R.id.correctPlayer2TextView).text = history.opponentCorrectQuestions
        findViewById<TextView>(R.id.incorrectLabelTextView).text = App.getLocalizedString(R.string.incorrect)
        findViewById<TextView>(R.id.incorrectPlayer1TextView).text = history.myIncorrectQuestions
        findViewById<TextView>(R.id.incorrectPlayer2TextView).text = history.opponentIncorrectQuestions

        val challengeButton = findViewById<TextView>(R.id.challengeButton)
        challengeButton.text = App.getLocalizedString(R.string.challenge)
        // Without an opponent there is no one to challenge; doButtonChallenge makes the same
        // check.
        challengeButton.visibility = if (history.opponent != null) View.VISIBLE else View.GONE
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.backImageButton -> doButtonBack()
            R.id.challengeButton -> doButtonChallenge()
        }
    }

    // The same calls as ProfileActivity.doButtonChallenge; only logged-in players reach this screen.
    private fun doButtonChallenge() {
        MediaUtils.playClick()
        // The click sound plays even when the method returns here for lack of an opponent.
        val opponent = history?.opponent ?: return

        // When offline, only a one-button notice is shown and no game is requested.
        if (!TestConnection.test()) {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
            return
        }

        // The multiplayer mode is stored before the request, so it is already in place when the
        // game starts.
        PreferencesManager.setSelectedGameMode(GameModeDialog.MODE_MULTIPLAYER)

        val size = Point()
        windowManager.defaultDisplay.getSize(size)
        val topBar = findViewById<View>(R.id.topBarContainer)
        // The progress view starts below the top bar and the status bar and reaches the bottom of
        // the display. For example, a 1920-pixel display, a bar bottom of 150 and a status bar of
        // 60 give a top of 210 and a height of 1770.
        PopUp.buildProgressView(this, window, topBar.bottom.toFloat() + Utils.getStatusBarHeight(this).toFloat(),
                (size.y - topBar.bottom).toFloat())

        // Throws if the opponent's isFacebookFriend is null. The answer comes back through
        // onNewGameCreated on this activity.
        ParseManager.createNewGameWithPlayer(PreferencesManager.getUserId(), opponent.getID(), opponent.isFacebookFriend!!, this)
    }

    override fun onNewGameCreated(game: Game?) {
        // A null game means creation failed: the progress view is removed and a general error is
        // shown.
        if (game == null) {
            PopUp.removeProgressView(window)
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        } else if (GameManager.setGame(game, false)) {
            // While setGame returns true, the same game is passed in again after 200 ms with the
            // progress view still shown. There is no limit on these retries.
            Handler().postDelayed({ onNewGameCreated(game) }, 200)
        } else {
            // The progress view is removed before the game starts.
            PopUp.removeProgressView(window)
            startGame()
        }
    }

    companion object {
        /**
         * Written by callers before they start this screen and read by onCreate, refreshView and
         * doButtonChallenge; nothing here clears it.
         */
        var history: History? = null
    }
}
