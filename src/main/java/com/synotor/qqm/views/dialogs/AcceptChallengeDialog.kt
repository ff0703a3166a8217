/*
 * Fills MessageDialog's title, message and two buttons. Each button records its action and starts
 * the close. Only when the out animation ends is the shared flag cleared, the dialog really
 * cancelled and the activity told. A dismissal without a button reports CLOSE.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.parse.UserGame

import pt.synotor.walkmebase.utils.localize

/** A challenge from another player: accept it or refuse it; the delegate (the activity) hears which. */
class AcceptChallengeDialog(private val activity: Activity, private val game: UserGame) : MessageDialog(activity) {

    enum class ChallengeAction { ACCEPT, REFUSE, CLOSE }

    interface AcceptChallengeDelegate {
        fun onAcceptChallengeClosed(challengeAction: ChallengeAction, game: UserGame)
    }

    companion object {
        /**
         * Shared by all instances, so isOpen() answers for the whole app.
         */
        private var isOpen = false

        fun isOpen() = isOpen
    }

    private var action = ChallengeAction.CLOSE

    override fun onIsOpen() {
        isOpen = true
    }

    override fun onBuildLayout() {
        titleView.text = localize(R.string.challengeTitle)
        // A game without player1Name shows an empty name.
        messageView.text = localize(R.string.challengeMessage, game.getString("player1Name") ?: "")
        button(1, localize(R.string.accept)) { close(ChallengeAction.ACCEPT) }
        button(2, localize(R.string.refuse)) { close(ChallengeAction.REFUSE) }
    }

    private fun close(action: ChallengeAction) {
        this.action = action
        cancel()
    }

    override fun onDialogOutAnimationFinished() {
        isOpen = false
        // An activity that is not an AcceptChallengeDelegate is told nothing.
        realCancel()
        (activity as? AcceptChallengeDelegate)?.onAcceptChallengeClosed(action, game)
    }
}
