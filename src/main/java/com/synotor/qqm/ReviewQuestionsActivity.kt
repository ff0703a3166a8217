/*
 * The page list is built once, when the screen is created: the game's question ids are cut to the
 * number of answers given, and each is read from the question database, with ids that find no row
 * skipped. A ViewPager then makes one details page per question. Every page change runs
 * refreshView, which redraws the counter, the arrows and the like and dislike state from the
 * stored rating. All buttons share one click listener; like and dislike go through doButtonLike,
 * which writes or removes the rating and then redraws.
 */
package com.synotor.qqm

import android.content.Intent
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.aldazo.quemquersermilionario.lib.ReportQuestionsActivity
import com.aldazo.quemquersermilionario.lib.objetos.QuestionRating
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager as BankPreferences
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityReviewQuestionsBinding
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.views.fragments.QuestionDetailsFragment

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.localize

/**
 * The questions of the game just played, one a page (QuestionDetailsFragment: the right answer and
 * the player's): like or dislike one (kept with the bank's ratings, which the sync sends), or report
 * it on the report screen.
 */
class ReviewQuestionsActivity : SuperActivity(), View.OnClickListener {

    lateinit var binding: ActivityReviewQuestionsBinding
    private val questions = ArrayList<Question>()

    override fun doPostCreateInit() {
        super.doPostCreateInit()
        binding = ActivityReviewQuestionsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // the questions answered in the game, in its order
        GameManager.questions.take(GameManager.userAnswers.size).forEach { id ->
            App.DB().questionDao().getQuestion(id)?.let { questions.add(it) }
        }
        // Each page's fragment gets its question and position when it is created; getCount reads
        // questions, which is filled above before the adapter is set and is not changed later in
        // this screen.
        binding.questionsViewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getCount() = questions.size
            override fun getItem(position: Int): Fragment = QuestionDetailsFragment().also {
                it.question = questions[position]
                it.index = position
            }
        }
        // Moving between pages, by swipe or by the arrows, redraws the counter, the arrows and the
        // rating buttons.
        binding.questionsViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = refreshView()
        })
        listOf(binding.backImageButton, binding.previousQuestionImageButton, binding.nextQuestionImageButton,
            binding.likeButton, binding.dislikeButton, binding.reportQuestionButton).forEach { it.setOnClickListener(this) }
    }

    /**
     * This is null when the list is empty, so like, dislike and report then do nothing.
     */
    private val current: Question? get() = questions.getOrNull(binding.questionsViewPager.currentItem)

    override fun refreshView() {
        val position = binding.questionsViewPager.currentItem
        // The third of five questions is position 2 and shows "3/5"; an empty list shows "0/0"
        // rather than "1/0".
        binding.questionNumberTextView.text = "${if (questions.isEmpty()) 0 else position + 1}/${questions.size}"
        binding.previousQuestionImageButton.isEnabled = position > 0
        // With a single question both arrows are disabled, since 0 > 0 and 0 < 0 are both false.
        binding.nextQuestionImageButton.isEnabled = position < questions.size - 1
        binding.reportQuestionButton.text = localize(R.string.report)
        // If there is no rating, neither button is inverted; a rating with isLike true inverts
        // only the like button.
        val rating = current?.let { QuestionRating.getForQuestion(it.originalId, BankPreferences.getUserId()) }
        binding.likeButton.setInverted(rating?.isLike == true)
        binding.dislikeButton.setInverted(rating?.isLike == false)
    }

    override fun onClick(v: View?) {
        MediaUtils.play(1, "click", false)
        when (v?.id) {
            R.id.backImageButton -> doButtonBack()
            // The arrows are disabled at the first and last page by refreshView, so these steps
            // stay within the pages.
            R.id.previousQuestionImageButton -> binding.questionsViewPager.currentItem -= 1
            R.id.nextQuestionImageButton -> binding.questionsViewPager.currentItem += 1
            R.id.likeButton -> doButtonLike(true)
            R.id.dislikeButton -> doButtonLike(false)
            R.id.reportQuestionButton -> current?.let {
                // The report screen is given the question's originalId and version; a rating is
                // not touched here.
                startActivity(Intent(this, ReportQuestionsActivity::class.java)
                    .putExtra("intent_report_question_id", it.originalId)
                    .putExtra("intent_report_question_version", it.version))
            }
        }
    }

    /** A like or dislike; the same one again takes it back. */
    private fun doButtonLike(like: Boolean) {
        val question = current ?: return
        // The rating is looked up by the question's originalId and the bank's user id, the same
        // pair refreshView reads.
        val rating = QuestionRating.getForQuestion(question.originalId, BankPreferences.getUserId())
        // Example: with no rating, pressing like saves a new like. Pressing dislike next flips it
        // to isLike false. Pressing dislike again deletes the rating.
        when {
            rating == null -> QuestionRating().apply {
                userId = BankPreferences.getUserId()
                questionId = question.originalId
                isLike = like
            }.update()
            rating.isLike != like -> rating.apply { isLike = like }.update()
            else -> rating.delete()
        }
        // The redraw makes the buttons show the state just written.
        refreshView()
    }
}
