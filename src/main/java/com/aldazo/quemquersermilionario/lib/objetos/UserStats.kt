/*
 * Supplies display-ready statistics for one player profile, choosing the source on each call from
 * the _isMe flag: true reads the local figures from Stats and PreferencesManager, false reads the
 * fields of the given RankingUser. Most getters pass the number through Utils.formatNumber or
 * Utils.getFormatedMoneyForDisplay and return a String, while the two topic overloads at the end
 * return a raw Long. Most getters wrap their work in a try that turns any exception, such as a
 * null _user or a null field hit by !!, into a formatted zero. getName, bestTime and bestTimeScore
 * have no such guard, so they need a non-null _user whenever _isMe is false. Nothing is stored
 * beyond the two constructor values, so the getters can be called in any order.
 */
package com.aldazo.quemquersermilionario.lib.objetos

import com.aldazo.quemquersermilionario.lib.api.ranking.RankingUser
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * Statistics of an User
 */
class UserStats(private val _isMe: Boolean, private val _user: RankingUser?) {

    /**
     * Returns the User Point Total
     */
    fun getPointTotal(): String {
        // Any exception in either branch lands in the catch below, including the
        // NullPointerException from _user!! when _isMe is false and no user was passed.
        try {
            return if (_isMe) {
                Utils.getFormatedMoneyForDisplay(Stats.getPointTotal())
            } else Utils.getFormatedMoneyForDisplay(_user!!.user.stats.score)
        } catch (e: Exception) {
            e.printStackTrace()
            // The fallback is zero formatted as money, so the profile shows a zero amount instead
            // of failing.
            return Utils.getFormatedMoneyForDisplay(0.toLong())
        }

    }

    /**
     * Returns the total Point that have in his best game
     */
    fun getGamePointRecord(): String {
        try {
            return if (_isMe) {
                Utils.getFormatedMoneyForDisplay(Stats.getGamePointRecord())
            } else Utils.getFormatedMoneyForDisplay(_user!!.user.stats.bestGameScore)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.getFormatedMoneyForDisplay(0.toLong())
        }

    }

    /**
     * Returns the total of questions that user answered (all games)
     */
    fun getQuestionsTotal(): String {
        try {
            return if (_isMe) {
                // For another player this reads the getQuestionStats(-2) entry, the same entry
                // used by getRightAnswersTotal and getWrongAnswersTotal; if that entry or its
                // count is null, the !! throws and the catch returns a formatted 0.
                Utils.formatNumber(Stats.getQuestionsTotal())
            } else Utils.formatNumber(_user!!.user.stats.getQuestionStats(-2)!!.totalQuestions!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of games that the user play
     */
    fun getGameTotal(): String {
        try {
            return if (_isMe) {
                Utils.formatNumber(Stats.getGameTotal())
            } else Utils.formatNumber(_user!!.user.stats.totalGames!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of wins in multiplayer
     */
    fun getMultiPlayerWins(): String {
        try {
            return if (_isMe) {
                Utils.formatNumber(Stats.getMultiPlayerWins())
            } else Utils.formatNumber(_user!!.user.stats.totalMultiplayerWins!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of defeats in multiplayer
     */
    fun getMultiPlayerDefeats(): String {
        try {
            return if (_isMe) {
                Utils.formatNumber(Stats.getMultiPlayerDefeats())
            } else Utils.formatNumber(_user!!.user.stats.totalMultiplayerLosses!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of draws in multiplayer
     */
    fun getMultiPlayerDraws(): String {
        try {
            return if (_isMe) {
                Utils.formatNumber(Stats.getMultiPlayerDraws())
            } else Utils.formatNumber(_user!!.user.stats.totalMultiplayerDraw!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of challenges in multiplayer
     */
    fun getMultiPlayerTotalChallenges(): String {
        try {
            return if (_isMe) {
                // Another player's total is derived, not read: 5 wins + 2 draws + 3 losses gives
                // 10, and a null in any of the three turns the whole result into 0 through the
                // catch.
                Utils.formatNumber(Stats.getMultiPlayerTotalChallenges())
            } else Utils.formatNumber(
                _user!!.user.stats.totalMultiplayerWins!! + _user.user.stats.totalMultiplayerDraw!!
                        + _user.user.stats.totalMultiplayerLosses!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of first place podiums
     */
    fun getPodiumFirstPlace(): String {
        try {
            return if (_isMe) {
                Utils.formatNumber(Stats.getPodiumFirstPlace())
            } else Utils.formatNumber(_user!!.user.stats.totalPodiumFirstPlace!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of second place podiums
     */
    fun getPodiumSecondPlace(): String {
        try {
            return if (_isMe) {
                Utils.formatNumber(Stats.getPodiumSecondPlace())
            } else Utils.formatNumber(_user!!.user.stats.totalPodiumSecondPlace!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of third place podiums
     */
    fun getPodiumThirdPlace(): String {
        try {
            return if (_isMe) {
                Utils.formatNumber(Stats.getPodiumThirdPlace())
            } else Utils.formatNumber(_user!!.user.stats.totalPodiumThirdPlace!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the player Name
     *
     * @return The Player Name
     */
    fun getName(): String {
        // There is no try here, so with _isMe false and _user null the !! throws straight to the
        // caller.
        return if (_isMe) {
            // Without a login the local player is shown with the localized R.string.you text
            // rather than a stored user name.
            if (PreferencesManager.hasLogin()) {
                PreferencesManager.getUserName()
            } else {
                App.getLocalizedString(R.string.you)
            }
        } else _user!!.name
    }

    /**
     * Returns the user current level of game
     */
    fun getCurrentLevel(): String {
        try {
            return if (_isMe) {
                // Another player's level is computed from score and totalGames through
                // Stats.getLevelForPoints rather than read as a field; both must be non-null or
                // the catch gives 0.
                Utils.formatNumber(Stats.getCurrentLevel())
            } else Utils.formatNumber(
                Stats.getLevelForPoints(
                    _user!!.user.stats.score!!,
                    _user.user.stats.totalGames!!
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of right answers that user answered (all games)
     */
    fun getRightAnswersTotal(): String {
        try {
            return if (_isMe) {
                Utils.formatNumber(Stats.getRightAnswersTotal())
            } else Utils.formatNumber(_user!!.user.stats.getQuestionStats(-2)!!.totalQuestionsCorrect!!)
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the total of wrong answers that user answered (all games)
     */
    fun getWrongAnswersTotal(): String {
        try {
            return if (_isMe) {
                // Wrong answers for another player are total minus correct from the same -2 entry,
                // for example 40 questions with 31 correct gives 9.
                Utils.formatNumber(Stats.getWrongAnswersTotal())
            } else Utils.formatNumber(
                _user!!.user.stats.getQuestionStats(-2)!!.totalQuestions!! -
                        _user.user.stats.getQuestionStats(-2)!!.totalQuestionsCorrect!!
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return Utils.formatNumber(0.toLong())
        }

    }

    /**
     * Returns the user best time on Completed Game (ROLAR RELOGIO)
     *
     * @return The String with the formated time
     */
    val bestTime: String
        get() {
            val time: Long
            if (_isMe) {
                // The local best time comes from PreferencesManager, not from Stats like the other
                // local figures.
                time = PreferencesManager.getUserTime()
            } else {
                time = _user!!.user.stats.time
            }
            // Both sources are formatted the same way, passing -1 as the first argument; this
            // getter has no catch, so a null _user when _isMe is false throws to the caller.
            return Utils.buildTimeString(-1, time)
        }

    /**
     * Returns the user best Points on Completed Game (ROLAR RELOGIO)
     *
     * @return The user best Points
     */
    val bestTimeScore: String
        get() {
            val timeScore: Long?
            if (_isMe) {
                timeScore = PreferencesManager.getUserTimeBestScore()
            } else {
                timeScore = _user!!.user.stats.timeBestScore
            }
            // The stored value is used as a level: it is cut to Int and
            // GameManager.getScoreForLevel turns it into the score shown as money; a null from
            // either source throws here because there is no catch.
            return Utils.getFormatedMoneyForDisplay(GameManager.getScoreForLevel(timeScore!!.toInt()).toLong())
        }

    /**
     * Unlike the no-argument overload, this returns the raw count for one topic rather than a
     * display string; the local Stats value is converted with toLong, and any failure, such as a
     * missing topic entry, gives 0.
     */
    fun getRightAnswersTotal(topic: Int): Long {
        try {
            return if (_isMe) {
                Stats.getRightAnswersTotal(topic).toLong()
            } else _user!!.user.stats.getQuestionStats(topic)!!.totalQuestionsCorrect
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }

    }

    /**
     * Same pattern as getRightAnswersTotal(topic): a null getQuestionStats(topic) result for
     * another player hits !! and the method returns 0 instead of throwing.
     */
    fun getQuestionsTotal(topic: Int): Long {
        try {
            return if (_isMe) {
                Stats.getQuestionsTotal(topic).toLong()
            } else _user!!.user.stats.getQuestionStats(topic)!!.totalQuestions
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }

    }
}
