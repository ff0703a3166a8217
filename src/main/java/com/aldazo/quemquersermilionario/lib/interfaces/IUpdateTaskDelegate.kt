/*
 * Callbacks reporting whether an update exists or finished, plus the host Activity.
 */
package com.aldazo.quemquersermilionario.lib.interfaces

import android.app.Activity

interface IUpdateTaskDelegate {

    fun onUpdateFinished(success: Boolean)

    fun onUpdateExists(exists: Boolean, showPopUp: Boolean)

    val activityContext: Activity?

}
