package com.synotor.qqm.managers

import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager

/** The languages the game is played in: those of this build (v6's list). */
object LocalPreferencesManager {
    val SUPPORTED_LANGUAGES: ArrayList<String> = PreferencesManager.SUPPORTED_LANGUAGES
}
