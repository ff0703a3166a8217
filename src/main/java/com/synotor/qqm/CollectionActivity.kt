/*
 * Shows the cards of one collection as a three-column grid, with a progress bar, a completion
 * count and the badge the player currently holds. Before starting, callers must set the
 * companion's collection and user, because the activity, its adapter and collectionProgress all
 * read those shared fields. Tapping an item opens a CollectionRewardDialog, whose callback goes
 * through CollectionRefreshAction back to refreshView. refreshView then animates the bar, rebinds
 * the grid and shows a NewBadgeDialog when the current badge id has changed since the last check.
 */
package com.synotor.qqm

import android.animation.ValueAnimator
import android.content.pm.ActivityInfo
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aldazo.quemquersermilionario.lib.views.extended.FixedRecyclerView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivitySignUpBinding
import com.synotor.qqm.managers.cards.Badge
import com.synotor.qqm.managers.cards.Collection
import com.synotor.qqm.managers.cards.CollectionItem
import com.synotor.qqm.managers.cards.CollectionManager
import com.synotor.qqm.managers.db.models.User
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.utils.localizeAndBreak
import com.synotor.qqm.views.dialogs.CollectionRewardDialog
import com.synotor.qqm.views.dialogs.NewBadgeDialog

import kotlin.math.round

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.drawableId
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize

class CollectionActivity : SuperActivity(), View.OnClickListener {

    lateinit var binding: ActivitySignUpBinding
    /**
     * Captured when the activity is constructed, so refreshView can tell when a reward has moved
     * the player to a different badge.
     */
    var currentBadgeId = CollectionManager.getCurrentCollectionBadgeId()

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        binding = ActivitySignUpBinding.inflate(layoutInflater)
        setContentView(binding.rootView)

        // With no user or collection there is nothing to show, so the activity closes before any
        // view is wired.
        if (user == null || collection == null)
            finish()
        else {
            binding.backButton.setOnClickListener(this)

            ((binding.topImageViewGuideline as FixedRecyclerView).layoutManager as GridLayoutManager).spanCount = 3
            binding.bottomImageViewGuideline.setGuidelinePercent(0.05f)
            binding.leftMarginGuideline.setGuidelinePercent(0.95f)
            // Each item is worth 100 progress steps so the bar can animate smoothly
            (binding.confirmPasswordEditText as ProgressBar).max =  100 * collection!!.items.size
        }
    }

    /**
     * Reads its items and ownership from the companion's collection and user, not from the
     * activity instance it is given.
     */
    class CollectionsAdapter(private val activity: CollectionActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return collection!!.items.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            /**
             * Set on every bind so a click acts on the item currently shown, even after the holder
             * is recycled.
             */
            var currentCollection: CollectionItem? = null

            val collectionItemBackgroundImageView: ImageView =
                itemView.findViewById(R.id.collectionItemBackgroundImageView)
            val collectionSetItemImageView: ImageView =
                itemView.findViewById(R.id.collectionSetItemImageView)
            val collectionSetItemTitleTextView: TextView =
                itemView.findViewById(R.id.collectionSetItemTitleTextView)
            val priceContainer = itemView.findViewById<View>(R.id.priceContainer)
            val priceImageView: ImageView = itemView.findViewById(R.id.collectionItemPriceGoldImageView)
            val collectionSetItemSubtitleTextView: TextView =
                itemView.findViewById(R.id.collectionSetItemSubtitleTextView)

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Nothing happens if the holder was never bound, and any exception is printed instead
             * of crashing the screen.
             */
            override fun onClick(view: View) {
                try {
                    currentCollection?.run {
                        with(activity) {
                            if (userInteractionOn)
                                MediaUtils.play(1, "click", false)

                            CollectionRewardDialog(
                                this,
                                collection!!,
                                this@run
                            ) { CollectionRefreshAction(it, this).invoke() }.showDialog(this)
                        }
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as ViewHolder
            val collectionItem = collection!!.items[position]
            viewHolder.currentCollection = collectionItem
            viewHolder.collectionSetItemImageView.setImageResource(collectionItem.image.drawableId())

            val collectionItemName = collectionItem.name
            // The decision uses the localized name, so the number of lines follows the display
            // language.
            val containsSpace = collectionItemName.localize().contains(" ")
            viewHolder.collectionSetItemTitleTextView.run {
                if (containsSpace)
                    maxLines = 2
                else
                    maxLines = 1

                text = collectionItemName.localizeAndBreak()
            }

            // The price container is always hidden here, and the title is stretched to the full
            // height of its constraints.
            viewHolder.priceContainer.visibility = View.GONE
            val params = viewHolder.collectionSetItemTitleTextView.layoutParams as ConstraintLayout.LayoutParams

            params.matchConstraintPercentHeight = 1f
            viewHolder.collectionSetItemTitleTextView.layoutParams = params

            // An item is locked when its id is missing from the user's owned cards.
            val locked = !user!!.cards.contains(collectionItem.id)
            viewHolder.collectionItemBackgroundImageView.run {
                // Locked items are drawn in grayscale; the original layer type is kept in the view tag
                if (locked) {
                    val price = collectionItem.price
                    // Locked items show their price as the subtitle text.
                    viewHolder.collectionSetItemSubtitleTextView.text = price.formatNumber()

                    val matrix = ColorMatrix()
                    // Saturation 0 removes all colour, and the paint applies this to the hardware
                    // layer.
                    matrix.setSaturation(0f)

                    val filter = ColorMatrixColorFilter(matrix)
                    val grayscalePaint = Paint()
                    grayscalePaint.colorFilter = filter
                    // The tag is written only the first time, so it keeps the layer type from
                    // before any grayscale, even when a recycled holder is locked again.
                    if (tag == null)
                        tag = layerType

                    setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint)

                    if (viewHolder.collectionSetItemImageView.tag == null)
                        viewHolder.collectionSetItemImageView.tag =
                            viewHolder.collectionSetItemImageView.layerType

                    viewHolder.collectionSetItemImageView.setLayerType(
                        View.LAYER_TYPE_HARDWARE,
                        grayscalePaint
                    )
                } else {
                    // Unlocking restores the saved layer type with a plain Paint, which removes
                    // the grayscale filter.
                    if (tag != null)
                        setLayerType(tag as Int, Paint())
                    else
                        setLayerType(viewHolder.collectionSetItemImageView.layerType, Paint())

                    if (viewHolder.collectionSetItemImageView.tag != null)
                        viewHolder.collectionSetItemImageView.run {
                            setLayerType(tag as Int, Paint())
                        }
                    else
                        viewHolder.collectionSetItemImageView.setLayerType(
                            viewHolder.collectionSetItemImageView.layerType,
                            Paint()
                        )
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_collection_set, parent, false)
            )
        }
    }

    override fun onClick(v: View?) {
        if (userInteractionOn)
            MediaUtils.play(1, "click", false)

        when (v?.id) {
            R.id.backButton -> {
                doButtonBack()
            }
        }
    }

    override fun refreshView() {
        (binding.nameEditText as AppCompatTextView).setText(R.string.collections.localize())
        binding.screenTitleTextView.text = collection!!.name.localize()
        binding.termsAndConditionsTextView.text = R.string.completeCollectionsToGetBadge.localize()
        binding.backButton.contentDescription = R.string.back.localize()

        // Progress is kept in units of 100 per owned card to match the max set at creation, so 3
        // owned cards give a target of 300.
        if ((binding.confirmPasswordEditText as ProgressBar).progress != collectionProgress() * 100) {
            val animator = ValueAnimator.ofInt((binding.confirmPasswordEditText as ProgressBar).progress, collectionProgress() * 100)
            // Animates from the bar's present value to the new target over half a second.
            animator.duration = 500L
            animator.addUpdateListener { valueAnimator ->
                (binding.confirmPasswordEditText as ProgressBar).progress = valueAnimator.animatedValue as Int
            }
            animator.start()
        }

        // For 1 owned card out of 3 items this gives round(33.33) = 33, shown as "1/3 (33%)". With
        // no items the 0/0 division gives NaN, and toInt turns that into 0.
        val percentage = round(collectionProgress().toFloat() / collection!!.items.size.toFloat() * 100f).toInt()
        binding.emptyTermsAndConditionsTextView.text = "${collectionProgress()}/${collection!!.items.size} (${percentage}%)"

        // The adapter is created on the first refresh only. Later refreshes just rebind it, so
        // lock states update after a purchase.
        if ((binding.topImageViewGuideline as FixedRecyclerView).adapter == null) {
            (binding.topImageViewGuideline as FixedRecyclerView).adapter = CollectionsAdapter(this)
        } else {
            (binding.topImageViewGuideline as FixedRecyclerView).adapter?.notifyDataSetChanged()
        }

        (binding.signUpButton as ImageView).setImageResource(CollectionManager.getCurrentCollectionBadgeSmall())
        (binding.termsAndConditionsCheckBox as AppCompatTextView).text = CollectionManager.getCurrentCollectionBadge()?.badgeName ?: ""

        // Runs only when the badge differs from the last one seen, so the dialog is not shown
        // again on later refreshes.
        if (currentBadgeId != CollectionManager.getCurrentCollectionBadgeId()) {
            currentBadgeId = CollectionManager.getCurrentCollectionBadgeId()

            // The reward is recorded before the dialog opens, which stops a repeat for the same
            // badge id. BADGE_1 is used when there is no current badge.
            if (!CollectionManager.receivedRewards.contains(currentBadgeId)) {
                CollectionManager.receivedRewards(currentBadgeId)
                NewBadgeDialog(this, CollectionManager.getCurrentCollectionBadge() ?: Badge.BADGE_1) {}.showDialog(this)
            }
        }
    }

    companion object {
        var collection: Collection? = null
        var user: User? = null

        /**
         * Counts owned card ids that match any item in the collection. A card id owned more than
         * once is counted each time.
         */
        fun collectionProgress() = user!!.cards.filter {
            collection!!.items.any { it1 ->
                it1.id == it
            }
        }.size
    }
}
