/*
 * Requests a password recovery through the user API for the first string passed to execute, and
 * hands the resulting ErrorCode to the delegate on the main thread.
 */
package com.aldazo.quemquersermilionario.lib.task

import android.os.AsyncTask
import pt.synotor.api.apis.UserAPI
import pt.synotor.api.enums.ErrorCode

class RecoverPasswordTask(// delegates
        private var _delegate: IRecoverPassword?) : AsyncTask<String, Int, ErrorCode?>() {


    override fun doInBackground(vararg params: String): ErrorCode? {
        return UserAPI.api().recoverPassword(params[0])
    }

    override fun onCancelled() {
        finishTask(ErrorCode.GENERAL_ERROR)
    }

    override fun onPostExecute(code: ErrorCode?) {
        var code = code
        // A null API result becomes GENERAL_ERROR, so the delegate never receives null.
        if (code == null) {
            code = ErrorCode.GENERAL_ERROR
        }

        finishTask(code)
    }

    private fun finishTask(code: ErrorCode) {
        if (_delegate != null) {
            try {
                _delegate!!.onRecoverPasswordFinished(code)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Clearing the delegate means it is called at most once and is not held after the task
            // ends.
            _delegate = null
        }
    }

    interface IRecoverPassword {
        fun onRecoverPasswordFinished(code: ErrorCode)
    }
}
