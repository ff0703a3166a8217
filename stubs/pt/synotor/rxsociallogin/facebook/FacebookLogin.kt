// Stand-in for RxSocialLogin's Facebook module (see stubs/pt/synotor/rxsociallogin/RxSocialLogin.kt): it
// signs in through the Facebook stand-in's LoginManager (this device's profile) and answers on the main
// thread with the profile's id, name and picture (no e-mail: the stand-in's profile has none).
package pt.synotor.rxsociallogin.facebook

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.facebook.Profile
import com.facebook.login.LoginManager

import pt.synotor.rxsociallogin.LoginModule
import pt.synotor.rxsociallogin.intenal.model.LoginResult
import pt.synotor.rxsociallogin.intenal.model.PlatformType

class FacebookLogin(activity: Activity) : LoginModule(activity) {
    override fun login() {
        LoginManager.getInstance().signIn(activity)
        val profile = Profile.getCurrentProfile()
        val result = LoginResult(profile.name, "", profile.id,
            "https://graph.facebook.com/${profile.id}/picture?type=large", PlatformType.FACEBOOK)
        Handler(Looper.getMainLooper()).post { onResult?.invoke(result) }
    }
}
