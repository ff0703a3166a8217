package com.synotor.qqm.managers.cards

import org.json.JSONObject

/** A set of cards to collect, as cards.json lists it; its name is a string resource's, its image a drawable's. */
data class Collection(val name: String, val image: String, val items: List<CollectionItem>) {

    /** The card collection (CollectionManager.cards), shown by CardsActivity. */
    val isCards: Boolean
        get() = name == "cards"

    companion object {
        fun build(json: JSONObject): Collection? {
            val name = json.optString("name").takeIf { it.isNotEmpty() } ?: return null
            val items = json.optJSONArray("items") ?: return null
            return Collection(name, json.optString("image"), (0 until items.length()).map {
                val item = items.getJSONObject(it)
                CollectionItem(item.getInt("id"), item.getString("name"), item.getString("image"), item.optString("colour"),
                    item.optLong("price"), item.optInt("category"))
            })
        }
    }
}
