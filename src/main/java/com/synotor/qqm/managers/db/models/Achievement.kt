package com.synotor.qqm.managers.db.models

/** An achievement the player has won. */
class Achievement(var id: Long)
