/*
 * Runs the game's main menu screen: it inflates the layout, sends every button tap through one
 * `onClick` that branches on the view id, and keeps the header (name, level percent, gold, badges,
 * notification counts) current through `updateLoginStatus`. On each resume it sets the main image,
 * handles notification and shortcut extras through `checkIntent` (guarded by `didCheckIntent`),
 * and shows at most one pop-up or daily promotion through `checkPopUps`. The daily bonus,
 * challenge and gold-rain managers are built on create, started on resume and stopped on pause,
 * each time with the same parent containers of the timer text views. Starting a game goes from the
 * mode dialog to `onGameModeDialogClosed`, then either to the category picker or straight to a
 * loading dialog and `GameManager.init`, which ends in `onGameDataLoaded`.
 */
package com.synotor.qqm

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.aldazo.quemquersermilionario.lib.MultiplayerActivity
import com.aldazo.quemquersermilionario.lib.ProfileActivity
import com.aldazo.quemquersermilionario.lib.RankingActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.lib.popup.ChoseCategoryDialog
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.RemoveAdsDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivityMainBinding
import com.synotor.qqm.managers.DailyBonusManager
import com.synotor.qqm.managers.DailyChallengeManager
import com.synotor.qqm.managers.DailyGoldRainManager
import com.synotor.qqm.managers.DailyVisibilityManager
import com.synotor.qqm.managers.GameManager
import com.synotor.qqm.managers.numberOfGames
import com.synotor.qqm.managers.cards.Badge
import com.synotor.qqm.managers.cards.CollectionManager
import com.synotor.qqm.managers.db.DB
import com.synotor.qqm.managers.db.models.Game
import com.synotor.qqm.managers.gold.GoldInApp
import com.synotor.qqm.managers.gold.GoldInApp.Companion.goldForVideoCount
import com.synotor.qqm.managers.network.WMConnectivityManager
import com.synotor.qqm.managers.notifications.SpecialPopUpManager
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.CheckResourcesTask
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.qqm.utils.getMidnight
import com.synotor.qqm.views.dialogs.DailySpecialDialog
import com.synotor.qqm.views.dialogs.EditProfileDialog.EditProfileDelegate
import com.synotor.qqm.views.dialogs.GameModeDialog
import com.synotor.qqm.views.dialogs.GameModeDialog.GameModeDialogAction
import com.synotor.qqm.views.dialogs.GameModeDialog.GameModeDialogDelegate
import com.synotor.qqm.views.dialogs.InAppDialog
import com.synotor.qqm.views.dialogs.InAppDialog.InAppDelegate
import com.synotor.qqm.views.dialogs.NewBadgeDialog
import com.synotor.qqm.views.dialogs.PremiumPackDialog
import com.synotor.wmads.WMAdManager
import com.synotor.wmanalytics.WMAnalyticsManager

import java.util.Calendar

import kotlin.math.max
import kotlin.math.roundToInt

import pt.synotor.walkmebase.managers.AppReviewManager
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.supers.BaseApp
import pt.synotor.walkmebase.utils.AccessibilityEventChecker
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.formatNumber
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/** A view found only when it is asked for. */
typealias CreationLambda<T> = () -> T

/**
 * Acts as its own click listener and as the delegate for the edit-profile, game-mode and in-app
 * dialogs, so those dialogs report back through the overrides below.
 */
class MainActivity : SuperActivity(), View.OnClickListener,
    EditProfileDelegate, GameModeDialogDelegate, InAppDelegate {

    /**
     * Set in `doPostCreateInit`; every view access and the gold accessors below read it, so none
     * of them may run before that method has inflated the layout.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * Becomes true when `checkPopUps` opens a promotion dialog; the next promotion pass sees it,
     * resets it to false and shows nothing, so two passes in a row never both show a promotion.
     */
    var didShowAPromo = false
    /**
     * Set by `checkIntent`; `doPostResumeInit` consumes it so the extras handled during create or
     * `onNewIntent` are not handled a second time on the resume that follows.
     */
    var didCheckIntent = false

    /**
     * Each manager keeps its own state for this activity; both are built on create, started on
     * resume and stopped on pause with the same containers.
     */
    val dailyBonusManager = DailyBonusManager()
    val dailyVisibilityManager = DailyVisibilityManager()

    /**
     * These three overrides hand the superclass the window and the gold text and image views from
     * the binding, so they depend on `binding` already being set.
     */
    override fun animationWindow(): Window = window!!

    override fun goldTextView(): TextView = binding.userCurrentGoldTextView

    override fun goldView(): ImageView = binding.userCurrentGoldImageView

    /**
     * The order matters: the binding must exist before any listener is set or `updateLoginStatus`
     * writes the header, and `checkIntent` must run here to set `didCheckIntent` before the first
     * resume.
     */
    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Every clickable view shares this activity as its listener; `onClick` tells them apart by
        // id.
        binding.playButton.setOnClickListener(this)
        binding.multiplayerButton.setOnClickListener(this)
        binding.multiplayerGamesContainer.setOnClickListener(this)
        binding.multiplayerChatsContainer.setOnClickListener(this)
        binding.settingsButton.setOnClickListener(this)
        binding.profileButton.setOnClickListener(this)
        binding.userImageNameContainer.setOnClickListener(this)
        binding.userCurrentGoldContainer.setOnClickListener(this)
        binding.storeButton.setOnClickListener(this)
        binding.rankingButton.setOnClickListener(this)
        binding.cardsButton.setOnClickListener(this)

        binding.bonusWheelImageView.setOnClickListener(this)
        binding.bonusChallengeImageView.setOnClickListener(this)
        binding.goldRainImageView.setOnClickListener(this)

        updateLoginStatus()

        AccessibilityEventChecker.focusOnView(binding.userImageNameContainer)

        checkIntent()

        // The bonus wheel's container is the direct parent of its timer text and is looked up at
        // once.
        dailyBonusManager.build(this, binding.bonusWheelTimerTextView.parent as ViewGroup)

        // The challenge container is the grandparent of its timer text (`parent.getParent()` is
        // the same as `parent.parent`); the lambda delays that lookup until the manager calls it.
        val challengeContainer: CreationLambda<ViewGroup?> = {
            binding.bonusChallengeTimerTextView.parent.getParent() as ViewGroup
        }

        val goldRainContainer: CreationLambda<ViewGroup?> = {
            binding.goldRainTimerTextView.parent.parent as ViewGroup
        }

        dailyVisibilityManager.build(this, challengeContainer, goldRainContainer)
    }

    /**
     * Mirrors `doPostResumeInit`: it stops the managers with the same container lookups they were
     * started with and drops this activity from the connectivity subscribers.
     */
    override fun doPostPauseInit() {
        val bonusWheelContainer = binding.bonusWheelTimerTextView.parent as ViewGroup
        dailyBonusManager.onStop(bonusWheelContainer)

        WMConnectivityManager.subscribers.remove(this)

        // Rebuilt here with the same lookups as in create and resume, so start and stop always act
        // on the same views.
        val challengeContainer: CreationLambda<ViewGroup?> = {
            binding.bonusChallengeTimerTextView.parent.getParent() as ViewGroup
        }
        val goldRainContainer: CreationLambda<ViewGroup?> = {
            binding.goldRainTimerTextView.parent.parent as ViewGroup
        }

        dailyVisibilityManager.onStop(challengeContainer, goldRainContainer)
    }

    override fun doPostResumeInit() {
        // Returning to the menu marks that no game is in progress.
        App.inGame = false
        // Any day in December picks the Christmas main image; every other month uses the normal
        // one.
        val xMasResId = if (Calendar.getInstance()[Calendar.MONTH] == Calendar.DECEMBER)
            R.drawable.img_principal_xmas else R.drawable.img_principal
        // Resources are rebuilt for the saved language before the drawable is read, so the image
        // follows a language change made while the activity was paused.
        val resources: Resources? = try {
            BaseApp.buildResources(PreferencesManager.getLanguage())
            BaseApp._localizedResources
        } catch (e: Exception) { null }
        binding.mainImageView.setImageDrawable(ResourcesCompat.getDrawable(resources!!, xMasResId, null))

        // After create or `onNewIntent` the flag is true and is only cleared here; on a plain
        // return to the activity it is false and the extras are checked again.
        if (didCheckIntent) {
            didCheckIntent = false
        } else checkIntent()

        // Runs on every resume, so each return to the menu can show the next due pop-up or
        // promotion.
        checkPopUps()

        val bonusWheelContainer = binding.bonusWheelTimerTextView.parent as ViewGroup
        dailyBonusManager.onStart(this, bonusWheelContainer)

        val challengeContainer: CreationLambda<ViewGroup?> = {
            binding.bonusChallengeTimerTextView.parent.getParent() as ViewGroup
        }

        val goldRainContainer: CreationLambda<ViewGroup?> = {
            binding.goldRainTimerTextView.parent.parent as ViewGroup
        }

        dailyVisibilityManager.onStart(this, challengeContainer, goldRainContainer)

        // The resource download starts only when no run is active, no earlier run has completed,
        // and `LoadingIndicator.test()` passes; `isRunning` is set before `execute` so a quick
        // second resume cannot start it again.
        if (!CheckResourcesTask.isRunning
            && !PreferencesManager.getSavedValueBooleanNoEnc(
                "prefs_resources_download_did_complete", false
            ) && LoadingIndicator.test()
        ) {
            CheckResourcesTask.isRunning = true
            CheckResourcesTask.execute()
        }

        // Sends one analytics event per welcome-back click because the flag is cleared first. The
        // count picks the label: a count of 2 gives 2 - 1 = 1 < 2, so "RememberUserToPlay48h"; a
        // count of 3 gives 2, so "RememberUserToPlay7days".
        if (SpecialPopUpManager.didClickWelcomeBack) {
            SpecialPopUpManager.didClickWelcomeBack = false
            val number = PreferencesManager.getSavedValueLongNoEnc(0, "prefs_idle_notification_count")
            val category = "Notifications"
            val action = if (number - 1 < 2)  "RememberUserToPlay48h" else "RememberUserToPlay7days"
            val label = "Click"
            WMAnalyticsManager.sendEvent(category, action, label)
        }
    }

    /**
     * Re-localizes the button texts and accessibility descriptions, then redraws the header;
     * `onAdsRemoved` calls it as well.
     */
    override fun refreshView() {
        binding.playButton.text = localize(R.string.play)
        binding.multiplayerButton.text = localize(R.string.multiplayer)
        binding.multiplayerGamesButton.text = localize(R.string.games)
        binding.multiplayerChatsButton.text = localize(R.string.chat)
        binding.rankingButton.contentDescription = localize(R.string.ranking)
        binding.profileButton.contentDescription = localize(R.string.profile)
        binding.cardsButton.contentDescription = localize(R.string.cardCollection)
        binding.storeButton.contentDescription = localize(R.string.store)
        binding.settingsButton.contentDescription = localize(R.string.settings)
        updateLoginStatus()
    }

    /**
     * Writes the whole header from `App.user`. Level progress is the share of points between this
     * level's threshold and the next one, with level 1 starting at 0 points.
     */
    override fun updateLoginStatus() {
        super.updateLoginStatus()

        val user = App.user
        val currentLevel = user.currentLevel
        val currentPoints = user.currentLevelPoints

        val pointsBase: Long = if (currentLevel == 1L) 0 else DB.pointsForLevel(currentLevel)
        val pointsNext: Long = DB.pointsForLevel(currentLevel + 1)

        // Worked example: level 3 with `pointsForLevel(3)` = 1000, `pointsForLevel(4)` = 2000 and
        // 1500 current points gives (1500 - 1000) / (2000 - 1000) * 100 = 50, shown as "(50%)".
        // The maths is done in floats and then rounded.
        val percent: Int = ((currentPoints - pointsBase.toFloat())
            .div(pointsNext - pointsBase.toFloat()) * 100).roundToInt()

        val levelText = "${localize(R.string.level, currentLevel.toString())}" +
                " ($percent%)"

        binding.userLevelTextView.text = levelText

        binding.premiumBadgeImageView.visibility = if (user.isVip()) View.VISIBLE else View.GONE

        // A resource id of 0 means there is no collection badge, so the image is hidden rather
        // than set.
        if (CollectionManager.getCurrentCollectionBadgeSmall() == 0) {
            binding.collectorBadgeImageView.visibility = View.GONE
        } else {
            binding.collectorBadgeImageView.visibility = View.VISIBLE
            binding.collectorBadgeImageView.setImageResource(CollectionManager.getCurrentCollectionBadgeSmall())
        }

        App.user.setSelfToView(this, binding.userNameTextView, binding.userPointsTextView,
            binding.userImageView)
        binding.userCurrentGoldTextView.text = formatNumber(App.user.goldBars)

        // New users see their gold without the welcome bonus until it is awarded
        if (SpecialPopUpManager.isNewUser)
            // Worked example: 300 gold bars show as 50; 100 gold bars would give -150 and are
            // clamped to 0.
            binding.userCurrentGoldTextView.text = formatNumber(max(0L, App.user.goldBars - 250))

        binding.notificationsTextView.text = formatNumber(App.user.notifications)
        // The notification and chat counters are removed from the layout (GONE) when their count
        // is zero.
        binding.notificationsTextView.visibility = if (App.user.notifications == 0L) View.GONE else View.VISIBLE

        binding.notificationsChatTextView.text = formatNumber(App.user.notificationsChat)
        binding.notificationsChatTextView.visibility = if (App.user.notificationsChat == 0L) View.GONE else View.VISIBLE

        binding.notificationVideosAvailableTextView.text = formatNumber(goldForVideoCount())
        // The video counter uses INVISIBLE, so it keeps its space in the layout when the count is
        // zero.
        binding.notificationVideosAvailableTextView.visibility = if (goldForVideoCount() == 0L) View.INVISIBLE else View.VISIBLE
    }

    // ========== AccessibilityEventChecker.OnAccessibilityReady
    override fun onAccessibilityReady() {
        // Once accessibility is ready, focus moves from the user header (set on create) to the
        // play button.
        AccessibilityEventChecker.focusOnView(binding.playButton)
    }

    // ========== PopUps
    // region
    fun checkPopUps () {
        // Shows at most one pop-up per call, in this order: welcome for new users, welcome back,
        // what's new (its flag defaults to true), update bonus, then the notification permission
        // request on Android 13 and later once 4 or more games have been played. When the pop-up
        // closes, `checkPodiums` runs. Only when none of these apply does the `else` branch run
        // the daily update check and the promotions.
        val onPopUpClosed: () -> Unit = {
            checkPodiums()
        }

        if (SpecialPopUpManager.isNewUser) {
            SpecialPopUpManager.showWelcomePopUp(this, false) {
                updateLoginStatus()
                onPopUpClosed()
            }
        } else if (SpecialPopUpManager.showWelcomeBack) {
            SpecialPopUpManager.showWelcomeBackPopUp(this, false, onPopUpClosed)
        } else if (PreferencesManager.getSavedValueBooleanNoEnc("pref_should_show_whats_new_v20230401", true)) {
            SpecialPopUpManager.showWhatsNewPopUp(this, false) {
                onPopUpClosed()
            }
        } else if (SpecialPopUpManager.didUpdateApp()) {
            SpecialPopUpManager.showUpdateBonusPopUp(this, false, onPopUpClosed)
        } else if (!SpecialPopUpManager.didRequestPermission
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            && numberOfGames >= 4) {
            SpecialPopUpManager.showNotificationPopUp(this, false) {
                updateLoginStatus()
                onPopUpClosed()
            }
        } else {
            // region
            binding.userCurrentGoldTextView.text = formatNumber(App.user.goldBars)

            // Update check runs at most once a day
            val nextUpdate: Long = PreferencesManager.getSavedValue(0L,
                "user_prefs_next_update_v4.3__v2_" + PreferencesManager.getLanguageShort()) as Long
            val currentCalendar = Calendar.getInstance()
            val nextUpdateCalendar = Calendar.getInstance()
            nextUpdateCalendar.timeInMillis = nextUpdate

            val shouldCheckUpdate: Boolean
            // The check is skipped only while now is before the saved time and on a different day
            // of the month. Example: saved for tomorrow at 10:00 and opened today at 09:00, it is
            // skipped; opened tomorrow at 08:00, the day matches, so the check runs and is
            // rescheduled even though the saved hour has not come yet.
            if (nextUpdate != 0L && currentCalendar.timeInMillis < nextUpdateCalendar.timeInMillis
                && currentCalendar[Calendar.DAY_OF_MONTH] != nextUpdateCalendar[Calendar.DAY_OF_MONTH]) {
                shouldCheckUpdate = false
            } else {
                shouldCheckUpdate = nextUpdate != 0L
                val tomorrowCalendar = Calendar.getInstance()
                tomorrowCalendar.add(Calendar.DATE, 1)
                PreferencesManager.saveValue(tomorrowCalendar.timeInMillis,
                    "user_prefs_next_update_v4.3__v2_" + PreferencesManager.getLanguageShort())
            }

            // Either the update check or `checkPodiums` runs, never both, on this pass.
            if (shouldCheckUpdate) {
                startUpdateCheck(false)
            } else {
                checkPodiums()
            }
            updateLoginStatus()

            val onPromoChecked: (Boolean) -> Unit = { shown ->
                didShowAPromo = shown
            }
            val onPromoClosed: () -> Unit = {
                updateLoginStatus()
            }

            // Right after a pass that showed a promotion, this pass resets the flag, redraws the
            // header and skips all promotions.
            if (didShowAPromo) {
                onPromoChecked(false)
                onPromoClosed()
                return
            }

            // Each promotion is shown at most once a day, in this order
            if (numberOfGames > 0) {
                val now = Calendar.getInstance()

                // When the key was never saved, the default of now minus 100 ms counts as already
                // past, so the promotion is due on the first pass that meets its other conditions.
                val lastNextRemoveAdsShow = PreferencesManager.getSavedValueLongNoEnc(
                    System.currentTimeMillis() - 100,
                    "prefs_promo_remove_ads_next_show")
                val nextCalendar = Calendar.getInstance()
                nextCalendar.timeInMillis = lastNextRemoveAdsShow

                // Removing ads is offered only to non-premium users. The next showing is moved to
                // the coming local midnight, so a showing at 15:30 allows the next one from 00:00
                // the following day. The dialog's callback calls `onAdsRemoved` only when it
                // reports true, and always calls `onPromoClosed`.
                if (!PreferencesManager.isPremium() && nextCalendar.before(now)) {
                    nextCalendar.timeInMillis = Calendar.getInstance().timeInMillis
                    nextCalendar.set(Calendar.HOUR_OF_DAY, 0)
                    nextCalendar.set(Calendar.MINUTE, 0)
                    nextCalendar.set(Calendar.SECOND, 0)
                    nextCalendar.set(Calendar.MILLISECOND, 0)
                    nextCalendar.add(Calendar.DATE, 1)

                    PreferencesManager.saveValueLongNoEnc(
                        nextCalendar.timeInMillis,
                        "prefs_promo_remove_ads_next_show")
                    onPromoChecked(true)
                    RemoveAdsDialog(this) { if (it) onAdsRemoved(); onPromoClosed() }.showDialog(this)
                    return
                }

                val lastNextDailySPShow = PreferencesManager.getSavedValueLongNoEnc(
                    System.currentTimeMillis() - 100,
                    "prefs_promo_promo_pack_next_show")
                val nextDailySPCalendar = Calendar.getInstance()
                nextDailySPCalendar.timeInMillis = lastNextDailySPShow

                // Needs 3 or more games. The offered pack alternates with the day of the year: on
                // an even day, such as day 100, it is GOLD_5; on an odd day it is GOLD_8.
                if (numberOfGames >= 3 && nextDailySPCalendar.before(now)) {
                    nextDailySPCalendar.timeInMillis = Calendar.getInstance().timeInMillis
                    nextDailySPCalendar.set(Calendar.HOUR_OF_DAY, 0)
                    nextDailySPCalendar.set(Calendar.MINUTE, 0)
                    nextDailySPCalendar.set(Calendar.SECOND, 0)
                    nextDailySPCalendar.set(Calendar.MILLISECOND, 0)
                    nextDailySPCalendar.add(Calendar.DATE, 1)

                    PreferencesManager.saveValueLongNoEnc(
                        nextDailySPCalendar.timeInMillis,
                        "prefs_promo_promo_pack_next_show")
                    onPromoChecked(true)
                    val goldPack = if (Calendar.getInstance()[Calendar.DAY_OF_YEAR] % 2 == 0)
                        GoldInApp.GOLD_5 else GoldInApp.GOLD_8
                    DailySpecialDialog(this, goldPack, onPromoClosed).showDialog(this)
                    return
                }

                val lastNextPremiumShow = PreferencesManager.getSavedValueLongNoEnc(
                    System.currentTimeMillis() - 100,
                    "prefs_promo_premium_pack_next_show")
                val nextPremiumCalendar = Calendar.getInstance()
                nextPremiumCalendar.timeInMillis = lastNextPremiumShow

                // Needs 6 or more games and a user who is not VIP, with the same next-midnight
                // rescheduling as the others.
                if (numberOfGames >= 6 && !App.user.isVip() && nextPremiumCalendar.before(now)) {
                    nextPremiumCalendar.timeInMillis = Calendar.getInstance().timeInMillis
                    nextPremiumCalendar.set(Calendar.HOUR_OF_DAY, 0)
                    nextPremiumCalendar.set(Calendar.MINUTE, 0)
                    nextPremiumCalendar.set(Calendar.SECOND, 0)
                    nextPremiumCalendar.set(Calendar.MILLISECOND, 0)
                    nextPremiumCalendar.add(Calendar.DATE, 1)

                    PreferencesManager.saveValueLongNoEnc(
                        nextPremiumCalendar.timeInMillis,
                        "prefs_promo_premium_pack_next_show")
                    onPromoChecked(true)
                    PremiumPackDialog(this, onPromoClosed).showDialog(this)
                    return
                }

                val lastNextLoginShow = PreferencesManager.getSavedValueLongNoEnc(
                    System.currentTimeMillis() - 100,
                    "prefs_promo_login_next_show")
                val nextLoginCalendar = Calendar.getInstance()
                nextLoginCalendar.timeInMillis = lastNextLoginShow

                // Needs 9 or more games and no recorded login. When the "did login ever" key is
                // missing, its default is the current login state. The badge shown falls back to
                // BADGE_1 when the user has no current collection badge.
                if (numberOfGames >= 9 && nextLoginCalendar.before(now) &&
                    !PreferencesManager.getSavedValueBooleanNoEnc(
                        "user_prefs_did_login_ever",
                        PreferencesManager.hasLogin())) {
                    nextLoginCalendar.timeInMillis = Calendar.getInstance().timeInMillis
                    nextLoginCalendar.set(Calendar.HOUR_OF_DAY, 0)
                    nextLoginCalendar.set(Calendar.MINUTE, 0)
                    nextLoginCalendar.set(Calendar.SECOND, 0)
                    nextLoginCalendar.set(Calendar.MILLISECOND, 0)
                    nextLoginCalendar.add(Calendar.DATE, 1)

                    PreferencesManager.saveValueLongNoEnc(
                        nextLoginCalendar.timeInMillis,
                        "prefs_promo_login_next_show")
                    onPromoChecked(true)
                    NewBadgeDialog(this, CollectionManager.getCurrentCollectionBadge() ?: Badge.BADGE_1, onPromoClosed).showDialog(this)
                    return
                }
            }

            // Reached when no promotion was due, or when there were no games: the flag stays false
            // and the header is redrawn.
            onPromoChecked(false)
            onPromoClosed()
            // endregion
        }
    }

    /**
     * When logged in, it asks to confirm a logout: "yes" logs out, closes the dialog and redraws
     * the header, while "no" has an empty listener. When logged out, it opens the login screen.
     * The other login-gated buttons fall back to this method.
     */
    fun doButtonLogin() {
        if (PreferencesManager.hasLogin()) {
            // region
            // Logout
            InfoDialog.show(this)
            InfoDialog.setTitle(localize(R.string.logout))
            InfoDialog.setMessage(localize(R.string.confirmLogout))
            InfoDialog.setButtonTextAndListener(
                localize(R.string.yes),
                {
                    LoginManager.logout(this)
                    InfoDialog.dismiss()
                    updateLoginStatus()
                }, 1
            )
            InfoDialog.setButtonTextAndListener(
                localize(R.string.no),
                { }, 2
            )
            // endregion
        } else { startActivity(Intent(this, LoginActivity::class.java)) }
    }

    fun doButtonViewChats() {
        if (PreferencesManager.hasLogin()) {
            // region
            val bundle = Bundle()
            // The chat list is opened with an empty user id.
            bundle.putString("userId", "")
            startActivity(
                ChatListActivity::class.java, bundle
            )
            // endregion
        } else { doButtonLogin() }
    }

    fun doButtonViewGames(gameToExpand: String) {
        if (PreferencesManager.hasLogin()) {
            // region
            val bundle = Bundle()
            // `isChallengeCompleted` is true only when a game id is given; the empty string opens
            // the multiplayer screen with it false.
            bundle.putBoolean("isChallengeCompleted", gameToExpand.isNotEmpty())
            bundle.putString("gameId", gameToExpand)
            startActivity(
                MultiplayerActivity::class.java, bundle
            )
            // endregion
        } else { doButtonLogin() }
    }

    fun doButtonDailyBonus(isNotification: Boolean) {
        // Opens only when the manager allows it and a connection is available; the bonus is marked
        // as opened before its screen starts. `isNotification` tells the bonus screen whether a
        // notification led there.
        if (DailyBonusManager.canOpen() && LoadingIndicator.checkConnection(this)) {
            DailyBonusManager.dailyBonusOpen()
            val bundle = Bundle()
            bundle.putBoolean("isNotification", isNotification)
            startActivity(DailyBonusActivity::class.java, bundle)
        }
    }

    // endregion

    override fun onClick(view: View?) {
        // The click sound plays only when `userInteractionOn` is set; the tap itself is handled
        // either way.
        if (userInteractionOn) {
            MediaUtils.play(1, "click", false)
        }

        when (view?.id) {
            R.id.playButton -> {
                // The stored mode is reset to CLOSE before the dialog opens; the choice arrives
                // later through `onGameModeDialogClosed`.
                PreferencesManager.setSelectedGameMode(GameModeDialogAction.CLOSE)
                GameModeDialog(this).showDialog(this)
            }

            R.id.multiplayerGamesContainer ->
                doButtonViewGames("")
            R.id.multiplayerChatsContainer ->
                doButtonViewChats()
            R.id.multiplayerButton -> {
                if (PreferencesManager.hasLogin()) {
                    // Multiplayer is stored with `extra` set to -1 and then goes straight to the
                    // category picker. Without a login the tap becomes the login flow.
                    val action = GameModeDialogAction.MULTIPLAYER
                    action.extra = -1
                    PreferencesManager.setSelectedGameMode(action)
                    showCategories()
                } else {
                    doButtonLogin()
                }
            }
            R.id.settingsButton ->
                startActivity(SettingsActivity::class.java, null)

            R.id.profileButton,
            R.id.userImageNameContainer -> {
                // The profile screen reads its subject from these shared fields, so they must be
                // set before it starts.
                ProfileActivity.isSelf = true
                ProfileActivity.user = App.user.toRankingUser()
                startActivity(ProfileActivity::class.java, null)
            }
            R.id.rankingButton ->
                startActivity(RankingActivity::class.java, null)

            R.id.removeAdsButton -> RemoveAdsDialog(this) { if (it) onAdsRemoved() }.showDialog(this)
            R.id.logOutButton -> doButtonLogin()
            R.id.cardsButton -> startActivity(CollectionsActivity::class.java, null)

            R.id.userCurrentGoldContainer -> InAppDialog(this).showDialog(this)
            R.id.storeButton -> startActivity(StoreActivity::class.java, null)

            R.id.bonusWheelImageView -> doButtonDailyBonus(false)
            // The daily challenge starts only when `Game.nextDailyBonus()` returns 0 and a
            // connection is available.
            R.id.bonusChallengeImageView -> if (Game.nextDailyBonus() == 0L
                && LoadingIndicator.checkConnection(this)) {
                val calendar = Game.calendar()
                // Adds one day (86,400,000 ms) to the game calendar; the result passed through
                // `getMidnight` becomes the stored time of the next challenge.
                calendar.timeInMillis = calendar.timeInMillis + (1000 * 60 * 60 * 24)
                PreferencesManager.saveValueLongNoEnc(
                    calendar.getMidnight(), "prefs_user_db_challenge_v1.3")
                val c = Game.calendar()
                // The last challenge day is stored as year_month_day, and `Calendar.MONTH` counts
                // from 0, so March is stored as 2.
                PreferencesManager.saveValue("${c[Calendar.YEAR]}_${c[Calendar.MONTH]}_${c[Calendar.DAY_OF_MONTH]}", "prefs_user_db_challenge_last_day_v1.3")
                DailyChallengeManager.canWatchVideo = true
                // The challenge is always played as CLASSIC with category -1, whatever was
                // selected before.
                PreferencesManager.setSelectedGameCategory(-1)
                PreferencesManager.setSelectedGameMode(GameModeDialogAction.CLASSIC)
                // Any earlier loading dialog is hidden, ignoring failures, and a new one is
                // registered in `LoadingIndicator` before game data starts loading.
                try {
                    LoadingIndicator.loadingDialog?.hide(false)
                } catch (e: Exception) { }
                val loadingDialog = LoadingDialog(this)
                LoadingIndicator.loadingDialog = loadingDialog
                loadingDialog.showDialog(this)
                GameManager.init(this, false, true) {
                    onGameDataLoaded()
                }
                // The analytics start event records as yes or no whether text, image and sound
                // questions are enabled.
                WMAnalyticsManager.logLevelStart(
                    "DailyChallenge",
                    localClassName, mapOf(
                        Pair("text",
                            if (PreferencesManager.canUseTextQuestions()) "yes" else "no"),
                        Pair("images",
                            if (PreferencesManager.canUseImageQuestions()) "yes" else "no"),
                        Pair("sound",
                            if (PreferencesManager.canUseSongQuestions()) "yes" else "no")
                    ))
            }

            // Same pattern as the daily bonus: the manager must allow it and a connection must be
            // available, and it is marked as opened before `GoldDropActivity` starts.
            R.id.goldRainImageView ->
                if (DailyGoldRainManager.canOpen() && LoadingIndicator.checkConnection(this)) {
                    DailyGoldRainManager.dailyBonusOpen()
                    startActivity(GoldDropActivity::class.java, null)
                }
        }
    }

    fun checkIntent() {
        // Sets the flag that tells `doPostResumeInit` the extras were already handled.
        didCheckIntent = true

        if (intent.getBooleanExtra("notification_easter_day", false)) {
            // Each handled extra is reset to false in the activity's own intent, so a later call
            // with the same intent does not act on it again.
            intent.putExtra("notification_easter_day", false)
            WMAnalyticsManager.sendEvent("Notifications", "Easter", "Open")
        }

        if (intent.getBooleanExtra("notification_daily_easter", false) ||
                intent.getBooleanExtra("notification_daily_bonus", false)) {
            intent.putExtra("notification_daily_easter", false)
            intent.putExtra("notification_daily_bonus", false)

            doButtonDailyBonus(true)
        }

        // Notification analytics and the daily bonus run even with voice-over active; the shortcut
        // and multiplayer links below are skipped in that case. Of those links, only the first
        // matching one runs.
        if (Utils.isVoiceOverActive()) { return }

        if (intent.getBooleanExtra("wm_shortcut_manager_play", false)) {
            intent.putExtra("wm_shortcut_manager_play", false)

            PreferencesManager.setSelectedGameMode(GameModeDialogAction.CLOSE)
            GameModeDialog(this).showDialog(this)
        } else if (intent.getBooleanExtra("wm_shortcut_manager_ranking", false)) {
            intent.putExtra("wm_shortcut_manager_ranking", false)
            startActivity(RankingActivity::class.java, null)
        } else if (intent.getBooleanExtra("wm_shortcut_manager_multiplayer", false)) {
            intent.putExtra("wm_shortcut_manager_multiplayer", false)

            if (PreferencesManager.hasLogin()) {
                val action = GameModeDialogAction.MULTIPLAYER
                action.extra = -1
                PreferencesManager.setSelectedGameMode(action)
                showCategories()
            } else {
                doButtonLogin()
            }
        } else if (intent.getBooleanExtra("wm_shortcut_manager_games", false)) {
            intent.putExtra("wm_shortcut_manager_games", false)
            doButtonViewGames("")
        } else if (intent.getBooleanExtra("isChallenge", false)) {
            intent.putExtra("isChallenge", false)

            // With a game id, the id is cleared and the game is fetched with an empty callback;
            // without one, the games list opens.
            val gameId = intent.getStringExtra("gameId")
            gameId?.let {
                intent.putExtra("gameId", "")
                ParseManager.getGame(it) { }
            } ?: run {
                doButtonViewGames("")
            }
        } else if (intent.getBooleanExtra("isChallengeCompleted", false)) {
            intent.putExtra("isChallengeCompleted", false)

            // Opens the games list with the finished challenge's id, or with no id when none is
            // given.
            val gameId = intent.getStringExtra("gameId")
            gameId?.let {
                doButtonViewGames(it)
            } ?: run {
                doButtonViewGames("")
            }
        } else if (intent.getBooleanExtra("isMessage", false)) {
            intent.putExtra("isMessage", false)
            doButtonViewChats()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Stores the new intent and clears the flag so the new extras are handled now.
        // `checkIntent` sets the flag again, so the resume that follows does not handle them
        // twice.
        this.intent = intent
        didCheckIntent = false

        checkIntent()
    }

    // ======== Game Mode Dialog Callback
    override fun onGameModeDialogClosed(action: GameModeDialogAction) {
        // CLOSE means the dialog was dismissed without a choice, so nothing is stored or started.
        if (action == GameModeDialogAction.CLOSE) return

        PreferencesManager.setSelectedGameMode(action)

        if (action == GameModeDialogAction.CATEGORIES) {
            showCategories()
        } else {
            // Modes that skip the category picker play with category -1. The old loading dialog is
            // replaced before `GameManager.init` runs, the same way as for the daily challenge.
            PreferencesManager.setSelectedGameCategory(-1)
            try {
                LoadingIndicator.loadingDialog?.hide(false)
            } catch (e: Exception) { }
            val loadingDialog = LoadingDialog(this)
            LoadingIndicator.loadingDialog = loadingDialog
            loadingDialog.showDialog(this)
            GameManager.init(this, false, false) {
                onGameDataLoaded()
            }
        }
    }

    /** The game's questions are dealt: the game starts (MainActivityCheckPopUps6, kind 3). */
    fun onGameDataLoaded() = MainActivityCheckPopUps6(this, 3).invoke()

    /**
     * v7's categories screen is v6's ChoseCategoryDialog: the category chosen, a multiplayer game goes on to its
     * opponent, any other game deals its questions.
     */
    private fun showCategories() {
        // The `lateinit` local lets the listener close the very dialog it belongs to. After a
        // category is picked, multiplayer goes on to the type selection screen; any other mode
        // starts the loading dialog and game data directly.
        lateinit var dialog: ChoseCategoryDialog
        dialog = ChoseCategoryDialog(object : IPopUpDelegate {
            override val activityContext: Activity get() = this@MainActivity
            override fun onPopUpClose() {}
            override fun onOptionChoosen(index: Int, value: String) {
                dialog.dismiss()
                PreferencesManager.setSelectedGameCategory(index)
                if (PreferencesManager.selectedGameMode == GameModeDialogAction.MULTIPLAYER) {
                    startActivity(MultiPlayerSelectTypeActivity::class.java, null)
                    return
                }
                val loadingDialog = LoadingDialog(this@MainActivity)
                LoadingIndicator.loadingDialog = loadingDialog
                loadingDialog.showDialog(this@MainActivity)
                GameManager.init(this@MainActivity, false, false) { onGameDataLoaded() }
            }
        })
        dialog.showDialog(this)
    }

    // ========== InAppDialog Delegate
    override fun onPurchaseComplete() = updateLoginStatus()

    // ========== EditProfileDialog Delegate
    override fun onEditProfileClosed(saved: Boolean) { if (saved) updateLoginStatus() }

    // ========== Remove Ads Delegate
    fun onAdsRemoved() {
        // Marks the user as premium and saves the user, tells the ad manager, then redraws all
        // texts and the header through `refreshView`.
        val user = App.user
        user.premium = "yes"
        user.update()

        WMAdManager.setPremium(true)

        refreshView()
    }

    override fun onPause() {
        super.onPause()
        // Each of these three hooks sets a flag in `AppReviewManager`, recording that the activity
        // was paused, lost window focus or started another activity.
        AppReviewManager.didCallOnPause = true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) { AppReviewManager.didLoseWindowsFocus = true }
    }

    override fun startActivity(intent: Intent) {
        // The flag is set after the start call, and only for starts that go through this `Intent`
        // overload.
        super.startActivity(intent)
        AppReviewManager.didCallStartActivity = true
    }
}
