/*
 * Runs one of five small bodies, picked by classId: refreshing MainActivity before calling a
 * follow-up, returning the held stream, loading a multiplayer UserGame into GameManager's shared
 * static state, building a Google API client for sign-in, or starting an in-app purchase. The game
 * branch fills GameManager's answer lists, score and lifelines, then saves, and only after that
 * reports true to its callback. Branches 1 and 3 return an object; the other branches return Unit.
 */
package com.synotor.qqm

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.parse.UserGame

import java.io.ByteArrayInputStream

import pt.synotor.rxsociallogin.google.GoogleLogin
import pt.synotor.walkmebase.managers.inapp.InAppManager

// Several small callbacks share this class; classId selects which body runs.
class `MainActivity$checkPopUps$1`(val target: Any?, val callback: Any?, val classId: Int) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (this.classId) {
            0 -> {
                // The view is refreshed before the follow-up runs, so the follow-up sees the
                // updated screen.
                val mainActivity = target as MainActivity
                mainActivity.refreshView()
                val func = callback as Function0<*>
                func()
                return Unit
            }
            1 -> {
                return callback as ByteArrayInputStream
            }
            2 -> {
                val game = (target as UserGame)

                // The game resumes at the first unanswered question, so three recorded answers
                // give index 3.
                GameManager.currentQuestionIndex = game.myAnswers.size
                for ((qIndex, question) in GameManager.currentGame.questionsArray.withIndex()) {
                    // Only questions that already have a recorded answer are replayed, using
                    // GameManager.currentGame's answers rather than the game passed in.
                    if (GameManager.currentGame.myAnswers.size > qIndex) {
                        val displayIndex = GameManager.currentGame.myAnswers[qIndex]
                        // A stored value of 0 counts as a correct answer, and the same flag goes
                        // into both lists; for myAnswers [0, 2, -1] both get true, false, false.
                        GameManager.answers.add(displayIndex == 0)
                        GameManager.userAnswerBoolean.add(displayIndex == 0)

                        // A value of -1 becomes an empty answer text; any other value is turned
                        // into text by the question.
                        GameManager.userAnswers.add(if (displayIndex == -1) {
                            ""
                        } else {
                            question.answerForMultiPlayerIndex(displayIndex)
                        })
                    }
                }

                // The score, the best score and the correct count all come from the resumed index.
                GameManager.score = GameManager.scoreForIndex(GameManager.currentQuestionIndex)
                GameManager.bestQuestionScore = GameManager.score
                GameManager.correctQuestions = GameManager.currentQuestionIndex

                // Each lifeline key is chosen by which player this user is. A flag is only
                // overwritten when the game holds that key, so an absent key keeps GameManager's
                // previous value.
                val heartLifelineField = if (game.amPlayer1) "player1HasHeartLifeline" else "player2HasHeartLifeline"

                if (game.has(heartLifelineField)) {
                    GameManager.hasHeartLifeline = game.getBoolean(heartLifelineField)
                }

                val switchLifelineField = if (game.amPlayer1) "player1HasSwitchLifeline" else "player2HasSwitchLifeline"

                if (game.has(switchLifelineField)) {
                    GameManager.hasSwitchLifeline = game.getBoolean(switchLifelineField)
                }

                val audienceLifelineField = if (game.amPlayer1) "player1HasAudienceLifeline" else "player2HasAudienceLifeline"

                if (game.has(audienceLifelineField)) {
                    GameManager.hasAudienceLifeline = game.getBoolean(audienceLifelineField)
                }

                val phoneLifelineField = if (game.amPlayer1) "player1HasPhoneLifeline" else "player2HasPhoneLifeline"

                if (game.has(phoneLifelineField)) {
                    GameManager.hasPhoneLifeline = game.getBoolean(phoneLifelineField)
                }

                val split50LifelineField = if (game.amPlayer1) "player1Has5050Lifeline" else "player2Has5050Lifeline"

                if (game.has(split50LifelineField)) {
                    GameManager.has5050Lifeline = game.getBoolean(split50LifelineField)
                }

                // The game is saved only once every field is set; the callback is optional and is
                // told true.
                GameManager.saveGame()
                val func = callback as Function1<Boolean, Unit>?
                func?.invoke(true)
                return Unit
            }
            3 -> {
                // Builds the Google sign-in client for the login's configuration
                val login = target as GoogleLogin
                val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(login.config.clientTokenId)
                // An email is asked for only when the login config requires one.
                if (login.config.requireEmail) {
                    builder.requestEmail()
                }
                val options = builder.build()
                // callback must be a FragmentActivity here, or the cast throws.
                return GoogleApiClient.Builder(callback as FragmentActivity)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                    .build()
            }
            else -> {
                // Every classId other than 0 to 3 lands here: callback is the SKU, and target is
                // the delegate that is told the purchase result.
                var sku: String  = callback as String
                InAppManager.buy(target as InAppManager.InAppDelegate, sku)
                return Unit
            }
        }
    }
}
