package com.synotor.qqm.managers.cards

import org.json.JSONObject

/** A set of cards to collect, as cards.json lists it. */
data class Collection(val name: String, val items: List<CollectionItem>) {
    companion object {
        fun build(json: JSONObject): Collection? {
            val name = json.optString("name").takeIf { it.isNotEmpty() } ?: return null
            val items = json.optJSONArray("items") ?: return null
            return Collection(name, (0 until items.length()).map { CollectionItem(items.getJSONObject(it).getLong("id")) })
        }
    }
}
