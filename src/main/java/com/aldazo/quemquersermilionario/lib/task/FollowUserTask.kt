/*
 * Sends a follow request for one friend id and type on a background thread while a LoadingDialog
 * is shown, then reports whether it worked. onPreExecute shows the dialog on the delegate's
 * activity and doInBackground calls API.followUser. Both onPostExecute and onCancelled end in
 * finishTask, which notifies the delegate once and then hides the dialog.
 */
package com.aldazo.quemquersermilionario.lib.task

import android.app.Activity
import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.api.API
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog

class FollowUserTask
    constructor(delegate: OnFollowUserDelegate?, friendId: Long, type: Int) : AsyncTask<Void, Void, Boolean>(), LoadingDialog.LoadingDialogDelegate {

    interface OnFollowUserDelegate {
        val activityContext: Activity
        fun onFollowUpdated(success: Boolean)
    }

    private var _delegate: OnFollowUserDelegate? = delegate

    private val _friendId: Long = friendId
    private val _type: Int = type

    private var _loadingDialog: LoadingDialog? = null

    // Throws NullPointerException when there is no delegate, including after finishTask has
    // cleared it.
    override val activityContext: Activity get() {

        if (_delegate != null) {
            return _delegate!!.activityContext
        }
        else {
            throw NullPointerException()
        }

    }

    override fun onPreExecute() {

        super.onPreExecute()

        _loadingDialog = LoadingDialog(this)
        if (_loadingDialog != null) {
            _loadingDialog!!.showDialog(activityContext)
        }

    }

    override fun doInBackground(vararg params: Void?): Boolean? {
        return API.followUser(_friendId, _type)
    }

    override fun onCancelled() {
        finishTask(false)
    }

    override fun onPostExecute(result: Boolean?) {
        finishTask(result)
    }

    // A null result, as after cancellation, counts as failure. Clearing _delegate means a second
    // call reports nothing, though the dialog is still hidden with the same success flag.
    private fun finishTask(result: Boolean?) {

        if (_delegate != null) {

            if (_delegate != null) {
                try {
                    _delegate!!.onFollowUpdated(result == true)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            _delegate = null

        }

        if (_loadingDialog != null) {
            _loadingDialog!!.hide(result == true)
        }

    }

    override fun onLoadingClose() { }


}
