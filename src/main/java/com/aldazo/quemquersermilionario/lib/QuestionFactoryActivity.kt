/*
 * Shows the user's suggested questions in a paged list. The list header holds statistics, a tip
 * that can be dismissed, and buttons to suggest or rate questions. onCreate inflates the header
 * and defers the rest of the setup until the header's first global layout; didLoadLayout records
 * when that has happened. onResume reloads from page 0 whenever the shared shouldReload flag is
 * set. ParseManager answers both list loads and rate requests through onGetQuestions, and _isRate
 * tells the two apart. Orientation changes rebuild the content view and header but reuse the
 * adapter and the questions already loaded.
 */
package com.aldazo.quemquersermilionario.lib

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ListView
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.api.API
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.popup.ChoseCategoryDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.lists.factory.QuestionFactoryListAdapter

class QuestionFactoryActivity : SuperActivity(),
    View.OnClickListener,
    ParseManager.OnGetQuestions {

    override val layoutId: Int
        get() = R.layout.activity_questions_factory
    /**
     * Becomes true only once the header has been laid out. refreshView and the updateStats call in
     * onResume check it so header views are not touched before setup. Both orientation hooks reset
     * it.
     */
    internal var didLoadLayout = false

    /**
     * Set just before a rate request and cleared by loadData. onGetQuestions uses it to decide
     * whether the answer is a batch of questions to rate or a page of the user's list.
     */
    private var _isRate = false
    /**
     * Zero-based page passed to getMyQuestions. onResume resets it to 0 and onExpand increments
     * it.
     */
    private var _page = 0
    private var _hasMore = false
    /**
     * onResume swaps in a fresh list instead of clearing this one, so the new list reaches the
     * adapter only through setQuestions in reloadAdapter.
     */
    private var _questions = ArrayList<ParseUserQuestion>()
    private var _adapter: QuestionFactoryListAdapter? = null


    companion object {
        /**
         * Shared by every instance and starts true, so the first onResume always loads. Because it
         * is public, outside code can set it to force a reload on the next resume.
         */
        var shouldReload = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        val listView = findViewById<ListView>(R.id.myQuestionsListView)

        val header = this.layoutInflater.inflate(R.layout.item_questions_factory_header, listView, false)
        // The tip, statistics and buttons live inside the header, which joins the window only when
        // the ListView lays it out. Setup therefore waits for that first layout. The listener
        // removes itself so setup runs once per header.
        header.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                header.viewTreeObserver.removeOnGlobalLayoutListener(this)

                didLoadLayout = true
                buildUI()
                setListeners()
                updateStats()
                refreshView()
            }
        })

        // Built with the still-empty list and _hasMore false. Real data arrives later through
        // reloadAdapter.
        _adapter = QuestionFactoryListAdapter(this, _questions, _hasMore)

        listView.addHeaderView(header)
        listView.adapter = _adapter
    }

    override fun onResume() {
        super.onResume()

        if (shouldReload) {
            shouldReload = false

            // On the first resume the header is not laid out yet, so the layout callback fills the
            // statistics instead.
            if (didLoadLayout) {
                updateStats()
            }

            _page = 0
            _questions = ArrayList()

            loadData()
            AchievementsManager.checkSuggestedQuestionsAchievement(this)
        }
    }

    private fun buildUI() {
        val container = findViewById<View>(R.id.questionFactoryTipContainer)
        val show = PreferencesManager.showQuestionFactoryTip()
        // The preference stays false after doButtonCloseTip, so a dismissed tip stays hidden on
        // later visits.
        container.visibility = if (show) View.VISIBLE else View.GONE
    }

    // -----
    // MARK: - Listeners
    // -----

    private fun setListeners() {
        findViewById<View>(R.id.backImageButton).setOnClickListener(this)
        findViewById<View>(R.id.closeTipImageButton).setOnClickListener(this)
        findViewById<View>(R.id.suggestNewQuestionContainer).setOnClickListener(this)
        findViewById<View>(R.id.rateQuestionsContainer).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        when (v.id) {
            R.id.backImageButton -> doButtonBack()
            R.id.closeTipImageButton -> doButtonCloseTip()
            R.id.suggestNewQuestionContainer -> doButtonNewQuestion()
            R.id.rateQuestionsContainer -> doButtonRateQuestion()
        }
    }

    override fun refreshView() {
        // Without this guard the casts below would fail on views that do not exist yet, because
        // the header has not been laid out.
        if (!didLoadLayout) {
            return
        }

        (findViewById<View>(R.id.screenTitleTextView) as TextView).text = R.string.questionsFactory.localize()
        (findViewById<View>(R.id.tipTextView) as TextView).text = R.string.topSuggestedQuestionsWillBeApproved.localize()
        (findViewById<View>(R.id.suggestNewQuestionLabelTextView) as TextView).text = R.string.suggestANewQuestion.localize()
        (findViewById<View>(R.id.rateQuestionsLabelTextView) as TextView).text = R.string.rateQuestions.localize()
        (findViewById<View>(R.id.qfStatisticsTitleTextView) as TextView).text = R.string.statistics.localize()
        (findViewById<View>(R.id.qfStatisticsSuggestedQuestionsLabelTextView) as TextView).text = R.string.suggested.localize()
        (findViewById<View>(R.id.qfStatisticsApprovedQuestionsLabelTextView) as TextView).text = R.string.approved.localize()
        (findViewById<View>(R.id.qfStatisticsRejectedQuestionsLabelTextView) as TextView).text = R.string.rejected.localize()
        (findViewById<View>(R.id.qfMyQuestionsTitleTextView) as TextView).text = R.string.myQuestions.localize()

        findViewById<View>(R.id.backImageButton).contentDescription = R.string.back.localize()
        findViewById<View>(R.id.suggestNewQuestionImageButton).contentDescription = R.string.suggestANewQuestion.localize()
        findViewById<View>(R.id.rateQuestionsImageButton).contentDescription = R.string.rateQuestions.localize()
        findViewById<View>(R.id.closeTipImageButton).contentDescription = R.string.close.localize()
    }

    @SuppressLint("SetTextI18n")
    private fun updateStats() {
        // Returns quietly when the header views are not in the window yet, so early calls do
        // nothing. Each content description joins the localized label, the count and the localized
        // word for questions; with 5 suggested questions it reads as the label, 5, then that word.
        if (findViewById<View>(R.id.qfStatisticsSuggestedQuestionsValueTextView) == null) {
            return
        }

        (findViewById<View>(R.id.qfStatisticsSuggestedQuestionsValueTextView) as TextView).text = "" + PreferencesManager.getUserSuggestedQuestions()
        (findViewById<View>(R.id.qfStatisticsApprovedQuestionsValueTextView) as TextView).text = "" + PreferencesManager.getUserApprovedQuestions()
        (findViewById<View>(R.id.qfStatisticsRejectedQuestionsValueTextView) as TextView).text = "" + PreferencesManager.getUserRejectedQuestions()

        findViewById<View>(R.id.qfStatisticsSuggestedQuestionsValueTextView).contentDescription = R.string.suggested.localize() + " " + PreferencesManager.getUserSuggestedQuestions() + " " + R.string.questions.localize()
        findViewById<View>(R.id.qfStatisticsApprovedQuestionsValueTextView).contentDescription = R.string.approved.localize() + " " + PreferencesManager.getUserApprovedQuestions() + " " + R.string.questions.localize()
        findViewById<View>(R.id.qfStatisticsRejectedQuestionsValueTextView).contentDescription = R.string.rejected.localize() + " " + PreferencesManager.getUserRejectedQuestions() + " " + R.string.questions.localize()
    }

    // -----
    // MARK: - Data
    // -----

    private fun loadData() {
        // Clears _isRate so the callback treats the answer as a list page. The request goes out
        // before the adapter is refreshed.
        _isRate = false
        ParseManager.getMyQuestions(_page, this)
        reloadAdapter(true)
    }

    private fun reloadAdapter(onlyIfNotLoading: Boolean) {
        // When onlyIfNotLoading is true, a refresh is skipped while the adapter reports it is
        // loading. The data callback passes false so its results always get through. The flag is
        // also passed on to setQuestions.
        if (onlyIfNotLoading && _adapter != null && _adapter!!.isLoading) {
            return
        }

        _adapter?.setQuestions(_questions, _hasMore, onlyIfNotLoading)
    }

    // -----
    // MARK: - Actions
    // -----

    private fun doButtonCloseTip() {
        MediaUtils.playClick()
        val tip = findViewById<View>(R.id.questionFactoryTipContainer)
        val tipParent = tip.parent as ViewGroup
        // The transition animates hiding the tip. It is removed again after 1000 ms, so later
        // layout changes in that parent happen without animation.
        tipParent.layoutTransition = LayoutTransition()

        PreferencesManager.hideQuestionFactoryTip()
        findViewById<View>(R.id.questionFactoryTipContainer).visibility = View.GONE

        val tipToDelay = findViewById<View>(R.id.questionFactoryTipContainer)
        val tipParentToDelay = tipToDelay.parent as ViewGroup
        tipParentToDelay.postDelayed(object : Runnable {
            override fun run() {
                val tip = findViewById<View>(R.id.questionFactoryTipContainer)
                val tipParent = tip.parent as ViewGroup
                tipParent.layoutTransition = null
            }
        }, 1000)
    }

    private fun doButtonNewQuestion() {
        MediaUtils.playClick()
        val dialog = ChoseCategoryDialog(this, true, 0)
        dialog.showDialog(this)
        // The dialog is kept so onOptionChoosen can dismiss it after a category is picked.
        _popup = dialog
    }

    private fun doButtonRateQuestion() {
        MediaUtils.playClick()
        val size = Point()
        windowManager.defaultDisplay.getSize(size)

        // The progress view covers the area below the top bar. For example, with the bar bottom at
        // 200, a status bar of 60 and a display height of 1920, it starts at 260 and is 1720 tall.
        PopUp.buildProgressView(
            this,
            window,
            (findViewById<View>(R.id.topBarContainer).bottom + Utils.getStatusBarHeight(this)).toFloat(),
            size.y - findViewById<View>(R.id.topBarContainer).bottom
        )

        _isRate = true
        ParseManager.getRandomQuestionsToRate(this)
    }

    // -----
    // MARK: - Listeners
    // -----

    override fun onOptionChoosen(optionIndex: Int, optionText: String) {
        // Stores the chosen category, dismisses the dialog, then clears userQuestion and marks the
        // question as new before starting the editor activity.
        QuestionFactoryNewQuestionActivity.setSelectedCategory(optionIndex)

        if (_popup != null) {
            try {
                if (_popup != null) {
                    _popup!!.dismiss(true)
                }
                _popup = null
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        QuestionFactoryNewQuestionActivity.userQuestion = null
        QuestionFactoryNewQuestionActivity.setNewQuestion(true)
        startActivity(QuestionFactoryNewQuestionActivity::class.java)
    }

    override fun onGetQuestions(questions: ArrayList<ParseUserQuestion>?) {
        // A null result means the request failed. For a rate request an empty result is handled
        // the same way, since there is nothing to rate. For a list load an empty result goes on to
        // the success path instead.
        if (questions == null || (_isRate && questions.isEmpty())) {
            if (_isRate) {
                PopUp.removeProgressView(window)
                _isRate = false

                // Rate failure shows a one-button popup whose message depends on whether the API
                // is in maintenance.
                PopUp.show(this, 1)
                PopUp.setMessage(App.getLocalizedString(if (API.isOnMaintenance) R.string.underMaintainance else R.string.noNewQuestions))
                PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                    MediaUtils.playClick()
                    PopUp.hide()
                }, 1)
            } else {
                // List failure offers two buttons. "Try again" reloads the same page, because
                // _page is unchanged. "Close" finishes the activity.
                PopUp.show(this, 2)
                PopUp.setMessage(App.getLocalizedString(if (API.isOnMaintenance) R.string.underMaintainance else R.string.generalError))
                PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.tryAgain), {
                    MediaUtils.playClick()
                    PopUp.hide()
                    loadData()
                }, 1)
                PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.close), {
                    MediaUtils.playClick()
                    PopUp.hide(true)
                    finish()
                }, 2)
            }

            return
        }

        if (_isRate) {
            PopUp.removeProgressView(window)
            _isRate = false

            // The questions are handed to the next activity through a static field before it
            // starts.
            QuestionFactoryRateQuestionActivity.questions = questions
            startActivity(QuestionFactoryRateQuestionActivity::class.java)

        } else {
            _questions.addAll(questions)
            // a full page of 100 means more may follow
            _hasMore = questions.isNotEmpty() && _questions.size % 100 == 0

            // Passes false so the update applies even while the adapter still counts itself as
            // loading.
            reloadAdapter(false)
            updateStats()
        }
    }

    // -----
    // MARK: - Methods
    // -----

    fun onExpand() {
        // Requests the next page. onGetQuestions appends its results to the questions already
        // loaded.
        _page++
        loadData()
    }

    fun onReportsOpen(question: ParseUserQuestion) {
        // Opens the editor with an existing question and marks it as not new, the opposite of
        // onOptionChoosen.
        QuestionFactoryNewQuestionActivity.userQuestion = question
        QuestionFactoryNewQuestionActivity.setNewQuestion(false)
        startActivity(QuestionFactoryNewQuestionActivity::class.java)
    }

    // -----
    // MARK: - Orientation Changes
    // -----

    override fun doBeforeOrientationChanges() {
        // Stops refreshView and the onResume updateStats call from touching views that are about
        // to be replaced.
        didLoadLayout = false
    }

    /**
     * Repeats the onCreate setup on the new content view. The existing adapter is kept, so the
     * loaded questions and _hasMore survive. The final refreshView returns at once, because
     * didLoadLayout stays false until the new header lays out.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        didLoadLayout = false
        setContentView(layoutId)

        val listView = findViewById<ListView>(R.id.myQuestionsListView)

        val header = this.layoutInflater.inflate(R.layout.item_questions_factory_header, listView, false)
        header.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                header.viewTreeObserver.removeOnGlobalLayoutListener(this)

                didLoadLayout = true
                buildUI()
                setListeners()
                updateStats()
                refreshView()
            }
        })

        if (_adapter == null) {
            _adapter = QuestionFactoryListAdapter(this, _questions, _hasMore)
        }

        listView.addHeaderView(header)
        listView.adapter = _adapter

        refreshView()
    }
}
