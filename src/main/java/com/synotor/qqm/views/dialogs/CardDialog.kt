/*
 * Builds the fixed parts of the card once, then doLayout redraws whatever a purchase can change.
 * Buying with enough gold spends it, unlocks the card and redraws in place. Short of gold, an
 * InAppDialog opens with this dialog as its delegate. It uses the gold counter views and window
 * given here, and calls onPurchaseComplete back to redraw. Closing runs onClosed before the real
 * cancel.
 */
package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.CardsActivity
import com.synotor.qqm.databinding.PopupCardBinding
import com.synotor.qqm.managers.cards.CollectionItem
import com.synotor.qqm.managers.cards.CollectionManager
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.supers.App

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.drawableId
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.BaseDialog

/**
 * One card of the card collection, large. A locked card can be bought with gold bars (without
 * enough, the gold store opens). onClosed runs once the dialog has gone.
 */
class CardDialog(val activity: CardsActivity, val item: CollectionItem, private val onClosed: () -> Unit) :
    BaseDialog(activity, R.style.modalDialogStyleMatchParent), InAppDialog.InAppDelegate {

    lateinit var binding: PopupCardBinding

    override val layoutId: Int
        get() = R.layout.popup_card

    override fun layout(): View {
        binding = PopupCardBinding.inflate(layoutInflater)
        return binding.root
    }

    override fun onBuildLayout() {
        binding.closeButton.setOnClickListener(this)
        binding.buyNowButton.setOnClickListener(this)
        binding.cardContainer.background = Game.backgroundForCategory(item.category)
        binding.cardImageView.setImageResource(item.image.drawableId())
        binding.labelTextView.text = item.name.localize()
        doLayout()
    }

    /**
     * Reads the lock state fresh on every call, so it is correct again after a purchase. A locked
     * card shows at half alpha with the buy button; an unlocked one shows at full alpha with the
     * button gone.
     */
    fun doLayout() {
        val locked = CollectionManager.isCollectionItemLocked(item)
        binding.cardContainer.alpha = if (locked) 0.5f else 1f
        binding.buyNowButton.text = localize(R.string.buyNow) + "  " + item.price.formatNumber()
        binding.buyNowButton.visibility = if (locked) View.VISIBLE else View.GONE
        binding.userTotalGoldTextView.text = App.user.goldBars.formatNumber()
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.closeButton -> cancel()
            R.id.buyNowButton -> {
                // Equal gold is enough: 500 bars buy a 500-bar card, leaving 0. Gold is taken
                // before the unlock, and both happen before the redraw.
                if (App.user.goldBars >= item.price) {
                    App.user.addGold(-item.price, "BUY CARD")
                    CollectionManager.unlockCollectionItem(item.id)
                    MediaUtils.play(1, "unlockItem")
                    doLayout()
                } else {
                    InAppDialog(this).showDialog(activity)
                }
            }
        }
    }

    override fun onIsOpen() {}

    override fun onDialogOutAnimationFinished() {
        onClosed()
        realCancel()
    }

    override val activityContext: Activity
        get() = activity

    /**
     * InAppDialog calls this whether or not gold was bought, so the counter and lock state are
     * redrawn either way.
     */
    override fun onPurchaseComplete() = doLayout()

    override fun goldTextView(): TextView = binding.userTotalGoldTextView

    override fun goldView(): ImageView = binding.userTotalGoldImageView

    /**
     * Falls back to the activity's window when the dialog has none.
     */
    override fun animationWindow(): Window = window ?: activity.window
}
