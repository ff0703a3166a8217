/*
 * Callback run when the player confirms quitting a question. On the UI thread it stops the
 * fragment's timer and marks the answer as given. In time-trial or multiplayer games it swaps the
 * time-trial music back to game music. It then records the question as quit, hides the popup,
 * reveals the correct answer and saves the current score.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.db.DBAdapter
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.utils.GameManager

class DoButtonQuitYes(private val fragment: QuestionFragment) : () -> Unit {
    override operator fun invoke() {
        try {
            fragment.activity!!.runOnUiThread {
                try {
                    // These two flags are set first, so an exception in a later step, caught
                    // below, still leaves them set.
                    fragment._isTimerRunning = false
                    fragment._isAnswerGiven = true

                    if (GameManager.isTimeTrial || GameManager.isMultiplayer) {
                        val music = App.Music()!!
                        music.stopTimeTrialMusic()
                        val music1 = App.Music()!!
                        music1.startGameMusic()
                    }
                    fragment.shouldPlayTimeTrialMusic = false
                    fragment.shouldPlayNormalMusic = true

                    App.DB().updateQuestionStats(fragment.question, DBAdapter.QuestionResult.QUIT)
                    PopUp.hide()

                    fragment.showTheCorrectAnswer(0, true)
                    fragment.saveCurrentScore()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
