package com.synotor.qqm

import com.synotor.qqm.managers.AchievementManager
import com.synotor.qqm.tasks.LoginTask
import com.synotor.qqm.utils.LoadingIndicator

import kotlinx.coroutines.CoroutineScope

import pt.synotor.api.apis.UserAPI
import pt.synotor.api.nodes.sync.SyncObject

/** The sign-up on the game server (run on the IO dispatcher); its answer goes to the callback on the main thread. */
class SignUpTaskExecute(
    private val name: String,
    private val email: String,
    private val password: String,
    private val callback: SignUpCallback,
    private val activity: SignUpActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val out = UserAPI.api().signUp(name, email, password)
        activity.runOnUiThread { callback(out) }
    }
}

/**
 * The sign-up's answer on its screen: the new account becomes v7's player and the screen closes (the login
 * screen behind it too), after the login achievement if it is new; else the alert tells why.
 */
class SignUpCallback(private val activity: SignUpActivity) : (SyncObject?) -> Unit {
    override fun invoke(out: SyncObject?) {
        LoadingIndicator.loadingDialog?.dismiss()
        LoadingIndicator.loadingDialog = null
        LoginTask.answer(activity, out, "simple", "", "") { success, _ ->
            if (!success) {
                activity.userInteractionOn = true
            } else {
                LoginActivity.didSignUp = true
                if (!AchievementManager.hasLoginAchievement()) {
                    AchievementManager.setDelegate(activity)
                    AchievementManager.checkLoginAchievement(activity)
                } else {
                    activity.finish()
                }
            }
        }
    }
}
