/*
 * Runs the wrapped Runnable on whatever thread calls invoke, adding no delay or thread switch.
 */
package com.synotor.qqm.views.fragments

internal class SuperQuestionFragmentShowCorrectAnswer3Action (private val runnable: java.lang.Runnable) {

    operator fun invoke() {
        runnable.run()
    }
}
