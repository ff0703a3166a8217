// Stand-in for the RxSocialLogin library (pt.synotor.rxsociallogin): social sign-in as an RxJava stream.
// The platforms are those the app's start-up configures (Facebook and Google); the login screen makes a
// module for each and hears them through SocialObservable. Facebook signs in through the Facebook stand-in
// (stubs/com/facebook); Google signs this device's own Google profile in (google/GoogleLogin.kt).
package pt.synotor.rxsociallogin

import android.app.Activity
import android.content.Intent

import pt.synotor.rxsociallogin.intenal.model.LoginResult
import pt.synotor.rxsociallogin.intenal.model.PlatformType

object RxSocialLogin {
    /** The configured platforms. */
    val configMap: Map<PlatformType, Any> = linkedMapOf(PlatformType.GOOGLE to "google", PlatformType.FACEBOOK to "facebook")

    /** The login modules of the screen that signs in, one per configured platform. */
    val moduleMap: MutableMap<PlatformType, LoginModule> = LinkedHashMap()
}

/** A platform's login, bound to the activity that runs it; its result goes to the stream that hears it. */
abstract class LoginModule(val activity: Activity) {
    internal var onResult: ((LoginResult) -> Unit)? = null
    internal var onError: ((Throwable) -> Unit)? = null

    abstract fun login()

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
