/*
 * Lets the user ask for a password recovery by email. A tap on the recover button checks the
 * connection and validates the address. It then shows a LoadingDialog and runs RecoverPasswordTask
 * with the email. onRecoverPasswordFinished stores the result code and hides the dialog.
 * onLoadingClose, the dialog's delegate callback, then reads that code to finish the screen or
 * show an error popup. The userInteractionOn flag blocks clicks from the first tap until one of
 * these paths turns it back on.
 */
package com.aldazo.quemquersermilionario.lib

import android.os.AsyncTask
import android.os.Bundle
import android.util.Patterns
import android.view.View

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.task.RecoverPasswordTask
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.aldazo.quemquersermilionario.lib.views.extended.CFButton
import com.aldazo.quemquersermilionario.lib.views.extended.CFEditText
import com.aldazo.quemquersermilionario.lib.views.extended.CFTextView
import com.aldazo.quemquersermilionario.lib.views.extended.WMAlphaImageButton

import pt.synotor.api.enums.ErrorCode

class RecoverPasswordActivity : SuperActivity(), View.OnClickListener, LoadingDialog.LoadingDialogDelegate, RecoverPasswordTask.IRecoverPassword {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recover_password)

        setListeners()
    }

    private fun setListeners() {
        findViewById<WMAlphaImageButton>(R.id.backButton).setOnClickListener(this)
        findViewById<CFButton>(R.id.recoverPasswordButton).setOnClickListener(this)
    }

    override fun refreshView() {
        super.refreshView()

        findViewById<CFTextView>(R.id.screenTitleTextView).text = App.getLocalizedString(R.string.recoverPassword)
        findViewById<CFButton>(R.id.recoverPasswordButton).text = App.getLocalizedString(R.string.recoverPassword)
        findViewById<CFEditText>(R.id.emailEditText).hint = App.getLocalizedString(R.string.email)
        findViewById<WMAlphaImageButton>(R.id.backButton).contentDescription = App.getLocalizedString(R.string.back)
    }

    override fun onClick(view: View?) {
        // Clicks are dropped while a request, or a popup that has not yet re-enabled interaction,
        // is pending.
        if (view == null || !userInteractionOn) {
            return
        }

        when (view.id) {
            R.id.backButton -> doButtonBack()
            R.id.recoverPasswordButton -> doButtonRecoverPassword()
        }
    }

    private fun doButtonRecoverPassword() {
        // Cleared first so repeated taps are ignored. Every exit below must set it back: the
        // no-internet OK button, a validation failure, or onLoadingClose.
        userInteractionOn = false

        Utils.closeKeyboard(this@RecoverPasswordActivity)

        if (!TestConnection.test()) {
            PopUp.show(this@RecoverPasswordActivity, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                PopUp.hide()
                userInteractionOn = true
            }, 1)
            return
        }

        val email = findViewById<CFEditText>(R.id.emailEditText).text.toString()

        // Removes any error left from a previous attempt before revalidating.
        findViewById<CFEditText>(R.id.emailEditText).error = null

        var error = false

        // Emptiness is checked first, so the format check only runs on non-empty text. For
        // example, "abc" gets invalidEmail, while "" gets fillAllFields.
        if (Utils.isEmpty(email)) {
            findViewById<CFEditText>(R.id.emailEditText).error = App.getLocalizedString(R.string.fillAllFields)
            error = true
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            findViewById<CFEditText>(R.id.emailEditText).error = App.getLocalizedString(R.string.invalidEmail)
            error = true
        }

        if (error) {
            userInteractionOn = true
            return
        }

        _dialog = LoadingDialog(this)
        _dialog?.showDialog(this@RecoverPasswordActivity)

        val task = RecoverPasswordTask(this)
        // Runs on the thread pool rather than AsyncTask's default serial executor, so it is not
        // queued behind other tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email)
    }

    override fun onLoadingClose() {
        userInteractionOn = true

        if (wasSuccess == ErrorCode.SUCCESS) {
            // The 100 ms post through a view delays finish() briefly after the dialog closes.
            findViewById<CFTextView>(R.id.screenTitleTextView).postDelayed({
                finish()
            }, 100)
        } else {
            PopUp.show(this@RecoverPasswordActivity, 1)
            // Only INVALID_DATA and FACEBOOK_RECOVER_PASSWORD have specific messages. Any other
            // non-success code shows the general error.
            PopUp.setMessage(when (wasSuccess) {
                ErrorCode.INVALID_DATA -> App.getLocalizedString(R.string.recoverPasswordError)
                ErrorCode.FACEBOOK_RECOVER_PASSWORD -> App.getLocalizedString(R.string.recoverPasswordFacebook)
                else -> App.getLocalizedString(R.string.generalError)
            })
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        }
    }

    override fun onRecoverPasswordFinished(success: ErrorCode) {
        // Stored before hiding the dialog because onLoadingClose reads it once the dialog closes.
        wasSuccess = success

        // Any exception from hide is printed and swallowed; the result code is already saved.
        try {
            _dialog?.hide(success == ErrorCode.SUCCESS)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /*
     * Variables
     */

    private var wasSuccess = ErrorCode.GENERAL_ERROR
    /**
     * Created for each request; the result callback hides it.
     */
    private var _dialog: LoadingDialog? = null
    /**
     * Shared gate between onClick and the dialog and popup callbacks.
     */
    private var userInteractionOn = true

}
