/*
 * Runnable that, while the fragment is attached, posts a new task that calls the fragment's
 * updateTimer after 10 milliseconds.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import android.os.Handler

class UpdateTimerRunnable(private val fragment: QuestionFragment) : Runnable {
    override fun run() {
        if (fragment.activity != null) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    fragment.updateTimer()
                }
            }, 10)
        }
    }
}
