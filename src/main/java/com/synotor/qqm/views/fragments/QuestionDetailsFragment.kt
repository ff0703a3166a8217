/*
 * Shows a review of one already answered question: its image or sound header, its text and each
 * answer coloured as correct, wrongly chosen or neutral, and in multiplayer a marker on the answer
 * each player picked. The host sets question and index, and onCreateView then calls loadQuestion,
 * which reads GameManager.userAnswers and the current game's opponentAnswers at that same index.
 * For sound questions, the sample plays through the shared MediaUtils player when the fragment is
 * resumed or becomes visible to the user, and stops when the fragment is hidden. This way only the
 * page the user is looking at makes sound.
 */
package com.synotor.qqm.views.fragments

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.bumptech.glide.Glide
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.FragmentQuestionBinding
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.views.dialogs.GameModeDialog.GameModeDialogAction
import com.synotor.qqm.views.extended.FillAnimationLinearLayout
import com.synotor.qqm.views.extended.FillAnimationTextView
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.FileCopy
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.colorForId
import pt.synotor.walkmebase.utils.resId

class QuestionDetailsFragment : Fragment() {

    /**
     * Assigned in onCreateView; every view lookup below goes through it, so calling loadQuestion
     * or findViewById before the view exists throws.
     */
    lateinit var binding: FragmentQuestionBinding
    /**
     * When this is still null at view creation, nothing is rendered; the sound checks below treat
     * a null question like one with sound.
     */
    var question: Question? = null
    /**
     * Position of this question in GameManager.userAnswers and in the current game's
     * opponentAnswers.
     */
    var index = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_question, container, false)
        binding = FragmentQuestionBinding.bind(view)
        // In multiplayer the player markers keep their layout space but stay hidden until
        // loadQuestion shows the chosen ones; in single player they are GONE and take no space.
        val isMultiPlayer = PreferencesManager.selectedGameMode == GameModeDialogAction.MULTIPLAYER
        binding.correctWrongAnswerAPlayer1ImageView.visibility = if (isMultiPlayer) View.INVISIBLE else View.GONE
        binding.correctWrongAnswerAPlayer2ImageView.visibility = if (isMultiPlayer) View.INVISIBLE else View.GONE
        binding.correctWrongAnswerBPlayer1ImageView.visibility = if (isMultiPlayer) View.INVISIBLE else View.GONE
        binding.correctWrongAnswerBPlayer2ImageView.visibility = if (isMultiPlayer) View.INVISIBLE else View.GONE
        binding.correctWrongAnswerCPlayer1ImageView.visibility = if (isMultiPlayer) View.INVISIBLE else View.GONE
        binding.correctWrongAnswerCPlayer2ImageView.visibility = if (isMultiPlayer) View.INVISIBLE else View.GONE
        binding.correctWrongAnswerDPlayer1ImageView.visibility = if (isMultiPlayer) View.INVISIBLE else View.GONE
        binding.correctWrongAnswerDPlayer2ImageView.visibility = if (isMultiPlayer) View.INVISIBLE else View.GONE

        // Rendering happens here only if question was assigned before the view was created.
        if (question != null)
            loadQuestion()
        return binding.rootView
    }



    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Questions without sound don't start playback
        if (question?.hasSound() != false) {
            // The visibility hint keeps a fragment that is resumed but not shown to the user from
            // starting playback.
            if(view != null && userVisibleHint)
                startMusic()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The comparison with false is true both for a null question and for a question with
        // sound.
        if (question?.hasSound() != false ) {
            if(view != null)
                if (isVisibleToUser) {
                    startMusic()
                } else {
                    if (view != null) {
                        // Hiding the page pauses both animations and stops the shared game music,
                        // so sound does not carry over to the next page.
                        binding.questionSoundAnimationView.pauseAnimation()
                        binding.volumeIndicatorAnimationView.pauseAnimation()
                        MediaUtils.stopGameMusic(false)
                    }
                }
        }
    }

    fun startMusic() {
        if (this.view == null) return
        binding.questionSoundAnimationView.resumeAnimation()
        binding.volumeIndicatorAnimationView.resumeAnimation()
        var res = ""
        val sampleUrl = question?.sampleUrl
        if (sampleUrl != null) {
            val sound = FileCopy.getSound(sampleUrl)
            if (sound != null) {
                res = sound
                if (res == "apk") {
                    res =  "apk"
                } else if (res.contains("://") && res.contains("assets://"))
                    res = res.replace("assets://","asset:///")
                else if (!res.contains("://"))
                    res = "file:///${res}"
            }
        }

        // Locks on the MediaUtils object, so playback start is serialized with any other code
        // holding the same monitor.
        synchronized(MediaUtils) {
            MediaUtils.playMusic(Uri.parse(res))
        }


    }

    /**
     * Any exception is caught and printed, which can leave the page partly rendered.
     */
    fun loadQuestion() {
        try {
            question?.let { question ->
                if (question.hasImage()) {
                    binding.soundImageQuestionContainer.visibility = View.VISIBLE
                    binding.questionImageView.visibility = View.VISIBLE
                    binding.questionSoundAnimationView.visibility = View.GONE
                    binding.volumeIndicatorAnimationView.visibility = View.GONE

                    var pathImg: String = question.image?.let { FileCopy.getImage(it) } ?: ""
                    if (pathImg.contains("://")) {
                        if (pathImg.contains("assets:///"))
                            pathImg = pathImg.replace("assets:///","file:///android_asset/")
                        else if (pathImg.contains("assets://"))
                            pathImg = pathImg.replace("assets://","file:///android_asset/")
                    } else
                        pathImg = "file:///${pathImg}"

                    val glide = Glide.with(requireActivity())
                    val builder = glide.`as`(Drawable::class.java).load(
                        Uri.parse(pathImg)
                    )
                    // The current category's image is shown as the placeholder while Glide loads
                    // the question image.
                    builder.placeholder(GameManager.imageForCategory(GameManager.currentCategory)).into(findViewById(R.id.questionImageView) as ImageView)


                } else if (question.hasSound()) {
                    binding.soundImageQuestionContainer.visibility = View.VISIBLE
                    binding.questionImageView.visibility = View.GONE
                    binding.questionSoundAnimationView.visibility = View.VISIBLE
                    binding.volumeIndicatorAnimationView.visibility = View.VISIBLE

                    val questionSoundAnimationView = findViewById(R.id.questionSoundAnimationView) as LottieAnimationView
                    // Tints the fill of the animation layer at this key path with the light blue
                    // button colour.
                    questionSoundAnimationView.addValueCallback(
                        KeyPath("Shape Layer 1", "Fill 1"),
                        LottieProperty.COLOR,
                        LottieValueCallback(colorForId(R.color.lightBlueButtonColor))
                    )

                } else {
                    binding.soundImageQuestionContainer.visibility = View.GONE
                }

                (findViewById(R.id.questionTextView) as TextView).text = question.question
                val isMultiPlayer = PreferencesManager.selectedGameMode == GameModeDialogAction.MULTIPLAYER

                // Text of the answer the local player chose for this question.
                var userAnswer: String = GameManager.userAnswers[index] as String

                // Numbering starts at 1 so getLetter turns it into the view-name letter, e.g. pos
                // 3 gives the id "answerCTextView".
                var pos = 1

                for (item in question.originalAnswers as List<String>) {
                    val answerId = resId("answer${getLetter(pos)}TextView", "id")
                    var answerView = (this.findViewById(answerId) as TextView)
                    answerView?.text = item
                    answerView?.contentDescription = item

                    answerView?.isClickable = false

                    // The parent fill is reset and the player markers are set only when the answer
                    // view has no background of its own.
                    if (answerView!!.background == null) {

                        // Setting progress to 0 clears the fill on whichever fill-animation
                        // container holds the answer.
                        var parentView: View? = answerView.parent as View
                        if (parentView is FillAnimationLinearLayout)
                            parentView.progress = 0F
                        else if (parentView is FillAnimationTextView)
                            parentView.progress = 0F
                        if (isMultiPlayer) {
                            val imageViewPlayer1 = findViewById(resId("correctWrongAnswer${getLetter(pos)}Player1ImageView", "id")) as ImageView
                            val imageViewPlayer2 = findViewById(resId("correctWrongAnswer${getLetter(pos)}Player2ImageView", "id")) as ImageView
                            if (userAnswer == item) {
                                imageViewPlayer1.visibility = View.VISIBLE
                                if (userAnswer == question.correctAnswer) {
                                    imageViewPlayer1.setImageResource(R.drawable.icn_right)
                                    imageViewPlayer1.setBackgroundResource(R.drawable.background_review_question_correct)
                                } else {
                                    imageViewPlayer1.setImageResource(R.drawable.icn_wrong)
                                    imageViewPlayer1.setBackgroundResource(R.drawable.background_review_question_wrong)
                                }
                                // Cleared so that no later answer with the same text is marked
                                // again for player 1.
                                userAnswer = ""
                            } else {
                                imageViewPlayer1.visibility = View.INVISIBLE
                            }
                            var op2Answer = ""
                            // The index must be in range, and a negative stored value means the
                            // opponent gave no answer. In that case op2Answer stays empty and
                            // player 2 gets no marker.
                            if (index < GameManager.getCurrentGame().opponentAnswers.size && (GameManager.getCurrentGame().opponentAnswers[index]as Int) >= 0) {
                                // Converts the opponent's stored answer index into answer text so
                                // it can be compared with the items.
                                op2Answer = question.answerForMultiPlayerIndex(GameManager.getCurrentGame().opponentAnswers[index]as Int)

                            }

                            if (op2Answer == item) {
                                imageViewPlayer2.visibility = View.VISIBLE
                                if (op2Answer == question.correctAnswer) {
                                    imageViewPlayer2.setImageResource(R.drawable.icn_right)
                                    imageViewPlayer2.setBackgroundResource(R.drawable.background_review_question_correct)
                                } else {
                                    imageViewPlayer2.setImageResource(R.drawable.icn_wrong)
                                    imageViewPlayer2.setBackgroundResource(R.drawable.background_review_question_wrong)
                                }
                            } else {
                                imageViewPlayer2.visibility = View.INVISIBLE
                            }
                        }

                        val color = SuperQuestionFragment.ANSWER_BACKGROUND_NORMAL

                        // When the direct parent has no background, the colour goes to the next
                        // ancestor, which carries it.
                        if (parentView?.background == null) {
                            parentView = parentView?.parent as? View
                        }

                        // The correct answer gets the correct colour, the player's other chosen
                        // answer gets the wrong colour and the rest stay normal; the shadow colour
                        // is the same in all three cases.
                        Game.changeBackgroundColor(parentView,
                            if (item == question.correctAnswer) SuperQuestionFragment.ANSWER_BACKGROUND_CORRECT
                            else if (item == userAnswer) SuperQuestionFragment.ANSWER_BACKGROUND_WRONG
                            else SuperQuestionFragment.ANSWER_BACKGROUND_NORMAL,
                            if (item == question.correctAnswer) SuperQuestionFragment.ANSWER_BACKGROUND_SHADOW
                            else if (item == userAnswer) SuperQuestionFragment.ANSWER_BACKGROUND_SHADOW
                            else SuperQuestionFragment.ANSWER_BACKGROUND_SHADOW)
                    }


                    // Resets the fill when the answer text view itself animates.
                    if (answerView is FillAnimationTextView)
                        answerView.progress = 0F
                    var colorView: View? = answerView

                    var color = SuperQuestionFragment.ANSWER_BACKGROUND_NORMAL

                    // The answer view is coloured if it has a background; otherwise its parent is.
                    if (answerView.background == null) {
                        colorView = answerView.parent as? View

                    }


                    // Same priority as above: correct first, then the player's chosen answer, then
                    // normal.
                    Game.changeBackgroundColor(colorView,
                        if (item == question.correctAnswer) SuperQuestionFragment.ANSWER_BACKGROUND_CORRECT
                        else if (item == userAnswer) SuperQuestionFragment.ANSWER_BACKGROUND_WRONG
                        else SuperQuestionFragment.ANSWER_BACKGROUND_NORMAL,
                        if (item == question.correctAnswer) SuperQuestionFragment.ANSWER_BACKGROUND_SHADOW
                        else if (item == userAnswer) SuperQuestionFragment.ANSWER_BACKGROUND_SHADOW
                        else SuperQuestionFragment.ANSWER_BACKGROUND_SHADOW)


                    pos++
                }
            }
        }catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Searches only inside this fragment's root. A missing id makes the non-null return fail and
     * throw, which loadQuestion's catch absorbs.
     */
    fun findViewById(id: Int): View {
        return binding.root.findViewById<View>(id)
    }

    /**
     * Maps 2, 3 and 4 to B, C and D; 1 and any other value, e.g. 5, give "A".
     */
    fun getLetter(pos: Int): String {
        var letter = "A"
        when (pos) {
            2 -> letter = "B"
            3 -> letter = "C"
            4 -> letter = "D"
        }
        return letter
    }
}
