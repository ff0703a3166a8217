/*
 * Runs one quiz question on screen: it fills the question and answer views, animates them in,
 * takes an answer, then colours, scores and records it before leaving for the next screen.
 * Lifecycle calls and setQuestion reach doInterfaceChanges, which fades out or hides the old
 * content. realSetQuestionText then writes the texts and schedules finishInitialAnimation, whose
 * last answer fade-in calls doRealStartGame to enable the buttons and resume the timer. A tap
 * passes through onClick, doButtonAnswer, an optional confirm dialog, finishAnswerGiven and
 * showCorrectAnswer, and ends in changeScreen. Work that needs a resumed fragment is flagged and
 * replayed by onResume.
 */
package com.synotor.qqm.views.fragments

import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.aldazo.quemquersermilionario.lib.views.animation.FlipVerticalAnimation
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.daimajia.androidanimations.library.YoYo
import com.synotor.qqm.GameActivity
import com.synotor.qqm.LevelsActivity
import com.synotor.qqm.databinding.FragmentQuestionBinding
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.db.DB
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.supers.App
import com.synotor.qqm.utils.Cheats
import com.synotor.qqm.views.animation.AlphaWithBaseAnimator
import com.synotor.qqm.views.dialogs.ConfirmAnswerDialog
import com.synotor.qqm.views.dialogs.GameModeDialog
import com.synotor.qqm.views.dialogs.WatchVideoDialog
import com.synotor.qqm.views.extended.FillAnimationLinearLayout
import com.synotor.qqm.views.extended.FillAnimationTextView
import com.synotor.wmanalytics.WMAnalyticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.AccessibilityEventChecker
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.colorForId
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.utils.resId
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/**
 * Base for the question screens. Subclasses supply the layout, and the shared code checks for
 * QuestionImageFragment and QuestionSongFragment to decide whether the image or the sound views
 * are shown. It is the click listener for the four answer containers and the flip-animation
 * delegate. It casts its host activity to GameActivity without any check.
 */
@Suppress("LocalVariableName")
abstract class SuperQuestionFragment : Fragment(), View.OnClickListener, FlipVerticalAnimation.FlipAnimationDelegate {

    /**
     * Cached question. getQuestion fills it lazily from GameManager.currentQuestion, and only
     * setQuestion replaces it.
     */
    private var question: Question? = null
    /**
     * One-shot flag set by replaceQuestion. The next setQuestion call only swaps the question,
     * without resetting the entrance state, and clears the flag.
     */
    private var justSetQuestion = false
    /**
     * True once doInterfaceChanges has run for the current question. It is cleared in
     * onViewCreated and when setQuestion receives a question with a new id.
     */
    protected var hasInited: Boolean = false
    /**
     * Set when doRealStartGame runs while the fragment is not resumed; onResume clears it and
     * repeats the call.
     */
    private var doRealStart = false
    /**
     * True once the entrance sequence has begun for the current question. After that,
     * doInterfaceChanges only refreshes the texts.
     */
    protected var hasStarted = false
    /**
     * False until the first entrance of this fragment instance, so that first question is hidden
     * and shown without a fade-out. Every later entrance animates the old content out first,
     * unless animations are skipped.
     */
    private var shouldFade = false
    // Animations are also skipped while the screen reader is active
    protected var skipAnimations = false
        get() {
            // The stored flag is checked first, and realSetQuestionText clears it once it has been
            // used. The voice-over check is evaluated again on every read, so it can keep this
            // true after the field is reset.
            if (field) {
                return true
            }

            if (Utils.isVoiceOverActive()) {
                return true
            }

            return false
        }
    /**
     * Set when the delayed call in realSetQuestionText fires while the fragment is not resumed;
     * onResume then runs finishInitialAnimation.
     */
    private var _finishInitialAnimation = false
    /**
     * Assigned in onCreateView. Any method that reaches it earlier throws, and most methods here
     * catch and print that exception.
     */
    internal lateinit var binding: FragmentQuestionBinding
    /**
     * Holds the result of the first wrong pick on this question. It is kept when a heart or video
     * rescue lets the player continue, so a later right answer is stored with it. doRealStartGame
     * resets it to NO_ANSWER.
     */
    private var wrongAnswerClicked: Question.QuestionResult = Question.QuestionResult.NO_ANSWER

    /**
     * The layout inflated in onCreateView. It must contain every view that FragmentQuestionBinding
     * binds, or bind throws.
     */
    protected abstract fun getLayoutId(): Int
    protected abstract fun getNameTag(): String

    /**
     * Resets each answer's background to the normal colours and hides the eight per-player
     * correct/wrong markers, then returns the bound root.
     */
    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(getLayoutId(), container, false)
        binding = FragmentQuestionBinding.bind(v)
        val question = getQuestion()
        if (question != null) {
            val answersLayoutList = mutableListOf<View>()
            (1..question.originalAnswers.size).forEach { i ->
                val strFor = "answer" + getLetter(i) + "TextView"
                // Answer views are looked up by name so one loop serves every letter; for example,
                // i = 3 builds answerCTextView.
                val id = resId(strFor, "id")

                // When the text view has no background of its own, its parent carries the coloured
                // shape, and the parent is what gets recoloured.
                var layoutViewLayout = binding.rootView.findViewById<View>(id)!!
                if (layoutViewLayout.background == null) {
                    layoutViewLayout = layoutViewLayout.parent as View
                }
                answersLayoutList.add(layoutViewLayout)
            }
            // mutate gives each view its own drawable state, so recolouring one answer does not
            // change other views that share the same drawable resource.
            answersLayoutList.forEach { layoutViewLayout ->
                layoutViewLayout.background = layoutViewLayout.background!!.mutate()
                Game.changeBackgroundColor(layoutViewLayout, ANSWER_BACKGROUND_NORMAL, ANSWER_BACKGROUND_SHADOW)
            }
        }
        // The per-player correct/wrong markers start hidden for every answer.
        binding.correctWrongAnswerAPlayer1ImageView.visibility = View.GONE
        binding.correctWrongAnswerAPlayer2ImageView.visibility = View.GONE
        binding.correctWrongAnswerBPlayer1ImageView.visibility = View.GONE
        binding.correctWrongAnswerBPlayer2ImageView.visibility = View.GONE
        binding.correctWrongAnswerCPlayer1ImageView.visibility = View.GONE
        binding.correctWrongAnswerCPlayer2ImageView.visibility = View.GONE
        binding.correctWrongAnswerDPlayer1ImageView.visibility = View.GONE
        binding.correctWrongAnswerDPlayer2ImageView.visibility = View.GONE

        return binding.rootView
    }

    /**
     * Clearing hasInited lets a recreated view run the entrance again. doInterfaceChanges does
     * nothing here unless the fragment is already resumed.
     */
    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hasInited = false
        doInterfaceChanges()
    }

    /**
     * Runs the entrance if onViewCreated came too early, then replays the start and animation
     * steps that were postponed while the fragment was not resumed.
     */
    final override fun onResume() {
        super.onResume()
        doInterfaceChanges()

        // A start postponed by doRealStartGame is replayed once, after the entrance check above
        // has run.
        if (this.doRealStart) {
            this.doRealStart = false
            this.doRealStartGame()
        }

        // The flag is cleared before the call, so a failing animation is not tried again on the
        // next resume.
        if (this._finishInitialAnimation) {
            this._finishInitialAnimation = false
            try {
                finishInitialAnimation()
            } catch (e: Exception) {
            }

        }

    }

    /**
     * Runs at most once per question. It needs a resumed fragment, a question and a view, and
     * hasInited blocks repeats until setQuestion or onViewCreated clears it. On the first run for
     * a question it starts the entrance; on later runs it only rewrites the texts. Either way it
     * registers the four answer containers as click targets and returns true. It returns false
     * when it did nothing.
     */
    open fun doInterfaceChanges(): Boolean {

        if (this.isResumed && !this.hasInited && getQuestion() != null && this.view != null) {
            this.hasInited = true
            try {
                // The entrance calls rotateTimer(false, false) once per question.
                // finishInitialAnimation later calls rotateTimer(true, isFirstQuestion).
                if (!hasStarted) {
                    this.hasStarted = true

                    (activity as GameActivity).rotateTimer(false, false)

                    // Each answer's animated view is the text view, or its parent when the text
                    // view has no background.
                    val a = if (binding.answerATextView.background == null) binding.answerATextView.parent as View else binding.answerATextView
                    val b = if (binding.answerBTextView.background == null) binding.answerBTextView.parent as View else binding.answerBTextView
                    val c = if (binding.answerCTextView.background == null) binding.answerCTextView.parent as View else binding.answerCTextView
                    val d = if (binding.answerDTextView.background == null) binding.answerDTextView.parent as View else binding.answerDTextView

                    // Later entrances animate the old question, media and answers from their
                    // current alpha, for 500 ms after a 400 ms delay; the debug log labels this a
                    // fade-out. Only the question view's onEnd writes the new text, so the texts
                    // change after that animation finishes.
                    if (this.shouldFade && !skipAnimations) {
                        if (BaseApp.isDebug()) {
                            Log.e("questionAlpha", "FadeOut")
                        }

                        YoYo.with(AlphaWithBaseAnimator(2, binding.questionTextView.alpha))
                                .duration(500).delay(400)
                                .onEnd {
                                    realSetQuestionText()
                                }
                                .playOn(binding.questionTextView)


                        // The media block depends on the subclass. Image questions show the image
                        // view, song questions show the sound and volume animations, and any other
                        // type hides the container.
                        if (this is QuestionImageFragment) {
                            binding.soundImageQuestionContainer.visibility = View.VISIBLE
                            binding.questionImageView.visibility = View.VISIBLE
                            binding.questionSoundAnimationView.visibility = View.GONE
                            binding.volumeIndicatorAnimationView.visibility = View.GONE

                            YoYo.with(AlphaWithBaseAnimator(2, binding.questionImageView.alpha))
                                    .duration(500).delay(400)
                                    .playOn(binding.questionImageView)

                        } else if (this is QuestionSongFragment) {
                            binding.soundImageQuestionContainer.visibility = View.VISIBLE
                            binding.questionImageView.visibility = View.GONE
                            binding.questionSoundAnimationView.visibility = View.VISIBLE
                            binding.volumeIndicatorAnimationView.visibility = View.VISIBLE

                            YoYo.with(AlphaWithBaseAnimator(2, binding.questionSoundAnimationView.alpha))
                                    .duration(500).delay(400)
                                    .playOn(binding.questionSoundAnimationView)

                            YoYo.with(AlphaWithBaseAnimator(2, binding.volumeIndicatorAnimationView.alpha))
                                    .duration(500).delay(400)
                                    .playOn(binding.volumeIndicatorAnimationView)


                        } else {
                            binding.soundImageQuestionContainer.visibility = View.GONE
                        }

                        YoYo.with(AlphaWithBaseAnimator(2, a.alpha))
                                .duration(500).delay(400)
                                .playOn(a)

                        YoYo.with(AlphaWithBaseAnimator(2, b.alpha))
                                .duration(500).delay(400)
                                .playOn(b)

                        YoYo.with(AlphaWithBaseAnimator(2, c.alpha))
                                .duration(500).delay(400)
                                .playOn(c)

                        YoYo.with(AlphaWithBaseAnimator(2, d.alpha))
                                .duration(500).delay(400)
                                .playOn(d)

                    } else {
                        // First entrance: mark later entrances to fade, hide the question and
                        // answers at alpha 0.001 and disable the buttons, then write the texts
                        // straight away.
                        this.shouldFade = true
                        binding.questionTextView.alpha = 0.001f

                        a.alpha = 0.001f
                        b.alpha = 0.001f
                        c.alpha = 0.001f
                        d.alpha = 0.001f
                        reloadButtonState(isEnabled = false, isNewQuestion = true)

                        if (this is QuestionImageFragment) {
                            binding.questionImageView.alpha = 0.001f
                            binding.soundImageQuestionContainer.visibility = View.VISIBLE
                            binding.questionImageView.visibility = View.VISIBLE
                            binding.questionSoundAnimationView.visibility = View.GONE
                            binding.volumeIndicatorAnimationView.visibility = View.GONE
                        } else if (this is QuestionSongFragment) {
                            binding.questionSoundAnimationView.alpha = 0.001f
                            binding.volumeIndicatorAnimationView.alpha = 0.001f
                            binding.soundImageQuestionContainer.visibility = View.VISIBLE
                            binding.questionImageView.visibility = View.GONE
                            binding.questionSoundAnimationView.visibility = View.VISIBLE
                            binding.volumeIndicatorAnimationView.visibility = View.VISIBLE
                        } else {
                            binding.soundImageQuestionContainer.visibility = View.GONE
                        }

                        realSetQuestionText()
                    }

                } else {
                    // The entrance has already begun, so only the question, the answers and their
                    // descriptions are rewritten.
                    val question = getQuestion()
                    if (question != null) {

                        binding.questionTextView.text = question.question

                        question.answers.forEachIndexed { index, s ->
                            val strFor = "answer" + getLetter(index + 1) + "TextView"
                            val id = resId(strFor, "id")
                            val textView = binding.rootView.findViewById<TextView>(id)
                            textView?.text = s

                            // The text view is read out with the plain answer, and its parent with
                            // a letter prefix; for example, index 1 gives "B: " followed by the
                            // answer.
                            textView?.contentDescription = s

                            val layoutViewLayout = if (textView?.parent is View) textView.parent as View else null
                            layoutViewLayout?.contentDescription = getLetter(index + 1) + ": " + s
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Listeners go on the containers, and onClick maps each container id back to its text
            // view.
            binding.answerAContainer.setOnClickListener(this)
            binding.answerBContainer.setOnClickListener(this)
            binding.answerCContainer.setOnClickListener(this)
            binding.answerDContainer.setOnClickListener(this)

            return true
        } else {
            return false
        }
    }

    /**
     * Fades the question in, except on the game's first question, and then fades the four answers
     * in one after another; the last fade's end starts play. For a later question, the question
     * takes 400 ms and the answers start at 400, 550, 700 and 850 ms, 150 ms each, so play begins
     * at 1000 ms. On the first question the answers start at 0, 150, 300 and 450 ms, and play
     * begins at 600 ms.
     */
    fun finishInitialAnimation() {
        try {
            val questionAlpha = 400L

            // A GameManager.currentQuestionIndex of 0 marks the first question. It decides both
            // the question fade-in and the answer offset.
            val isNotFirstQuestion = GameManager.currentQuestionIndex != 0
            if (isNotFirstQuestion) {
                binding.questionTextView.alpha = 0.001f
                YoYo.with(AlphaWithBaseAnimator()).duration(questionAlpha)
                        .playOn(binding.questionTextView)


                if (this is QuestionImageFragment) {
                    binding.soundImageQuestionContainer.visibility = View.VISIBLE
                    binding.questionImageView.visibility = View.VISIBLE
                    binding.questionSoundAnimationView.visibility = View.GONE
                    binding.volumeIndicatorAnimationView.visibility = View.GONE

                    binding.questionImageView.alpha = 0.001f
                    YoYo.with(AlphaWithBaseAnimator(1, 0.001f)).duration(questionAlpha)
                            .playOn(binding.questionImageView)
                } else if (this is QuestionSongFragment) {
                    binding.soundImageQuestionContainer.visibility = View.VISIBLE
                    binding.questionImageView.visibility = View.GONE
                    binding.questionSoundAnimationView.visibility = View.VISIBLE
                    binding.volumeIndicatorAnimationView.visibility = View.VISIBLE

                    binding.questionSoundAnimationView.alpha = 0.001f
                    binding.volumeIndicatorAnimationView.alpha = 0.001f
                    YoYo.with(AlphaWithBaseAnimator(1, 0.001f)).duration(questionAlpha)
                            .playOn(binding.questionSoundAnimationView)

                    YoYo.with(AlphaWithBaseAnimator(1, 0.001f)).duration(questionAlpha)
                            .playOn(binding.volumeIndicatorAnimationView)
                } else {
                    binding.soundImageQuestionContainer.visibility = View.GONE
                }
            }

            val answerBaseDuration = 150L
            // Answers wait for the question fade-in, except on the first question
            val answerBaseOffset = if (isNotFirstQuestion) questionAlpha else 0L
            val a = if (binding.answerATextView.background == null) binding.answerATextView.parent as View else binding.answerATextView
            val b = if (binding.answerBTextView.background == null) binding.answerBTextView.parent as View else binding.answerBTextView
            val c = if (binding.answerCTextView.background == null) binding.answerCTextView.parent as View else binding.answerCTextView
            val d = if (binding.answerDTextView.background == null) binding.answerDTextView.parent as View else binding.answerDTextView

            // Answers are hidden before their staggered fade-ins, so no answer shows before its
            // slot.
            a.alpha = 0.001f
            b.alpha = 0.001f
            c.alpha = 0.001f
            d.alpha = 0.001f

            YoYo.with(AlphaWithBaseAnimator(1, 0.001f)).duration(answerBaseDuration).delay(answerBaseOffset)
                    .playOn(a)

            YoYo.with(AlphaWithBaseAnimator(1, 0.001f)).duration(answerBaseDuration).delay(answerBaseOffset + answerBaseDuration)
                    .playOn(b)

            YoYo.with(AlphaWithBaseAnimator(1, 0.001f)).duration(answerBaseDuration).delay(answerBaseOffset + (2 * answerBaseDuration))
                    .playOn(c)

            // Only D's animation has an onEnd. When it ends, the buttons are enabled, user input
            // is turned on and the game clock resumes.
            YoYo.with(AlphaWithBaseAnimator(1, 0.001f)).duration(answerBaseDuration).delay(answerBaseOffset + (3 * answerBaseDuration))
                    .onEnd {
                        this@SuperQuestionFragment.doRealStartGame()
                        (activity as GameActivity).isGameUserInteractionOn = true
                        (activity as GameActivity).resumeGameTime()
                    }
                    .playOn(d)

            (activity as GameActivity).rotateTimer(true, !isNotFirstQuestion)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Calls doExtraInit and writes the question and answers. It then either starts play at once
     * when animations are skipped, or schedules finishInitialAnimation after 400 ms on the first
     * question and 1000 ms otherwise. getQuestion must not return null here; otherwise the !!
     * throws and the catch prints the exception.
     */
    fun realSetQuestionText() {
        try {
            doExtraInit()
            binding.questionTextView.text = getQuestion()!!.question
            // Only as many answer views as there are answers get filled; for example, two answers
            // leave C and D holding their earlier text.
            getQuestion()!!.answers.forEachIndexed { index, s ->
                val strFor = "answer" + getLetter(index + 1) + "TextView"
                val id = resId(strFor, "id")
                val textView = binding.root.findViewById<TextView>(id)
                textView?.text = s

                textView?.contentDescription = s

                val layoutViewLayout = if (textView?.parent is View) textView.parent as View else null
                layoutViewLayout?.contentDescription = getLetter(index + 1) + ": " + s
            }

            // The first question of a game shows its question and media at once, without the
            // fade-in that finishInitialAnimation gives later questions. Its answers are still
            // faded in unless animations are skipped.
            val isFirstQuestion = GameManager.currentQuestionIndex == 0
            if (isFirstQuestion || skipAnimations) {
                val a = if (binding.answerATextView.background == null) binding.answerATextView.parent as View else binding.answerATextView
                val b = if (binding.answerBTextView.background == null) binding.answerBTextView.parent as View else binding.answerBTextView
                val c = if (binding.answerCTextView.background == null) binding.answerCTextView.parent as View else binding.answerCTextView
                val d = if (binding.answerDTextView.background == null) binding.answerDTextView.parent as View else binding.answerDTextView
                binding.questionTextView.alpha = 1f

                if (this is QuestionImageFragment) {

                    binding.questionImageView.alpha = 1f
                    binding.soundImageQuestionContainer.visibility = View.VISIBLE
                    binding.questionImageView.visibility = View.VISIBLE
                    binding.questionSoundAnimationView.visibility = View.GONE
                    binding.volumeIndicatorAnimationView.visibility = View.GONE
                } else if (this is QuestionSongFragment) {

                    binding.questionSoundAnimationView.alpha = 1f
                    binding.volumeIndicatorAnimationView.alpha = 1f
                    binding.soundImageQuestionContainer.visibility = View.VISIBLE
                    binding.questionImageView.visibility = View.GONE
                    binding.questionSoundAnimationView.visibility = View.VISIBLE
                    binding.volumeIndicatorAnimationView.visibility = View.VISIBLE
                } else {
                    binding.soundImageQuestionContainer.visibility = View.GONE
                }

                if (skipAnimations) {
                    a.alpha = 1f
                    b.alpha = 1f
                    c.alpha = 1f
                    d.alpha = 1f
                }

            }

            // Skipping animations starts play immediately and clears the stored flag. While
            // voice-over is active, the getter still reports true.
            if (skipAnimations) {

                this.skipAnimations = false
                this@SuperQuestionFragment.doRealStartGame()
                (activity as GameActivity).isGameUserInteractionOn = true
                (activity as GameActivity).resumeGameTime()
            } else {
                // The post runs later. If the fragment has paused by then, _finishInitialAnimation
                // hands the animation over to onResume.
                view?.postDelayed({
                    if (this@SuperQuestionFragment.isResumed) {
                        finishInitialAnimation()
                    } else {
                        _finishInitialAnimation = true
                    }
                }, if (isFirstQuestion) 400 else 1000)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hook called before the texts are written, in realSetQuestionText and in replaceQuestion.
     */
    protected open fun doExtraInit() {
        //do nothing
    }

    /**
     * Puts the question into play. It resets the recorded wrong pick, calls doExtraEndAnimation
     * and enables each answer view. When the fragment is not resumed it only sets doRealStart, so
     * onResume repeats the call. It returns early when there is no question.
     */
    fun doRealStartGame() {
        try {

            wrongAnswerClicked = Question.QuestionResult.NO_ANSWER

            if (this.isResumed) {

                doExtraEndAnimation()
                val question = this.getQuestion() ?: return
                (1..question.originalAnswers.size).forEach { i ->
                    val strFor = "answer" + getLetter(i) + "TextView"
                    val id = resId(strFor, "id")
                    val buttonView = binding.rootView.findViewById<View>(id)
                    buttonView?.isEnabled = true

                    // Cheat mode highlights the correct answer
                    if (Cheats.CHEATS_ACTIVATED && Cheats.CHEATS_SHOW_CORRECT_ANSWER) {
                        // Answers are matched by text against correctAnswer. i is 1-based, so
                        // answers[i - 1] belongs to the i-th letter.
                        val correctAnswer = question.correctAnswer
                        if (question.answers[i - 1] == correctAnswer) {
                            val layoutViewLayout = if (buttonView?.background == null) buttonView?.parent as? View else buttonView

                            Game.changeBackgroundColor(layoutViewLayout, ANSWER_BACKGROUND_CORRECT)
                        }
                    }

                }

                // With a screen reader on, focus moves to the question text so it is read first.
                if (Utils.isVoiceOverActive()) {
                    AccessibilityEventChecker.focusOnView(binding.questionTextView)
                }

            } else {
                this.doRealStart = true
            }
            System.gc()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Resets each answer view to its idle look (no offset, scale 1, fill progress 0, normal
     * colours, no compound drawables) and sets its enabled state. When isNewQuestion is false,
     * answers the question marks as hidden are dimmed to 0.3 and otherwise left alone, so they
     * keep their earlier enabled state. Visible answers go back to alpha 1.
     */
    fun reloadButtonState(isEnabled: Boolean, isNewQuestion: Boolean) {
        try {
            val question = this.getQuestion()
            if (question != null) {
                (1..question.originalAnswers.size).forEach { i ->
                    val strFor = "answer" + getLetter(i) + "TextView"
                    val id = resId(strFor, "id")
                    val buttonView = binding.rootView.findViewById<View>(id)

                    // When the text view has no background, its parent is reset too and a
                    // ValueAnimator kept in the text view's tag is cancelled. If the parent also
                    // has no background, the grandparent is recoloured.
                    if (buttonView?.background == null) {
                        var layoutViewLayout = buttonView?.parent as? View
                        if (!isNewQuestion) {
                            if (question.isAnswerVisible(i - 1)) {
                                layoutViewLayout?.alpha = 1f
                            } else {
                                layoutViewLayout?.alpha = 0.3f
                                // This skips only the current answer; the loop continues with the
                                // next one.
                                return@forEach
                            }
                        }
                        layoutViewLayout?.translationX = 0f
                        layoutViewLayout?.scaleY = 1f
                        layoutViewLayout?.scaleX = 1f

                        if (layoutViewLayout is FillAnimationLinearLayout) {
                            layoutViewLayout.setProgress(0f)
                        } else if (layoutViewLayout is FillAnimationTextView) {
                            layoutViewLayout.setProgress(0f)
                        }

                        if (buttonView?.tag is ValueAnimator) {
                            (buttonView.tag as? ValueAnimator)?.cancel()
                        }

                        if (layoutViewLayout?.background == null) {
                            layoutViewLayout = layoutViewLayout?.parent as? View
                        }
                        Game.changeBackgroundColor(layoutViewLayout, ANSWER_BACKGROUND_NORMAL, ANSWER_BACKGROUND_SHADOW)

                    }

                    // The same visibility rule applied to the text view itself.
                    if (!isNewQuestion) {
                        if (question.isAnswerVisible(i - 1)) {
                            buttonView?.alpha = 1f
                        } else {
                            buttonView?.alpha = 0.3f
                            return@forEach
                        }
                    }
                    buttonView?.isEnabled = isEnabled

                    buttonView?.translationX = 0f
                    buttonView?.scaleY = 1f
                    buttonView?.scaleX = 1f

                    if (buttonView is FillAnimationLinearLayout) {
                        buttonView.setProgress(0f)
                    } else if (buttonView is FillAnimationTextView) {
                        buttonView.setProgress(0f)
                    }

                    val layoutViewLayout = if (buttonView?.background == null) buttonView?.parent as? View else buttonView

                    Game.changeBackgroundColor(layoutViewLayout, ANSWER_BACKGROUND_NORMAL, ANSWER_BACKGROUND_SHADOW)

                    if (buttonView is TextView) {
                        buttonView.setCompoundDrawables(null, null, null, null)
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns the cached question and loads GameManager.currentQuestion only while nothing is
     * cached. Later changes in GameManager reach the fragment only through setQuestion or
     * replaceQuestion.
     */
    fun getQuestion(): Question? {
        if (this.question == null) {
            this.question = GameManager.currentQuestion
        }
        return this.question
    }

    /**
     * A question with a new id resets hasInited and hasStarted, so doInterfaceChanges runs the
     * entrance again; the same id again does nothing. After replaceQuestion has set
     * justSetQuestion, the question is swapped without any reset, whatever its id.
     */
    fun setQuestion(question: Question) {
        if (justSetQuestion) {
            justSetQuestion = false
            this.question = question
            return
        }
        // Sameness is decided by id alone, so an object with the same id is ignored even if its
        // texts differ.
        if (this.question == null || this.question!!.id != question.id) {
            this.question = question

            this.hasInited = false
            this.hasStarted = false

            // With animations skipped, nothing will animate the old content out. So the question,
            // answers and media are hidden at alpha 0.001 right here, fills are reset and running
            // view animations are cleared.
            if (skipAnimations) {

                try {
                    val a = if (binding.answerATextView.background == null) binding.answerATextView.parent as View else binding.answerATextView
                    val b = if (binding.answerBTextView.background == null) binding.answerBTextView.parent as View else binding.answerBTextView
                    val c = if (binding.answerCTextView.background == null) binding.answerCTextView.parent as View else binding.answerCTextView
                    val d = if (binding.answerDTextView.background == null) binding.answerDTextView.parent as View else binding.answerDTextView

                    binding.questionTextView.alpha = 0.001f
                    a.alpha = 0.001f
                    b.alpha = 0.001f
                    c.alpha = 0.001f
                    d.alpha = 0.001f

                    if (a is FillAnimationLinearLayout) {
                        a.setProgress(0f)
                    } else if (a is FillAnimationTextView) {
                        a.setProgress(0f)
                    }

                    if (b is FillAnimationLinearLayout) {
                        b.setProgress(0f)
                    } else if (b is FillAnimationTextView) {
                        b.setProgress(0f)
                    }

                    if (c is FillAnimationLinearLayout) {
                        c.setProgress(0f)
                    } else if (c is FillAnimationTextView) {
                        c.setProgress(0f)
                    }

                    if (d is FillAnimationLinearLayout) {
                        d.setProgress(0f)
                    } else if (d is FillAnimationTextView) {
                        d.setProgress(0f)
                    }

                    if (this is QuestionImageFragment) {
                        binding.questionImageView.clearAnimation()
                        binding.questionImageView.alpha = 0.001f
                        binding.soundImageQuestionContainer.visibility = View.VISIBLE
                        binding.questionImageView.visibility = View.VISIBLE
                        binding.questionSoundAnimationView.visibility = View.GONE
                        binding.volumeIndicatorAnimationView.visibility = View.GONE
                    } else if (this is QuestionSongFragment) {
                        binding.questionSoundAnimationView.clearAnimation()
                        binding.questionSoundAnimationView.alpha = 0.001f
                        binding.volumeIndicatorAnimationView.clearAnimation()
                        binding.volumeIndicatorAnimationView.alpha = 0.001f
                        binding.soundImageQuestionContainer.visibility = View.VISIBLE
                        binding.questionImageView.visibility = View.GONE
                        binding.questionSoundAnimationView.visibility = View.VISIBLE
                        binding.volumeIndicatorAnimationView.visibility = View.VISIBLE
                    } else {
                        binding.soundImageQuestionContainer.visibility = View.GONE
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Runs the entrance now if the fragment is resumed; otherwise onResume does it.
            this.doInterfaceChanges()
        }
    }

    /**
     * Swaps in another question mid-play without the entrance sequence. setQuestion skips its
     * reset, the buttons are re-enabled with hidden answers dimmed, the texts are rewritten and
     * doRealStartGame puts the question into play.
     */
    fun replaceQuestion(question: Question) {
        try {
            justSetQuestion = true
            setQuestion(question)
            doExtraInit()
            reloadButtonState(isEnabled = true, isNewQuestion = false)

            // The texts are written directly; realSetQuestionText and its delayed animation are
            // not used here.
            binding.questionTextView.text = question.question

            question.answers.forEachIndexed { index, s ->
                val strFor = "answer" + getLetter(index + 1) + "TextView"
                val id = resId(strFor, "id")
                val textView = binding.rootView.findViewById<TextView>(id)
                textView?.text = s

                textView?.contentDescription = s

                val layoutViewLayout = if (textView?.parent is View) textView.parent as View else null
                layoutViewLayout?.contentDescription = getLetter(index + 1) + ": " + s
            }

            doRealStartGame()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Colours every answer's background with the heart-lifeline colour while active, or back to
     * normal otherwise. With hidePressed, the answer whose text equals the correct answer
     * (ignoring case) is left untouched. The coloured view is the text view's parent, or the
     * grandparent when the parent has no background.
     */
    fun heartLifelineButtonState(active: Boolean, hidePressed: Boolean) {
        try {
            val question = this.getQuestion()
            if (question != null) {
                (1..question.originalAnswers.size).forEach { i ->
                    val strFor = "answer" + getLetter(i) + "TextView"
                    val id = resId(strFor, "id")
                    val buttonView = binding.rootView.findViewById<AppCompatTextView>(id)
                    val layoutViewLayout = if (buttonView?.parent is View) buttonView.parent as View else null
                    if (hidePressed && buttonView!!.text.toString().equals(question.correctAnswer, true)) {
                        return@forEach
                    }
                    val backgroundView = if (layoutViewLayout?.background == null) layoutViewLayout?.parent as? View else layoutViewLayout
                    Game.changeBackgroundColor(backgroundView,
                            if (active) ANSWER_BACKGROUND_HEART_LIFELINE else ANSWER_BACKGROUND_NORMAL, ANSWER_BACKGROUND_SHADOW)

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Hook run on the main thread after an answer has been judged, before the screen changes.
     */
    open fun onQuestionPaused() {
        //do nothing
    }

    /**
     * Hook run from onHalfAnimationCompleted when a flip animation reaches its midpoint callback.
     */
    open fun onQuestionResumed() {
        //do nothing
    }

    /**
     * Disables each answer text view; views that are not found are skipped by the safe call.
     */
    fun disableButtonState() {
        try {
            val question = this.getQuestion()
            if (question != null) {
                val list = (1..question.originalAnswers.size).map {
                    val strFor = "answer" + getLetter(it) + "TextView"
                    val id = resId(strFor, "id")
                    binding.rootView.findViewById<View>(id)
                }
                list.forEach {
                    it?.isEnabled = false
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Judges the picked answer. A match with correctAnswer (ignoring case) turns the answer green,
     * uses up an active heart lifeline, plays a sound chosen by the next level's score, stores the
     * result and moves on. A wrong pick records the first wrong choice and, outside bonus, hands
     * off to the heart lifeline or a video offer. Otherwise continueWrongQuestion ends the
     * question.
     */
    fun showCorrectAnswer(textView: TextView) {
        try {
            val question = this.getQuestion() ?: return

            closeAllPopUps()

            var layoutViewLayout: View = textView

            // correctAnswerIndex values 0, 1 and 2 map to A, B and C; any other value, including
            // an out-of-range one, selects D.
            val correctAnswerTextView = when (question.correctAnswerIndex) {
                0 -> {
                    binding.answerATextView
                }
                1 -> {
                    binding.answerBTextView
                }
                2 -> {
                    binding.answerCTextView
                }
                else -> {
                    binding.answerDTextView
                }
            }

            Game.removeAnimations(correctAnswerTextView)
            disableButtonState()
            val textViewAnswer = textView.text.toString()
            // The cheat path accepts any answer view with a positive id.
            if (textViewAnswer.equals(question.correctAnswer, true) ||
                    (Cheats.CHEATS_ACTIVATED && Cheats.CHEATS_ALWAYS_CORRECT && textView.id > 0)) {
                try {
                    if (layoutViewLayout.background == null) {
                        layoutViewLayout = layoutViewLayout.parent as View
                    }

                    Game.changeBackgroundColor(layoutViewLayout, ANSWER_BACKGROUND_CORRECT)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // An active heart lifeline is used up here on a right answer, recorded as
                // GameManager.usedLifeline(0).
                if (GameManager.isHearLifelineActive && GameManager.hasHeartLifeline) {
                    GameManager.usedLifeline(0)
                    GameManager.isHearLifelineActive = false
                }

                // The score is looked up for the next index; for example, question index 4 uses
                // scoreForIndex(5). A score of 800 or more plays the stronger sound.
                val score = GameManager.scoreForIndex(GameManager.currentQuestionIndex + 1)

                MediaUtils.play(1, if (score >= 800) "greatExcellent" else "correctAnswer", false)
                // A question counts as plainly CORRECT only when no answer was hidden. Otherwise
                // the stored result is the earlier wrong pick, which is NO_ANSWER if there was
                // none.
                var allVisible = true
                question.originalAnswers.forEachIndexed { index, _ ->
                    if (!question.isAnswerVisible(index)) {
                        allVisible = false
                    }
                }
                App.DB().updateQuestionStats(question, if (allVisible) Question.QuestionResult.CORRECT else this.wrongAnswerClicked)

                val doTransition = Runnable { changeScreen(NextScreenType.NEXT_QUESTION_WITH_RIGHT_ANSWER, false) }
                val realStart = Runnable { onQuestionPaused() }
                // Both blocks are dispatched to the main thread. When this method runs on the main
                // thread, as it does from finishAnswerGiven, they run after it returns, so
                // endQuestion below is called first.
                GlobalScope.launch {
                    withContext(Dispatchers.Main) { realStart.run() }
                }
                GlobalScope.launch {
                    withContext(Dispatchers.Main) { doTransition.run() }
                }
                GameManager.endQuestion(GameManager.currentQuestionIndex, score.toLong(), question.realCategory, question.correctAnswer, question)
            } else {
                MediaUtils.play(1, "wrongAnswer", false)

                // Only the first wrong pick is recorded. The picked view is matched to its letter,
                // then mapped through getIndexForAnswer and DB.getResultForIndex.
                if (textView.text != "" && wrongAnswerClicked == Question.QuestionResult.NO_ANSWER) {
                    (1..question.originalAnswers.size).forEach { i ->
                        val strFor = "answer" + getLetter(i) + "TextView"
                        val id = resId(strFor, "id")
                        if (binding.rootView.findViewById<TextView>(id) == textView) {
                            wrongAnswerClicked = DB.getResultForIndex(question.getIndexForAnswer(i - 1))
                        }
                    }
                }

                if (textView.text != "") {
                    // A video rescue needs GameManager to allow it and a mode other than
                    // multiplayer. Bonus questions get neither rescue.
                    val canWatchVideo = GameManager.canWatchVideo &&
                            PreferencesManager.selectedGameMode != GameModeDialog.GameModeDialogAction.MULTIPLAYER
                    // A wrong answer can still be saved by the heart lifeline or by watching a video
                    if ((canWatchVideo || GameManager.isHearLifelineActive && GameManager.hasHeartLifeline) && !GameManager.isBonus) {
                        // The heart lifeline is preferred over the video. Either way the method
                        // returns without ending the question here.
                        if (GameManager.isHearLifelineActive && GameManager.hasHeartLifeline) {
                            (activity as GameActivity).usedExtraLife(textView, true)
                        } else {
                            val gameActivity = activity as GameActivity
                            gameActivity._tempBtn = textView
                            val watchVideoDialog = WatchVideoDialog(gameActivity)
                            gameActivity.watchVideoDialog = watchVideoDialog
                            watchVideoDialog.showDialog(gameActivity)
                        }
                        return
                    }
                }
                // Reached for a wrong pick with no rescue available, and for an answer with empty
                // text.
                continueWrongQuestion(textView, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Leaves the question. A quitter ends the game. A right answer below the last level returns to
     * LevelsActivity: in a normal game index 14 continues while index 15 ends, and in bonus only
     * index 0 continues. The one-answer cheat ends the game on any right answer. Wrong answers and
     * the last level end the game, log the level end and call tryToEndGame.
     */
    fun changeScreen(type: NextScreenType, skipVoiceOverPopUp: Boolean) {
        if (activity == null) {
            return
        }

        // With a screen reader, the correct answer is read out before leaving the question
        if (!skipVoiceOverPopUp && type == NextScreenType.NEXT_QUESTION_WITH_WRONG_ANSWER && Utils.isVoiceOverActive()) {
            // The dialog's OK button calls back with skipVoiceOverPopUp set to true, so the second
            // pass goes on to the transition.
            InfoDialog.show(requireActivity())
            val correctAnswer = getQuestion()?.correctAnswer ?: ""
            InfoDialog.setMessage(localize(R.string.correctAnswer) + " " + correctAnswer)
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { changeScreen(type, true) }, 1)
            return
        }

        if (activity != null) {
            val gameActivity = activity as GameActivity
            val isRightAnswer = type == NextScreenType.NEXT_QUESTION_WITH_RIGHT_ANSWER
            // A player marked as a quitter ends the game whatever the answer type.
            if (gameActivity._isQuitter) {
                GameManager.endTheGame(true)
                gameActivity.tryToEndGame(false)
            } else {
                if (isRightAnswer) {
                    if (GameManager.currentQuestionIndex < (if (GameManager.isBonus) 1 else 15)
                            && (!Cheats.CHEATS_ACTIVATED || !Cheats.CHEATS_ONE_ANSWER_TO_WIN)) {
                        Utils.startActivity(gameActivity, LevelsActivity::class.java, null)
                        gameActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        gameActivity.finish()
                        return
                    }
                }
                GameManager.endTheGame(false)
                WMAnalyticsManager.logLevelEnd(App.user.currentLevel.toString(), GameManager.score.toInt(), true, false, null)
                gameActivity.tryToEndGame(false)
            }
        }
    }

    /**
     * Hook called at the start of showCorrectAnswer.
     */
    open fun closeAllPopUps() {
        //do nothing
    }

    /**
     * Ends a question without a right answer. textView is the wrong pick, or null when there was
     * none; it turns red and the correct answer turns green. The stats get the wrong pick's
     * result, else QUIT when hasEnded is true, else TIME_ENDED, and the wrong-answer transition
     * follows. GameManager.endQuestion receives score 0 and the wrong answer's text, or an empty
     * string.
     */
    fun continueWrongQuestion(textView: TextView?, hasEnded: Boolean) {
        try {
            val layoutViewLayout = if (textView?.background == null) textView?.parent as? View else textView
            if (layoutViewLayout is FillAnimationLinearLayout) {
                layoutViewLayout.setProgress(0f)
            } else if (layoutViewLayout is FillAnimationTextView) {
                layoutViewLayout.setProgress(0f)
            }

            Game.changeBackgroundColor(layoutViewLayout, ANSWER_BACKGROUND_WRONG)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val question = getQuestion() ?: return

        // Stays -1 when textView matches no answer view, which selects the QUIT or TIME_ENDED
        // result below.
        var wrongAnswerIndex = -1

        (1..question.originalAnswers.size).forEachIndexed { index, i ->
            val strFor = "answer" + getLetter(i) + "TextView"
            // forEachIndexed pairs the 0-based index with the 1-based i; for example, index 2 goes
            // with i = 3 and answerCTextView.
            val id = resId(strFor, "id")
            val buttonView = binding.rootView.findViewById<TextView>(id)
            if (buttonView == textView) {
                wrongAnswerIndex = question.getIndexForAnswer(index)
            }
            // The correct answer is found by its text (ignoring case) and coloured green.
            val textViewAnswer = buttonView.text.toString()
            if (textViewAnswer.equals(question.correctAnswer, true)) {
                val layoutViewLayout = if (buttonView.background == null) buttonView.parent as View else buttonView
                if (layoutViewLayout is FillAnimationLinearLayout) {
                    layoutViewLayout.setProgress(0f)
                } else if (layoutViewLayout is FillAnimationTextView) {
                    layoutViewLayout.setProgress(0f)
                }

                Game.changeBackgroundColor(layoutViewLayout, ANSWER_BACKGROUND_CORRECT)
            }

        }
        App.DB().updateQuestionStats(question, if (wrongAnswerIndex != -1) DB.getResultForIndex(wrongAnswerIndex) else if (hasEnded) Question.QuestionResult.QUIT else Question.QuestionResult.TIME_ENDED)

        // onQuestionPaused is skipped only when hasEnded is true and there is no picked answer
        // text.
        if (!hasEnded || textView != null && textView.text != "") {
            val realStart = {
                onQuestionPaused()
            }
            GlobalScope.launch {
                withContext(Dispatchers.Main) { realStart.invoke() }
            }
        }

        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                changeScreen(NextScreenType.NEXT_QUESTION_WITH_WRONG_ANSWER, false)
            }
        }
        // When called from the main thread, this runs before the main-thread blocks launched
        // above.
        GameManager.endQuestion(GameManager.currentQuestionIndex, 0, question.realCategory, if (wrongAnswerIndex == -1) "" else question.answerForMultiPlayerIndex(wrongAnswerIndex), question)

    }

    /**
     * Ignores taps while GameActivity has user interaction off. Otherwise it plays the click sound
     * and passes the tapped container's text view to doButtonAnswer; other ids do nothing.
     */
    override fun onClick(view: View?) {
        if (view == null) {
            return
        }
        if (activity == null) {
            return
        }
        if (!(activity as GameActivity).isGameUserInteractionOn) {
            return
        }

        MediaUtils.play(1, "click", false)

        when (view.id) {
            R.id.answerAContainer -> {
                val buttonView = binding.answerATextView
                doButtonAnswer(buttonView)
            }
            R.id.answerBContainer -> {
                val buttonView = binding.answerBTextView
                doButtonAnswer(buttonView)
            }
            R.id.answerCContainer -> {
                val buttonView = binding.answerCTextView
                doButtonAnswer(buttonView)
            }
            R.id.answerDContainer -> {
                val buttonView = binding.answerDTextView
                doButtonAnswer(buttonView)
            }
        }

    }

    /**
     * Stops the clocks and blocks further taps before anything else, so a second tap cannot start
     * another answer. When the check-answer preference is on, the choice turns the standby colour
     * and ConfirmAnswerDialog asks first, with its callback finishing the answer. Otherwise the
     * answer is finished straight away.
     */
    fun doButtonAnswer(buttonView: AppCompatTextView) {

        if (!(activity as GameActivity).isGameUserInteractionOn) {
            return
        }

        // A disabled view does nothing, and the clocks keep running.
        if (buttonView.isEnabled) {
            GameManager.gameTimePaused()
            (activity as GameActivity).pauseGameTime()
            (activity as GameActivity).isGameUserInteractionOn = false

            if (PreferencesManager.shouldCheckAnswer()) {
                val layoutViewLayout = if (buttonView.background == null) buttonView.parent as View else buttonView
                if (layoutViewLayout is FillAnimationLinearLayout) {
                    layoutViewLayout.setProgress(0f)
                } else if (layoutViewLayout is FillAnimationTextView) {
                    layoutViewLayout.setProgress(0f)
                }

                Game.changeBackgroundColor(layoutViewLayout, ANSWER_BACKGROUND_STANDBY)
                val answerText = buttonView.text.toString()
                // The letter comes from the text view's id; any id other than A, B or C becomes D.
                val letter = when (buttonView.id) {
                    R.id.answerATextView -> {
                        "A"
                    }
                    R.id.answerBTextView -> {
                        "B"
                    }
                    R.id.answerCTextView -> {
                        "C"
                    }
                    else -> {
                        "D"
                    }
                }

                ConfirmAnswerDialog(requireActivity(), letter, answerText) {
                    finishAnswerGiven(buttonView)
                }.showDialog(requireActivity())
            } else {
                finishAnswerGiven(buttonView)
            }
        }
    }

    /**
     * In multiplayer and time modes the timer stops here. The picked button is disabled, and the
     * popup held in InfoDialog.pw is cancelled unless lockHide is set. showCorrectAnswer then
     * runs later on the main thread.
     */
    fun finishAnswerGiven(view: View) {
        doExtraEndQuestion()
        val gameActivity = activity as GameActivity
        if (PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.MULTIPLAYER || PreferencesManager.selectedGameMode == GameModeDialog.GameModeDialogAction.TIME) {
            gameActivity.pauseGameTime()
            gameActivity.isTimerRunning = false
            gameActivity.isPaused = false
        }
        (activity as GameActivity).isGameUserInteractionOn = false

        // view must be a TextView; the cast throws otherwise.
        val buttonView = view as TextView
        buttonView.isEnabled = false

        if (!InfoDialog.lockHide) {
            try {
                val pw = InfoDialog.pw
                pw?.cancel()
                InfoDialog.pw = null
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // All answers are disabled, not only the picked one.
        this.disableButtonState()

        // The standby colour is set here as well, which covers the path that skips the confirm
        // dialog.
        val layoutViewLayout = if (buttonView.background == null) buttonView.parent as View else buttonView

        if (layoutViewLayout is FillAnimationLinearLayout) {
            layoutViewLayout.setProgress(0f)
        } else if (layoutViewLayout is FillAnimationTextView) {
            layoutViewLayout.setProgress(0f)
        }

        Game.changeBackgroundColor(layoutViewLayout, ANSWER_BACKGROUND_STANDBY)

        // Judging happens in a later main-thread pass, after this method returns.
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                showCorrectAnswer(buttonView)
            }
        }
    }

    /**
     * Hook called first in finishAnswerGiven.
     */
    open fun doExtraEndQuestion() {
        //do nothing
    }

    /**
     * Hook called from doRealStartGame when the fragment is resumed, before the answers are
     * enabled.
     */
    open fun doExtraEndAnimation() {
        //do nothing
    }

    /**
     * Maps 1 to 4 onto A to D. Any other value, such as 0 or 5, gives "A", so a fifth answer would
     * resolve to answerATextView's id.
     */
    fun getLetter(i: Int): String {
        var letter = "A"
        when (i) {
            1 -> {
                letter = "A"
            }
            2 -> {
                letter = "B"
            }
            3 -> {
                letter = "C"
            }
            4 -> {
                letter = "D"
            }
        }
        return letter
    }

    /**
     * Moves screen-reader focus to the question. Until the view exists it retries every 100 ms
     * through the window's decor view; with no activity nothing is posted and the retries stop.
     */
    fun onAccessibilityReady() {
        if (view == null) {
            activity?.window?.decorView?.postDelayed({
                onAccessibilityReady()
            }, 100)
            return
        }
        AccessibilityEventChecker.focusOnView(binding.questionTextView)
    }

    /**
     * Flip callback that dims the view to 0.3 and hides the answer with that text in the question.
     * That hidden answer later counts as not visible in reloadButtonState and showCorrectAnswer.
     * The question hook, the timer and user input then resume.
     */
    final override fun onHalfAnimationCompleted(view: View?) {
        view?.alpha = 0.3f
        getQuestion()?.hideAnswer((view as TextView).text.toString())
        this.onQuestionResumed()
        (activity as GameActivity).isGameUserInteractionOn = true
        (activity as GameActivity).isTimerRunning = true
        (activity as GameActivity).isPaused = true
        (activity as GameActivity).resumeGameTime()
    }

    /**
     * Answer colours, resolved once when the class is first used. NORMAL and HEART_LIFELINE are
     * always set together with SHADOW, while CORRECT, WRONG and STANDBY are set alone.
     */
    companion object {

        val ANSWER_BACKGROUND_NORMAL = colorForId(R.color.answersBackgroundColor)
        val ANSWER_BACKGROUND_HEART_LIFELINE = colorForId(R.color.lightBlueButtonColor)
        val ANSWER_BACKGROUND_CORRECT = colorForId(R.color.correctColor)
        val ANSWER_BACKGROUND_WRONG = colorForId(R.color.wrongColor)
        val ANSWER_BACKGROUND_STANDBY = colorForId(R.color.answersButtonColorPressedV2)
        val ANSWER_BACKGROUND_SHADOW = colorForId(R.color.answersBackgroundColorPressed)

    }
}
