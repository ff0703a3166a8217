/*
 * Publishes and refreshes four launcher app shortcuts: play, multiplayer, games and ranking. Each
 * one relaunches SplashActivity through an ACTION_VIEW intent that carries one boolean extra
 * naming the chosen action. checkShortcut installs the set once per install, guarded by a saved
 * preference flag. updateShortcut rebuilds the same four entries under the same ids, which
 * refreshes their labels and icons. Both return without doing anything when voice-over is active
 * or the device is below API 25.
 */
package com.synotor.qqm.managers

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build

import com.aldazo.quemquersermilionario.lib.SplashActivity
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.SettingsActivity

import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize

object WMShortcutManager {
    /**
     * The id strings and extra keys here must stay identical to those in updateShortcut, because
     * updateShortcuts matches entries by id.
     */
    fun checkShortcut(activity: SplashActivity) {
        if (Utils.isVoiceOverActive()) {
            return
        }
        // App shortcuts and ShortcutManager exist only from API 25 (N_MR1), so older devices get
        // none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return
        }
        // Dynamic shortcuts are only set once per install
        if (PreferencesManager.getSavedValueBooleanNoEnc("wm_shortcut_manager_did_set_v7", false))
            return
        // The flag is written before the shortcuts are built, so every later call returns at the
        // check above. Changing the key would make this run once more on installs that stored the
        // old key.
        PreferencesManager.saveValueBooleanNoEnc("wm_shortcut_manager_did_set_v7", true)

        // getSystemService can return null, and then the safe call at the end leaves the shortcuts
        // untouched.
        val shortcutManager = activity.getSystemService(ShortcutManager::class.java)
        // Labels are resolved by localize at build time, so they stay in the language active at
        // this call until updateShortcut runs.
        val shortcutPlay = ShortcutInfo.Builder(activity, "id_play_next_level")
                .setShortLabel(localize(R.string.play))
                .setIcon(Icon.createWithResource(activity, R.drawable.icn_play))
                .setIntent(Intent(Intent.ACTION_VIEW, null, activity, SplashActivity::class.java).putExtra("wm_shortcut_manager_play", true))
                .build()
        // Play, multiplayer and games all use the icn_play icon, and only ranking has its own.
        val shortcutMultiPlayer = ShortcutInfo.Builder(activity, "id_shortcut_multiplayer")
                .setShortLabel(localize(R.string.multiplayer))
                .setIcon(Icon.createWithResource(activity, R.drawable.icn_play))
                .setIntent(Intent(Intent.ACTION_VIEW, null, activity, SplashActivity::class.java).putExtra("wm_shortcut_manager_multiplayer", true))
                .build()
        val shortcutGames = ShortcutInfo.Builder(activity, "id_shortcut_games")
                .setShortLabel(localize(R.string.viewGames))
                .setIcon(Icon.createWithResource(activity, R.drawable.icn_play))
                .setIntent(Intent(Intent.ACTION_VIEW, null, activity, SplashActivity::class.java).putExtra("wm_shortcut_manager_games", true))
                .build()
        val shortcutRanking = ShortcutInfo.Builder(activity, "id_shortcut_ranking")
                .setShortLabel(localize(R.string.ranking))
                .setIcon(Icon.createWithResource(activity, R.drawable.icn_ranking))
                .setIntent(Intent(Intent.ACTION_VIEW, null, activity, SplashActivity::class.java).putExtra("wm_shortcut_manager_ranking", true))
                .build()
        // Assigning dynamicShortcuts replaces the whole published set with these four, in this
        // order.
        shortcutManager?.dynamicShortcuts = listOf(shortcutPlay, shortcutMultiPlayer, shortcutGames, shortcutRanking)
    }

    /**
     * There is no once-only flag here, unlike checkShortcut, so every call rebuilds the labels
     * with the current localization.
     */
    fun updateShortcut(activity: SettingsActivity) {
        if (Utils.isVoiceOverActive()) {
            return
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return
        }
        val shortcutManager = activity.getSystemService(ShortcutManager::class.java)
        // updateShortcuts changes only shortcuts already published under these ids. If
        // checkShortcut never published them, for example because voice-over was active at the
        // time, nothing appears.
        shortcutManager?.updateShortcuts(
                listOf(
                        ShortcutInfo.Builder(activity, "id_play_next_level")
                                .setShortLabel(localize(R.string.play))
                                .setIcon(Icon.createWithResource(activity, R.drawable.icn_play))
                                .setIntent(Intent(Intent.ACTION_VIEW, null, activity, SplashActivity::class.java).putExtra("wm_shortcut_manager_play", true))
                                .build(),
                        ShortcutInfo.Builder(activity, "id_shortcut_multiplayer")
                                .setShortLabel(localize(R.string.multiplayer))
                                .setIcon(Icon.createWithResource(activity, R.drawable.icn_play))
                                .setIntent(Intent(Intent.ACTION_VIEW, null, activity, SplashActivity::class.java).putExtra("wm_shortcut_manager_multiplayer", true))
                                .build(),
                        ShortcutInfo.Builder(activity, "id_shortcut_games")
                                .setShortLabel(localize(R.string.viewGames))
                                .setIcon(Icon.createWithResource(activity, R.drawable.icn_play))
                                .setIntent(Intent(Intent.ACTION_VIEW, null, activity, SplashActivity::class.java).putExtra("wm_shortcut_manager_games", true))
                                .build(),
                        ShortcutInfo.Builder(activity, "id_shortcut_ranking")
                                .setShortLabel(localize(R.string.ranking))
                                .setIcon(Icon.createWithResource(activity, R.drawable.icn_ranking))
                                .setIntent(Intent(Intent.ACTION_VIEW, null, activity, SplashActivity::class.java).putExtra("wm_shortcut_manager_ranking", true))
                                .build())
        )
    }
}
