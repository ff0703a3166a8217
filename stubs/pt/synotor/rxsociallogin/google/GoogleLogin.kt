// Stand-in for RxSocialLogin's Google module (see stubs/pt/synotor/rxsociallogin/RxSocialLogin.kt): Google
// sign-in is not available here, so a login fails (on the main thread) with LoginFailedException.
package pt.synotor.rxsociallogin.google

import android.app.Activity
import android.os.Handler
import android.os.Looper

import pt.synotor.rxsociallogin.LoginModule
import pt.synotor.rxsociallogin.intenal.exception.LoginFailedException

class GoogleLogin(activity: Activity) : LoginModule(activity) {
    override fun login() {
        Handler(Looper.getMainLooper()).post { onError?.invoke(LoginFailedException("Google sign-in is not available")) }
    }
}
