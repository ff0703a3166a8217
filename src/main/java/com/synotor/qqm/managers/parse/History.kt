/*
 * Shows a two-player record from the player's side: the player's slot is picked once, and each
 * figure is read under that slot's key prefix or the other slot's, 0 without a record.
 */
package com.synotor.qqm.managers.parse

import com.parse.ParseObject
import com.synotor.qqm.managers.db.models.User

/**
 * The player's head-to-head record against another player: the server's History of the two (v6's
 * record too), seen from the player's side ("player1…"/"player2…" keys).
 */
class History(val me: User, val opponent: User, parseObject: ParseObject?) {
    /**
     * With no record, or when player1 holds the player's id, the player is player1; otherwise
     * player2.
     */
    private val mySlot = if (parseObject == null || parseObject.getLong("player1") == me.id) "player1" else "player2"
    private val opponentSlot = if (mySlot == "player1") "player2" else "player1"
    private val data = parseObject

    private fun value(key: String) = data?.getLong(key) ?: 0L

    val myWins = value(mySlot + "Wins")
    val opponentWins = value(opponentSlot + "Wins")
    val draws = value(mySlot + "Draws")
    /**
     * For example, 3 wins, 2 losses and 1 draw give 6.
     */
    val totalGames = myWins + opponentWins + draws
    val myScore = value(mySlot + "TotalPoints")
    val opponentScore = value(opponentSlot + "TotalPoints")
    val myBestScore = value(mySlot + "BestScore")
    val opponentBestScore = value(opponentSlot + "BestScore")
    val myTotalCorrect = value(mySlot + "CorrectQuestions")
    val opponentTotalCorrect = value(opponentSlot + "CorrectQuestions")
    val myTotalWrong = value(mySlot + "WrongQuestions")
    val opponentTotalWrong = value(opponentSlot + "WrongQuestions")
}
