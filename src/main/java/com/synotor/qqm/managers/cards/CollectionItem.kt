package com.synotor.qqm.managers.cards

/**
 * A card of a collection, as cards.json lists it: its name and colour are the names of a string and
 * a colour resource, its image a drawable's; its price is in gold bars; category is the quiz category
 * of a card of the card collection (0 for the other collections).
 */
data class CollectionItem(val id: Int, val name: String, val image: String, val colour: String, val price: Long, val category: Int)
