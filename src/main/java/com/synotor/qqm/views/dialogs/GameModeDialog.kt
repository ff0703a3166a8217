package com.synotor.qqm.views.dialogs

import android.app.Activity
import android.view.View

import com.aldazo.quemquersermilionario.lib.interfaces.IPopUpDelegate
import com.aldazo.quemquersermilionario.millonario.lite.R

/**
 * v7's game modes. The dialog is v6's popup/GameModeDialog (its multiplayer choice hidden: v7's home screen has its
 * own multiplayer button); the mode chosen, or CLOSE, is told to the delegate.
 */
class GameModeDialog(private val delegate: GameModeDialogDelegate) {

    /** A game mode, stored by value; extra carries the opponent's id in MULTIPLAYER (else -1). */
    enum class GameModeDialogAction(val value: Long) {
        CLASSIC(0), TIME(1), CATEGORIES(2), MULTIPLAYER(3), SUBCATEGORY(4), SONG(5), CLOSE(-1);

        var extra: Long = -1
    }

    interface GameModeDialogDelegate {
        fun onGameModeDialogClosed(action: GameModeDialogAction)
    }

    fun showDialog(activity: Activity) {
        lateinit var dialog: com.aldazo.quemquersermilionario.lib.popup.GameModeDialog
        dialog = com.aldazo.quemquersermilionario.lib.popup.GameModeDialog(object : IPopUpDelegate {
            override val activityContext: Activity get() = activity
            override fun onPopUpClose() = delegate.onGameModeDialogClosed(GameModeDialogAction.CLOSE)
            override fun onOptionChoosen(index: Int, value: String) {
                dialog.dismiss()
                delegate.onGameModeDialogClosed(when (index) {
                    com.aldazo.quemquersermilionario.lib.popup.GameModeDialog.MODE_TIME_TRIAL -> GameModeDialogAction.TIME
                    com.aldazo.quemquersermilionario.lib.popup.GameModeDialog.MODE_CATEGORIES -> GameModeDialogAction.CATEGORIES
                    else -> GameModeDialogAction.CLASSIC
                })
            }
        })
        dialog.showDialog(activity)
        (dialog.findViewById<View>(R.id.gameModeMultiplayerImageButton).parent as View).visibility = View.GONE
    }
}
