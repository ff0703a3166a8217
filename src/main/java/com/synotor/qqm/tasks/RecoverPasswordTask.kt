package com.synotor.qqm.tasks

import android.os.Handler
import android.os.Looper

import pt.synotor.api.apis.UserAPI

/** Asks the game server to send the account of this e-mail its password; the server's code comes on the main thread. */
object RecoverPasswordTask {
    fun execute(email: String, completion: (resultCode: Int) -> Unit) {
        Thread {
            val code = UserAPI.api().recoverPassword(email).value()
            Handler(Looper.getMainLooper()).post { completion(code) }
        }.start()
    }
}
