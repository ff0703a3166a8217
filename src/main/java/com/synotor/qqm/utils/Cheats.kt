package com.synotor.qqm.utils

/** The debug screen's game cheats (off until it turns them on). */
object Cheats {
    /** The cheats below apply only while this is on. */
    var CHEATS_ACTIVATED = false
    /** The right answer is shown in the right-answer colour. */
    var CHEATS_SHOW_CORRECT_ANSWER = false
    /** Every answer counts as right. */
    var CHEATS_ALWAYS_CORRECT = false
    /** One right answer wins the game. */
    var CHEATS_ONE_ANSWER_TO_WIN = false
}
