/*
 * Plays a question's audio sample along with two Lottie animations, a sound animation and a volume
 * indicator, which stay nearly invisible until the question starts. startMusic resumes both
 * animations and plays the sample through MediaUtils; stopMusic pauses them and stops the game
 * music. Playback starts when the entry animation ends or the question resumes, and stops when the
 * question ends or is paused. getSoundUrl turns the stored sample path into a URI, and
 * doInterfaceChanges asks for another question under low memory when a sample exists.
 */
package com.synotor.qqm.views.fragments

import android.net.Uri

import androidx.core.content.ContextCompat

import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.GameActivity
import com.synotor.qqm.managers.db.models.Question

import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.FileCopy
import pt.synotor.walkmebase.utils.MediaUtils

class QuestionSongFragment : SuperQuestionFragment() {
    override fun getLayoutId(): Int {
        return R.layout.fragment_question
    }

    override fun doExtraInit() {

        // Keep the animations hidden until the question starts
        if (!hasStarted) {
            binding.questionSoundAnimationView.alpha = 0.001f
            binding.volumeIndicatorAnimationView.alpha = 0.001f
        }
    }

    override fun doInterfaceChanges(): Boolean {
        if (!super.doInterfaceChanges()) {
            return false
        }

        // The sound animation runs at double speed and the volume indicator at half speed.
        binding.questionSoundAnimationView.speed = 2f
        binding.volumeIndicatorAnimationView.speed = 0.5f

        // Tints the fill of layer Shape Layer 1 with lightBlueButtonColor; the KeyPath must match
        // layer names in the animation, or no color changes.
        binding.questionSoundAnimationView.addValueCallback(
                KeyPath("Shape Layer 1", "Fill 1"), LottieProperty.COLOR, LottieValueCallback(ContextCompat.getColor(requireContext(), R.color.lightBlueButtonColor)))

        if (!hasStarted) {
            binding.questionSoundAnimationView.clearAnimation()
            binding.questionSoundAnimationView.alpha = 0.001f

            binding.volumeIndicatorAnimationView.clearAnimation()
            binding.volumeIndicatorAnimationView.alpha = 0.001f
        }

        try {
            // An empty sound URL does not count, so only questions that have audio are dropped
            // under low memory; an exception during the lookup drops the question too.
            if (BaseApp.isRunningLowOnMemory && getSoundUrl() != "") {
                (activity as GameActivity).changeQuestion(false, true)
                return false
            }
        } catch (e: Exception) {
            (activity as GameActivity).changeQuestion(false, true)
            return false
        }

        return true
    }

    fun getSoundUrl(): String {

        return getQuestion()?.sampleUrl?.let {
            FileCopy.getSound(it)?.let {
                when {
                    it == "apk" -> it
                    it.contains("://") && it.contains("assets://") -> it.replace("assets://", "asset:///")
                    !it.contains("://") -> "file:///" + it
                    else -> it
                }
            } ?: ""
        } ?: ""

    }

    fun startMusic() {
        binding.questionSoundAnimationView.apply {
            resumeAnimation()
        }
        binding.volumeIndicatorAnimationView.apply {
            resumeAnimation()
        }

        val soundUrl = getSoundUrl()
        // Holding the MediaUtils object's lock makes this call wait for other code that
        // synchronizes on the same object.
        synchronized(MediaUtils) {
            MediaUtils.playMusic(Uri.parse(soundUrl))

        }
    }

    fun stopMusic() {
        binding.questionSoundAnimationView.apply {
            pauseAnimation()
        }

        binding.volumeIndicatorAnimationView.apply {
            pauseAnimation()
        }

        MediaUtils.stopGameMusic(false)
    }

    override fun doExtraEndAnimation() {
        startMusic()
    }

    override fun doExtraEndQuestion() {
        stopMusic()
    }

    override fun onQuestionPaused() {
        stopMusic()
    }

    override fun onQuestionResumed() {
        startMusic()
    }

    override fun getNameTag(): String {
        return "questionSongFragment"
    }

    companion object {
        /** The fragment of the game's question at this index (question: the one to show, when known). */
        fun newInstance(index: Int, question: Question?, replace: Boolean) = QuestionSongFragment().also { if (question != null) it.setQuestion(question) }
    }
}
