package pt.synotor.walkmebase.supers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import pt.synotor.walkmebase.managers.PreferencesManager

/** When the screen goes off the app counts as closed, which stops v7's music (MediaUtils). */
class ScreenReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PreferencesManager.saveValue("closed", "preferences_app_state")
    }
}
