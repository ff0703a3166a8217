/*
 * Checks for and then installs a newer question database, running both stages as AsyncTasks on the
 * shared thread pool. A check task compares the server's version number with the one kept in
 * preferences and reports the result to the delegate. An update task then downloads the database
 * into a language-specific path. startDBUpdate does nothing until a check has set _hasUpdate, so
 * startUpdateCheck must come first. Both stages share the _currentTask slot and one spinner
 * dialog, so starting either stage cancels whatever task is still in that slot, and cancelling the
 * dialog cancels it too.
 */
package com.aldazo.quemquersermilionario.lib.task

import android.app.ProgressDialog
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.interfaces.IUpdateTaskDelegate
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.millonario.lite.R
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import pt.synotor.api.apis.QuestionAPI

/**
 * The delegate supplies the activity context and receives the results; showPopUp only controls
 * whether the check stage shows the spinner, while the update stage always builds it.
 */
class Update(delegate: IUpdateTaskDelegate?, showPopUp: Boolean) {
    private var _currentTask: AsyncTask<String, Void, Boolean>? = null
    private var _delegate: IUpdateTaskDelegate? = delegate
    private var _pd: ProgressDialog? = null
    private var _hasUpdate = false
    private var _showPopUp = showPopUp
    /**
     * Set by the check on a background thread and written to preferences only after a successful
     * update; startUpdateCheck and stop reset it to 0.
     */
    private var _onlineVersion = 0

    private inner class UpdateTask : AsyncTask<String, Void, Boolean>() {
        override fun onPreExecute() {
            super.onPreExecute()
            buildProgressDialog()
            if (_pd != null) {
                // Showing the dialog and restyling its window are wrapped so that a failure here
                // is only logged and the task still runs.
                try {
                    if (_pd != null) _pd!!.show()
                    _pd!!.window!!.setBackgroundDrawable(ColorDrawable(0))
                    if (_pd != null) _pd!!.setContentView(R.layout.simple_progressdialog)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        override fun doInBackground(vararg params: String): Boolean {
            // runBlocking holds this pool thread until the suspending download returns; the file
            // name joins a fixed prefix with the short language code, so each language keeps its
            // own database file.
            return runBlocking { QuestionAPI.api()
                    .updateDatabase(
                        _delegate!!.activityContext!!.getDatabasePath("food_qqm" + PreferencesManager.getLanguageShort()), this) }
        }

        override fun onCancelled() {
            super.onCancelled()
            hideProgressDialog()
            // A task cancelled after being replaced leaves the flag alone, because by then the
            // flag belongs to the newer task.
            if (_currentTask !== this) return
            isUpdating = false
        }

        override fun onPostExecute(result: Boolean?) {
            hideProgressDialog()
            if (_delegate != null) {
                if (result!!) {
                    // The new version is stored before the database is rebuilt, so the next check
                    // compares against the installed version.
                    PreferencesManager.setOnlineVersion(_onlineVersion)
                    App.RecreateDB()
                    App.DB().checkQuestionUsage()
                }
                try {
                    if (_delegate != null) _delegate!!.onUpdateFinished(result)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // stop() clears the delegate, so this instance cannot start another check or update
            // afterwards.
            stop()
        }
    }

    private inner class CheckUpdateTask : AsyncTask<String, Void, Boolean>() {
        override fun onPreExecute() {
            super.onPreExecute()
            if (_showPopUp) {
                buildProgressDialog()
                if (_pd != null) {
                    try {
                        if (_pd != null) _pd!!.show()
                        _pd?.window?.setBackgroundDrawable(ColorDrawable(0))
                        if (_pd != null) _pd!!.setContentView(R.layout.simple_progressdialog)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        override fun onCancelled() {
            super.onCancelled()
            hideProgressDialog()
            if (_currentTask !== this) return
            isCheckingUpdate = false
        }

        /**
         * Returns true only when the server version is strictly greater than the stored one; for
         * example, stored 12 and server 13 gives true with _onlineVersion 13, while server 12, a
         * null response or an exception gives false.
         */
        override fun doInBackground(vararg params: String): Boolean? {
            if (!isCancelled) {
                try {
                    val currVersion = PreferencesManager.getOnlineVersion()
                    val json = QuestionAPI.api().version()
                    if (json != null) {
                        _onlineVersion = json.version!!
                        if (_onlineVersion > currVersion) return true
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            hideProgressDialog()
            // isCheckingUpdate stays set after a finished check, so startUpdateCheck on any
            // instance returns early until stop() runs or a check is cancelled.
            _hasUpdate = result!!
            _delegate?.onUpdateExists(_hasUpdate, _showPopUp)
        }
    }

    fun startUpdateCheck() {
        if (_delegate == null) return
        if (isCheckingUpdate) return

        isCheckingUpdate = true
        // Resetting these values stops a result left over from an earlier check from letting
        // startDBUpdate proceed.
        isUpdating = false
        _hasUpdate = false
        _onlineVersion = 0

        if (_currentTask != null) {
            try {
                _currentTask!!.cancel(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        _currentTask = CheckUpdateTask()
        // The thread-pool executor lets the new task start without waiting for a cancelled task's
        // background work to end.
        if (_currentTask != null) _currentTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun startDBUpdate() {
        if (!_hasUpdate) return
        if (_delegate == null) return
        if (isUpdating) return

        isUpdating = true

        if (_currentTask != null) {
            try {
                _currentTask!!.cancel(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        _currentTask = UpdateTask()
        if (_currentTask != null) _currentTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    fun stop() {
        // The delegate is cleared first, so an onPostExecute that still runs skips every delegate
        // call.
        _delegate = null
        hideProgressDialog()
        if (_currentTask != null) {
            try {
                _currentTask!!.cancel(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        isCheckingUpdate = false
        isUpdating = false
        _hasUpdate = false
        _onlineVersion = 0
    }

    private fun buildProgressDialog() {
        hideProgressDialog()
        if (_delegate == null) return
        val context = _delegate!!.activityContext

        this._pd = ProgressDialog(context)
        this._pd!!.isIndeterminate = true
        this._pd!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        this._pd!!.setCancelable(true)
        // When the user cancels the dialog, whatever task is current is cancelled, and its
        // onCancelled then clears its own flag.
        this._pd!!.setOnCancelListener { di ->
            hideProgressDialog()
            if (_currentTask != null) {
                try {
                    _currentTask!!.cancel(true)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    private fun hideProgressDialog() {
        if (_pd != null) {
            try {
                _pd!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    companion object {
        /**
         * Both flags live in the companion, so they are shared by every Update instance: a check
         * or update running in one blocks the others. Only stop() or a cancelled task clears them.
         */
        private var isCheckingUpdate = false
        private var isUpdating = false

        // Schedules the next check five days ahead; the very first call only schedules it.
        fun checkIfShouldDoUpdateCheck(): Boolean {
            val NEXT_UPDATE_CHECK = "user_prefs_next_update"
            // A stored value of 0 means no check has ever been scheduled.
            val nextCheck = PreferencesManager.getSavedValue(NEXT_UPDATE_CHECK, 0L)!!.toLong()

            val now = Calendar.getInstance()
            val nowTime = now.timeInMillis

            // For example, if the next check is stored five days ahead, a call on day three
            // returns false without writing anything, while a call on day six reschedules to day
            // eleven and returns true.
            var shouldCheck = nowTime > nextCheck || nextCheck == 0L
            if (!shouldCheck) return false

            val cal = Calendar.getInstance()
            cal.add(Calendar.DAY_OF_MONTH, 5)
            PreferencesManager.saveValue(NEXT_UPDATE_CHECK, cal.timeInMillis)

            // True only when an earlier schedule existed, which is how the very first call skips
            // the check.
            return nextCheck > 0
        }
    }
}
