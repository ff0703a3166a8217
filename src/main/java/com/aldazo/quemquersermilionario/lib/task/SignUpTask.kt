/*
 * Creates a new account and signs the user in. onPreExecute shows a spinner, and doInBackground
 * calls signUp with three execute arguments; on a success code, updateStats copies the returned
 * profile, friends, lives and stats into preferences. onPostExecute turns the result into an
 * ErrorCode and logs the attempt to analytics. It then either resets online stats and reports
 * success, or shows a popup whose OK button reports failure. finishTask forwards to the delegate
 * once and then drops it.
 */
package com.aldazo.quemquersermilionario.lib.task

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.interfaces.ISyncTaskDelegate
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.utils.LifelineManager
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.Stats
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.wmanalytics.WMAnalyticsManager
import pt.synotor.api.apis.GlobalAPI
import pt.synotor.api.apis.UserAPI
import pt.synotor.api.enums.ErrorCode
import org.json.JSONObject
import pt.synotor.api.nodes.sync.SyncObject

class SignUpTask(// delegates
        internal var _delegate: ISyncTaskDelegate?) : AsyncTask<String, Int, SyncObject?>() {

    private var pd: ProgressDialog? = null

    private fun showProgressDialog() {
        // hideProgressDialog clears pd, so the null check below always passes and a fresh dialog
        // is built on every call from the delegate's activity context; a missing delegate throws
        // here, and the catch leaves the task without a dialog.
        hideProgressDialog()

        try {
            if (pd == null) {
                pd = ProgressDialog(_delegate!!.activityContext as Context)
                pd!!.isIndeterminate = true
                pd!!.setCancelable(true)
                // Cancelling the dialog tells the delegate at once; because _delegate is then
                // null, the finishTask(false, null) from the later onCancelled does nothing, so
                // the delegate hears of only one failure.
                pd!!.setOnCancelListener {
                    // cancel task
                    cancel(true)
                    _delegate?.onTaskFinished(false, null)
                    _delegate = null
                }
            }

            pd!!.show()
            pd?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            pd!!.setContentView(R.layout.simple_progressdialog)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun hideProgressDialog() {
        if (pd != null) {
            try {
                pd!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        pd = null
    }

    override fun onPreExecute() {
        super.onPreExecute()

        showProgressDialog()
    }

    /**
     * Runs on the worker thread and changes nothing unless errorCode equals the SUCCESS value; it
     * always returns the object it was given, so that object still reaches onPostExecute.
     */
    protected fun updateStats(syncObject: SyncObject?, username: String, password: String): SyncObject? {
        if (syncObject != null && syncObject.errorCode == ErrorCode.SUCCESS.value()) {
            try {
                val data = syncObject.data
                if (data != null) {
                    // login user
                    PreferencesManager.setUserName(data.name)
                    // When id is null, data.id!! throws and the outer catch skips every later step
                    // of this block, including loginGames, saving the password and notification
                    // registration, while the user name already saved stays.
                    PreferencesManager.setUserId(data.id!!)
                    PreferencesManager.setIsPremium(data.isPremium)
                    PreferencesManager.setUserFacebookId(data.facebookId)

                    if (data.photo != null) {
                        PreferencesManager.setUserPhoto(data.photo)
                    }

                    if (data.achievements != null) {
                        // set user achievements
                        PreferencesManager.saveUserAchievements(data.achievements)
                    }

                    if (data.extra != null) {
                        // get extra info
                        try {
                            // get json object from string
                            val extraJson = JSONObject(data.extra)
                            if (extraJson.has("canSendQuestions")) {
                                // Only the exact string "yes" enables question sending; any other
                                // value stores false.
                                PreferencesManager.setUserCanSendQuestionsFactory(extraJson.getString("canSendQuestions") == "yes")
                            }
                            if (extraJson.has("extraLives")) {
                                LifelineManager.setLivesFromServer(extraJson.getLong("extraLives"))
                            }
                            if (extraJson.has("friends")) {
                                // get friends array
                                val jArray = extraJson.getJSONArray("friends")
                                // create new user friends
                                val friends = ArrayList<Long>()
                                // Copies the friend ids in order, so [12, 40] is stored as [12,
                                // 40], and an empty array stores an empty list; a JSON error here
                                // skips only the remaining extra fields.
                                for (i in 0..jArray.length() - 1) {
                                    friends.add(jArray.getLong(i))
                                }

                                PreferencesManager.setUserAddedFriends(friends)

                            }
                        } catch (ignored: Exception) {
                            ignored.printStackTrace()
                        }

                    }
                }

                // Login games
                App.DB().loginGames(PreferencesManager.getUserId())

                // Save user credentials on device
                PreferencesManager.setUserPassword(password)

                // Register player id to notifications
                ParseManager.registerUserIDForRemoteNotifications(PreferencesManager.getUserId().toLong())
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

            // Update stats
            try {
                // This try is separate, so stats are still applied when the profile block above
                // failed, provided hasLogin reports a login.
                if (PreferencesManager.hasLogin()) {
                    if (syncObject.data?.stats != null) {
                        // update statistics from what farther was
                        Stats.updateInternalStats(syncObject.data?.stats!!)
                    }
                }
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

        }

        return syncObject
    }

    override fun doInBackground(vararg params: String): SyncObject? {
        // try to sign up new user
        val syncObject = UserAPI.api().signUp(params[0], params[1], params[2])

        // execute needs three strings; the second and third are passed on as username and
        // password, and the password is saved on success.
        return updateStats(syncObject, params[1], params[2])
    }

    override fun onCancelled() {
        hideProgressDialog()

        finishTask(false, null)
    }

    override fun onPostExecute(syncObject: SyncObject?) {
        hideProgressDialog()

        // create error var
        var code = ErrorCode.SUCCESS
        // Only a null errorCode keeps SUCCESS untranslated; any non-null code, including the
        // success value that updateStats checks for, goes through getType, and a throw there
        // becomes GENERAL_ERROR.
        if (syncObject == null || syncObject.errorCode != null) {
            try {
                code = if (syncObject == null) ErrorCode.GENERAL_ERROR else ErrorCode.getType(syncObject.errorCode!!)
            } catch (e: Exception) {
                e.printStackTrace()

                // cast to general error
                code = ErrorCode.GENERAL_ERROR
            }

        }

        // Log success or not
        WMAnalyticsManager.logLogInWithMethod("Normal", code == ErrorCode.SUCCESS, null)

        // show error message and retry
        var errorMsg: String? = null
        when (code) {
            ErrorCode.SUCCESS -> {
                // reset stats
                Stats.resetOnlineStats()

                finishTask(true, syncObject)
                return
            }
            ErrorCode.ACCOUNT_EXISTS -> // already exists account for this email
                errorMsg = App.getMyString(R.string.emailAlreadyExists)
            else -> errorMsg = App.getMyString(if (GlobalAPI.isOnMaintenance) R.string.underMaintainance else R.string.generalError)
        }

        // On failure the delegate is told only after the user taps OK. The message is the
        // account-exists text for ACCOUNT_EXISTS; otherwise it is the maintenance text or the
        // general error text, chosen by GlobalAPI.isOnMaintenance.
        PopUp.show(_delegate!!.activityContext, 1)
        PopUp.setMessage(errorMsg)
        PopUp.setButtonTextAndListener(App.getMyString(R.string.ok), {
            PopUp.hide()

            finishTask(false, null)
        }, 1)
    }

    private fun finishTask(success: Boolean, syncObject: SyncObject?) {
        if (_delegate != null) {
            try {
                _delegate!!.onTaskFinished(success, syncObject)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            _delegate = null
        }
    }
}
