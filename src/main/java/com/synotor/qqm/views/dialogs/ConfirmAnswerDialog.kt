/*
 * Asks the player to confirm the chosen answer. Either button records the choice and starts the
 * close. The choice is only acted on once the out animation has finished and the dialog is really
 * cancelled.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.GameActivity
import com.synotor.qqm.databinding.PopupConfirmAnswerBinding

import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog

/**
 * "Final answer?" (the setting to confirm each answer): yes runs onConfirm; no gives the question
 * back to the player, the answers and the clock as they were.
 */
class ConfirmAnswerDialog(private val activity: Activity, private val letter: String, private val answer: String,
                          private val onConfirm: () -> Unit) : BaseDialog(activity, R.style.modalDialogStyleMatchParentSmallDim) {

    private lateinit var binding: PopupConfirmAnswerBinding
    private var confirmed = false

    override val layoutId: Int
        get() = R.layout.popup_confirm_answer

    override fun layout(): View {
        binding = PopupConfirmAnswerBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onBuildLayout() {
        // Back and outside taps cannot close it, so only the two buttons decide.
        setCancelable(false)
        binding.confirmAnswerTextView.text = localize(R.string.isThisYourFinalAnswer, "$letter: $answer")
        binding.yesButton.text = localize(R.string.yes)
        binding.noButton.text = localize(R.string.no)
        binding.yesButton.setOnClickListener(this)
        binding.noButton.setOnClickListener(this)
    }

    override fun onIsOpen() {}

    override fun onClick(view: View) {
        super.onClick(view)
        // Any click other than yes counts as no.
        confirmed = view.id == R.id.yesButton
        cancel()
    }

    override fun onDialogOutAnimationFinished() {
        realCancel()
        if (confirmed) {
            // onConfirm runs after realCancel, so the dialog is already gone when the answer goes
            // through.
            onConfirm()
        } else (activity as? GameActivity)?.apply {
            isGameUserInteractionOn = true
            getCurrentFragment()?.reloadButtonState(true, false)
            resumeGameTime()
        }
    }
}
