/*
 * Shows a modal popup with a question, its correct answer under the given letter, and the answer's
 * explanation, plus an image or sound-indicator area when the question has one. layout() inflates
 * the binding, which onBuildLayout, onAccessibilityReady and updateShowAgainText all rely on. The
 * close button's click starts cancel(), and once the out animation finishes the callback runs
 * before realCancel() dismisses the dialog. The shared PreferencesManager.showExplanation flag is
 * read and flipped here, and the dialog keeps its underlined label in step with it.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopupExplanationBinding
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.views.fragments.SuperQuestionFragment
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.AccessibilityEventChecker
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog

class ExplanationDialog(
    activity: Activity,
    val question: Question,
    val answerLetter: String,
    val callback: () -> Unit,
) : BaseDialog(activity, R.style.modalDialogStyleMatchParentSmallDim) {

    /**
     * Guards against repeated close clicks during the out animation; it is never reset, so the
     * close path runs at most once.
     */
    private var canClose: Boolean = true
    private lateinit var binding: PopupExplanationBinding

    override val layoutId: Int
        get() = R.layout.popup_explanation

    override fun layout(): View {
        binding = PopupExplanationBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onBuildLayout() {
        val question = question
        // Image wins over sound: a question with both shows only the image.
        if (question.hasImage()) {
            binding.soundImageQuestionContainer.visibility = View.VISIBLE
            binding.questionImageView.visibility = View.VISIBLE
            binding.questionSoundAnimationView.visibility = View.GONE
            binding.volumeIndicatorAnimationView.visibility = View.GONE
        } else if (question.hasSound()) {
            binding.soundImageQuestionContainer.visibility = View.VISIBLE
            binding.questionImageView.visibility = View.GONE
            binding.questionSoundAnimationView.visibility = View.VISIBLE
            binding.volumeIndicatorAnimationView.visibility = View.VISIBLE
        } else {
            binding.soundImageQuestionContainer.visibility = View.GONE
        }

        binding.questionTextView.text = question.question
        binding.answerATextView.text = question.correctAnswer
        // A null explanation shows as empty text.
        binding.explanationTextView.text = question.explanation ?: ""

        // For example, an answerLetter of "B" shows the label "B:".
        binding.answerALabelTextView.text = "$answerLetter:"
        binding.explanationTitleTextView.text = localize(R.string.explanationTitle)
        binding.explanationAITextView.text = localize(R.string.thisExplanationWasGeneratedUsingAI)
        binding.manageOptionTextView.text = localize(R.string.youCanManageThisOptionInTheSettingsScreen)

        // The answer container gets the correct-answer background because it holds
        // question.correctAnswer.
        Game.changeBackgroundColor(
            binding.answerAContainer,
            SuperQuestionFragment.ANSWER_BACKGROUND_CORRECT
        )

        binding.closeButton.apply {
            contentDescription = localize(R.string.close)
            setOnClickListener(this@ExplanationDialog)
        }

        updateShowAgainText()

        // Toggles whether explanations are shown and refreshes the label
        binding.doNotShowAgainTextView.setOnClickListener {
            PreferencesManager.showExplanation = !PreferencesManager.showExplanation
            updateShowAgainText()
        }
    }

    override fun onClick(view: View) {
        if (canClose) {
            MediaUtils.play(1, "touch", false)
            // Set before cancel() so a second click before the animation ends does nothing.
            canClose = false
            cancel()
        }
    }

    override fun onDialogOutAnimationFinished() {
        try {
            // Callback runs before realCancel(); if it throws, the dismissal and close sound are
            // skipped and the exception is only printed.
            callback.invoke()
            realCancel()
            MediaUtils.play(1, "popUpClose", false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onStart() {
        super.onStart()
        MediaUtils.play(1, "popUpOpen", false)
    }

    override fun onIsOpen() {
    }

    override fun onAccessibilityReady() {
        // Moves accessibility focus to the explanation, the main content of this popup.
        AccessibilityEventChecker.focusOnView(binding.explanationTextView)
    }

    fun updateShowAgainText() {
        // The label offers the opposite of the current setting: while explanations are shown it
        // offers to stop, otherwise to resume.
        val buttonLabel =
            if (PreferencesManager.showExplanation) R.string.dontShowAgain else R.string.showAgain
        val showAgainText = SpannableString(localize(buttonLabel))

        // Underlines the whole text so it reads as a link.
        showAgainText.setSpan(UnderlineSpan(), 0, showAgainText.length, 0)

        binding.doNotShowAgainTextView.text = showAgainText
    }
}
