/*
 * Lets a player sign in either with a typed username and password or through a Facebook login
 * button, then closes itself so the screen beneath resumes. onCreate builds the layout, routes
 * clicks to the action methods and gives the hidden Facebook button to a FacebookManager, which
 * reports back through onFacebookLoginResult. Both paths start a LoginTask with this screen as its
 * delegate, and the outcome arrives in onTaskFinished. The login button is disabled while a
 * credential attempt runs and is re-enabled on a validation error, a missing connection or a
 * failed task. Shared App flags link this screen to sign-up and to achievement checks, and on
 * rotation the layout is rebuilt in place while keeping the typed text.
 */
package com.aldazo.quemquersermilionario.lib

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.aldazo.quemquersermilionario.lib.classes.App
import com.aldazo.quemquersermilionario.lib.classes.SuperActivity
import com.aldazo.quemquersermilionario.lib.interfaces.IFacebookLoginDelegate
import com.aldazo.quemquersermilionario.lib.interfaces.ISyncTaskDelegate
import com.aldazo.quemquersermilionario.lib.popup.GeneralDialog
import com.aldazo.quemquersermilionario.lib.popup.PopUp
import com.aldazo.quemquersermilionario.lib.task.EnviaDinheiroTask
import com.aldazo.quemquersermilionario.lib.task.LoginTask
import com.aldazo.quemquersermilionario.lib.utils.FacebookManager
import com.aldazo.quemquersermilionario.lib.utils.MediaUtils
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.utils.TestConnection
import com.aldazo.quemquersermilionario.lib.utils.Utils
import com.facebook.Profile
import com.facebook.login.widget.LoginButton

import org.json.JSONArray

import pt.synotor.api.nodes.sync.SyncObject

class LoginActivity: SuperActivity(),
                        View.OnClickListener,
                        IFacebookLoginDelegate,
                        ISyncTaskDelegate {

    //region Private variables
    private var facebookManager : FacebookManager? = null
    /**
     * username and password are only written and read in doOrientationChanges, where they carry
     * the typed text across the layout rebuild.
     */
    private var username        : String           = ""
    private var password        : String           = ""
    //endregion

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutId)

        // Runs before onResume, so when it clears the sign-up flag, onResume no longer closes the
        // screen on that return.
        facebookFailSafe()

        setListeners()

        // Created after setContentView because it needs the LoginButton from the layout; onDestroy
        // and onActivityResult use it with !!, so they depend on this step having run.
        facebookManager = FacebookManager(this)
        facebookManager!!.onCreate(findViewById<View>(R.id.btn_loginFacebook) as LoginButton)
    }

    override fun onResume() {
        super.onResume()

        // The flag is consumed here so a later resume does not close the screen again.
        // Achievements are flagged for checking before the screen closes, and returning from the
        // SignUpActivity that this screen launches passes through this check.
        if (App.didComeFromSignUpSuccessfully) {
            App.didComeFromSignUpSuccessfully = false
            App.shouldCheckLoginAchievement   = true

            finish()
        }
    }

    public override fun onDestroy() {
        super.onDestroy()

        facebookManager!!.onDestroy()
        facebookManager = null
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarding lets the LoginButton's flow complete, and that flow ends in
        // onFacebookLoginResult.
        facebookManager!!.onActivityResult(requestCode, resultCode, data)
    }

    //endregion

    //region Abstract methods

    override val layoutId: Int get() = R.layout.activity_login

    /**
     * Every visible label, hint and content description is set from App.getLocalizedString rather
     * than from the layout's own text.
     */
    override fun refreshView() {
        (findViewById<View>(R.id.screenTitleTextView) as TextView).text           = App.getLocalizedString(R.string.login)
        (findViewById<View>(R.id.orLabelTextView) as TextView).text               = App.getLocalizedString(R.string.or)
        (findViewById<View>(R.id.btn_login) as TextView).text        = App.getLocalizedString(R.string.login)
        (findViewById<View>(R.id.btn_registo) as TextView).text      = App.getLocalizedString(R.string.signUp)
        (findViewById<View>(R.id.btn_loginFacebookCustom) as TextView).text  = App.getLocalizedString(R.string.loginFacebook)
        (findViewById<View>(R.id.recoverPasswordButton) as TextView).text = App.getLocalizedString(R.string.recoverPassword)

        (findViewById<View>(R.id.txt_username) as EditText).hint = App.getLocalizedString(R.string.username)
        (findViewById<View>(R.id.txt_password) as EditText).hint = App.getLocalizedString(R.string.password)

        (findViewById<View>(R.id.backImageButton)).contentDescription = App.getLocalizedString(R.string.back)
    }

    //endregion

    //region Private methods

    private fun facebookFailSafe() {
        // Applies only when Utils.isEmptyDB does not judge the stored Facebook id empty and the
        // sign-up flag is also set. Both values are then cleared together.
        if (!Utils.isEmptyDB(PreferencesManager.getUserFacebookId()) && App.didComeFromSignUpSuccessfully) {
            App.didComeFromSignUpSuccessfully = false
            PreferencesManager.setUserFacebookId("")
        }
    }

    private fun setListeners() {
        findViewById<View>(R.id.btn_loginFacebookCustom).setOnClickListener(this)
        findViewById<View>(R.id.btn_login).setOnClickListener(this)
        findViewById<View>(R.id.btn_registo).setOnClickListener(this)
        findViewById<View>(R.id.backImageButton).setOnClickListener(this)

        findViewById<View>(R.id.recoverPasswordButton).setOnClickListener(this)
    }

    // Actions ----------------

    private fun doButtonLoginFacebook() {
        // Rotation is locked while the Facebook flow runs and is unlocked in
        // onFacebookLoginResult, whether that flow succeeds or fails.
        GeneralDialog.blockRotation(this, true)

        MediaUtils.playClick()

        // The visible custom button only triggers the layout's LoginButton, so that button drives
        // the actual Facebook flow.
        findViewById<View>(R.id.btn_loginFacebook).performClick()
    }

    private fun doButtonSignUp() {
        MediaUtils.playClick()

        startActivity(Intent(this, SignUpActivity::class.java))
    }

    private fun doButtonLogin() {
        MediaUtils.playClick()

        val but  = findViewById<View>(R.id.btn_login)
        // Disabling blocks repeated taps. Every exit below that starts no LoginTask re-enables the
        // button, and onTaskFinished re-enables it on failure.
        but.isEnabled = false

        val txtB = findViewById<View>(R.id.txt_username) as EditText
        val txtC = findViewById<View>(R.id.txt_password) as EditText

        // -- Check if data is correct
        var errorResource = ""

        // Example: a username of "ana" with an empty password sets errorResource to the
        // fillAllFields text, shows the popup and returns before any connectivity test.
        if (Utils.isEmpty(txtB.text.toString()) || Utils.isEmpty(txtC.text.toString())) {
            errorResource = App.getLocalizedString(R.string.fillAllFields)
        }

        // The button is re-enabled both here and in the OK handler, so it can be used whether or
        // not the popup is dismissed.
        if (errorResource != "") {
            but.isEnabled = true

            PopUp.show(this, 1)
            PopUp.setMessage(errorResource)
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()

                PopUp.hide()

                findViewById<View>(R.id.btn_login).isEnabled = true
            }, 1)

            return
        }

        if (TestConnection.test()) {
            // The empty third argument means no Facebook id. The Facebook path does the reverse:
            // it passes empty credentials, the profile id and the profile itself.
            LoginTask(this).execute(txtB.text.toString(), txtC.text.toString(), "")
        }
        else {
            but.isEnabled = true

            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.errorNoInternet))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()

                PopUp.hide()
            }, 1)
        }
    }

    private fun doButtonRecoverPassword() {
        startActivity(Intent(this, RecoverPasswordActivity::class.java))
    }

    //endregion

    //region OnClickListener

    override fun onClick(v: View?) {
        // A null view is ignored, and ids not listed in the when fall through with no action.
        if (v == null) return

        when (v.id) {
            R.id.backImageButton           -> doButtonBack()
            R.id.btn_login                 -> doButtonLogin()
            R.id.btn_registo               -> doButtonSignUp()
            R.id.btn_loginFacebookCustom   -> doButtonLoginFacebook()
            R.id.recoverPasswordButton     -> doButtonRecoverPassword()
        }
    }

    //endregion

    //region ISyncTaskDelegate

    override fun onTaskFinished(success: Boolean, syncObject: SyncObject?) {
        if (success) {
            // Set before any exit so the screen that resumes next can check login achievements,
            // the same flag onResume sets after sign-up.
            App.shouldCheckLoginAchievement = true

            // Opened by the older screens, the login hands the account on to their database, where
            // the twin LoginActivity.java kept it (its code is the password typed), then sends the
            // totals as the older home does and, as the twin did, leaves once the account's money
            // and medals are stored, so the older screen beneath resumes with them.
            val data = syncObject?.data
            // When either data or the database handle is null, the block is skipped and finish
            // runs at once. The return inside apply leaves onTaskFinished, so finish instead
            // happens in the EnviaDinheiroTask's onPostExecute.
            if (data != null) App.OldDBIfOpen()?.apply {
                insertValue("" + data.id, "idUtilizador")
                insertValue(data.name, "Username")
                // The password is read from the field when the callback runs, so it is whatever
                // the field holds at that moment.
                insertValue((findViewById<View>(R.id.txt_password) as EditText).text.toString(), "CodigoSync")
                insertValue(data.facebookId ?: "", "idFacebook")
                object : EnviaDinheiroTask() { override fun onPostExecute(result: Activity?) = finish() }.execute()
                return
            }

            finish()
        }
        else {
            // Failure shows no popup from here; re-enabling the button only lets the player try
            // again.
            findViewById<View>(R.id.btn_login).isEnabled = true
        }
    }

    //endregion

    //region Interface -- FacebookDelegate

    override fun onFacebookLoginResult(success: Boolean) {
        GeneralDialog.blockRotation(this, false)

        if (success) {
            val facebookProfile = Profile.getCurrentProfile()

            // Username and password are empty here, and the profile id takes the third argument's
            // place as the credential.
            LoginTask(this).execute("", "", facebookProfile.id, facebookProfile)
        }
        else {
            PopUp.show(this, 1)
            PopUp.setMessage(App.getLocalizedString(R.string.generalError))
            PopUp.setButtonTextAndListener(App.getLocalizedString(R.string.ok), {
                MediaUtils.playClick()
                PopUp.hide()
            }, 1)
        }
    }

    /**
     * The friends result is ignored by this screen.
     */
    override fun onFacebookFriendsResult(jsonArray: JSONArray) {
    }

    //endregion

    //region OrientationChanges

    override fun doOrientationChanges(isPortrait: Boolean) {
        // Replace the contents of the container with the new layout
        username = (findViewById<View>(R.id.txt_username) as EditText).text.toString()
        // Saved before setContentView, because rebuilding the layout creates fresh, empty input
        // views.
        password = (findViewById<View>(R.id.txt_password) as EditText).text.toString()

        // The enabled state is captured so that a login already in progress stays blocked after
        // rotation.
        val isEnabled = findViewById<View>(R.id.btn_login).isEnabled

        setContentView(layoutId)

        setListeners()

        // Reattaches the manager to the new layout's LoginButton, because the previous button was
        // discarded with the old views.
        if (facebookManager != null) {
            facebookManager!!.onCreate(findViewById<View>(R.id.btn_loginFacebook) as LoginButton)
        }

        findViewById<View>(R.id.btn_login).isEnabled = isEnabled

        // Reinitialize the input views
        (findViewById<View>(R.id.txt_username) as EditText).setText(username)
        (findViewById<View>(R.id.txt_password) as EditText).setText(password)
    }

    //endregion
}
