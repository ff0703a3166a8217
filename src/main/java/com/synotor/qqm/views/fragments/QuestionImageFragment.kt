/*
 * Shows a question's picture. On setup, the image path from FileCopy.getImage is turned into two
 * URI forms: one is loaded by Glide into the question image view, and the other is kept in
 * currentPhotoUrl for the full-screen viewer. Tapping the image, while the game activity allows
 * interaction, opens an ImageViewer dialog and lets the screen rotate. doInterfaceChanges keeps
 * the image nearly invisible until the question starts, and it asks the game activity to change
 * the question when memory is low or the path lookup throws.
 */
package com.synotor.qqm.views.fragments

import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.view.View

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.synotor.qqm.GameActivity
import com.synotor.qqm.managers.db.models.Question
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.views.extended.imageviewer.ImageViewer

import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.FileCopy
import pt.synotor.walkmebase.utils.MediaUtils

/**
 * Registers itself as the image-change and dismiss listener of the viewer built in onClick.
 */
class QuestionImageFragment : SuperQuestionFragment(), ImageViewer.OnImageChangeListener, ImageViewer.OnDismissListener {
    /**
     * Viewer opened by the last tap on the image, null until then; closeAllPopUps and the back
     * button dismiss through this field.
     */
    private var imageViewer: ImageViewer? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_question
    }

    /**
     * URI given to the full-screen viewer, set on every doExtraInit; while it is null, taps on the
     * image do nothing.
     */
    var currentPhotoUrl: String? = null


    override fun doExtraInit() {
        // Paths without a scheme are local files; asset paths are mapped to the Android asset URI
        val jpgFile = getQuestion()?.image?.let { FileCopy.getImage(it) } ?: ""
        val imageFinal = if (jpgFile.contains("://")) {
            if (jpgFile.contains("assets:///")) {
                jpgFile.replace("assets:///", "file:///android_asset/")
            } else if (jpgFile.contains("assets://")) {
                jpgFile.replace("assets://", "file:///android_asset/")
            } else {
                jpgFile
            }
        } else {
            "file:///" + jpgFile
        }

        val jpgFileproblem = when {
            jpgFile.contains("assets://") -> {
                jpgFile.replace("assets://", "asset:///")
            }
            !jpgFile.contains("://") -> {
                "file:///" + jpgFile
            }
            else -> {
                jpgFile
            }
        }

        // Stored before the view check below, so the URL is kept even when the load is skipped.
        currentPhotoUrl = jpgFileproblem

        if (binding.questionImageView == null) {
            return
        }


        // The category's picture shows as a placeholder until the question image has loaded; with
        // no activity attached, nothing is loaded.
        activity?.let {
            val glideRequest: RequestBuilder<Drawable> = Glide.with(it)
                    .load(Uri.parse(imageFinal))
            glideRequest
                    .placeholder(GameManager.imageForCategory(GameManager.currentCategory))
                    .into(binding.questionImageView)
        }

        if (!hasStarted) {
            binding.questionImageView.alpha = 0.001f
        }

        binding.questionImageView.setOnClickListener(this)
    }

    /**
     * Returns false when the base refuses, or when the question or its image is null; under low
     * memory with a non-empty path, or when resolving the path throws, it also asks for the
     * question to be changed.
     */
    override fun doInterfaceChanges(): Boolean {
        if (!super.doInterfaceChanges()) {
            return false
        }

        if (!hasStarted) {
            binding.questionImageView.clearAnimation()
            binding.questionImageView.alpha = 0.001f
        }

        try {
            // Since let is inline, the return inside leaves doInterfaceChanges itself; the elvis
            // fires only for a null question or image, because the lambda otherwise yields Unit.
            getQuestion()?.image?.let {
                val jpgFile = FileCopy.getImage(it)
                if (BaseApp.isRunningLowOnMemory && jpgFile != null && jpgFile != "") {
                    (activity as GameActivity).changeQuestion(false, true)
                    return false
                }
            } ?: return false
        } catch (e: Exception) {
            (activity as GameActivity).changeQuestion(false, true)
            // A failure while resolving the image path is handled the same way as low memory.
            return false
        }

        return true
    }

    override fun onClick(v: View?) {
        super.onClick(v)

        when (v?.id) {
            R.id.questionImageView -> {
                // Taps are ignored while the game activity has user interaction switched off.
                if ((activity as GameActivity).isGameUserInteractionOn) {
                    if (currentPhotoUrl != null) {

                        MediaUtils.play(1, "click", false)

                        // The viewer takes a list of URLs; this one holds only the question image,
                        // opened at position 0.
                        val imageUrls = arrayListOf<String>()
                        imageUrls.add(currentPhotoUrl!!)

                        val builder = ImageViewer.Builder(requireActivity(), imageUrls)
                        builder.startPosition = 0
                        builder.swipeToDismiss = true
                        builder.overlayView = R.layout.pop_up_imageviewer_overlay
                        builder.imageChangeListener = this
                        builder.onDismissListener = this

                        this.imageViewer = ImageViewer(builder)
                                .also {
                                    if (imageUrls.isNotEmpty()) {
                                        it.dialog!!.show()
                                    } else {
                                        if (BaseApp.isDebug()) {
                                            Log.w("ImageViewer", "Urls list cannot be empty! Viewer ignored.")
                                        }
                                    }
                                    val backButton: View? = it.overlayView?.findViewById(R.id.backButton)
                                    // The handler reads the field when clicked, after the
                                    // assignment above has completed, so it dismisses this same
                                    // viewer.
                                    backButton?.setOnClickListener {
                                        this.imageViewer?.onDismiss()
                                    }
                                }
                        // Let the user rotate the screen while viewing the image
                        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                    }
                }
            }
        }

    }

    /**
     * Exceptions thrown while dismissing are caught and discarded.
     */
    override fun closeAllPopUps() {
        try {
            this.imageViewer?.onDismiss()
        } catch (e: Exception) {

        }
    }

    override fun getNameTag(): String {
        return "questionImageFragment"
    }

    companion object {
        /** The fragment of the game's question at this index (question: the one to show, when known). */
        fun newInstance(index: Int, question: Question?, replace: Boolean) = QuestionImageFragment().also { if (question != null) it.setQuestion(question) }
    }
}
