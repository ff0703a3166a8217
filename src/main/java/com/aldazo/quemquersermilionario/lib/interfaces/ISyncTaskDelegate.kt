/*
 * Callbacks for a sync task's result, with an optional SyncObject and the host Activity.
 */
package com.aldazo.quemquersermilionario.lib.interfaces

import android.app.Activity
import pt.synotor.api.nodes.sync.SyncObject

interface ISyncTaskDelegate {

    fun onTaskFinished(success: Boolean, aux: SyncObject?)

    val activityContext: Activity?

}
