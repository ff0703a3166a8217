/*
 * Waits one second in the caller's coroutine, then switches to the main dispatcher and runs the
 * given Runnable through SuperQuestionFragmentShowCorrectAnswer3Action.
 */
package com.synotor.qqm.views.fragments

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class SuperQuestionFragmentShowCorrectAnswer3 (private val runnable: java.lang.Runnable) {

    suspend operator fun invoke() {
        delay(1000)
        withContext(Dispatchers.Main) {
            SuperQuestionFragmentShowCorrectAnswer3Action(runnable).invoke()
        }
    }
}
