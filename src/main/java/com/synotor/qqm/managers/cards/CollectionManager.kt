/*
 * Holds the card collections loaded from getCards and the ids of collection rewards already
 * received, and persists those ids as a JSON array in preferences. Card ownership lives in
 * App.user.cards, which drives locking, unlocking and the badge tier. checkServerUpdate merges a
 * server response into both.
 */
package com.synotor.qqm.managers.cards

import com.synotor.qqm.supers.App
import com.synotor.qqm.utils.getCards

import org.json.JSONArray
import org.json.JSONObject

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.FileCopy

object CollectionManager {

    /**
     * Filled once in init. A parse failure is printed and keeps whatever entries were added before
     * it.
     */
    val collections = ArrayList<Collection>()
    val receivedRewards = ArrayList<Int>()

    init {
        try {
            val am = FileCopy.am
            try {
                val array = getCards()
                if (array != null) {
                    for (i in 0 until array.length()) {
                        // Entries for which Collection.build returns null are skipped.
                        Collection.build(array.getJSONObject(i))?.let { collections.add(it) }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        initArrays()
    }

    /**
     * Duplicate ids are ignored, and each new id rewrites the whole stored list.
     */
    fun receivedRewards(id: Int) {
        if (receivedRewards.contains(id))
            return
        receivedRewards.add(id)
        PreferencesManager.saveValue(JSONArray(receivedRewards).toString(), "collection_manager_rewards_v1.0")
    }

    /**
     * The in-memory list is cleared first, so calling this again reloads from preferences instead
     * of appending. An unreadable entry stops the loop but keeps the ids read before it.
     */
    fun initArrays() {
        receivedRewards.clear()
        val st = JSONArray(PreferencesManager.getSavedValue("[]", "collection_manager_rewards_v1.0") as String)
        try {
            for (i in 0 until st.length()) {
                receivedRewards.add(st.getInt(i))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Throws NoSuchElementException when no collection is named "cards".
     */
    val cards: List<CollectionItem>
        get() = collections.first { it.name == "cards" }.items

    fun isCollectionItemLocked(collectionItem: CollectionItem): Boolean {
        return !App.user.cards.contains(collectionItem.id.toInt())
    }

    fun unlockCollectionItem(id: Int) {
        if (!App.user.cards.contains(id)) {
            val u = App.user
            u.cards.add(id)
            // update runs once for each newly added card, so a response with several new cards
            // calls it several times.
            u.update()
        }
    }

    fun checkServerUpdate(response: JSONObject) {
        response.optJSONObject("rewards")?.let {
            it.optJSONArray("collection")?.let {
                for (i in 0 until it.length()) {
                    receivedRewards(it.getInt(i))
                }
            }
        }
        response.optJSONObject("purchased")?.let {
            it.optJSONArray("cards")?.let {
                for (i in 0 until it.length()) {
                    unlockCollectionItem(it.getInt(i))
                }
            }
        }
    }

    fun getCurrentCollectionBadge(): Badge? {
        val userCardAmount = App.user.cards.size
        // The list is reversed so the highest reached tier wins: 40 cards gives BADGE_2, and 18
        // gives null.
        return Badge.entries.reversed().firstOrNull{it.unlockRequirement <= userCardAmount}
    }

    fun getCurrentCollectionBadgeId(): Int {
        // No badge returns 0, BADGE_1 returns 1.
        return (getCurrentCollectionBadge()?.ordinal ?: -1) + 1
    }

    fun getCurrentCollectionBadgeSmall(): Int {
        return getCurrentCollectionBadge()?.imageSmall ?: 0
    }

    // Returns -1 when no badge has been reached yet
    fun lastBadgeUnlocked(itemsUnlocked: List<Int>): Int {
        // The tier comes from the given list's size, not from the user's cards. Reaching BADGE_3
        // gives 3.
        return (Badge.entries.reversed().firstOrNull{it.unlockRequirement <= itemsUnlocked.size}?.ordinal ?: -2) + 1
    }
}
