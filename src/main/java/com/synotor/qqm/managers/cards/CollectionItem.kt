package com.synotor.qqm.managers.cards

/** A card of a collection. */
data class CollectionItem(val id: Long)
