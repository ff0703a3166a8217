/*
 * Shows a portrait screen where the user enters an e-mail address and asks for a password reset.
 * doPostCreateInit inflates the layout, looks up each required view, builds the binding and wires
 * both buttons to onClick, and refreshView fills in the localized texts. A tap on the recover
 * button checks connectivity and the address, then shows a LoadingDialog and runs
 * RecoverPasswordTask, whose callback stores the outcome in wasSuccess and hides the dialog.
 * onLoadingClose reads wasSuccess to close the screen or show an error dialog, and
 * userInteractionOn stays false from the tap until one of those paths turns it back on.
 */
package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TableRow

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.viewbinding.ViewBindings

import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.QqmActivityRecoverPasswordBinding
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.RecoverPasswordTask
import com.synotor.qqm.utils.LoadingIndicator

import pt.synotor.api.enums.ErrorCode
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.InfoDialog

class RecoverPasswordActivity : SuperActivity(), View.OnClickListener {

    /**
     * Assigned only when every view is found; otherwise doPostCreateInit throws, so the other
     * methods can use it without a check.
     */
    lateinit var binding: QqmActivityRecoverPasswordBinding
    /**
     * Outcome of the last request; it starts as GENERAL_ERROR, so onLoadingClose shows the general
     * error if no request has finished.
     */
    var wasSuccess: ErrorCode = ErrorCode.GENERAL_ERROR
    /**
     * Kept in a field so the task callback can hide the dialog it belongs to.
     */
    var _dialog: LoadingDialog? = null

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Inflated without a parent; it becomes the content view only after every lookup below
        // succeeds.
        val view = layoutInflater.inflate(R.layout.qqm_activity_recover_password, null, false)
        // Id of the view looked up last; reported when that view is missing
        var missingId = R.id.backButton
        // Each failed lookup leaves the block through return@run and reaches the throw below; when
        // every lookup succeeds, the plain return leaves the whole method, so the throw is
        // skipped.
        run {
            val backButton = ViewBindings.findChildViewById<ImageButton>(view, R.id.backButton) ?: return@run
            missingId = R.id.bottomDecorationGuideline
            val bottomDecorationGuideline =
                ViewBindings.findChildViewById<Guideline>(view, R.id.bottomDecorationGuideline) ?: return@run
            missingId = R.id.bottomImageViewGuideline
            val bottomImageViewGuideline =
                ViewBindings.findChildViewById<Guideline>(view, R.id.bottomImageViewGuideline) ?: return@run
            missingId = R.id.contentContainer
            val contentContainer =
                ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.contentContainer) ?: return@run
            missingId = R.id.emailEditText
            val emailEditText = ViewBindings.findChildViewById<EditText>(view, R.id.emailEditText) ?: return@run
            missingId = R.id.leftMarginGuideline
            val leftMarginGuideline =
                ViewBindings.findChildViewById<Guideline>(view, R.id.leftMarginGuideline) ?: return@run
            missingId = R.id.recoverPasswordButton
            val recoverPasswordButton =
                ViewBindings.findChildViewById<AppCompatButton>(view, R.id.recoverPasswordButton) ?: return@run
            missingId = R.id.rightMarginGuideline
            val rightMarginGuideline =
                ViewBindings.findChildViewById<Guideline>(view, R.id.rightMarginGuideline) ?: return@run
            missingId = R.id.screenTitleTextView
            val screenTitleTextView =
                ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.screenTitleTextView) ?: return@run
            missingId = R.id.topBarContainer
            val topBarContainer = ViewBindings.findChildViewById<TableRow>(view, R.id.topBarContainer) ?: return@run
            missingId = R.id.topContentGuideline
            val topContentGuideline =
                ViewBindings.findChildViewById<Guideline>(view, R.id.topContentGuideline) ?: return@run
            missingId = R.id.topImageViewGuideline
            val topImageViewGuideline =
                ViewBindings.findChildViewById<Guideline>(view, R.id.topImageViewGuideline) ?: return@run
            missingId = R.id.userDataContainer
            val userDataContainer =
                ViewBindings.findChildViewById<LinearLayout>(view, R.id.userDataContainer) ?: return@run
            // The layout's root must be a ConstraintLayout, or this cast throws
            // ClassCastException.
            binding = QqmActivityRecoverPasswordBinding(
                view as ConstraintLayout,
                backButton, bottomDecorationGuideline, bottomImageViewGuideline, contentContainer, emailEditText,
                leftMarginGuideline, recoverPasswordButton, rightMarginGuideline, screenTitleTextView, topBarContainer,
                topContentGuideline, topImageViewGuideline, userDataContainer
            )
            setContentView(binding.root)
            binding.backButton.setOnClickListener(this)
            binding.recoverPasswordButton.setOnClickListener(this)
            return
        }
        // missingId holds the view looked up last, so if the email field is missing, the message
        // names R.id.emailEditText.
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    override fun onClick(v: View?) {
        if (v != null) {
            // While a request runs the flag is false, so repeated taps on either button are
            // ignored.
            if (userInteractionOn) {
                if (userInteractionOn) {
                    MediaUtils.play(1, "click", false)
                }
                when (v.id) {
                    R.id.recoverPasswordButton -> {
                        // Turned off before any checks; each path below turns it back on: the OK
                        // listener of the no-internet dialog, a failed validation, or
                        // onLoadingClose.
                        userInteractionOn = false
                        Utils.closeKeyboard(this)
                        // When the test returns false, only the no-internet dialog is shown and no
                        // request is sent.
                        if (!LoadingIndicator.test()) {
                            InfoDialog.run {
                                show(this@RecoverPasswordActivity)
                                setMessage(Utils.localize(R.string.errorNoInternet))
                                setButtonTextAndListener(
                                    Utils.localize(R.string.ok),
                                    { userInteractionOn = true },
                                    1
                                )
                            }
                        } else {
                            val email = binding.emailEditText.text.toString()

                            var error = false
                            // Clears the previous error so that only the current problem is shown.
                            binding.emailEditText.error = null

                            // An empty field gives fillAllFields; a non-empty one that fails
                            // Patterns.EMAIL_ADDRESS gives invalidEmail, e.g. "name@host" fails
                            // because the pattern requires a dot in the domain.
                            if (Utils.isEmpty(email)) {
                                binding.emailEditText.error = Utils.localize(R.string.fillAllFields)
                                error = true
                            } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                binding.emailEditText.error = Utils.localize(R.string.invalidEmail)
                                error = true
                            }

                            if (!error) {
                                _dialog = LoadingDialog(this@RecoverPasswordActivity)
                                _dialog?.showDialog(this@RecoverPasswordActivity)
                                // The callback receives the integer result code of the request.
                                RecoverPasswordTask.execute(email) { resultCode ->
                                    // 20 is also reported as success
                                    wasSuccess = if (resultCode == 20) ErrorCode.SUCCESS else ErrorCode.getType(resultCode)
                                    try {
                                        // Passes true when the code is either success value; any
                                        // exception thrown while hiding is only printed, so it
                                        // never leaves the callback.
                                        _dialog?.hide(resultCode == ErrorCode.SUCCESS.value() || resultCode == 20)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } else {
                                userInteractionOn = true
                            }
                        }
                    }
                    R.id.backButton -> doButtonBack()
                }
            }
        }
    }

    /**
     * The title and the button both use the recoverPassword string.
     */
    override fun refreshView() {
        binding.screenTitleTextView.text = Utils.localize(R.string.recoverPassword)
        binding.recoverPasswordButton.text = Utils.localize(R.string.recoverPassword)
        binding.emailEditText.hint = Utils.localize(R.string.email)
        binding.backButton.contentDescription = Utils.localize(R.string.close)

    }

    override fun onLoadingClose() {
        userInteractionOn = true
        // A successful request closes the screen after a 100 ms delay posted on the title view;
        // any other outcome shows an error dialog.
        if (wasSuccess == ErrorCode.SUCCESS) {
            binding.screenTitleTextView.postDelayed({
                finish()
            }, 100)
        } else {
            InfoDialog.run {
                show(this@RecoverPasswordActivity)
                // INVALID_DATA maps to recoverPasswordError and FACEBOOK_RECOVER_PASSWORD to
                // recoverPasswordFacebook; every other code, GENERAL_ERROR included, maps to
                // generalError.
                setMessage(Utils.localize(when (wasSuccess) {
                    ErrorCode.INVALID_DATA -> R.string.recoverPasswordError
                    ErrorCode.FACEBOOK_RECOVER_PASSWORD -> R.string.recoverPasswordFacebook
                    else -> R.string.generalError
                }))
                // The listener is empty because userInteractionOn was already turned back on at
                // the top of this method.
                setButtonTextAndListener(
                    Utils.localize(R.string.ok),
                    { },
                    1
                )
            }
        }
    }

}
