package com.synotor.qqm.views.dialogs

/** v7's game modes. */
class GameModeDialog {

    /** A game mode, stored by value; extra carries the opponent's id in MULTIPLAYER (else -1). */
    enum class GameModeDialogAction(val value: Long) {
        CLASSIC(0), TIME(1), CATEGORIES(2), MULTIPLAYER(3), SUBCATEGORY(4), SONG(5), CLOSE(-1);

        var extra: Long = -1
    }
}
