/*
 * Holds one player's figures for one category as a row of stats. A Stat is found by userId and
 * categoryId through the DAO, changed in memory, then written back with update.
 */
package com.synotor.qqm.managers.db.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

import com.synotor.qqm.supers.App

/** A player's stats in one category; category -2 holds the totals of all categories. */
@Entity(tableName = "stats")
class Stat {
    /**
     * Stays 0 until the insert generates it; update finds the row by this id alone.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var userId: Long = 0
    var categoryId: Long = 0
    var score: Long = 0
    var time: Long = 0
    var timeBestScore: Long = 0
    var bestGameScore: Long = 0
    var bestQuestionScore: Long = 0
    var bestSerie: Long = 0
    var totalGames: Long = 0
    var totalGamesPerfect: Long = 0
    var totalTimeGamesPerfect: Long = 0
    var totalQuestions: Long = 0
    var totalQuestionsCorrect: Long = 0
    var totalSuggestedQuestions: Long = 0
    var totalApprovedQuestions: Long = 0
    var totalRejectedQuestions: Long = 0
    var totalRatedQuestions: Long = 0
    var totalLostFirstQuestion: Long = 0
    var totalLostLastQuestion: Long = 0
    var totalMultiplayerWins: Long = 0
    var totalMultiplayerDraws: Long = 0
    var totalMultiplayerLosses: Long = 0
    var totalPodiumFirstPlace: Long = 0
    var totalPodiumSecondPlace: Long = 0
    var totalPodiumThirdPlace: Long = 0

    /** Another player's stats per category, sent along with their totals. */
    @Ignore
    var QuestionStats: List<Stat>? = null

    /**
     * Writes every field back to the row with this id, so a Stat that was never inserted (id 0)
     * changes no row.
     */
    fun update() {
        App.UserDB().statDao().update(this)
    }
}
