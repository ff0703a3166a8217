/*
 * Shows one user-suggested question so the player can like it, dislike it or report it. Every
 * button press is passed on to the host QuestionFactoryRateQuestionActivity, which does the actual
 * work. The question may be supplied through setQuestion before or after the view is inflated. If
 * it comes before, it is stored and drawn during the initial load. If it comes after, it is drawn
 * at once. All view lookups go through a findViewById override bound to the inflated root.
 */
package com.aldazo.quemquersermilionario.lib.fragments

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import com.aldazo.quemquersermilionario.lib.QuestionFactoryRateQuestionActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.views.extended.CFButton

class QuestionFactoryRateQuestionFragment : SuperFragment(), View.OnClickListener {

    /**
     * Stays null until setQuestion is called. Both loadQuestion and setCategory depend on it.
     */
    private var _question: ParseUserQuestion? = null
    private var _rootView: View? = null

    companion object {

    }

    override fun onResume() {
        super.onResume()
        updateStrings()
    }

    /**
     * The layout is inflated without attaching it and then added by hand, after any previous views
     * are cleared. The method returns the container, not the inflated view.
     */
    override fun onCreateViewForOrientation(inflater: LayoutInflater?, root: ViewGroup?): View? {
        if (inflater != null && root != null) {
            root.removeAllViewsInLayout()
            _rootView = inflater.inflate(layoutId, root, false)
            root.addView(_rootView)
            // This runs only after _rootView is set, because the lookups inside it need the
            // inflated view.
            doInitialLoad()
            return root
        } else
            return null
    }

    private fun doInitialLoad() {
        updateStrings()
        if (_question != null)
            loadQuestion()
        setListeners()
    }

    override fun getLayoutId(): Int =
        com.aldazo.quemquersermilionario.millonario.lite.R.layout.fragment_questions_factory_rate_questions

    /**
     * Lookups throw instead of returning null when nothing has been inflated yet. Callers must run
     * only after onCreateViewForOrientation.
     */
    override fun findViewById(@IdRes id: Int): View? {
        if (_rootView != null)
            return _rootView!!.findViewById(id)
        else
            throw NullPointerException()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setListeners() {
        findViewById(R.id.likeButton)?.setOnClickListener(this)
        findViewById(R.id.dislikeButton)?.setOnClickListener(this)
        findViewById(R.id.reportQuestionButton)?.setOnClickListener(this)
    }

    /**
     * The ids here come from the library R, while the layout and strings come from the lite R. The
     * clicked view's id decides which action runs, and unknown ids are ignored.
     */
    override fun onClick(v: View?) {
        if (v == null)
            return
        when (v.id) {
            R.id.likeButton -> doButtonApprove(true)
            R.id.dislikeButton -> doButtonApprove(false)
            R.id.reportQuestionButton -> doButtonReport()
        }
    }

    private fun updateStrings() {
        (findViewById(R.id.reportQuestionButton) as CFButton?)?.text =
            App.getLocalizedString(
                com.aldazo.quemquersermilionario.millonario.lite.R.string.report
            )
    }

    @SuppressLint("SetTextI18n")
    private fun loadQuestion() {
        // Any failure is printed and swallowed. The fields already filled keep their text and the
        // rest stay as they were.
        try {
            if (_question == null)
                return
            (findViewById(R.id.questionTextView) as TextView?)?.text = _question!!.question
            (findViewById(R.id.correctAnswerTextView) as TextView?)?.text =
                _question!!.correctAnswer
            (findViewById(R.id.incorrectAnswer1TextView) as TextView?)?.text =
                _question!!.wrongAnswer1
            (findViewById(R.id.incorrectAnswer2TextView) as TextView?)?.text =
                _question!!.wrongAnswer2
            (findViewById(R.id.incorrectAnswer3TextView) as TextView?)?.text =
                _question!!.wrongAnswer3
            setCategory()


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This relies on _question not being null. Its only caller, loadQuestion, checks that first.
     */
    private fun setCategory() {
        (findViewById(R.id.categoryTextView) as TextView?)?.text =
            App.getLocalizedString(
                GameManager.getTitleIdForCategory(_question!!.category)
            )
        (findViewById(R.id.categoryLogoImageView) as ImageView?)?.setImageResource(
            GameManager.getImageForCategory(_question!!.category)
        )
    }

    /**
     * The host must be a QuestionFactoryRateQuestionActivity, otherwise this cast throws.
     */
    private fun doButtonApprove(approved: Boolean) {
        val activity: QuestionFactoryRateQuestionActivity = activity as QuestionFactoryRateQuestionActivity
        activity.doButtonApprove(approved)
    }

    private fun doButtonReport() {
        val activity: QuestionFactoryRateQuestionActivity = activity as QuestionFactoryRateQuestionActivity
        activity.doButtonReport()
    }

    /**
     * Setters
     */

    fun setQuestion(question: ParseUserQuestion) {
        // Only a different instance replaces the question, so passing the same object again does
        // nothing. If the view isn't built yet, drawing is left to doInitialLoad.
        if (_question !== question) {
            _question = question
            if (_rootView != null)
                loadQuestion()
        }
    }

}
