package com.synotor.qqm

import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.ReportQuestionDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.parse.ParseException
import com.parse.SaveCallback
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.views.fragments.factory.QuestionFactoryRateQuestionFragment

import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager as AppPreferencesManager

/**
 * The question factory's rating screen, host of QuestionFactoryRateQuestionFragment: the questions
 * other players suggested, from the Parse server (v6's calls), one at a time. Once one is rated or
 * reported the next shows; past the last, the server is asked again, and with none left the screen
 * says so and closes.
 */
class QuestionFactoryRateQuestionActivity : SuperActivity(), ParseManager.OnGetQuestions,
    ReportQuestionDialog.ReportQuestionDialogDelegate, SaveCallback {

    /** Set by the fragment while a rating, a report or its alert is under way. */
    var isLocked = false
    var currentQuestion: ParseUserQuestion? = null
    var loadingDialog: LoadingDialog? = null

    private val questions = ArrayList<ParseUserQuestion>()
    private val fragment = QuestionFactoryRateQuestionFragment()

    override fun doPostCreateInit() {
        super.doPostCreateInit()
        setContentView(R.layout.qqm_activity_questions_factory_rate_questions)
        supportFragmentManager.beginTransaction().replace(R.id.rateQuestionContainer, fragment).commitNow()
        ParseManager.getRandomQuestionsToRate(this)
    }

    override fun onGetQuestions(newQuestions: ArrayList<ParseUserQuestion>?) {
        if (newQuestions.isNullOrEmpty()) {
            InfoDialog.show(this)
            InfoDialog.setMessage(localize(R.string.noNewQuestions))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { InfoDialog.dismiss(); finish() }, 1)
        } else {
            questions.addAll(newQuestions)
            loadQuestion()
        }
    }

    /** The next question; with none left, more are asked for. */
    private fun loadQuestion() {
        currentQuestion = questions.removeFirstOrNull()
        fragment.setQuestion(currentQuestion)
        if (currentQuestion == null) ParseManager.getRandomQuestionsToRate(this)
    }

    /** The server offers the question no more to this player (the id v6's calls send). */
    fun setSeen() {
        val userId = AppPreferencesManager.getUserId().toInt()
        currentQuestion?.takeIf { !it.seenBy.contains(userId) }?.run {
            addUnique("seenBy", userId)
            saveEventually()
        }
    }

    private fun countRating() = App.user.stats.run {
        totalRatedQuestions++
        update()
    }

    /** The rating is saved (or failed): the loading dialog closes, then onLoadingClose moves on. */
    override fun done(e: ParseException?) {
        loadingDialog?.hide(e == null)
        if (e == null) {
            countRating()
        } else {
            InfoDialog.show(this)
            InfoDialog.setMessage(localize(R.string.generalError))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { InfoDialog.dismiss() }, 1)
        }
    }

    override fun onLoadingClose() {
        loadingDialog = null
        isLocked = false
        loadQuestion()
    }

    override fun onReportDialogClosed(wasSuccessful: Boolean) {
        if (wasSuccessful) {
            countRating()
            setSeen()
            loadQuestion()
        }
        isLocked = false
    }
}
