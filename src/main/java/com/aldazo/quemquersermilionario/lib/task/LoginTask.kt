/*
 * Logs a user in on a background thread, either with plain credentials or through a Facebook
 * profile, and stores the returned account data locally. onPreExecute shows a cancellable progress
 * dialog. doInBackground calls the UserAPI login and passes the result through updateStats, which
 * saves the profile, extra settings, friends and stats. onPostExecute maps the server error code
 * to success or to a message popup. Success, the popup's OK button, cancelling the dialog and task
 * cancellation all end in finishTask, which reports to the delegate and then drops it, so only the
 * first report reaches it.
 */
package com.aldazo.quemquersermilionario.lib.task

import android.app.ProgressDialog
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
import com.facebook.Profile
import com.synotor.wmanalytics.WMAnalyticsManager
import java.util.ArrayList
import pt.synotor.api.apis.GlobalAPI
import pt.synotor.api.apis.UserAPI
import pt.synotor.api.enums.ErrorCode
import org.json.JSONArray
import org.json.JSONObject
import pt.synotor.api.nodes.sync.SyncObject
import pt.synotor.api.nodes.sync.SyncStat

/**
 *
 *
 * LoginTask:
 * This task helps the user logging into the server.
 *
 */
public class LoginTask(delegate: ISyncTaskDelegate?) : AsyncTask<Any?, Int?, SyncObject?>() {


    /*****************************************************************************************************************
     *    THE PROPERTIES
     *****************************************************************************************************************/

    private var _delegate: ISyncTaskDelegate? = delegate
    private var pd: ProgressDialog? = null


    /*****************************************************************************************************************
     *    THE METHODS
     *****************************************************************************************************************/

    private fun showProgressDialog() {

        // hideProgressDialog always leaves pd null, so a fresh dialog is built on every call.
        hideProgressDialog()

        try {

            if (pd == null) {
                if (_delegate != null) {
                    // Needs the delegate's activity; without a delegate, the NullPointerException
                    // below is caught and printed, and no dialog appears.
                    pd = ProgressDialog(_delegate!!.activityContext)

                    pd?.apply {
                        isIndeterminate = true
                        setCancelable(true)
                        // Cancelling the dialog reports failure at once. cancel(true) also makes
                        // onCancelled run instead of onPostExecute, and its finishTask call then
                        // does nothing because the delegate is already cleared.
                        setOnCancelListener {
                            this@LoginTask.cancel(true)
                            finishTask(false, null)
                        }
                    }
                }
                else {
                    throw NullPointerException()
                }
            }

            if (pd != null) {
                pd?.apply {
                    show()
                    // A zero color is fully transparent, so only the custom layout set next is
                    // visible; that layout is applied after show() so it is not replaced by the
                    // dialog's own one.
                    window?.setBackgroundDrawable(ColorDrawable(0))
                    setContentView(R.layout.simple_progressdialog)
                }
            }

        }
        catch (e: Exception) {
            e.printStackTrace()
        }

    }


    private fun hideProgressDialog() {

        if (pd != null) {
            try {
                pd!!.dismiss()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }

        }
        pd = null

    }


    protected override fun onPreExecute() {

        super.onPreExecute()

        showProgressDialog()

    }


    override fun onCancelled() {
        hideProgressDialog()

        finishTask(false, null)
    }


    override fun onPostExecute(out: SyncObject?) {
        hideProgressDialog()

        var errorCode = ErrorCode.SUCCESS
        // No result, or a result carrying an errorCode, means failure. ErrorCode.getType maps the
        // server code, and any exception falls back to GENERAL_ERROR. For example, a null out
        // gives GENERAL_ERROR, which shows generalError, or underMaintainance while
        // GlobalAPI.isOnMaintenance is set.
        if (out == null || out.errorCode != null) {
            try {
                errorCode = if (out == null)
                    ErrorCode.GENERAL_ERROR
                else
                    ErrorCode.getType(out!!.errorCode!!)
            } catch (e: Exception) {
                e.printStackTrace()
                errorCode = ErrorCode.GENERAL_ERROR
            }

        }

        //We log whether the login action was successful
        WMAnalyticsManager.logLogInWithMethod("Normal", errorCode == ErrorCode.SUCCESS, null)

        var str: String

        when (errorCode) {
            ErrorCode.LOGIN_DATA_INVALID -> str = App.getMyString(R.string.loginInvalid)
            // On success, clears the logged-out flag for the current short language code and
            // reports true with the result, returning before any popup.
            ErrorCode.SUCCESS -> {
                //we reset the online status of this user
                Stats.resetOnlineStats()

                PreferencesManager.saveValue("user_prefs_did_log_out_" + PreferencesManager.getLanguageShort(), false)
                finishTask(true, out)
                return
            }
            else -> {
                str = App.getMyString(if (GlobalAPI.isOnMaintenance)
                    R.string.underMaintainance
                else
                    R.string.generalError)
            }
        }

        // With no delegate there is no activity for the popup, so a failure goes unreported.
        if (_delegate == null) {
            return
        }

        PopUp.show(_delegate!!.activityContext, 1)
        PopUp.setMessage(str)
        // For a failed login, the delegate hears nothing until the user taps OK.
        PopUp.setButtonTextAndListener(App.getMyString(R.string.ok), {
            PopUp.hide()
            finishTask(false, null)
        }, 1)

    }

    private fun finishTask(result: Boolean, out: SyncObject?) {
        if (this._delegate != null) {
            try {
                this._delegate!!.onTaskFinished(result, out)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            this._delegate = null
        }
    }


    /*****************************************************************************************************************
     *    UPDATE THE USER DATA
     *****************************************************************************************************************/

    protected fun updateStats(syncObject: SyncObject?): SyncObject? {

        // Runs on the background thread. A null syncObject or data skips all profile writes but
        // still registers the stored user id for notifications. Any exception stops the rest of
        // this block but not the stats update below.
        try {

            if (syncObject != null && syncObject.data != null) {

                PreferencesManager.setUserName(syncObject.data!!.name)
                // If the server sent no id, this throws and skips everything after it in the
                // block, including notification registration.
                PreferencesManager.setUserId(syncObject.data!!.id!!)
                PreferencesManager.setIsPremium(syncObject.data!!.isPremium)
                PreferencesManager.setUserFacebookId(syncObject.data!!.facebookId)
                if (syncObject.data!!.photo != null) {
                    PreferencesManager.setUserPhoto(syncObject.data!!.photo)
                }

                if(syncObject.data!!.achievements != null) {
                    PreferencesManager.saveUserAchievements(syncObject.data!!.achievements)
                }

                // extra holds additional user parameters as JSON:
                // canSendQuestions, extraLives and friends
                if (syncObject.data!!.extra != null) {
                    try {
                        // For extra {"canSendQuestions":"yes","extraLives":3,"friends":[12,40]},
                        // question sending is enabled, lives are set to 3 and friends become [12,
                        // 40]. Any other canSendQuestions value disables question sending. A parse
                        // error skips the remaining keys but not the database refresh.
                        val json = JSONObject(syncObject.data!!.extra!!)

                        if (json.has("canSendQuestions")) {
                            val canSendQuestions = json.getString("canSendQuestions")
                            PreferencesManager.setUserCanSendQuestionsFactory(canSendQuestions == "yes")
                        }

                        if (json.has("extraLives")) {
                            LifelineManager.setLivesFromServer(json.getLong("extraLives"))
                        }

                        //get json friends if they exist
                        if (json.has("friends")) {
                            val jsonArray: JSONArray = json.getJSONArray("friends")
                            val objects = ArrayList<Long>()
                            for (i in 0 until jsonArray.length()) {
                                objects.add(jsonArray.getLong(i))
                            }
                            //saves a list of objects
                            PreferencesManager.setUserAddedFriends(objects)
                        }

                    }
                    catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                //refresh database
                App.DB().loginGames(PreferencesManager.getUserId())

            }

            ParseManager.registerUserIDForRemoteNotifications(PreferencesManager.getUserId())

        }
        catch (e: Exception) {
            e.printStackTrace()
        }


        //the stats are only updated when the user is logged in
        try {

            // Checked after the preference writes above, so a login that stored a user here can
            // already pass; stats are copied only when the result carries a list.
            if (PreferencesManager.hasLogin()) {
                var stats: List<SyncStat>? = null
                if (syncObject != null && syncObject.data != null) {
                    stats = syncObject.data!!.stats
                }
                if (stats != null) {
                    Stats.updateInternalStats(syncObject!!.data!!.stats!!)
                }
            }

        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        return syncObject

    }


    /*****************************************************************************************************************
     *    APPLY THE TASK
     *****************************************************************************************************************/

    override fun doInBackground(vararg arrayOfString: Any?): SyncObject? {

        var out: SyncObject? = null

        // Unless the second argument is "", this uses "simple" login with the first two arguments.
        // Otherwise the fourth argument is read as a Profile, and login uses its name and id with
        // the stored email.
        if (arrayOfString[1] !== "") {
           out = UserAPI.api().login("", arrayOfString[0].toString(), arrayOfString[1].toString(), "simple", "", "")
        } else {
            var currentProfile: Profile? = arrayOfString[3] as Profile
            if (currentProfile == null) {
                //we wait for the profile to be ready
                synchronized(this) {
                    // With no profile passed in, this polls every 300 ms until the SDK's current
                    // profile is set, blocking the background thread with no time limit.
                    while (Profile.getCurrentProfile() == null) {
                        try {
                            Thread.sleep(300)
                        } catch (thEx: Exception) {
                            thEx.printStackTrace()
                        }
                    }
                }
                currentProfile = Profile.getCurrentProfile()
            }
            out = UserAPI.api().login(currentProfile!!.name, PreferencesManager.getUserEmail(), "", "facebook", currentProfile!!.id, "")
        }

        // Cleared on every login attempt, whatever its outcome.
        App.didComeFromSignUpSuccessfully = false

        return updateStats(out)

    }


}
