/*
 * Shows user-submitted questions one at a time in a pager that cannot be swiped, and lets the user
 * skip, approve, reject or report each one. The shared companion list `questions` and
 * `_currentQuestionIndex` decide which page is shown, and the adapter holds one fragment per list
 * entry. A rating goes to ParseManager.rateQuestion, which calls back into done(). When the
 * loading dialog closes, onLoadingClose advances to the next question; a report advances through
 * onReportDialogClosed instead. Near the end of a full batch, getRandomQuestionsToRate is called
 * and onGetQuestions merges the result. `_isLocked` keeps click actions from overlapping, and
 * `_isLoadingNew` and `_isWaiting` track a pending fetch and whether a spinner waits on it.
 */
package com.aldazo.quemquersermilionario.lib

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.api.parse.ParseUserQuestion
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.fragments.QuestionFactoryRateQuestionFragment
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.popup.ReportQuestionDialog
import com.aldazo.quemquersermilionario.lib.utils.AchievementsManager
import com.aldazo.quemquersermilionario.lib.utils.Log
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.DirectionalViewPager
import com.aldazo.quemquersermilionario.millonario.lite.R as LiteR
import com.parse.ParseException
import com.parse.SaveCallback
import com.synotor.wmanalytics.WMAnalyticsManager

class QuestionFactoryRateQuestionActivity : SuperActivity(), View.OnClickListener, ParseManager.OnGetQuestions, LoadingDialog.LoadingDialogDelegate, ReportQuestionDialog.ReportQuestionDialogDelegate, SaveCallback {
    /**
     * Position in `questions` of the question on screen; onGetQuestions resets it to 0 after
     * merging a batch.
     */
    private var _currentQuestionIndex: Int = 0
    private var _currentQuestion: ParseUserQuestion? = null
    /**
     * Set only by doButtonApprove; done() counts a rating only while this is non-null.
     */
    private var _loadingDialog: LoadingDialog? = null
    /**
     * Set by each click action and cleared by the matching completion path: at once for skip, by
     * onLoadingClose or an error for approve, and by onReportDialogClosed or the no-internet popup
     * for report.
     */
    private var _isLocked: Boolean = false
    /**
     * True from the start of a fetch until onGetQuestions, so checkIfShouldLoadMore never starts a
     * second request.
     */
    private var _isLoadingNew: Boolean = false
    /**
     * True only when the user ran past the last question while a fetch was pending; onGetQuestions
     * then removes the progress view.
     */
    private var _isWaiting: Boolean = false

    /**
     * Assigned in loadViewPager, which buildLayout runs before loadQuestion or any callback uses
     * it.
     */
    private lateinit var _adapter: RateViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildLayout()
    }

    // region - Layout

    private fun buildLayout() {
        // The content view must be set before the findViewById calls that follow. The pager and
        // adapter must exist before loadQuestion moves the pager, and orientation changes rerun
        // this whole sequence.
        setContentView(layoutId)

        loadViewPager()
        loadQuestion()

        setListeners()
    }

    private fun setListeners()
    {
        val backButton = findViewById<View>(R.id.backImageButton)
        val nextQuestionContainer = findViewById<View>(R.id.nextQuestionContainer)

        backButton.setOnClickListener(this)
        nextQuestionContainer.setOnClickListener(this)
    }

    /**
     * Adds the user id to seenBy only once, so repeated calls for the same question are no-ops.
     * This matters because approve calls it and onLoadingClose calls it again; the achievement
     * check runs only on the first add.
     */
    private fun setSeen() {
        if (_currentQuestion != null) {
            if (!_currentQuestion!!.seenBy.contains(PreferencesManager.getUserId().toInt())) {
                _currentQuestion!!.addUnique("seenBy", PreferencesManager.getUserId().toInt())
                _currentQuestion!!.saveEventually()

                AchievementsManager.checkRatedQuestionsAchievement(this)
            }
        }
    }

    override fun onClick(v: View?) {
        if (v == null)
            return

        when (v.id) {
            R.id.backImageButton -> doButtonBack()
            R.id.nextQuestionContainer -> doButtonNextQuestion()
        }
    }

    /**
     * Sets the localized label of the skip control and the accessibility text of the back button.
     */
    override fun refreshView() {
        val nextQuestionText = findViewById<TextView>(R.id.nextQuestionTextView)
        val backButton = findViewById<View>(R.id.backImageButton)

        nextQuestionText.text = App.getLocalizedString(LiteR.string.noRate)
        backButton.contentDescription = App.getLocalizedString(LiteR.string.back)
    }

    private fun loadViewPager() {
        val pager = findViewById<DirectionalViewPager>(R.id.qfRateQuestionsViewPager)

        // Swiping is disabled, so pages change only through loadQuestion moving the pager in code.
        pager.setAllowedSwipeDirection(DirectionalViewPager.SwipeDirection.none)
        pager.currentItem = 0
        // Doubles the scroll duration, which slows the animated page change.
        pager.scrollDurationFactor = 2.0

        val fragmentsManager = supportFragmentManager
        _adapter = RateViewPagerAdapter(fragmentsManager)
        _adapter.setFragments(questions)

        pager.adapter = _adapter

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the index in step with the pager. Because loadQuestion itself calls
            // setCurrentItem, this re-enters loadQuestion with the index it already set.
            override fun onPageSelected(position: Int) {
                _currentQuestionIndex = position
                loadQuestion()
                checkIfShouldLoadMore()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    /**
     * Has three outcomes: a null list closes the screen; an index inside the list moves the pager
     * there; an index past the end shows a spinner if a fetch is pending, otherwise a "no new
     * questions" popup that finishes the activity.
     */
    private fun loadQuestion()
    {
        if (questions == null) {
            finish()
        }
        else
        {
            _currentQuestion = if (_currentQuestionIndex >= questions!!.size) null else questions!![_currentQuestionIndex]

            if (_currentQuestion != null) {
                checkIfShouldLoadMore()
                (findViewById<View>(R.id.qfRateQuestionsViewPager) as DirectionalViewPager).setCurrentItem(_currentQuestionIndex, true)
            }
            else
            {
                if (checkIfShouldLoadMore() || _isLoadingNew)
                {
                    _isWaiting = true

                    val ptMinY = Point()
                    windowManager.defaultDisplay.getSize(ptMinY)

                    // The progress view starts below the top bar (bar bottom plus status bar
                    // height) and is as tall as the display height minus the bar bottom.
                    PopUp.buildProgressView(this, window, (findViewById<View>(R.id.topBarContainer).bottom + Utils.getStatusBarHeight(this)).toFloat(), ptMinY.y - findViewById<View>(R.id.topBarContainer).bottom)
                }
                else
                {
                    PopUp.show(this, 1)
                    PopUp.setMessage(App.getLocalizedString(LiteR.string.noNewQuestions))
                    PopUp.setButtonTextAndListener(App.getLocalizedString(LiteR.string.ok), {
                        MediaUtils.playClick()
                        PopUp.hide(true)
                        finish()
                    }, 1)
                }
            }
        }
    }

    /**
     * Returns true only when it starts a fetch. With 12 questions, index 8 fails (8 < 8.4) and
     * index 9 triggers a fetch. A list of 11, or any size not divisible by 12, never triggers one.
     * An empty list at index 0 also fails, so loadQuestion shows the "no new questions" popup.
     */
    private fun checkIfShouldLoadMore(): Boolean {
        if (_isLoadingNew) {
            return false
        } else {
            // Batches hold 12 questions; fetch more once 70% of a full batch has been passed
            if (questions!!.size % 12 == 0 && _currentQuestionIndex >= 8.4f) {
                _isLoadingNew = true
                loadMoreQuestions()
                return true
            }
        }

        return false
    }

    private fun loadMoreQuestions() {
        ParseManager.getRandomQuestionsToRate(this)
    }

    /**
     * May step one past the last entry; loadQuestion handles that case.
     */
    private fun goToNextQuestion() {
        _currentQuestionIndex++
        loadQuestion()
    }

    /**
     * The annotation serializes entry, while `_isLocked` rejects a second tap. Skipping needs no
     * network, so the lock is released before returning.
     */
    @Synchronized
    private fun doButtonNextQuestion() {
        if (_isLocked)
            return

        _isLocked = true
        MediaUtils.playClick()
        setSeen()
        goToNextQuestion()
        _isLocked = false
    }

    /**
     * The lock stays set after the dialog opens, until onReportDialogClosed clears it; requires a
     * current question.
     */
    @Synchronized
    fun doButtonReport() {
        if (_isLocked)
            return

        _isLocked = true
        MediaUtils.playClick()

        if (!TestConnection.test()) {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(LiteR.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(LiteR.string.ok), {
                _isLocked = false
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
            return
        }

        ReportQuestionDialog(this, _currentQuestion!!, false).showDialog(this)
    }

    @Synchronized
    fun doButtonApprove(approve: Boolean) {
        if (_isLocked)
            return

        _isLocked = true
        Log.e("Rate", "Approve")

        MediaUtils.playClick()

        if (!TestConnection.test()) {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(LiteR.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(LiteR.string.ok), {
                _isLocked = false
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
            return
        }

        _loadingDialog = LoadingDialog(this)
        _loadingDialog!!.showDialog(this)

        val lockingPlayers = ArrayList<Int>()
        lockingPlayers.add(if (approve) -2 else -1)

        // The question is marked seen before the save result is known, so a failed rating still
        // counts as seen.
        setSeen()

        ParseManager.rateQuestion(_currentQuestion, false, approve, "", lockingPlayers, this)
    }

    // endregion

    // region - Parse callback

    override fun done(e: ParseException?) {
        // On success the lock stays set; closing the loading dialog leads to onLoadingClose, which
        // advances and unlocks.
        if (_loadingDialog != null) {
            // The success flag goes to the loading dialog. The counters advance only when a
            // loading dialog was shown and the save succeeded.
            _loadingDialog!!.hide(e == null)
            if (e == null) {
                WMAnalyticsManager.sendEvent("Question Factory", "Rated Question", "-")

                PreferencesManager.setUserRatedQuestions(PreferencesManager.getUserRatedQuestions() + 1)
                PreferencesManager.setUserRatedQuestionsTemp(PreferencesManager.getUserRatedQuestionsTemp() + 1)
            }
        }

        // On failure the lock is released here, so the user can retry the same question.
        if (e != null) {
            _isLocked = false
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(LiteR.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(LiteR.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        }
    }

    // endregion

    // region - Loading status delegate

    override fun onLoadingClose() {
        // Runs after the loading dialog closes; this is the only path that moves forward after a
        // rating.
        setSeen()
        goToNextQuestion()

        _isLocked = false
    }

    // endregion

    // region - Report question delegate

    override fun onReportDialogClosed(reported: Boolean) {
        // A completed report counts as a rating, with the same counters and advance. A cancelled
        // report leaves the question on screen and only unlocks.
        if (reported) {
            WMAnalyticsManager.sendEvent("Question Factory", "Rated Question", "-")

            PreferencesManager.setUserRatedQuestions(PreferencesManager.getUserRatedQuestions() + 1)
            PreferencesManager.setUserRatedQuestionsTemp(PreferencesManager.getUserRatedQuestionsTemp() + 1)

            setSeen()
            goToNextQuestion()
        }

        _isLocked = false
    }

    // endregion

    // region - Get questions delegate

    override fun onGetQuestions(newQuestions: ArrayList<ParseUserQuestion>) {
        // A null list with the user waiting ends the screen; a null list without a waiting user is
        // ignored.
        if (questions == null) {
            if (_isWaiting) {
                PopUp.show(this, 1)
                PopUp.setMessage(App.getLocalizedString(LiteR.string.noNewQuestions))
                PopUp.setButtonTextAndListener(App.getLocalizedString(LiteR.string.ok), {
                    MediaUtils.playClick()
                    PopUp.hide(true)
                    finish()
                }, 1)
            }
        } else {
            // The index is captured when the response arrives, so questions the user has already
            // passed are dropped.
            val currentIndex = _currentQuestionIndex
            val mixedQuestions = ArrayList<ParseUserQuestion>()

            // Keeps the current question and everything after it. Example: 12 questions at index 9
            // keeps entries 9, 10 and 11.
            for (i in currentIndex..questions!!.size - 1) {
                mixedQuestions.add(questions!![i])
            }

            // The slot counter advances only when a question is added, so a skipped duplicate does
            // not use up a slot.
            var i = mixedQuestions.size
            var j = 0
            // Appends new questions, skipping any whose objectId is already present (including
            // ones added in this loop), until 12 are held. In the example, up to 9 new entries
            // fill the list; 5 returned with one duplicate give 7.
            while (i < 12 && j < newQuestions.size) {
                var add = true

                for (k in mixedQuestions.indices) {
                    if (mixedQuestions[k].objectId == newQuestions[j].objectId) {
                        add = false
                        break
                    }
                }

                if (add) {
                    mixedQuestions.add(newQuestions[j])
                    i++
                }
                j++
            }

            questions = mixedQuestions
            _adapter.setFragments(questions)

            val viewpager = findViewById<View>(R.id.qfRateQuestionsViewPager) as DirectionalViewPager
            // The merged list starts with the question that was current, so jumping to page 0
            // without animation leaves the same question on screen. If the user was waiting past
            // the end, nothing was kept and page 0 is the first new question.
            viewpager.setCurrentItem(0, false)
            _currentQuestionIndex = 0

            loadQuestion()
        }

        if (_isWaiting) {
            PopUp.removeProgressView(window)
        }

        // Cleared on every path, including the null-list one, so a later fetch can start.
        _isLoadingNew = false
        _isWaiting = false
    }

    // endregion

    // region - Super activity methods

    override fun doOrientationChanges(isPortrait: Boolean) {
        // Rebuilds the pager and adapter from the shared list; the kept index makes loadQuestion
        // return to the same page.
        buildLayout()
    }

    override val layoutId: Int get() {
        return LiteR.layout.activity_questions_factory_rate_questions
    }

    // endregion

    // region - Pager adapter

    inner class RateViewPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private val _fragments = ArrayList<QuestionFactoryRateQuestionFragment>()

        /**
         * Builds the new fragments first, then swaps them in and notifies the pager.
         */
        fun setFragments(newQuestions: ArrayList<ParseUserQuestion>?) {
            val newFragments = ArrayList<QuestionFactoryRateQuestionFragment>()
            val size = newQuestions!!.size

            for (i in 0..size - 1) {
                val fragment = QuestionFactoryRateQuestionFragment()
                fragment.setQuestion(newQuestions[i])
                newFragments.add(fragment)
            }

            _fragments.clear()
            _fragments.addAll(newFragments)
            notifyDataSetChanged()
        }

        /**
         * Sets the question again from `questions`, so a fragment shows the entry currently at its
         * position.
         */
        override fun getItem(position: Int): QuestionFactoryRateQuestionFragment {
            val frag = _fragments[position]
            frag.setQuestion(questions!![position])
            return frag
        }

        override fun getCount(): Int {
            return _fragments.size
        }

        /**
         * Looks up a fragment under a tag made from the container id and id × position, for
         * example container 7, position 3 gives "android:switcher:7:21". If one is found, it is
         * given the question at this position before the superclass instantiates the page.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val id = container.id
            val itemId = (id * position).toLong()
            val name = makeFragmentName(id, itemId)

            val fragment = this@QuestionFactoryRateQuestionActivity.supportFragmentManager
                    .findFragmentByTag(name)

            if (fragment != null) {
                if (fragment is QuestionFactoryRateQuestionFragment) {
                    fragment.setQuestion(questions!![position])
                }
            }

            val frag = super.instantiateItem(container, position)

            return frag
        }

        private fun makeFragmentName(viewId: Int, index: Long): String {
            return "android:switcher:" + viewId + ":" + index
        }
    }

    companion object {
        /**
         * Held on the class rather than the instance, so it survives activity recreation; it
         * starts empty, is read by the adapter and is replaced by onGetQuestions.
         */
        var questions: ArrayList<ParseUserQuestion>? = ArrayList()
    }

    // endregion
}
