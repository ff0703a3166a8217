/*
 * Describes each purchasable gold pack and the gold-for-video reward as enum entries. Each entry
 * maps to a numeric id, a store SKU, price text taken from localized resources and preferences,
 * the gold it grants, an animation step and an icon. The price getter feeds dollars, which parses
 * the text into a number. The companion keeps a daily quota of rewarded videos in preferences:
 * goldForVideoCount reads the saved day stamp and count, goldForVideo turns that into a reward,
 * and didWatchVideoForGold must be called after each watched video to move the count on.
 */
package com.synotor.qqm.managers.gold

import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.utils.getMidnight

import java.util.Calendar

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.Utils

/**
 * Declaration order, which values() and ordinal follow, is GOLD_1, 2, 3, 6, 4, 7, 5, 8 rather than
 * numeric, so code that iterates the entries sees them in this order.
 */
enum class GoldInApp {

    GOLD_1,
    GOLD_2,
    GOLD_3,
    GOLD_6,
    GOLD_4,
    GOLD_7,
    GOLD_5,
    GOLD_8,
    GOLD_ROULETTE,
    STARTER_PACK,
    PREMIUM_PACK;

    /**
     * Numeric id per entry; GOLD_2, GOLD_5 and GOLD_8 all return 2, so an id maps back to a single
     * entry only for the others.
     */
    val id: Long get() {
        return when (this) {
            GOLD_ROULETTE -> 5
            GOLD_1 -> 1
            GOLD_2,
            GOLD_5,
            GOLD_8 -> 2

            GOLD_3 -> 3
            GOLD_6 -> 6
            GOLD_4 -> 4
            GOLD_7 -> 7
            STARTER_PACK -> 9
            PREMIUM_PACK -> 8
        }
    }

    /**
     * SKU text comes from localized string resources, while GOLD_ROULETTE returns a literal
     * instead of a resource.
     */
    val sku: String get() {
        return when (this) {
            GOLD_ROULETTE -> ""
            GOLD_1 -> Utils.localize(R.string.inAppGold1Sku)
            GOLD_2 -> Utils.localize(R.string.inAppGold2Sku)
            GOLD_3 -> Utils.localize(R.string.inAppGold3Sku)
            GOLD_6 -> Utils.localize(R.string.inAppGold6Sku)
            GOLD_4 -> Utils.localize(R.string.inAppGold4Sku)
            GOLD_7 -> Utils.localize(R.string.inAppGold7Sku)
            GOLD_5 -> Utils.localize(R.string.inAppGold5Sku)
            GOLD_8 -> Utils.localize(R.string.inAppGold8Sku)
            STARTER_PACK -> Utils.localize(R.string.inAppStarterPackSku)
            PREMIUM_PACK -> Utils.localize(R.string.inAppPremiumPackSku)
        }
    }

    /**
     * Each branch passes PreferencesManager.getSavedValue the localized price resource and a key
     * made of the prefs_in_app_price prefix followed by that entry's SKU. It then casts the result
     * to String, which throws ClassCastException if anything else comes back.
     */
    val price: String get() {
        return when (this) {
            GOLD_1 -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppGold1Price),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppGold1Sku)}"
            ) as String)
            GOLD_2 -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppGold2Price),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppGold2Sku)}"
            ) as String)
            GOLD_3 -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppGold3Price),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppGold3Sku)}"
            ) as String)
            GOLD_6 -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppGold6Price),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppGold6Sku)}"
            ) as String)
            GOLD_4 -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppGold4Price),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppGold4Sku)}"
            ) as String)
            GOLD_7 -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppGold7Price),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppGold7Sku)}"
            ) as String)
            GOLD_5 -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppGold5Price),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppGold5Sku)}"
            ) as String)
            GOLD_8 -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppGold8Price),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppGold8Sku)}"
            ) as String)
            STARTER_PACK -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppPremiumPackPrice),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppStarterPackSku)}"
            ) as String)
            PREMIUM_PACK -> (PreferencesManager.getSavedValue(
                Utils.localize(R.string.inAppPremiumPackPrice),
                "prefs_in_app_price" + "${Utils.localize(R.string.inAppPremiumPackSku)}"
            ) as String)
            GOLD_ROULETTE -> ""
        }
    }

    /**
     * Amount of gold they'll receive
     */
    val amount: Long get() {
        // Amounts do not rise with the entry name, for example GOLD_5 grants 1100, which is less
        // than GOLD_3's 1200, and GOLD_6 and GOLD_8 both grant 2500.
        return when (this) {
            GOLD_1 -> 200
            GOLD_2 -> 550
            GOLD_3 -> 1200
            GOLD_6, GOLD_8 -> 2500
            GOLD_4 -> 7000
            GOLD_7 -> 15000
            GOLD_5 -> 1100
            GOLD_ROULETTE -> 5
            STARTER_PACK -> 300
            PREMIUM_PACK -> 600
        }
    }

    /**
     * Every amount is a whole multiple of its increment, for example GOLD_2 550 / 11 = 50, GOLD_5
     * 1100 / 20 = 55 and GOLD_7 15000 / 60 = 250, so stepping by this value lands exactly on
     * amount; keep that true when changing either table.
     */
    val animationIncrements: Long get() {
        return when (this) {
            GOLD_1, STARTER_PACK -> 10
            GOLD_2 -> 11
            GOLD_3, GOLD_5 -> 20
            GOLD_6, GOLD_8 -> 25
            GOLD_4 -> 50
            GOLD_7 -> 60
            PREMIUM_PACK -> 12
            GOLD_ROULETTE -> 1
        }
    }

    /** The pack's price as a number (its price text, "$0.99", read), 0 for what is not sold. */
    val dollars: Double get() = price.replace(',', '.').filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: 0.0

    companion object {
        /**
         * Daily cap on rewarded videos and the gold each one grants; together they allow at most 5
         * × 20 = 100 gold a day from videos.
         */
        private const val VIDEOS_A_DAY = 5L
        private const val GOLD_A_VIDEO = 20L

        /** The store's gold for a video: how many videos are left today. */
        fun goldForVideoCount(): Long {
            // The day stamp from getMidnight is compared with the saved one; any other saved day,
            // including the 0 default when nothing is saved, means the count is stale and the full
            // quota of 5 is available.
            val today = Calendar.getInstance().getMidnight()
            if (PreferencesManager.getSavedValueLongNoEnc(0L, "prefs_gold_for_video_day") != today) return VIDEOS_A_DAY
            // On the same day, the videos left are 5 minus the number watched, floored at 0, so 2
            // watched gives 3 left and 7 watched gives 0.
            return maxOf(0L, VIDEOS_A_DAY - PreferencesManager.getSavedValueLongNoEnc(0L, "prefs_gold_for_video_count"))
        }

        /** The gold the next video gives (0: none is left today). */
        fun goldForVideo(): Long = if (goldForVideoCount() > 0) GOLD_A_VIDEO else 0L

        /** One of today's videos was watched. */
        fun didWatchVideoForGold() {
            // The new watched total comes from the remaining count, so a new day restarts at 1 (5
            // - 5 + 1) and the third video of a day stores 3; with 0 left it stores 6, which still
            // reads back as 0 left.
            val watched = VIDEOS_A_DAY - goldForVideoCount() + 1
            // The day stamp is written together with the count so that goldForVideoCount treats
            // the stored count as belonging to today.
            PreferencesManager.saveValueLongNoEnc(Calendar.getInstance().getMidnight(), "prefs_gold_for_video_day")
            PreferencesManager.saveValueLongNoEnc(watched, "prefs_gold_for_video_count")
        }
    }

    /**
     * Type of image representing the in app they'll receive
     */
    fun getGoldImage(): Int {
        // Returns a drawable resource id, and several entries share one image, for example GOLD_2,
        // GOLD_ROULETTE, STARTER_PACK and PREMIUM_PACK all use icn_gold_bars.
        return when (this) {
            GOLD_1 -> R.drawable.icn_gold_bar_solo
            GOLD_2, GOLD_ROULETTE, STARTER_PACK, PREMIUM_PACK -> R.drawable.icn_gold_bars
            GOLD_3, GOLD_5 -> R.drawable.icn_gold_pack_small
            GOLD_6, GOLD_8 -> R.drawable.icn_gold_pack_medium
            GOLD_4 -> R.drawable.icn_gold_pack_large
            GOLD_7 -> R.drawable.icn_gold_pack_super
        }
    }
}
