package com.aldazo.quemquersermilionario.lib.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.FinalScreenActivity
import com.aldazo.quemquersermilionario.lib.MultiplayerActivity
import com.aldazo.quemquersermilionario.lib.api.parse.ParseGame
import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Game
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmanalytics.WMAnalyticsManager

/**
 * Result screen of a duel, shown inside FinalScreenActivity. The game and the view type are set
 * through the companion before the fragment is created. A game just played
 * (FinalScreenGameResultMultiplayer) is sent to the server once; a game opened from the
 * multiplayer list (FinalScreenAwaitingResponse) is only shown.
 */
class FinalScreenMultiplayerFragment : SuperFragment(), View.OnClickListener, Game.OnGameSentToServerDelegate {

	private var _firstTime = true

	override fun getNameTag(): String {
		return "final_screen_multiplayer_fragment"
	}

	override fun getLayoutId(): Int {
		return R.layout.fragment_final_screen_multiplayer
	}

	override fun onCreateViewForOrientation(inflater: LayoutInflater?, container: ViewGroup?): View? {
		if (inflater == null || container == null)
			return null

		container.removeAllViews()
		val view = inflater.inflate(getLayoutId(), container, true)

		for (id in intArrayOf(R.id.backImageButton, R.id.playButton, R.id.reviewGameButton, R.id.shareButton,
				R.id.player1Container, R.id.player2Container))
			view.findViewById<View>(id).setOnClickListener(this)

		fillViews(view)
		return view
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		if (_firstTime) {
			_firstTime = false
			doFirstTimeInit()
		}
	}

	private fun doFirstTimeInit() {
		val game = duelObj
		if (game == null) {
			activity?.finish()
			return
		}

		if (_viewType != FinalScreenActivity.FinalScreenType.FinalScreenGameResultMultiplayer)
			return

		WMAnalyticsManager.sendEvent(if (PreferencesManager.isPremium()) "Premium" else if (TestConnection.test()) "HasNet" else "NoNet", "-", "-")

		// The answers of the game just played go to the server once, even if the screen is built
		// again. Sending finishes an in-progress game, so the views are filled again.
		if (_sentDuel !== game) {
			_sentDuel = game
			game.sendToServer(this)
			view?.let { fillViews(it) }
		}

		val currentLevel = Stats.getCurrentLevel()
		if (Stats.previousLevel < currentLevel)
			(activity as FinalScreenActivity).showLevelDialog(currentLevel)
		else
			(activity as FinalScreenActivity).checkAchievements()
	}

	private fun fillViews(view: View) {
		val game = duelObj ?: return
		val status = game.parseStatus
		val isWaiting = status == ParseGame.GStatus.GStatusWaiting || status == ParseGame.GStatus.GStatusInProgress
		// Like Game.getOpponentScore, the opponent's answers stay hidden until the game is over.
		val opponentShown = status == ParseGame.GStatus.GStatusFinished || status == ParseGame.GStatus.GStatusForfeit

		(view.findViewById<View>(R.id.screenTitleTextView) as TextView).text = App.getLocalizedString(R.string.challengeTitle)

		val resultTextView = view.findViewById<View>(R.id.gameResultTextView) as TextView
		resultTextView.text = if (isWaiting) App.getLocalizedString(R.string.waitingForOpponent) else game.status
		resultTextView.setBackgroundColor(if (isWaiting) 0 else game.statusColor)

		fillPlayer(view, game.me, game.myScore, "" + countCorrect(game, game.amPlayer1),
				R.id.player1ImageView, R.id.player1NameTextView, R.id.player1TotalPointsTextView, R.id.player1CorrectTextView)
		fillPlayer(view, game.opponent, game.opponentScore, if (opponentShown) "" + countCorrect(game, !game.amPlayer1) else "-",
				R.id.player2ImageView, R.id.player2NameTextView, R.id.player2TotalPointsTextView, R.id.player2CorrectTextView)

		// A random opponent who has not joined yet cannot be challenged again.
		val playButton = view.findViewById<View>(R.id.playButton) as TextView
		playButton.text = App.getLocalizedString(R.string.challenge)
		playButton.visibility = if (game.opponent != null) View.VISIBLE else View.GONE
		(view.findViewById<View>(R.id.reviewGameButton) as TextView).text = App.getLocalizedString(R.string.viewGame)
		(view.findViewById<View>(R.id.shareButton) as TextView).text = App.getLocalizedString(R.string.share)
		view.findViewById<View>(R.id.backImageButton).contentDescription = App.getLocalizedString(R.string.back)
	}

	private fun fillPlayer(view: View, user: RankingUser?, score: String, correct: String,
						   imageId: Int, nameId: Int, scoreId: Int, correctId: Int) {
		// Without a user the row is the opponent still to join, as in the multiplayer list.
		(view.findViewById<View>(nameId) as TextView).text = user?.name ?: App.getLocalizedString(R.string.waitingForOpponent)
		Utils.setImageOnView(view.findViewById<View>(imageId) as LetterImageView, user,
				App.myResources.getDimensionPixelSize(R.dimen.multiplayerUserImageHeight), 0)
		(view.findViewById<View>(scoreId) as TextView).text = score
		(view.findViewById<View>(correctId) as TextView).text = App.getLocalizedString(R.string.correct) + ": " + correct
	}

	// Counted the way Game.updateScores counts: answer index 0 is the right one.
	private fun countCorrect(game: Game, player1: Boolean): Int {
		return (game.questions + game.switchQuestions).count {
			if (player1) it.hasPlayer1 && it.player1AnswerIndex == 0 else it.hasPlayer2 && it.player2AnswerIndex == 0
		}
	}

	override fun onClick(v: View?) {
		if (v == null || activity == null)
			return

		val finalScreen = activity as FinalScreenActivity
		when (v.id) {
			R.id.backImageButton -> finalScreen.doButtonExit()
			R.id.playButton -> finalScreen.doButtonReChallenge(duelObj?.opponent, duelObj)
			R.id.reviewGameButton -> finalScreen.goToNextScreen()
			R.id.shareButton -> doButtonShare(finalScreen)
			R.id.player1Container -> finalScreen.doButtonProfile(duelObj?.me)
			R.id.player2Container -> duelObj?.opponent?.let { finalScreen.doButtonProfile(it) }
		}
	}

	private fun doButtonShare(finalScreen: FinalScreenActivity) {
		val root = view ?: return
		if (root.width <= 0 || root.height <= 0)
			return

		val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
		root.draw(Canvas(bitmap))
		finalScreen.doButtonShare(bitmap)
	}

	override fun onGameSentToServer(game: Game?) {
		// The multiplayer list shows the new state of the game when it is resumed.
		MultiplayerActivity.setShouldReload(true)

		if (activity == null)
			return

		if (game != null) {
			view?.let { fillViews(it) }
			return
		}

		PopUp.show(activity, 2)
		PopUp.setMessage(App.getLocalizedString(R.string.generalError))
		PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.tryAgain), {
			MediaUtils.playClick()
			PopUp.hide()
			duelObj?.sendToServer(this)
		}, 1)
		PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.close), {
			MediaUtils.playClick()
			PopUp.hide()
		}, 2)
	}

	companion object {
		/**
		 * The duel shown. Callers assign it directly or through setDuelObj.
		 */
		@JvmField
		var duelObj: Game? = null

		private var _viewType: FinalScreenActivity.FinalScreenType? = null

		// The game last sent to the server from this screen.
		private var _sentDuel: Game? = null

		fun setDuelObj(game: Game?) {
			duelObj = game
		}

		fun setViewType(viewType: FinalScreenActivity.FinalScreenType?) {
			_viewType = viewType
		}
	}
}
