/*
 * Builds the store screen from the current user's flags and saved prices, and turns taps into
 * in-app purchases or a rewarded video that pays gold. doPostCreateInit inflates the binding and
 * registers this activity as the click listener for the fixed containers. refreshView fills every
 * text and enabled state, and each grid row has its own listener in ViewHolder. A purchase tap
 * records the product, its icon's screen position and size, turns userInteractionOn off and calls
 * InAppManager.buy; onPurchaseComplete then syncs the order and hands the result to
 * onPurchaseSynced, which reads that stored state to animate the gold. The rewarded video uses
 * didWatchVideo between onRewardedAdRewardGiven and onRewardedAdHide.
 */
package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityStoreBinding
import com.synotor.qqm.managers.AchievementManager
import com.synotor.qqm.managers.AchievementManager.IAchievementManager
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.SyncPurchasesTask
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.qqm.views.extended.FullHeightGridView
import com.synotor.wmads.interfaces.IWMRewardedAd

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.managers.inapp.InAppManager.InAppDelegate
import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/**
 * The activity class for the "Store" section: ad removal, free gold for a rewarded video, the
 * starter and premium packs, and the grid of gold packs. It also receives the click, purchase,
 * rewarded-ad and achievement callbacks.
 */
class StoreActivity : SuperActivity(), View.OnClickListener, InAppDelegate, IWMRewardedAd, IAchievementManager {
    /**
     * Set in doPostCreateInit; refreshView and every handler that touches a view need it set
     * first, or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityStoreBinding
    /**
     * Cleared on each video tap and set only by onRewardedAdRewardGiven; onRewardedAdHide credits
     * gold only when it is true, so an ad closed without a reward pays nothing.
     */
    private var didWatchVideo = false

    /**
     * The gold product being bought, set by the starter pack, premium pack and grid taps before
     * InAppManager.buy; onPurchaseSynced reads its amount once and then sets it back to null.
     */
    private var selectedInAppToBuy: GoldInApp? = null
    /**
     * Screen coordinates from getLocationOnScreen of the tapped product's gold icon, used as the
     * start point of the purchase animation.
     */
    private val selectedInAppViewPosition = PointF()
    /**
     * Reuses a PointF as a size pair: x holds the icon's width and y holds its height, both in
     * pixels.
     */
    private val selectedInAppViewSize = PointF()

    /**
     * Rebuilds every label and button state from the current values, so it is called again after a
     * purchase syncs and after video gold is credited. The remove-ads and starter-pack rows count
     * as done when the user has the starter pack, is premium or is VIP. The premium pack counts as
     * done only for VIP. For example, a premium user who is not VIP sees those two rows checked
     * while the premium pack can still be bought.
     */
    override fun refreshView() {
        (binding.screenTitleTextView as TextView).text = localize(R.string.store)

        // Remove ads object
        (binding.removeAdsTitleTextView as TextView).text = localize(R.string.removeAds)
        (binding.popupMessageTextView as TextView).text = localize(R.string.removeFullscreenAds)
        (binding.videoAdsStillAvailableTextView as TextView).text = localize(R.string.videoAdsStillAvailable)
        // In the owned state the check mark is shown and the button's price is cleared. The button
        // is also disabled, but the container around it still receives taps, so onClick repeats
        // this same test.
        if (App.user.getHasStarterPack() || PreferencesManager.isPremium() || App.user.isVip()) {
            binding.checkRemoveAdsImageView.visibility = View.VISIBLE
            binding.removeAdsButton.text = ""
            binding.removeAdsButton.isEnabled = false
        } else {
            binding.checkRemoveAdsImageView.visibility = View.INVISIBLE
            // The price is looked up with the localized price string and a key built from
            // "prefs_in_app_price" plus the SKU. The cast throws ClassCastException if the stored
            // value is not a CharSequence.
            val removeAdsPrice = PreferencesManager.getSavedValue(localize(R.string.inAppNoAdsPrice), "prefs_in_app_price" + localize(R.string.inAppNoAdsSku)) as CharSequence
            binding.removeAdsButton.text = removeAdsPrice
            binding.removeAdsButton.isEnabled = true
        }

        // User gold
        (binding.userTotalGoldTextView as TextView).text = formatNumber(App.user.goldBars.toLong())

        // Watch video object
        val freeGold = GoldInApp.goldForVideo().toLong()
        binding.goldStoreSentence3TextView.text = localize(R.string.freeGold)
        // When no gold is available, the amount stays blank instead of showing a formatted zero.
        binding.freeGoldAmount.text = if (freeGold > 0) formatNumber(freeGold) else ""
        binding.notificationVideosAvailableTextView.text = formatNumber(GoldInApp.goldForVideoCount())
        // With freeGold at zero, the container is disabled, dimmed to 50% alpha and loses its
        // badge. A disabled view does not deliver its clicks, so onClick's watchVideoContainer
        // branch is only reached when freeGold is above zero.
        if (freeGold > 0) {
            binding.watchVideoContainer.isEnabled = true
            binding.watchVideoContainer.alpha = 1f
            binding.notificationVideosAvailableTextView.visibility = View.VISIBLE
        } else {
            binding.watchVideoContainer.isEnabled = false
            binding.watchVideoContainer.alpha = .5f
            binding.notificationVideosAvailableTextView.visibility = View.INVISIBLE
        }

        // Starter pack object
        (binding.starterPackTitleTextView as TextView).text = localize(R.string.starterPack)
        (binding.starterPackGoldBonusLabelTextView as TextView).text = formatNumber(300L)
        // The same three flags as the remove-ads row, tested in a different order, so both rows
        // always agree.
        if (App.user.isVip() || App.user.getHasStarterPack() || PreferencesManager.isPremium()) {
            binding.checkStarterPackImageView.visibility = View.VISIBLE
            binding.starterPackButton.text = ""
            binding.starterPackButton.isEnabled = false
        } else {
            binding.checkStarterPackImageView.visibility = View.INVISIBLE
            val starterPackPrice = PreferencesManager.getSavedValue(localize(R.string.inAppStarterPackPrice), "prefs_in_app_price" + localize(R.string.inAppStarterPackSku)) as CharSequence
            binding.starterPackButton.text = starterPackPrice
            binding.starterPackButton.isEnabled = true
        }

        // Premium pack object
        binding.becomePremiumTitleTextView.text = localize(R.string.premiumPack)
        binding.becomePremiumBadgeLabelTextView.text = localize(R.string.premiumBadge)
        // Fixed text, like the starter pack's 300.
        binding.becomePremiumGoldBonusLabelTextView.text = formatNumber(600L)
        // Only VIP completes this row; premium status or owning the starter pack leaves it
        // buyable.
        if (App.user.isVip()) {
            binding.checkBecomePremiumImageView.visibility = View.VISIBLE
            binding.becomePremiumButton.text = ""
            binding.becomePremiumButton.isEnabled = false
        } else {
            binding.checkBecomePremiumImageView.visibility = View.INVISIBLE
            val premiumPackPrice = PreferencesManager.getSavedValue(localize(R.string.inAppPremiumPackPrice), "prefs_in_app_price" + localize(R.string.inAppPremiumPackSku)) as CharSequence
            binding.becomePremiumButton.text = premiumPackPrice
            binding.becomePremiumButton.isEnabled = true
        }

        // Gold objects
        (binding.inappGridView as GridView).adapter = GoldAdapter(this)
    }

    ////////////////////////
    // ACTIVITY CALLBACKS //
    ////////////////////////
    override fun doPostCreateInit() {
        // Orientation is fixed to portrait before the content view is set.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The binding must exist before the listeners below and any later refreshView call use it.
        binding = inflateStoreBinding()
        setContentView(binding.root)

        // Taps on all five of these views go to onClick, which dispatches on the view id; grid
        // rows use ViewHolder's own listener instead.
        binding.backButton.setOnClickListener(this)
        binding.removeAdsContainer.setOnClickListener(this)
        binding.watchVideoContainer.setOnClickListener(this)

        binding.starterPackContainer.setOnClickListener(this)
        binding.becomePremiumContainer.setOnClickListener(this)
    }

    /** The binding over the store's layout, through the binding's constructor of its classId-0 form. */
    private fun inflateStoreBinding(): ActivityStoreBinding {
        // The layout is inflated with no parent and without attaching. Its root is cast to
        // ConstraintLayout, and each findViewById type and position must match the binding
        // constructor's parameters, or the cast or call fails.
        val v = layoutInflater.inflate(R.layout.activity_store, null, false)
        return ActivityStoreBinding(v as ConstraintLayout, v.findViewById<ImageButton>(R.id.backButton),
            v.findViewById<AppCompatTextView>(R.id.becomePremiumBadgeLabelTextView), v.findViewById<AppCompatButton>(R.id.becomePremiumButton),
            v.findViewById<RelativeLayout>(R.id.becomePremiumContainer), v.findViewById<ImageView>(R.id.becomePremiumGoldBonusIconContainer),
            v.findViewById<AppCompatTextView>(R.id.becomePremiumGoldBonusLabelTextView), v.findViewById<AppCompatTextView>(R.id.becomePremiumPromoImageView),
            v.findViewById<AppCompatTextView>(R.id.becomePremiumTitleTextView), v.findViewById<ImageView>(R.id.checkBecomePremiumImageView),
            v.findViewById<ImageView>(R.id.checkRemoveAdsImageView), v.findViewById<ImageView>(R.id.checkStarterPackImageView),
            v.findViewById<AppCompatTextView>(R.id.freeGoldAmount), v.findViewById<ImageView>(R.id.goldImageView),
            v.findViewById<AppCompatTextView>(R.id.goldStoreSentence3TextView), v.findViewById<FullHeightGridView>(R.id.inappGridView),
            v.findViewById<AppCompatTextView>(R.id.noAdsIconContainer), v.findViewById<AppCompatTextView>(R.id.noAdsStarterPackIconContainer),
            v.findViewById<AppCompatTextView>(R.id.noAdsbecomePremiumIconContainer), v.findViewById<AppCompatTextView>(R.id.notificationVideosAvailableTextView),
            v.findViewById<AppCompatTextView>(R.id.popupMessageTextView), v.findViewById<AppCompatButton>(R.id.removeAdsButton),
            v.findViewById<RelativeLayout>(R.id.removeAdsContainer), v.findViewById<AppCompatTextView>(R.id.removeAdsTitleTextView),
            v.findViewById<AppCompatTextView>(R.id.screenTitleTextView), v.findViewById<AppCompatButton>(R.id.starterPackButton),
            v.findViewById<RelativeLayout>(R.id.starterPackContainer), v.findViewById<RelativeLayout>(R.id.starterPackContentContainer),
            v.findViewById<ImageView>(R.id.starterPackGoldBonusIconContainer), v.findViewById<AppCompatTextView>(R.id.starterPackGoldBonusLabelTextView),
            v.findViewById<AppCompatTextView>(R.id.starterPackPromoImageView), v.findViewById<AppCompatTextView>(R.id.starterPackTitleTextView),
            v.findViewById<ImageView>(R.id.userTotalGoldImageView), v.findViewById<AppCompatTextView>(R.id.userTotalGoldTextView),
            v.findViewById<AppCompatTextView>(R.id.videoAdsStillAvailableTextView), v.findViewById<TableRow>(R.id.watchVideoButton),
            v.findViewById<RelativeLayout>(R.id.watchVideoContainer))
    }

    override fun onClick(view: View?) {
        // Taps are dropped while a purchase, sync or animation has turned userInteractionOn off,
        // which keeps a second purchase from starting over the first.
        if (view == null || !userInteractionOn) {
            return
        }

        // The click sound plays for every accepted tap, back included, before the id is checked.
        MediaUtils.play(1, "click", false)

        when (view.id) {
            R.id.backButton ->
                doButtonBack()
            R.id.removeAdsContainer -> {
                // When LoadingIndicator.test() is false, the no-internet dialog with a single OK
                // button is shown instead of buying.
                if (LoadingIndicator.test()) {
                    // Repeats refreshView's owned test, because tapping the container still
                    // arrives here after its button has been disabled.
                    if (App.user.getHasStarterPack() || PreferencesManager.isPremium() || App.user.isVip()) {
                        return
                    }
                    // Interaction stays off until onPurchaseComplete restores it. This path
                    // records no product or position, so onPurchaseSynced takes its achievement
                    // branch for this SKU instead of animating.
                    userInteractionOn = false
                    InAppManager.buy(this, localize(R.string.inAppNoAdsSku))
                } else {
                    InfoDialog.show(this)
                    InfoDialog.setMessage(localize(R.string.errorNoInternet))
                    InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
                }
            }
            R.id.watchVideoContainer -> {
                if (LoadingIndicator.test()) {
                    // Reset before each video so a reward from an earlier video cannot be credited
                    // again by the next onRewardedAdHide.
                    didWatchVideo = false
                    // This activity implements IWMRewardedAd, and the rewarded-ad callbacks
                    // further down handle the outcome of this call.
                    VideoManager.watchVideo(this, "Store", false)
                } else {
                    InfoDialog.show(this)
                    InfoDialog.setMessage(localize(R.string.errorNoInternet))
                    InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
                }
            }
            R.id.starterPackContainer -> {
                if (LoadingIndicator.test()) {
                    if (App.user.isVip() || App.user.getHasStarterPack() || PreferencesManager.isPremium()) {
                        return
                    }
                    // Recorded before the purchase, because onPurchaseSynced takes the gold amount
                    // from this field, not from the purchase.
                    selectedInAppToBuy = GoldInApp.STARTER_PACK
                    // getLocationOnScreen fills the array as [x, y] in screen pixels, and these
                    // values become the animation's start point and size.
                    binding.starterPackGoldBonusIconContainer.run {
                        val array = IntArray(2)
                        getLocationOnScreen(array)
                        selectedInAppViewPosition.x = array[0].toFloat()
                        selectedInAppViewPosition.y = array[1].toFloat()
                        selectedInAppViewSize.x = width.toFloat()
                        selectedInAppViewSize.y = height.toFloat()
                    }

                    // Turned off until onPurchaseComplete or its sync callback turns interaction
                    // back on.
                    userInteractionOn = false
                    InAppManager.buy(this, localize(R.string.inAppStarterPackSku))
                } else {
                    InfoDialog.show(this)
                    InfoDialog.setMessage(localize(R.string.errorNoInternet))
                    InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
                }
            }
            // Unlike the other two rows, only VIP status blocks this purchase.
            R.id.becomePremiumContainer -> {
                if (LoadingIndicator.test()) {
                    if (App.user.isVip()) {
                        return
                    }
                    selectedInAppToBuy = GoldInApp.PREMIUM_PACK
                    binding.becomePremiumGoldBonusIconContainer.run {
                        val array = IntArray(2)
                        getLocationOnScreen(array)
                        selectedInAppViewPosition.x = array[0].toFloat()
                        selectedInAppViewPosition.y = array[1].toFloat()
                        selectedInAppViewSize.x = width.toFloat()
                        selectedInAppViewSize.y = height.toFloat()
                    }

                    userInteractionOn = false
                    InAppManager.buy(this, localize(R.string.inAppPremiumPackSku))
                } else {
                    InfoDialog.show(this)
                    InfoDialog.setMessage(localize(R.string.errorNoInternet))
                    InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
                }
            }
        }
    }

    /**
     * There are three outcomes. On success with a purchase, the order is synced and interaction
     * stays off until the sync ends. On success without a purchase, the general error is shown. On
     * failure, interaction is restored, and the error is shown unless the billing result says the
     * user cancelled, so a cancel closes with no dialog.
     */
    override fun onPurchaseComplete(success: Boolean, purchase: Purchase?, result: BillingResult?) {
        if (success) {
            if (purchase != null) {
                val loadingDialog = LoadingDialog(this)
                loadingDialog.showDialog(this)

                // Builds the order from the user id and the purchase; SyncPurchasesTask sends it
                // and reports a Boolean to the block below.
                val order = Game.create(App.user.id, purchase)

                // Sync the purchase with the server, then close the loading dialog
                SyncPurchasesTask.execute(order) {
                    // Inside the callback the steps run in order: dismiss the dialog, re-enable
                    // input, redraw the screen, then handle the sync result.
                    loadingDialog.dismiss()
                    userInteractionOn = true
                    refreshView()
                    onPurchaseSynced(it, purchase)
                }
                // The return keeps the success-without-purchase error below from showing after the
                // sync has started.
                return
            }

            userInteractionOn = true
            InfoDialog.show(this)
            InfoDialog.setMessage(localize(R.string.generalError))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
            return
        }

        userInteractionOn = true

        if (result == null) {
            InfoDialog.show(this)
            InfoDialog.setMessage(localize(R.string.generalError))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
        } else if (result.responseCode != BillingResponseCode.USER_CANCELED) {
            InfoDialog.show(this)
            InfoDialog.setMessage(localize(R.string.generalError))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
        }
    }

    /**
     * Once the order is kept: the products that remove ads mark the player premium (and the packs
     * as bought); a pack's gold flies from the pack to the total, else the premium achievement is
     * checked. An order that could not be kept shows generalError.
     */
    private fun onPurchaseSynced(finished: Boolean, purchase: Purchase) {
        // A false sync result restores interaction and shows the general error; nothing is
        // granted.
        if (finished) {
            // Only the first SKU of the purchase is handled, and first() throws
            // NoSuchElementException if the list is empty.
            val sku = purchase.skus.first()
            if (sku == localize(R.string.inAppNoAdsSku) || sku == localize(R.string.inAppStarterPackSku) || sku == localize(R.string.inAppPremiumPackSku)) {
                // Any of the three ad-removing products sets premium to "yes". The two packs also
                // set their own bought flag, and App.user.update() is then called once.
                App.user.premium = "yes"
                if (sku == localize(R.string.inAppStarterPackSku)) {
                    App.user.boughtStarterPack = "yes"
                }
                if (sku == localize(R.string.inAppPremiumPackSku)) {
                    App.user.boughtVipPack = "yes"
                }
                App.user.update()
            }

            // Every SKU other than no-ads takes this branch, the packs included. For example, a
            // starter pack tap stored STARTER_PACK, so its amount is read here, the field is
            // cleared, and a positive amount animates from the stored icon position. A null
            // selection gives an amount of 0 and no animation.
            if (sku != localize(R.string.inAppNoAdsSku)) {
                val amount: Long = selectedInAppToBuy?.amount ?: 0

                selectedInAppToBuy = null

                if (amount > 0) {
                    // The animation flies from the stored icon position and size to the total gold
                    // icon and text. It uses amount, a handler built from this activity with 1,
                    // and the label "STORE: INAPPS - " plus the SKU.
                    doGoldAnimation2(window, binding.userTotalGoldImageView as ImageView, selectedInAppViewPosition.x, selectedInAppViewPosition.y,
                        selectedInAppViewSize.x, selectedInAppViewSize.y, binding.userTotalGoldTextView as TextView, amount,
                        StoreActivityOnRewardedAdHide11(this, 1), analyticsString = "STORE: INAPPS - $sku")
                }
            } else {
                // For no-ads, this activity becomes AchievementManager's delegate so
                // onAchievementCheckEnded receives the result. Then the premium achievement is
                // checked, and its completion block turns interaction on again.
                userInteractionOn = true
                AchievementManager.delegate = this
                AchievementManager.checkPremiumAchievement(this, true) {
                    userInteractionOn = true
                }
            }
        } else {
            userInteractionOn = true
            InfoDialog.show(this)
            InfoDialog.setMessage(localize(R.string.generalError))
            InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
        }
    }

    /**
     * Only shows the general error; it does not change userInteractionOn or didWatchVideo.
     */
    override fun onRewardedAdError() {
        InfoDialog.show(this)
        InfoDialog.setMessage(localize(R.string.generalError))
        InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
    }

    /**
     * Does nothing unless onRewardedAdRewardGiven ran first. Otherwise it blocks input until the
     * delayed block below credits the gold.
     */
    override fun onRewardedAdHide() {
        if (didWatchVideo) {
            userInteractionOn = false

            // Starts from the gold icon's x and y relative to its parent. The loop below adds each
            // ancestor's x and y until it reaches the decor view, for example 20 inside a
            // container at 100 gives 120. If the parent chain ends before the decor view, the cast
            // throws.
            val startpoint = PointF()

            val goldImageView = binding.goldImageView
            goldImageView.let {
                startpoint.x = it.x
                startpoint.y = it.y
            }

            val endPoint = binding.userTotalGoldImageView
            val decorView = window?.decorView as ViewGroup
            // The amount is read before didWatchVideoForGold() is called, so the credited gold is
            // the value that was shown on screen before that call.
            val amount = GoldInApp.goldForVideo()

            GoldInApp.didWatchVideoForGold()

            // Convert the gold icon position to decor view coordinates
            var view = goldImageView.parent as ViewGroup
            while (view != decorView) {
                startpoint.x += view.x
                startpoint.y += view.y

                view = view.parent as ViewGroup
            }

            // postDelayed runs the block on the UI thread after 500 ms. It adds the gold to the
            // user's bars, turns input back on and redraws the totals and the video row.
            endPoint.postDelayed({
                App.user.goldBars += amount
                userInteractionOn = true
                refreshView()
            }, 500)
        }
    }

    /**
     * This only sets the flag; the gold is credited later in onRewardedAdHide, which runs after
     * the reward has been given.
     */
    override fun onRewardedAdRewardGiven() {
        didWatchVideo = true
    }

    /**
     * Stops the background music while the rewarded ad is on screen.
     */
    override fun onRewardedAdShow() {
        MediaUtils.stopBg()
    }

    /**
     * Intentionally empty; nothing is needed when loading closes.
     */
    override fun onLoadingClose() {
    }

    /**
     * The result of the achievement check is ignored here; onPurchaseSynced's completion block is
     * what turns interaction back on.
     */
    override fun onAchievementCheckEnded(achievementList: Boolean) {
        return
    }

    /**
     * Controls the "in-app" gold products.
     *
     * @property[context] The context within which the gridView is running.
     * @property[isSpecial] Whether the second position shows the fifth "in-app" gold product instead.
     */
    private class GoldAdapter(private val context: StoreActivity, private val isSpecial: Boolean = false) : BaseAdapter() {

        /**
         * The size of the gridView; the last five "in-app" gold products are not listed.
         */
        override fun getCount(): Int =
                GoldInApp.values().size - 5

        /**
         * Gets the "in-app" gold object for the provided position.
         *
         * @param[position] The position within the gridView.
         * @return The "in-app" gold object for the provided position.
         */
        override fun getItem(position: Int): GoldInApp =
                if (isSpecial && position == 1) GoldInApp.values()[4] else GoldInApp.values()[position]

        /**
         * Gets the ID of the "in-app" gold object for the provided position.
         *
         * @param[position] The position within the gridView.
         * @return The ID for the "in-app" gold object for the provided position.
         */
        override fun getItemId(position: Int): Long =
                if (isSpecial && position == 1) GoldInApp.values()[4].id else GoldInApp.values()[position].id

        /**
         * Controls the inflation of the view as it appears within the gridView.
         *
         * @param[position] The position within the gridView.
         * @param[convertView] A View that can be reused. It should ALWAYS be tried to reuse a previously inflated view, if possible.
         * @param[parent] The parent.
         * @return The (re)used view within the ViewHolder in the tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses convertView together with the ViewHolder kept in its tag. A new row is
            // inflated without attaching, and parent!! throws if no parent is given in that case.
            val view: View
            val holder: ViewHolder
            if (convertView != null) {
                view = convertView
                holder = convertView.tag as ViewHolder
            } else {
                view = LayoutInflater.from(parent!!.context).inflate(R.layout.item_gold_store, parent, false)
                holder = ViewHolder(this, view)
                view.tag = holder
            }
            val item = getItem(position)
            // The product is stored on the price button on every bind. Recycled rows move between
            // positions, and ViewHolder.onClick reads this tag to know what to buy.
            holder.goldPriceButton.tag = item
            holder.goldAmountTextView.text = formatNumber(item.amount)
            holder.goldPriceButton.text = item.price
            holder.goldAmountImageView.setImageResource(item.getGoldImage())
            // The popular label appears only on the product whose id is 2; every other row hides
            // it.
            holder.popularLabelImageView.visibility = if (item.id == 2L) View.VISIBLE else View.INVISIBLE
            return view
        }

        /**
         * Represents the item.
         *
         * @property[adapter] The adapter for the "Store" section.
         */
        private class ViewHolder(private val adapter: GoldAdapter, view: View) : View.OnClickListener {

            /**
             * The amount text view for this item.
             */
            val goldAmountTextView: AppCompatTextView = view.findViewById(R.id.goldAmountTextView)

            /**
             * The price button for this item.
             */
            val goldPriceButton: Button = view.findViewById(R.id.goldPriceButton)

            /**
             * The popular label image view for this item.
             */
            val popularLabelImageView: ImageView = view.findViewById(R.id.popularLabelImageView)

            /**
             * The gold amount image view for this item.
             */
            val goldAmountImageView: ImageView = view.findViewById(R.id.goldAmountImageView)

            init {
                // A non-clickable button does not take the touch, so a tap on the price falls
                // through to the row's own listener below.
                goldPriceButton.isClickable = false
                view.setOnClickListener(this)
            }

            /**
             * When the item was clicked, kicks the "in-app" purchase of Gold.
             */
            override fun onClick(v: View) {
                val context = adapter.context
                // Here the userInteractionOn flag only decides whether the click sound plays.
                if (context.userInteractionOn) MediaUtils.play(1, "click", false)
                // The product was placed on the button's tag by getView for this row's current
                // position.
                val inAppGold = goldPriceButton.tag as GoldInApp
                if (!LoadingIndicator.test()) {
                    InfoDialog.show(context)
                    InfoDialog.setMessage(localize(R.string.errorNoInternet))
                    InfoDialog.setButtonTextAndListener(localize(R.string.ok), { }, 1)
                } else {
                    // Follows the same steps as the pack branches in onClick: lock input, record
                    // the product and its icon's screen position and size for the animation, then
                    // buy with the product's own SKU.
                    context.userInteractionOn = false
                    context.selectedInAppToBuy = inAppGold
                    val location = IntArray(2)
                    goldAmountImageView.getLocationOnScreen(location)
                    (context.selectedInAppViewPosition).apply {
                        x = location[0].toFloat()
                        y = location[1].toFloat()
                    }
                    (context.selectedInAppViewSize).apply {
                        x = goldAmountImageView.width.toFloat()
                        y = goldAmountImageView.height.toFloat()
                    }
                    InAppManager.buy(context, inAppGold.sku)
                }
            }
        }
    }
}
