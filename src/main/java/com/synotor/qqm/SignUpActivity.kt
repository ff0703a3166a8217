/*
 * Sign-up form screen. doPostCreateInit builds the view and wires the clicks, and onClick sends
 * each tap to the right action. On submit, it checks the name, email, password and confirmation
 * fields on the device. If they pass, it shows a fresh loading dialog and starts SignUpTaskExecute
 * on the IO dispatcher, handing it a SignUpCallback. The userInteractionOn flag gates taps: submit
 * turns it off, and a failed check or the no-internet dialog turns it back on. refreshView fills
 * in the localized labels and hints.
 */
package com.synotor.qqm

import android.content.pm.ActivityInfo
import android.util.Patterns
import android.view.View

import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.databinding.ActivitySignUpFormBinding
import com.synotor.qqm.managers.AchievementManager
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.utils.LoadingIndicator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.views.dialogs.InfoDialog

class SignUpActivity : SuperActivity(), View.OnClickListener, AchievementManager.IAchievementManager {
    /**
     * Set in doPostCreateInit; because it is lateinit, reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivitySignUpFormBinding

    override fun doPostCreateInit() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding = ActivitySignUpFormBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        binding.backButton.setOnClickListener(this)
        binding.signUpButton.setOnClickListener(this)
        binding.termsAndConditionsTextView.setOnClickListener(this)

        // Clears the shared flag each time this screen is created, so a value left from an earlier
        // sign-up is not seen as a new one.
        LoginActivity.didSignUp = false
    }

    override fun onClick(v: View?) {
        if (v == null) return

        // The click sound plays only while interaction is on, but the tap is still handled below;
        // the back button works even while interaction is off.
        if (userInteractionOn)
            MediaUtils.play(1, "click", false)

        when (v.id) {
            R.id.backButton -> doButtonBack()
            R.id.termsAndConditionsTextView -> {
                if (userInteractionOn)
                    Utils.openUrl(this, "https://terms.example/privacy-policy-terms-services/")
            }

            R.id.signUpButton -> {
                // Turned off before validating so further taps cannot start a second sign-up. Each
                // early return below turns it back on, but the path that launches the task does
                // not.
                userInteractionOn = false

                Utils.closeKeyboard(this)

                // With no connection, an error dialog is shown and interaction comes back only
                // when its OK button is tapped.
                if (!LoadingIndicator.test()) {
                    InfoDialog.show(this)
                    InfoDialog.setMessage(localize(R.string.errorNoInternet))
                    InfoDialog.setButtonTextAndListener(localize(R.string.ok), { showDialog, _ ->
                        showDialog.dismiss()
                        userInteractionOn = true
                    }, 1)
                    return
                }

                var name = binding.nameEditText.text.toString()
                val email = binding.emailEditText.text.toString()
                val password = binding.passwordEditText.text.toString()
                val confirmPassword = binding.confirmPasswordEditText.text.toString()

                // Clears errors from the last attempt so only the current problems are shown.
                binding.nameEditText.error = null
                binding.emailEditText.error = null
                binding.passwordEditText.error = null
                binding.confirmPasswordEditText.error = null

                // Set by any failed check. Every check still runs, so each bad field shows its own
                // error in one pass.
                var goToEnd = false
                if (!binding.termsAndConditionsCheckBox.isChecked) {
                    binding.emptyTermsAndConditionsTextView.visibility = View.VISIBLE
                    goToEnd = true
                } else {
                    binding.emptyTermsAndConditionsTextView.visibility = View.INVISIBLE
                }

                if (!Utils.isEmpty(name)) {
                    // Trim name
                    var st = 0
                    var end = name.length - 1
                    var fw = false
                    // Moves st forward past leading characters <= ' ' (spaces and control
                    // characters), then moves end back past trailing ones. For "  Ana ", st stops
                    // at 2 and end drops from 5 to 4, giving length 3 and "Ana".
                    while (st <= end) {
                        val index = if (fw) end else st
                        val match = name[index] <= ' '
                        if (!fw) {
                            if (!match)
                                fw = true
                            else
                                st++
                        } else {
                            if (match)
                                end--
                            else
                                break
                        }
                    }

                    val length = end - st + 1
                    name = name.subSequence(st, st + length).toString()
                    // A name made only of whitespace leaves st at end + 1, so length is 0 and it
                    // is treated as empty.
                    if (name.isEmpty()) {
                        binding.nameEditText.error = localize(R.string.fillAllFields)
                        goToEnd = true
                    }
                } else {
                    binding.nameEditText.error = localize(R.string.fillAllFields)
                    goToEnd = true
                }

                if (Utils.isEmpty(email)) {
                    binding.emailEditText.error = localize(R.string.fillAllFields)
                    goToEnd = true
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    binding.emailEditText.error = localize(R.string.invalidEmail)
                    goToEnd = true
                }

                if (Utils.isEmpty(password)) {
                    binding.passwordEditText.error = localize(R.string.fillAllFields)
                    goToEnd = true
                }
                if (Utils.isEmpty(confirmPassword)) {
                    binding.confirmPasswordEditText.error = localize(R.string.fillAllFields)
                    goToEnd = true
                }
                // Passwords are compared only when both are present, so an empty field shows the
                // fill-all-fields error instead. A mismatch marks both fields.
                if (!Utils.isEmpty(password) && !Utils.isEmpty(confirmPassword) && password != confirmPassword) {
                    binding.passwordEditText.error = localize(R.string.differentPasswords)
                    binding.confirmPasswordEditText.error = localize(R.string.differentPasswords)
                    goToEnd = true
                }

                if (goToEnd) {
                    userInteractionOn = true
                    return
                }

                val signUpCallback = SignUpCallback(this)

                // Replace any loading dialog still showing with a fresh one
                try {
                    // Any exception from hiding a previous dialog is swallowed. The new dialog is
                    // stored in the shared LoadingIndicator slot so other code can reach it.
                    LoadingIndicator.loadingDialog?.hide(false)
                } catch (e: Exception) {
                }
                val loadingDialog = LoadingDialog(this)
                LoadingIndicator.loadingDialog = loadingDialog
                loadingDialog.showDialog(this)

                // The task object is the coroutine block, run off the main thread. It gets the
                // trimmed name but the email and password exactly as typed.
                GlobalScope.launch(
                    Dispatchers.IO,
                    block = SignUpTaskExecute(
                        name,
                        email,
                        password,
                        signUpCallback,
                        this
                    )
                )
            }
        }
    }

    /**
     * Resets every visible label, hint and the back button's content description from the
     * localized strings.
     */
    override fun refreshView() {
        binding.screenTitleTextView.text = localize(R.string.createUser)
        binding.signUpButton.text = localize(R.string.createUser)
        binding.termsAndConditionsTextView.text = localize(R.string.acceptTerms)
        binding.nameEditText.hint = localize(R.string.name)
        binding.emailEditText.hint = localize(R.string.email)
        binding.passwordEditText.hint = localize(R.string.password)
        binding.confirmPasswordEditText.hint = localize(R.string.confirmPassword)
        binding.backButton.contentDescription = localize(R.string.back)
    }
}
