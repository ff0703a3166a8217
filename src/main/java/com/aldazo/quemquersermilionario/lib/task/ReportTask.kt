/*
 * Sends a report on one question through the question API, with the chosen type codes, a comment,
 * the question id and version, and the stored short language code, then tells the delegate whether
 * it went through.
 */
package com.aldazo.quemquersermilionario.lib.task

import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import pt.synotor.api.apis.QuestionAPI

class ReportTask(// delegates
        private var _delegate: OnReportSentDelegate?, private val _comment: String, private val _types: ArrayList<Int>, // vars
        private val _questionId: Long, private val _version: Long) : AsyncTask<Void, Void, Boolean?>() {

    override fun doInBackground(vararg params: Void): Boolean? {
        return QuestionAPI.api().report(_types, _comment, _questionId, PreferencesManager.getLanguageShort(), _version)

    }

    override fun onCancelled() {
        finishTask(false)
    }

    override fun onPostExecute(b: Boolean?) {
        finishTask(b)
    }

    private fun finishTask(b: Boolean?) {
        if (_delegate != null) {
            try {
                // A null or false result, or a cancellation, all reach the delegate as false; the
                // delegate is then dropped so it is called only once.
                _delegate!!.onReportSent(b == true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            _delegate = null
        }
    }

    interface OnReportSentDelegate {
        fun onReportSent(success: Boolean)
    }
}
