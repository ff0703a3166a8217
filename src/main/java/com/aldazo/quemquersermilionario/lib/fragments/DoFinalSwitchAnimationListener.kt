/*
 * Listener attached to several exit animations, where only the fourth end event, counted on the
 * fragment, triggers the question switch. It then loads the replacement question on the UI thread
 * and slides each given view in from just past the left edge to its resting x. The question view
 * goes to xQuestion; answers go to a single left column in portrait, or alternate left and right
 * in landscape. The end of each slide re-enables rotation and interaction.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import android.animation.Animator
import android.animation.Animator.AnimatorListener
import android.view.View
import com.aldazo.quemquersermilionario.lib.R

class DoFinalSwitchAnimationListener(private val fragment: QuestionFragment, private val views: ArrayList<View>?, private val gap: Int, private val xQuestion: Float, private val isLandscape: Boolean) : AnimatorListener {

    override fun onAnimationStart(animation: Animator) {

    }

    override fun onAnimationEnd(animation: Animator) {
        // The counter lives on the fragment, is shared by all the exit animations and is not reset
        // here, so a fifth end event also returns.
        fragment._switchLifelineCount++
        if (fragment._switchLifelineCount != 4)
            return

        try {
            fragment.activity!!.runOnUiThread {
                try {
                    fragment.loadQuestion(true)
                    fragment.requestTextViewLayout()

                    var count = 0
                    for (v in views!!) {
                        // Each view starts its own width plus gap left of x 0: for example, width
                        // 300 and gap 20 give x -320.
                        v.x = (((0-v.width) - gap).toFloat())
                        v.alpha = 1f

                        v.animate().setStartDelay(0).setDuration(250).x((if (v.id == R.id.questionTextView) xQuestion else (if (isLandscape) (if (count == 0 || count == 2) QuestionFragment.LEFT_ANSWER_X_POS_LANDSCAPE else QuestionFragment.RIGHT_ANSWER_X_POS_LANDSCAPE) else QuestionFragment.LEFT_ANSWER_X_POS).toFloat())).setListener(object : AnimatorListener {
                            override fun onAnimationStart(animation: Animator) {

                            }

                            override fun onAnimationEnd(animation: Animator) {
                                fragment.blockRotation(false)
                                fragment._isInteractionOn = true
                            }

                            override fun onAnimationCancel(animation: Animator) {

                            }

                            override fun onAnimationRepeat(animation: Animator) {

                            }

                        }).start()
                        // count indexes answers only, so answers 0 and 2 go left and 1 and 3 go
                        // right in landscape.
                        if (v.id != R.id.questionTextView) {
                            count++
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onAnimationRepeat(animation: Animator) {

    }

    override fun onAnimationCancel(animation: Animator) {

    }
}
