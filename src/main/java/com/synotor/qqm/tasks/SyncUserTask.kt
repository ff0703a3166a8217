package com.synotor.qqm.tasks

import android.os.Handler
import android.os.Looper

import com.synotor.qqm.supers.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pt.synotor.api.enums.ErrorCode
import pt.synotor.api.nodes.sync.SyncObject

import com.aldazo.quemquersermilionario.lib.task.SyncUserTask as AppSyncUserTask

/**
 * Syncs the player with the game server: v6's sync (one server, one player), whose name and photo
 * v7's player then takes. The callback gets the result and the server's error code on the main thread.
 */
class SyncUserTask {
    companion object {
        @Volatile
        var isSyncing = false

        /** Waits for the server: call it off the main thread. */
        fun execute(callback: ((Boolean, Int) -> Unit)?) {
            isSyncing = true
            var success = false
            var code = ErrorCode.GENERAL_ERROR.value()
            try {
                val result = AppSyncUserTask().syncUserStats()
                val data = (result[1] as SyncObject?)?.data
                success = result[0] as Boolean
                if (success && data != null) {
                    code = ErrorCode.SUCCESS.value()
                    val user = App.user
                    user.name = data.name ?: user.name
                    data.photo?.let { user.setPhotoFromServer(it) }
                    user.update()
                }
            } finally {
                isSyncing = false
            }
            Handler(Looper.getMainLooper()).post { callback?.invoke(success, code) }
        }
    }

    /** The same sync in the background. */
    fun execute(callback: ((Boolean, Int) -> Unit)?) {
        GlobalScope.launch(Dispatchers.IO) { Companion.execute(callback) }
    }
}
