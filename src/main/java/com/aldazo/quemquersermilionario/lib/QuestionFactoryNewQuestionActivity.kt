/*
 * Runs the screen where a player writes a new quiz question or views or edits one they sent
 * before, then saves it through Parse. Shared companion state chooses the mode: isNewQuestion and
 * userQuestion decide whether the form starts empty, is editable or is read-only. Edits flow from
 * the five EditTexts into the private string fields through saveState. Those fields are compared
 * with userQuestion to enable the send button, and restored after orientation changes. Sending
 * shows a LoadingDialog and ends in done(), and the activity finishes in onLoadingClose.
 */
package com.aldazo.quemquersermilionario.lib

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.lib.popup.ChoseCategoryDialog
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR
import com.parse.ParseException
import com.parse.SaveCallback
import com.synotor.wmanalytics.WMAnalyticsManager

/**
 * The activity serves as its own text watcher, click listener, loading dialog delegate and Parse
 * save callback, so every form event and the save result come back to methods of this class.
 */
class QuestionFactoryNewQuestionActivity : SuperActivity(), TextWatcher, OnClickListener,
        LoadingDialog.LoadingDialogDelegate, SaveCallback {

    /**
     * Set in adjustLayoutForTypeOfQuestion and read in setListeners, so onCreate must run the
     * layout step first for the report button's clickability to be right.
     */
    private var _hasComments: Boolean = false
    /**
     * Holds the dialog shown while a save is in progress; kept so a later send can dismiss an
     * earlier one and done() can hide it.
     */
    private var _loadingDialog: LoadingDialog? = null
    /**
     * These five strings mirror the EditTexts as last read by saveState or loaded from
     * userQuestion; checkSendButtonState compares them with the stored question, and they survive
     * the content view being rebuilt on rotation.
     */
    private var _question: String = ""
    private var _correctAnswer: String = ""
    private var _incorrectAnswer1: String = ""
    private var _incorrectAnswer2: String = ""
    private var _incorrectAnswer3: String = ""

    /**
     * The layout comes from the lite module's resources, while view ids come from this library's
     * R.
     */
    override val layoutId: Int get() = LiteR.layout.activity_questions_factory_new_question

    /**
     * The order matters: the layout step fills the fields and sets _hasComments before listeners
     * are attached, so setText in restoreState does not fire afterTextChanged. The send button's
     * state is computed only after the category and counters are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(layoutId)
        adjustLayoutForTypeOfQuestion()
        setListeners()
        setCategory()
        updateChars()
        checkSendButtonState()
    }

    /**
     * Configures the one layout for two cases: a blank new question, or an existing userQuestion
     * that is editable or read-only depending on its status.
     */
    private fun adjustLayoutForTypeOfQuestion() {
        val reportButton = findViewById<View>(R.id.reportButton)
        val buttonsContainer = findViewById<View>(R.id.buttonsContainer)
        val questionStatus = findViewById<View>(R.id.questionStatus)
        val sendQuestionButton = findViewById<View>(R.id.sendQuestionButton)
        val buttonsSeparator = findViewById<View>(R.id.buttonsSeparator)
        val questionEditText = findViewById<View>(R.id.questionEditText)
        val correctAnswerEditText = findViewById<View>(R.id.correctAnswerEditText)
        val incorrectAnswer1EditText = findViewById<View>(R.id.incorrectAnswer1EditText)
        val incorrectAnswer2EditText = findViewById<View>(R.id.incorrectAnswer2EditText)
        val incorrectAnswer3EditText = findViewById<View>(R.id.incorrectAnswer3EditText)
        val categoryContainer = findViewById<View>(R.id.categoryContainer)
        val editCategoryImageButton = findViewById<View>(R.id.editCategoryImageButton)
        val questionMaxCharsTextview = findViewById<View>(R.id.questionMaxCharsTextview)
        val correctAnswerMaxCharsTextview = findViewById<View>(R.id.correctAnswerMaxCharsTextview)
        val incorrectAnswer1MaxCharsTextview = findViewById<View>(R.id.incorrectAnswer1MaxCharsTextview)
        val incorrectAnswer2MaxCharsTextview = findViewById<View>(R.id.incorrectAnswer2MaxCharsTextview)
        val incorrectAnswer3MaxCharsTextview = findViewById<View>(R.id.incorrectAnswer3MaxCharsTextview)
        val questionPartsContainer = findViewById<View>(R.id.questionPartsContainer)
        // A null userQuestion is also treated as a new question here, so the form shows in its
        // empty send-only form.
        if (isNewQuestion || userQuestion == null) { // new question version
            reportButton.visibility = View.GONE
            buttonsSeparator.visibility = View.GONE
            questionStatus.visibility = View.GONE
            // On phones the send button is reset to wrap its content with weight 0, so it does not
            // stretch over the row left by the hidden report button.
            val sendButtonParams = sendQuestionButton.layoutParams
            (questionPartsContainer.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.ABOVE, R.id.buttonsContainer)
            if (!resources.getBoolean(LiteR.bool.isTablet)) {
                sendButtonParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                (sendButtonParams as LinearLayout.LayoutParams).weight = 0f
            }
        } else { // edit, read only or my Questions version
            // Copies the stored question into the fields and then pushes them into the EditTexts,
            // so the form starts equal to the saved version and the send button starts disabled.
            _question = userQuestion!!.question
            _correctAnswer = userQuestion!!.correctAnswer
            _incorrectAnswer1 = userQuestion!!.wrongAnswer1
            _incorrectAnswer2 = userQuestion!!.wrongAnswer2
            _incorrectAnswer3 = userQuestion!!.wrongAnswer3
            selectedCategory = userQuestion!!.category
            restoreState()
            (buttonsContainer.layoutParams as RelativeLayout.LayoutParams).topMargin = resources.getDimensionPixelSize(LiteR.dimen.margin_medium)
            questionStatus.setBackgroundColor(ContextCompat.getColor(this, userQuestion!!.statusColor))
            // The comments button is dimmed to half alpha when there are no reports, and
            // _hasComments later makes it non-clickable in that case.
            reportButton.alpha = (if (userQuestion!!.numberOfReports() > 0) 1.0f else 0.5f)
            _hasComments = userQuestion!!.numberOfReports() > 0
            // An approved or rejected question is final: the inputs and category picker are
            // disabled, and the send button and character counters are hidden.
            if (userQuestion!!.isRejected || userQuestion!!.isApproved) { //hide buttons and set read only
                sendQuestionButton.visibility = View.GONE
                buttonsSeparator.visibility = View.GONE
                questionEditText.isEnabled = false
                correctAnswerEditText.isEnabled = false
                incorrectAnswer1EditText.isEnabled = false
                incorrectAnswer2EditText.isEnabled = false
                incorrectAnswer3EditText.isEnabled = false
                categoryContainer.isEnabled = false
                editCategoryImageButton.visibility = View.INVISIBLE
                questionMaxCharsTextview.visibility = View.INVISIBLE
                correctAnswerMaxCharsTextview.visibility = View.INVISIBLE
                incorrectAnswer1MaxCharsTextview.visibility = View.INVISIBLE
                incorrectAnswer2MaxCharsTextview.visibility = View.INVISIBLE
                incorrectAnswer3MaxCharsTextview.visibility = View.INVISIBLE
                // With the send button gone, the report button on phones wraps its content instead
                // of taking a weighted share of the row.
                if (!resources.getBoolean(LiteR.bool.isTablet)) {
                    reportButton.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    (reportButton.layoutParams as LinearLayout.LayoutParams).weight = 0f
                }
            }
        }
    }

    /**
     * The click listeners are attached before isClickable is set, because setOnClickListener makes
     * a view clickable again. Calling them in the other order would re-enable the report button
     * even with no comments.
     */
    private fun setListeners() {
        val backImageButton = findViewById<View>(R.id.backImageButton)
        val categoryContainer = findViewById<View>(R.id.categoryContainer)
        val reportButton = findViewById<View>(R.id.reportButton)
        val sendQuestionButton = findViewById<View>(R.id.sendQuestionButton)
        val editCategoryImageButton = findViewById<View>(R.id.editCategoryImageButton)
        val questionEditText = findViewById<EditText>(R.id.questionEditText)
        val correctAnswerEditText = findViewById<EditText>(R.id.correctAnswerEditText)
        val incorrectAnswer1EditText = findViewById<EditText>(R.id.incorrectAnswer1EditText)
        val incorrectAnswer2EditText = findViewById<EditText>(R.id.incorrectAnswer2EditText)
        val incorrectAnswer3EditText = findViewById<EditText>(R.id.incorrectAnswer3EditText)
        backImageButton.setOnClickListener(this)
        categoryContainer.setOnClickListener(this)
        reportButton.setOnClickListener(this)
        sendQuestionButton.setOnClickListener(this)
        editCategoryImageButton.isClickable = false
        reportButton.isClickable = _hasComments
        // The length caps of 150 and 50 characters must match the numbers used in updateChars, or
        // the remaining-character counters would be off.
        questionEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(150))
        correctAnswerEditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        incorrectAnswer1EditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        incorrectAnswer2EditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        incorrectAnswer3EditText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
        questionEditText.addTextChangedListener(this)
        correctAnswerEditText.addTextChangedListener(this)
        incorrectAnswer1EditText.addTextChangedListener(this)
        incorrectAnswer2EditText.addTextChangedListener(this)
        incorrectAnswer3EditText.addTextChangedListener(this)
    }

    /**
     * Enables updating only when something differs from the stored question. For example, with a
     * stored question "A", typing "AB" enables the button at full alpha, and deleting back to "A"
     * with the same category disables it at 0.5 alpha.
     */
    private fun checkSendButtonState() {
        // New questions skip this check entirely, so their send button is always clickable and the
        // empty-field check happens in doButtonSend.
        if (isNewQuestion) {
            return
        }
        // Reads the EditTexts into the fields first, so the comparison below uses what is on
        // screen now.
        saveState()
        var canSend = _question != userQuestion!!.question || _correctAnswer != userQuestion!!.correctAnswer || _incorrectAnswer1 != userQuestion!!.wrongAnswer1 || _incorrectAnswer2 != userQuestion!!.wrongAnswer2 || _incorrectAnswer3 != userQuestion!!.wrongAnswer3 || selectedCategory != userQuestion!!.category
        val sendQuestionButton = findViewById<View>(R.id.sendQuestionButton)
        sendQuestionButton.isClickable = canSend
        sendQuestionButton.alpha = if (canSend) 1.0f else 0.5f
    }

    /**
     * Dispatches by view id. A null view or an id not listed here is ignored.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.backImageButton -> doButtonBack()
            R.id.sendQuestionButton -> doButtonSend()
            R.id.reportButton -> doButtonReports()
            R.id.categoryContainer -> doButtonEditCategory()
        }
    }

    /**
     * Sets texts that depend on the mode: title and button labels switch between send and update.
     * The comments label shows the report count, for example "Comments (3)" with 3 reports.
     */
    @SuppressLint("SetTextI18n")
    override fun refreshView() {
        val screenTitleTextView = findViewById<TextView>(LiteR.id.screenTitleTextView)
        val sendQuestionButton = findViewById<TextView>(R.id.sendQuestionButton)
        val reportButton = findViewById<TextView>(R.id.reportButton)
        val questionStatus = findViewById<TextView>(R.id.questionStatus)
        screenTitleTextView.text = App.getLocalizedString(if (isNewQuestion) LiteR.string.questionsFactory else LiteR.string.myQuestions)
        sendQuestionButton.text = App.getLocalizedString(if (isNewQuestion) LiteR.string.send else LiteR.string.update)
        if (!isNewQuestion) {
            reportButton.text = App.getLocalizedString(LiteR.string.Comments) + " (" + userQuestion!!.numberOfReports() + ")"
            questionStatus.text = userQuestion!!.communityStatusString
        }
        val questionEditText = findViewById<EditText>(R.id.questionEditText)
        val correctAnswerEditText = findViewById<EditText>(R.id.correctAnswerEditText)
        val incorrectAnswer1EditText = findViewById<EditText>(R.id.incorrectAnswer1EditText)
        val incorrectAnswer2EditText = findViewById<EditText>(R.id.incorrectAnswer2EditText)
        val incorrectAnswer3EditText = findViewById<EditText>(R.id.incorrectAnswer3EditText)
        questionEditText.hint = App.getLocalizedString(LiteR.string.hintQuestion)
        correctAnswerEditText.hint = App.getLocalizedString(LiteR.string.correctAnswer)
        incorrectAnswer1EditText.hint = App.getLocalizedString(LiteR.string.wrongAnswer)
        incorrectAnswer2EditText.hint = App.getLocalizedString(LiteR.string.wrongAnswer)
        incorrectAnswer3EditText.hint = App.getLocalizedString(LiteR.string.wrongAnswer)
        val backImageButton = findViewById<View>(R.id.backImageButton)
        val editCategoryImageButton = findViewById<View>(R.id.editCategoryImageButton)
        backImageButton.contentDescription = App.getLocalizedString(LiteR.string.back)
        editCategoryImageButton.contentDescription = App.getLocalizedString(LiteR.string.changeCategory)
        setCategory()
    }

    /**
     * Shows the selected category's title and icon, then rechecks the send button because a
     * category change alone can make an edit sendable.
     */
    private fun setCategory() {
        val categoryTextView = findViewById<TextView>(R.id.categoryTextView)
        val categoryLogoImageView = findViewById<ImageView>(R.id.categoryLogoImageView)
        categoryTextView.text = App.getLocalizedString(GameManager.getTitleIdForCategory(selectedCategory))
        categoryLogoImageView.setImageResource(GameManager.getImageForCategory(selectedCategory))
        checkSendButtonState()
    }

    /**
     * Shows how many characters are left in each field. For example, a 40-character question shows
     * 110, and a 50-character answer shows 0.
     */
    @SuppressLint("SetTextI18n")
    private fun updateChars() {
        val questionMaxCharsTextview = findViewById<TextView>(R.id.questionMaxCharsTextview)
        val correctAnswerMaxCharsTextview = findViewById<TextView>(R.id.correctAnswerMaxCharsTextview)
        val incorrectAnswer1MaxCharsTextview = findViewById<TextView>(R.id.incorrectAnswer1MaxCharsTextview)
        val incorrectAnswer2MaxCharsTextview = findViewById<TextView>(R.id.incorrectAnswer2MaxCharsTextview)
        val incorrectAnswer3MaxCharsTextview = findViewById<TextView>(R.id.incorrectAnswer3MaxCharsTextview)
        val questionEditText = findViewById<EditText>(R.id.questionEditText)
        val correctAnswerEditText = findViewById<EditText>(R.id.correctAnswerEditText)
        val incorrectAnswer1EditText = findViewById<EditText>(R.id.incorrectAnswer1EditText)
        val incorrectAnswer2EditText = findViewById<EditText>(R.id.incorrectAnswer2EditText)
        val incorrectAnswer3EditText = findViewById<EditText>(R.id.incorrectAnswer3EditText)
        questionMaxCharsTextview.text = "" + (150 - questionEditText.text.length)
        correctAnswerMaxCharsTextview.text = "" + (50 - correctAnswerEditText.text.length)
        incorrectAnswer1MaxCharsTextview.text = "" + (50 - incorrectAnswer1EditText.text.length)
        incorrectAnswer2MaxCharsTextview.text = "" + (50 - incorrectAnswer2EditText.text.length)
        incorrectAnswer3MaxCharsTextview.text = "" + (50 - incorrectAnswer3EditText.text.length)
    }

    /**
     * Opens the category chooser with the current category; the choice returns through
     * onOptionChoosen.
     */
    private fun doButtonEditCategory() {
        MediaUtils.playClick()
        _popup = ChoseCategoryDialog(this as IPopUpDelegate, true, selectedCategory)
        (_popup as ChoseCategoryDialog).showDialog(this)
    }

    /**
     * Hands the unmodified stored question to the reports screen through its companion field
     * before starting it.
     */
    private fun doButtonReports() {
        MediaUtils.playClick()
        QuestionFactoryMyReportsActivity.Companion.userQuestion = getOriginalQuestion()
        startActivity(Intent(this, QuestionFactoryMyReportsActivity::class.java))
    }

    /**
     * Checks the connection first, then that all five fields are non-empty, and only then starts
     * the save. Each failed check shows a one-button popup and returns without touching the
     * question.
     */
    private fun doButtonSend() {
        MediaUtils.playClick()
        if (!TestConnection.test()) {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(LiteR.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(LiteR.string.ok),
                    {
                        MediaUtils.playClick()
                        PopUp.hide()
                    }, 1)
            return
        }
        val questionEditText = findViewById<EditText>(R.id.questionEditText)
        val correctAnswerEditText = findViewById<EditText>(R.id.correctAnswerEditText)
        val incorrectAnswer1EditText = findViewById<EditText>(R.id.incorrectAnswer1EditText)
        val incorrectAnswer2EditText = findViewById<EditText>(R.id.incorrectAnswer2EditText)
        val incorrectAnswer3EditText = findViewById<EditText>(R.id.incorrectAnswer3EditText)
        val question = questionEditText.text.toString()
        val correctAnswer = correctAnswerEditText.text.toString()
        val wrongAnswer1 = incorrectAnswer1EditText.text.toString()
        val wrongAnswer2 = incorrectAnswer2EditText.text.toString()
        val wrongAnswer3 = incorrectAnswer3EditText.text.toString()
        if (Utils.isEmpty(question) || Utils.isEmpty(correctAnswer) || Utils.isEmpty(wrongAnswer1) || Utils.isEmpty(wrongAnswer2) || Utils.isEmpty(wrongAnswer3)) {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(LiteR.string.fillAllFields))
            PopUp.setButtonTextAndListener(App.getLocalizedString(LiteR.string.ok),
                    {
                        MediaUtils.playClick()
                        PopUp.hide()
                    }, 1)
            return
        }
        // Dismisses any dialog left from an earlier send before replacing the reference, so two
        // loading dialogs are not shown at once.
        if (_loadingDialog != null) {
            _loadingDialog!!.dismiss()
        }
        _loadingDialog = LoadingDialog(this)
        _loadingDialog!!.showDialog(this)
        // A new question is created by ParseManager with this activity as callback. An edit writes
        // the form values into the existing Parse object and saves it in the background.
        if (isNewQuestion) {
            ParseManager.sendNewQuestion(question, correctAnswer, wrongAnswer1, wrongAnswer2, wrongAnswer3, selectedCategory, this)
        } else {
            userQuestion!!.category = selectedCategory
            userQuestion!!.question = question
            userQuestion!!.correctAnswer = correctAnswer
            userQuestion!!.wrongAnswer1 = wrongAnswer1
            userQuestion!!.wrongAnswer2 = wrongAnswer2
            userQuestion!!.wrongAnswer3 = wrongAnswer3
            // A version of 0 is first set to 1, and then an increment of "version" is requested on
            // the same object before saving.
            if (userQuestion!!.version == 0) {
                userQuestion!!.version = 1
            }
            userQuestion!!.increment("version")
            // This wrapper forwards the result to the activity's own done(), the same handler the
            // new-question path uses.
            userQuestion!!.saveInBackground(object : SaveCallback {
                override fun done(e: ParseException?) {
                    this@QuestionFactoryNewQuestionActivity.done(e)
                }
            })
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * Each keystroke in any of the five fields refreshes the counters and recomputes whether the
     * send button is enabled.
     */
    override fun afterTextChanged(s: Editable) {
        updateChars()
        checkSendButtonState()
    }

    /**
     * Called by the category dialog. The category is applied before dismissing, so a failure in
     * dismiss only prints its stack trace and does not lose the choice.
     */
    override fun onOptionChoosen(category: Int, field: String) {
        selectedCategory = category
        setCategory()
        if (_popup != null) {
            try {
                _popup?.dismiss()
                _popup = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles the outcome of both save paths. On failure, userQuestion is reverted so unsaved
     * local edits are discarded, the loader is hidden and an error popup is shown. On success, the
     * event is logged and the list screen is flagged to reload.
     */
    override fun done(e: ParseException?) {
        if (e != null) {
            if (!isNewQuestion) {
                userQuestion?.revert()
            }
            if (_loadingDialog != null) {
                _loadingDialog!!.hide(false)
            }
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(LiteR.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(LiteR.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        } else {
            WMAnalyticsManager.sendEvent("Question Factory", "Suggested Question", "-")
            // Only newly created questions add to the user's suggested-question count; updates
            // leave it unchanged.
            if (isNewQuestion) {
                PreferencesManager.setUserSuggestedQuestions(PreferencesManager.getUserSuggestedQuestions() + 1)
            }
            QuestionFactoryActivity.shouldReload = true
            // On success the loader is hidden with true and the reference is cleared; the activity
            // ends in onLoadingClose.
            if (_loadingDialog != null) {
                _loadingDialog!!.hide(true)
                _loadingDialog = null
            }
        }
    }

    /**
     * Called by the loading dialog as its delegate; it closes this screen.
     */
    override fun onLoadingClose() {
        finish()
    }

    /**
     * Captures the typed text before the view is rebuilt, so doOrientationChanges can restore it.
     */
    override fun doBeforeOrientationChanges() {
        saveState()
    }

    /**
     * Rebuilds the screen for the new orientation without losing the user's edits.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        // adjustLayoutForTypeOfQuestion overwrites the fields and category with userQuestion's
        // stored values when editing, so the typed values are held in locals and put back
        // afterwards.
        val question = _question
        val correctAnswer = _correctAnswer
        val incorrectAnswer1 = _incorrectAnswer1
        val incorrectAnswer2 = _incorrectAnswer2
        val incorrectAnswer3 = _incorrectAnswer3
        val category = selectedCategory
        this.setContentView(layoutId)
        adjustLayoutForTypeOfQuestion()
        _question = question
        _correctAnswer = correctAnswer
        _incorrectAnswer1 = incorrectAnswer1
        _incorrectAnswer2 = incorrectAnswer2
        _incorrectAnswer3 = incorrectAnswer3
        selectedCategory = category
        // The first restore refills the new EditTexts before listeners exist. The second runs
        // after setCategory with the text watchers attached, so its setText calls rerun the send
        // button check against the restored text.
        restoreState()
        setListeners()
        setCategory()
        restoreState()
        updateChars()
    }

    /**
     * Copies the current text of all five EditTexts into the private fields; it reads the views,
     * so it must run after setContentView.
     */
    private fun saveState() {
        val questionEditText = findViewById<EditText>(R.id.questionEditText)
        val correctAnswerEditText = findViewById<EditText>(R.id.correctAnswerEditText)
        val incorrectAnswer1EditText = findViewById<EditText>(R.id.incorrectAnswer1EditText)
        val incorrectAnswer2EditText = findViewById<EditText>(R.id.incorrectAnswer2EditText)
        val incorrectAnswer3EditText = findViewById<EditText>(R.id.incorrectAnswer3EditText)
        _question = questionEditText.text.toString()
        _correctAnswer = correctAnswerEditText.text.toString()
        _incorrectAnswer1 = incorrectAnswer1EditText.text.toString()
        _incorrectAnswer2 = incorrectAnswer2EditText.text.toString()
        _incorrectAnswer3 = incorrectAnswer3EditText.text.toString()
    }

    /**
     * Writes the private fields into the EditTexts; it fires afterTextChanged only if setListeners
     * has already run on these views.
     */
    private fun restoreState() {
        val questionEditText = findViewById<EditText>(R.id.questionEditText)
        val correctAnswerEditText = findViewById<EditText>(R.id.correctAnswerEditText)
        val incorrectAnswer1EditText = findViewById<EditText>(R.id.incorrectAnswer1EditText)
        val incorrectAnswer2EditText = findViewById<EditText>(R.id.incorrectAnswer2EditText)
        val incorrectAnswer3EditText = findViewById<EditText>(R.id.incorrectAnswer3EditText)
        questionEditText.setText(_question)
        correctAnswerEditText.setText(_correctAnswer)
        incorrectAnswer1EditText.setText(_incorrectAnswer1)
        incorrectAnswer2EditText.setText(_incorrectAnswer2)
        incorrectAnswer3EditText.setText(_incorrectAnswer3)
    }

    /**
     * Static state shared by every instance. Callers set it before starting the activity, and it
     * stays set after the activity ends, so a stale category or question carries over unless
     * reset.
     */
    companion object {
        var userQuestion: ParseUserQuestion? = null
        /**
         * Starts at category 1 and keeps the last chosen category between openings of the screen.
         */
        private var selectedCategory = 1
        /**
         * Defaults to new-question mode; edit mode also needs userQuestion to be set.
         */
        private var isNewQuestion = true

        fun setSelectedCategory(category: Int) {
            selectedCategory = category
        }

        fun setNewQuestion(newQuestion: Boolean) {
            isNewQuestion = newQuestion
        }

        /**
         * Throws if no question has been set, so it is only called from edit mode via
         * doButtonReports.
         */
        fun getOriginalQuestion(): ParseUserQuestion {
            return userQuestion!!
        }
    }
}
