/*
 * Callbacks a pop-up reports to: closing, chosen option and host Activity.
 */
package com.aldazo.quemquersermilionario.lib.interfaces

import android.app.Activity

interface IPopUpDelegate {

    fun onPopUpClose()

    fun onOptionChoosen(index: Int, value: String)

    val activityContext: Activity?

}
