/*
 * An activity screen where the player reports a problem with a quiz question, using five
 * checkboxes for the kind of problem and a text box for a suggested correction. Sending checks
 * connectivity and text length, turns the checked boxes into codes 1 to 5, and runs ReportTask on
 * the thread pool behind a LoadingDialog. ReportTask is given this activity as its delegate, so
 * onReportSent receives the outcome, stores it and hides the loading dialog. onLoadingClose then
 * reads that stored outcome and either finishes the activity or shows an error dialog.
 */
package com.aldazo.quemquersermilionario.lib

import android.content.Context
import android.graphics.Point
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.popup.GenericDialog
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.task.ReportTask
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR

import pt.synotor.api.apis.GlobalAPI

class ReportQuestionsActivity : SuperActivity(), View.OnClickListener, LoadingDialog.LoadingDialogDelegate, ReportTask.OnReportSentDelegate {

    /**
     * Set to true from a send tap until the outcome is known, so repeated taps cannot start a
     * second ReportTask. It is reset when validation fails and in onReportSent.
     */
    private var _isValidating = false
    private var _dialog: GenericDialog? = null
    private var _loadingDialog: LoadingDialog? = null
    /**
     * This and _wasSuccessful are written by onReportSent and read later in onLoadingClose,
     * because the loading dialog closes only after the result has arrived.
     */
    private var _shouldClose = false
    private var _wasSuccessful = false
    /**
     * Current line count of the correction box. checkEditTextBoxSize lowers it one step at a time
     * from 4 and never takes it below 1.
     */
    private var _lines = 4

    /**
     * Gives -1 when the extra is missing, and onCreate closes the screen in that case.
     */
    private val questionId: Long
        get() = intent.getLongExtra("intent_report_question_id", -1)

    /**
     * A missing extra gives -1, which is passed unchanged to ReportTask.
     */
    private val questionVersion: Long
        get() = intent.getLongExtra("intent_report_question_version", -1)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a question id there is nothing to report, so the screen closes before any layout
        // is inflated.
        if (questionId == -1L) {
            finish()
            return
        }

        setContentView(layoutId)

        setListeners()

        // This runs on every layout pass. Each setLines call causes another pass, so shrinking
        // continues until checkEditTextBoxSize returns false and the listener removes itself.
        window.decorView.findViewById<View>(android.R.id.content).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!checkEditTextBoxSize())
                    window.decorView.findViewById<View>(android.R.id.content).viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        val spellingErrorCheckbox = findViewById<CheckBox>(R.id.spellingErrorCheckbox)
        val semanticErrorCheckbox = findViewById<CheckBox>(R.id.semanticErrorCheckbox)
        val incorrectAnswerCheckbox = findViewById<CheckBox>(R.id.incorrectAnswerErrorCheckbox)
        val wrongCategoryCheckbox = findViewById<CheckBox>(R.id.wrongCategoryAnswerErrorCheckbox)
        val otherCheckbox = findViewById<CheckBox>(R.id.otherErrorAnswerErrorCheckbox)

        // All five boxes start cleared, so atLeastOneChecked stays false until the user ticks one.
        spellingErrorCheckbox.isChecked = false
        semanticErrorCheckbox.isChecked = false
        incorrectAnswerCheckbox.isChecked = false
        wrongCategoryCheckbox.isChecked = false
        otherCheckbox.isChecked = false
    }

    private fun setListeners() {
        findViewById<View>(R.id.backImageButton).setOnClickListener(this)
        findViewById<View>(R.id.sendButton).setOnClickListener(this)
    }

    override val layoutId: Int
        get() = LiteR.layout.fragment_report_question

    /**
     * Each checkbox gets the same localized word as its label as its content description, so
     * screen readers announce what the label shows.
     */
    override fun refreshView() {
        (findViewById<TextView>(LiteR.id.screenTitleTextView)).text = App.getLocalizedString(LiteR.string.report)
        (findViewById<TextView>(R.id.spellingErrorLabelTextView)).text = App.getLocalizedString(LiteR.string.spelling)
        (findViewById<TextView>(R.id.semanticErrorLabelTextView)).text = App.getLocalizedString(LiteR.string.semantic)
        (findViewById<TextView>(R.id.incorrectAnswerErrorLabelTextView)).text = App.getLocalizedString(LiteR.string.wrongAnswer)
        (findViewById<TextView>(R.id.wrongCategoryErrorLabelTextView)).text = App.getLocalizedString(LiteR.string.wrongCategory)
        (findViewById<TextView>(R.id.otherErrorErrorLabelTextView)).text = App.getLocalizedString(LiteR.string.other)

        (findViewById<TextView>(R.id.achievementsTitleTextView)).text = App.getLocalizedString(LiteR.string.correctionSuggestion)

        (findViewById<TextView>(R.id.sendButton)).text = App.getLocalizedString(LiteR.string.send)

        val spellingErrorCheckbox = findViewById<CheckBox>(R.id.spellingErrorCheckbox)
        val semanticErrorCheckbox = findViewById<CheckBox>(R.id.semanticErrorCheckbox)
        val incorrectAnswerCheckbox = findViewById<CheckBox>(R.id.incorrectAnswerErrorCheckbox)
        val wrongCategoryCheckbox = findViewById<CheckBox>(R.id.wrongCategoryAnswerErrorCheckbox)
        val otherCheckbox = findViewById<CheckBox>(R.id.otherErrorAnswerErrorCheckbox)

        spellingErrorCheckbox.contentDescription = App.getLocalizedString(LiteR.string.spelling)
        semanticErrorCheckbox.contentDescription = App.getLocalizedString(LiteR.string.semantic)
        incorrectAnswerCheckbox.contentDescription = App.getLocalizedString(LiteR.string.wrongAnswer)
        wrongCategoryCheckbox.contentDescription = App.getLocalizedString(LiteR.string.wrongCategory)
        otherCheckbox.contentDescription = App.getLocalizedString(LiteR.string.other)

        findViewById<View>(R.id.backImageButton).contentDescription = App.getLocalizedString(LiteR.string.back)
    }

    // Shrinks the correction box one line at a time while the popup fills the screen; returns whether to keep checking
    private fun checkEditTextBoxSize(): Boolean {
        try {
            // The box is already at one line, so there is nothing left to shrink and the listener
            // can stop.
            if (_lines == 1)
                return false

            val container = findViewById<View>(R.id.popupContainer)

            val size = Point()
            val w = activityContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val d = w.defaultDisplay

            d.getSize(size)

            // Example: with a display height of 1920 the threshold is 1824. A container 1850 tall
            // drops the box from 4 to 3 lines and returns true, so the next layout pass checks
            // again.
            if (size.y > 0) {
                if (container.height > 0 && size.y * 0.95f <= container.height) {
                    findViewById<EditText>(R.id.correctionEditText).setLines((--_lines))
                    return _lines > 1
                }
            }

            // The container is laid out and fits within 95% of the screen, so checking stops. A
            // height of 0 means it is not laid out yet, and the method falls through to true so a
            // later pass retries. An exception also leads to true.
            if (container.height > 0)
                return false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    override fun onClick(v: View?) {
        if (null == v)
            return

        when (v.id) {
            R.id.backImageButton -> doButtonBack()
            R.id.sendButton -> doButtonSendReport()
        }
    }

    private fun doButtonSendReport() {
        // already sending
        if (_isValidating)
            return
        _isValidating = true
        MediaUtils.playClick()

        val spellingErrorCheckbox = findViewById<CheckBox>(R.id.spellingErrorCheckbox)
        val semanticErrorCheckbox = findViewById<CheckBox>(R.id.semanticErrorCheckbox)
        val incorrectAnswerCheckbox = findViewById<CheckBox>(R.id.incorrectAnswerErrorCheckbox)
        val wrongCategoryCheckbox = findViewById<CheckBox>(R.id.wrongCategoryAnswerErrorCheckbox)
        val otherCheckbox = findViewById<CheckBox>(R.id.otherErrorAnswerErrorCheckbox)
        val answerEditText = findViewById<EditText>(R.id.correctionEditText)

        // This is computed before the code list is built, so it can make "other" the default when
        // nothing is ticked.
        val atLeastOneChecked = spellingErrorCheckbox.isChecked || semanticErrorCheckbox.isChecked || incorrectAnswerCheckbox.isChecked || wrongCategoryCheckbox.isChecked || otherCheckbox.isChecked

        // The trimmed-free text must have at least 10 characters. For example, "typo here" has 9
        // characters and is rejected even when a connection is present.
        val isOk = TestConnection.test() && !Utils.isEmpty(answerEditText.text.toString()) && answerEditText.text.toString().length >= 10

        if (isOk) {
            _loadingDialog = LoadingDialog(this)
            _loadingDialog!!.showDialog(activityContext)

            // Codes 1 to 4 follow the first four checkboxes in order. Each code is added at most
            // once, so the list has no duplicates.
            val reportTypes = ArrayList<Int>()

            if (spellingErrorCheckbox.isChecked)
                reportTypes.add(1)

            if (semanticErrorCheckbox.isChecked)
                reportTypes.add(2)

            if (incorrectAnswerCheckbox.isChecked)
                reportTypes.add(3)

            if (wrongCategoryCheckbox.isChecked)
                reportTypes.add(4)

            // with no type chosen the report is sent as "other"
            if (otherCheckbox.isChecked || !atLeastOneChecked)
                reportTypes.add(5)

            ReportTask(this, answerEditText.text.toString(), reportTypes, questionId, questionVersion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            // If the text passed the length check, the failure can only come from TestConnection,
            // so the no-internet message is shown. Otherwise the user is prompted to describe the
            // problem.
            _dialog = GenericDialog(this, 1,
                    if (!Utils.isEmpty(answerEditText.text.toString()) && (answerEditText.text.toString().length >= 10))
                        LiteR.string.errorNoInternet
                    else
                        LiteR.string.reportQuestion)
            _dialog!!.setTextAndListenerForButton(1, LiteR.string.ok, _genericDialogClickListener).showDialog(activityContext)
            // Resetting here lets the user correct the input and tap send again.
            _isValidating = false
        }
    }

    /**
     * Dismisses whichever GenericDialog is currently held in _dialog. It is shared by the
     * validation dialog and the error dialog.
     */
    private val _genericDialogClickListener = {
        _dialog?.cancel()
        Unit
    }

    /**
     * On success with a loading dialog showing, closing is deferred until onLoadingClose. With no
     * loading dialog, success finishes at once and failure shows nothing further.
     */
    override fun onReportSent(isOk: Boolean) {
        _wasSuccessful = isOk

        if (isOk) {
            if (_loadingDialog != null) {
                _shouldClose = true
                _loadingDialog!!.hide(true)
            } else
                finish()
        } else {
            if (_loadingDialog != null) {
                _shouldClose = false
                _loadingDialog!!.hide(false)
            }
        }
        _isValidating = false
    }

    /**
     * Runs when the loading dialog closes. _shouldClose is set only after a successful send, so a
     * successful send always ends the screen here.
     */
    override fun onLoadingClose() {
        when {
            _shouldClose -> finish()
            // The error text depends on GlobalAPI.isOnMaintenance, which separates server
            // maintenance from any other failure.
            !_wasSuccessful -> {
                _dialog = GenericDialog(
                        this,
                        1,
                        if (GlobalAPI.isOnMaintenance)
                            LiteR.string.underMaintainance
                        else
                            LiteR.string.generalError)
                _dialog!!.setTextAndListenerForButton(1, LiteR.string.ok, _genericDialogClickListener).showDialog(activityContext)
            }
        }
    }

    companion object
}
