package com.synotor.qqm.managers.parse

/** The player's head-to-head record against another player. */
class History
