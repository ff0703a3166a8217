package com.synotor.qqm.tasks

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pt.synotor.api.apis.UserAPI

/**
 * The debug screen's "simulate user": asks the server for the player the user id names (a debug
 * build only; the server answers nothing otherwise), then runs onDone on the main thread.
 */
class SimulateUserTask(private val onDone: () -> Unit) {

    fun execute() {
        GlobalScope.launch(Dispatchers.IO) {
            UserAPI.api().simulateUser()
            withContext(Dispatchers.Main) { onDone() }
        }
    }
}
