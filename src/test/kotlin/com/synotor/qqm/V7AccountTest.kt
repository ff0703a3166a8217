package com.synotor.qqm

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.aldazo.quemquersermilionario.game.Play
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.aldazo.quemquersermilionario.run.Start
import com.synotor.qqm.supers.App
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import pt.synotor.walkmebase.managers.PreferencesManager

/** v7's sign-up, logins and password recovery, opened by their intents after the program's start. */
@RunWith(RobolectricTestRunner::class)
class V7AccountTest {
    @After
    fun frames() = ShadowChoreographer.setPaused(false)

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        Play.idle(100)
    }

    @Test
    fun signUpThenLogInAndRecoverThePassword() {
        Play.start()
        val app = RuntimeEnvironment.getApplication()
        val email = "v7-${System.nanoTime()}@example.com"

        // sign up from the login screen: an empty name is refused on the form, then the new account
        // becomes v7's player and the login screen closes when it is back in front
        val first = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java)).setup().visible()
        click(first.get(), R.id.createUserButton)
        val signUp = Start.open(Start.next())
        type(signUp, R.id.emailEditText, email)
        type(signUp, R.id.passwordEditText, "secret")
        type(signUp, R.id.confirmPasswordEditText, "secret")
        signUp.findViewById<CheckBox>(R.id.termsAndConditionsCheckBox).isChecked = true
        click(signUp, R.id.signUpButton)
        assertEquals("Please fill in all the fields.", signUp.findViewById<EditText>(R.id.nameEditText).error)
        Play.idle(1000)
        assertFalse(PreferencesManager.hasLogin())
        type(signUp, R.id.nameEditText, "Ana")
        click(signUp, R.id.signUpButton)
        Play.until("the account is made") { PreferencesManager.hasLogin() }
        val id = App.user.id
        assertEquals(id, PreferencesManager.getUserId())
        assertEquals("Ana", App.user.name)
        assertEquals(email, App.user.email)
        val gold = App.user.goldBars
        first.pause().resume()
        assertTrue(first.get().isFinishing)

        // log in again after a logout: a wrong password is refused, the right one logs the account in, with its gold
        LoginManager.logout(signUp)
        assertEquals(0L, App.user.goldBars)
        val login = Start.open(Intent(app, LoginActivity::class.java))
        type(login, R.id.emailEditText, email)
        type(login, R.id.passwordEditText, "wrong")
        click(login, R.id.loginButton)
        Play.until("the refusal") { Play.dialogTexts().contains("Wrong e-mail or password.") }
        assertFalse(PreferencesManager.hasLogin())
        Play.click("OK")
        type(login, R.id.passwordEditText, "secret")
        click(login, R.id.loginButton)
        Play.until("the login") { PreferencesManager.hasLogin() }
        assertEquals(id, App.user.id)
        assertEquals("Ana", App.user.name)
        assertEquals(gold, App.user.goldBars)

        // recover the password: an unknown e-mail is told, the account's closes the screen
        val recover = Start.open(Intent(app, RecoverPasswordActivity::class.java))
        type(recover, R.id.emailEditText, "nobody-$email")
        click(recover, R.id.recoverPasswordButton)
        Play.until("the unknown e-mail") { Play.dialogTexts().contains("No account was found with this e-mail address.") }
        Play.click("OK")
        type(recover, R.id.emailEditText, email)
        click(recover, R.id.recoverPasswordButton)
        Play.until("the screen closes") { recover.isFinishing }

        // a Facebook login (through the sign-in stand-in) logs its own account in
        LoginManager.logout(recover)
        click(Start.open(Intent(app, LoginActivity::class.java)), R.id.facebookButton)
        Play.until("the Facebook login") { PreferencesManager.hasLogin() }
        assertEquals("facebook", App.user.authType)
        assertTrue(App.user.facebookId.isNotEmpty())
    }

    @Test
    fun googleSignsThisDevicesGoogleProfileInAsFacebookDoesItsOwn() {
        val main = Play.start()
        val app = RuntimeEnvironment.getApplication()
        click(Start.open(Intent(app, LoginActivity::class.java)), R.id.googleButton)
        Play.until("the Google login") { PreferencesManager.hasLogin() }
        assertEquals("google", App.user.authType)
        assertEquals("Google User", App.user.name)
        val google = App.user.id

        // after a logout: Google logs the same account in again, Facebook its own
        LoginManager.logout(main)
        click(Start.open(Intent(app, LoginActivity::class.java)), R.id.googleButton)
        Play.until("the Google login again") { PreferencesManager.hasLogin() }
        assertEquals(google, App.user.id)
        LoginManager.logout(main)
        click(Start.open(Intent(app, LoginActivity::class.java)), R.id.facebookButton)
        Play.until("the Facebook login") { PreferencesManager.hasLogin() }
        assertEquals("facebook", App.user.authType)
        assertTrue(App.user.id != google)
    }
}
