// Stand-in for RxSocialLogin's Google module (see stubs/pt/synotor/rxsociallogin/RxSocialLogin.kt): it
// signs this device's own Google profile in (an id made once and kept on the device) and answers on the
// main thread with the profile's id and name (no e-mail or picture: the stand-in's profile has none).
package pt.synotor.rxsociallogin.google

import android.app.Activity
import android.os.Handler
import android.os.Looper

import java.util.Random

import pt.synotor.rxsociallogin.LoginModule
import pt.synotor.rxsociallogin.intenal.model.LoginResult
import pt.synotor.rxsociallogin.intenal.model.PlatformType

class GoogleLogin(activity: Activity) : LoginModule(activity) {
    override fun login() {
        val prefs = activity.applicationContext.getSharedPreferences("google_stand_in", Activity.MODE_PRIVATE)
        val id = prefs.getString("id", null) ?: (100000000000000000L + (Random().nextDouble() * 899999999999999999L).toLong())
            .toString().also { prefs.edit().putString("id", it).apply() }
        val result = LoginResult("Google User", "", id, "", PlatformType.GOOGLE)
        Handler(Looper.getMainLooper()).post { onResult?.invoke(result) }
    }
}
