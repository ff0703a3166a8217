package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup

import bolts.AndroidExecutors

import com.airbnb.lottie.parser.FloatParser
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityStoreBinding
import com.synotor.qqm.managers.AchievementManager.IAchievementManager
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.SyncPurchasesTask
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.wmads.interfaces.IWMRewardedAd

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.managers.inapp.InAppManager
import pt.synotor.walkmebase.managers.inapp.InAppManager.InAppDelegate
import pt.synotor.walkmebase.managers.misc.VideoManager
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.views.dialogs.LoadingDialog

/**
 * Store screen with ad removal, free gold for a rewarded video, the starter and premium packs, and
 * the grid of gold packs. It also receives the click, purchase, rewarded-ad and achievement
 * callbacks.
 */
class StoreActivity : SuperActivity(), View.OnClickListener, InAppDelegate, IWMRewardedAd, IAchievementManager {
    private lateinit var binding: ActivityStoreBinding
    /**
     * Only onRewardedAdRewardGiven sets this, and each video click resets it, so closing a video
     * before the reward grants no gold in onRewardedAdHide.
     */
    private var didWatchVideo = false

    /**
     * These hold the pack chosen in onClick and the screen position and pixel size of its bonus
     * icon, recorded just before the purchase starts.
     */
    private var selectedInAppToBuy: GoldInApp? = null
    private val selectedInAppViewPosition = PointF()
    private val selectedInAppViewSize = PointF()

    override fun refreshView() {
        binding.screenTitleTextView.text = localize(R.string.store)

        // Remove ads object
        binding.removeAdsTitleTextView.text = localize(R.string.removeAds)
        binding.popupMessageTextView.text = localize(R.string.removeFullscreenAds)
        binding.videoAdsStillAvailableTextView.text = localize(R.string.videoAdsStillAvailable)
        // Ad removal counts as owned with the starter pack, premium or VIP. The removeAdsContainer
        // click checks the same condition, so keep the two in step.
        if (App.user.hasStarterPack || PreferencesManager.isPremium() || App.user.isVip) {
            binding.checkRemoveAdsImageView.visibility = View.VISIBLE
            binding.removeAdsButton.text = ""
            binding.removeAdsButton.isEnabled = false
        } else {
            binding.checkRemoveAdsImageView.visibility = View.INVISIBLE
            // The price is looked up under "prefs_in_app_price" followed by the SKU. The cast to
            // CharSequence throws if the stored value is null or of another type.
            val removeAdsPrice = PreferencesManager.getSavedValue(localize(R.string.inAppNoAdsPrice), "prefs_in_app_price" + localize(R.string.inAppNoAdsSku)) as CharSequence
            binding.removeAdsButton.text = removeAdsPrice
            binding.removeAdsButton.isEnabled = true
        }

        // User gold
        binding.userTotalGoldTextView.text = formatNumber(App.user.goldBars.toLong())

        // Watch video object
        val freeGold = AndroidExecutors.goldForVideo().toLong()
        binding.goldStoreSentence3TextView.text = localize(R.string.freeGold)
        // With no free gold on offer the amount is blank, and the container below is dimmed to
        // half alpha and disabled.
        binding.freeGoldAmount.text = if (freeGold > 0) formatNumber(freeGold) else ""
        binding.notificationVideosAvailableTextView.text = formatNumber(AndroidExecutors.goldForVideoCount())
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
        binding.starterPackTitleTextView.text = localize(R.string.starterPack)
        binding.starterPackGoldBonusLabelTextView.text = formatNumber(300L)
        // The starter pack also shows as owned for premium and VIP users, matching the guard in
        // onClick.
        if (App.user.isVip || App.user.hasStarterPack || PreferencesManager.isPremium()) {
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
        binding.becomePremiumGoldBonusLabelTextView.text = formatNumber(600L)
        // Only VIP marks the premium pack as owned, so a user for whom isPremium() is true can
        // still buy it.
        if (App.user.isVip) {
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
        binding.inappGridView.adapter = GoldAdapter(this)
    }

    ////////////////////////
    // ACTIVITY CALLBACKS //
    ////////////////////////
    override fun doPostCreateInit() {
        // The binding must be inflated before setContentView and before any listener is attached.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        binding = ActivityStoreBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener(this)
        binding.removeAdsContainer.setOnClickListener(this)
        binding.watchVideoContainer.setOnClickListener(this)

        binding.starterPackContainer.setOnClickListener(this)
        binding.becomePremiumContainer.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // userInteractionOn is off while a purchase or a gold credit is pending, so taps are
        // dropped without the click sound.
        if (view == null || !userInteractionOn) {
            return
        }

        MediaUtils.play(1, "click", false)

        when (view.id) {
            R.id.backButton ->
                doButtonBack()
            R.id.removeAdsContainer -> {
                // If LoadingIndicator.test() fails, every store action shows errorNoInternet
                // instead.
                if (LoadingIndicator.test()) {
                    if (App.user.hasStarterPack || PreferencesManager.isPremium() || App.user.isVip) {
                        return
                    }
                    // Interaction is turned off before buying so a second tap cannot start another
                    // purchase. onPurchaseComplete turns it back on.
                    userInteractionOn = false
                    InAppManager.buy(this, localize(R.string.inAppNoAdsSku))
                } else {
                    FloatParser.show(this)
                    FloatParser.setMessage(localize(R.string.errorNoInternet))
                    FloatParser.setButtonTextAndListener(localize(R.string.ok), { }, 1)
                }
            }
            R.id.watchVideoContainer -> {
                if (LoadingIndicator.test()) {
                    didWatchVideo = false
                    VideoManager.watchVideo(this, "Store", false)
                } else {
                    FloatParser.show(this)
                    FloatParser.setMessage(localize(R.string.errorNoInternet))
                    FloatParser.setButtonTextAndListener(localize(R.string.ok), { }, 1)
                }
            }
            R.id.starterPackContainer -> {
                if (LoadingIndicator.test()) {
                    if (App.user.isVip || App.user.hasStarterPack || PreferencesManager.isPremium()) {
                        return
                    }
                    selectedInAppToBuy = GoldInApp.STARTER_PACK
                    binding.starterPackGoldBonusIconContainer.run {
                        val array = IntArray(2)
                        getLocationOnScreen(array)
                        selectedInAppViewPosition.x = array[0].toFloat()
                        selectedInAppViewPosition.y = array[1].toFloat()
                        selectedInAppViewSize.x = width.toFloat()
                        selectedInAppViewSize.y = height.toFloat()
                    }

                    userInteractionOn = false
                    InAppManager.buy(this, localize(R.string.inAppStarterPackSku))
                } else {
                    FloatParser.show(this)
                    FloatParser.setMessage(localize(R.string.errorNoInternet))
                    FloatParser.setButtonTextAndListener(localize(R.string.ok), { }, 1)
                }
            }
            R.id.becomePremiumContainer -> {
                if (LoadingIndicator.test()) {
                    if (App.user.isVip) {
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
                    FloatParser.show(this)
                    FloatParser.setMessage(localize(R.string.errorNoInternet))
                    FloatParser.setButtonTextAndListener(localize(R.string.ok), { }, 1)
                }
            }
        }
    }

    /**
     * Success with a purchase syncs it behind a loading dialog. Success without a purchase shows
     * generalError. Failure shows generalError unless the user cancelled. Interaction comes back
     * on in every branch.
     */
    override fun onPurchaseComplete(success: Boolean, purchase: Purchase?, result: BillingResult?) {
        if (success) {
            if (purchase != null) {
                val loadingDialog = LoadingDialog(this)
                loadingDialog.showDialog(this)

                val order = Game.create(App.user.id, purchase)

                // Sync the purchase with the server, then close the loading dialog
                SyncPurchasesTask.execute(order) {
                    loadingDialog.dismiss()
                    userInteractionOn = true
                    refreshView()
                }
                return
            }

            userInteractionOn = true
            FloatParser.show(this)
            FloatParser.setMessage(localize(R.string.generalError))
            FloatParser.setButtonTextAndListener(localize(R.string.ok), { }, 1)
            return
        }

        userInteractionOn = true

        // A null result counts as an error, while USER_CANCELED closes silently.
        if (result == null) {
            FloatParser.show(this)
            FloatParser.setMessage(localize(R.string.generalError))
            FloatParser.setButtonTextAndListener(localize(R.string.ok), { }, 1)
        } else if (result.responseCode != BillingResponseCode.USER_CANCELED) {
            FloatParser.show(this)
            FloatParser.setMessage(localize(R.string.generalError))
            FloatParser.setButtonTextAndListener(localize(R.string.ok), { }, 1)
        }
    }

    override fun onRewardedAdError() {
        FloatParser.show(this)
        FloatParser.setMessage(localize(R.string.generalError))
        FloatParser.setButtonTextAndListener(localize(R.string.ok), { }, 1)
    }

    override fun onRewardedAdHide() {
        // This runs on every ad close, but gold is only credited when the reward was given.
        if (didWatchVideo) {
            userInteractionOn = false

            val startpoint = PointF()

            val goldImageView = binding.goldImageView
            goldImageView.let {
                startpoint.x = it.x
                startpoint.y = it.y
            }

            val endPoint = binding.userTotalGoldImageView
            val decorView = window?.decorView as ViewGroup
            // The amount is read before didWatchVideoForGold(), so the credit equals the amount
            // that was on offer.
            val amount = AndroidExecutors.goldForVideo()

            AndroidExecutors.didWatchVideoForGold()

            // Convert the gold icon position to decor view coordinates
            var view = goldImageView.parent as ViewGroup
            while (view != decorView) {
                startpoint.x += view.x
                startpoint.y += view.y

                view = view.parent as ViewGroup
            }

            // Gold is credited 500 ms later, and only then are interaction and the view restored.
            endPoint.postDelayed({
                App.user.goldBars += amount
                userInteractionOn = true
                refreshView()
            }, 500)
        }
    }

    override fun onRewardedAdRewardGiven() {
        // This only sets the flag. The gold is granted when the ad hides.
        didWatchVideo = true
    }

    override fun onRewardedAdShow() {
        // Background music stops while the ad plays.
        MediaUtils.stopBg()
    }

    override fun onLoadingClose() {
    }

    override fun onAchievementCheckEnded(achievementList: Boolean) {
        return
    }
}
