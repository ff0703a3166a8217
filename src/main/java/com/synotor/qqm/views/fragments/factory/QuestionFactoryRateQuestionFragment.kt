/*
 * Shows one user-submitted question with its correct answer, three wrong answers and its category
 * name, logo and colour, and lets the user like, dislike or report a question. The host must be a
 * QuestionFactoryRateQuestionActivity. Its isLocked flag, checked and set while synchronized on
 * the activity, makes taps on any of the three buttons return early while it is set. The buttons
 * act on the activity's currentQuestion rather than on the question shown here. setQuestion may
 * run before or after onCreateView, and the views are filled once both the question and the root
 * view exist.
 */
package com.synotor.qqm.views.fragments.factory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.ReportQuestionDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.QuestionFactoryRateQuestionActivity
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.utils.LoadingIndicator

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.InfoDialog

class QuestionFactoryRateQuestionFragment : Fragment(), android.view.View.OnClickListener {

    /**
     * The question drawn into the views; nothing here keeps it in step with the activity's
     * currentQuestion.
     */
    @JvmField
    var _question: ParseUserQuestion? = null
    /**
     * Set in onCreateView; until then it is null and findViewById throws.
     */
    @JvmField
    var _rootView: View? = null


    /**
     * Searches only the inflated root; the !! throws NullPointerException if called before
     * onCreateView.
     */
    fun findViewById(id: Int): View? {
        return _rootView!!.findViewById(id)
    }

    /**
     * Returns silently when the activity is locked or has no current question; otherwise sets the
     * lock, then either shows the no-internet alert (when LoadingIndicator.test() is false) or
     * starts the rate request.
     */
    fun doButtonApprove(isLike: Boolean) {
        // Throws if the fragment is detached (activity is null) or hosted by another activity
        // type.
        val rateActivity = activity as QuestionFactoryRateQuestionActivity

        // Same monitor as the report path, so the check and the set of isLocked cannot interleave
        // between the two.
        synchronized(rateActivity) {
            if (rateActivity.isLocked || rateActivity.currentQuestion == null) {
                return
            }

            rateActivity.isLocked = true

            // With no connection, an alert is shown instead of rating. Its OK releases the lock, as
            // on the report path.
            if (!LoadingIndicator.test()) {
                InfoDialog.show(rateActivity)
                InfoDialog.setMessage(Utils.localize(R.string.errorNoInternet))
                InfoDialog.setButtonTextAndListener(
                    Utils.localize(R.string.ok),
                    { rateActivity.isLocked = false; InfoDialog.dismiss() },
                    1
                )
            }
            else {
                val loadingDialog = LoadingDialog(rateActivity)
                // Kept on the activity as loadingDialog, so the dialog is reachable there after
                // this method returns.
                rateActivity.loadingDialog = loadingDialog
                loadingDialog.showDialog(rateActivity)

                // A single entry: -2 when isLike is true, -1 when it is false.
                val commentTypes = ArrayList<Int>().apply {
                    add(
                        if (isLike) {
                            -2
                        } else {
                            -1
                        }
                    )
                }

                rateActivity.setSeen()

                // Nothing in this method clears isLocked on this path, so the lock is still set
                // when it returns.
                ParseManager.rateQuestion(
                    rateActivity.currentQuestion!!, false, isLike, "", commentTypes, rateActivity
                )
            }
        }
    }

    override fun onClick(view: View?) {

        // A null view returns before the click sound plays.
        if (view == null) {
            return
        }

        // The sound plays for every non-null click, even when the lock then refuses the action.
        MediaUtils.play(1, "click", false)

        when (view.id) {
            R.id.likeButton -> {
                doButtonApprove(true)
            }
            R.id.dislikeButton -> {
                doButtonApprove(false)
            }
            // Uses the same lock and LoadingIndicator.test() gate as doButtonApprove, but opens
            // ReportQuestionDialog for currentQuestion instead of rating.
            R.id.reportQuestionButton -> {
                val rateActivity = activity as QuestionFactoryRateQuestionActivity

                synchronized(rateActivity) {
                    if (rateActivity.isLocked || rateActivity.currentQuestion == null) {
                        // Because synchronized is inline, this return leaves onClick itself and
                        // releases the monitor.
                        return
                    }

                    rateActivity.isLocked = true

                    if (!LoadingIndicator.test()) {
                        InfoDialog.show(rateActivity)
                        InfoDialog.setMessage(Utils.localize(R.string.errorNoInternet))
                        InfoDialog.setButtonTextAndListener(
                            Utils.localize(R.string.ok),
                            { rateActivity.isLocked = false; InfoDialog.dismiss() },
                            1
                        )
                    }
                    else {
                        ReportQuestionDialog(rateActivity, rateActivity.currentQuestion!!, false).showDialog(rateActivity)
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false because the view returned here is what the fragment
        // shows.
        _rootView = inflater.inflate(R.layout.qqm_fragment_questions_factory_rate_questions, container, false)

        (findViewById(R.id.reportQuestionButton) as Button?)?.let {
            it.setText(Utils.localize(R.string.report))
        }

        // Shows a question that setQuestion stored before the view existed, when it skipped
        // loading because _rootView was null.
        if (_question != null) {
            loadQuestion()
        }

        findViewById(R.id.likeButton)?.setOnClickListener(this)
        findViewById(R.id.dislikeButton)?.setOnClickListener(this)
        findViewById(R.id.reportQuestionButton)?.setOnClickListener(this)

        return _rootView
    }

    override fun onResume() {
        super.onResume()
        (findViewById(R.id.reportQuestionButton) as Button?)?.let {
            it.setText(Utils.localize(R.string.report))
        }
    }

    /**
     * Answer A always gets the correct answer and B to D the three wrong ones. Any exception is
     * printed and swallowed, so the screen can be left partly filled.
     */
    fun loadQuestion() {
        try {
            if (_question == null) {
                return
            }

            (findViewById(R.id.questionTextView) as TextView?)?.let {
                it.text = _question!!.question
            }

            (findViewById(R.id.answerATextView) as TextView?)?.let {
                it.text = _question!!.correctAnswer
            }

            (findViewById(R.id.answerBTextView) as TextView?)?.let {
                it.text = _question!!.wrongAnswer1
            }

            (findViewById(R.id.answerCTextView) as TextView?)?.let {
                it.text = _question!!.wrongAnswer2
            }

            (findViewById(R.id.answerDTextView) as TextView?)?.let {
                it.text = _question!!.wrongAnswer3
            }

            setCategory()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }


    /**
     * Uses _question!!, so it throws when no question is set; loadQuestion only calls it after its
     * own null check.
     */
    fun setCategory() {
        (findViewById(R.id.categoryTextView) as TextView?)?.let {
            it.text = GameManager.nameForCategoryWithThemes(_question!!.category)
        }

        findViewById(R.id.categoryLogoImageView)?.let {
            it.contentDescription = GameManager.nameForCategoryWithThemes(_question!!.category)
        }

        (findViewById(R.id.categoryLogoImageView) as ImageView?)?.let {
            it.setImageResource(
                GameManager.imageForCategory(_question!!.category)
            )
        }

        findViewById(R.id.categoryContainer)?.setBackgroundColor(
            GameManager.colorForCategory(_question!!.category)
        )
    }


    /**
     * Compares by reference: passing the same object again does nothing, even if its fields
     * changed. A different question is drawn at once only if onCreateView has already run.
     */
    fun setQuestion(question: ParseUserQuestion?) {
        if (_question !== question) {
            _question = question

            if (_rootView != null) {
                loadQuestion()
            }
        }
    }
}
