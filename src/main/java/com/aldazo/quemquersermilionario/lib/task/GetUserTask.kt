/*
 * Loads one user's SyncObject by id on a background thread behind a LoadingDialog and hands it to
 * the delegate. onPreExecute shows the dialog on the delegate's activity and doInBackground calls
 * API.getUser. Both onPostExecute and onCancelled go through finishTask, which hides the dialog
 * before notifying the delegate.
 */
package com.aldazo.quemquersermilionario.lib.task

import android.app.Activity
import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.api.API
import com.aldazo.quemquersermilionario.lib.api.sync.SyncObject
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog

class GetUserTask
    constructor(delegate: OnGetUserDelegate?, userId: Long) : AsyncTask<Void, Void, SyncObject?>(), LoadingDialog.LoadingDialogDelegate {

    interface OnGetUserDelegate {
        fun getActivity(): Activity
        fun onUserLoaded(user: SyncObject?)
    }

    private var _delegate: OnGetUserDelegate? = delegate
    private val _userId: Long = userId

    private var _loadingDialog: LoadingDialog? = null

    // Throws NullPointerException when the delegate is null, which includes any time after
    // finishTask has run.
    override val activityContext: Activity get() {

        if (_delegate != null) {
            return _delegate!!.getActivity()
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

    override fun doInBackground(vararg params: Void?): SyncObject? {
        return API.getUser(_userId)
    }

    override fun onCancelled() {
        finishTask(null)
    }

    override fun onPostExecute(result: SyncObject?) {
        finishTask(result)
    }

    // Cancellation arrives here with null, so the delegate must accept a null user. The dialog is
    // always hidden with false. Clearing _delegate makes onUserLoaded fire at most once, and
    // exceptions it throws are printed rather than propagated.
    private fun finishTask(result: SyncObject?) {

        if (_loadingDialog != null) {
            if (_loadingDialog != null) {
                _loadingDialog!!.hide(false)
            }
        }

        if (_delegate != null) {

            if (_delegate != null) {
                try {
                    _delegate!!.onUserLoaded(result)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            _delegate = null

        }

    }

    override fun onLoadingClose() { }


}
