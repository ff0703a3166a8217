package com.synotor.qqm.tasks

import android.os.Handler
import android.os.Looper

import com.aldazo.quemquersermilionario.lib.popup.LoadingDialog
import com.aldazo.quemquersermilionario.millonario.lite.R
import com.synotor.qqm.managers.db.models.Achievement
import com.synotor.qqm.supers.App
import com.synotor.qqm.supers.SuperActivity

import org.json.JSONObject

import pt.synotor.api.apis.GlobalAPI
import pt.synotor.api.apis.UserAPI
import pt.synotor.api.enums.ErrorCode
import pt.synotor.api.nodes.sync.SyncData
import pt.synotor.api.nodes.sync.SyncObject
import pt.synotor.walkmebase.managers.PreferencesManager
import pt.synotor.walkmebase.utils.Utils
import pt.synotor.walkmebase.views.dialogs.InfoDialog

/**
 * v7's login on the game server, with an e-mail and password (authType "simple") or an outside account
 * (authType and authId). The account answered becomes v7's player; a refusal is told in the alert. The
 * completion gets the server's code, on the main thread.
 */
object LoginTask {

    fun execute(activity: SuperActivity, name: String, email: String, password: String, authType: String, authId: String,
                picture: String, completion: (success: Boolean, returnCode: Int) -> Unit) {
        request(activity, { UserAPI.api().login(name, email, password, authType, authId, picture) }, authType, authId, picture, completion)
    }

    /** Sends the login behind the loading dialog; the answer comes on the main thread. */
    private fun request(activity: SuperActivity, call: () -> SyncObject?, authType: String, authId: String, picture: String,
                        completion: (success: Boolean, returnCode: Int) -> Unit) {
        val loading = LoadingDialog(activity)
        loading.showDialog(activity)
        Thread {
            val out = call()
            Handler(Looper.getMainLooper()).post {
                loading.dismiss()
                answer(activity, out, authType, authId, picture, completion)
            }
        }.start()
    }

    /** A login's or sign-up's answer: with SUCCESS the account becomes v7's player, else the alert tells why. */
    internal fun answer(activity: SuperActivity, out: SyncObject?, authType: String, authId: String, picture: String,
                        completion: (success: Boolean, returnCode: Int) -> Unit) {
        val code = out?.errorCode?.let { ErrorCode.getType(it) } ?: ErrorCode.GENERAL_ERROR
        val data = out?.data
        if (code == ErrorCode.SUCCESS && data?.id != null) {
            login(data, authType, authId, picture)
            completion(true, code.value())
            return
        }
        InfoDialog.show(activity)
        InfoDialog.setMessage(Utils.localize(when {
            code == ErrorCode.LOGIN_DATA_INVALID -> R.string.loginInvalid
            code == ErrorCode.ACCOUNT_EXISTS -> R.string.emailAlreadyExists
            GlobalAPI.isOnMaintenance -> R.string.underMaintainance
            else -> R.string.generalError
        }))
        InfoDialog.setButtonTextAndListener(Utils.localize(R.string.ok), { dialog, _ -> dialog.dismiss() }, 1)
        completion(false, code.value())
    }

    /** The account becomes v7's player: its id (the player's games, stats and orders move to it), name, photo, friends, gold. */
    private fun login(data: SyncData, authType: String, authId: String, picture: String) {
        val user = App.user
        if (user.id != data.id) user.updateId(data.id)
        user.authType = authType
        user.authId = authId
        user.authPicture = picture
        user.name = data.name ?: user.name
        user.email = data.email ?: user.email
        user.facebookId = data.facebookId ?: ""
        data.photo?.let { user.setPhotoFromServer(it) }
        if (data.isPremium() == "yes") user.premium = "yes"
        data.level?.let { user.level = maxOf(user.level, it) }
        data.goldBars?.let { if (it != user.goldBars) user.addGold(it - user.goldBars, "LOGIN") }
        data.achievements?.let { ids -> user.achievements = ids.map { Achievement(it.toLong()) } }
        data.extra?.let { extra ->
            val friends = JSONObject(extra).optJSONArray("friends")
            if (friends != null) user.friends = ArrayList((0 until friends.length()).map { friends.getInt(it) })
        }
        user.update()
        PreferencesManager.setUserId(data.id)
    }
}
