/*
 * Shows the gold rain rules popup: a localized title, two message lines and a start button.
 * layout() binds the inflated views into PopupGoldRainRulesBinding, and onBuildLayout then fills
 * the text and routes start-button clicks to this dialog. A click cancels the dialog with no
 * gating, and onDialogOutAnimationFinished then invokes the optional callback with no arguments
 * and calls realCancel.
 */
package com.synotor.qqm.views.dialogs

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings

import com.airbnb.lottie.LottieAnimationView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopupGoldRainRulesBinding
import com.synotor.qqm.supers.SuperActivity

import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.BaseDialog

class GoldRainRulesDialog(activity: SuperActivity,val callback: (()->Unit)?): BaseDialog(activity,R.style.modalDialogStyleMatchParent80Dim) {

    lateinit var binding: PopupGoldRainRulesBinding

    /**
     * Reads the lateinit binding, so layout() must have run first; only startButton gets a
     * listener, and the image and Lottie views are left as the layout defines them.
     */
    override fun onBuildLayout() {
        (binding.popupTitleTextView as AppCompatTextView).text = Utils.localize(R.string.goldRain)
        (binding.popupMessageTextView as AppCompatTextView).text = Utils.localize(R.string.goldRainIntroPopupText)
        (binding.popupMessage2TextView as AppCompatTextView).text = Utils.localize(R.string.goldRainIntroPopupTextLastLine)
        (binding.startButton as AppCompatButton).text = Utils.localize(R.string.letsGo)
        (binding.startButton as AppCompatButton).setOnClickListener(this)
    }

    override fun onIsOpen() {

    }

    override fun layout(): View {
        val view = layoutInflater.inflate(R.layout.popup_gold_rain_rules, null, false)
        // Binds the views by hand; the first one that is missing is reported by its id
        var missingId = R.id.bottomButtonTopGuideline
        // Unlike the final dialog, every view found here, guidelines included, is kept and passed
        // to the binding, eleven in all besides the root.
        run {
            val bottomButtonTopGuideline = ViewBindings.findChildViewById<Guideline>(view, R.id.bottomButtonTopGuideline) ?: return@run
            missingId = R.id.characterCrashImageView
            val characterCrashImageView = ViewBindings.findChildViewById<ImageView>(view, R.id.characterCrashImageView) ?: return@run
            missingId = R.id.leftMarginGuideline
            val leftMarginGuideline = ViewBindings.findChildViewById<Guideline>(view, R.id.leftMarginGuideline) ?: return@run
            missingId = R.id.linearLayout
            val linearLayout = ViewBindings.findChildViewById<LinearLayout>(view, R.id.linearLayout) ?: return@run
            missingId = R.id.lottieAnimationView
            val lottieAnimationView = ViewBindings.findChildViewById<LottieAnimationView>(view, R.id.lottieAnimationView) ?: return@run
            missingId = R.id.popupMessage2TextView
            val popupMessage2TextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.popupMessage2TextView) ?: return@run
            missingId = R.id.popupMessageTextView
            val popupMessageTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.popupMessageTextView) ?: return@run
            missingId = R.id.popupTitleTextView
            val popupTitleTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.popupTitleTextView) ?: return@run
            missingId = R.id.rightMarginGuideline
            val rightMarginGuideline = ViewBindings.findChildViewById<Guideline>(view, R.id.rightMarginGuideline) ?: return@run
            missingId = R.id.startButton
            val startButton = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.startButton) ?: return@run
            missingId = R.id.topContentGuideline
            val topContentGuideline = ViewBindings.findChildViewById<Guideline>(view, R.id.topContentGuideline) ?: return@run
            // The arguments must follow the binding constructor's order; the root cast fails with
            // ClassCastException if the layout's root is not a ConstraintLayout.
            binding = PopupGoldRainRulesBinding(view as ConstraintLayout, bottomButtonTopGuideline, characterCrashImageView,
                    leftMarginGuideline, linearLayout, lottieAnimationView, popupMessage2TextView, popupMessageTextView,
                    popupTitleTextView, rightMarginGuideline, startButton, topContentGuideline)
            return view
        }
        // Reached only through a return@run, and getResourceName reports the full resource name of
        // the missing id.
        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(missingId)))
    }

    override val layoutId: Int
        get() = R.layout.popup_gold_rain_rules

    /**
     * A throwing callback is caught and printed, and realCancel is skipped in that case.
     */
    override fun onDialogOutAnimationFinished() {
        try {
            callback?.invoke()
            realCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun cancel() {
        super.cancel()
    }

    /**
     * No check on which view was clicked; startButton is the only view given this listener, so its
     * click closes the popup.
     */
    override fun onClick(view: View) {
        super.onClick(view)
        super.cancel()
    }



}
