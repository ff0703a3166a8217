/*
 * Shows one collection item in a modal dialog and lets the player buy it with gold, or, in the
 * reward presentation, collect it. The dialog builds its views in layout(), fills them in
 * doLayout() from the item, the collection, the item's locked state and the player's gold, and
 * greys out locked or reward items with a hardware layer paint. The original layer type is saved
 * in each view's tag, so the flip animation started by doAnimation() can restore the colours at
 * its midpoint through onHalfAnimationCompleted(). The userInteractionOn flag blocks clicks while
 * a purchase or flip runs. The callback receives true when the item is unlocked, and false when
 * the dialog's exit animation has finished.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.Window
import android.view.animation.Animation
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings

import com.aldazo.quemquersermilionario.lib.views.animation.FlipVerticalAnimation
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.daimajia.androidanimations.library.YoYo
import com.synotor.qqm.CollectionActivity
import com.synotor.qqm.databinding.PopupRewardCollectionItemBinding
import com.synotor.qqm.managers.cards.Collection
import com.synotor.qqm.managers.cards.CollectionItem
import com.synotor.qqm.managers.cards.CollectionManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.views.animation.FlipHorizontalAnimation
import com.synotor.qqm.views.animation.PopAnimator

import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.AccessibilityEventChecker
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.drawableId
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.utils.resId
import pt.synotor.walkmebase.views.dialogs.BaseDialog

/**
 * Acts as its own click listener, as the in-app gold shop's delegate, and as the delegate that is
 * told when the flip reaches halfway.
 */
class CollectionRewardDialog
(
    activity: CollectionActivity,
    val collection: Collection, val collectionItem: CollectionItem,
    val callback: (Boolean) -> Unit
)
    : BaseDialog(activity, R.style.modalDialogStyleMatchParent) , InAppDialog.InAppDelegate, FlipVerticalAnimation.FlipAnimationDelegate {

    // Assigned only in layout(), so every later method depends on layout() having run first.
    lateinit var binding: PopupRewardCollectionItemBinding

    // Guards onHalfAnimationCompleted so that focus moves to the title only once, although two
    // flips report their midpoints.
    var playedSound: Boolean = false

    // Keeps the CollectionActivity as a SuperActivity so that it can serve as activityContext and
    // as the fallback window.
    val activity: SuperActivity = activity

    // Chooses between the reward presentation and the shop presentation in onBuildLayout, doLayout
    // and the title text.
    @JvmField
    val isReward: Boolean = false

    // Cleared when a purchase or flip starts; while false, onClick returns before any click sound
    // or action.
    var userInteractionOn: Boolean = true

    // Each lookup stores its id in `id` first, so the exception at the end can name the first view
    // that was not found.
    override fun layout(): View {
        val view = layoutInflater.inflate(R.layout.popup_reward_collection_item, null, false)
        // bind the views of the layout, failing on the first one that is missing
        var id = R.id.bottomBarGoldGuideline
        // Any failed lookup returns from this run block only, skips the binding, and falls through
        // to the throw below.
        run {
            // Guidelines are checked for presence but are not passed to the binding.
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@run
            id = R.id.buyNowButtonContainer
            val buyNowButtonContainer = ViewBindings.findChildViewById<RelativeLayout>(view, id) ?: return@run
            id = R.id.buyNowLabel
            val buyNowLabel = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: return@run
            id = R.id.closeButton
            val closeButton = ViewBindings.findChildViewById<ImageButton>(view, id) ?: return@run
            id = R.id.collectButton
            val collectButton = ViewBindings.findChildViewById<AppCompatButton>(view, id) ?: return@run
            id = R.id.collectionItemBackgroundImageView
            val collectionItemBackgroundImageView = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@run
            id = R.id.collectionItemNameTextView
            val collectionItemNameTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: return@run
            id = R.id.collectionItemRewardLeftMarginGuideline
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@run
            id = R.id.collectionItemRewardRightMarginGuideline
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@run
            id = R.id.collectionNameTexView
            val collectionNameTexView = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: return@run
            id = R.id.collectionSetItemImageView
            val collectionSetItemImageView = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@run
            id = R.id.finalRewardContainer
            val finalRewardContainer = ViewBindings.findChildViewById<ConstraintLayout>(view, id) ?: return@run
            id = R.id.getExtraChancePriceImageView
            val getExtraChancePriceImageView = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@run
            id = R.id.getExtraChancePriceLabel
            val getExtraChancePriceLabel = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: return@run
            id = R.id.itemPriceContainer
            val itemPriceContainer = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.popupButtonsContainer
            val popupButtonsContainer = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.popupPauseContentTopMarginGuideline
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@run
            id = R.id.popupPauseLeftMarginGuideline
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@run
            id = R.id.popupPauseRightMarginGuideline
            ViewBindings.findChildViewById<Guideline>(view, id) ?: return@run
            id = R.id.popupSubtitleTexView
            val popupSubtitleTexView = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: return@run
            id = R.id.popupTitleTexView
            val popupTitleTexView = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: return@run
            id = R.id.userTotalGoldContainer
            val userTotalGoldContainer = ViewBindings.findChildViewById<LinearLayout>(view, id) ?: return@run
            id = R.id.userTotalGoldImageView
            val userTotalGoldImageView = ViewBindings.findChildViewById<ImageView>(view, id) ?: return@run
            id = R.id.userTotalGoldTextView
            val userTotalGoldTextView = ViewBindings.findChildViewById<AppCompatTextView>(view, id) ?: return@run

            // The root is cast to ConstraintLayout, so the layout's top view must be one.
            binding = PopupRewardCollectionItemBinding(view as ConstraintLayout,
                buyNowButtonContainer, buyNowLabel, closeButton, collectButton, collectionItemBackgroundImageView,
                collectionItemNameTextView, collectionNameTexView, collectionSetItemImageView, finalRewardContainer,
                getExtraChancePriceImageView, getExtraChancePriceLabel, itemPriceContainer, popupButtonsContainer,
                popupSubtitleTexView, popupTitleTexView, userTotalGoldContainer, userTotalGoldImageView,
                userTotalGoldTextView)
            return view
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
    }

    override val activityContext: Activity
        get() = activity

    // The reward path unlocks the item at once and reports true, without waiting for the collect
    // button.
    override fun onBuildLayout() {
        rootView?.setOnClickListener(this)
        doLayout()

        if (isReward) {
            CollectionManager.unlockCollectionItem(collectionItem.id.toInt())
            callback.invoke(true)
        }
    }

    // Uses the dialog's own window when it exists, and otherwise the activity's window.
    override fun animationWindow(): Window {
        return if (window != null) window else activity.window
    }

    override val layoutId: Int
        get() = R.layout.popup_reward_collection_item

    // Supplied to the in-app dialog so that it can work with this dialog's gold label.
    override fun goldTextView(): TextView {
        return binding.userTotalGoldTextView as AppCompatTextView
    }

    override fun goldView(): ImageView {
        return binding.userTotalGoldImageView as ImageView
    }

    // Runs on first build and again after an in-app purchase, so every visibility, text and
    // listener is set outright here rather than toggled.
    fun doLayout() {
        // Decides whether the buy button, the gold total and the subtitle appear, and whether the
        // images are greyed.
        val locked = CollectionManager.isCollectionItemLocked(collectionItem)

        // Set Texts
        (binding.popupTitleTexView as AppCompatTextView).text = localize(if (isReward) R.string.reward else R.string.collection)

        val backButton = binding.closeButton as ImageButton
        backButton.contentDescription = localize(R.string.close)
        backButton.visibility = if (isReward) View.INVISIBLE else View.VISIBLE
        backButton.setOnClickListener(this)

        val contentContainer = binding.collectButton as AppCompatButton
        contentContainer.text = localize(R.string.collect)
        contentContainer.visibility = if (isReward) View.VISIBLE else View.GONE
        contentContainer.setOnClickListener(this)

        val badgesContainer = binding.buyNowButtonContainer as RelativeLayout
        // The buy button shows only for a locked item outside the reward presentation; otherwise
        // it takes no space.
        badgesContainer.visibility = if (!isReward && locked) View.VISIBLE else View.GONE
        badgesContainer.setOnClickListener(this)

        val collectionsGridView = binding.userTotalGoldContainer as LinearLayout
        // INVISIBLE rather than GONE keeps the gold total's space in the layout when it is hidden.
        collectionsGridView.visibility = if (!isReward && locked) View.VISIBLE else View.INVISIBLE
        collectionsGridView.setOnClickListener(this)

        var img: ImageView = binding.collectionSetItemImageView as ImageView
        img.setImageResource(collectionItem.image.drawableId())

        val infoTextView = binding.popupSubtitleTexView as AppCompatTextView
        // Reward shows the new-item message, locked shows the unlock prompt, and an unlocked shop
        // item gets an empty string, which the next line also hides.
        infoTextView.text = if (isReward) localize(R.string.youReceivedNewItemForCollection) else if (locked) localize(R.string.unlockItem) else ""
        infoTextView.visibility = if (locked) View.VISIBLE else View.GONE

        binding.buyNowLabel.text = localize(R.string.buyNow)
        binding.collectionNameTexView.text = localize(collection.name)
        (binding.getExtraChancePriceLabel as AppCompatTextView).text = collectionItem.price.formatNumber()
        (binding.userTotalGoldTextView as AppCompatTextView).text = App.user.goldBars.formatNumber()

        val s = localize(collectionItem.name)
        // A name with a space, such as "Golden Crown", may wrap to 2 lines; a single word such as
        // "Crown" is kept to 1 line.
        val maxLines = if (s.contains(" ")) 2 else 1
        val textView = binding.collectionItemNameTextView
        textView.maxLines = maxLines
        textView.text = s

        // mutate() gives this view its own copy of the drawable, so recolouring it does not change
        // other views that share the resource.
        val background = textView.background.mutate() as GradientDrawable
        // The colour resource is looked up by the name stored in collectionItem.colour.
        val colourResId = resId(collectionItem.colour, "color")
        val color = ContextCompat.getColor(BaseApp.context, colourResId)
        background.color = ColorStateList.valueOf(color)


        //If this is just a reward or not unlocked, silence colors
        if (isReward || locked) {
            // Saturation 0 turns every pixel to grey; the filter is applied through a layer paint
            // rather than to the drawable.
            val matrix = ColorMatrix()
            matrix.setSaturation(0f)

            val colorFilter = ColorMatrixColorFilter(matrix)

            val paint = Paint()
            paint.setColorFilter(colorFilter)


            // keep the image size fixed while the layer paint is applied
            // find imageview
            img = binding.collectionItemBackgroundImageView
            // The tag saves the layer type only if no Int is already there, so a second doLayout()
            // call does not overwrite the original with the hardware type.
            if (img.tag !is Int) img.tag = img.layerType
            img.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
            // A view that is already measured has its current size fixed into its layout params.
            if (img.width != 0 && img.height != 0) {
                val params = img.layoutParams
                params.width = img.width
                params.height = img.height
                img.layoutParams = params
            } else {
                // Before the first measure the size is 0, so the listener waits for a layout pass
                // with a non-zero size, fixes that size, and then removes itself.
                val image = img
                image.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val width = image.width
                        val height = image.height
                        if (width != 0 && height != 0) {
                            val imageLayoutParams = image.layoutParams
                            imageLayoutParams.width = width
                            imageLayoutParams.height = height
                            image.layoutParams = imageLayoutParams
                            image.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                })
            }

            // find imageview
            img = binding.collectionSetItemImageView as ImageView
            // Same saving of the layer type, greying and size fixing as for the background image.
            if (img.tag !is Int) img.tag = img.layerType
            img.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
            if (img.width != 0 && img.height != 0) {
                val params = img.layoutParams
                params.width = img.width
                params.height = img.height
                img.layoutParams = params
            } else {
                val image = img
                image.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val width = image.width
                        val height = image.height
                        if (width != 0 && height != 0) {
                            val imageLayoutParams = image.layoutParams
                            imageLayoutParams.width = width
                            imageLayoutParams.height = height
                            image.layoutParams = imageLayoutParams
                            image.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                })
            }

            // The name label is greyed as well, but its size is not fixed and the flip does not
            // touch it.
            val descriptionView: View = binding.collectionItemNameTextView
            if (descriptionView.tag !is Int) descriptionView.tag = descriptionView.layerType
            descriptionView.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
        }
    }

    // Moves accessibility focus to the title.
    override fun onAccessibilityReady() {
        AccessibilityEventChecker.focusOnView(binding.popupTitleTexView as AppCompatTextView)
    }

    // Returning before super.onClick means that blocked clicks neither play the sound nor reach
    // the base dialog's handling.
    override fun onClick(v: View) {
        if (!userInteractionOn) {
            return
        }

        MediaUtils.play(1, "click")
        super.onClick(v)

        val id = v.id
        when(id) {
            R.id.userTotalGoldContainer -> {
                // Opens the gold shop with this dialog as its delegate; onPurchaseComplete then
                // refreshes the view.
                InAppDialog(this).showDialog(activity)
            }
            R.id.closeButton -> cancel()
            R.id.collectButton -> doAnimation()
            R.id.buyNowButtonContainer -> {
                // Blocks further clicks at once, so a second tap cannot start another purchase.
                userInteractionOn = false
                // A price equal to the balance is accepted, which leaves a balance of 0.
                if (App.user.goldBars >= collectionItem.price) {
                    // purchase
                    App.user.addGold(-collectionItem.price, "BUY COLLECTION ITEM")

                    // The item id is converted to Int before it is unlocked.
                    CollectionManager.unlockCollectionItem(collectionItem.id.toInt())

                    // update listener
                    callback.invoke(true)

                    // animate gold
                    val gold = binding.userTotalGoldTextView as AppCompatTextView

                    // When the balance drops from 1000 to 700 for a price of 300, the start shows
                    // 1000 (700 + 300) and the end shows 700, so the pop runs from the old total
                    // to the new one.
                    YoYo.with(PopAnimator(500, null, 12))
                        .duration(500)
                        .onStart {
                            gold.setText((App.user.goldBars + collectionItem.price).formatNumber())
                        }
                        .onEnd {
                            gold.setText(App.user.goldBars.formatNumber())
                            // the bought item turns to its colours, then the dialog closes
                            doAnimation()
                        }.playOn(gold)
                } else {
                    // Clicks are allowed again so that the player can return after the shop opens
                    // for lack of gold.
                    userInteractionOn = true
                    InAppDialog(this).showDialog(activity)
                }
            }

            else -> {}
        }// do nothing
    }

    // Flips both images with the same 500 ms delay and 500 ms duration, so they turn together; the
    // dialog itself is the delegate, so colours are restored at each flip's midpoint.
    fun doAnimation() {
        userInteractionOn = false

        // The listener on this first flip does nothing; only the second flip closes the dialog.
        var view: View = binding.collectionItemBackgroundImageView
        var anim = FlipHorizontalAnimation(view, 1)
        anim.setDelegate(this)
        anim.duration = 500
        anim.startOffset = 500
        anim.repeatCount = 0
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
        })
        view.startAnimation(anim)

        view = binding.collectionSetItemImageView as ImageView
        anim = FlipHorizontalAnimation(view, 1)
        anim.setDelegate(this)
        anim.duration = 500
        anim.startOffset = 500
        anim.repeatCount = 0
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            // cancel() here leads to onDialogOutAnimationFinished, which reports false to the
            // callback.
            override fun onAnimationEnd(animation: Animation?) {
                // close once the item has been flipped
                cancel()
            }
            override fun onAnimationRepeat(animation: Animation?) {}
        })
        view.startAnimation(anim)
    }

    // Called when a flip reaches halfway, while the image is edge-on.
    override fun onHalfAnimationCompleted(view: View?) {
        // restore the layer type saved in the tag
        if (view != null && view.tag is Int) {
            // A new plain Paint without a filter replaces the grey paint, so the image returns in
            // colour as the flip finishes.
            if (view.layerType != view.tag as Int) {
                view.setLayerType(view.tag as Int, Paint())
            }
        }
        if (!playedSound) {
            playedSound = true
            // Posted with a zero delay, so focus moves after the current animation callback
            // returns.
            Utils.runAfterDelay(0) { onAccessibilityReady() }
        }
    }

    // Reports false, then closes the dialog for real; any exception from the callback is printed
    // and also stops realCancel from running.
    override fun onDialogOutAnimationFinished() {
        try {
            callback.invoke(false)
            realCancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onIsOpen() {}

    // Redraws the dialog after a gold purchase, so the new total, and any change in which buttons
    // show, appear at once.
    override fun onPurchaseComplete() {
        doLayout()
    }
}
