/*
 * Ends a single-player game. On creation it clears the in-game flags and plays a win sound if the
 * score is above zero, or a lose sound otherwise. It also opens a level-up dialog when the user's
 * level is above the one GameManager recorded before the game. refreshView chooses the title from
 * the score and from whether the player quit, then shows the prize, the total money, the level and
 * the gold. Play again sets up a new game through GameManager and, once that is done, replaces
 * this screen with the game.
 */
package com.synotor.qqm

import android.content.Intent
import android.view.View

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityFinalBinding
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.views.dialogs.LevelUpDialog
import com.synotor.qqm.views.dialogs.GameModeDialog.GameModeDialogAction

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.formatPoints
import pt.synotor.walkmebase.utils.localize

/**
 * The end of a single-player game: the prize taken home (the game's score, which GameManager added to
 * the player's money when the game ended), the player's money, level and gold, and a level-up when the
 * game brought one. Play again starts a new game of the same mode; Menu closes the screen.
 */
class FinalActivity : SuperActivity(), View.OnClickListener {

    lateinit var binding: ActivityFinalBinding

    override fun doPostCreateInit() {
        super.doPostCreateInit()
        binding = ActivityFinalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        App.inGame = false
        GameManager.isPlaying = false
        binding.playAgainButton.setOnClickListener(this)
        binding.menuButton.setOnClickListener(this)
        MediaUtils.play(1, if (GameManager.getScore() > 0) "greatExcellent" else "wrongAnswer", false)
        if (App.user.currentLevel > GameManager.previousLevel) {
            LevelUpDialog(this, App.user.currentLevel, null).showDialog(this)
        }
    }

    override fun refreshView() {
        val score = GameManager.getScore()
        // The order matters: a score of 1,000,000 or more gets the millionaire title even if the
        // player quit. Below that, quitting gives the walked-away title, and anything else is game
        // over.
        binding.finalTitleTextView.text = localize(when {
            score >= 1000000L -> R.string.youAreAMillionaire
            GameManager.didQuit -> R.string.youWalkedAway
            else -> R.string.gameOver
        })
        binding.finalPrizeTextView.text = formatPoints(score, true)
        binding.finalTotalTextView.text = localize(R.string.totalMoney, formatPoints(App.user.stats.score, true))
        binding.finalLevelTextView.text = localize(R.string.levelNumber, App.user.currentLevel.toString())
        binding.userTotalGoldTextView.text = formatNumber(App.user.goldBars)
        binding.playAgainButton.text = localize(R.string.playAgain)
        binding.menuButton.text = localize(R.string.menu)
    }

    override fun onClick(v: View?) {
        if (!userInteractionOn) return
        MediaUtils.play(1, "click", false)
        when (v?.id) {
            R.id.playAgainButton -> {
                // Taps are blocked from here on, so a second tap cannot call init again while the
                // new game is being set up.
                userInteractionOn = false
                // Only categories mode keeps its chosen category; in every other mode it is reset
                // to -1 before the new game is set up.
                if (PreferencesManager.selectedGameMode != GameModeDialogAction.CATEGORIES) PreferencesManager.setSelectedGameCategory(-1)
                GameManager.init(this, false, false) {
                    // runOnUiThread puts the screen switch on the main thread, whatever thread the
                    // init callback runs on.
                    runOnUiThread {
                        startActivity(Intent(this, GameActivity::class.java))
                        finish()
                    }
                }
            }
            R.id.menuButton -> doButtonBack()
        }
    }
}
