/*
 * Shows the questions the local player answered, one per page in a horizontal pager, and lets them
 * step through pages, like or dislike each question, or open a report screen for it. onCreate
 * filters the answered questions from GameManager into _questions, which the listener setup, the
 * adapter, the rating checks and the report action all read by pager index through keyAt. The
 * field position mirrors the selected page, so that the page survives the layout rebuild in
 * doOrientationChanges. _questions has to be set before setListeners and loadViewPager run,
 * because both dereference it with !!.
 */
package com.aldazo.quemquersermilionario.lib

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.fragments.QuestionDetailsFragment
import com.aldazo.quemquersermilionario.lib.objetos.QuestionRating
import com.aldazo.quemquersermilionario.lib.objetos.multiplayer.Question
import com.aldazo.quemquersermilionario.lib.utils.GameManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.views.StatefulWithReleaseImageButton
import com.aldazo.quemquersermilionario.lib.views.extended.HorizontalViewPager

/**
 * Lets the player review the questions they answered, rate them and report them
 */
class ReviewQuestionsActivity : SuperActivity(), View.OnClickListener, StatefulWithReleaseImageButton.OnButtonStateChanged {
    /**
     * The filtered questions keep their original keys; pager index i maps to keyAt(i), so pages
     * follow ascending key order.
     */
    private var _questions: SparseArray<Question>? = null
    /**
     * Set on every page selection and read by loadViewPager to restore the page after the layout
     * is rebuilt.
     */
    private var position: Int = 0
    private var _viewPager: HorizontalViewPager? = null
    private var _adapter: ViewPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        // get questions
        val questions: SparseArray<Question> = GameManager.answeredQuestions ?: SparseArray()
        val questionsToShow = SparseArray<Question>()

        for (i in 0 until questions.size()) {
            val question: Question = questions.get(questions.keyAt(i))

            // get the questions that I've answered
            if (question.hasPlayer1 && question.amPlayer1
                    || question.hasPlayer2 && !question.amPlayer1) {
                questionsToShow.put(questions.keyAt(i), question)
            }
        }

        _questions = questionsToShow
        // Must follow the assignment above, since both calls read _questions with !!.
        setListeners()
        loadViewPager()
    }

    private fun setListeners() {
        // back button
        val backImageButton = findViewById<View>(R.id.backImageButton)
        backImageButton.setOnClickListener(this)
        findViewById<View>(R.id.previousQuestionImageButton).setOnClickListener(this)
        findViewById<View>(R.id.nextQuestionImageButton).setOnClickListener(this)
        findViewById<View>(R.id.likeButton).setOnClickListener(this)
        findViewById<View>(R.id.dislikeButton).setOnClickListener(this)
        // Starts the previous arrow disabled at half alpha; loadViewPager then recomputes both
        // arrows from position.
        findViewById<View>(R.id.previousQuestionImageButton).isEnabled = false
        findViewById<View>(R.id.previousQuestionImageButton).alpha = 0.5f
        findViewById<View>(R.id.reportQuestionButton).setOnClickListener(this)
        // Next is usable only with two or more questions, e.g. with 1 question it stays disabled
        // at 0.5 alpha.
        findViewById<View>(R.id.nextQuestionImageButton).isEnabled = _questions!!.size() > 1
        findViewById<View>(R.id.nextQuestionImageButton).alpha = if (_questions!!.size() > 1) 1f else 0.5f
        (findViewById<View>(R.id.likeButton) as StatefulWithReleaseImageButton).setDelegate(this)
        (findViewById<View>(R.id.dislikeButton) as StatefulWithReleaseImageButton).setDelegate(this)
    }

    /**
     * A rotation re-inflates the layout, so listeners and the pager must be bound again; position
     * keeps the page that was shown.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        setContentView(layoutId)
        setListeners()
        loadViewPager()
    }

    override val layoutId: Int
        get() = R.layout.fragment_final_screen_questions

    /**
     * Re-applies localized labels and the rating state; any exception is swallowed, so a refresh
     * never interrupts the screen.
     */
    override fun refreshView() {
        try {
            val reportQuestionButton = findViewById<View>(R.id.reportQuestionButton) as TextView
            reportQuestionButton.text = R.string.report.localize()
            findViewById<View>(R.id.likeButton).contentDescription = R.string.like.localize()
            findViewById<View>(R.id.dislikeButton).contentDescription = R.string.dislike.localize()
            findViewById<View>(R.id.backImageButton).contentDescription = R.string.back.localize()

            checkLikeDislikeState()
        } catch (e: Exception) {
        }
    }

    override fun onClick(view: View?) {
        if (view == null) {
            return
        }

        when (view.id) {
            // Like and dislike share one handler, which is told which of the two was pressed.
            R.id.backImageButton -> doButtonBack()
            R.id.reportQuestionButton -> doButtonReportQuestion()
            R.id.likeButton -> doButtonLike(like = true)
            R.id.dislikeButton -> doButtonLike(like = false)
            R.id.previousQuestionImageButton, R.id.nextQuestionImageButton -> {
                if (_viewPager == null) {
                    return
                }
                MediaUtils.playClick()
                // Moves one page back or forward; ViewPager limits the index to valid pages, and
                // the resulting selection fires onPageSelected, which updates the arrows.
                _viewPager!!.setCurrentItem(_viewPager!!.currentItem + if (view.id == R.id.previousQuestionImageButton) -1 else 1, true)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadViewPager() {
        // Locate the ViewPager
        _viewPager = findViewById(R.id.questionsViewPager)
        val fm: FragmentManager = supportFragmentManager
        _adapter = ViewPagerAdapter(fm)
        _viewPager!!.adapter = _adapter
        // Restores the saved page only if it still exists, e.g. position 4 with 3 questions falls
        // back to 0.
        _viewPager!!.currentItem = if (position < _viewPager!!.adapter!!.count) position else 0
        // Each selection stores the new page and refreshes the counter, the arrows and the
        // like/dislike state.
        _viewPager!!.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            @SuppressLint("SetTextI18n")
            override fun onPageSelected(position: Int) {
                this@ReviewQuestionsActivity.position = position
                val questionsSize = _questions!!.size()
                val txt_numeroPergunta = findViewById<TextView>(R.id.txt_numeroPergunta)
                // Shows a 1-based counter, e.g. position 0 of 5 gives "1/5", and an empty list
                // gives "0/0".
                txt_numeroPergunta.text = "${if (questionsSize == 0) 0 else position + 1}/$questionsSize"

                val previousQuestionImageButton = findViewById<View>(R.id.previousQuestionImageButton)
                previousQuestionImageButton.isEnabled = position > 0
                previousQuestionImageButton.alpha = if (position > 0) 1f else 0.5f

                val nextQuestionImageButton = findViewById<View>(R.id.nextQuestionImageButton)
                // Next is off on the last page: position 4 of 5 gives 4 < 4, which is false.
                nextQuestionImageButton.isEnabled = position < questionsSize - 1
                nextQuestionImageButton.alpha = if (position >= questionsSize - 1) 0.5f else 1f
                checkLikeDislikeState()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // The current item was set before the listener was attached, so the first page's counter
        // and arrows are applied here directly.
        val questionsSize = _questions!!.size()
        val txt_numeroPergunta = findViewById<TextView>(R.id.txt_numeroPergunta)
        txt_numeroPergunta.text = "${if (_questions!!.size() == 0) 0 else this.position + 1}/$questionsSize"
        val previousQuestionImageButton = findViewById<View>(R.id.previousQuestionImageButton)
        previousQuestionImageButton.isEnabled = this.position > 0
        previousQuestionImageButton.alpha = if (this.position > 0) 1f else 0.5f
        val nextQuestionImageButton = findViewById<View>(R.id.nextQuestionImageButton)
        nextQuestionImageButton.isEnabled = this.position < questionsSize - 1
        nextQuestionImageButton.alpha = if (this.position >= questionsSize - 1) 0.5f else 1f
    }

    private fun checkLikeDislikeState() {
        // Closes the screen when the current page has no question, e.g. an empty list gives size 0
        // <= item 0.
        if (_questions == null || _questions!!.size() <= _viewPager!!.currentItem || _questions!!.get(_questions!!.keyAt(_viewPager!!.currentItem)) == null) {
            finish()
            return
        }

        val questionId = _questions!!.get(_questions!!.keyAt(_viewPager!!.currentItem)).id
        val rating = QuestionRating.getForQuestion(questionId, PreferencesManager.getUserId())
        val gotLike = rating != null
        // isLike is true only when a stored rating exists and is a like; with no rating, neither
        // button is highlighted.
        val isLike = gotLike && if (rating != null) rating.isLike else false

        // mostra o estado
        val likeButton = findViewById<View>(R.id.likeButton) as StatefulWithReleaseImageButton
        // The inverted look marks the chosen rating; at most one of the two buttons is inverted.
        likeButton.setInverted(gotLike && isLike)
        val dislikeButton = findViewById<View>(R.id.dislikeButton) as StatefulWithReleaseImageButton
        dislikeButton.setInverted(gotLike && !isLike)
    }

    /**
     * Required by the button interface; nothing happens here because presses are handled in
     * onClick.
     */
    override fun onButtonStateChanged(button: StatefulWithReleaseImageButton, state: Boolean) {
    }

    override fun onButtonTouchEnd() {
    }

    /**
     * reportar uma pergunta - tela
     */
    private fun doButtonReportQuestion() {
        try {

            MediaUtils.playClick()
            // Reads the question on the current page; any failure is printed and no report screen
            // opens.
            val question = _questions!![_questions!!.keyAt(_viewPager!!.currentItem)]
            val intent = Intent(this, ReportQuestionsActivity::class.java)
            // The report screen receives the question's id and version under these extra keys.
            intent.putExtra("intent_report_question_id", question.id)
            intent.putExtra("intent_report_question_version", question.version)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Send like or dislike
     *
     * @param like
     */
    private fun doButtonLike(like: Boolean) {
        // Toggles the user's rating in three ways: no rating creates one; the opposite choice
        // flips it; the same choice deletes it. For example, pressing like on an already liked
        // question clears both buttons.
        val questionId = _questions!!.get(_questions!!.keyAt(_viewPager!!.currentItem)).id
        val rating = QuestionRating.getForQuestion(questionId, PreferencesManager.getUserId())
        if (rating == null) {
            // did not give a rating before
            val currentRating = QuestionRating()
            currentRating.userId = PreferencesManager.getUserId()
            currentRating.questionId = questionId
            currentRating.isLike = like
            currentRating.update()
        } else {
            // update or delete
            if (like != rating.isLike) {
                // inversed
                rating.isLike = like
                rating.update()
            } else {
                // selected the same. clean
                rating.delete()
            }
        }

        // Redraws both buttons from the stored rating after the change.
        checkLikeDislikeState()
    }

    // Class Fragment Adapter.
    inner class ViewPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Builds one fragment per question as soon as the adapter is made, numbered from 1, so
         * _questions must already be filled.
         */
        private val fragments: Array<QuestionDetailsFragment> = buildFragments()

        private fun buildFragments(): Array<QuestionDetailsFragment> {
            val fragments: MutableList<QuestionDetailsFragment> = ArrayList()
            for (i in 0 until _questions!!.size()) {
                val f = QuestionDetailsFragment()
                f.setQuestion(_questions!![_questions!!.keyAt(i)], i + 1)
                fragments.add(f)
            }
            return fragments.toTypedArray()
        }

        // Return the fragment at the given position
        override fun getItem(i: Int): Fragment {
            // Returns the prebuilt fragment for that page instead of creating a new one.
            return fragments[i]
        }

        // Return the fragments vector size
        override fun getCount(): Int {
            // The page count equals the number of filtered questions.
            return fragments.size
        }
    }
}
