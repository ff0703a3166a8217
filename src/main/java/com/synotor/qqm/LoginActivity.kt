/*
 * Drives the login screen, where a user signs in with email and password or through a configured
 * social platform, and closes the screen once signed in. Setup wires the buttons, rebuilds the
 * shared social module map with modules bound to this activity and subscribes to their merged
 * results, while onActivityResult hands platform results back to those modules. Both paths end in
 * LoginTask, whose callback either re-enables taps or registers notifications, then runs the login
 * achievement check or finishes. The companion flags isFacebookLogin and didSignUp are shared
 * across screens and steer onResume, which logs out a lingering Facebook session unless a Facebook
 * login is under way.
 */
package com.synotor.qqm

import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.Patterns
import android.view.View
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.crashlytics.android.Crashlytics
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.synotor.qqm.databinding.QqmActivityLoginBinding
import com.synotor.qqm.managers.AchievementManager
import com.synotor.qqm.managers.db.models.Analytics
import com.synotor.qqm.managers.parse.ParseManager
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity
import com.synotor.qqm.tasks.LoginTask
import com.synotor.qqm.utils.LoadingIndicator
import com.synotor.wmanalytics.WMAnalyticsManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Locale
import pt.synotor.api.enums.ErrorCode
import pt.synotor.rxsociallogin.RxSocialLogin
import pt.synotor.rxsociallogin.facebook.FacebookLogin
import pt.synotor.rxsociallogin.google.GoogleLogin
import pt.synotor.rxsociallogin.intenal.exception.LoginFailedException
import pt.synotor.rxsociallogin.intenal.model.PlatformType
import pt.synotor.rxsociallogin.intenal.rx.SocialObservable
import pt.synotor.walkmebase.utils.MediaUtils
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.utils.localize
import pt.synotor.walkmebase.utils.showError
import pt.synotor.walkmebase.views.dialogs.InfoDialog

class LoginActivity : SuperActivity(), View.OnClickListener, AchievementManager.IAchievementManager {
    /**
     * Holds every login subscription, including each one added when the stream is resubscribed
     * after an error; cleared in onDestroy.
     */
    val compositeDisposable = CompositeDisposable()
    lateinit var binding: QqmActivityLoginBinding
    companion object {
        /**
         * Set only by the Facebook button and cleared after every login outcome; while true,
         * onResume leaves the Facebook session alone. Living in the companion object, it outlives
         * this instance.
         */
        var isFacebookLogin = false
        /**
         * Reset to false before opening sign-up or password recovery; whenever it is true as this
         * screen resumes, the screen resets it and closes.
         */
        var didSignUp = false
    }
    public override fun doPostCreateInit() {
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        this.binding = QqmActivityLoginBinding.inflate(layoutInflater)
        setContentView(this.binding.root)
        this.binding.backButton.setOnClickListener(this)
        this.binding.loginButton.setOnClickListener(this)
        this.binding.facebookButton.setOnClickListener(this)
        this.binding.googleButton.setOnClickListener(this)
        this.binding.twitterButton.setOnClickListener(this)
        this.binding.createUserButton.setOnClickListener(this)
        this.binding.recoverPasswordButton.setOnClickListener(this)

        // create a login module for every configured platform
        val modules = RxSocialLogin.configMap.map { (platform, _) ->
            platform to when (platform) {
                PlatformType.GOOGLE -> GoogleLogin(this)
                PlatformType.FACEBOOK -> FacebookLogin(this)
            }
        }.toMap().toMutableMap()
        // Clearing first drops any module whose platform is no longer in configMap, so the shared
        // map holds exactly the modules built here for this activity.
        RxSocialLogin.moduleMap.clear()
        RxSocialLogin.moduleMap.putAll(modules)

        // Merges the results of every module into one stream, so a single subscriber handles
        // whichever platform the user picked.
        val config = Observable.merge(RxSocialLogin.moduleMap.values.map { SocialObservable(it) })
        // A local function so the error handler can call it again; each call adds one more
        // disposable to compositeDisposable.
        fun subscribeLogin() {
        config.subscribe({
            // Taps stay blocked until the callback reports a failure or the screen finishes.
            userInteractionOn = false
            val name = it.name
            val email = it.email
            val platformType = it.platform.name.lowercase(Locale.ENGLISH)
            val id = it.id
            val profilePicture = it.profilePicture
            // Social logins send an empty password plus the platform's own id and picture; the
            // outcome is judged from returnCode alone.
            LoginTask.execute(this, name, email, "", platformType, id, profilePicture) RequestCompletion@ { success: Boolean, returnCode: Int ->
                if (returnCode != ErrorCode.SUCCESS.value() && returnCode != 20) {
                    // Reached for any code other than SUCCESS and 20; taps are allowed again so
                    // the user can retry.
                    userInteractionOn = true
                    //reset facebook login
                    if(isFacebookLogin){
                        LoginManager.getInstance().logOut()
                    }
                } else {
                    // SUCCESS and 20 both count as a signed-in user, so notifications are
                    // registered for App.user.id; 20 additionally plays the gold animation.
                    ParseManager.updateNotificationRegistration(App.user.id)
                    if (returnCode == 20) {
                        doGoldAnimationWindowless()
                    }
                    // A login without the login achievement goes through the achievement check
                    // with this screen as delegate instead of closing at once; otherwise the
                    // screen finishes immediately.
                    if (!AchievementManager.hasLoginAchievement()) {
                        AchievementManager.setDelegate(this)
                        AchievementManager.checkLoginAchievement(this)
                    } else {
                        finish()
                    }
                }
                //reset last clicked social login btn
                isFacebookLogin = false
            }
        }, {
            // Errors from any platform land here; taps and the Facebook flag are reset and the
            // Facebook session is logged out whichever platform failed.
            it.printStackTrace()
            userInteractionOn = true
            //reset last clicked social login btn
            isFacebookLogin = false
            LoginManager.getInstance().logOut()

            // Only the cause goes to Crashlytics, so an exception without a cause is not logged
            // there.
            val caughtEx = it.cause
            if (caughtEx != null) Crashlytics.logException(caughtEx)

            // Fallback texts keep the analytics fields non-null when the exception has no message
            // or no cause.
            val exceptionMsg: String = it.message ?: "Empty message"
            val exceptionTracePath: String = it.cause?.message ?: "Empty cause"

            // With no analytics tracker registered, the event is stored as an Analytics row in the
            // local database instead of sent; a failing insert is swallowed so it cannot interrupt
            // the error handling.
            if (WMAnalyticsManager.trackerCount() == 0) {
                try {
                    App.UserDB().analyticsDao().insert(
                        Analytics().apply {
                            category = "LoginError"
                            action = exceptionMsg
                            label = exceptionTracePath
                        }
                    )
                } catch (e: Exception) { }
            } else {
                WMAnalyticsManager.sendEvent("LoginError", exceptionMsg, exceptionTracePath)
            }
            // The user sees only a generic localized error; the details go to the log, Crashlytics
            // and analytics.
            showError(localize(R.string.generalError))
            // Subscribe again so later social logins on this screen are still handled.
            subscribeLogin()
        }).let {rxDisposable->
            compositeDisposable.add(rxDisposable)
        }
        }
        subscribeLogin()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Platform sign-in screens return their result through this activity, so every module
        // receives each result.
        RxSocialLogin.moduleMap.values.forEach {
            it?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onClick(v: View?) {
        // Taps are ignored while a login or the no-internet alert is pending.
        if (v != null && userInteractionOn) {
            MediaUtils.play(1, "click", false)
            when (v.id) {
                R.id.facebookButton -> {
                    // Set before login starts so onResume, which runs again when the Facebook
                    // screen returns, does not log out the new session.
                    isFacebookLogin = true
                    val facebook = RxSocialLogin.moduleMap[PlatformType.FACEBOOK]
                    if (facebook != null) {
                        facebook.login()
                    } else {
                        // With no module for the platform, the click throws LoginFailedException.
                        throw LoginFailedException("Config object is missing.")
                    }
                }
                R.id.googleButton -> {
                    val google = RxSocialLogin.moduleMap[PlatformType.GOOGLE]
                    if (google != null) {
                        google.login()
                    } else {
                        throw LoginFailedException("Config object is missing.")
                    }
                }
                // No action is bound to this button.
                R.id.twitterButton -> {}
                R.id.loginButton -> {
                    // Disabled at once so a second tap cannot start another login; each early
                    // return below re-enables it or leaves that to the alert's OK.
                    this.userInteractionOn = false
                    Utils.closeKeyboard(this)
                    // When LoadingIndicator.test() returns false, the no-internet alert is shown
                    // and taps stay off until its OK is pressed.
                    if (!LoadingIndicator.test()) {
                        InfoDialog.show(this)
                        InfoDialog.setMessage(this.localize(R.string.errorNoInternet))
                        InfoDialog.setButtonTextAndListener(
                            this.localize(R.string.ok),
                            checkPopUpsListener(this, 7),
                            1
                        )
                        return
                    }
                    val email = this.binding.emailEditText.text.toString()
                    val password = this.binding.passwordEditText.text.toString()
                    // Earlier errors are cleared first so only problems found in this attempt
                    // remain.
                    this.binding.emailEditText.error = null
                    this.binding.passwordEditText.error = null
                    var hasError = false
                    // Both fields are checked before returning, so an empty email and an empty
                    // password show their errors together; the pattern test runs only on a
                    // non-empty email.
                    if (Utils.isEmpty(email)) {
                        this.binding.emailEditText.error =
                            this.localize(R.string.fillAllFields)
                        hasError = true
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        this.binding.emailEditText.error =
                            this.localize(R.string.invalidEmail)
                        hasError = true
                    }
                    if (Utils.isEmpty(password)) {
                        this.binding.passwordEditText.error =
                            this.localize(R.string.fillAllFields)
                        hasError = true
                    }
                    if (hasError) {
                        this.userInteractionOn = true
                        return
                    }
                    // Email login uses platform type simple with empty name, id and picture; the
                    // callback treats the result the same way as the social one.
                    LoginTask.execute(
                        this, "",
                        email,
                        password,
                        "simple",
                        "",
                        ""
                    ) { success, returnCode ->
                        if (returnCode != ErrorCode.SUCCESS.value() && returnCode != 20) {
                            this.userInteractionOn = true
                            //reset facebook login
                            if(isFacebookLogin){
                                LoginManager.getInstance().logOut()
                            }
                        } else {
                            ParseManager.updateNotificationRegistration(
                                App.user.id
                            )
                            if (returnCode == 20) {
                                this.doGoldAnimationWindowless()
                            }
                            if (!AchievementManager.hasLoginAchievement()) {
                                AchievementManager.setDelegate(
                                    this
                                )
                                AchievementManager.checkLoginAchievement(
                                    this
                                )
                            } else {
                                this.finish()
                            }
                        }
                        //reset last clicked social login btn
                        isFacebookLogin = false
                    }
                }
                R.id.createUserButton -> {
                    // Cleared before opening the next screen so a stale true from an earlier visit
                    // cannot close this screen on return.
                    didSignUp = false
                    startActivity(Intent(this, SignUpActivity::class.java))
                }
                R.id.recoverPasswordButton -> {
                    didSignUp = false
                    startActivity(Intent(this, RecoverPasswordActivity::class.java))
                }
                R.id.backButton -> this.doButtonBack()
            }
        }
    }
    /** The no-internet alert's OK (the alert closes): taps are taken again. */
    private fun checkPopUpsListener(activity: LoginActivity, kind: Int) = View.OnClickListener {
        activity.userInteractionOn = true
    }

    /**
     * Every visible text and hint comes from localize, so calling this again relabels the screen
     * in the current language.
     */
    override fun refreshView() {
        this.binding.screenTitleTextView.text = this.localize(R.string.login)
        this.binding.loginButton.text = this.localize(R.string.login)
        this.binding.createUserButton.text = this.localize(R.string.createUser)
        this.binding.recoverPasswordButton.text = this.localize(R.string.recoverPassword)
        this.binding.emailEditText.hint = this.localize(R.string.email)
        this.binding.passwordEditText.hint = this.localize(R.string.password)
        this.binding.backButton.contentDescription = this.localize(R.string.back)
        this.binding.socialTextView.text = this.localize(R.string.socialMedia)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing all subscriptions stops login callbacks from touching this screen after it is
        // destroyed.
        compositeDisposable.clear()
    }

    override fun onResume() {
        super.onResume()
        // A true flag closes the login screen as soon as it comes back to the front.
        if(didSignUp) {
            didSignUp = false
            finish()
        } else if(!isFacebookLogin) {
            //if a facebook access token is still active trigger logout
            if (AccessToken.getCurrentAccessToken() != null) {
                // Besides the Facebook logout, the stored user's email is cleared and saved with
                // update.
                LoginManager.getInstance().logOut()
                App.user.email = ""
                App.user.update()
            }
        }
    }
}
