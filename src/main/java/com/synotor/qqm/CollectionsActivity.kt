/*
 * Shows a screen with a grid of card collections, each with owned and total counts, above a panel
 * for one of the five badges showing its image, name and description. doPostCreateInit routes the
 * back button and the five badge buttons to one onClick handler. It then calls
 * updateSelectedBadge(true), which uses one-shot layout listeners to show the shortest badge name,
 * then the longest, then the selected badge. refreshView sets the texts, creates or refreshes the
 * grid adapter and redraws the badge panel. A tap on a grid item opens CardsActivity or
 * CollectionActivity, and the chosen collection is handed over through static fields.
 */
package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityCollectionsBinding
import com.synotor.qqm.managers.cards.Badge
import com.synotor.qqm.managers.cards.Collection
import com.synotor.qqm.managers.cards.CollectionManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity

import com.synotor.qqm.utils.localizeAndBreak

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.drawableId
import pt.synotor.walkmebase.utils.localize

class CollectionsActivity : SuperActivity(), OnClickListener {
    lateinit var binding: ActivityCollectionsBinding

    /**
     * A 1-based index into Badge.values(). It starts at the last unlocked badge, or at 1 when
     * lastBadgeUnlocked returns less than 1. For example, 3 selects values()[2].
     */
    var currentSelectedBadge: Int = when {
        CollectionManager.lastBadgeUnlocked(App.user.cards) >= 1 -> CollectionManager.lastBadgeUnlocked(App.user.cards)
        else -> 1
    }

    /**
     * Taps on the badge already selected are ignored. The redraw is also skipped while
     * isLoadingBadge is 1.
     */
    fun doButtonCollectorBadge(badge: Int) {
        if (currentSelectedBadge != badge) {
            currentSelectedBadge = badge
            updateSelectedBadge(false)
        }
    }

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding = ActivityCollectionsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Set button listeners
        binding.backButton.setOnClickListener(this)
        binding.collectionBadge1ImageButton.setOnClickListener(this)
        binding.collectionBadge2ImageButton.setOnClickListener(this)
        binding.collectionBadge3ImageButton.setOnClickListener(this)
        binding.collectionBadge4ImageButton.setOnClickListener(this)
        binding.collectionBadge5ImageButton.setOnClickListener(this)

        // Starts the layout sequence that ends with the selected badge shown.
        updateSelectedBadge(true)
    }

    override fun onClick(v: View?) {
        // The click sound depends on userInteractionOn, but the button is handled below either
        // way.
        if (userInteractionOn) {
            MediaUtils.play(
                1,
                "click",
                false
            )
        }

        when (v?.id) {
            R.id.backButton -> {
                doButtonBack()
            }

            R.id.collectionBadge1ImageButton -> {
                doButtonCollectorBadge(1)
            }

            R.id.collectionBadge2ImageButton -> {
                doButtonCollectorBadge(2)
            }

            R.id.collectionBadge3ImageButton -> {
                doButtonCollectorBadge(3)
            }

            R.id.collectionBadge4ImageButton -> {
                doButtonCollectorBadge(4)
            }

            R.id.collectionBadge5ImageButton -> {
                doButtonCollectorBadge(5)
            }
        }
    }

    /**
     * The adapter is created on the first call; later calls rebind all items so owned-card counts
     * are read again.
     */
    override fun refreshView() {
        // title and subtitle
        binding.titleTextView.text = localize(R.string.collections)
        binding.completeCollectionInfoTextView.text = localize(R.string.completeCollectionsToGetBadge)

        // back button
        binding.backButton.contentDescription = localize(R.string.back)

        // recyclerview
        if (binding.collectionsGridView.adapter == null) {
            binding.collectionsGridView.adapter = CollectionsAdapter(this)
        } else {
            binding.collectionsGridView.adapter?.notifyDataSetChanged()
        }

        updateSelectedBadge(false)
    }

    /**
     * Counts the layout steps. It is 0 before loading, 1 while the shortest name is shown and 2
     * afterwards. Only the value 1 blocks redraws that are not loading steps.
     */
    var isLoadingBadge = 0

    fun updateSelectedBadge(loading: Boolean) {
        // During the first step, a call from refreshView or a badge tap would replace the shortest
        // name before its layout pass fires.
        if (isLoadingBadge == 1 && !loading) {
            return
        }

        // Trace of the loading chain: the first call raises the counter from 0 to 1 and shows the
        // shortest name. Its listener calls back with true, which raises the counter to 2 and
        // shows the longest name. The next listener calls with false because 2 is not 1, so the
        // guard passes and the selected badge is shown.
        val badge: Badge = when {
            loading -> {
                isLoadingBadge++

                binding.currentBadgeNameTextView.apply {
                    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            // The listener removes itself first, so each one fires once; otherwise
                            // every later layout would restart the chain.
                            viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // after the shortest name, lay out the longest one, then the selected badge
                            updateSelectedBadge(isLoadingBadge == 1)
                        }
                    })
                }

                when {
                    isLoadingBadge == 1 -> {
                        // The elvis fallbacks are used only if Badge has no values.
                        Badge.values().minByOrNull { it.badgeName.length } ?: Badge.BADGE_1
                    }

                    else -> Badge.values().maxByOrNull { it.badgeName.length } ?: Badge.BADGE_4
                }
            }

            else -> Badge.values()[currentSelectedBadge - 1]
        }

        val resourceId = badge.image
        binding.currentBadgeImageView.setImageResource(resourceId)

        val badgeName = badge.badgeName
        binding.currentBadgeNameTextView.text = badgeName

        // The description receives the total number of card ids the user holds, not the count for
        // one collection.
        val desc = badge.description(App.user.cards.size)
        binding.currentBadgeDescriptionTextView.text = desc

        val lastBadge = CollectionManager.lastBadgeUnlocked(App.user.cards)

        // The panel is dimmed when the selected badge is not yet earned. For example, with
        // lastBadge 2 and the selected badge 3 the alpha is 0.5.
        binding.badgeBackgroundView.alpha = when {
            lastBadge >= currentSelectedBadge -> 1f
            else -> 0.5f
        }

        // Buttons are numbered 1 to 5. With lastBadge 2, buttons 1 and 2 are opaque and 3 to 5 are
        // at half alpha. A sixth Badge value would match no branch.
        Badge.values().forEachIndexed { index, _ ->
            val alpha = when {
                index + 1 <= lastBadge -> 1f
                else -> 0.5f
            }
            when (index + 1) {
                1 -> binding.collectionBadge1ImageButton.alpha = alpha
                2 -> binding.collectionBadge2ImageButton.alpha = alpha
                3 -> binding.collectionBadge3ImageButton.alpha = alpha
                4 -> binding.collectionBadge4ImageButton.alpha = alpha
                5 -> binding.collectionBadge5ImageButton.alpha = alpha
            }
        }
    }

    /**
     * Binds each position to CollectionManager.collections[position], reading App.user.cards at
     * bind time. Each holder keeps a reference to this adapter so its click handler can reach the
     * activity.
     */
    class CollectionsAdapter(
        private val activity: CollectionsActivity
    ) : RecyclerView.Adapter<CollectionsAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_collection_set,
                parent,
                false
            )
            return ViewHolder(
                this,
                view
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val collection = CollectionManager.collections[position]
            holder.currentCollection = collection

            val resourceId = drawableId(collection.image)
            holder.collectionSetItemImageView.setImageResource(resourceId)

            val nameInPortuguese = collection.name
            // A localized name containing a space may use two lines; a single word is held to one
            // line. The displayed text comes from localizeAndBreak.
            if (localize(nameInPortuguese).contains(" ")) {
                holder.collectionSetItemTitleTextView.maxLines = 2
            } else {
                holder.collectionSetItemTitleTextView.maxLines = 1
            }
            holder.collectionSetItemTitleTextView.text = nameInPortuguese.localizeAndBreak()

            // The price area stays visible while its gold icon is hidden, so the area shows only
            // the count text.
            holder.priceContainer.visibility = View.VISIBLE
            holder.collectionItemPriceGoldImageView.visibility = View.GONE

            // Keeps the user's card ids that match an item in this collection. A card id listed
            // twice in the user's cards counts twice. For example, 3 matches out of 10 items shows
            // "3/10".
            val cardIds = App.user.cards.filter { cardId ->
                collection.items.any { it.id == cardId }
            }
            holder.collectionSetItemSubtitleTextView.text = "${cardIds.size}/${collection.items.size}"
        }

        override fun getItemCount(): Int = CollectionManager.collections.size

        class ViewHolder(
            private val adapter: CollectionsAdapter,
            view: View
        ) : RecyclerView.ViewHolder(view), OnClickListener {
            val collectionSetItemImageView: ImageView = view.findViewById(R.id.collectionSetItemImageView)
            val collectionSetItemTitleTextView: TextView = view.findViewById(R.id.collectionSetItemTitleTextView)
            val collectionItemPriceGoldImageView: ImageView = view.findViewById(R.id.collectionItemPriceGoldImageView)
            val collectionSetItemSubtitleTextView: TextView = view.findViewById(R.id.collectionSetItemSubtitleTextView)
            val priceContainer: View = view.findViewById(R.id.priceContainer)

            /**
             * Set on every bind. While it is null, a click does nothing.
             */
            var currentCollection: Collection? = null

            init {
                itemView.setOnClickListener(this)
            }

            /**
             * Runs through the adapter's activity for the sound and for navigation. Any exception
             * is printed and not rethrown.
             */
            override fun onClick(view: View) {
                try {
                    currentCollection?.apply {
                        with(adapter.activity) {
                            if (userInteractionOn) {
                                MediaUtils.play(
                                    1,
                                    "click",
                                    false
                                )
                            }
                            // A card collection opens CardsActivity without passing anything.
                            // Other collections store the collection and user in
                            // CollectionActivity's static fields before the start, so those fields
                            // are set before the new screen reads them.
                            if (isCards) {
                                startActivity(
                                    CardsActivity::class.java,
                                    null
                                )
                            } else {
                                CollectionActivity.collection = this@apply
                                CollectionActivity.user = App.user
                                startActivity(
                                    CollectionActivity::class.java,
                                    null
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
