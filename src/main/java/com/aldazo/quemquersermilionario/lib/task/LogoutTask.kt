/*
 * Signs the user out off the main thread: onPreExecute shows a spinner dialog, and doInBackground
 * calls logout on the app database, logs out of Facebook and re-registers the stored user id for
 * remote notifications. finishTask runs on completion or on cancellation; it hides the dialog and
 * asks the calling screen to rebuild its login controls.
 */
package com.aldazo.quemquersermilionario.lib.task

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import com.aldazo.quemquersermilionario.lib.MainScreenActivity
import com.aldazo.quemquersermilionario.lib.SettingsActivity
import com.aldazo.quemquersermilionario.lib.api.ParseManager
import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.facebook.login.LoginManager

class LogoutTask(private val mContext: Context) : AsyncTask<String, Int, String>() {
    private val pd: ProgressDialog?

    init {
        pd = ProgressDialog(mContext)
        pd.isIndeterminate = true
        // No cancel listener is set, so backing out only hides the dialog; the logout work still
        // runs and finishTask still fires.
        pd.setCancelable(true)
    }

    override fun onPreExecute() {
        super.onPreExecute()

        if (pd != null) {
            try {
                pd.show()
                if (pd.window != null) {
                    pd.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                }
                // Set after show() because the dialog builds its own content when first shown, and
                // that would replace a layout set earlier.
                pd.setContentView(R.layout.simple_progressdialog)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun doInBackground(vararg params: String): String? {
        App.DB().logout()

        // Logout from facebook
        LoginManager.getInstance().logOut()

        // Register my user id to remote notifications
        ParseManager.registerUserIDForRemoteNotifications(PreferencesManager.getUserId().toLong())

        return null
    }

    override fun onCancelled() {
        finishTask()
    }

    override fun onPostExecute(result: String?) {
        finishTask()
    }

    private fun finishTask() {
        if (pd != null) {
            try {
                pd.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // setup login/register/sign up
        try {
            // Only these two screens are refreshed; any other context only has the dialog
            // dismissed.
            if (mContext is SettingsActivity) {
                mContext.setUpLogin()

            } else if (mContext is MainScreenActivity) {
                mContext.setUpLogin()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
