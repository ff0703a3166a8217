/*
 * Delayed task that offers a last-chance dialog while the fragment is still attached to an
 * activity. Accepting re-enables the four answer buttons with fresh default backgrounds and runs
 * the question switch animation. Declining sends the game to game over. The dialog stays in the
 * fragment's open-dialog list from when it is shown until its close callback runs.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import android.app.Activity
import android.widget.Button
import com.aldazo.quemquersermilionario.lib.QuestionActivity
import com.aldazo.quemquersermilionario.lib.popup.LastChanceDialog
import com.synotor.wmads.WMAdManager
import com.synotor.wmads.networks.WMSuperAd

class ShowTheCorrectAnswerDelay(private val fragment: QuestionFragment) : Runnable {
    override fun run() {
        val activity = fragment.activity
        if (activity != null) {
            WMAdManager.checkRewardVideoForZone(WMSuperAd.WMAdsLocation.VideoDefault)

            val dialog = LastChanceDialog(object : LastChanceDialog.LastChanceDialogDelegate {
                override val activityContext: Activity get() {
                    return activity
                }

                override fun onLastChanceClosed(dialog: LastChanceDialog, accepted: Boolean) {
                    // Aceita uma segunda chance. Libera as respostas para o mesmo usuário poder tentar responder de novo.
                    if (accepted) {
                        fragment.shouldPlayTimeTrialMusic = false
                        fragment.shouldPlayNormalMusic = true
                        fragment._isAnswerGiven = false

                        // Habilita as respostas de novo para poder clicar.
                        for (i in 1..4) {
                            // Buttons are looked up by the resource names btn_resposta_1 to
                            // btn_resposta_4, and a null or non-Button result makes the cast
                            // throw.
                            val btn = fragment.findViewById(fragment.resources.getIdentifier("btn_resposta_$i", "id", activity.packageName)) as Button
                            btn.isEnabled = true
                            // A new drawable from the shared default's constant state, when one
                            // exists, keeps the buttons from sharing a single drawable instance.
                            btn.background = QuestionActivity.defaultDrawable!!.let { it.constantState?.newDrawable()?.mutate() ?: it.mutate() }
                        }

                        fragment.doFinalSwitchAnimation()
                    }
                    else {
                        fragment.goToGameOver()
                    }

                    try {
                        fragment._openDialogs.remove(dialog)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

            })

            dialog.showDialog(fragment.activity)
            fragment._openDialogs.add(dialog)
        }
    }
}
