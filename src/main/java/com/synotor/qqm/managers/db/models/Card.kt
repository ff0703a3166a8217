package com.synotor.qqm.managers.db.models

/** A collection card the player owns, by its id. */
typealias Card = Int

/** A subcategory the player has unlocked, by its id. */
typealias Subcategory = Long
