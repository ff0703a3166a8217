/*
 * Shows the end-of-round gold rain popup: a title, a message with the gold won highlighted, the
 * user's gold total, and one or two buttons depending on canWatchVideo. layout() builds the
 * binding, onBuildLayout fills the text and wires the clicks, and onDialogInAnimationFinished asks
 * the activity to animate gold from the character image toward the total counter. Clicks are
 * ignored until that animation reports completion through didAnimation. A click on the watch-video
 * button while canWatchVideo is true sets shouldTryRestart, which onDialogOutAnimationFinished
 * passes to callback before realCancel.
 */
package com.synotor.qqm.views.dialogs

import android.graphics.PointF
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat
import androidx.viewbinding.ViewBindings

import com.aldazo.quemquersermilionario.lib.pixelSize
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.GoldDropActivity
import com.synotor.qqm.databinding.PopupGoldRainFinalBinding
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.utils.CustomTypefaceSpan

import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.BaseDialog

class GoldRainFinalDialog(val activity: SuperActivity, val canWatchVideo: Boolean, val callback: ((shouldRestart: Boolean) -> Unit)?): BaseDialog(activity, R.style.modalDialogStyleMatchParent80Dim) {

    lateinit var binding: PopupGoldRainFinalBinding

    override fun layout(): View {
        val view = layoutInflater.inflate(R.layout.popup_gold_rain_final, null, false)
        // Binds the views by hand; the first one that is missing is reported by its id
        var missingId = R.id.bottomBarGoldGuideline
        // Each return@run skips the binding and falls through to the throw below, with missingId
        // still holding the id just checked; guidelines are only checked for presence, not kept.
        run {
            ViewBindings.findChildViewById<Guideline>(view, R.id.bottomBarGoldGuideline) ?: return@run
            missingId = R.id.bottomButtonTopGuideline
            ViewBindings.findChildViewById<Guideline>(view, R.id.bottomButtonTopGuideline) ?: return@run
            missingId = R.id.characterCrashImageView
            val characterCrashImageView = ViewBindings.findChildViewById<ImageView>(view, R.id.characterCrashImageView) ?: return@run
            missingId = R.id.leftMarginGuideline
            ViewBindings.findChildViewById<Guideline>(view, R.id.leftMarginGuideline) ?: return@run
            missingId = R.id.linearLayout
            val linearLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.linearLayout) ?: return@run
            missingId = R.id.notNow
            val notNow = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.notNow) ?: return@run
            missingId = R.id.popupMessageTextView
            val popupMessageTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.popupMessageTextView) ?: return@run
            missingId = R.id.popupTitleTextView
            val popupTitleTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.popupTitleTextView) ?: return@run
            missingId = R.id.rightMarginGuideline
            ViewBindings.findChildViewById<Guideline>(view, R.id.rightMarginGuideline) ?: return@run
            missingId = R.id.topContentGuideline
            ViewBindings.findChildViewById<Guideline>(view, R.id.topContentGuideline) ?: return@run
            missingId = R.id.userTotalGoldContainer
            val userTotalGoldContainer = ViewBindings.findChildViewById<LinearLayout>(view, R.id.userTotalGoldContainer) ?: return@run
            missingId = R.id.userTotalGoldImageView
            val userTotalGoldImageView = ViewBindings.findChildViewById<ImageView>(view, R.id.userTotalGoldImageView) ?: return@run
            missingId = R.id.userTotalGoldTextView
            val userTotalGoldTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.userTotalGoldTextView) ?: return@run
            missingId = R.id.watchVideoButton
            val watchVideoButton = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.watchVideoButton) ?: return@run
            // binding is lateinit, so this assignment must happen before onBuildLayout or
            // onDialogInAnimationFinished read it, or Kotlin throws
            // UninitializedPropertyAccessException.
            binding = PopupGoldRainFinalBinding(view as ConstraintLayout, characterCrashImageView, linearLayout, notNow,
                    popupMessageTextView, popupTitleTextView, userTotalGoldContainer, userTotalGoldImageView,
                    userTotalGoldTextView, watchVideoButton)
            return view
        }
        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(missingId)))
    }

    override fun onBuildLayout() {
        binding.popupTitleTextView.text = Utils.localize(R.string.timesUp)

        // The localized text must contain the formatted number, since indexOf gives the span
        // start; for points "1250" in "You got 1250 bars", startIndex is 8 and the span covers 8
        // to 12.
        val points = Utils.formatNumber(GoldDropActivity.goldWon)
        val spannable = SpannableString(Utils.localize(R.string.youGotXGoldBars, "$points"))
        var startIndex = spannable.indexOf(points)
        spannable.setSpan(ForegroundColorSpan(Utils.colorForId(R.color.whiteColor)), startIndex, startIndex + points.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // getFont can return null, in which case the number keeps only the colour span.
        val typeface: Typeface? = ResourcesCompat.getFont(context, R.font.avenir_next_bold)
        if (typeface != null) {
            spannable.setSpan(CustomTypefaceSpan(typeface), startIndex, startIndex + points.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        binding.popupMessageTextView.text = spannable

        (binding.userTotalGoldTextView as AppCompatTextView).text = Utils.formatNumber(App.user.goldBars)
        (binding.watchVideoButton as AppCompatButton).text = if (canWatchVideo) Utils.localize(R.string.tryAgain) else Utils.localize(R.string.great)

        (binding.watchVideoButton as AppCompatButton).setOnClickListener(this@GoldRainFinalDialog)
        binding.notNow.text = Utils.localize(R.string.notNow)
        // Without a video option, notNow is hidden but still takes up its space, gets no listener,
        // and the main button loses its compound drawables.
        if(!canWatchVideo) {
            binding.notNow.visibility = View.INVISIBLE
            (binding.watchVideoButton as AppCompatButton).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)
        } else {
            binding.notNow.setOnClickListener(this@GoldRainFinalDialog)
        }

    }

    override fun onClick(view: View) {
        // Clicks are dropped until the gold animation has finished or was skipped, so the popup
        // cannot close mid-animation.
        if(!didAnimation) return
        super.onClick(view)
        // Only the watch-video button with canWatchVideo asks for a restart; notNow, or the same
        // button when it reads "great", leaves shouldTryRestart false.
        if(view.id == R.id.watchVideoButton && canWatchVideo) {
            shouldTryRestart = true
        }
        super.cancel()
    }

    /**
     * didStartAnimation keeps the gold animation from being started twice; didAnimation unlocks
     * onClick.
     */
    var didStartAnimation = false
    var didAnimation = false
    override fun onDialogInAnimationFinished() {
        if (didStartAnimation || didAnimation || didStartAnimation) {
            return
        }
        didStartAnimation = true
        // With no gold won there is nothing to animate, so clicks are unlocked at once.
        if(GoldDropActivity.goldWon <= 0) {
            didAnimation = true
            return
        }
        // Adds each ancestor's x and y up to the decor view, giving the image's position relative
        // to the window's root; an image at x 20 inside a container at x 40 inside one at x 0
        // gives 60.
        var originPoint = PointF(binding.characterCrashImageView.x, binding.characterCrashImageView.y)
        var parent = binding.characterCrashImageView.parent as ViewGroup
        val root = window!!.decorView as ViewGroup
        while (parent !== root) {
            originPoint.x += parent.x
            originPoint.y += parent.y
            parent = parent.parent as ViewGroup
        }
        pixelSize(R.dimen.imageGoldenBarsSizeLarge)
        // Sends the total-gold image and text view, the character image's origin and size, and
        // goldWon; the first lambda unlocks clicks once doGoldAnimation2 calls it.
        activity.doGoldAnimation2(
                window!!,
                binding.userTotalGoldImageView as ImageView,
                originPoint.x,
                originPoint.y,
                binding.characterCrashImageView.width.toFloat(),
                binding.characterCrashImageView.height.toFloat(),
                binding.userTotalGoldTextView as AppCompatTextView,
                GoldDropActivity.goldWon,
                {
                    didAnimation = true
                },
                {},
                null,
                true,
                GoldDropActivity.goldWon,
                true
        )
    }

    override fun onIsOpen() {
    }

    /**
     * If callback throws, the exception is printed and realCancel is not reached.
     */
    override fun onDialogOutAnimationFinished() {
        try {
            callback?.invoke(shouldTryRestart)
            realCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Matches the layout that layout() inflates.
     */
    override val layoutId: Int
        get() = R.layout.popup_gold_rain_final

    /**
     * Set only in onClick and read when the out-animation finishes, so it must be set before
     * cancelling.
     */
    var shouldTryRestart = false

    override fun cancel() {
        super.cancel()
    }

}
