/*
 * Builds the results of two game helps for a question: a vote split as percentages summing to 100,
 * with one slot per answer, and a friend's pick from the options still on screen, wrapped in a
 * localized sentence. Both return a fixed empty value for null input, and the audience draw uses
 * one shared random generator.
 */
package com.aldazo.quemquersermilionario.lib.utils

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question
import com.aldazo.quemquersermilionario.millonario.lite.R
import java.util.Collections
import java.util.Random

object Lifelines {
    private var pCerta = intArrayOf(90, 80, 60, 40, 30)
    private var pErrada = intArrayOf(0, 10, 20, 30, 30)

    private val _randomGenerator = Random()

    fun newAudienceLifeline(question: Question?): IntArray {
        if (question == null) return intArrayOf(0, 0, 0, 0)

        var dificuldade = question.difficulty
        var result: IntArray

        // Works on a copy so that removing the correct answer leaves the question's own list
        // intact. The remaining wrong answers are shuffled, so the one that takes the remainder
        // changes from call to call.
        val options = question.getAnswers().clone() as ArrayList<String>
        options.removeAt(question.getCorrectAnswerIndex())
        Collections.shuffle(options)

        if (options.size == 0) {
            return intArrayOf(100)
        }

        // With only one wrong answer left, the vote is made easier by lowering the difficulty by
        // two, never below 1.
        if (options.size == 1) {
            if (dificuldade > 2) {
                dificuldade -= 2
            } else {
                dificuldade = 1
            }
        }

        var range = 0
        when (dificuldade) {
            1 -> range = 75
            2 -> range = 65
            3 -> range = 55
            4 -> range = 40
            5 -> range = 30
        }

        // Repeats until the leftover for the last wrong answer is at most 40. For example, range
        // 55, correct 60, wrongs 15 and 10 leave a leftover of 15, which is kept.
        do {
            result = IntArray(options.size + 1)

            val correctIndex = question.getCorrectAnswerIndex()

            var total = 0
            result[correctIndex] = randomProbability(range, range + 20, 100)
            total += result[correctIndex]

            // Números aleatórios para essas probabilidades
            for (i in 0 until options.size - 1) {
                val value = randomProbability(0, 100 - total, 40)

                total += value

                val option = options[i]
                result[question.getIndexForAnswer(option)] = value
            }

            val lastOption = options[options.size - 1]

            result[question.getIndexForAnswer(lastOption)] = 100 - total

        } while (100 - total > 40)

        return result
    }

    /**
     * Picks the only option if there is one, else the option at the correct index if that index
     * fits, else the first option.
     */
    fun phoneLifeline(question: Question?, availableOptions: Array<String>?): String {
        if (availableOptions == null || question == null)
            return ""

        var answerResult: String

        if (availableOptions.size > 0) {
            val correctIndex = question.getCorrectAnswerIndex()

            if (availableOptions.size == 1) {
                answerResult = availableOptions[0]
            } else if (correctIndex < availableOptions.size) {
                answerResult = availableOptions[correctIndex]
            } else {
                answerResult = availableOptions[0]
            }
        } else {
            answerResult = ""
        }

        return App.getLocalizedString(R.string.lifelineTelephoneResultItsAnswer, answerResult)
    }

    private fun randomProbability(from: Int, to: Int, limit: Int): Int {
        var randomValue: Int
        do {
            randomValue = from + _randomGenerator.nextInt(to - from)
        } while (randomValue > limit)

        return randomValue
    }
}
