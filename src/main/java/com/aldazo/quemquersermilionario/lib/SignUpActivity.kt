/*
 * Collects a name, email, password and password confirmation, checks them locally, and passes the
 * first three to SignUpTask, which reports back through onTaskFinished. buildLayout sets the
 * content view, wires the three clickable views to onClick and fills in the localized texts and
 * hints, while refreshView reapplies only the texts. Rotation is blocked when a sign-up attempt
 * starts and released on the validation-error, no-connection and task-finished paths. On an
 * orientation change the typed text is copied into the four private fields, the layout is rebuilt
 * and the text is written back, because setContentView replaces every view.
 */
package com.aldazo.quemquersermilionario.lib

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.ISyncTaskDelegate
import com.aldazo.quemquersermilionario.lib.popup.GeneralDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.task.SignUpTask
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils

import pt.synotor.api.nodes.sync.SyncObject

class SignUpActivity : SuperActivity(), View.OnClickListener, ISyncTaskDelegate {
    /**
     * These four fields hold the typed text only between saveState and restoreState during an
     * orientation change, and stay empty until the first one.
     */
    private var _name: String
    private var _email: String
    private var _password: String
    private var _confirmPassword: String

    init {
        _name = ""
        _email = ""
        _password = ""
        _confirmPassword = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        buildLayout()
    }

    override val layoutId: Int get() {
        return R.layout.activity_registo_conta
    }

    override fun refreshView() {
        updateStrings()
    }

    private fun buildLayout() {
        setContentView(layoutId)
        setListeners()
        updateStrings()
    }

    /**
     * Each view is looked up again on every call because buildLayout may have replaced the whole
     * view tree since the last call.
     */
    private fun updateStrings() {
        val TxtTituloRegisto = findViewById(R.id.txt_tituloRegisto) as TextView
        TxtTituloRegisto.setText(App.getLocalizedString(R.string.signUp))

        val TxtIntroRegisto = findViewById(R.id.txt_introRegisto) as TextView
        TxtIntroRegisto.setText(App.getLocalizedString(R.string.introSignUp))

        val TxtSignUpBtn = findViewById(R.id.signupButton) as TextView
        TxtSignUpBtn.setText(App.getLocalizedString(R.string.signUp))

        val TxtLoginButton = findViewById(R.id.loginButton) as TextView
        TxtLoginButton.setText(App.getLocalizedString(R.string.login))

        val EditTxtName = findViewById(R.id.nameTextView) as EditText
        EditTxtName.hint = App.getLocalizedString(R.string.name)

        val EditTxtEmail = findViewById(R.id.emailTextView) as EditText
        EditTxtEmail.hint = App.getLocalizedString(R.string.email)

        val EditTxtPassword = findViewById(R.id.passwordTextView) as EditText
        EditTxtPassword.hint = App.getLocalizedString(R.string.password)

        val EditTxtConfirmPassword = findViewById(R.id.confirmPasswordTextView) as EditText
        EditTxtConfirmPassword.hint = App.getLocalizedString(R.string.confirmPassword)

        val ImgBackBtn = findViewById<View>(R.id.backImageButton)
        ImgBackBtn.contentDescription = App.getLocalizedString(R.string.back)
    }

    private fun setListeners() {
        val view = findViewById<View>(R.id.signupButton)
        view.setOnClickListener(this)

        findViewById<View>(R.id.loginButton).setOnClickListener(this)
        findViewById<View>(R.id.backImageButton).setOnClickListener(this)
    }

    /**
     * The login and back views both leave this screen through the normal back handling.
     */
    private fun doButtonLogin() {
        onBackPressed()
    }

    private fun doButtonSignUp() {
        // Rotation is blocked and the button disabled before validating, so a rebuild or a second
        // tap cannot interfere with the attempt. Every early exit below has to undo both.
        GeneralDialog.blockRotation(this, true)

        MediaUtils.playClick()
        val signupButton = findViewById<View>(R.id.signupButton)
        signupButton.isEnabled = false

        val txtName = findViewById(R.id.nameTextView) as EditText
        val txtEmail = findViewById(R.id.emailTextView) as EditText
        val txtPassword = findViewById(R.id.passwordTextView) as EditText
        val txtConfirmPassword = findViewById(R.id.confirmPasswordTextView) as EditText

        // Localized messages are collected here, separated by newlines, and an empty string means
        // the input passed validation.
        var error = ""

        // Verificar campos vazios ou com solu√ßao incorrecta
        if (Utils.isEmpty(txtName.getText().toString()) || Utils.isEmpty(txtEmail.getText().toString()) || Utils.isEmpty(txtPassword.getText().toString()) || Utils.isEmpty(txtConfirmPassword.getText().toString())) {
            // If any field is empty, only this message is set and the email format is not checked.
            error = App.getLocalizedString(R.string.fillAllFields)
        } else if (Utils.isEmpty(txtEmail.getText().toString()) || !Patterns.EMAIL_ADDRESS.matcher(txtEmail.getText().toString()).matches()) {
            error = App.getLocalizedString(R.string.invalidEmail)
        }

        // The password check runs separately from the checks above, so it can add to either
        // message. For example, email "x" with passwords "ab" and "cd" gives invalidEmail, then a
        // newline, then differentPasswords.
        if (!Utils.isEmpty(txtPassword.getText().toString()) && !Utils.isEmpty(txtConfirmPassword.getText().toString())) {
            if (txtPassword.getText().toString() != txtConfirmPassword.getText().toString()) {
                error += (if (error == "") "" else "\n") + App.getLocalizedString(R.string.differentPasswords)
            }
        }

        if (error != "") {
            GeneralDialog.blockRotation(this, false)
            // Rotation is already released at this point, and the button only becomes usable again
            // once the user dismisses the popup.
            PopUp.show(this, 1)
            PopUp.setMessage(error)
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
                signupButton.isEnabled = true
            }, 1)

            return
        }

        // Verificar se consegue conectar
        if (TestConnection.test()) {
            // Only name, email and password are sent, in that order. The button stays disabled and
            // rotation stays blocked until onTaskFinished runs.
            SignUpTask(this).execute(*arrayOf(txtName.getText().toString(), txtEmail.getText().toString(), txtPassword.getText().toString()))
        } else {
            GeneralDialog.blockRotation(this, false)
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
                signupButton.isEnabled = true
            }, 1)
        }
    }

    /**
     * A null view is ignored, and ids that match no branch do nothing.
     */
    override fun onClick(v: View?) {
        if (v == null)
            return

        when (v.getId()) {
            R.id.signupButton -> doButtonSignUp()
            R.id.loginButton, R.id.backImageButton -> doButtonLogin()
        }
    }

    /**
     * On success the App flag is set before finishing this screen. On failure only the button is
     * re-enabled, and no message is shown here.
     */
    override fun onTaskFinished(didSucceed: Boolean, `object`: SyncObject?) {
        // Se terminou redirectionar
        GeneralDialog.blockRotation(this, false)

        if (didSucceed) {
            App.didComeFromSignUpSuccessfully = true
            finish()
        } else
            findViewById<View>(R.id.signupButton).isEnabled = true
    }

    /**
     * The order matters: saveState must read the old views before buildLayout replaces them, and
     * restoreState then writes into the new ones.
     */
    override fun doOrientationChanges(isPortrait: Boolean) {
        saveState()
        buildLayout()
        restoreState()
    }

    private fun saveState() {
        val txtName = findViewById(R.id.nameTextView) as EditText
        val txtEmail = findViewById(R.id.emailTextView) as EditText
        val txtPassword = findViewById(R.id.passwordTextView) as EditText
        val txtConfirmPassword = findViewById(R.id.confirmPasswordTextView) as EditText

        _name = txtName.getText().toString()
        _email = txtEmail.getText().toString()
        _password = txtPassword.getText().toString()
        _confirmPassword = txtConfirmPassword.getText().toString()
    }

    private fun restoreState() {
        val txtName = findViewById(R.id.nameTextView) as EditText
        val txtEmail = findViewById(R.id.emailTextView) as EditText
        val txtPassword = findViewById(R.id.passwordTextView) as EditText
        val txtConfirmPassword = findViewById(R.id.confirmPasswordTextView) as EditText

        txtName.setText(_name)
        txtEmail.setText(_email)
        txtPassword.setText(_password)
        txtConfirmPassword.setText(_confirmPassword)
    }
}
