/*
 * Drives the account screens under Robolectric with Drive's helpers, the way a player would. Each
 * test starts with Start.launch and goes from the main screen's settings to login, sign-up and
 * password recovery. A click starts the next activity, and open builds that activity from the
 * intent that Start.next hands over. until turns the main looper while background work finishes.
 * Results are checked in the texts the screens and popups show, in PreferencesManager's stored
 * login and in the server's accounts map.
 */
package com.aldazo.quemquersermilionario.lib.account

import android.content.Intent
import android.view.View
import com.aldazo.quemquersermilionario.lib.MainScreenActivity
import com.aldazo.quemquersermilionario.lib.ProfileActivity
import com.aldazo.quemquersermilionario.lib.R
import com.aldazo.quemquersermilionario.lib.RecoverPasswordActivity
import com.aldazo.quemquersermilionario.lib.SignUpActivity
import com.aldazo.quemquersermilionario.lib.account.Drive.click
import com.aldazo.quemquersermilionario.lib.account.Drive.open
import com.aldazo.quemquersermilionario.lib.account.Drive.popupSaying
import com.aldazo.quemquersermilionario.lib.account.Drive.tap
import com.aldazo.quemquersermilionario.lib.account.Drive.texts
import com.aldazo.quemquersermilionario.lib.account.Drive.type
import com.aldazo.quemquersermilionario.lib.account.Drive.until
import com.aldazo.quemquersermilionario.lib.utils.PreferencesManager
import com.aldazo.quemquersermilionario.lib.views.extended.LetterImageView
import com.aldazo.quemquersermilionario.run.Start
import com.facebook.Profile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.GameServerStandIn

/** Sign up, log out, log in (e-mail and Facebook), recover password. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * nanoTime gives each run its own address, so sign-up does not meet an account that an earlier
     * test in the same process made.
     */
    private val email = "ana.${System.nanoTime()}@example.com"

    @Test
    fun signUpLogOutAndLogInAgain() {
        val main = Start.launch()
        val settings = Drive.settings(main)
        // For a player with no account, the settings' logout button opens the login screen, which
        // is what Drive.login relies on.
        val login = Drive.login(settings.get())
        click(login.get(), R.id.btn_registo)
        val signUp = open(SignUpActivity::class.java).get()
        type(signUp, R.id.nameTextView, "Ana Maria")
        type(signUp, R.id.emailTextView, email)
        type(signUp, R.id.passwordTextView, "secret")
        type(signUp, R.id.confirmPasswordTextView, "secret")
        click(signUp, R.id.signupButton)
        // Sign-up's work runs off the main thread, so until keeps turning the looper until the
        // activity finishes itself.
        until { signUp.isFinishing }
        // Pausing and resuming both screens lets each refresh from the new login. The asserts
        // below then check that login closed and that settings show the name and Log out.
        login.pause().resume()
        settings.pause().resume()
        assertTrue(login.get().isFinishing)
        assertTrue(texts(settings.get().window.decorView).containsAll(listOf("Ana Maria", "Log out")))

        // log out
        click(settings.get(), R.id.logoutButton)
        // Taps the second text the confirm popup shows, to go on with the logout.
        tap(popupSaying(app.getString(R.string.confirmLogout))[1])
        until { texts(settings.get().window.decorView).contains("Log in") }
        assertFalse(PreferencesManager.hasLogin())
        // Built from an explicit intent because no click here started a main screen for Start.next
        // to hand over. With no login, its first text is the "you" string.
        val back = open(MainScreenActivity::class.java, Intent(app, MainScreenActivity::class.java)).get()
        assertEquals(app.getString(R.string.you), texts(back.window.decorView)[0])

        // an empty field, then a wrong password, are refused with the code's messages
        val again = Drive.login(settings.get()).get()
        type(again, R.id.txt_username, email)
        click(again, R.id.btn_login)
        // With only the e-mail filled, login is refused. The popup must be tapped away before the
        // next attempt.
        tap(popupSaying(app.getString(R.string.fillAllFields))[1])
        type(again, R.id.txt_password, "wrong")
        click(again, R.id.btn_login)
        tap(popupSaying(app.getString(R.string.loginInvalid))[1])
        assertFalse(PreferencesManager.hasLogin())

        // recover the password: an unknown e-mail is refused, the account's is taken
        click(again, R.id.recoverPasswordButton)
        val recover = open(RecoverPasswordActivity::class.java).get()
        // A fresh nanoTime address that no account holds, so the server refuses recovery.
        type(recover, R.id.emailEditText, "nobody.${System.nanoTime()}@example.com")
        click(recover, R.id.recoverPasswordButton)
        tap(popupSaying(app.getString(R.string.recoverPasswordError))[1])
        type(recover, R.id.emailEditText, email)
        click(recover, R.id.recoverPasswordButton)
        // The account's own address is accepted and the recovery screen closes, leaving the login
        // screen below it.
        until { recover.isFinishing }

        // The sign-up password still logs in after a recovery request.
        type(again, R.id.txt_password, "secret")
        click(again, R.id.btn_login)
        until { again.isFinishing }

        // the main screen and the profile show the player
        val home = open(MainScreenActivity::class.java, Intent(app, MainScreenActivity::class.java)).get()
        // The first two texts are the name and then the money, 0 € for a new account. The avatar
        // shows the initials of the two words of the name typed at sign-up.
        assertEquals(listOf("Ana Maria", "0 €"), texts(home.window.decorView).take(2))
        assertEquals("AM", home.findViewById<LetterImageView>(R.id.userPictureImageView).letter)
        click(home, R.id.userProfileButton)
        assertTrue(texts(open(ProfileActivity::class.java).get().window.decorView).contains("Ana Maria"))

        // the settings link this account to Facebook
        val id = PreferencesManager.getUserId()
        val linking = Drive.settings(home).get()
        click(linking, R.id.userPictureImageView)
        // The profile screen is only read off the shadow's started intents; it is not opened.
        assertEquals(ProfileActivity::class.java.name, org.robolectric.Shadows.shadowOf(linking).nextStartedActivity.component!!.className)
        click(linking, R.id.facebookLoginButton)
        until { PreferencesManager.hasFacebookLogin() }
        assertEquals(id, PreferencesManager.getUserId())
        assertEquals(PreferencesManager.getUserFacebookId(), GameServerStandIn.accounts[id]!!.facebookId)
        // Once linked, the settings hide the Facebook button, as facebookLogin also checks.
        until { linking.findViewById<View>(R.id.facebookLoginButton).visibility == View.INVISIBLE }
    }

    @Test
    fun facebookLogin() {
        val main = Start.launch()
        val settings = Drive.settings(main)
        val login = Drive.login(settings.get()).get()
        // A Facebook login from a player with no account, using the profile the test's device
        // holds.
        click(login, R.id.btn_loginFacebookCustom)
        until { login.isFinishing }
        settings.pause().resume()

        val facebookId = PreferencesManager.getUserFacebookId()
        // The stored Facebook id is the current profile's, and the server account under the stored
        // user id carries it too.
        assertEquals(Profile.getCurrentProfile()!!.id, facebookId)
        assertEquals(facebookId, GameServerStandIn.accounts[PreferencesManager.getUserId()]!!.facebookId)
        assertTrue(PreferencesManager.hasFacebookLogin())
        assertTrue(texts(settings.get().window.decorView).containsAll(listOf("Facebook User", "Log out")))
        // a Facebook account links no other Facebook profile
        assertEquals(View.INVISIBLE, settings.get().findViewById<View>(R.id.facebookLoginButton).visibility)
    }

    /** SignUpActivity's checks, in the order and combination the code has them; then the server's. */
    @Test
    fun signUpChecks() {
        val main = Start.launch()
        val login = Drive.login(Drive.settings(main).get()).get()
        click(login, R.id.btn_registo)
        val signUp = open(SignUpActivity::class.java).get()
        // Fills all four fields, submits, and waits until a popup shows more than one text or the
        // screen finishes. The popup's last text is tapped to close it and is dropped from the
        // result, leaving the messages. After a refusal, the sign-up button must be enabled again.
        fun attempt(name: String, mail: String, password: String, confirm: String): List<String> {
            type(signUp, R.id.nameTextView, name)
            type(signUp, R.id.emailTextView, mail)
            type(signUp, R.id.passwordTextView, password)
            type(signUp, R.id.confirmPasswordTextView, confirm)
            click(signUp, R.id.signupButton)
            until { Drive.popupTexts().size > 1 || signUp.isFinishing }
            val shown = Drive.popupTexts()
            if (shown.isNotEmpty()) tap(shown.last())
            assertTrue(signUp.findViewById<View>(R.id.signupButton).isEnabled || signUp.isFinishing)
            return shown.dropLast(1)
        }
        val fill = app.getString(R.string.fillAllFields)
        val different = app.getString(R.string.differentPasswords)
        // An empty field wins over other checks, and an empty confirmation counts as an empty
        // field, not as a mismatch.
        assertEquals(listOf(fill), attempt("", "", "", ""))
        assertEquals(listOf(fill), attempt("Rui", email, "a", ""))
        // With a field empty and the passwords different, both messages show in one text, joined
        // by a newline.
        assertEquals(listOf(fill + "\n" + different), attempt("", email, "a", "b"))
        // With every field full, a malformed address takes the place of the fill message, and the
        // mismatch message still follows.
        assertEquals(listOf(app.getString(R.string.invalidEmail) + "\n" + different), attempt("Rui", "rui@", "a", "b"))
        assertEquals(listOf(different), attempt("Rui", email, "a", "b"))
        // No popup texts: the account is made and the screen finishes.
        assertEquals(emptyList<String>(), attempt("Rui", email, "a", "a"))

        // the same e-mail again, in other letters: the server refuses it
        PreferencesManager.logout()
        val second = open(SignUpActivity::class.java, Intent(app, SignUpActivity::class.java)).get()
        type(second, R.id.nameTextView, "Rita")
        // The uppercased address is the one just registered; the server treats it as the same
        // e-mail and refuses it.
        type(second, R.id.emailTextView, email.uppercase())
        type(second, R.id.passwordTextView, "b")
        type(second, R.id.confirmPasswordTextView, "b")
        click(second, R.id.signupButton)
        popupSaying(app.getString(R.string.emailAlreadyExists))
        assertFalse(PreferencesManager.hasLogin())
    }
}
