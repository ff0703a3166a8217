package com.synotor.qqm.views.dialogs

/** The daily bonus pop-up: nothing in this version opens it (the daily bonus is a screen), so it is never open. */
class DailyBonusDialog {
    companion object {
        fun isOpen() = false
    }
}
