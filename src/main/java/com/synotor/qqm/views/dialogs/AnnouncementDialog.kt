/*
 * Shows a gold reward announcement with a title, message, Lottie animation, the gold won and the
 * user's total, plus an OK button. layout() builds the view binding by hand, and onBuildLayout
 * fills it in. Closing stays disabled until the in-animation ends and a CloseEnabler sets
 * canClose. When the out-animation ends, the shared isOpen flag is cleared, the gold is credited
 * if requested, and callback runs before realCancel.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings

import com.airbnb.lottie.LottieAnimationView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.PopupAnnouncementBinding
import com.synotor.qqm.supers.App

import pt.synotor.walkmebase.utils.AccessibilityEventChecker
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog

class AnnouncementDialog(
        internal val activity: Activity,
        val title: String,
        val message: String,
        val lottie: String,
        val goldWon: Long,
        val analyticsMessage: String,
        val addGoldToDB: Boolean = true,
        val swapTextToTop: Boolean = false,
        val callback: () -> Unit
) : BaseDialog(activity, R.style.modalDialogStyleMatchParentSmallDim) {

    companion object {
        /**
         * Shared by every instance: true from onIsOpen until any instance's out-animation
         * finishes, so with two dialogs open the first to close resets it.
         */
        var isOpen: Boolean = false
    }

    //----------------------------------------------------------------------------------------------
    //----- Global variables
    //----------------------------------------------------------------------------------------------
    internal var didAnimation = false
    /**
     * Starts false so clicks are ignored; only CloseEnabler sets it, after the in-animation.
     */
    var canClose = false

    /**
     * Assigned only in layout(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: PopupAnnouncementBinding


    override fun layout(): View {
        // Inflated without a parent and bound by hand: each required child is looked up in turn,
        // and the binding is built and the view returned only if all are found.
        val view = layoutInflater.inflate(R.layout.popup_announcement, null, false)
        // Id of the view being looked up, reported if it is missing
        var missingId = R.id.backgroundImageView
        val background = ViewBindings.findChildViewById<View>(view, R.id.backgroundImageView)
        if (background != null) {
            missingId = R.id.bottomBarGoldGuideline
            val goldGuideline = ViewBindings.findChildViewById<Guideline>(view, R.id.bottomBarGoldGuideline)
            if (goldGuideline != null) {
                missingId = R.id.closeButton
                val closeButton = ViewBindings.findChildViewById<ImageButton>(view, R.id.closeButton)
                if (closeButton != null) {
                    missingId = R.id.contentContainer
                    val dialogContainer = ViewBindings.findChildViewById<RelativeLayout>(view, R.id.contentContainer)
                    if (dialogContainer != null) {
                        missingId = R.id.crossPromotionTitleTextView
                        val titleTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.crossPromotionTitleTextView)
                        if (titleTextView != null) {
                            missingId = R.id.goldWonImageView
                            val goldWonImageView = ViewBindings.findChildViewById<ImageView>(view, R.id.goldWonImageView)
                            if (goldWonImageView != null) {
                                missingId = R.id.goldWonLabelTextView
                                val goldWonTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.goldWonLabelTextView)
                                if (goldWonTextView != null) {
                                    missingId = R.id.lottieAnimationView
                                    val welcomeLottie = ViewBindings.findChildViewById<LottieAnimationView>(view, R.id.lottieAnimationView)
                                    if (welcomeLottie != null) {
                                        missingId = R.id.popupButton1
                                        val okButton = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.popupButton1)
                                        if (okButton != null) {
                                            missingId = R.id.popupCrossPromotionBottomMarginGuideline
                                            val bottomMargin = ViewBindings.findChildViewById<Guideline>(view, R.id.popupCrossPromotionBottomMarginGuideline)
                                            if (bottomMargin != null) {
                                                missingId = R.id.popupCrossPromotionLeftMarginGuideline
                                                val leftMargin = ViewBindings.findChildViewById<Guideline>(view, R.id.popupCrossPromotionLeftMarginGuideline)
                                                if (leftMargin != null) {
                                                    missingId = R.id.popupCrossPromotionRightMarginGuideline
                                                    val rightMargin = ViewBindings.findChildViewById<Guideline>(view, R.id.popupCrossPromotionRightMarginGuideline)
                                                    if (rightMargin != null) {
                                                        missingId = R.id.popupCrossPromotionTopMarginGuideline
                                                        val topMargin = ViewBindings.findChildViewById<Guideline>(view, R.id.popupCrossPromotionTopMarginGuideline)
                                                        if (topMargin != null) {
                                                            missingId = R.id.userTotalGoldContainer
                                                            val totalGoldContainer = ViewBindings.findChildViewById<LinearLayout>(view, R.id.userTotalGoldContainer)
                                                            if (totalGoldContainer != null) {
                                                                missingId = R.id.userTotalGoldImageView
                                                                val totalGoldImage = ViewBindings.findChildViewById<ImageView>(view, R.id.userTotalGoldImageView)
                                                                if (totalGoldImage != null) {
                                                                    missingId = R.id.userTotalGoldTextView
                                                                    val totalGoldTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.userTotalGoldTextView)
                                                                    if (totalGoldTextView != null) {
                                                                        missingId = R.id.welcomeTextView
                                                                        val welcomeTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.welcomeTextView)
                                                                        if (welcomeTextView != null) {
                                                                            // The root must be a ConstraintLayout, or this cast
                                                                            // throws ClassCastException rather than the
                                                                            // NullPointerException below.
                                                                            binding = PopupAnnouncementBinding(
                                                                                    view as ConstraintLayout, background, closeButton, titleTextView,
                                                                                    goldWonImageView, goldWonTextView, welcomeLottie, okButton, topMargin, totalGoldContainer,
                                                                                    totalGoldImage, totalGoldTextView, welcomeTextView
                                                                            )
                                                                            return view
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
        }
        // Reached only when a lookup returned null; getResourceName turns missingId into its full
        // resource name for the message.
        throw NullPointerException("Missing required view with ID: ${view.resources.getResourceName(missingId)}")
    }

    override val layoutId: Int
        get() = R.layout.popup_announcement

    override fun onIsOpen() {
        isOpen = true
    }

    override fun onBuildLayout() {

        binding.crossPromotionTitleTextView.text = title

        // With addGoldToDB the stored balance is shown as it is and goldWon is credited on close;
        // without it goldWon is taken off for display. For example, goldBars 1500 and goldWon 200
        // show 1500 or 1300 respectively.
        val userGoldTotal = formatNumber(if (addGoldToDB) App.user.goldBars else App.user.goldBars - goldWon)
        binding.userTotalGoldTextView.text = userGoldTotal

        // Always prefixed with a plus sign, even when goldWon is 0.
        val goldWonLabel = "+" + formatNumber(goldWon)
        binding.goldWonLabelTextView.text = goldWonLabel

        binding.welcomeTextView.text = message

        with(binding.lottieAnimationView) {
            // lottie is passed to setAnimation as given, and playback starts as soon as the layout
            // is filled.
            setAnimation(lottie)
            playAnimation()
        }

        val okButton = localize(R.string.ok)
        binding.popupButton1.let {
            it.text = okButton
            // Only the OK button is given this dialog as click listener here, and onClick does not
            // check which view was tapped.
            it.setOnClickListener(this)
        }

        // bringToFront raises each view to the top of its parent's drawing order; the parents are
        // cast with as?, so a parent that is not a View is skipped.
        if (swapTextToTop) {
            (binding.lottieAnimationView.parent as? View)?.bringToFront()
            (binding.goldWonImageView.parent as? View)?.bringToFront()
            binding.popupButton1.bringToFront()
        }

    }

    override fun onClick(view: android.view.View) {
        // Taps are ignored until canClose is set; closing goes straight to cancel() without
        // super.onClick.
        if (canClose) cancel()
    }

    override fun onAccessibilityReady() {
        // Puts accessibility focus on the title view.
        AccessibilityEventChecker.focusOnView(binding.crossPromotionTitleTextView)
    }

    override fun onDialogInAnimationFinished() {
        // Posted to rootView so canClose is set after the current frame; didAnimation makes this
        // happen once even if the in-animation finishes again.
        rootView?.post {
            // Allow closing once the dialog has finished coming in
            if (!didAnimation) {
                didAnimation = true
                // CloseEnabler ignores its id, so any value enables closing.
                CloseEnabler(this, id = 0).invoke()
            }
        }
    }

    override fun onDialogOutAnimationFinished() {
        try {
            // Cleared first so the flag resets even if crediting gold or callback throws; such an
            // exception is only printed and realCancel is then skipped. A goldWon of 0 or less is
            // never credited.
            isOpen = false
            // The gold shown is added once the dialog has gone (not for a preview, addGoldToDB false).
            if (addGoldToDB && goldWon > 0) App.user.addGold(goldWon, analyticsMessage)
            callback()
            realCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
