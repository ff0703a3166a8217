/*
 * Shows the card collection screen: the grid of collectible cards, the share of them the user owns
 * as a percentage, and the current collection badge. doPostCreateInit inflates the binding, wires
 * the back button and fills the list through updateCards. refreshView sets the localized texts,
 * refreshes the list and checks whether CollectionManager now reports a different badge than the
 * one held in currentBadgeId, showing a NewBadgeDialog for a new one. CardsAdapter reads
 * CollectionManager.cards directly for both its count and its rows, and tapping a row opens a
 * CardDialog whose callback runs updateCards again.
 */
package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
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
import androidx.recyclerview.widget.RecyclerView

import com.aldazo.quemquersermilionario.lib.views.extended.FixedRecyclerView
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivitySignUpBinding
import com.synotor.qqm.managers.cards.Badge
import com.synotor.qqm.managers.cards.CollectionItem
import com.synotor.qqm.managers.cards.CollectionManager
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.views.dialogs.CardDialog
import com.synotor.qqm.views.dialogs.NewBadgeDialog

import kotlin.math.roundToInt

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.drawable
import pt.synotor.walkmebase.utils.drawableId
import pt.synotor.walkmebase.utils.localize

class CardsActivity : SuperActivity(), View.OnClickListener {

    /**
     * Read once when the activity is built; refreshView compares it with the manager's current
     * badge id to spot a newly reached badge.
     */
    var currentBadgeId = CollectionManager.getCurrentCollectionBadgeId()

    // Views
    lateinit var binding: ActivitySignUpBinding

    // ----------------------------------
    //  Lifecycle
    // ----------------------------------

    override fun doPostCreateInit() {
        // Set the orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Set the view binding
        binding = ActivitySignUpBinding.inflate(layoutInflater)
        // binding is lateinit, so it must be assigned here before updateCards reads its views, or
        // that access throws.
        setContentView(binding.root)

        // Listeners
        binding.backButton.setOnClickListener(this)

        updateCards()
    }

    // ----------------------------------
    //  Buttons configuration
    // ----------------------------------

    // Click
    override fun onClick(v: View?) {
        // The sound plays only while userInteractionOn is true; the back button is the only id
        // acted on, and any other id falls through the when untouched.
        if (userInteractionOn) MediaUtils.play("click")

        when (v?.id) {
            R.id.backButton -> doButtonBack()
        }
    }

    override fun refreshView() {
        // Texts
        (binding.nameEditText as AppCompatTextView).text = R.string.collections.localize()
        binding.screenTitleTextView.setText(R.string.cards.localize())
        binding.termsAndConditionsTextView.setText(R.string.completeCollectionsToGetBadge.localize())
        binding.backButton.contentDescription = R.string.back.localize()

        // Refreshes the rows and recomputes the percentage on every refresh, not only on first
        // creation.
        updateCards()

        // Collection badge
        (binding.signUpButton as ImageView).setImageResource(CollectionManager.getCurrentCollectionBadgeSmall())
        (binding.termsAndConditionsCheckBox as AppCompatTextView).text = CollectionManager.getCurrentCollectionBadge()?.badgeName ?: ""
        // currentBadgeId is updated before anything else, so the same change is handled once by
        // this activity; the dialog then appears only if the new id is not already in
        // receivedRewards, and the id is passed to receivedRewards before the dialog is shown.
        if (currentBadgeId != CollectionManager.getCurrentCollectionBadgeId()) {
            currentBadgeId = CollectionManager.getCurrentCollectionBadgeId()
            if (!CollectionManager.receivedRewards.contains(currentBadgeId)) {
                CollectionManager.receivedRewards(currentBadgeId)
                val badge = CollectionManager.getCurrentCollectionBadge()
                // A null badge falls back to Badge.BADGE_1; the trailing lambda does nothing.
                NewBadgeDialog(this, badge ?: Badge.BADGE_1) {

                }.showDialog(this)
            }
        }
    }

    fun updateCards() {
        val recyclerView = binding.topImageViewGuideline as FixedRecyclerView
        // The adapter is created on the first call only; later calls keep that instance and just
        // request a full rebind.
        if (recyclerView.adapter == null) recyclerView.adapter = CardsAdapter(this)
        else recyclerView.adapter?.notifyDataSetChanged()
        // Owned cards over all cards as a rounded percentage, with ids converted by toInt to match
        // the user's list, for example 7 of 30 gives 23.33 and so 23. An empty card list would
        // give 0/0, and roundToInt throws on NaN, so cards must not be empty here.
        val progress = (CollectionManager.cards.filter { App.user.cards.contains(it.id.toInt()) }.size.toFloat() / CollectionManager.cards.size * 100.0f).roundToInt()
        (binding.confirmPasswordEditText as ProgressBar).progress = progress
        // The same rounded value is shown as text next to the bar.
        binding.emptyTermsAndConditionsTextView.text = "$progress%"
    }

    // ----------------------------------
    //  RecyclerView adapter
    // ----------------------------------

    class CardsAdapter(val activity: CardsActivity) : RecyclerView.Adapter<CardsAdapter.ViewHolder>() {

        // ----------------------------------
        //  Lifecycle
        // ----------------------------------

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // attachToRoot is false because the RecyclerView adds the row itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
            return ViewHolder(this, view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Position indexes straight into CollectionManager.cards, the same list getItemCount
            // sizes, so the two must stay in step.
            val item = CollectionManager.cards[position]
            // Kept on the holder so its click handler knows which card to open.
            holder.currentItem = item
            holder.labelTextView.text = item.name.localize()
            val locked = CollectionManager.isCollectionItemLocked(item)

            // Background color
            val backgroundDrawable = if (locked) R.drawable.background_card_locked.drawable() else Game.backgroundForCategory(item.category)
            holder.cardContainer.background = backgroundDrawable

            // Foreground image
            holder.cardImageView.setImageResource(item.image.drawableId())
            // The corner decorations take the category colour whether or not the card is locked.
            val color = ColorStateList.valueOf(Game.colorForCategory(item.category))
            holder.cardDecorationTopRightImageView.imageTintList = color
            holder.cardDecorationBottomLeftImageView.imageTintList = color

            // Set alpha to 50% if card is not unlocked
            holder.itemView.alpha = if (CollectionManager.isCollectionItemLocked(item)) 0.5f else 1.0f

            // Gray background for locked rewards
            if (CollectionManager.isCollectionItemLocked(item)) {
                // Saturation 0 makes the row grayscale; the paint's alpha 127 is about half of 255
                // and applies to the hardware layer on top of the view alpha.
                val filter = ColorMatrix()
                filter.setSaturation(0f)
                val cf = ColorMatrixColorFilter(filter)
                val paint = Paint()
                paint.colorFilter = cf
                paint.alpha = 127
                // Remember the original layer type in the tag so it can be restored once unlocked
                if (holder.itemView.tag == null || holder.itemView.layerType != View.LAYER_TYPE_HARDWARE)
                    holder.itemView.tag = holder.itemView.layerType
                holder.itemView.setLayerType(View.LAYER_TYPE_HARDWARE, paint)
                holder.itemView.alpha = 0.5f
            } else {
                // Holders are recycled, so a row grayed for a locked card may now show an unlocked
                // one; restoring the saved type with a plain Paint drops the grayscale filter.
                // Rows never locked have no tag and are left as they are.
                if (holder.itemView.tag is Int) {
                    val layerType = holder.itemView.layerType
                    if (holder.itemView.tag !is Int || layerType != holder.itemView.tag as Int)
                        holder.itemView.setLayerType(holder.itemView.tag as Int, Paint())
                }
                holder.itemView.alpha = 1.0f
            }
        }

        override fun getItemCount(): Int {
            // Reading the shared list on each call keeps the count current after
            // notifyDataSetChanged.
            return CollectionManager.cards.size
        }

        /**
         * Holds the adapter to reach the activity for userInteractionOn and updateCards.
         */
        class ViewHolder(private val adapter: CardsAdapter, view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

            // ----------------------------------
            //  Constants
            // ----------------------------------

            // Layout
            val cardContainer: View = view.findViewById(R.id.cardContainer)

            // Views
            val cardDecorationTopRightImageView: ImageView = view.findViewById(R.id.cardDecorationTopRightImageView)
            val cardDecorationBottomLeftImageView: ImageView = view.findViewById(R.id.cardDecorationBottomLeftImageView)
            val cardImageView: ImageView = view.findViewById(R.id.cardImageView)
            val labelTextView: TextView = view.findViewById(R.id.labelTextView)

            // ----------------------------------
            //  Variables
            // ----------------------------------

            var currentItem: CollectionItem? = null

            // ----------------------------------
            //  Lifecycle
            // ----------------------------------

            init {
                // Listeners
                view.setOnClickListener(this)
            }

            // ----------------------------------
            //  Buttons configuration
            // ----------------------------------

            // Click
            override fun onClick(v: View) {
                // Any exception while building or showing the dialog is caught and printed instead
                // of ending the app.
                try {
                    currentItem?.let {
                        if (adapter.activity.userInteractionOn) MediaUtils.play("click")
                        // The lambda handed to CardDialog calls updateCards, refreshing the rows
                        // and the percentage.
                        CardDialog(adapter.activity, it) { adapter.activity.updateCards() }.showDialog(adapter.activity)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
