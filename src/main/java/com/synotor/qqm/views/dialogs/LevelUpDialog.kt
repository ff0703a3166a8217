/*
 * Shows a level-up popup for the given level and, when that level maps to an avatar, reveals the
 * avatar with a flip. layout() inflates the view and fills binding. onBuildLayout() then uses
 * binding to set the texts and to draw the avatar grey and half transparent through a hardware
 * layer. After the entry animation, flip() runs: its midpoint restores full color, and its end
 * makes the dialog cancelable and fades in the button. Any click cancels, and once the exit
 * animation ends the optional callback runs on dismiss.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings
import com.airbnb.lottie.LottieAnimationView
import com.aldazo.quemquersermilionario.lib.views.animation.FlipVerticalAnimation
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.daimajia.androidanimations.library.YoYo
import com.daimajia.androidanimations.library.fading_entrances.FadeInAnimator
import com.synotor.qqm.databinding.PopupLevelUpBinding
import com.synotor.qqm.views.animation.FlipHorizontalAnimation
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog
import java.util.Locale

/**
 * level both picks the avatar and fills the texts. A null callback means nothing is notified on
 * dismissal. The class is its own flip delegate, set in flip(), so that onHalfAnimationCompleted()
 * receives the flip's midpoint.
 */
class LevelUpDialog(
        activity: Activity,
        val level: Long,
        val callback: (() -> Unit)?,
) : BaseDialog(activity, R.style.modalDialogStyle), FlipVerticalAnimation.FlipAnimationDelegate {

    /**
     * Assigned only in layout(). Because it is lateinit, any read before that throws
     * UninitializedPropertyAccessException, so onBuildLayout() and flip() depend on layout()
     * having run first.
     */
    lateinit var binding: PopupLevelUpBinding

    /**
     * Holds the avatar image's layer type from before the grey hardware layer was applied. It is
     * saved in onBuildLayout() and restored in onHalfAnimationCompleted(), and stays 0 when no
     * avatar is shown.
     */
    var oldLayerType = 0
    /**
     * Drawable resource for the avatar unlocked at this level, or 0 when there is none. Levels 2
     * through 27 read AVATARS at level + 1, so level 5 gives AVATARS[6], while level 1 or 28 gives
     * 0. Every later avatar step checks this value against 0.
     */
    val avatar: Int = if (level >= 2) {
        if (level <= 27)
            EditProfileDialog.AVATARS[level.toInt() + 1]
        else 0
    } else 0

    override fun onBuildLayout() {
        rootView?.setOnClickListener(this)
        val title = localize(R.string.level, level.toString())
        binding.newLevelTitle.text = title

        // Congratulations and the level-up line are joined by a newline so they show as two lines.
        binding.levelUpDescriptionTextView.text =
                "${localize(R.string.congratulations)}\n${localize(R.string.levelUp, level.toString())}"

        // The button starts fully transparent and only shows through the fade-in at the end of the
        // flip.
        binding.unlockedItemButton.alpha = 0f
        binding.unlockedItemButton.text = localize(R.string.great)
        binding.unlockedItemButton.setOnClickListener(this)

        // INVISIBLE rather than GONE, so the container still takes up its space in the layout.
        if (avatar <= 0) binding.avatarUnlockedContainer.visibility = View.INVISIBLE
        else {
            binding.avatarUnlockedTextView.text = localize(R.string.avatarUnlocked).uppercase(Locale.US)
            binding.avatarUnlockedImageView.setImageResource(avatar)

            // Resets any color filter and alpha left on the drawable, so the grey look below comes
            // only from the layer paint.
            if (binding.avatarUnlockedImageView.drawable != null) {
                binding.avatarUnlockedImageView.drawable.clearColorFilter()
                binding.avatarUnlockedImageView.drawable.alpha = 255
            }

            // Saturation 0 makes the image greyscale. Applied as the paint of a hardware layer, it
            // tints the whole view without changing the drawable itself.
            val matrix = ColorMatrix().apply { setSaturation(0f) }
            val filter = ColorMatrixColorFilter(matrix)
            val paint = Paint().apply { colorFilter = filter }

            binding.avatarUnlockedImageView.alpha = 0.5f
            // Saved before the layer is replaced, so the midpoint of the flip can put it back.
            oldLayerType = binding.avatarUnlockedImageView.layerType
            binding.avatarUnlockedImageView.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)
        // The when has only an else branch, so every click routed here, whether from the root view
        // or the button, cancels the dialog.
        when (view.id) {
            else -> cancel()
        }
    }

    override fun onIsOpen() {
    }

    /**
     * Runs the flip only when an avatar exists. Any exception is printed, and the dialog then
     * stays as built.
     */
    override fun onDialogInAnimationFinished() {
        if (avatar > 0) {
            try {
                flip()
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    fun flip() {
        // With a 500 ms start offset and a 500 ms duration, the flip begins half a second after
        // startAnimation() and ends about one second after it, playing once.
        val flipAnimation = FlipHorizontalAnimation(binding.avatarUnlockedImageView, 0)
        flipAnimation.setDelegate(this)
        flipAnimation.duration = 500
        flipAnimation.startOffset = 500
        flipAnimation.repeatCount = 0

        flipAnimation.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {

            }

            // Only after the full flip does the dialog become cancelable and the button fade in
            // over 250 ms. The onStart hook sets the button VISIBLE just as the fade begins.
            override fun onAnimationEnd(animation: Animation) {
                setCancelable(true)

                YoYo.with(FadeInAnimator())
                        .onStart { binding.unlockedItemButton.visibility = View.VISIBLE }
                        .duration(250)
                        .playOn(binding.unlockedItemButton)
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

        })

        binding.avatarUnlockedImageView.startAnimation(flipAnimation)
    }

    /**
     * Swaps the avatar from grey and half transparent to full color. The saved layer type comes
     * back with a plain Paint, which drops the greyscale filter; the drawable's filter and alpha
     * are reset, and the view alpha goes to 1. A view that is not an ImageView is ignored.
     */
    override fun onHalfAnimationCompleted(view: View?) {
        val imageView = view as? ImageView

        if (imageView != null) imageView.setLayerType(oldLayerType, Paint())

        if (imageView?.drawable != null) {
            imageView.drawable.clearColorFilter()
            imageView.drawable.alpha = 255
        }

        imageView?.alpha = 1f
        imageView?.invalidate()
    }

    override fun onStart() {
        super.onStart()
        // Plays the achievementWon sound each time the dialog starts.
        MediaUtils.play(1, "achievementWon", false)
    }

    /**
     * Inflates the popup with no parent. The nested checks fall through to the throw below as soon
     * as any lookup returns null. Guidelines, the close button and several other views only have
     * to exist. Seven views, including the root cast to ConstraintLayout, build the binding, which
     * is stored before the root is returned so later methods can read it.
     */
    override fun layout(): View {
        val rootView = layoutInflater.inflate(R.layout.popup_level_up, null, false)
        // the required views are checked in order; id holds the one found missing
        var id = R.id.avatarUnlockedContainer
        val avatarUnlockedContainer = ViewBindings.findChildViewById<LinearLayout>(rootView, id)
        if (avatarUnlockedContainer != null) {
            id = R.id.avatarUnlockedImageView
            val avatarUnlockedImageView = ViewBindings.findChildViewById<ImageView>(rootView, id)
            if (avatarUnlockedImageView != null) {
                id = R.id.avatarUnlockedTextView
                val avatarUnlockedTextView = ViewBindings.findChildViewById<AppCompatTextView>(rootView, id)
                if (avatarUnlockedTextView != null) {
                    id = R.id.backgroundAnimation
                    if (ViewBindings.findChildViewById<LottieAnimationView>(rootView, id) != null) {
                        id = R.id.bottomButtonBottomGuideline
                        if (ViewBindings.findChildViewById<Guideline>(rootView, id) != null) {
                            id = R.id.bottomButtonTopGuideline
                            if (ViewBindings.findChildViewById<Guideline>(rootView, id) != null) {
                                id = R.id.closeButton
                                if (ViewBindings.findChildViewById<ImageButton>(rootView, id) != null) {
                                    id = R.id.imgBannerLevelUp
                                    if (ViewBindings.findChildViewById<ImageView>(rootView, id) != null) {
                                        id = R.id.imgLevelUpDecoration
                                        if (ViewBindings.findChildViewById<ImageView>(rootView, id) != null) {
                                            id = R.id.leftMarginGuideline
                                            if (ViewBindings.findChildViewById<Guideline>(rootView, id) != null) {
                                                id = R.id.levelUpDescriptionTextView
                                                val levelUpDescriptionTextView = ViewBindings.findChildViewById<AppCompatTextView>(rootView, id)
                                                if (levelUpDescriptionTextView != null) {
                                                    id = R.id.linearLayout
                                                    if (ViewBindings.findChildViewById<LinearLayout>(rootView, id) != null) {
                                                        id = R.id.newLevelTitle
                                                        val newLevelTitle = ViewBindings.findChildViewById<AppCompatTextView>(rootView, id)
                                                        if (newLevelTitle != null) {
                                                            id = R.id.rightMarginGuideline
                                                            if (ViewBindings.findChildViewById<Guideline>(rootView, id) != null) {
                                                                id = R.id.unlockedItemButton
                                                                val unlockedItemButton = ViewBindings.findChildViewById<AppCompatButton>(rootView, id)
                                                                if (unlockedItemButton != null) {
                                                                    id = R.id.unlockedItemTypeTextView
                                                                    if (ViewBindings.findChildViewById<AppCompatTextView>(rootView, id) != null) {
                                                                        val binding = PopupLevelUpBinding(
                                                                            rootView as ConstraintLayout,
                                                                            avatarUnlockedContainer,
                                                                            avatarUnlockedImageView,
                                                                            avatarUnlockedTextView,
                                                                            levelUpDescriptionTextView,
                                                                            newLevelTitle,
                                                                            unlockedItemButton
                                                                        )
                                                                        this.binding = binding
                                                                        return rootView
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the failing id into its resource name for the message.
        throw NullPointerException(
            "Missing required view with ID: ".plus(
                rootView.resources.getResourceName(id)
            )
        )
    }

    /**
     * Same layout that layout() inflates.
     */
    override val layoutId: Int
        get() = R.layout.popup_level_up

    /**
     * The callback becomes the dismiss listener just before realCancel(), so a dismissal following
     * that call reaches it. A null callback does nothing, and any failure is only printed.
     */
    override fun onDialogOutAnimationFinished() {
        try {
            setOnDismissListener { callback?.invoke() }
            realCancel()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}
