package com.synotor.qqm.managers.db.models

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View

import androidx.room.Entity
import androidx.room.PrimaryKey

import com.synotor.qqm.managers.GameManager
import com.android.billingclient.api.Purchase
import com.synotor.qqm.supers.App

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

import pt.synotor.walkmebase.managers.PreferencesManager

/** A game played on this device, kept until the server has it. */
@Entity(tableName = "games")
class Game {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var userId: Long = -1

    /** The multiplayer game it records (its Parse id), "" for a single-player game. */
    var gameId = ""

    /** "ended" once played to the end. */
    var status = ""

    /** Whether the server has it. */
    var sent = false

    var timestamp: Long = System.currentTimeMillis()

    /** The game's figures, as JSON. */
    var data = "{}"

    fun save() {
        id = App.UserDB().gameDao().insert(this)
    }

    companion object {
        fun createGame(userId: Long, category: Long, score: Long, bestQuestionScore: Long, bestSerie: Long, stars: Long,
                       answers: JSONArray, questions: List<Long>, questionIds: List<Long>, questionDbs: List<String>, level: Long,
                       accuracy: Float, correct: Long, totalCorrect: Long, time: Long, levelTime: Long, isTime: Boolean,
                       lifelines: Int, video: Boolean, internet: Boolean, mode: String): Game = Game().also {
            it.userId = userId
            it.data = JSONObject().put("category", category).put("score", score).put("bestQuestionScore", bestQuestionScore)
                .put("bestSerie", bestSerie).put("stars", stars).put("answers", answers).put("questions", JSONArray(questions))
                .put("questionsId", JSONArray(questionIds)).put("questionsType", JSONArray(questionDbs)).put("level", level)
                .put("accuracy", accuracy.toDouble()).put("correct", correct).put("totalCorrect", totalCorrect).put("time", time)
                .put("levelTime", levelTime).put("isTime", isTime).put("lifelines", lifelines).put("video", video)
                .put("internet", internet).put("mode", mode).toString()
        }

        /** The time left until the next daily challenge (0: it can be played now). */
        fun nextDailyBonus(): Long =
            maxOf(0L, PreferencesManager.getSavedValueLongNoEnc(0L, "prefs_user_db_challenge_v1.3") - System.currentTimeMillis())

        /** Now, in this device's time zone. */
        fun calendar(): Calendar = Calendar.getInstance()

        /** The order of a purchase the store completed, for the player. */
        fun create(userId: Long, purchase: Purchase): Order = Order().also {
            it.userId = userId
            it.orderId = purchase.purchaseToken
            it.sku = purchase.skus.first()
            it.purchaseToken = purchase.purchaseToken
        }

        /** The record of a multiplayer game, made (and kept) on first use. */
        fun forParseGame(gameId: String): Game = App.UserDB().gameDao().getForGameId(gameId) ?: Game().also {
            it.userId = App.user.id
            it.gameId = gameId
            it.save()
        }

        /** Paints an answer's box (its background) in this colour, edged with the shadow colour when given. */
        fun changeBackgroundColor(view: View?, color: Int, shadow: Int? = null) {
            when (val background = view?.background?.mutate()) {
                is GradientDrawable -> {
                    background.setColor(color)
                    if (shadow != null) background.setStroke((2 * view.resources.displayMetrics.density).toInt(), shadow)
                }
                null -> {}
                else -> background.setTint(color)
            }
        }

        /** Stops the animations running on the view and on its box. */
        fun removeAnimations(view: View) {
            view.clearAnimation()
            (view.parent as? View)?.clearAnimation()
        }

        /** A card's background: a white rounded card with a border in its category's colour. */
        fun backgroundForCategory(category: Int): Drawable = GradientDrawable().apply {
            val density = App.context.resources.displayMetrics.density
            cornerRadius = 12f * density
            setColor(Color.WHITE)
            setStroke((4 * density).toInt(), colorForCategory(category))
        }

        fun colorForCategory(category: Int): Int = GameManager.colorForCategory(category)
    }
}
