/*
 * Five collector medal tiers, each pairing a localized name and a small and a large image with the
 * number of owned cards needed to unlock it. The thresholds rise in steps of 19.
 */
package com.synotor.qqm.managers.cards

import androidx.annotation.StringRes

import com.aldazo.quemquersermilionario.millonario.lite.R

import pt.synotor.walkmebase.utils.localize

/**
 * Entries are ordered by rising unlockRequirement, and CollectionManager relies on that order and
 * on ordinal to pick and number the current badge.
 */
enum class Badge(@StringRes namekey: Int, val unlockRequirement: Int, val imageSmall: Int, val image: Int) {
    BADGE_1(namekey = R.string.badge1Name, unlockRequirement = 19, imageSmall=R.drawable.img_collector_medal_1_small, image=R.drawable.img_collector_medal_1),
    BADGE_2(namekey = R.string.badge2Name, unlockRequirement = 38, imageSmall=R.drawable.img_collector_medal_2_small, image=R.drawable.img_collector_medal_2),
    BADGE_3(namekey = R.string.badge3Name, unlockRequirement = 57, imageSmall=R.drawable.img_collector_medal_3_small, image=R.drawable.img_collector_medal_3),
    BADGE_4(namekey = R.string.badge4Name, unlockRequirement = 76, imageSmall=R.drawable.img_collector_medal_4_small, image=R.drawable.img_collector_medal_4),
    BADGE_5(namekey = R.string.badge5Name, unlockRequirement = 95, imageSmall=R.drawable.img_collector_medal_5_small, image=R.drawable.img_collector_medal_5);

    val badgeNameKey = namekey

    val badgeName: String
        get() = localize(badgeNameKey)

    fun description(unlockAmount: Int): String {
        // Progress is capped at the threshold. With 25 cards, BADGE_1 shows "19/" and BADGE_2
        // shows "25/" before the localized text.
        return "${(if(unlockAmount >= unlockRequirement) unlockRequirement else unlockAmount)}/" + localize(
            R.string.completeXCollectionsToUnlock,
            unlockRequirement.toString()
        )
    }
}
