/*
 * Shows a modal popup for reporting a faulty question. The user ticks error types and types a
 * correction. On send, the input is checked, a LoadingDialog is shown, and the report goes out
 * through one of two paths: ReportTask for a multiplayer Question, or ParseManager.rateQuestion
 * for a ParseUserQuestion. Both paths end in onReportSent. Closing always goes through the
 * overridden cancel, which plays a fade-out. When the fade-out ends, the delegate is told whether
 * the send succeeded and the real Dialog cancel runs. A rotation rebuilds the layout and carries
 * the checkbox and text state across the rebuild.
 */
package com.aldazo.quemquersermilionario.lib.popup

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.api.API
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.objetos.QuestionInterface
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question
import com.aldazo.quemquersermilionario.lib.task.ReportTask
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.OptAnimationLoader
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.parse.SaveCallback

import java.util.ArrayList

/**
 * _isReport decides which send path is used, and also which concrete type _question is cast to
 * when sending.
 */
class ReportQuestionDialog(delegate: ReportQuestionDialogDelegate?, private val _question: QuestionInterface, private val _isReport:Boolean): Dialog(delegate!!.activityContext, R.style.modalDialogStyleWithBackground), View.OnClickListener, LoadingDialog.LoadingDialogDelegate, SuperDialog, ReportTask.OnReportSentDelegate, SaveCallback {
    /**
     * The superclass call already dereferences delegate with !!, so a null delegate fails during
     * construction.
     */
    internal val _delegate = delegate
    internal var _dialog: GenericDialog? = null
    private var _isChecked1 = false
    private var _isChecked2 = false
    private var _isChecked3 = false
    private var _isChecked4 = false
    private var _isChecked5 = false
    /**
     * Guards against double sends. doButtonSendReport sets it, and it is cleared when validation
     * fails or when onReportSent runs.
     */
    private var _isValidating = false
    private var _loadingDialog: LoadingDialog? = null
    internal var _rootView: View? = null
    /**
     * Read by onLoadingClose to decide whether this popup should close once the loading dialog
     * hides. It is set true only after a successful send.
     */
    private var _shouldClose = false
    private var _superActivity: SuperActivity? = null
    /**
     * Passed to the delegate when the fade-out ends. It stays false if the user closes the popup
     * with the close button.
     */
    internal var _wasSuccessful = false
    private var mModalInAnim: AnimationSet? = null
    private var mModalOutAnim: AnimationSet? = null
    /**
     * Current line count of the correction box. It starts at 4 and checkEditTextBoxSize lowers it
     * one step per layout pass, down to 1.
     */
    internal var _lines = 4
    /**
     * Holds the typed correction only between saveState and restoreState during a rotation.
     */
    private var _reason = ""

    /**
     * Closes the message dialog when its OK button is tapped.
     */
    private val _genericDialogClickListener: () -> Unit = {
        _dialog?.cancel()
    }

    /**
     * The popup is not cancelable by back press or outside touch, so it closes only through the
     * close button or after a successful send. Both routes use the animated cancel.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initAnimations(_delegate!!.activityContext)
    }

    override val activityContext: Activity get() {
        return _delegate?.activityContext!!
    }

    /**
     * saveState must read the old views before buildLayout replaces them with setContentView.
     * restoreState must run after initScreen, which unchecks every box. _lines goes back to 4 so
     * the shrink check starts over for the new orientation.
     */
    override fun doOnRotationChanges() {
        saveState()
        _lines = 4
        buildLayout()
        restoreState()
    }

    /**
     * The dialog is registered only when the activity is a SuperActivity. Any other activity gets
     * a shown but untracked dialog.
     */
    public fun showDialog(activity: Activity?) {
        super.show()
        if (activity != null && activity is SuperActivity) {
            _superActivity = activity
            _superActivity?.registerDialog(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout()
    }

    /**
     * Runs from onCreate and again on every rotation. The layout listener calls
     * checkEditTextBoxSize on each layout pass and removes itself once that returns false. For
     * example, a popup that stays too tall shrinks the box from 4 to 3 to 2 to 1 lines over three
     * passes.
     */
    private fun buildLayout() {
        setContentView(getLayoutId())
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        _rootView = window!!.decorView.findViewById(android.R.id.content)
        _rootView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (!checkEditTextBoxSize()) {
                    _rootView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })
        initScreen()
        _rootView!!.findViewById<View>(R.id.btn_closePopUp).setOnClickListener(this)
        _rootView!!.findViewById<View>(R.id.sendButton).setOnClickListener(this)
    }

    /**
     * Copies the five checkbox states and the correction text into fields so they survive the view
     * rebuild.
     */
    private fun saveState() {
        val checkboxItem1 = findViewById(R.id.spellingErrorCheckbox) as CheckBox
        val checkboxItem2 = findViewById(R.id.semanticErrorCheckbox) as CheckBox
        val checkboxItem3 = findViewById(R.id.incorrectAnswerErrorCheckbox) as CheckBox
        val checkboxItem4 = findViewById(R.id.wrongCategoryAnswerErrorCheckbox) as CheckBox
        val checkboxItem5 = findViewById(R.id.otherErrorAnswerErrorCheckbox) as CheckBox
        val correctionEditText = findViewById(R.id.correctionEditText) as EditText
        _reason = correctionEditText.text.toString()
        _isChecked1 = checkboxItem1.isChecked
        _isChecked2 = checkboxItem2.isChecked
        _isChecked3 = checkboxItem3.isChecked
        _isChecked4 = checkboxItem4.isChecked
        _isChecked5 = checkboxItem5.isChecked
    }

    /**
     * Writes the saved fields back into the freshly inflated views, the reverse of saveState.
     */
    private fun restoreState() {
        val checkboxItem1 = findViewById(R.id.spellingErrorCheckbox) as CheckBox
        val checkboxItem2 = findViewById(R.id.semanticErrorCheckbox) as CheckBox
        val checkboxItem3 = findViewById(R.id.incorrectAnswerErrorCheckbox) as CheckBox
        val checkboxItem4 = findViewById(R.id.wrongCategoryAnswerErrorCheckbox) as CheckBox
        val checkboxItem5 = findViewById(R.id.otherErrorAnswerErrorCheckbox) as CheckBox
        val correctionEditText = findViewById(R.id.correctionEditText) as EditText
        correctionEditText.setText(_reason)
        checkboxItem1.isChecked = _isChecked1
        checkboxItem2.isChecked = _isChecked2
        checkboxItem3.isChecked = _isChecked3
        checkboxItem4.isChecked = _isChecked4
        checkboxItem5.isChecked = _isChecked5
    }

    /**
     * On the first show, onCreate has already set _rootView, so the fade-in runs whenever the root
     * view exists.
     */
    override fun onStart() {
        super.onStart()
        if (_rootView != null) {
            _rootView!!.startAnimation(mModalInAnim)
        }
    }

    /**
     * The close button goes through the animated cancel rather than closing at once.
     */
    override fun onClick(v: View) {
        val id = v.id
        when (id) {
            R.id.btn_closePopUp -> {
                MediaUtils.playClick()
                cancel()
            }
            R.id.sendButton -> doButtonSendReport()
        }
    }

    /**
     * The fade-out's end listener performs the real close. It is posted to the root view so it
     * runs after the animation callback returns. The delegate is notified before the dialog is
     * cancelled.
     */
    private fun initAnimations(context: Context) {
        mModalInAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_in) as AnimationSet
        mModalOutAnim = OptAnimationLoader.loadAnimation(context, R.anim.dialog_modal_fade_out) as AnimationSet
        mModalOutAnim!!.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                if (_rootView != null) {
                    _rootView!!.post {
                        try {
                            if (_delegate != null) {
                                _delegate.onReportDialogClosed(_wasSuccessful)
                            }
                            // Calls Dialog.cancel directly. Calling this class's override would
                            // start the fade-out again instead of closing.
                            super@ReportQuestionDialog.cancel()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    /**
     * Fills every label with localized text and resets all five checkboxes to unchecked.
     */
    private fun initScreen() {
        (findViewById(R.id.popUpTitleTextView) as TextView).text = App.getLocalizedString(R.string.report)
        (findViewById(R.id.spellingErrorLabelTextView) as TextView).text = App.getLocalizedString(R.string.spelling)
        (findViewById(R.id.semanticErrorLabelTextView) as TextView).text = App.getLocalizedString(R.string.semantic)
        (findViewById(R.id.incorrectAnswerErrorLabelTextView) as TextView).text = App.getLocalizedString(R.string.wrongAnswer)
        (findViewById(R.id.wrongCategoryErrorLabelTextView) as TextView).text = App.getLocalizedString(R.string.wrongCategory)
        (findViewById(R.id.otherErrorErrorLabelTextView) as TextView).text = App.getLocalizedString(R.string.other)
        (findViewById(R.id.achievementsTitleTextView) as TextView).text = App.getLocalizedString(R.string.correctionSuggestion)
        (findViewById(R.id.sendButton) as TextView).text = App.getLocalizedString(R.string.send)
        val checkboxItem1 = findViewById(R.id.spellingErrorCheckbox) as CheckBox
        val checkboxItem2 = findViewById(R.id.semanticErrorCheckbox) as CheckBox
        val checkboxItem3 = findViewById(R.id.incorrectAnswerErrorCheckbox) as CheckBox
        val checkboxItem4 = findViewById(R.id.wrongCategoryAnswerErrorCheckbox) as CheckBox
        val checkboxItem5 = findViewById(R.id.otherErrorAnswerErrorCheckbox) as CheckBox
        checkboxItem1.isChecked = false
        checkboxItem2.isChecked = false
        checkboxItem3.isChecked = false
        checkboxItem4.isChecked = false
        checkboxItem5.isChecked = false
        checkboxItem1.contentDescription = App.getLocalizedString(R.string.spelling)
        checkboxItem2.contentDescription = App.getLocalizedString(R.string.semantic)
        checkboxItem3.contentDescription = App.getLocalizedString(R.string.wrongAnswer)
        checkboxItem4.contentDescription = App.getLocalizedString(R.string.wrongCategory)
        checkboxItem5.contentDescription = App.getLocalizedString(R.string.other)
        _rootView!!.findViewById<View>(R.id.btn_closePopUp).contentDescription = App.getLocalizedString(R.string.close)
    }

    // Shrinks the correction box one line at a time while the popup fills 95% of the screen height;
    // returns whether the layout listener should keep checking.
    private fun checkEditTextBoxSize(): Boolean {
        try {
            // One line is the minimum, so the listener stops here.
            if (_lines == 1) {
                return false
            }
            val topWindowContainer = _rootView!!.findViewById<View>(R.id.popupContainer)
            val screenSize = Point()
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getSize(screenSize)
            // Example: with a screen height of 1000 px the threshold is 950. A container 980 px
            // tall loses one line and keeps listening. A container 900 px tall falls through and
            // stops the listener. A height of 0 means the container has not been measured yet.
            if (screenSize.y > 0 && topWindowContainer.height > 0 && ((screenSize.y * .95f).toFloat() <= topWindowContainer.height)) {
                val edt = findViewById(R.id.correctionEditText) as EditText
                edt.setLines(--_lines)
                return if (_lines <= 1) false else true
            }
            if (topWindowContainer.height > 0) {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached when the container is not measured yet or an exception occurred. Returning true
        // keeps the layout listener active.
        return true

    }

    /**
     * A send needs an internet connection and a correction of at least 10 characters. Ticking a
     * box is not required. Report codes 1 to 5 follow the checkbox order. For example, spelling
     * plus wrong category gives [1, 4].
     */
    private fun doButtonSendReport() {
        if (_isValidating)
            return
        _isValidating = true
        MediaUtils.playClick()
        val spellingErrorCheckBox  = findViewById(R.id.spellingErrorCheckbox) as CheckBox
        val semanticErrorCheckBox  = findViewById(R.id.semanticErrorCheckbox) as CheckBox
        val incorrectAnswerErrorCheckBox = findViewById(R.id.incorrectAnswerErrorCheckbox) as CheckBox
        val wrongCategoryErrorCheckbox = findViewById(R.id.wrongCategoryAnswerErrorCheckbox) as CheckBox
        val otherErrorCheckbox = findViewById(R.id.otherErrorAnswerErrorCheckbox) as CheckBox
        val correctionEditText = findViewById(R.id.correctionEditText) as EditText
        val isValid = spellingErrorCheckBox.isChecked || semanticErrorCheckBox.isChecked || incorrectAnswerErrorCheckBox.isChecked || wrongCategoryErrorCheckbox.isChecked || otherErrorCheckbox.isChecked
        val hasInternet = TestConnection.test()
        val isEditTextNotEmpty = !Utils.isEmpty(correctionEditText.text.toString())
        val isEditTextValid = correctionEditText.text.toString().length>=10
        if (hasInternet && isEditTextNotEmpty && isEditTextValid) {
            _loadingDialog = LoadingDialog(this)
            _loadingDialog!!.showDialog(activityContext)
            val reportTypeList = ArrayList<Int>()
            if (spellingErrorCheckBox.isChecked)
                reportTypeList.add(1)
            if (semanticErrorCheckBox.isChecked)
                reportTypeList.add(2)
            if (incorrectAnswerErrorCheckBox.isChecked)
                reportTypeList.add(3)
            if (wrongCategoryErrorCheckbox.isChecked)
                reportTypeList.add(4)
            // "other" is also sent when no type was checked
            if (otherErrorCheckbox.isChecked || !isValid)
                reportTypeList.add(5)

            // A true _isReport sends the Question's id and version through ReportTask on the
            // thread pool. Otherwise the question is rated through Parse with this dialog as the
            // SaveCallback. If _question is not the matching type, the cast throws
            // ClassCastException.
            if (_isReport){
                ReportTask(this, correctionEditText.text.toString(),reportTypeList, (_question as Question).id, (_question as Question).version).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }else{
                ParseManager.rateQuestion(_question as ParseUserQuestion, true, false,correctionEditText.text.toString(), reportTypeList,this)
            }
        } else {
            val text: Int
            // If the text passed both checks, the failure can only be the connection. Any text
            // problem shows the report prompt, even when the device is also offline.
            if (isEditTextNotEmpty && isEditTextValid) {
                text = R.string.errorNoInternet
            } else {
                text = R.string.reportQuestion
            }
            _dialog = GenericDialog(_delegate!!.activityContext, 1, text)
            _dialog!!.setTextAndListenerForButton(1, R.string.ok, _genericDialogClickListener).showDialog(activityContext)
            // Cleared so the user can correct the input and press send again.
            _isValidating = false
        }

    }

    /**
     * On success, the popup closes after the loading dialog hides, or at once if no loading dialog
     * exists. On failure, the loader hides with _shouldClose false and a maintenance or general
     * error message is shown. The popup stays open so the user can retry.
     */
    override fun onReportSent(wasSuccessful: Boolean) {
        _wasSuccessful = wasSuccessful
        if (wasSuccessful) {
            if (_loadingDialog != null) {
                _shouldClose = true
                _loadingDialog!!.hide(true)
            } else {
                this@ReportQuestionDialog.cancel()
            }
        } else {
            if (_loadingDialog != null) {
                _shouldClose = false
                _loadingDialog!!.hide(false)
            }
            val text: Int = if (API.isOnMaintenance) {
                R.string.underMaintainance
            } else {
                R.string.generalError
            }
            _dialog = GenericDialog(_delegate!!.activityContext, 1, text)
            _dialog!!.setTextAndListenerForButton(1, R.string.ok, _genericDialogClickListener).showDialog(activityContext)
        }
        _isValidating = false
    }

    /**
     * Callback from the LoadingDialog after it hides. It closes this popup only after a successful
     * send.
     */
    override fun onLoadingClose() {
        if (_shouldClose) {
            this@ReportQuestionDialog.cancel()
        }

    }

    /**
     * Parse save callback: a null exception counts as success.
     */
    override fun done(e: com.parse.ParseException?) {
        onReportSent(e==null)
    }

    /**
     * Does not close the window right away. It starts the fade-out, and the window closes when
     * that animation ends. Unregistering from the SuperActivity happens immediately.
     */
    override fun cancel() {
        if (_rootView != null) {
            _rootView!!.startAnimation(mModalOutAnim)
        }
        if (_superActivity != null) {
            _superActivity!!.unRegisterDialog(this)
        }
    }

    /**
     * Unregisters from the SuperActivity as well, covering closes that bypass the animated cancel.
     */
    override fun dismiss() {
        super.dismiss()
        if (_superActivity != null) {
            _superActivity?.unRegisterDialog(this)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.popup_report_question;
    }

    /**
     * The owner supplies the activity used to build this popup and its message dialogs. It
     * receives the final success flag once the popup has faded out.
     */
    interface ReportQuestionDialogDelegate {
        fun onReportDialogClosed(wasSuccessful: Boolean)
        val activityContext: Activity
    }
}
