package com.synotor.qqm.tasks

import pt.synotor.walkmebase.managers.PreferencesManager

/**
 * The home screen's check of the questions' images and songs. They ship in the assets (FileCopy's lists, read at
 * start-up), so nothing is downloaded: the check is marked done.
 */
object CheckResourcesTask {
    var isRunning = false

    fun execute() {
        PreferencesManager.saveValueBooleanNoEnc("prefs_resources_download_did_complete", true)
        isRunning = false
    }
}
